/*
 * Stores the category list in the categories table of the shared local database: the code, the
 * name, the download status and the user_version of each category's database file. setCategories
 * replaces the list from the server and carries over status and version per code.
 * moveFromLoadingDir records a version once a downloaded file is in place. The read methods turn
 * rows into ContentCategory objects ordered by code, with one instance per application context.
 */
package com.quanetix.android.category;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.LocalStore;
import com.quanetix.android.sync.SQLiteRec;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/** The content categories with their download status and the versions of their databases, which live in the data dir. */
public class CategoriesDB
{
	public static final String TAG = "UB_CategoriesDB";

	private static CategoriesDB instance;
	private final Context appCtx;

	private CategoriesDB( Context appCtx )
	{
		this.appCtx = appCtx;
	}

	public static synchronized CategoriesDB getCategoriesDB( Context ctx )
	{
		if( instance == null || instance.appCtx != ctx.getApplicationContext() )
			instance = new CategoriesDB( ctx.getApplicationContext() );
		return instance;
	}

	private SQLiteDatabase db()
	{
		return LocalStore.db( appCtx );
	}

	public int getNumCats()
	{
		Cursor c = db().rawQuery( "SELECT COUNT(*) FROM categories", null );
		try
		{
			return c.moveToFirst() ? c.getInt( 0 ) : 0;
		}
		finally
		{
			c.close();
		}
	}

	public ArrayList<Category> getCategories( Context ctx )
	{
		// ctx is not used; every row comes back, ordered by code.
		return query( null, null );
	}

	/** The content category with this code, or null. */
	public ContentCategory getCategory( Context ctx, int catCode )
	{
		ArrayList<Category> cats = query( "code = ?", new String[] { "" + catCode } );
		// The cast holds because query builds only ContentCategory objects.
		return cats.isEmpty() ? null : (ContentCategory)cats.get( 0 );
	}

	private ArrayList<Category> query( String selection, String[] args )
	{
		ArrayList<Category> cats = new ArrayList<Category>();
		Cursor c = db().query( "categories", new String[] { "code", "name", "status" }, selection, args,
			null, null, "code" );
		while( c.moveToNext() )
			cats.add( new ContentCategory( c.getInt( 0 ), c.getString( 1 ), c.getInt( 2 ) ) );
		c.close();
		return cats;
	}

	/** Puts code → download status of every category into map and returns it. */
	public HashMap<Integer,Integer> getCatDownloadStatuses( HashMap<Integer,Integer> map )
	{
		// Existing entries in map stay unless a category code overwrites them.
		for( Category cat : query( null, null ) )
			map.put( ((ContentCategory)cat).getCatCode(), ((ContentCategory)cat).getStatus() );
		return map;
	}

	/** One record per category with a stored database version, whether or not its file is in the data dir. */
	public ArrayList<SQLiteRec> getSQLiteRecs()
	{
		ArrayList<SQLiteRec> recs = new ArrayList<SQLiteRec>();
		// Only rows with a non-null version give a record, so a category whose file was never
		// moved in has no record.
		Cursor c = db().query( "categories", new String[] { "code", "version", "status" }, "version IS NOT NULL", null,
			null, null, "code" );
		while( c.moveToNext() )
			recs.add( new SQLiteRec( "cat", c.getString( 0 ), c.getString( 1 ), c.getString( 0 ), "", c.getInt( 2 ) ) );
		c.close();
		return recs;
	}

	public void updateCatInfoStatus( String nameKey, int status )
	{
		ContentValues cv = new ContentValues();
		cv.put( "status", status );
		// nameKey is matched against code as text; an unknown key updates nothing.
		db().update( "categories", cv, "code = ?", new String[] { nameKey } );
	}

	/** Moves the downloaded nameKey.db from the loading dir into the data dir and stores its user_version. */
	public boolean moveFromLoadingDir( Context ctx, String nameKey )
	{
		String dataDir = UBActivity.getDataDir( ctx );
		// The loading dir string is joined to the file name with no separator added.
		File from = new File( UBActivity.getLoadingDir( dataDir ) + nameKey + ".db" );
		File to = new File( dataDir, nameKey + ".db" );
		// renameTo returns false, for example when the file is missing, and then the row is left
		// untouched.
		boolean moved = from.renameTo( to );
		Log.i( TAG, "moveFromLoadingDir " + from + ": " + moved );
		if( moved )
		{
			try
			{
				// A failure to open or read the file is logged, but the method still returns true
				// because the file did move.
				SQLiteDatabase catDb = SQLiteDatabase.openDatabase( to.getPath(), null, SQLiteDatabase.OPEN_READONLY );
				ContentValues cv = new ContentValues();
				cv.put( "version", catDb.getVersion() );
				catDb.close();
				db().update( "categories", cv, "code = ?", new String[] { nameKey } );
			}
			catch( RuntimeException e )
			{
				Log.e( TAG, "moveFromLoadingDir, " + to + ": " + e );
			}
		}
		return moved;
	}

	/** Replaces the list with the server's {code, name} objects; known codes keep their status and version. */
	public void setCategories( JSONArray cats )
	{
		// Statuses and versions are read before the delete below wipes the rows they come from.
		HashMap<Integer,Integer> statuses = getCatDownloadStatuses( new HashMap<Integer,Integer>() );
		HashMap<Integer,String> versions = new HashMap<Integer,String>();
		for( SQLiteRec rec : getSQLiteRecs() )
			versions.put( Integer.valueOf( rec.getExtra() ), rec.getVersion() );
		SQLiteDatabase db = db();
		db.beginTransaction();
		try
		{
			db.delete( "categories", null, null );
			for( int i = 0; i < cats.length(); i++ )
			{
				JSONObject cat = cats.getJSONObject( i );
				int code = cat.getInt( "code" );
				ContentValues cv = new ContentValues();
				cv.put( "code", code );
				cv.put( "name", cat.getString( "name" ) );
				// A new code starts at status 0 and gets a null version, because versions has no
				// entry for it.
				cv.put( "status", statuses.containsKey( code ) ? statuses.get( code ) : 0 );
				cv.put( "version", versions.get( code ) );
				db.insert( "categories", null, cv );
			}
			// A JSONException skips this line, so endTransaction rolls back and the old list stays
			// whole.
			db.setTransactionSuccessful();
		}
		catch( org.json.JSONException e )
		{
			Log.e( TAG, "setCategories: " + e );
		}
		finally
		{
			db.endTransaction();
		}
	}
}
