/*
 * Tests where a launch of MainActivity through the package's launch intent leads. The cases are a
 * new online user, who sees the preview dialog with the server's actions; no network or read-only
 * storage, which show their dialogs; a restored instance, which shows the home; syncing or another
 * device, which start SyncActivity; a revoked key, which resets the app; and the medline flag.
 * startRoutes runs its cases in order on shared properties and shadows, so each case that changes
 * the network or the storage restores it before the next launch.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class LaunchTest extends AppTestBase {

	private MainActivity launch(Bundle saved) {
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i);
		// A null bundle runs plain setup; otherwise the activity is created as if restored from
		// saved.
		return (saved == null ? c.setup() : c.setup(saved)).get();
	}

	private String started(MainActivity m) {
		Intent next = shadowOf(m).getNextStartedActivity();
		// Short class name of the next started activity, such as ".SyncActivity", or null.
		return next == null ? null : next.getComponent().getShortClassName();
	}

	private String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Reads the latest AlertDialog even if it has since been dismissed.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	@Test
	public void newUserOnlineSeesThePreviewDialogWithTheServersActions() {
		MainActivity m = launch(null);
		// Waits until the server's in-app actions have been inflated into the dialog.
		assertTrue(waitFor(() -> {
			LinearLayout ll = m.findViewById(R.id.in_app_actions_ll);
			return ll != null && ll.getChildCount() > 0;
		}));
		assertTrue(((TextView) m.findViewById(R.id.version_tv)).getText().toString().startsWith("ver 1.0"));
		assertEquals(View.VISIBLE, m.findViewById(R.id.login_b).getVisibility());
		assertEquals(View.VISIBLE, m.findViewById(R.id.preview_b).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.restore_b).getVisibility());
		LinearLayout actions = m.findViewById(R.id.in_app_actions_ll);
		Button first = actions.getChildAt(0).findViewById(R.id.centrals_sign_in_b);
		assertFalse(first.getText().toString().isEmpty());
	}

	@Test
	public void startRoutes() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		launch(null);
		assertTrue(waitFor(() -> app.getString(R.string.no_connection_message).equals(dialogMessage())));
		shadowOf(cm).setActiveNetworkInfo(online);

		// Read-only storage gives the memory card dialog.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		launch(null);
		assertEquals(app.getString(R.string.mem_card_unavailable), dialogMessage());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		Bundle saved = new Bundle();
		// A saved beingDestroyed flag takes the home path, so cats_rl is present.
		saved.putBoolean("beingDestroyed", true);
		assertNotNull(launch(saved).findViewById(R.id.cats_rl));

		PropsLoader props = PropsLoader.getProperties(app);
		props.setProperty(Property.syncing, "true");
		assertEquals(".SyncActivity", started(launch(null)));
		props.setProperty(Property.syncing, "false");
		props.setProperty(Property.donesyncing, "true");
		// After syncing is done, a different drm_device_id with a set key still routes to
		// SyncActivity.
		props.setProperty(Property.drm_device_id, "another device");
		setKey("K1");
		assertEquals(".SyncActivity", started(launch(null)));

		props.setProperty(Property.donesyncing, "false");
		// A revoked key finishes the activity, deletes ub.properties and starts MainActivity
		// again.
		setKey("REVOKED_CUSTOMER_KEY");
		MainActivity revoked = launch(null);
		assertTrue(revoked.isFinishing());
		assertFalse(new File(UBActivity.getAppDir(app), "ub.properties").exists());
		assertEquals(".MainActivity", started(revoked));

		// The medl_app meta-data flag routes the launch to MedlineActivity.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putBoolean("medl_app", true);
		assertEquals(".MedlineActivity", started(launch(null)));
	}
}
