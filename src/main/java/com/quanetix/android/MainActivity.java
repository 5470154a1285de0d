/*
 * Runs the app's startup decision and then hosts the home screen. onCreate checks the task root,
 * storage, saved state and the sync and DRM flags, then initializes billing. The billing callback
 * runs postBillingClientInit, or preInitTrialProcessing for trial-enabled builds, which chooses a
 * START_WITH_* code and posts it to initHandler. initHandler sets the shared showingTopControls
 * flag, then calls init(), the sync activity, the preview dialog or the key activation dialog.
 * init() builds the categories view, action bar and nav drawer for either the tablet or the phone
 * layout. onActivityResult routes each return from a child activity by the extras it carries.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quanetix.android.alerts.UBAlert;
import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.alerts.UBWidgetProvider;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.billing.InAppAction.InAppActionType;
import com.quanetix.android.billing.Trials;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.dif.PreviewWebView;
import com.quanetix.android.drawer.NavDrawer;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.medline.SearchData;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.search.SearchHistoryDB;
import com.quanetix.android.sync.OnBoardingWebView.SignInFlag;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.PreviewStatus;
import com.quanetix.android.utility.PropsLoader.Property;
import com.quanetix.android.view.BadgeDrawerToggle;
import com.quanetix.android.view.CatalogWebView;
import com.quanetix.android.view.CatsView;
import com.quanetix.android.view.FavsAndHistoryMiniView;
import com.quanetix.android.view.FavsAndHistoryView.CallbackType;
import com.quanetix.android.view.FavsAndHistoryView.ViewAllClickType;
import com.quanetix.android.view.SearchView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UBActivity {

	/**
	 * Message.what codes for initHandler. getStartDescr turns them into log text, and an unknown
	 * code takes initHandler's default branch, which runs init().
	 */
	private final int START_WITH_APP = 0;
	private final int START_WITH_SYNC = 1;
	private final int START_WITH_PREVIEW_DIALOG = 2;
	private final int START_WITH_PREVIEW_DIALOG_WITH_RESTORE = 3;
	private final int START_WITH_PREVIEW_ACTIVATE_DIALOG = 4;
	private final int START_WITH_TRIAL_DIALOG_WITH_RESTORE = 5;
	private final int START_WITH_TRIAL_DIALOG_WITHOUT_RESTORE = 6;

	/**
	 * Static, so it is shared by every instance and set through showSearchIcon from other
	 * activities. onCreateOptionsMenu shows the search item only when it is true, and
	 * onOptionsItemSelected treats the home button as back only when it is false.
	 */
	private static boolean showingTopControls = false;
	private SearchView searchView = null;
	/**
	 * When true, the version check ignores the server reply and uses a fixed reply saying the
	 * latest version is not installed, which makes the update badge appear.
	 */
	private static boolean NOT_LATEST_VER_TEST_OVERRIDE = false;
	private boolean showedActivateDialog = false;
	/**
	 * postBillingClientInit sets this before it starts trial processing, and the end of onStart
	 * clears it. If it is already true when onStart runs, onStart does not start a second trial
	 * check for the same launch.
	 */
	private static boolean preInitCalledFromOnCreate = false;
	/**
	 * True from onStart until onStop, and set again on some onActivityResult paths. The
	 * categories-view callback in init() shows the expiry dialog and syncs settings only while it
	 * is true, and the value is also passed to catsView.
	 */
	public static boolean activityIsActive = false;
	/**
	 * Non-null only while a catalog or preview web view has replaced the activity content.
	 * onBackPressed uses them to step back through the web page history or to relaunch the home
	 * screen.
	 */
	CatalogWebView cwv = null;
	PreviewWebView pwv = null;
	private WebView wv = null;

	/**
	 * Central start dispatcher. Every startup path ends by posting one code here, so the screen is
	 * always built on the main looper after the decision is made.
	 */
	private Handler initHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			// Top controls, and with them the search item, are shown only when the app itself
			// starts. Every sync, preview or activation screen hides them.
			if (msg.what == START_WITH_APP) {
				showingTopControls = true;
			} else {
				showingTopControls = false;
			}
			Logr.i("ub-bi3","MainActivity initHandler, msg.what: " + getStartDescr(msg.what));
			// Rebuilds the options menu so onCreateOptionsMenu reads the flag just set.
			invalidateOptionsMenu();

			switch (msg.what) {
				case START_WITH_APP:
				// Sharing the branch with default means any code not listed below also starts the
				// app.
				default:
					init();
					break;
				case START_WITH_SYNC:
					openSyncActivity(MainActivity.this, false, false, false,
							false);
					break;
				case START_WITH_PREVIEW_DIALOG:
					showPreviewDialog(false, false);
					break;

				case START_WITH_PREVIEW_DIALOG_WITH_RESTORE:
					showPreviewDialog(false, true);
					break;

				case START_WITH_PREVIEW_ACTIVATE_DIALOG:
					showActivatePreviewKeyDialog(MainActivity.this);
					break;

				case START_WITH_TRIAL_DIALOG_WITH_RESTORE:
					showPreviewDialog(true, true);
					break;

				case START_WITH_TRIAL_DIALOG_WITHOUT_RESTORE:
					showPreviewDialog(true, false);
					break;

			}
			return false;
		}
	});

	/**
	 * Receives the purchase outcome after the user returns from the store, and is registered in
	 * onCreate through setActivityBillingHandlers. Unless what is the error status, a JSON payload
	 * whose key is active goes straight to sync. For example, the payload {"customer_key":"x"} has
	 * no key_status, optString yields "active", and the sync activity opens.
	 */
	private Handler postBillingHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what != Trials.PurchaseStatus.error.ordinal()) {
				String data = (String) msg.obj;
				if (data != null && data.length() > 0) {
					try {
						JSONObject jobj = new JSONObject(data);
						String keyStatus = jobj
								.optString("key_status", "active");
						if (keyStatus.equals("active")) {

							openSyncActivity(MainActivity.this, false, false,
									false, false);
							return false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// Passed on as showRestore, so the preview dialog offers restore only when the store
			// reports existing purchases.
			boolean hasPurchases = (msg.what == Trials.PurchaseStatus.has_purchases
					.ordinal());

			// the activate dialog is only shown when arg2 is neither 1 nor 2;
			// for 2 the error message is shown instead
			boolean showActivatePreviewDialog = false;
			Log.i("ub-bi3", "doActResult msg.what[" + msg.what + "]");
			if (msg.arg2 == 2) {
				if (msg.obj != null) {
					showInAppErrorMessageDialog(MainActivity.this, (String) msg.obj, null);
				}
			} else if (msg.arg2 == 1) {

			} else {
				showActivatePreviewDialog = true;
			}
			if (showActivatePreviewDialog) {
				Log.i("ub-bi3", "about to show activate key dialog");
				PropsLoader props = PropsLoader
						.getProperties(MainActivity.this);
				// The sign-in flag is stored as the ordinal's string form and saved before the
				// dialog opens, so it survives if the activity is recreated.
				props.setProperty(Property.sign_in_flag, ""
						+ SignInFlag.google_purchased.ordinal());
				props.save(MainActivity.this);
				showActivatePreviewKeyDialog(MainActivity.this);
			} else {
				// When the activation dialog is not shown, the preview status decides.
				// pre_initializing or post_initializing means nothing was bought yet, so the
				// preview dialog appears again. Any other status starts the app with the search
				// icon visible.
				PreviewStatus previewStatus = PropsLoader.getProperties(
						getApplicationContext()).getPreviewStatus();
				if (previewStatus == PreviewStatus.pre_initializing
						|| previewStatus == PreviewStatus.post_initializing) {
					Log.i("ub-bi3",
							"coming back from google play intent, product not purchased yet, about to show preview dialog");
					showPreviewDialog(UBActivity.appIsTrialEnabled(MainActivity.this), hasPurchases);
				} else {
					Log.i("ub-bi3",
							"coming back from google play intent, product PURCHASED, starting app");
					showSearchIcon(MainActivity.this);
					init();
				}
			}

			return false;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The checks below run in a fixed order, and each early return leaves the billing setup at
		// the bottom undone.
		super.onCreate(savedInstanceState);

		// finish instead of launching again when started from the launcher
		// or a sync notification while not being the task root
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			// The action can be null, so it is tested before equals is called on it. Only launcher
			// starts and sync-notification starts are suppressed.
			if (intentAction != null
					&& ((intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction
							.equals(Intent.ACTION_MAIN)) || intentAction
							.equals(IntentExtraField.sync_notification.name()))) {
				Log.w("ub",
						"MainActivity is not the root.  Finishing Main Activity instead of launching.");
				finish();
				return;
			}
		}
		Log.i("jjj", "MainActivity, deviceId: " + getDeviceID(this));
		// Phones are locked to portrait, and tablet mode keeps the default rotation.
		if (!UBActivity.getTabMode()) {
			// set to portrait mode
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		PropsLoader props = PropsLoader.getProperties(this);
		// Read once here and captured by the billing callback, so postBillingClientInit sees the
		// key state as it was at creation.
		final boolean hasCustomerKey = props.containsCustomerKey();

		// With read-only external storage a dialog is shown and nothing else is initialized, not
		// even logging.
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment
				.getExternalStorageState())) {
			showDialog(DialogType.mem_card_unavailable.ordinal());
			return;
		}
		// Logr must be set up before any Logr call. The data directory's tmp folder is emptied on
		// every create that gets this far.
		Logr.init(UBActivity.getDataDir(this));
		File tmpDir = new File(getDataDir(this) + "/tmp/");
		deleteDir(tmpDir);
		// This build type skips the whole start flow and hands off to the medline activity.
		// onActivityResult later finishes this activity.
		if (isMedlApp(this)) {
			UBActivity.openMedlineActivity(MainActivity.this, new MedlineCategory(
					this), null);
			return;
		}
		// onSaveInstanceState always stores a key, so a recreated activity gets a non-empty bundle
		// and goes straight to the app, without billing or a splash screen.
		if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
			initHandler.sendEmptyMessage(START_WITH_APP);
			return;
		}
		// The superuser setting is reset to "false" on each fresh create.
		props.setSuperUser("false", this);
		String isInitialSyncing = props.getProperty(Property.syncing,
				"false");
		// A syncing flag still set to "true" means an earlier sync did not finish, so the sync
		// activity resumes it before billing starts.
		if (isInitialSyncing.equals("true")) {
			initHandler.sendEmptyMessage(START_WITH_SYNC);
			return;
		}

		String doneSyncing = props.getProperty(Property.donesyncing,
				"false");
		if (doneSyncing.equals("true")) {

			// After a completed sync, the device id and the stored customer key must pass the DRM
			// test, or the user is sent back to sync.
			boolean testOK = testDRM(this, getDeviceID(this),
					props.getCustomerKey());

			if (!testOK) {
				initHandler.sendEmptyMessage(START_WITH_SYNC);
				return;
			}
		}

		// Billing calls this once its client is ready, which continues startup in
		// postBillingClientInit.
		final Handler callback = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				postBillingClientInit(hasCustomerKey);
				return false;
			}
		});
		Billing.init(this, callback);

		// Restarts the app: this activity finishes and the package's launch intent starts a fresh
		// instance.
		final Handler relaunchCallback = new Handler(
				new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						MainActivity.this.finish();
						Intent mStartActivity = MainActivity.this
								.getPackageManager()
								.getLaunchIntentForPackage(
										MainActivity.this
												.getPackageName());
						MainActivity.this.startActivity(mStartActivity);

						return false;
					}
				});
		Billing.getInstance().setActivityBillingHandlers(this, postBillingHandler,
				relaunchCallback);
	}

	/**
	 * Non-trial builds compute the category count, then follow the preview status. A status that
	 * matches no branch, or an app that is not previewable, falls through to the final check,
	 * which either starts the app or opens sync.
	 */
	private void postBillingClientInit(final boolean hasCustomerKey) {
		final PropsLoader ubProps = PropsLoader
				.getProperties(this);
		if (appIsTrialEnabled(this)) {

			// Set before the call so onStart, if it runs after this point, skips its own trial
			// check.
			preInitCalledFromOnCreate = true;
			boolean callingFromOnStart = false;
			preInitTrialProcessing(callingFromOnStart);
		} else {

			// Stays 0 if the categories database cannot be read, which later routes the user to
			// sync.
			int ncats = 0;
			try {
				CategoriesDB catDB = CategoriesDB
						.getCategoriesDB(this);
				ncats = catDB.getNumCats();
			} catch (Exception ex) {
				Log.e("jjj",
						"MainActivity onCreate, trying to get numCats: " + ncats);
			}

			if (appIsPreviewable(this)) {
				PreviewStatus previewStatus = ubProps.getPreviewStatus();
				if (previewStatus == PreviewStatus.pre_initializing) {

						// Runs 1000 ms later. A what of 0 means a purchase was found: the
						// activation dialog opens if the key is inactive, otherwise the preview
						// dialog with restore. A what of 1 starts the app if a customer key
						// exists, else shows the plain preview dialog. Any other value shows
						// msg.obj as an error.
						Runnable queryPurchases = new Runnable() {
							@Override
							public void run() {

								Billing.getInstance()
										.queryPurchasedItems(
										MainActivity.this,
										new Handler(new Handler.Callback() {
											@Override
											public boolean handleMessage(
													Message msg) {
												boolean hasPurchase = (msg.what == 0);
												boolean hasPurchases = (msg.what == 1);

												String error = null;
												Log.i("ub-bi3", "msg.what: "
														+ msg.what);

												if (hasPurchase) {
													if (ubProps.getPreviewStatus() == PreviewStatus.inactive_key) {
														initHandler
																.sendEmptyMessage(START_WITH_PREVIEW_ACTIVATE_DIALOG);
													} else {
														initHandler
																.sendEmptyMessage(START_WITH_PREVIEW_DIALOG_WITH_RESTORE);
													}
												} else if (hasPurchases) {
													if (hasCustomerKey) {
														initHandler
																.sendEmptyMessage(START_WITH_APP);
													} else {
														initHandler
																.sendEmptyMessage(START_WITH_PREVIEW_DIALOG);
													}
												} else {
													error = (String) msg.obj;

													UBActivity
															.showInAppErrorMessageDialog(
																MainActivity.this,
																		error,
																		new Handler(
																				new Handler.Callback() {
																					@Override
																					public boolean handleMessage(
																							Message msg) {
																						return false;
																					}
																				}));
												}

												return false;
											}
										}));
							}
						};
						final long delay = 1000;
						new Handler().postDelayed(queryPurchases, delay);
					return;
				} else if( (isCentralsApp(this) || isUsernamePasswordWebViewApp(this)) && (!hasCustomerKey || ncats == 0)) {
					initHandler
							.sendEmptyMessage(START_WITH_PREVIEW_DIALOG_WITH_RESTORE);
					return;
				} else if (previewStatus == PreviewStatus.post_initializing
						|| previewStatus == PreviewStatus.sign_in_override) {
					boolean bypassPreviewDialog = false;
					String bypassPreview = ubProps.getProperty(
							Property.bypass_preview_dialog, "false");
					// The bypass flag is one-shot: it is removed as soon as it is seen, so only
					// the next start skips the preview dialog.
					if (bypassPreview.equals("true")) {
						ubProps.remove(Property.bypass_preview_dialog);
						bypassPreviewDialog = true;
					}
					if (bypassPreviewDialog) {
						initHandler.sendEmptyMessage(START_WITH_APP);
					} else {
						initHandler.sendEmptyMessage(START_WITH_PREVIEW_DIALOG);
					}
					return;
				} else if (previewStatus == PreviewStatus.inactive_key) {
					initHandler
							.sendEmptyMessage(START_WITH_PREVIEW_ACTIVATE_DIALOG);
					return;

				}
			}

			// The app starts only if the props file was initiated, a customer key exists, the
			// first sync finished and at least one category exists. Failing any one of these sends
			// the user to sync.
			boolean wasInitiated = ubProps.fileInitiated(this);
			String initialSyncingDone = ubProps.getProperty(
					Property.donesyncing, "false");

			if (wasInitiated && hasCustomerKey && initialSyncingDone.equals("true")
					&& ncats != 0) {
				Intent intent = this.getIntent();
				// The splash screen is skipped when a widget alert id is stored, when the
				// bypass_splash_screen extra is present (onBackPressed sets it), or while
				// categories are updating.
				boolean doSplash = true;
				if (intent != null && ubProps.containsKey(Property.widget_alert_id)) {
					doSplash = false;// coming from alert notification
				}
				if (intent != null && intent.getStringExtra(
						IntentExtraField.bypass_splash_screen.name()) != null) {
					doSplash = false;
				}
				String updatingCats = ubProps.getProperty(
						Property.cats_updating, "false");
				if (updatingCats.equals("true")) {
					doSplash = false;
				}
				if (doSplash) {

					splashScreen.setContent(this);
					Runnable startApp = new Runnable() {
						@Override
						public void run() {
							MainActivity.this.initHandler
									.sendEmptyMessage(START_WITH_APP);
						}
					};
					// The app starts only after the splash screen's full duration.
					new Handler().postDelayed(startApp, splashScreen.getDuration());
				} else {
					initHandler.sendEmptyMessage(START_WITH_APP);
				}

			} else {
				initHandler.sendEmptyMessage(START_WITH_SYNC);
			}
		}
	}

	@Override
	public void onStart() {
		// The literal "REVOKED_CUSTOMER_KEY" wipes the content and restarts. super.onStart is
		// still called before returning, because Android throws if an activity skips it.
		String custKey = PropsLoader.getProperties(this).getCustomerKey();
		if (custKey.equals("REVOKED_CUSTOMER_KEY")) {
			deleteContentAndRestart(null, this);
			super.onStart();
			return;
		}

		if (appIsTrialEnabled(this)) {
			boolean callingFromOnStart = true;
			Log.i("ub-bi3", "MainActivity.onStart() preInitCalledFromOnCreate: " + preInitCalledFromOnCreate + ", comingBack: " + comingBack);
			// The trial check is skipped if onCreate already ran one for this launch, or if the
			// activity is returning from a child (onActivityResult sets comingBack).
			if (!preInitCalledFromOnCreate && !comingBack) {
				preInitTrialProcessing(callingFromOnStart);
			}
		}

		// The favorites mini view exists only after the tablet init() has run, and is refreshed on
		// every start.
		if(favsAndHistoryMiniView != null) {
			favsAndHistoryMiniView.initialize(this, null);
		}

		initForu(null, this);

		activityIsActive = true;
		Log.i("jjj","onStart: activityIsActive: " + activityIsActive);
		if (catsView != null) {
			catsView.setActivityIsActive(activityIsActive);
		}
		// Cleared so the next onStart, after the activity has been stopped, runs the trial check
		// again.
		preInitCalledFromOnCreate = false;
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Guarantees a non-empty bundle, which onCreate treats as a restored activity that should
		// start the app at once.
		bundle.putBoolean("beingDestroyed", true);
		super.onSaveInstanceState(bundle);
	}

	/**
	 * When called from onStart, this only checks status in the background and reports errors; it
	 * never navigates. When called from onCreate, it shows the splash screen and chooses the start
	 * screen.
	 */
	private void preInitTrialProcessing(final boolean callingFromOnStart) {
		final PropsLoader ubProps = PropsLoader
				.getProperties(this);

		PreviewStatus previewStatus = ubProps.getPreviewStatus();
		Log.i("ub-bi3", "MainActivity.preInitTrialProcessing(), callingFromOnStart: " + callingFromOnStart + ", previewStatus: " + previewStatus);
		// A sign-in override always shows the trial dialog without restore, for either caller.
		if( previewStatus == PreviewStatus.sign_in_override) {
			initHandler.sendEmptyMessage(START_WITH_TRIAL_DIALOG_WITHOUT_RESTORE);
			Log.i("ub-bi3", "MainActivity.preInitTrialProcessing(), previewStatus == sign_in_override");
			return;
		}

		if (callingFromOnStart) {
			Log.i("ub-bi3", "MainActivity.preInitTrialProcessing(), calling from onStart, syncing: " + ubProps.getProperty(Property.syncing, "false"));
			// Nothing is checked while a sync is running, or after a finished sync that came from
			// institution sign-in.
			if (ubProps.getProperty(Property.syncing, "false").equals("true")) {
				Log.i("ub-bi3", "MainActivity.preInitTrialProcessing(), still syncing, so exit without checking trial/subscription status");
				return;
			}
			if (previewStatus == PreviewStatus.syncing_done && ubProps.getSignInFlag() == SignInFlag.sign_in) {
				Log.i("ub-bi3", "MainActivity.preInitTrialProcessing(), institution_sign_in is true, so exit");
				return;
			}

			Runnable checkTrialStatus = new Runnable() {
				@Override
				public void run() {

					final Trials trialsInstance = Trials.getInstance(MainActivity.this);

					final Handler subscriptionResponseHandler = new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							PropsLoader ubProps = PropsLoader.getProperties(MainActivity.this);
							PreviewStatus previewStatus = ubProps.getPreviewStatus();

							Log.i("ub-bi3", "preInitTrialProcessing, callingFromOnStart=true, msg.what: hasPurchases, previewStatus: " + previewStatus + ", showingCWVOrSyncing: ");
							// This branch only logs the sign-in flag and takes no action.
							if (previewStatus == PreviewStatus.inactive_key ||
									previewStatus == PreviewStatus.active_key) {
								SignInFlag signInFlag = ubProps.getSignInFlag();
								Log.i("ub-bi3", "MainActivity initHandler, previewStatus: " + previewStatus + ", sif: " + signInFlag);
							}

							if (msg.what == Trials.PurchaseStatus.error.ordinal()) {
								String errorMessage = (String) msg.obj;
								if (errorMessage != null && errorMessage.length() > 0) {
									// The deletion message string gets its own dialog, and any
									// other non-empty error gets the generic error dialog.
									if(errorMessage.equals(getString(R.string.query_purchase_fail_reason_6))) {//subscription deleted
										UBActivity.showTrialDeletionDialog(MainActivity.this, errorMessage);
									} else {
										UBActivity.showInAppErrorMessageDialog(MainActivity.this, errorMessage, null);
									}
								}

							}
							return false;
						}
					});
					trialsInstance.processTrialStatus(MainActivity.this,
							subscriptionResponseHandler, null);
				}
			};
			final long delay = 1000;
			new Handler().postDelayed(checkTrialStatus, delay);

		} else {
			// A finished institution sign-in needs no store check. The splash screen shows for
			// 2000 ms and then the app starts.
			if (previewStatus == PreviewStatus.syncing_done && ubProps.getSignInFlag() == SignInFlag.sign_in) {
				Log.i("ub-bi3", "MainActivity.preInitTrialProcessing(), institution_sign_in, so exit");
				Runnable startApp = new Runnable() {
					@Override
					public void run() {
						MainActivity.this.initHandler.sendEmptyMessage(START_WITH_APP);
					}
				};
				splashScreen.setContent(this);
				final long delay = 2000;
				new Handler().postDelayed(startApp, delay);

			} else {
				Runnable checkTrialStatus = new Runnable() {
					@Override
					public void run() {

						MainActivity.this.splashScreen.setContent(MainActivity.this);

						final Trials trialsInstance = Trials
								.getInstance(MainActivity.this);

						final Handler subscriptionResponseHandler = new Handler(
								new Handler.Callback() {
									@Override
									public boolean handleMessage(Message msg) {
										// Splash progress reaches 90 when the trial status arrives
										// and 100 once the start screen has been chosen.
										MainActivity.this.splashScreen
												.setProgress(90);
										PropsLoader ubProps = PropsLoader.getProperties(MainActivity.this);

										boolean hasPurchases = (msg.what == Trials.PurchaseStatus.has_purchases
												.ordinal());

										Log.i("ub-bi3", "preInitTrialProcessing(), msg.what: " + msg.what);
										// Stays undef if reading the status throws. That value
										// matches no case in the switch below, so nothing is
										// posted on that path.
										PreviewStatus previewStatus = PreviewStatus.undef;
										try {
											previewStatus = ubProps.getPreviewStatus();
										} catch (Exception ex) {
											Log.e("ub-bi3", "preInitTrialProcessing, error getting preview status: " + ex.toString());
										}
										Log.i("ub-bi3","preInitTrialProcessing, callingFromOnStart=false, msg.what: hasPurchases, previewStatus: " + previewStatus);
										String firstSyncStarted = ubProps.getProperty(Property.first_sync_started, "false");

										// After the first sync has started, the status alone
										// decides: inactive_key opens activation, active_key opens
										// sync, syncing_done starts the app, and any other status
										// posts nothing. Before that, the trial dialog opens, with
										// restore only if purchases exist.
										if(firstSyncStarted.equals("true")) {
											switch (previewStatus) {
												case inactive_key:
													initHandler.sendEmptyMessage(START_WITH_PREVIEW_ACTIVATE_DIALOG);

													break;
												case active_key:
													initHandler.sendEmptyMessage(START_WITH_SYNC);
													break;
												case syncing_done:
													initHandler.sendEmptyMessage(START_WITH_APP);
													break;
											}

										} else {
											if (hasPurchases) {
												initHandler.sendEmptyMessage(START_WITH_TRIAL_DIALOG_WITH_RESTORE);
											} else {
												initHandler.sendEmptyMessage(START_WITH_TRIAL_DIALOG_WITHOUT_RESTORE);
											}
										}

										// An error is reported in addition to the screen chosen
										// above, not instead of it.
										if (msg.what == Trials.PurchaseStatus.error
												.ordinal() ) {

											String errorMessage = (String) msg.obj;
											if (errorMessage != null && errorMessage.length() > 0) {
												if(errorMessage.equals(getString(R.string.query_purchase_fail_reason_6))) {//subscription deleted
													UBActivity.showTrialDeletionDialog(MainActivity.this, errorMessage);
												} else {
													// This failure reason is not shown when the app
													// already has content. For example, with 3
													// categories and a stored customer key no dialog
													// appears, but with 0 categories it does.
													if (errorMessage
															.equals(MainActivity.this
																	.getString(R.string.query_purchase_fail_reason_1))) {
														CategoriesDB catDB = CategoriesDB
																.getCategoriesDB(MainActivity.this);
														int ncats = catDB
																.getNumCats();

														if (ncats > 0
																&& ubProps
																.containsCustomerKey()) {
															// not an error
														} else {
															UBActivity
																	.showInAppErrorMessageDialog(
																			MainActivity.this,
																			errorMessage,
																			null);
														}
													} else {
														UBActivity
																.showInAppErrorMessageDialog(
																		MainActivity.this,
																		errorMessage,
																		null);
													}
												}
											}
										}
										MainActivity.this.splashScreen
												.setProgress(100);
										return false;
									}
								});

						trialsInstance.processTrialStatus(MainActivity.this, subscriptionResponseHandler, splashScreen);

					}
				};
				final long delay = 1000;
				new Handler().postDelayed(checkTrialStatus, delay);

			}
		}
	}

	/**
	 * Shows at most one expiry notice per install, tracked by showed_trial_expired_message.
	 * Expired subscriptions become a trial_status query parameter for the in-app action request,
	 * and the reply's first action, if it is a message, fills the dialog.
	 */
	protected void showDialogIfAnythingIsExpired(final UBActivity parent) {
		PropsLoader p = PropsLoader.getProperties(parent);
		String showedTrialExpiredMessage = p.getProperty(
				Property.showed_trial_expired_message, "false");
		if (showedTrialExpiredMessage.equals("true")) {
			Log.i("ub-bi3", "MainActivity.showDialogIfAnythingIsExpired() exiting because we already showed this before");
			return;
		}
		if (appIsTrialEnabled(this)) {
			Trials trials = Trials.getInstance(MainActivity.this);
			ArrayList<String> displayNames = new ArrayList<String>();
			ArrayList<String> expirations = new ArrayList<String>();
			trials.getExpiredSubs(displayNames, expirations);

			Log.i("ub-bi3", "showDialogIfAnythingIsExpired(), expProductIds size: " + displayNames.size() + "");
			boolean purchasesWereCleared = (expirations.size() == 0);

			String trialStatusStr = "";
			// With expirations ["a","b"] the loop builds "&trial_status=a,b," and substring drops
			// the trailing comma. With none, the value is "&trial_status=true".
			if (expirations.size() == 0) {
				trialStatusStr = "&trial_status=true";
			} else {
				String subsStr = "&trial_status=";
				for (String s : expirations) {
					subsStr += s + ",";
				}
				trialStatusStr = subsStr.substring(0, subsStr.length() - 1);
			}
			Log.i("ub-bi3", "showDialogIfAnythingIsExpired(), trialStatusStr: " + trialStatusStr);

			// No expirations means the button text and url come from the nav drawer's own in-app
			// action, and "OK" is used if the drawer has none.
			final boolean useNavDrawerIAAUrl = purchasesWereCleared;
			Handler iaaHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {

					Bundle bundle = msg.getData();
					ArrayList<InAppAction> iaas = null;
					if (bundle != null) {
						iaas = bundle.getParcelableArrayList("ACTION_LIST");
					} else {
						iaas = new ArrayList<InAppAction>();
					}

					// Only the first action is used, and only if it is a message. Every other case
					// is just logged.
					if (iaas.size() > 0) {
						InAppAction iaa = iaas.get(0);

						if (iaa.getType() == InAppActionType.message) {
							String buttonText = null;
							String url = null;
							String msgFromServer = null;
							if(useNavDrawerIAAUrl) {
								// use the nav drawer's in-app action when no expirations were found
								InAppAction defaultInAppAction = drawer.getInAppAction();
								if(defaultInAppAction != null) {
									buttonText = defaultInAppAction.getDisplayText();
									url = defaultInAppAction.getUrl();
								} else {
									buttonText = "OK";
								}
							} else {
								buttonText = iaa.getDisplayText();
								url = iaa.getUrl();
							}

							msgFromServer = iaa.getMessage();
							showDialogIfAnythingIsExpired(parent, msgFromServer, buttonText, url);
						} else {
							Log.i("ub-bi3", "Trials.showDialogIfAnythingIsExpired(), not adding iaa to msg, iaa.getType: " + iaa.getType());
						}
					} else {
						Log.i("ub-bi3", "Trials.showDialogIfAnythingIsExpired(), not adding iaa to msg, no iaas");
					}

					return false;

				}
			});
			Billing.getInstance().getInAppActions(parent, iaaHandler, trialStatusStr, displayNames);
		}
	}

	/**
	 * With no url the button only dismisses the dialog. With a url it replaces the activity
	 * content with a catalog web view and hides the top controls.
	 */
	private void showDialogIfAnythingIsExpired(final UBActivity parent, String msgFromServer, String buttonText, final String url) {

			AlertDialog.Builder builder = new AlertDialog.Builder(parent);
			builder.setTitle(R.string.notice);
			builder.setMessage(msgFromServer);
			if (url == null) {
				builder.setPositiveButton(buttonText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								dialogInterface.dismiss();
							}
						});
			} else {
				builder.setPositiveButton(buttonText,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								cwv = new CatalogWebView(MainActivity.this, url);
								View v = cwv.getView();
								setContentView(v);
								MainActivity.this.hideTopControls();
							}
						});
			}

			Dialog dialog = builder.create();
			// The shown flag is saved only after show succeeds. If the window token is gone, the
			// exception is swallowed and the flag stays unset, so a later call can try again.
			try {
				dialog.show();
				PropsLoader p = PropsLoader.getProperties(parent);
				p.setProperty(Property.showed_trial_expired_message, "true");
				p.save(parent);
			} catch (WindowManager.BadTokenException e) {
			}

	}

	/**
	 * Catalog actions open in a web view inside this activity, and other actions launch the store.
	 * A store failure with arg1 of 1, 2 or 3 shows a matching message and finishes the activity
	 * after it is dismissed. Other arg1 values show nothing.
	 */
	public void processInAppAction(InAppAction inAppAction) {

		if( inAppAction.getType() == InAppActionType.catalog) {
			cwv = new CatalogWebView(MainActivity.this, inAppAction.getUrl());
			View v = cwv.getView();
			setContentView(v);
			MainActivity.this.hideTopControls();
		} else {
			final Handler doActHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					int arg1 = msg.arg1;
					String message = null;
					if (arg1 == 1) {
						message = getString(R.string.store_launch_fail)
								+ " " + getString(R.string.store_launch_fail_reason_1);
					} else if (arg1 == 2) {
						message = getString(R.string.store_launch_fail)
								+ " "
								+ getString(R.string.store_launch_fail_reason_2);
					} else if (arg1 == 3) {
						message = getString(R.string.store_launch_fail)
								+ " "
								+ getString(R.string.store_launch_fail_reason_3);
					}
					if (message != null) {
						Handler handler = new Handler(new Handler.Callback() {
							@Override
							public boolean handleMessage(Message msg) {
								MainActivity.this.finish();
								return false;
							}
						});
						UBActivity.showMessageDialog(MainActivity.this, message,
								handler);
					}
					return false;
				}
			});
			Billing.getInstance().launchGooglePlay(MainActivity.this,
					inAppAction, doActHandler);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ub-bi3", "MainActivity.onActivityResult");
		// Tells onStart not to rerun the trial check when this activity comes back to the
		// foreground.
		comingBack = true;
		// This build type always finishes here, and relaunches the app only if the child returned
		// the reset_app extra.
		if (isMedlApp(this)) {
			finish();
			Bundle extras = (data!=null?data.getExtras():null);
			if (extras != null && extras.getString(IntentExtraField.reset_app.name()) != null) {
				Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
				startActivity(mStartActivity);
			}
			return;
		}
		PropsLoader props = PropsLoader.getProperties(this);
		String isInitialSyncing = props.getProperty(Property.syncing, "false");
		// Returning while a sync is still marked as running closes the home screen instead of
		// rebuilding it.
		if (isInitialSyncing.equals("true")) {
			finish();
			return;
		}
		refreshBadgeUI();
		isLatestAppVersionCheck(this, this.drawer);
		// On tablets, favorites are synced and the mini view is reloaded once the sync reports
		// back.
		if( UBActivity.getTabMode()) {
			SyncFavorites sfavs = SyncFavorites.getSyncFavorites(this);
			Handler h = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if( favsAndHistoryMiniView != null) {
						favsAndHistoryMiniView.initialize(MainActivity.this, null, true);
					}
					return false;
				}
			});
			sfavs.sync(false, h);
		}

		callSyncSettings();

		// voice recognition result
		if (requestCode == 15589
				&& resultCode == RESULT_OK) {
			ArrayList<String> results = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (results != null && results.size() > 0) {
				showDialog(DialogType.search.ordinal());
				searchView.search(results.get(0));
			}
			return;
		} else {
			Bundle extras = (data!=null?data.getExtras():null);
			// With no extras the content is checked. Without a customer key ncats stays 0, so the
			// app directory is deleted and the app relaunched.
			if (extras == null) {
				activityIsActive = true;
				int ncats = 0;
				if (props.containsCustomerKey()) {
					CategoriesDB catDB = CategoriesDB.getCategoriesDB(this);
					ncats = catDB.getNumCats();
				}
				if (ncats == 0) {
					File dataDir = new File(getAppDir(this));
					UBActivity.deleteDir(dataDir);
					finish();
					Intent mStartActivity = getPackageManager()
							.getLaunchIntentForPackage(getPackageName());
					startActivity(mStartActivity);
				}
				initCatDownloadStates();
				if (catsView != null) {
					catsView.setActivityIsActive(activityIsActive);
				}
			} else {
				// Extras are checked in a fixed priority: sync_start, then sync_check (which does
				// not stop the chain), category, iap_buy, go_index, go_home, preview_syncing,
				// reset_app and initial_syncing_done.
				if (extras.getString(IntentExtraField.sync_start.name()) != null) {
					openSyncActivity(this, false, false, false, false);
					return;
				} else {
					if (extras.getBoolean(IntentExtraField.sync_check.name())) {
						callOpenSync();
					}
					Category cat = (Category) extras
							.getParcelable(IntentExtraField.category.name());
					if (cat != null) {
						if (cat instanceof MedlineCategory) {
							UBActivity.openMedlineActivity(MainActivity.this, (MedlineCategory) cat, null);
						} else {
							Intent intent = new Intent();
							// Category results open the combined index and record screen on
							// tablets and the index screen on phones.
							intent.setClass(MainActivity.this, getTabMode()?IndexAndRecActivity.class:IndexActivity.class);
							intent.putExtra(IntentExtraField.category.name(),
									cat);
							startActivityForResult(intent, 0);
						}
						return;
					} else {
						InAppAction inAppAction = (InAppAction) extras
								.getParcelable(IntentExtraField.iap_buy.name());
						if (inAppAction != null) {
							processInAppAction(inAppAction);
							return;
						} else {
							String gotIndex = extras
									.getString(IntentExtraField.go_index
											.name());
							if (gotIndex != null) {
								int catCodeWithOneEntry = CategoryListModel.getSingleCatCode(this, null);
								// The index opens only when getSingleCatCode returns -1. Any other
								// value returns without opening anything.
								boolean gotoIndex = (catCodeWithOneEntry == -1);
								if (!gotoIndex) {
									return;
								}
								int catCode = extras.getInt(IntentExtraField.cat_code.name(), -1);
								IndexActivity.openIndexIfNew(this, null, catCode, -1, false);
								return;
							} else {
								String gotoHome = extras
										.getString(IntentExtraField.go_home
												.name());
								if (gotoHome != null) {
									activityIsActive = true;
									initCatDownloadStates();
									if (catsView != null) {
										catsView.setActivityIsActive(activityIsActive);
									}
									return;
								} else {
									String previewSyncing = extras
											.getString(IntentExtraField.preview_syncing
													.name());
									if (previewSyncing != null) {
										init();
										return;
									} else {
										String resetApp = extras
												.getString(IntentExtraField.reset_app
														.name());
										if (resetApp != null) {
											finish();
											Intent mStartActivity = getPackageManager()
													.getLaunchIntentForPackage(getPackageName());
											startActivity(mStartActivity);
											return;
										} else if(extras.getBoolean(IntentExtraField.initial_syncing_done.name(), false)){
											init();
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Reached only on paths that did not return early, such as the no-extras path or an extras
		// bundle that matched no key.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void init() {
		// This trial-build step moves an active_key status to syncing_done, so the next onCreate
		// trial check routes to the app.
		String customerKey = PropsLoader.getProperties(this).getCustomerKey();
		if (appIsTrialEnabled(this)) {
			PropsLoader props = PropsLoader.getProperties(this);
			PreviewStatus previewStatus = props.getPreviewStatus();
			if (previewStatus == PreviewStatus.active_key) {
				props.setPreviewStatus(PreviewStatus.syncing_done);
				props.save(this);
			}

		}

		// The listener is registered under this class's name and refreshes the category badges
		// whenever the profile changes.
		ForuProfile.getInstance(this).addListener(MainActivity.class.getName(),new ForuProfile.ForuProfileChangedListener() {
			@Override
			public void onForuProfileChanged(int what, int method) {
				refreshBadgeUI();
			}
		});

		if (getTabMode()) {
			// The first handler takes item clicks, the second reloads the favorites mini view, and
			// the third runs the expiry check and settings sync only while the activity is active.
			catsView = new CatsView(this, new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					Object objUnknown = msg.obj;
					if( objUnknown instanceof InAppAction) {
						if(objUnknown != null) {
							final InAppAction inAppAction = (InAppAction)objUnknown;
							MainActivity.this.processInAppAction(inAppAction);
						}
					} else {
						Category cat = (Category)objUnknown;
						if (cat != null) {
							if (cat.getIsClickable()) {
								if (cat instanceof MedlineCategory) {
									UBActivity.openMedlineActivity(MainActivity.this, (MedlineCategory) cat, null);
								} else if (cat instanceof GraspCategory) {
									openGraspActivity(MainActivity.this, (GraspCategory) cat, null, true);
								} else {
									Intent intent = new Intent();
									intent.setClass(MainActivity.this,
											IndexAndRecActivity.class);

									intent.putExtra(IntentExtraField.category.name(), cat);
									startActivityForResult(intent, 0);
								}
							} else {
								return true;
							}

						}
					}
					return false;
				}
			}), new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if( favsAndHistoryMiniView != null) {
						favsAndHistoryMiniView.initialize(MainActivity.this, null, true);
					}
					return false;
				}
			}), new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if (activityIsActive) {
						showDialogIfAnythingIsExpired(MainActivity.this);
						callSyncSettings();
					}
					return false;
				}
			}), null);
			// The layout must be set before setUpActionBar, because it looks up drawer_layout and
			// left_drawer. setNavDrawer comes after it because setUpActionBar creates the drawer.
			setContentView(R.layout.main_activity_rl_tab);
			catsView.init(this);
			setupTabletActionBar(MainActivity.this, new View.OnClickListener() {
				public void onClick(View v) {
					callOpenSync();
				}
			}, false);
			setUpActionBar();
			showTopControls();
			catsView.setNavDrawer(this.drawer);
			RelativeLayout rl = (RelativeLayout) this
					.findViewById(R.id.favs_and_history_container_rl);

			// Click handlers for the mini view, keyed by callback type. The two popup handlers are
			// added after construction because their factories need the view instance.
			HashMap<CallbackType, Handler> c = new HashMap<CallbackType, Handler>();
			c.put(CallbackType.rec_click, new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					Record rec = (Record) msg.obj;
					if (rec != null) {
						final Intent i = new Intent();
						i.setClass(MainActivity.this,
								rec.getType(MainActivity.this)==2?ExamActivity.class:IndexAndRecActivity.class);

						i.putExtra(IntentExtraField.record.name(), rec);
						startActivityForResult(i, 0);
					}
					return false;
				}
			}));
			c.put(CallbackType.view_all, new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					ViewAllClickType viewAllClickType = (ViewAllClickType) msg.obj;
					UBActivity.openFavoritesActivity(MainActivity.this, (viewAllClickType == ViewAllClickType.history), (viewAllClickType == ViewAllClickType.notes));
					return false;
				}
			}));

			c.put(CallbackType.medline_click, new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					MedlineDBSavable medlineDBItemObj = (MedlineDBSavable) msg.obj;
					if (medlineDBItemObj != null) {
						boolean openedFeed = false;
						// A saved search with a stored feed url opens that feed. Every other item,
						// or a search with no feed url, opens the plain medline view.
						if(medlineDBItemObj instanceof SearchData) {
							String searchFeedRecordUrl =  ForuProfile.getInstance(MainActivity.this).getSavedSearchFeedUrl(MainActivity.this, (SearchData)medlineDBItemObj);
							if(searchFeedRecordUrl != null) {
								openedFeed = true;
								UBActivity.openMedlineActivity(MainActivity.this, new MedlineCategory(MainActivity.this), medlineDBItemObj, false, false, null, null, searchFeedRecordUrl);
							}
						}
						if(!openedFeed) {
							UBActivity.openMedlineActivity(MainActivity.this, new MedlineCategory(MainActivity.this), medlineDBItemObj);
						}
					}
					return false;
				}
			}));
			this.favsAndHistoryMiniView = new FavsAndHistoryMiniView(this, rl, c);
			c.put(CallbackType.fav_popup_dialog, SavedItemActivity.getFavPopupDialogHandler(this, favsAndHistoryMiniView, null));
			c.put(CallbackType.notes_popup_dialog, NotesActivity.getNotesPopupDialogHandler(this, favsAndHistoryMiniView, null));

			// After favorites finish syncing the mini view is reloaded, and the notes database is
			// synced too.
			final SyncFavorites sfavs = SyncFavorites.getSyncFavorites(this);
			Handler h = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					favsAndHistoryMiniView.initialize(MainActivity.this, null);
					return false;
				}
			});
			sfavs.sync(false, h);

			NotesDB.getInstance(this).syncOrCreateAndSync(this, null);

		} else {
			catsView = new CatsView(this, new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					Object objUnknown = msg.obj;
					if( objUnknown instanceof InAppAction) {
						if(objUnknown != null) {
							final InAppAction inAppAction = (InAppAction)objUnknown;
							MainActivity.this.processInAppAction(inAppAction);
						}
					} else {
						Category cat = (Category)objUnknown;
						boolean clickable = cat.getIsClickable();
						if (clickable) {
							if (cat instanceof MedlineCategory) {
								UBActivity.openMedlineActivity(MainActivity.this, (MedlineCategory) cat, null);
							} else {
								Intent intent = new Intent();
								// On phones, the favorites, notes and history categories open the
								// favorites screen with flags that pick the tab. All other
								// categories open the index.
								if(cat instanceof FavoritesCategory || cat instanceof NotesCategory || cat instanceof HistoryCategory) {
									boolean histsNotFavs = (cat instanceof HistoryCategory);
									boolean notesNotFavs = (cat instanceof NotesCategory);
									UBActivity.openFavoritesActivity(MainActivity.this, histsNotFavs, notesNotFavs);
								} else {
									intent.setClass(MainActivity.this,
											IndexActivity.class);
									intent.putExtra(IntentExtraField.category.name(), cat);
									startActivityForResult(intent, 0);
								}
							}
						}
					}
					return false;
				}
			}), null, new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if (activityIsActive) {
						showDialogIfAnythingIsExpired(MainActivity.this);
						callSyncSettings();
					}
					return false;
				}
			}), null);
			setContentView(R.layout.main_activity_ll);
			catsView.init(this);
			setupPhoneActionBar(MainActivity.this);
			setUpActionBar();
			catsView.setNavDrawer(this.drawer);
			// Only the phone layout has pull-to-refresh, with this activity as the listener.
			super.swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
			super.swipeLayout.setOnRefreshListener(this);
			showTopControls();
			// On phones the categories view is placed into cats_rl after any earlier children are
			// removed.
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.cats_rl);
			rl.removeAllViews();
			rl.addView(catsView);
			catsView.setActivityIsActive(true);
		}
		// Runs for both layouts, so user and group settings are synced each time the home screen
		// is built.
		callSyncSettings();
	}

	private void setUpActionBar() {

		// Called only after setContentView. On the home activity it also creates the nav drawer
		// and then starts the sync key check.
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setElevation(0);

		if (this.getIsHomeActivity()) {

			ab.setHomeButtonEnabled(true);
			ab.setHomeAsUpIndicator(R.drawable.action_bar_toggle);

			drawer = new NavDrawer();
			DrawerLayout drawerL = (DrawerLayout) findViewById(R.id.drawer_layout);
			ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);

			drawer.init(this, drawerL, mDrawerList);
			if (mDrawerList != null) {
				mDrawerList.setOnItemClickListener(new DrawerItemClickListener(
						drawer));
			}
			BadgeDrawerToggle toggle = drawer.getToggle();
			if (toggle != null) {
				toggle.syncState();
				toggle.setDrawerIndicatorEnabled(true);
			}
			// Runs when the sync key check completes. It records the current time as the last sync
			// and then checks for a newer app version.
			Handler doneSyncKeyChecking = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					PropsLoader props = PropsLoader.getProperties(MainActivity.this);
					props.setProperty(Property.lastsync,
							"" + System.currentTimeMillis());
					props.save(MainActivity.this);

					isLatestAppVersionCheck(MainActivity.this, drawer);

					return false;
				}
			});
			UBActivity.getSyncKeySum(MainActivity.this, doneSyncKeyChecking);
		}

	}

	/**
	 * A null drawer means there is no home screen to badge, so nothing is requested. The request
	 * carries the customer key, device id, build, platform and creator id as query parameters.
	 */
	public static void isLatestAppVersionCheck(final Activity act,
			final NavDrawer drawer) {
		if (drawer == null) {
			return;
		}
		PropsLoader props = PropsLoader.getProperties(act);
		final String customerKey = props.getCustomerKey();
		String url = props.getBaseUrl(act)
				+ UBActivity.getMainServletName()
				+ "/latest-app-check-api" + "?id="
				+ customerKey + "&hid=" + getDeviceID(act)
				+ "&v=" + getBuildString(act) + "&pl=" + UBActivity.getPlatform(act)
				+ "&f=" + PropsLoader.getCreatorId(act);

		Handler h = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {

				String jsonStringFromServer = null;
				if(NOT_LATEST_VER_TEST_OVERRIDE) {
					jsonStringFromServer = "{status: 1, has_latest_version: false}";
				} else {
					jsonStringFromServer = (String) msg.obj;
				}
				boolean hasLatestVersion = true;
				// Only the string "false" marks the version as outdated. A missing key makes
				// getString throw, and that, like a null or unparsable reply, leaves
				// hasLatestVersion true.
				if (jsonStringFromServer != null) {
					JSONObject res = null;
					try {
						res = new JSONObject(jsonStringFromServer);
						String val = res.getString("has_latest_version");

						if (val != null && val.equals("false")) {
							hasLatestVersion = false;

							// The drawer is rebuilt so its update item appears, and the toggle
							// gets the badge "1".
							drawer.setShowUpdateApp(true);//for navdrawer update alert
							DrawerLayout drawerL = (DrawerLayout) act.findViewById(R.id.drawer_layout);
							ListView mDrawerList = (ListView) act.findViewById(R.id.left_drawer);
							drawer.init(act, drawerL, mDrawerList);

							BadgeDrawerToggle toggle = drawer.getToggle();
							if (toggle != null) {
								toggle.setBadgeEnabled(true);
								toggle.setBadgeText("1");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				Log.i("jjj", "hasLatestVersion: " + hasLatestVersion);
				// Clears any badge from an earlier check, so an update that has since been
				// installed stops showing.
				if(hasLatestVersion) {
					drawer.setShowUpdateApp(false);//for navdrawer update alert
					BadgeDrawerToggle toggle = drawer.getToggle();
					if (toggle != null) {
						toggle.setBadgeEnabled(false);
						toggle.setBadgeText("");
					}
				}
				return false;
			}
		});
		PalmHelper.getWebDataInThread(url, h);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// The dialog id is the DialogType ordinal. Every type except search is built by the
		// superclass.
		DialogType dt = DialogType.values()[id];
		switch (dt) {
		case search:
			LinearLayout l = (LinearLayout) getLayoutInflater().inflate(R.layout.search_view_ll, null);
			final Dialog searchDialog = new Dialog(this, R.style.right_arrow_dialog_style);
			dialog = searchDialog;
			Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// A chosen entry becomes a record, and its term is added to search history.
					// Type 2 records open the exam screen. Other types open the combined screen on
					// tablets and the record screen on phones.
					IndexEntry e = (IndexEntry) msg.obj;
					if (e != null) {
						CategoriesDB catDB = CategoriesDB
								.getCategoriesDB(
										MainActivity.this);

						Category cat = catDB.getCategory(
								MainActivity.this, e.getCatCode());

						Record rec = Record.createRecord(MainActivity.this,
								e.getUrl(), cat, null);

						if (e.getSearchString() != null) {
							rec.setSearchString(e.getSearchString());
						}

						SearchHistoryDB sh = SearchHistoryDB.getInstance(MainActivity.this);
						sh.addSearchTerm(e.getName());

						Intent intent = new Intent();
						if(rec.getType(MainActivity.this)==2) {
							intent.setClass(MainActivity.this, ExamActivity.class);
							intent.putExtra(IntentExtraField.record.name(), rec);
							intent.putExtra(IntentExtraField.exam_link.name(), IntentExtraField.url);

						} else {
							intent.setClass(MainActivity.this,
									UBActivity.getTabMode()?IndexAndRecActivity.class:RecordActivity.class);
							intent.putExtra(IntentExtraField.record.name(), rec);
						}

						startActivityForResult(intent, 0);

						// Activity.showDialog reuses the dialog once created, so the query is
						// cleared before dismissing to make the next search start empty.
						searchView.search("");
						searchDialog.dismiss();
					}
					return false;
				}
			});
			searchView = new SearchView(this, l, null, handler);
			// Remove dialog title
			searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			searchDialog.setContentView(searchView);

			// Set cancelable to true to close the Dialog on outside touch
			searchDialog.setCanceledOnTouchOutside(true);

			// setting position
			WindowManager.LayoutParams p = searchDialog.getWindow().getAttributes();
			DisplayMetrics metrics = UBActivity.getDisplayMetrics(this);
			// Width and height are fixed physical sizes of 2 and 2.5 inches, and the offsets are
			// in dp. At 320 dpi, scale is 2, so the dialog is 640 by 800 px at x 20 and y 74 from
			// the top right.
			float scale = metrics.densityDpi / 160.0F;
			// set position
			p.width = (int)(2*metrics.densityDpi);
			p.height = (int)(2.5*metrics.densityDpi);
			p.x = (int)(10.0f*scale);
			p.y = (int)(37.0f*scale);
			p.gravity = Gravity.TOP | Gravity.RIGHT;
			p.dimAmount = 0.5f;
			p.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
					| WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			searchDialog.getWindow().setAttributes(p);
			searchDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
							| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			break;
		default:
			dialog=super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * When offline, it shows the no-connection dialog and starts the app only if a customer key
	 * and at least one category exist. Otherwise it builds the preview screen and fills it from
	 * the async in-app actions reply.
	 */
	protected void showPreviewDialog(final boolean trialEnabled, final boolean showRestore) {

		int netStatus = getConnectionType(this);
		if (netStatus == -1) {
			try {
				Dialog noConnectionDialog = getNoConnectionDialog(this, null, true);
				noConnectionDialog.show();
			} catch (BadTokenException e) {
				Log.e("ub_", e.toString());
			}
			PropsLoader props2 = PropsLoader.getProperties(this);
			if (props2.containsCustomerKey()) {
				CategoriesDB catDB = CategoriesDB
						.getCategoriesDB(this);
				if (catDB.getNumCats() > 0) {
					showSearchIcon(this);
					init();
					return;
				}
			}
			return;
		}

		// Apps of this kind never see the preview screen and go straight to sync.
		if( isUsernamePasswordWebViewApp(this)) {
			openSyncActivity(this, true, true, true, showRestore);
			return;
		}

		final PropsLoader props = PropsLoader.getProperties(this);
		PreviewStatus previewStatus = props.getPreviewStatus();
		if (previewStatus == PreviewStatus.sign_in_override) {
			Log.i("jjj", "preview status is 4, setting it back to 0 and opening sync activity");
			// The sign-in override is cleared back to pre_initializing and sync opens without
			// restore. The props are not saved here.
			props.setPreviewStatus(PreviewStatus.pre_initializing);
			boolean doRestore = false;

			openSyncActivity(this, false, true,  false, doRestore);
			return;
		}

		final RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(
				R.layout.preview_dialog_rl, null);
		final RelativeLayout progRL = (RelativeLayout) rl
				.findViewById(R.id.progress_wheel_rl);
		progRL.setVisibility(View.VISIBLE);
		final TextView versionTV = (TextView) rl.findViewById(R.id.version_tv);

		String versionString = "ver " + getDisplayBuildString(this);
		versionTV.setText(versionString);

		Handler h = new Handler(new Handler.Callback() {
			@Override
			@SuppressWarnings("unchecked")
			public boolean handleMessage(Message msg) {

				Bundle bundle = msg.getData();

				ArrayList<InAppAction> iaas = new ArrayList<InAppAction>();
				String previewTitle = "";
				int action = msg.arg1;
				// With restore shown, the reply's actions and title are ignored, so no action
				// buttons are added below.
				if (bundle != null && !showRestore) {
					iaas = bundle
							.getParcelableArrayList("ACTION_LIST");
					previewTitle = bundle
							.getString(Billing.BundleKeys.PREVIEW_TITLE.name());

				}

				progRL.setVisibility(View.GONE);

				Button b = (Button) rl.findViewById(R.id.login_b);
				b.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						openSyncActivity(MainActivity.this, false, true, false, false);
					}
				});
				final Button previewB = (Button) rl.findViewById(R.id.preview_b);
				Button restoreB = (Button) rl.findViewById(R.id.restore_b);
				restoreB.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						if (getConnectionType(MainActivity.this) == -1) {
							try {
								Dialog noConnectionDialog = getNoConnectionDialog(MainActivity.this, null, true);
								noConnectionDialog.show();
							} catch (BadTokenException e) {
								Log.e("ub_", e.toString());
							}
							return;
						} else {
							final boolean showRestore = false;
							openSyncActivity(MainActivity.this, false, false, false, showRestore);
						}
					}
				});
				// Trial builds hide the preview button and show restore only when requested. Other
				// builds show exactly one of preview or restore.
				if (trialEnabled) {
					previewB.setVisibility(View.GONE);
					restoreB.setVisibility(showRestore? View.VISIBLE : View.GONE);
				} else {
					previewB.setVisibility(showRestore? View.GONE : View.VISIBLE);
					restoreB.setVisibility(showRestore? View.VISIBLE : View.GONE);
					if (previewTitle != null && !previewTitle.equals("")) {
						previewB.setText(previewTitle);
					}
					previewB.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							String previewURL = "";
							// A preview url from the reply opens in a web view. Without one,
							// existing content starts the app, and otherwise a preview key is
							// requested from the server.
							if (bundle != null) {
								previewURL = bundle
										.getString(Billing.BundleKeys.PREVIEW_URL
												.name());
							}
							if (previewURL != null && !previewURL.equals("")) {
								pwv = new PreviewWebView(MainActivity.this,
										previewURL);
								View v2 = pwv.getView();
								setContentView(v2);
								MainActivity.this.hideTopControls();
							} else {
								PropsLoader props2 = PropsLoader.getProperties(MainActivity.this);
								if (props2.containsCustomerKey()) {
									CategoriesDB catDB = CategoriesDB
											.getCategoriesDB(MainActivity.this);
									if (catDB.getNumCats() > 0) {
										showSearchIcon(MainActivity.this);
										init();
										return;
									}
								}
								int netStatus = getConnectionType(MainActivity.this);
								if (netStatus == -1) {
									try {
										Dialog noConnectionDialog = getNoConnectionDialog(MainActivity.this, null, true);
										noConnectionDialog.show();
									} catch (BadTokenException e) {
										Log.e("ub_", e.toString());
									}
									return;
								}
								Handler handler = new Handler(
										new Handler.Callback() {
											@Override
											public boolean handleMessage(Message msg) {

												previewB.setEnabled(true);
												progRL.setVisibility(View.GONE);
												String data = (String) msg.obj;
												JSONObject jobj = null;
												String newCustID = null;
												String status = null;
												if (data != null) {
													try {
														jobj = new JSONObject(
																data);
														status = jobj
																.getString("status");
														if (status != null
																&& status
																		.equals("1")) {
															newCustID = jobj
																	.getString("customer_key");

														}
													} catch (JSONException e) {
														e.printStackTrace();

													}
												}
												// newCustID stays null when the reply is null, its
												// status is not "1", or parsing fails, and the error
												// toast shows the inventory id.
												if (newCustID == null || newCustID.length() == 0) {
													String orderStr = getInventoryId(MainActivity.this);
													Toast.makeText(
															MainActivity.this,
															"Error: "
																	+ orderStr
															+ ".  Please contact ExampleCo Support.",
															Toast.LENGTH_LONG)
										 .show();
												} else {
													PropsLoader
															.getProperties(
																	MainActivity.this)
															.setCustomerKey(
																	MainActivity.this,
																	newCustID);

													// A new key is stored with the post_initializing
													// status before sync opens, so a restart during sync
													// returns to the preview branch.
													PropsLoader
															.getProperties(
																	MainActivity.this)
															.setPreviewStatus(
																	PreviewStatus.post_initializing);
													PropsLoader
															.getProperties(
																	MainActivity.this)
															.save(MainActivity.this);
													openSyncActivity(
															MainActivity.this,
															true, false, false, false);
												}

												return false;
											}
										});

								// The button stays disabled and the spinner visible until the
								// server reply arrives.
								previewB.setEnabled(false);
								progRL.setVisibility(View.VISIBLE);
								String url = props.getBaseUrl(MainActivity.this)
										+ getMainServletName()
										+ "/jop?ivid="+getInventoryId(MainActivity.this)+"&order-source=app&sf=true";

								Log.i("jjj", "req preview key, url: " + url);
								PalmHelper.getWebDataInThread(url, handler);
							}

						}
					});
				}
				LinearLayout iaaLL = (LinearLayout) rl
						.findViewById(R.id.in_app_actions_ll);

				TextView noActionsTV = (TextView) rl
						.findViewById(R.id.no_actions_tv);

				// An arg1 of 1 or 2 shows a no-actions message on non-trial builds only. Any other
				// value adds one button per action, and actions with null display text are
				// skipped.
				if (action == 1) {
					if (!trialEnabled) {
						noActionsTV.setVisibility(View.VISIBLE);
						noActionsTV.setText(R.string.no_actions_message_unbound);
					}
				} else if (action == 2) {
					if (!trialEnabled) {
						noActionsTV.setVisibility(View.VISIBLE);
						noActionsTV.setText(R.string.no_actions_message_google);
					}
				} else {
					noActionsTV.setVisibility(View.GONE);

					for (final InAppAction ia : iaas) {

						String text = ia.getDisplayText();
						if (text != null) {
							FrameLayout fl = (FrameLayout) getLayoutInflater()
									.inflate(
											R.layout.centrals_sign_in_buttons_fl,
											null);
							Button centralsB = (Button) fl
									.findViewById(R.id.centrals_sign_in_b);
							centralsB.setText(text);
							centralsB.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (ia.getType() == InAppActionType.catalog) {
										cwv = new CatalogWebView(
												MainActivity.this, ia.getUrl());
										View v2 = cwv.getView();
										setContentView(v2);
										MainActivity.this.hideTopControls();
									} else {
										// Store launch failures with arg1 of 1 to 3 show a
										// matching message and finish the activity after it is
										// dismissed, the same as processInAppAction.
										final Handler doActHandler = new Handler(
												new Handler.Callback() {
													@Override
													public boolean handleMessage(
															Message msg) {
														int arg1 = msg.arg1;
														String message = null;
														if (arg1 == 1) {
															message = getString(R.string.store_launch_fail)
																	+ " "
																	+ getString(R.string.store_launch_fail_reason_1);
														} else if (arg1 == 2) {
															message = getString(R.string.store_launch_fail)
																	+ " "
																	+ getString(R.string.store_launch_fail_reason_2);
														} else if (arg1 == 3) {
															message = getString(R.string.store_launch_fail)
																	+ " "
																	+ getString(R.string.store_launch_fail_reason_3);
														}
														if (message != null) {
															Handler handler = new Handler(
																	new Handler.Callback() {
																		@Override
																		public boolean handleMessage(
																				Message msg) {
																			MainActivity.this
																					.finish();

																			return false;
																		}
																	});
															UBActivity
																	.showMessageDialog(
																			MainActivity.this,
																			message,
																			handler);
														}
														return false;
													}
												});
										Billing.getInstance().launchGooglePlay(
												MainActivity.this, ia,
												doActHandler);
									}
								}
							});
							iaaLL.addView(fl);
						}
					}
				}

				return false;
			}
			
		});

		String titleStr = getString(R.string.full_app_name);

		// The screen is swapped in, with its spinner showing, before the in-app actions request
		// starts, so the spinner stays visible until the reply arrives.
		setContentView(rl);
		this.hideTopControls();
		if( UBActivity.getTabMode()) {
			setupTabletActionBar(MainActivity.this, null, true);
		} else {
			setupPhoneActionBar(MainActivity.this);
		}

		Billing.getInstance().getInAppActions(this, h);
	}

	/**
	 * The sign-in dialog loads PRE_KEY_ACTIVATE_URL (empty if unset). A reply with customer_key
	 * and key_status stores the key, sets the matching preview status and opens sync. A status
	 * other than active or inactive leaves the preview status as it was.
	 */
	private void showActivatePreviewKeyDialog(final UBActivity activity) {
		int netStatus = getConnectionType(activity);
		if (netStatus == -1) {
			Dialog noConnectionDialog = getNoConnectionDialog(activity, null, true);
			noConnectionDialog.show();
			return;
		}
		PropsLoader props = PropsLoader.getProperties(activity);
		String link = props.getProperty(Property.PRE_KEY_ACTIVATE_URL, "");
		final Dialog signInDialog;
		if (UBActivity.getTabMode()) {
			signInDialog = new Dialog(activity);
		} else {
			signInDialog = new Dialog(activity, R.style.large_dialog_style);
		}

		final Handler activateHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String json = (String) msg.obj;
				Log.i("jjj", "json received: " + (json != null && json.length() > 0));

				if (json != null && json.length() > 0) {
					try {
						JSONObject jobj = new JSONObject(json);
						String newKey = jobj.getString("customer_key");
						String keyStatus = jobj.getString("key_status");

						PropsLoader.getProperties(activity).setCustomerKey(
								activity, newKey);

						PropsLoader props = PropsLoader
								.getProperties(activity);
						if (keyStatus.equalsIgnoreCase("inactive")) {
							props.setPreviewStatus(PreviewStatus.inactive_key);
						} else if (keyStatus.equalsIgnoreCase("active")) {
							props.setPreviewStatus(PreviewStatus.active_key);
						}
						props.save(activity);

						UBActivity.openSyncActivity(activity, true, false, false, false);
					} catch (JSONException e) {

					}
				}
				signInDialog.dismiss();
				return false;
			}
		});
		SyncActivity.showSignInDialog(this, signInDialog, link, activateHandler);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A null item is reported as handled, so the superclass never sees it.
		if(item == null) {
			return true;
		}
		int itemId = item.getItemId();
		if (itemId == R.id.action_search) {
			showSearchDialog();
			return true;
		} else if (itemId == android.R.id.home) {
			// The home button acts as back only while the top controls are hidden, as on web view
			// and preview screens. Otherwise it goes to the superclass.
			if (!showingTopControls) {

				this.onBackPressed();

				return true;
			}

		}
		return super.onOptionsItemSelected(item);
	}

	private void showSearchDialog() {
		// Tablets search in the top-right dialog, and phones open a separate search activity.
		if(UBActivity.getTabMode()) {
			showDialog(DialogType.search.ordinal());
		} else {
			Intent intent = new Intent();
        	intent.setClass(MainActivity.this, SearchActivity.class);
        	startActivityForResult(intent, 0);
		}
	}

	/**
	 * Static so other activities can re-enable the search item. It only sets the flag and
	 * refreshes the menu, leaving the drawer indicator unchanged.
	 */
	public static void showSearchIcon(Activity a) {
		MainActivity.showingTopControls = true;
		a.invalidateOptionsMenu();
	}

	public void showTopControls() {
		MainActivity.showingTopControls = true;
		if (drawer!=null) {
			BadgeDrawerToggle toggle = drawer.getToggle();
			if (toggle != null) {
				toggle.setDrawerIndicatorEnabled(true);
			}
		}
		ActionBar ab = this.getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowCustomEnabled(true);
		}
		this.invalidateOptionsMenu();
	}

	/**
	 * Both methods keep the up button enabled, so hiding only removes the drawer indicator and the
	 * custom banner view.
	 */
	public void hideTopControls() {
		MainActivity.showingTopControls = false;
		if (drawer != null) {
			BadgeDrawerToggle toggle = drawer.getToggle();
			if (toggle != null) {
				toggle.setDrawerIndicatorEnabled(false);
			}
		}
		ActionBar ab = this.getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowCustomEnabled(false);
		}
		this.invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		Log.i("jjj", "MainActivity, onCreateOptionsMenu, showingTopControls: " + showingTopControls);
		menu.findItem(R.id.action_search).setVisible(MainActivity.showingTopControls);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void onStop() {
        super.onStop();
		// Cleared after super.onStop, so callbacks that arrive while the activity is stopped skip
		// the expiry dialog and settings sync.
		activityIsActive = false;
		if (catsView != null) {
			catsView.setActivityIsActive(activityIsActive);
		}
		Log.i("jjj","activityIsActive: "+activityIsActive);
    }

	/**
	 * Shows either the logo or the banner. The banner is tinted black except in centrals apps, and
	 * the listener, if given, goes on whichever image is visible.
	 */
	public static void setupTabletActionBar(AppCompatActivity act,
			View.OnClickListener bannerListener,
			boolean useUnboundLogo) {
		final ActionBar ab = act.getSupportActionBar();

		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final RelativeLayout bannerRL = (RelativeLayout) inflater.inflate(
				R.layout.actionbar_banner_tab_rl, null);

		ImageView bannerIV = (ImageView) bannerRL.findViewById(R.id.banner_iv);
		ImageView unboundLogoIV = (ImageView) bannerRL
				.findViewById(R.id.unbound_logo_icon);

		if (useUnboundLogo) {
			bannerIV.setVisibility(View.GONE);
			unboundLogoIV.setVisibility(View.VISIBLE);
			if (bannerListener != null) {
				unboundLogoIV.setOnClickListener(bannerListener);
			}
		} else {
			unboundLogoIV.setVisibility(View.GONE);
			bannerIV.setVisibility(View.VISIBLE);
			if (!isCentralsApp(act)) {
				bannerIV.setColorFilter(Color.BLACK);
			}
			if (bannerListener != null) {
				bannerIV.setOnClickListener(bannerListener);
			}
		}

		ab.setCustomView(bannerRL);
	}

	public static void setupPhoneActionBar(AppCompatActivity act) {
		final ActionBar ab = act.getSupportActionBar();

		ab.setDisplayShowCustomEnabled(true);
		LayoutInflater inflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final RelativeLayout bannerRL = (RelativeLayout) inflater.inflate(
				R.layout.actionbar_banner_rl, null);
		// The phone action bar gets a white background behind the banner layout.
		ColorDrawable bg = new ColorDrawable();
		bg.setColor(Color.WHITE);
		ab.setBackgroundDrawable(bg);
		ab.setCustomView(bannerRL);
	}

	@Override
	public void onBackPressed() {
		Log.i("jjj", "MainActivity, onBackPressed");
		// Back first steps through the web view's history. At the start of that history, the
		// activity is replaced by a new home screen carrying bypass_splash_screen, so
		// postBillingClientInit skips the splash screen.
		if( cwv != null) {
			if(cwv.canGoBack()) {
				cwv.goBack();
			} else {
				cwv = null;
				this.finish();
				Intent mStartActivity = new Intent();
				mStartActivity.setClass(this, MainActivity.class);
				mStartActivity.putExtra(IntentExtraField.bypass_splash_screen.name(), IntentExtraField.bypass_splash_screen.name());

				this.startActivity(mStartActivity);
			}
		}

		if( pwv != null) {
			if(pwv.canGoBack()) {
				pwv.goBack();
			} else {
				pwv = null;
				this.finish();
				Intent mStartActivity = new Intent();
				mStartActivity.setClass(this, MainActivity.class);
				mStartActivity.putExtra(IntentExtraField.bypass_splash_screen.name(), IntentExtraField.bypass_splash_screen.name());

				this.startActivity(mStartActivity);
			}
		} else if (cwv == null) {
			super.onBackPressed();
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Only redraws the category model. It does nothing before init() has created catsView.
	 */
	private void refreshBadgeUI() {
		Log.i("jjj", "refreshing badges for main activity");
		if (catsView != null) {
			catsView.notifyCatsModelDataChanged();
		}
	}

	/**
	 * The settings sync reports its results to updateAlerts on the main thread.
	 */
	public void callSyncSettings() {
		Handler h = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				updateAlerts(msg);
				return false;
			}
		});
		syncSettings(MainActivity.this, h);
	}

	private void initCatDownloadStates() {
		if (catsView != null) {
			catsView.initCatDownloadStates(MainActivity.this, true);
		}
	}

	/**
	 * obj holds the user error and user-changed values, and arg1 and arg2 hold the group ones. A
	 * changed value of 0 counts as changed. For example, obj {0,0} with arg1 0 and arg2 1 has no
	 * error and a changed user setting, so alerts update with true.
	 */
	private void updateAlerts(Message msg) {
		int[] resultValues=(int[])msg.obj;
		int userError = resultValues[0];
		int groupError = msg.arg1;
		int userChanged = resultValues[1];
		int groupChanged = msg.arg2;

		boolean error = false;
		if (userError != 0) {
			error = true;
			Log.e("UB_UserSetting", "error detected when syncing user settings");
		} else if (groupError != 0) {
			error = true;
			Log.e("UB_UserSetting", "error detected when syncing group settings");
		}

		Log.i("UB_UserSetting", "user settings changed: "
				+ (userChanged == 0) + ", group settings changed: "
				+ (groupChanged == 0));
		if (!error) {
			// The widgets and drawer are refreshed only when the categories view exists, because
			// the drawer is created with that screen.
			if (catsView != null) {
				catsView.updateAlertsIfTheyExist(MainActivity.this, userChanged == 0
						|| groupChanged == 0);
				UBWidgetProvider.updateWidgets(getApplicationContext());
				final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
				ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);
				drawer.init(this, drawerLayout, mDrawerList);
			}
		}
	}

	/**
	 * Hides the tablet alert list container when the alerts query with both arguments -1 returns
	 * no alerts, and shows it otherwise. Screens without that container are left alone.
	 */
	public static void refreshTabletMessagesView(UBActivity parent) {
		UBAlertsDB db = UBAlertsDB
				.getInstance(parent);
		ArrayList<UBAlert> alerts = db
				.getAlertsOfTypeAndName(-1, -1);
		FrameLayout alertListFL = (FrameLayout) parent
				.findViewById(R.id.alert_list_fl);
		if (alertListFL != null) {
			alertListFL.setVisibility(alerts.size() == 0 ? View.GONE
					: View.VISIBLE);
		}
	}

	/**
	 * Gives the log name of a start code, and "none" for any value that is not one of the seven
	 * codes.
	 */
	private String getStartDescr(int startConstant) {
		String descr = "none";
		switch(startConstant) {
			case START_WITH_APP:
				descr = "START_WITH_APP";
				break;
			case START_WITH_SYNC:
				descr = "START_WITH_SYNC";
				break;
			case START_WITH_PREVIEW_DIALOG:
				descr = "START_WITH_PREVIEW_DIALOG";
				break;
			case START_WITH_PREVIEW_DIALOG_WITH_RESTORE:
				descr = "START_WITH_PREVIEW_DIALOG_WITH_RESTORE";
				break;
			case START_WITH_PREVIEW_ACTIVATE_DIALOG:
				descr = "START_WITH_PREVIEW_ACTIVATE_DIALOG";
				break;
			case START_WITH_TRIAL_DIALOG_WITH_RESTORE:
				descr = "START_WITH_TRIAL_DIALOG_WITH_RESTORE";
				break;
			case START_WITH_TRIAL_DIALOG_WITHOUT_RESTORE:
				descr = "START_WITH_TRIAL_DIALOG_WITHOUT_RESTORE";
				break;
		}
		return descr;
	}
}
