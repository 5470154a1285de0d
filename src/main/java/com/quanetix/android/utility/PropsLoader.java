/*
 * Reads ub.properties from the app directory once per application context and serves its values by
 * Property name, with typed accessors that supply defaults when a value is absent. setProperty and
 * remove change only memory; the file changes when save runs, directly or from a setter that calls
 * it. reset drops the instance so the next getProperties reloads from disk.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter.FilterType;
import com.quanetix.android.sync.OnBoardingWebView.SignInFlag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The app's saved properties, kept in a properties file in the app directory.
 */
public class PropsLoader {

	public static final String TAG = "ub-props";
	private static final String FILE_NAME = "ub.properties";

	public enum PreviewStatus {
		pre_initializing, post_initializing, inactive_key, active_key, sign_in_override, syncing_done, undef
	}

	public enum Property {
		sign_in_flag, syncing, donesyncing, bypass_preview_dialog, widget_alert_id, cats_updating,
		first_sync_started, showed_trial_expired_message, lastsync, PRE_KEY_ACTIVATE_URL, customer_key,
		preview_status, super_user, base_url, creator_id, drm_device_id, drm_customer_key,
		favorites_sticky_filter, sync_key_sum, synced_favorites, synced_notes
	}

	private static PropsLoader instance = null;
	private final Context appCtx;
	private final File file;
	private final Properties props = new Properties();

	private PropsLoader(Context appCtx) {
		this.appCtx = appCtx;
		file = new File(UBActivity.getAppDir(appCtx), FILE_NAME);
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				Log.e(TAG, "load: " + e);
			}
		}
	}

	public static synchronized PropsLoader getProperties(Context ctx) {
		Context appCtx = ctx.getApplicationContext();
		// A different application context gets a new instance read from the file, so changes the
		// old one never saved are not carried over.
		if (instance == null || instance.appCtx != appCtx) {
			instance = new PropsLoader(appCtx);
		}
		return instance;
	}

	public static synchronized void reset() {
		instance = null;
	}

	public String getProperty(Property p, String defaultValue) {
		return props.getProperty(p.name(), defaultValue);
	}

	public void setProperty(Property p, String value) {
		props.setProperty(p.name(), value);
	}

	public boolean containsKey(Property p) {
		return props.containsKey(p.name());
	}

	public void remove(Property p) {
		props.remove(p.name());
	}

	public synchronized void save(Context ctx) {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		} catch (IOException e) {
			Log.e(TAG, "save: " + e);
		}
	}

	/**
	 * True once save has written the file, or when it already existed.
	 */
	public boolean fileInitiated(Context ctx) {
		return file.exists();
	}

	public boolean containsCustomerKey() {
		// An absent key reads as "", so this stays false until setCustomerKey stores a nonempty
		// key.
		return getCustomerKey().length() > 0;
	}

	public String getCustomerKey() {
		return getProperty(Property.customer_key, "");
	}

	public void setCustomerKey(Context ctx, String key) {
		setProperty(Property.customer_key, key);
		save(ctx);
	}

	public PreviewStatus getPreviewStatus() {
		// An absent status reads as pre_initializing; a stored name that matches no constant makes
		// valueOf throw.
		return PreviewStatus.valueOf(getProperty(Property.preview_status, PreviewStatus.pre_initializing.name()));
	}

	public void setPreviewStatus(PreviewStatus status) {
		// Not saved here; the value reaches the file only with a later save.
		setProperty(Property.preview_status, status.name());
	}

	public SignInFlag getSignInFlag() {
		// sign_in_flag holds the SignInFlag ordinal: "0" none, "1" sign_in, "2" google_purchased.
		// A number outside 0 to 2 throws ArrayIndexOutOfBoundsException, a non-number
		// NumberFormatException.
		return SignInFlag.values()[Integer.parseInt(getProperty(Property.sign_in_flag, "0"))];
	}

	public void setSuperUser(String value, Context ctx) {
		setProperty(Property.super_user, value);
		save(ctx);
	}

	/** The server's base url, ending with a separator. */
	public String getBaseUrl(Context ctx) {
		return getProperty(Property.base_url, "https://publisher-a.example/");
	}

	public static String getCreatorId(Context ctx) {
		// Absent creator id reads as "1".
		return getProperties(ctx).getProperty(Property.creator_id, "1");
	}

	public FilterType getFavoritesStickyFilter() {
		// Absent sticky filter reads as FilterType.all.
		return FilterType.valueOf(getProperty(Property.favorites_sticky_filter, FilterType.all.name()));
	}
}
