// Stands in for the Google Play store client: no purchases unless a test adds one, and every purchase launch fails.
package com.quanetix.stub;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The store as the app sees it: the products bought, the subscriptions that expired, and the
 * purchase screen. One per application, so each test starts with an empty store.
 */
public class PlayStore {

	private static PlayStore instance = null;
	private final Context appCtx;
	private final ArrayList<String> purchases = new ArrayList<String>();
	private final LinkedHashMap<String, String> expiredSubs = new LinkedHashMap<String, String>();
	private boolean available = true;

	private PlayStore(Context appCtx) {
		this.appCtx = appCtx;
	}

	public static synchronized PlayStore getInstance(Context ctx) {
		if (instance == null || instance.appCtx != ctx.getApplicationContext()) {
			instance = new PlayStore(ctx.getApplicationContext());
		}
		return instance;
	}

	public void addPurchase(String sku) {
		purchases.add(sku);
	}

	public void addExpiredSubscription(String sku, String displayName) {
		expiredSubs.put(sku, displayName);
	}

	/** False makes the store unreachable, as on a device without it. */
	public void setAvailable(boolean available) {
		this.available = available;
	}

	/** Connects the client; onSetup then gets what 0 = ready, 1 = no store on this device. */
	public void startConnection(final Handler onSetup) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onSetup.sendEmptyMessage(available ? 0 : 1);
			}
		});
	}

	/** The skus bought, or null when the store cannot be reached. */
	public ArrayList<String> queryPurchases() {
		return available ? new ArrayList<String>(purchases) : null;
	}

	/** Expired subscriptions, sku to display name, or null when the store cannot be reached. */
	public LinkedHashMap<String, String> queryExpiredSubscriptions() {
		return available ? new LinkedHashMap<String, String>(expiredSubs) : null;
	}

	/**
	 * Opens the purchase screen for sku. 0 = opened, and the result later goes to resultHandler
	 * (what 0 = bought, else not); otherwise the reason it failed: 1 = no store on this device.
	 * This stand-in never opens it.
	 */
	public int launchPurchaseFlow(Activity act, String sku, Handler resultHandler) {
		return 1;
	}
}
