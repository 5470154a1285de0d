/*
 * Either signs the user in or downloads content, chosen by whether a customer key is stored.
 * startSync marks syncing in the properties and runs runSync on a background thread; per-category
 * progress arrives through UpdateStatus on the main thread, and the result comes back on
 * doneHandler to syncDone. syncDone moves finished downloads out of the loading folder, clears the
 * syncing flag and, on success, stores the device ID and key that testDRM checks before returning
 * initial_syncing_done. Without a key, the sign-in form posts name and password on another thread
 * and a good answer stores the key and starts the sync.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.sync.LocalStore;
import com.quanetix.android.sync.OnBoardingWebView.SignInFlag;
import com.quanetix.android.sync.SQLiteUpdatingDB;
import com.quanetix.android.sync.UpdateStatus;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The sign-in and sync screen. With a customer key it downloads the category list and the
 * category databases, then returns initial_syncing_done; without one it shows a sign-in form.
 */
public class SyncActivity extends UBActivity
{
	public static final String TAG = "UB_Sync";

	private TextView statusTV;
	private UpdateStatus updateStatus;
	/**
	 * Maps a category code to its progress line; lines are created the first time a code reports.
	 */
	private HashMap<Integer,TextView> progressTVs = new HashMap<Integer,TextView>();

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.sync_activity_ll );
		statusTV = (TextView)findViewById( R.id.sync_status_tv );
		// A stored customer key goes straight to syncing; otherwise the user must sign in first.
		if( PropsLoader.getProperties( this ).containsCustomerKey() )
			startSync();
		else
			showSignInForm();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Tells UpdateStatus whether this screen is in the foreground; it is null until a sync
		// starts.
		if( updateStatus != null )
			updateStatus.setActivityIsActive( true );
	}

	@Override
	protected void onPause()
	{
		if( updateStatus != null )
			updateStatus.setActivityIsActive( false );
		super.onPause();
	}

	private void startSync()
	{
		PropsLoader props = PropsLoader.getProperties( this );
		// Saved before the thread starts so the syncing flag is set even if the app stops
		// mid-sync; syncDone sets it back to false.
		props.setProperty( Property.syncing, "true" );
		props.save( this );
		statusTV.setText( R.string.sync_syncing );

		// Created on the main thread, so progress messages are handled there; arg1 carries the
		// category code and arg2 the percent.
		updateStatus = new UpdateStatus( new Handler( new Handler.Callback()
		{
			@Override
			public boolean handleMessage( Message msg )
			{
				showProgress( msg.arg1, msg.arg2 );
				return true;
			}
		} ) );
		final Handler doneHandler = new Handler( new Handler.Callback()
		{
			@Override
			public boolean handleMessage( Message msg )
			{
				// what 1 means runSync returned true.
				syncDone( msg.what == 1 );
				return true;
			}
		} );
		new Thread( new Runnable()
		{
			public void run()
			{
				doneHandler.sendEmptyMessage( runSync() ? 1 : 0 );
			}
		} ).start();
	}

	/** Runs on the sync thread: true when every category is downloaded. */
	private boolean runSync()
	{
		PropsLoader props = PropsLoader.getProperties( this );
		JSONObject answer = LocalStore.fetch( this, "categories" );
		// No answer or no categories array fails the sync before the category list is touched.
		JSONArray cats = answer == null ? null : answer.optJSONArray( "categories" );
		if( cats == null )
			return false;
		CategoriesDB catDB = CategoriesDB.getCategoriesDB( this );
		// The new list is stored before the downloads start, so they and the progress labels see
		// these categories.
		catDB.setCategories( cats );

		new SQLiteUpdatingDB( props.getBaseUrl( this ), getDataDir( this ), props.getCustomerKey(),
			PropsLoader.getCreatorId( this ), this, updateStatus ).syncSQLiteDBs();
		try
		{
			// Blocks this background thread until the download threads finish; an interrupt counts
			// as failure.
			updateStatus.waitForThreads();
		}
		catch( InterruptedException e )
		{
			return false;
		}
		// A category with status 0 makes the whole sync count as failed.
		return catDB.getCatDownloadStatuses( new HashMap<Integer,Integer>() ).containsValue( 0 ) == false;
	}

	private void showProgress( int catCode, int percent )
	{
		TextView tv = progressTVs.get( catCode );
		if( tv == null )
		{
			tv = new TextView( this );
			((LinearLayout)findViewById( R.id.sync_progress_ll )).addView( tv );
			progressTVs.put( catCode, tv );
		}
		ContentCategory cat = CategoriesDB.getCategoriesDB( this ).getCategory( this, catCode );
		// Before a category is known by name its code is shown instead, for example 7 at 40
		// percent.
		tv.setText( getString( R.string.sync_progress, cat == null ? "" + catCode : cat.getName(), percent ) );
	}

	private void syncDone( boolean ok )
	{
		Log.i( TAG, "sync done, ok: " + ok );
		// downloads that ended while this screen was paused are still in the loading dir
		CategoriesDB catDB = CategoriesDB.getCategoriesDB( this );
		// The loading dir ends with a slash, so code 7 becomes <dataDir>/loading/7.db.
		String loadingDir = getLoadingDir( getDataDir( this ) );
		for( Category cat : catDB.getCategories( this ) )
		{
			ContentCategory ccat = (ContentCategory)cat;
			// Only categories with a non-zero status whose file is still in the loading folder are
			// moved.
			if( ccat.getStatus() != 0 && new File( loadingDir + ccat.getCatCode() + ".db" ).exists() )
				catDB.moveFromLoadingDir( this, "" + ccat.getCatCode() );
		}
		PropsLoader props = PropsLoader.getProperties( this );
		props.setProperty( Property.syncing, "false" );
		if( ok == false )
		{
			// On failure only the cleared syncing flag is saved and the screen stays open with a
			// message.
			props.save( this );
			statusTV.setText( R.string.sync_failed );
			return;
		}
		// These two values are what testDRM compares later.
		props.setProperty( Property.drm_device_id, getDeviceID( this ) );
		props.setProperty( Property.drm_customer_key, props.getCustomerKey() );
		props.setProperty( Property.donesyncing, "true" );
		props.save( this );

		Intent data = new Intent();
		data.putExtra( IntentExtraField.initial_syncing_done.name(), true );
		// The caller's onActivityResult sees initial_syncing_done set to true.
		setResult( RESULT_OK, data );
		finish();
	}

	private void showSignInForm()
	{
		statusTV.setText( R.string.sync_sign_in_prompt );
		findViewById( R.id.sync_sign_in_ll ).setVisibility( View.VISIBLE );
		findViewById( R.id.sync_sign_in_b ).setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				signIn( ((EditText)findViewById( R.id.sync_username_et )).getText().toString(),
					((EditText)findViewById( R.id.sync_password_et )).getText().toString() );
			}
		} );
	}

	/** POSTs the user's name and password to app/sign-in; a key in the answer starts the sync. */
	private void signIn( final String username, final String password )
	{
		// getMainServletName gives app, so this is the base url followed by app/sign-in.
		final String url = PropsLoader.getProperties( this ).getBaseUrl( this ) + getMainServletName() + "/sign-in";
		// Read on the main thread and captured as finals for the request thread.
		final String deviceId = getDeviceID( this ), platform = getPlatform( this );
		final String creatorId = PropsLoader.getCreatorId( this ), partnerId = getPartnerId( this );
		final Handler handler = new Handler( new Handler.Callback()
		{
			@Override
			public boolean handleMessage( Message msg )
			{
				signInAnswered( (String)msg.obj );
				return true;
			}
		} );
		new Thread( new Runnable()
		{
			public void run()
			{
				ArrayList<String> names = new ArrayList<String>(), values = new ArrayList<String>();
				HttpConn.addNV( names, values, "username", username );
				HttpConn.addNV( names, values, "password", password );
				// Stays empty when the host cannot be found, which signInAnswered reports as a
				// failed sync because it is not JSON.
				String answer = "";
				try
				{
					answer = HttpConn.httpPost( url, names, values, true, "", deviceId, platform, creatorId, partnerId );
				}
				catch( UnknownHostException e )
				{
					Log.e( TAG, "signIn: " + e );
				}
				// The answer travels in msg.obj back to the main thread.
				handler.sendMessage( handler.obtainMessage( 0, answer ) );
			}
		} ).start();
	}

	private void signInAnswered( String answer )
	{
		try
		{
			JSONObject obj = new JSONObject( answer );
			String key = obj.optString( "customer_key" );
			// Both a status of 1 and a non-empty key are needed; anything else shows the server's
			// message.
			if( obj.optInt( "status" ) == 1 && key.length() > 0 )
			{
				PropsLoader props = PropsLoader.getProperties( this );
				// The flag is stored as the ordinal of sign_in, written as a string.
				props.setProperty( Property.sign_in_flag, "" + SignInFlag.sign_in.ordinal() );
				props.setCustomerKey( this, key );
				findViewById( R.id.sync_sign_in_ll ).setVisibility( View.GONE );
				startSync();
				return;
			}
			// Falls back to the sign-in failure text when the answer has no message.
			statusTV.setText( obj.optString( "message", getString( R.string.sync_sign_in_failed ) ) );
		}
		catch( JSONException e )
		{
			statusTV.setText( R.string.sync_failed );
		}
	}

	/** Shows link in a web view in dialog; the page hands its JSON answer to handler as msg.obj. */
	public static void showSignInDialog( Activity act, Dialog dialog, String link, Handler handler )
	{
		WebView webView = new WebView( act );
		// The page needs JavaScript to call the bridge below.
		webView.getSettings().setJavaScriptEnabled( true );
		webView.setWebViewClient( new WebViewClient() );
		// The page reaches the bridge under the name UBSignIn.
		webView.addJavascriptInterface( new SignInBridge( handler ), "UBSignIn" );
		dialog.setContentView( webView );
		HttpConn.loadUrlWithHeaders( act, webView, link );
		dialog.show();
	}

	/** What the sign-in page calls as UBSignIn.onSignInResult(json). */
	static class SignInBridge
	{
		private final Handler handler;

		SignInBridge( Handler handler )
		{
			this.handler = handler;
		}

		/**
		 * Only methods with this annotation can be called from the page on Android 4.2 and later.
		 */
		@JavascriptInterface
		public void onSignInResult( String json )
		{
			// Called on a WebView thread, so the JSON is sent to handler to be handled on its own
			// thread.
			handler.sendMessage( handler.obtainMessage( 0, json ) );
		}
	}
}
