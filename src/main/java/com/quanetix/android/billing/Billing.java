package com.quanetix.android.billing;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Trials.PurchaseStatus;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.stub.PlayStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's store client and its list of in-app actions from the server.
 */
public class Billing {

	public static final String TAG = "ub-billing";

	public enum BundleKeys {
		PREVIEW_TITLE, PREVIEW_URL
	}

	private static Billing instance = null;
	private final PlayStore store;
	private boolean ready = false;
	private Activity activity = null;
	private Handler purchaseResultHandler = null;
	private Handler relaunchHandler = null;

	private Billing(Context ctx) {
		store = PlayStore.getInstance(ctx);
	}

	/** Connects a new store client; handler gets an empty message once it is set up, ready or not. */
	public static void init(Context ctx, final Handler handler) {
		final Billing billing = new Billing(ctx);
		instance = billing;
		billing.store.startConnection(new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				billing.ready = (msg.what == 0);
				Log.i(TAG, "store client set up, ready: " + billing.ready);
				handler.sendEmptyMessage(0);
				return false;
			}
		}));
	}

	public static Billing getInstance() {
		return instance;
	}

	/**
	 * A finished purchase goes to purchaseResultHandler (what = PurchaseStatus ordinal, arg2 2 = error
	 * with obj the text), or to relaunchHandler when act is gone by then.
	 */
	public void setActivityBillingHandlers(Activity act, Handler purchaseResultHandler, Handler relaunchHandler) {
		this.activity = act;
		this.purchaseResultHandler = purchaseResultHandler;
		this.relaunchHandler = relaunchHandler;
	}

	/**
	 * Asks the store for this app's product (its package name): what 0 = bought, 1 = not bought,
	 * 2 = the store could not answer, with obj the error text.
	 */
	public void queryPurchasedItems(Activity act, Handler handler) {
		ArrayList<String> skus = ready ? store.queryPurchases() : null;
		if (skus == null) {
			handler.obtainMessage(2, act.getString(R.string.query_purchase_fail_reason_1)).sendToTarget();
		} else {
			handler.sendEmptyMessage(skus.contains(act.getPackageName()) ? 0 : 1);
		}
	}

	public void getInAppActions(Activity act, Handler handler) {
		getInAppActions(act, handler, "", null);
	}

	/**
	 * Fetches the server's actions into the data bundle: "ACTION_LIST" and the BundleKeys. arg1 1 =
	 * the server gave none, 2 = the store is not available, 0 = use the list. trialStatusStr is
	 * appended to the query as it is; displayNames go as "names".
	 */
	public void getInAppActions(final Activity act, final Handler handler, String trialStatusStr, ArrayList<String> displayNames) {
		final PropsLoader props = PropsLoader.getProperties(act);
		String url = props.getBaseUrl(act) + UBActivity.getMainServletName() + "/in-app-actions?key="
				+ Uri.encode(props.getCustomerKey()) + "&id=" + Uri.encode(UBActivity.getDeviceID(act))
				+ "&v=" + Uri.encode(UBActivity.getBuildString(act)) + "&pl=" + Uri.encode(UBActivity.getPlatform(act))
				+ "&ivid=" + Uri.encode(UBActivity.getInventoryId(act)) + trialStatusStr;
		if (displayNames != null && displayNames.size() > 0) {
			url += "&names=" + Uri.encode(TextUtils.join(",", displayNames));
		}
		Log.i(TAG, "in-app actions url: " + url);
		PalmHelper.getWebDataInThread(url, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				ArrayList<InAppAction> actions = new ArrayList<InAppAction>();
				Bundle bundle = new Bundle();
				try {
					JSONObject jobj = new JSONObject((String) msg.obj);
					if (jobj.optInt("status") == 1) {
						bundle.putString(BundleKeys.PREVIEW_TITLE.name(), jobj.optString("preview_title"));
						bundle.putString(BundleKeys.PREVIEW_URL.name(), jobj.optString("preview_url"));
						if (jobj.has("activate_url")) {
							props.setProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL, jobj.getString("activate_url"));
							props.save(act);
						}
						JSONArray jarr = jobj.optJSONArray("actions");
						for (int i = 0; jarr != null && i < jarr.length(); i++) {
							try {
								actions.add(new InAppAction(jarr.getJSONObject(i)));
							} catch (IllegalArgumentException e) {
								Log.i(TAG, "skipping action of unknown type: " + jarr.get(i));
							}
						}
					}
				} catch (JSONException | NullPointerException e) {
					Log.e(TAG, "in-app actions: " + e);
				}
				bundle.putParcelableArrayList("ACTION_LIST", actions);
				Message m = handler.obtainMessage();
				m.arg1 = !ready ? 2 : (actions.isEmpty() ? 1 : 0);
				m.setData(bundle);
				m.sendToTarget();
				return false;
			}
		}));
	}

	/**
	 * Opens the store's purchase screen for the action's product. If it cannot open, handler gets arg1
	 * 1 = no store, 2 = nothing to buy, 3 = cancelled.
	 */
	public void launchGooglePlay(Activity act, InAppAction action, Handler handler) {
		int reason;
		if (!ready) {
			reason = 1;
		} else if (action.getSku() == null || action.getSku().length() == 0) {
			reason = 2;
		} else {
			reason = store.launchPurchaseFlow(act, action.getSku(), new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					onPurchaseResult(msg.what == 0);
					return false;
				}
			}));
		}
		Log.i(TAG, "launchGooglePlay, sku: " + action.getSku() + ", reason: " + reason);
		if (reason != 0) {
			handler.obtainMessage(0, reason, 0).sendToTarget();
		}
	}

	private void onPurchaseResult(boolean bought) {
		if (activity == null || activity.isFinishing()) {
			if (relaunchHandler != null) {
				relaunchHandler.sendEmptyMessage(0);
			}
		} else if (purchaseResultHandler != null) {
			if (bought) {
				purchaseResultHandler.obtainMessage(PurchaseStatus.has_purchases.ordinal(), 0, 0).sendToTarget();
			} else {
				purchaseResultHandler.obtainMessage(PurchaseStatus.error.ordinal(), 0, 2,
						activity.getString(R.string.store_launch_fail_reason_3)).sendToTarget();
			}
		}
	}
}
