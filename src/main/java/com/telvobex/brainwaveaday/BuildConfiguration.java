package com.telvobex.brainwaveaday;

public class BuildConfiguration {
	// prints debug output to the console and the log when true
	public static boolean EnableLogging = false;
}
