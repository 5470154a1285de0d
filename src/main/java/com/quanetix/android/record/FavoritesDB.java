/*
 * Stores favorites in LocalStore's favorites table and their tags in fav_tags, both keyed by url
 * and category code. Inserts ignore conflicts, so adding an existing favorite or tag keeps the
 * first row. getFavorites builds one SQL query from the search text and filter, then loads each
 * match's tags with a further query, so n favorites cost n+1 queries. Pinning is just the PIN_TAG
 * row in fav_tags.
 */
package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter.FilterType;
import com.quanetix.android.sync.LocalStore;

import java.util.ArrayList;

/** The saved favorites and their tags, keyed by url and category code. */
public class FavoritesDB
{
	public static final String PIN_TAG = "pin";

	private static FavoritesDB instance;
	private final Context appCtx;

	private FavoritesDB( Context appCtx )
	{
		this.appCtx = appCtx;
	}

	public static synchronized FavoritesDB getInstance( Context ctx )
	{
		if( instance == null || instance.appCtx != ctx.getApplicationContext() )
			instance = new FavoritesDB( ctx.getApplicationContext() );
		return instance;
	}

	private SQLiteDatabase db()
	{
		return LocalStore.db( appCtx );
	}

	private static String[] key( Savable savable )
	{
		// The category code is passed as text so it can bind as a selection argument.
		return new String[] { savable.getUrl(), "" + savable.getCatCode() };
	}

	public void addSavable( Savable savable, ArrayList<String> tags )
	{
		ContentValues cv = new ContentValues();
		cv.put( "url", savable.getUrl() );
		cv.put( "cat", savable.getCatCode() );
		cv.put( "title", savable.getTitle() );
		// On a conflicting row, CONFLICT_IGNORE keeps the existing row and its rowid, so re-adding
		// a favorite does not move it to the top.
		db().insertWithOnConflict( "favorites", null, cv, SQLiteDatabase.CONFLICT_IGNORE );
		if( tags != null )
			addTagsToDB( savable, tags, false );
	}

	/** Favorites newest first: all, the pinned ones, or those with tag; search (may be null) filters titles. */
	public ArrayList<FavMedRecord> getFavorites( FilterType filter, String tag, String search )
	{
		// A null or empty search gives the pattern %%, which matches every title except a null
		// one, since LIKE never matches NULL.
		String sql = "SELECT url, cat, title FROM favorites f WHERE title LIKE ?";
		ArrayList<String> args = new ArrayList<String>();
		args.add( "%" + (search == null ? "" : search) + "%" );
		// For pinned, the tag argument is ignored and PIN_TAG bound instead; for all, no tag
		// clause is added. Example: filter tag, tag "cardio", search "ab" binds "%ab%" then
		// "cardio".
		if( filter == FilterType.pinned || filter == FilterType.tag )
		{
			sql += " AND EXISTS (SELECT 1 FROM fav_tags t WHERE t.url = f.url AND t.cat = f.cat AND t.tag = ?)";
			args.add( filter == FilterType.pinned ? PIN_TAG : tag );
		}
		ArrayList<FavMedRecord> favs = new ArrayList<FavMedRecord>();
		Cursor c = db().rawQuery( sql + " ORDER BY rowid DESC", args.toArray( new String[0] ) );
		while( c.moveToNext() )
		{
			// Rebuilt as a Record with a null body and type 0; callers that need the body must
			// read it again.
			Record rec = new Record( c.getString( 0 ), c.getString( 2 ), null, 0, c.getInt( 1 ) );
			favs.add( new FavMedRecord( rec, getTags( rec ) ) );
		}
		c.close();
		return favs;
	}

	private ArrayList<String> getTags( Savable savable )
	{
		return tags( "url = ? AND cat = ?", key( savable ) );
	}

	/** Every tag in use, A to Z. */
	public ArrayList<String> getAllTags()
	{
		return tags( null, null );
	}

	private ArrayList<String> tags( String selection, String[] args )
	{
		ArrayList<String> tags = new ArrayList<String>();
		// distinct true with ordering by tag gives each tag once, sorted; with a null selection
		// that covers the tags of every favorite.
		Cursor c = db().query( true, "fav_tags", new String[] { "tag" }, selection, args, null, null, "tag", null );
		while( c.moveToNext() )
			tags.add( c.getString( 0 ) );
		c.close();
		return tags;
	}

	/** Tags the favorite; the flag is kept for the callers. */
	public void addTagsToDB( Savable savable, ArrayList<String> tags, boolean unused )
	{
		// Each tag gets its own insert; a tag that conflicts with an existing row is ignored
		// rather than stopping the loop.
		for( String tag : tags )
		{
			ContentValues cv = new ContentValues();
			cv.put( "url", savable.getUrl() );
			cv.put( "cat", savable.getCatCode() );
			cv.put( "tag", tag );
			db().insertWithOnConflict( "fav_tags", null, cv, SQLiteDatabase.CONFLICT_IGNORE );
		}
	}

	/** Removes these tags from the favorite; the flag is kept for the callers. */
	public void removeRecFromSpecificTags( Savable savable, ArrayList<String> tags, boolean unused )
	{
		// Each tag is deleted separately; a tag the favorite lacks deletes nothing.
		for( String tag : tags )
			db().delete( "fav_tags", "url = ? AND cat = ? AND tag = ?",
				new String[] { savable.getUrl(), "" + savable.getCatCode(), tag } );
	}

	public void removeSavable( Savable savable )
	{
		// Only the favorites row goes; its fav_tags rows stay until removeRecFromAllTags runs.
		db().delete( "favorites", "url = ? AND cat = ?", key( savable ) );
	}

	public void removeRecFromAllTags( Savable savable )
	{
		db().delete( "fav_tags", "url = ? AND cat = ?", key( savable ) );
	}
}
