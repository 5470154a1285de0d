/*
 * Keeps each category's badge status in badges.properties in the app directory, through one
 * Properties instance per application context that loads the file when it is made. Each
 * setBadgeStatus writes the whole file again; reset drops the instance so the next getProperties
 * reads the file anew.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The NEW and UPDATED badges of the categories, by name key, in badges.properties.
 */
public class BadgePropsLoader {

	public enum Status {
		NONE, NEW, UPDATED
	}

	private static Properties instance = null;

	public static synchronized Properties getProperties(Context ctx) {
		Context appCtx = ctx.getApplicationContext();
		if (instance == null || instance.appCtx != appCtx) {
			instance = new Properties(appCtx, new File(UBActivity.getAppDir(appCtx), "badges.properties"));
		}
		return instance;
	}

	public static synchronized void reset() {
		instance = null;
	}

	public static class Properties {
		private final Context appCtx;
		private final File file;
		private final java.util.Properties props = new java.util.Properties();

		private Properties(Context appCtx, File file) {
			this.appCtx = appCtx;
			this.file = file;
			if (file.exists()) {
				try (FileInputStream in = new FileInputStream(file)) {
					props.load(in);
				} catch (IOException e) {
					Log.e("ub-badges", "load: " + e);
				}
			}
		}

		public synchronized Status getBadgeStatus(String nameKey) {
			// A name key that is not stored reads as NONE; a stored value naming no Status makes
			// valueOf throw IllegalArgumentException.
			return Status.valueOf(props.getProperty(nameKey, Status.NONE.name()));
		}

		public synchronized void setBadgeStatus(String nameKey, Status status, Context ctx) {
			props.setProperty(nameKey, status.name());
			// Creating the parent directory lets the first save succeed before the app directory
			// exists.
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				props.store(out, null);
			} catch (IOException e) {
				Log.e("ub-badges", "save: " + e);
			}
		}
	}
}
