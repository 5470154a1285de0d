package com.quanetix.android.billing;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity.SplashScreen;
import com.quanetix.stub.PlayStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The trial flavour's subscription check against the store.
 */
public class Trials {

	public static final String TAG = "ub-trials";

	/** Sent as message what; callers compare ordinals, so keep the order. */
	public enum PurchaseStatus {
		has_purchases, no_purchases, error
	}

	private static Trials instance = null;
	private final Context appCtx;

	private Trials(Context appCtx) {
		this.appCtx = appCtx;
	}

	public static synchronized Trials getInstance(Context ctx) {
		if (instance == null || instance.appCtx != ctx.getApplicationContext()) {
			instance = new Trials(ctx.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Asks the store for subscriptions. handler gets what has_purchases when it holds one,
	 * no_purchases when it holds none, error with obj the text when the store cannot answer
	 * (query_purchase_fail_reason_1) or when only expired subscriptions are left
	 * (query_purchase_fail_reason_6). splashScreen, if any, shows the progress.
	 */
	public void processTrialStatus(Context ctx, Handler handler, SplashScreen splashScreen) {
		if (splashScreen != null) {
			splashScreen.setProgress(50);
		}
		PlayStore store = PlayStore.getInstance(ctx);
		ArrayList<String> purchases = store.queryPurchases();
		LinkedHashMap<String, String> expired = store.queryExpiredSubscriptions();
		PurchaseStatus status;
		String error = null;
		if (purchases == null || expired == null) {
			status = PurchaseStatus.error;
			error = ctx.getString(R.string.query_purchase_fail_reason_1);
		} else if (purchases.size() > 0) {
			status = PurchaseStatus.has_purchases;
		} else if (expired.size() > 0) {
			status = PurchaseStatus.error;
			error = ctx.getString(R.string.query_purchase_fail_reason_6);
		} else {
			status = PurchaseStatus.no_purchases;
		}
		Log.i(TAG, "processTrialStatus: " + status);
		handler.obtainMessage(status.ordinal(), error).sendToTarget();
	}

	/** Adds the display name and product id of each expired subscription. */
	public void getExpiredSubs(ArrayList<String> displayNames, ArrayList<String> expirations) {
		LinkedHashMap<String, String> expired = PlayStore.getInstance(appCtx).queryExpiredSubscriptions();
		if (expired != null) {
			for (Map.Entry<String, String> e : expired.entrySet()) {
				expirations.add(e.getKey());
				displayNames.add(e.getValue());
			}
		}
	}
}
