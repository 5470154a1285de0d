/*
 * Keeps the server's alerts in the alerts table of the shared local database, tagged by source,
 * and reads them back for display. setAlerts swaps one source's rows inside a transaction. It
 * compares a LocalStore snapshot of that source taken before and after, so callers learn whether
 * anything changed. getAlertsOfTypeAndName filters across all sources.
 */
package com.quanetix.android.alerts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.sync.LocalStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** The alerts that came with the user and group settings. */
public class UBAlertsDB
{
	private static UBAlertsDB instance;
	private final Context appCtx;

	private UBAlertsDB( Context appCtx )
	{
		this.appCtx = appCtx;
	}

	public static synchronized UBAlertsDB getInstance( Context ctx )
	{
		// One instance is kept per application context; a different application context replaces
		// the cached instance.
		if( instance == null || instance.appCtx != ctx.getApplicationContext() )
			instance = new UBAlertsDB( ctx.getApplicationContext() );
		return instance;
	}

	/** The alerts of this type and name, newest id first; -1 matches any. */
	public ArrayList<UBAlert> getAlertsOfTypeAndName( int type, int name )
	{
		ArrayList<UBAlert> alerts = new ArrayList<UBAlert>();
		// Both values are bound as strings, so -1 becomes "-1" and makes its '-1' test true, which
		// matches any row. With type 3, "3" = '-1' is false, so only rows with type 3 pass.
		String t = "" + type, n = "" + name;
		Cursor c = LocalStore.db( appCtx ).query( "alerts", new String[] { "title", "message" },
			"(? = '-1' OR type = ?) AND (? = '-1' OR name = ?)", new String[] { t, t, n, n }, null, null, "id DESC" );
		while( c.moveToNext() )
			alerts.add( new UBAlert( c.getString( 0 ), c.getString( 1 ) ) );
		c.close();
		return alerts;
	}

	/** Replaces the alerts of source with the server's; true when they differ from the stored ones. */
	public boolean setAlerts( String source, JSONArray alerts )
	{
		String before = snapshot( source );
		SQLiteDatabase db = LocalStore.db( appCtx );
		db.beginTransaction();
		try
		{
			// Deleting first removes rows the server dropped. If a JSONException stops the loop,
			// the transaction ends unsuccessful and this delete is rolled back.
			db.delete( "alerts", "source = ?", new String[] { source } );
			for( int i = 0; alerts != null && i < alerts.length(); i++ )
			{
				JSONObject a = alerts.getJSONObject( i );
				ContentValues cv = new ContentValues();
				cv.put( "source", source );
				// id is required: getInt throws when it is missing, which aborts the whole batch.
				// The other fields fall back to 0 or an empty string.
				cv.put( "id", a.getInt( "id" ) );
				cv.put( "type", a.optInt( "type" ) );
				cv.put( "name", a.optInt( "name" ) );
				cv.put( "title", a.optString( "title" ) );
				cv.put( "message", a.optString( "message" ) );
				db.insert( "alerts", null, cv );
			}
			db.setTransactionSuccessful();
		}
		catch( JSONException e )
		{
			return false;
		}
		finally
		{
			db.endTransaction();
		}
		return before.equals( snapshot( source ) ) == false;
	}

	private String snapshot( String source )
	{
		return LocalStore.snapshot( appCtx, "alerts", source, "id", "type", "name", "title", "message" );
	}
}
