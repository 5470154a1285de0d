package com.quanetix.android.sync;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.resource.ResourceDB;

import org.json.JSONArray;
import org.json.JSONObject;

/** The user's and the group's settings from the server; a user value wins over a group value. */
public class UBUserSettingsDB
{
	public static final String TAG = "UB_UserSetting";

	private static UBUserSettingsDB instance;
	private final Context appCtx;

	private UBUserSettingsDB( Context appCtx )
	{
		this.appCtx = appCtx;
	}

	public static synchronized UBUserSettingsDB getInstance( Context ctx )
	{
		if( instance == null || instance.appCtx != ctx.getApplicationContext() )
			instance = new UBUserSettingsDB( ctx.getApplicationContext() );
		return instance;
	}

	/** The value of the setting, or null. */
	public String getValue( UBUserSetting.UserSettingType type, String name )
	{
		// "user" sorts after "group", so DESC puts the user's value first
		Cursor c = LocalStore.db( appCtx ).query( "settings", new String[] { "value" }, "type = ? AND name = ?",
			new String[] { type.name(), name }, null, null, "source DESC", "1" );
		try
		{
			return c.moveToFirst() ? c.getString( 0 ) : null;
		}
		finally
		{
			c.close();
		}
	}

	/**
	 * Fetches the user then the group settings, alerts and resources in a thread and stores them. handler gets
	 * obj = int[]{userError, userChanged}, arg1 = groupError, arg2 = groupChanged; an error is
	 * nonzero, changed is 0.
	 */
	public static void syncFromServer( Activity act, final Handler handler )
	{
		final UBUserSettingsDB db = getInstance( act );
		new Thread( new Runnable()
		{
			public void run()
			{
				int[] user = db.syncSettings( "user" );
				int[] group = db.syncSettings( "group" );
				handler.sendMessage( handler.obtainMessage( 0, group[0], group[1], user ) );
			}
		} ).start();
	}

	/** Returns {error, changed} for the settings of source ("user" or "group"). */
	private int[] syncSettings( String source )
	{
		JSONObject answer = LocalStore.fetch( appCtx, source + "-settings" );
		if( answer == null )
			return new int[] { 1, 1 };

		String before = snapshot( source );
		SQLiteDatabase db = LocalStore.db( appCtx );
		db.beginTransaction();
		try
		{
			db.delete( "settings", "source = ?", new String[] { source } );
			JSONArray settings = answer.optJSONArray( "settings" );
			for( int i = 0; settings != null && i < settings.length(); i++ )
			{
				JSONObject s = settings.getJSONObject( i );
				ContentValues cv = new ContentValues();
				cv.put( "source", source );
				cv.put( "type", s.getString( "type" ) );
				cv.put( "name", s.getString( "name" ) );
				cv.put( "value", s.getString( "value" ) );
				db.insert( "settings", null, cv );
			}
			JSONArray resources = answer.optJSONArray( "resources" );
			for( int i = 0; resources != null && i < resources.length(); i++ )
			{
				JSONObject r = resources.getJSONObject( i );
				ResourceDB.getResourceDB( appCtx ).setResource( r.getInt( "id" ), r.getString( "type" ),
					r.optString( "blob", null ), r.optString( "extra", null ) );
			}
			db.setTransactionSuccessful();
		}
		catch( org.json.JSONException e )
		{
			return new int[] { 1, 1 };
		}
		finally
		{
			db.endTransaction();
		}
		boolean alertsChanged = UBAlertsDB.getInstance( appCtx ).setAlerts( source, answer.optJSONArray( "alerts" ) );
		boolean changed = alertsChanged || before.equals( snapshot( source ) ) == false;
		return new int[] { 0, changed ? 0 : 1 };
	}

	private String snapshot( String source )
	{
		return LocalStore.snapshot( appCtx, "settings", source, "type", "name", "value" );
	}
}
