package com.quanetix.android.utility;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Logs to logcat and appends each line to log.txt in the directory given to init.
 */
public class Logr {

	private static File logFile = null;

	public static void init(String dir) {
		new File(dir).mkdirs();
		logFile = new File(dir, "log.txt");
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		if (logFile != null) {
			try (FileWriter w = new FileWriter(logFile, true)) {
				w.write(tag + ": " + msg + "\n");
			} catch (IOException e) {
				Log.e(tag, "log file: " + e);
			}
		}
	}
}
