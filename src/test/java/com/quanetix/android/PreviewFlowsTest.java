/*
 * Tests the preview and trial flows of MainActivity against the stub server and the PlayStore
 * stub. They cover the preview dialog's buttons and server actions, key activation through the
 * sign-in dialog's JavaScript bridge, routing on purchase results posted to postBillingHandler,
 * routing by PreviewStatus, the expired-trial notice, onActivityResult extras, back navigation
 * through the web views, and the error messages. Helpers edit the copied stub data before a
 * launch, save a PreviewStatus into the properties, and read dialogs, toasts and web views' last
 * loaded URLs through Robolectric shadows. Each test builds fresh activities, so checks on an
 * earlier activity use the state left by later setup.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.billing.Trials.PurchaseStatus;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.sync.OnBoardingWebView.SignInFlag;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.PreviewStatus;
import com.quanetix.android.utility.PropsLoader.Property;
import com.quanetix.android.view.CatalogWebView;
import com.quanetix.stub.PlayStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class PreviewFlowsTest extends AppTestBase {

	/**
	 * Base of the URLs the tests expect the web views to load, such as PUB + "catalog".
	 */
	private static final String PUB = "https://publisher-a.example/";

	private MainActivity launch() {
		// Launches with the default intent, unlike LaunchTest's launch intent.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Launches and waits until the preview (or trial) dialog has the server's actions. */
	private MainActivity previewDialog() {
		MainActivity m = launch();
		// The progress wheel turning GONE marks the end of loading the dialog's actions.
		assertTrue(waitFor(() -> {
			View wheel = m.findViewById(R.id.progress_wheel_rl);
			return wheel != null && wheel.getVisibility() == View.GONE;
		}));
		return m;
	}

	private String started(Activity a) {
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getShortClassName();
	}

	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Unlike LaunchTest's helper, this returns null for a dismissed dialog.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	private static Button action(Activity m, int i) {
		// The button inside the i-th inflated action row.
		return ((LinearLayout) m.findViewById(R.id.in_app_actions_ll)).getChildAt(i).findViewById(R.id.centrals_sign_in_b);
	}

	private static int visibility(Activity m, int id) {
		return m.findViewById(id).getVisibility();
	}

	private void editData(String file, String from, String to) throws IOException {
		Path p = new File(data, file).toPath();
		// A plain text replace; if from is absent, the file is written back unchanged.
		Files.writeString(p, Files.readString(p).replace(from, to));
	}

	private void setPreviewUrl() throws IOException {
		// Fills the empty preview_url in the actions data so that the preview button loads PUB +
		// "preview".
		editData("in-app-actions.json", "\"preview_url\": \"\"", "\"preview_url\": \"" + PUB + "preview\"");
	}

	private static String loaded(CatalogWebView v) {
		return shadowOf((WebView) v.getView()).getLastLoadedUrl();
	}

	private void setTrial() {
		// Setting trial_enabled in the app's meta-data switches the dialog to its trial form.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putBoolean("trial_enabled", true);
	}

	private PropsLoader props(PreviewStatus status) {
		PropsLoader props = PropsLoader.getProperties(app);
		props.setPreviewStatus(status);
		// Saved, so that the next launch reads this status.
		props.save(app);
		return props;
	}

	/** The page bridge of the showing sign-in dialog, or null. */
	private static SyncActivity.SignInBridge bridge() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a showing dialog counts; its content root's first child must be a WebView with the
		// "UBSignIn" interface registered.
		View v = d == null || !d.isShowing() ? null : ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		return v instanceof WebView ? (SyncActivity.SignInBridge) shadowOf((WebView) v).getJavascriptInterface("UBSignIn") : null;
	}

	private boolean activateDialogShown() {
		return waitFor(() -> bridge() != null);
	}

	@Test
	public void previewDialogOpensSignInPreviewCatalogAndRestore() throws IOException {
		setPreviewUrl();
		MainActivity m = previewDialog();
		Button preview = m.findViewById(R.id.preview_b);
		assertEquals("Preview the app", preview.getText().toString());
		m.findViewById(R.id.login_b).performClick();
		assertEquals(".SyncActivity", started(m));
		Button catalog = action(m, 0);
		preview.performClick();
		// The preview loads into pwv, while the catalog action loads into cwv.
		assertEquals(PUB + "preview", loaded(m.pwv));
		catalog.performClick();
		assertEquals(PUB + "catalog", loaded(m.cwv));

		// With a purchase of the app's own package, the next dialog hides the preview button, and
		// restore opens SyncActivity.
		PlayStore.getInstance(app).addPurchase(app.getPackageName());
		MainActivity r = previewDialog();
		assertEquals(View.GONE, visibility(r, R.id.preview_b));
		r.findViewById(R.id.restore_b).performClick();
		assertEquals(".SyncActivity", started(r));
	}

	@Test
	public void keyActivationStoresOnlyAGrantedKey() throws IOException {
		PropsLoader props = props(PreviewStatus.inactive_key);
		props.setProperty(Property.PRE_KEY_ACTIVATE_URL, server.getBaseUrl() + "app/activate-key");
		MainActivity m = launch();
		assertTrue(activateDialogShown());
		Dialog d = ShadowDialog.getLatestDialog();
		// Passes the stub server's sign-in response body to the bridge; that result stores no key
		// and starts nothing.
		try (InputStream in = new URL(server.getBaseUrl() + "app/sign-in").openStream()) {
			bridge().onSignInResult(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertTrue(waitFor(() -> !d.isShowing()));
		assertEquals("", props.getCustomerKey());
		assertNull(started(m));

		MainActivity g = launch();
		assertTrue(activateDialogShown());
		// A result with an active key stores K9, sets active_key and starts SyncActivity.
		bridge().onSignInResult("{\"customer_key\":\"K9\",\"key_status\":\"active\"}");
		assertTrue(waitFor(() -> ".SyncActivity".equals(started(g))));
		assertEquals("K9", props.getCustomerKey());
		assertEquals(PreviewStatus.active_key, props.getPreviewStatus());
	}

	@Test
	public void purchaseResultOpensSyncActivationOrTheApp() {
		MainActivity m = previewDialog();
		// postBillingHandler is private, so it is read by reflection; each message's what is a
		// PurchaseStatus ordinal.
		Handler h = ReflectionHelpers.getField(m, "postBillingHandler");
		h.obtainMessage(PurchaseStatus.has_purchases.ordinal(), 0, 1, "{\"key_status\":\"active\"}").sendToTarget();
		assertTrue(waitFor(() -> ".SyncActivity".equals(started(m))));
		// no_purchases with arg2 0 opens the activation dialog and saves the google_purchased
		// sign-in flag; with arg2 1 it shows the login layout instead.
		h.obtainMessage(PurchaseStatus.no_purchases.ordinal(), 0, 0).sendToTarget();
		assertTrue(activateDialogShown());
		assertEquals("" + SignInFlag.google_purchased.ordinal(),
				PropsLoader.getProperties(app).getProperty(Property.sign_in_flag, ""));
		h.obtainMessage(PurchaseStatus.no_purchases.ordinal(), 0, 1).sendToTarget();
		assertTrue(waitFor(() -> m.findViewById(R.id.login_b) != null));
		props(PreviewStatus.syncing_done);
		// Once syncing is done, has_purchases with arg2 1 shows the home screen.
		h.obtainMessage(PurchaseStatus.has_purchases.ordinal(), 0, 1).sendToTarget();
		assertTrue(waitFor(() -> m.findViewById(R.id.cats_rl) != null));
	}

	@Test
	public void trialDialogThenRoutingByPreviewStatus() {
		setTrial();
		MainActivity m = previewDialog();
		assertEquals(View.GONE, visibility(m, R.id.preview_b));
		assertEquals(View.GONE, visibility(m, R.id.restore_b));
		// A yearly subscription purchase makes restore visible in the trial dialog.
		PlayStore.getInstance(app).addPurchase("sub_yearly");
		assertEquals(View.VISIBLE, visibility(previewDialog(), R.id.restore_b));

		// active_key with the first sync started routes to SyncActivity; then syncing_done shows
		// the home, and inactive_key opens the activation dialog.
		PropsLoader props = props(PreviewStatus.active_key);
		props.setProperty(Property.first_sync_started, "true");
		MainActivity s = launch();
		assertTrue(waitFor(() -> ".SyncActivity".equals(started(s))));
		props(PreviewStatus.syncing_done);
		MainActivity home = launch();
		assertTrue(waitFor(() -> home.findViewById(R.id.cats_rl) != null));
		props(PreviewStatus.inactive_key);
		launch();
		assertTrue(activateDialogShown());
	}

	@Test
	public void expiredTrialNoticeShowsOnceAndOpensItsUrl() {
		setTrial();
		PlayStore.getInstance(app).addExpiredSubscription("sub_yearly", "Yearly");
		MainActivity m = previewDialog();
		m.showDialogIfAnythingIsExpired(m);
		assertTrue(waitFor(() -> "Your trial has expired.".equals(dialogMessage())));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		Button renew = notice.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Renew", renew.getText().toString());
		// Renew loads PUB + "renew" into cwv.
		renew.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PUB + "renew", loaded(m.cwv));
		m.showDialogIfAnythingIsExpired(m);
		shadowOf(Looper.getMainLooper()).idle();
		// A second check shows no new dialog, so the latest one is still the same notice.
		assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
	}

	private String result(MainActivity m, Intent data) {
		// Delivers RESULT_OK with data, runs the posted work and returns the next started
		// activity.
		m.onActivityResult(0, Activity.RESULT_OK, data);
		shadowOf(Looper.getMainLooper()).idle();
		return started(m);
	}

	private static Intent extra(String name) {
		// Sets the named extra plus cat_code 2, which matches the seeded Diseases category.
		return new Intent().putExtra(name, "x").putExtra(UBActivity.IntentExtraField.cat_code.name(), 2);
	}

	@Test
	public void activityResultsRouteByTheirExtra() throws Exception {
		MainActivity m = launch();
		// With no key yet, a null result relaunches MainActivity and finishes this one.
		assertEquals(".MainActivity", result(m, null));
		assertTrue(m.isFinishing());

		setKey("K");
		// Seeding two categories lets the keyed launch reach the home screen.
		CategoriesDB.getCategoriesDB(app).setCategories(new JSONArray("[{\"code\":1,\"name\":\"Drugs\"},{\"code\":2,\"name\":\"Diseases\"}]"));
		MainActivity a = launch();
		assertTrue(waitFor(() -> a.findViewById(R.id.cats_rl) != null));
		assertNull(result(a, null));
		assertEquals(".SyncActivity", result(a, extra("sync_start")));
		assertEquals(".SyncActivity", result(a, new Intent().putExtra("sync_check", true)));
		assertEquals(".IndexActivity", result(a, new Intent().putExtra("category", new ContentCategory(1, "Drugs", 1))));
		// iap_buy starts no activity; it loads the action's url into cwv.
		assertNull(result(a, new Intent().putExtra("iap_buy", new InAppAction(new JSONObject("{\"type\":\"catalog\",\"url\":\"" + PUB + "c\"}")))));
		assertEquals(PUB + "c", loaded(a.cwv));
		assertEquals(".IndexActivity", result(a, extra("go_index")));
		// go_home sets the static flag back to true.
		MainActivity.activityIsActive = false;
		assertNull(result(a, extra("go_home")));
		assertTrue(MainActivity.activityIsActive);
		assertNull(result(a, extra("preview_syncing")));
		// preview_syncing starts nothing and keeps the home screen up.
		assertNotNull(a.findViewById(R.id.cats_rl));
		assertFalse(a.isFinishing());
		// reset_app relaunches MainActivity and finishes this one.
		assertEquals(".MainActivity", result(a, extra("reset_app")));
		assertTrue(a.isFinishing());
	}

	@Test
	public void backWalksTheWebViewThenRelaunches() throws IOException {
		setPreviewUrl();
		MainActivity m = previewDialog();
		m.findViewById(R.id.preview_b).performClick();
		ShadowWebView wv = shadowOf((WebView) m.pwv.getView());
		// While the web view can go back, the home menu item steps it back once; once it can't,
		// back finishes and relaunches with bypass_splash_screen.
		wv.setCanGoBack(true);
		m.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(1, wv.getGoBackInvocations());
		assertFalse(m.isFinishing());
		wv.setCanGoBack(false);
		m.onBackPressed();
		assertTrue(m.isFinishing());
		Intent next = shadowOf(m).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(next.getStringExtra(UBActivity.IntentExtraField.bypass_splash_screen.name()));

		MainActivity c = previewDialog();
		action(c, 0).performClick();
		ShadowWebView cwv = shadowOf((WebView) c.cwv.getView());
		cwv.setCanGoBack(true);
		// The catalog web view follows the same rule on the back key.
		c.onBackPressed();
		assertEquals(1, cwv.getGoBackInvocations());
		assertFalse(c.isFinishing());
		cwv.setCanGoBack(false);
		c.onBackPressed();
		assertTrue(c.isFinishing());
		assertNotNull(shadowOf(c).getNextStartedActivity().getStringExtra(UBActivity.IntentExtraField.bypass_splash_screen.name()));
	}

	@Test
	public void previewErrorsShowTheirMessages() throws IOException {
		MainActivity m = previewDialog();
		// Without a preview_url, the button is enabled again after a toast that names the
		// inventory id, and no key is stored.
		m.findViewById(R.id.preview_b).performClick();
		assertTrue(waitFor(() -> m.findViewById(R.id.preview_b).isEnabled()));
		assertTrue(ShadowToast.getTextOfLatestToast().contains(UBActivity.getInventoryId(app)));
		assertEquals("", PropsLoader.getProperties(app).getCustomerKey());
		// The second action fails to open the store; the positive button of the failure dialog
		// finishes the activity.
		action(m, 1).performClick();
		String failed = app.getString(R.string.store_launch_fail) + " " + app.getString(R.string.store_launch_fail_reason_1);
		assertTrue(waitFor(() -> failed.equals(dialogMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(m::isFinishing));

		Handler h = ReflectionHelpers.getField(previewDialog(), "postBillingHandler");
		// An error status shows the message carried in obj.
		h.obtainMessage(PurchaseStatus.error.ordinal(), 0, 2, "Card declined").sendToTarget();
		assertTrue(waitFor(() -> "Card declined".equals(dialogMessage())));

		// Renaming the "actions" key leaves the data with no actions; the message then depends on
		// the status and on the store's availability.
		editData("in-app-actions.json", "\"actions\"", "\"none\"");
		TextView none = previewDialog().findViewById(R.id.no_actions_tv);
		assertEquals(app.getString(R.string.no_actions_message_unbound), none.getText().toString());
		props(PreviewStatus.post_initializing);
		PlayStore.getInstance(app).setAvailable(false);
		none = previewDialog().findViewById(R.id.no_actions_tv);
		assertEquals(app.getString(R.string.no_actions_message_google), none.getText().toString());

		PlayStore.getInstance(app).setAvailable(true);
		PlayStore.getInstance(app).addPurchase(app.getPackageName());
		// With a purchase and pre_initializing, restore while offline shows the no-connection
		// dialog and starts nothing.
		props(PreviewStatus.pre_initializing);
		MainActivity r = previewDialog();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		r.findViewById(R.id.restore_b).performClick();
		assertEquals(app.getString(R.string.no_connection_message), dialogMessage());
		assertNull(started(r));
	}

	@Test
	public void trialErrorsShowTheirDialogs() {
		setTrial();
		PlayStore store = PlayStore.getInstance(app);
		store.addExpiredSubscription("sub_yearly", "Yearly");
		previewDialog();
		// An expired subscription makes the trial launch show the trial-deleted dialog.
		AlertDialog deleted = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.trial_deleted_title), shadowOf(deleted).getTitle().toString());
		assertEquals(app.getString(R.string.query_purchase_fail_reason_6), shadowOf(deleted).getMessage().toString());

		// An unavailable store gives the query failure dialog at launch.
		store.setAvailable(false);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(waitFor(() -> app.getString(R.string.query_purchase_fail_reason_1).equals(dialogMessage())));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// the first onStart after the launch's own check only clears its flag
		c.stop().start().stop().start();
		// The second onStart checks again and shows the same failure dialog.
		assertTrue(waitFor(() -> app.getString(R.string.query_purchase_fail_reason_1).equals(dialogMessage())));
	}
}
