/*
 * Browses folders through a chain of AlertDialogs. showDirectory lists the sub-folders of m_dir,
 * and tapping an entry builds a fresh dialog for that folder rather than updating the old one.
 * m_dir is the state shared by every dialog and handler, and OK passes its absolute path to the
 * ChosenDirectoryListener. The optional New folder button opens a name prompt that creates the
 * folder under m_dir and returns to a list either way. Call setNewFolderEnabled before
 * chooseDirectory, since each dialog decides on the button when it is built.
 */
package com.telvobex.brainwaveaday;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lets the user walk the device's folders and pick one. The list holds the sub-folders of the
 * current folder and ".." to go up; OK picks the current folder.
 */
public class DirectoryChooserDialog {
	private static final String UP = "..";

	private final Context m_context;
	private final ChosenDirectoryListener m_chosenDirectoryListener;
	private boolean m_isNewFolderEnabled = true;
	/**
	 * Folder shown by the latest dialog; click handlers read it at click time, not when they were
	 * created.
	 */
	private File m_dir;

	public DirectoryChooserDialog(Context context, ChosenDirectoryListener chosenDirectoryListener) {
		m_context = context;
		m_chosenDirectoryListener = chosenDirectoryListener;
	}

	public void setNewFolderEnabled(boolean isNewFolderEnabled) {
		m_isNewFolderEnabled = isNewFolderEnabled;
	}

	// "" starts at the external storage folder
	public void chooseDirectory(String dir) {
		// A null dir throws NullPointerException here.
		if (dir.equals(""))
			showDirectory(Environment.getExternalStorageDirectory());
		else
			showDirectory(new File(dir));
	}

	private void showDirectory(File dir) {
		m_dir = dir;
		final ArrayList<String> names = new ArrayList<String>();
		// listFiles returns null when dir cannot be listed, which leaves an empty list plus ".."
		// when there is a parent.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory())
					names.add(child.getName());
			}
		}
		// Sorting before UP is inserted keeps ".." on top; String order is case-sensitive, so
		// "Zed" sorts before "alpha".
		Collections.sort(names);
		// The filesystem root has no parent, so no ".." entry is offered there.
		if (dir.getParentFile() != null)
			names.add(0, UP);

		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setTitle(dir.getAbsolutePath());
		builder.setItems(names.toArray(new String[names.size()]),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String name = names.get(which);
						// The index from the dialog matches names because the item array was built
						// from that same list; for example, tapping "Music" in /sdcard shows
						// /sdcard/Music.
						showDirectory(name.equals(UP) ? m_dir.getParentFile() : new File(m_dir, name));
					}
				});
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				m_chosenDirectoryListener.onChosenDir(m_dir.getAbsolutePath());
			}
		});
		builder.setNegativeButton("Cancel", null);
		if (m_isNewFolderEnabled) {
			builder.setNeutralButton("New folder", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					askNewFolderName();
				}
			});
		}
		builder.create().show();
	}

	private void askNewFolderName() {
		final EditText input = new EditText(m_context);
		AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
		builder.setTitle("New folder name");
		builder.setView(input);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// mkdir creates one level only and fails if the folder already exists or the
				// parent is missing; failure shows a toast and re-lists m_dir.
				File newDir = new File(m_dir, input.getText().toString());
				if (newDir.mkdir()) {
					showDirectory(newDir);
				} else {
					Toast.makeText(m_context, "Failed to create folder " + newDir.getName(),
							Toast.LENGTH_SHORT).show();
					showDirectory(m_dir);
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling the prompt re-opens the list for the same folder so browsing can go
				// on.
				showDirectory(m_dir);
			}
		});
		builder.create().show();
	}

	public static interface ChosenDirectoryListener {
		public void onChosenDir(String chosenDir);
	}
}
