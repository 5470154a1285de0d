package com.quanetix.android.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.PropsLoader.Property;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The app's own tables (categories, favorites, notes, history, settings, alerts, resources, search
 * terms) in one SQLite database, and the JSON calls to the server that fill them.
 */
public class LocalStore extends SQLiteOpenHelper
{
	public static final String TAG = "UB_LocalStore";
	private static final String NAME = "ub_local.db";

	private static final String[] TABLES = {
		"CREATE TABLE categories (code INTEGER PRIMARY KEY, name TEXT, status INTEGER, version INTEGER)",
		"CREATE TABLE favorites (url TEXT, cat INTEGER, title TEXT, PRIMARY KEY (url, cat))",
		"CREATE TABLE fav_tags (url TEXT, cat INTEGER, tag TEXT, PRIMARY KEY (url, cat, tag))",
		"CREATE TABLE history (url TEXT, cat INTEGER, title TEXT, type INTEGER, PRIMARY KEY (url, cat))",
		"CREATE TABLE notes (url TEXT, cat INTEGER, title TEXT, text TEXT, PRIMARY KEY (url, cat))",
		"CREATE TABLE settings (source TEXT, type TEXT, name TEXT, value TEXT)",
		"CREATE TABLE alerts (source TEXT, id INTEGER, type INTEGER, name INTEGER, title TEXT, message TEXT)",
		"CREATE TABLE resources (id INTEGER PRIMARY KEY, type TEXT, blob BLOB, extra TEXT)",
		"CREATE TABLE search_terms (term TEXT PRIMARY KEY)" };

	private static LocalStore instance;
	private final Context appCtx;

	private LocalStore( Context appCtx )
	{
		super( appCtx, NAME, null, 1 );
		this.appCtx = appCtx;
	}

	/** The database of this application context, made again when a reset deleted its file. */
	public static synchronized SQLiteDatabase db( Context ctx )
	{
		Context appCtx = ctx.getApplicationContext();
		if( instance == null || instance.appCtx != appCtx || appCtx.getDatabasePath( NAME ).exists() == false )
		{
			if( instance != null )
				instance.close();
			instance = new LocalStore( appCtx );
		}
		return instance.getWritableDatabase();
	}

	@Override
	public void onCreate( SQLiteDatabase db )
	{
		for( String sql : TABLES )
			db.execSQL( sql );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
	{
	}

	/** The rows of table that came from source, in column order, as one string to tell a change by. */
	public static String snapshot( Context ctx, String table, String source, String... columns )
	{
		StringBuilder sb = new StringBuilder();
		Cursor c = db( ctx ).query( table, columns, "source = ?", new String[] { source }, null, null,
			TextUtils.join( ", ", columns ) );
		while( c.moveToNext() )
			for( int i = 0; i < columns.length; i++ )
				sb.append( c.getString( i ) ).append( '|' );
		c.close();
		return sb.toString();
	}

	/** GETs baseUrl + app/path?key=K with the app's headers; returns the answer when its status is 1, else null. */
	public static JSONObject fetch( Context ctx, String path )
	{
		PropsLoader props = PropsLoader.getProperties( ctx );
		String key = props.getCustomerKey();
		String url = props.getBaseUrl( ctx ) + UBActivity.getMainServletName() + "/" + path
			+ "?key=" + Uri.encode( key );
		String buf = HttpConn.readUrlToString( url, false, true, key, UBActivity.getDeviceID( ctx ),
			UBActivity.getPlatform( ctx ), PropsLoader.getCreatorId( ctx ), UBActivity.getPartnerId( ctx ) );
		try
		{
			JSONObject obj = new JSONObject( buf );
			if( obj.optInt( "status" ) == 1 )
				return obj;
		}
		catch( JSONException e )
		{
		}
		Log.i( TAG, "fetch " + path + " failed: " + buf.substring( 0, Math.min( 50, buf.length() ) ) );
		return null;
	}

	/** The records ({url, cat, ...}) of the last list a sync applied under property, by recordKey. */
	public static HashMap<String,JSONObject> lastSynced( Context ctx, Property property )
	{
		String json = PropsLoader.getProperties( ctx ).getProperty( property, "[]" );
		HashMap<String,JSONObject> recs = new HashMap<String,JSONObject>();
		try
		{
			JSONArray array = new JSONArray( json );
			for( int i = 0; i < array.length(); i++ )
				recs.put( recordKey( array.getJSONObject( i ) ), array.getJSONObject( i ) );
		}
		catch( JSONException e )
		{
			Log.e( TAG, "lastSynced: " + e );
		}
		return recs;
	}

	public static String recordKey( JSONObject rec )
	{
		return recordKey( rec.optString( "url" ), rec.optInt( "cat" ) );
	}

	public static String recordKey( String url, int cat )
	{
		return url + "|" + cat;
	}

	/** Keeps list, when the server gave one, as the last list a sync applied under property. */
	public static void rememberSynced( Context ctx, Property property, JSONArray list )
	{
		if( list != null )
		{
			PropsLoader props = PropsLoader.getProperties( ctx );
			props.setProperty( property, list.toString() );
			props.save( ctx );
		}
	}
}
