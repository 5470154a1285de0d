/*
 * Starts a web request on a thread through HttpConn, sending the customer key and the device,
 * platform, creator and partner ids of the context given to setContext; setContext has to run
 * before getWebDataInThread.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.os.Handler;

import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.HttpConn;

/**
 * Fetches web data on a thread with this app's headers.
 */
public class PalmHelper {

	private static Context appCtx = null;

	public static void setContext(Context ctx) {
		appCtx = ctx;
	}

	public static void getWebDataInThread(String url, Handler handler) {
		HttpConn.getWebDataInThread(url, handler, true, PropsLoader.getProperties(appCtx).getCustomerKey(),
				UBActivity.getDeviceID(appCtx), UBActivity.getPlatform(appCtx), PropsLoader.getCreatorId(appCtx),
				UBActivity.getPartnerId(appCtx));
	}
}
