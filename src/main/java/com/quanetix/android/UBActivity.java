/*
 * Base activity of every screen, plus the static helpers the screens share. onCreate records from
 * resources whether the device is a tablet in a static flag that the static routing methods read,
 * and both setContentView overloads pad the content view for edge-to-edge. The static side builds
 * the app's paths under the files dir, reads boolean flags from the manifest meta-data, reports
 * device, build and network details, builds message dialogs that signal a handler on OK, and
 * starts the other screens with request code 0. deleteContentAndRestart wipes files, databases and
 * cached properties before relaunching.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.sync.LocalStore;
import com.quanetix.android.sync.UBUserSettingsDB;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.EdgeToEdgeEnforcement;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;
import com.quanetix.android.view.CatsView;
import com.quanetix.android.view.FavsAndHistoryMiniView;

import java.io.File;

import org.json.JSONObject;

/**
 * Base of every screen: the shared dialogs, paths, flavour flags and the screens it opens.
 */
public abstract class UBActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * mem_card_unavailable's ordinal is the dialog id onCreateDialog checks.
	 */
	public enum DialogType {
		mem_card_unavailable, search
	}

	/**
	 * Used through name() as intent extra keys; url is also the value exam_link carries.
	 */
	public enum IntentExtraField {
		sync_notification, bypass_splash_screen, reset_app, sync_start, sync_check, category, iap_buy,
		go_index, cat_code, go_home, preview_syncing, initial_syncing_done, record, exam_link, url
	}

	/**
	 * Static and overwritten in each screen's onCreate; false until the first screen is created.
	 */
	private static boolean tabMode = false;

	protected SplashScreen splashScreen = new SplashScreen();
	protected boolean comingBack = false;
	protected NavDrawer drawer = null;
	protected CatsView catsView = null;
	protected FavsAndHistoryMiniView favsAndHistoryMiniView = null;
	protected SwipeRefreshLayout swipeLayout = null;

	/**
	 * The splash layout with its progress bar, shown while start-up checks run.
	 */
	public static class SplashScreen {
		/**
		 * Null until setContent runs, so setProgress does nothing before the splash layout is
		 * shown.
		 */
		private ProgressBar progressBar = null;

		public void setContent(Activity act) {
			act.setContentView(R.layout.splash_rl);
			progressBar = (ProgressBar) act.findViewById(R.id.splash_pb);
		}

		public void setProgress(int progress) {
			if (progressBar != null) {
				progressBar.setProgress(progress);
			}
		}

		public int getDuration() {
			// In milliseconds.
			return 1500;
		}
	}

	/**
	 * A click on a row of the nav drawer's list goes to that drawer.
	 */
	public class DrawerItemClickListener implements AdapterView.OnItemClickListener {
		private NavDrawer navDrawer;

		public DrawerItemClickListener(NavDrawer navDrawer) {
			this.navDrawer = navDrawer;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			navDrawer.onItemClick(UBActivity.this, position);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Refreshed on each screen so the static routers follow the current configuration.
		tabMode = getResources().getBoolean(R.bool.is_tablet);
		PalmHelper.setContext(getApplicationContext());
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Both overloads apply the padding after the content is set, so it reaches whatever layout
		// a screen uses.
		keepContentBelowActionBar();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		keepContentBelowActionBar();
	}

	private void keepContentBelowActionBar() {
		View content = findViewById(android.R.id.content);
		if (content != null) {
			// android.R.id.content is the root holding the screen's layout.
			EdgeToEdgeEnforcement.applyPaddingForEdgeToEdge(this, content, false, false);
		}
	}

	protected void init() {
	}

	public boolean getIsHomeActivity() {
		return this instanceof MainActivity;
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh opens the sync screen and stops the spinner at once instead of waiting
		// for the sync.
		callOpenSync();
		if (swipeLayout != null) {
			swipeLayout.setRefreshing(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle handles the home button first when a drawer exists.
		if (drawer != null && drawer.getToggle() != null && drawer.getToggle().onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void callOpenSync() {
		openSyncActivity(this, false, false, false, false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DialogType.mem_card_unavailable.ordinal()) {
			return new AlertDialog.Builder(this).setMessage(R.string.mem_card_unavailable)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK closes the activity, as it cannot work without storage.
							finish();
						}
					}).create();
		}
		return super.onCreateDialog(id);
	}

	public static boolean getTabMode() {
		return tabMode;
	}

	public static String getAppDir(Context ctx) {
		// Files go to <filesDir>/ub, with category databases in <filesDir>/ub/data.
		return ctx.getFilesDir().getAbsolutePath() + "/ub";
	}

	public static String getDataDir(Context ctx) {
		return getAppDir(ctx) + "/data";
	}

	public static String getLoadingDir(String dataDir) {
		// Ends with a slash, unlike getDataDir, so callers add the file name directly.
		return dataDir + "/loading/";
	}

	public static void deleteDir(File dir) {
		// listFiles is null for a plain file, so a file is deleted without recursing; folders are
		// emptied before their own delete.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteDir(f);
			}
		}
		dir.delete();
	}

	private static boolean getFlag(Context ctx, String name) {
		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA);
			// A missing meta-data bundle, a missing key or a missing package all read as false.
			return ai.metaData != null && ai.metaData.getBoolean(name, false);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean appIsTrialEnabled(Context ctx) {
		return getFlag(ctx, "trial_enabled");
	}

	public static boolean appIsPreviewable(Context ctx) {
		return getFlag(ctx, "previewable");
	}

	public static boolean isMedlApp(Context ctx) {
		return getFlag(ctx, "medl_app");
	}

	public static boolean isCentralsApp(Context ctx) {
		return getFlag(ctx, "centrals_app");
	}

	public static boolean isUsernamePasswordWebViewApp(Context ctx) {
		return getFlag(ctx, "username_password_webview_app");
	}

	public static boolean getEnableReOrdering(Context ctx) {
		return getFlag(ctx, "enable_reordering");
	}

	public static boolean hasNotesResource(Context ctx) {
		return getFlag(ctx, "has_notes_resource");
	}

	public static String getDeviceID(Context ctx) {
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		// An unavailable ID becomes the empty string so callers always get non-null.
		return id == null ? "" : id;
	}

	/**
	 * True only when the last finished sync recorded this device ID and customer key.
	 */
	public static boolean testDRM(Context ctx, String deviceId, String customerKey) {
		PropsLoader props = PropsLoader.getProperties(ctx);
		// Both arguments must be non-null; a property not yet stored compares as unequal and gives
		// false.
		return deviceId.equals(props.getProperty(Property.drm_device_id, null))
				&& customerKey.equals(props.getProperty(Property.drm_customer_key, null));
	}

	public static int getConnectionType(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		// -1 means no connected network; otherwise it is the ConnectivityManager network type.
		return (ni == null || !ni.isConnected()) ? -1 : ni.getType();
	}

	public static Dialog getNoConnectionDialog(Activity act, Handler handler, boolean cancelable) {
		return buildMessageDialog(act, act.getString(R.string.no_connection_title),
				act.getString(R.string.no_connection_message), handler).setCancelable(cancelable).create();
	}

	private static AlertDialog.Builder buildMessageDialog(Activity act, String title, String msg,
			final Handler handler) {
		return new AlertDialog.Builder(act).setTitle(title).setMessage(msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The handler, when given, gets message 0 after the dialog closes.
						if (handler != null) {
							handler.sendEmptyMessage(0);
						}
					}
				});
	}

	public static void showMessageDialog(Activity act, String msg, Handler handler) {
		buildMessageDialog(act, null, msg, handler).show();
	}

	public static void showInAppErrorMessageDialog(Activity act, String msg, Handler handler) {
		buildMessageDialog(act, act.getString(R.string.error), msg, handler).show();
	}

	public static void showTrialDeletionDialog(Activity act, String msg) {
		buildMessageDialog(act, act.getString(R.string.trial_deleted_title), msg, null).show();
	}

	public static void openSyncActivity(Activity act, boolean newKey, boolean signIn, boolean webSignIn,
			boolean showRestore) {
		// The four flags are not put on the intent; each call opens the same SyncActivity.
		act.startActivityForResult(new Intent(act, SyncActivity.class), 0);
	}

	public static void openFavoritesActivity(Activity act, boolean history, boolean notes) {
		// history wins over notes, and with neither set the favorites page opens.
		SavedItemActivity.SavedItemType type = history ? SavedItemActivity.SavedItemType.recent
				: (notes ? SavedItemActivity.SavedItemType.notes : SavedItemActivity.SavedItemType.favorites);
		Intent intent = new Intent(act, SavedItemActivity.class);
		// Stored by name so SavedItemActivity can turn it back with valueOf.
		intent.putExtra("saved_item_type", type.name());
		act.startActivityForResult(intent, 0);
	}

	public static void openGraspActivity(Activity act, GraspCategory cat, Object unused, boolean forResult) {
		Intent intent = new Intent(act, GraspActivity.class);
		intent.putExtra(IntentExtraField.category.name(), cat);
		// Always opened for a result, whatever forResult says.
		act.startActivityForResult(intent, 0);
	}

	public static void openMedlineActivity(Activity act, MedlineCategory cat, MedlineDBSavable savable) {
		openMedlineActivity(act, cat, savable, false, false, null, null, null);
	}

	public static void openMedlineActivity(Activity act, MedlineCategory cat, MedlineDBSavable savable,
			boolean unusedFlag1, boolean unusedFlag2, Object unused1, Object unused2, String feedUrl) {
		Intent intent = new Intent(act, MedlineActivity.class);
		intent.putExtra(IntentExtraField.category.name(), cat);
		// A feed url wins over the savable's url; with neither, no url extra is sent.
		if (feedUrl != null) {
			intent.putExtra(IntentExtraField.url.name(), feedUrl);
		} else if (savable != null) {
			intent.putExtra(IntentExtraField.url.name(), savable.getUrl());
		}
		act.startActivityForResult(intent, 0);
	}

	private static PackageInfo getPackageInfo(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The empty PackageInfo has a null versionName, so getBuildString returns "null" and
			// getDisplayBuildString "null (0)".
			return new PackageInfo();
		}
	}

	public static String getBuildString(Context ctx) {
		return "" + getPackageInfo(ctx).versionName;
	}

	public static String getDisplayBuildString(Context ctx) {
		PackageInfo pi = getPackageInfo(ctx);
		return pi.versionName + " (" + pi.versionCode + ")";
	}

	public static String getInventoryId(Context ctx) {
		// Gives <package>-<versionName>.
		return ctx.getPackageName() + "-" + getBuildString(ctx);
	}

	public static String getPlatform(Context ctx) {
		return "android";
	}

	public static String getPartnerId(Context ctx) {
		return "";
	}

	public static String getMainServletName() {
		return "app";
	}

	public static DisplayMetrics getDisplayMetrics(Context ctx) {
		return ctx.getResources().getDisplayMetrics();
	}

	/**
	 * Asks the server for the key's sync sum, keeps it and then tells handler.
	 */
	public static void getSyncKeySum(final Activity act, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject answer = LocalStore.fetch(act, "sync-key-sum");
				// A missing answer or a missing sum leaves the stored sum unchanged.
				String sum = (answer == null) ? null : answer.optString("sum", null);
				if (sum != null) {
					PropsLoader props = PropsLoader.getProperties(act);
					props.setProperty(Property.sync_key_sum, sum);
					props.save(act);
				}
				// The handler is told in every case, with message 0, whether or not a sum was
				// saved.
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	public static void syncSettings(Activity act, Handler handler) {
		UBUserSettingsDB.syncFromServer(act, handler);
	}

	/**
	 * Wipes the app's files and databases and starts the app afresh.
	 */
	public static void deleteContentAndRestart(Object unused, Activity act) {
		// Files go first, then every app database, then the cached properties, so the relaunched
		// app starts with nothing.
		deleteDir(new File(getAppDir(act)));
		for (String db : act.databaseList()) {
			act.deleteDatabase(db);
		}
		PropsLoader.reset();
		BadgePropsLoader.reset();
		act.finish();
		// The launcher intent starts the app's main screen again after this one finishes.
		act.startActivity(act.getPackageManager().getLaunchIntentForPackage(act.getPackageName()));
	}

	public static void initForu(Object unused, Activity act) {
		ForuProfile.getInstance(act);
	}
}
