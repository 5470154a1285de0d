/*
 * Keeps the user's notes in the notes table of LocalStore's database. addNote writes with replace,
 * so a row that conflicts on the table's unique key is swapped out. getNotes reads rows back
 * newest first by rowid, optionally for one category, and removeNote deletes by url and category.
 * syncOrCreateAndSync reads the server's notes on a new thread, adds only those whose keys were
 * not in the last remembered list, and then remembers the new list.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.sync.LocalStore;
import com.quanetix.android.utility.PropsLoader.Property;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/** The user's notes, one per record. */
public class NotesDB
{
	public static final String TAG = "UB_NotesDB";

	private static NotesDB instance;
	private final Context appCtx;

	public NotesDB( Context ctx )
	{
		appCtx = ctx.getApplicationContext();
	}

	public static synchronized NotesDB getInstance( Context ctx )
	{
		if( instance == null || instance.appCtx != ctx.getApplicationContext() )
			instance = new NotesDB( ctx );
		return instance;
	}

	/** Adds the note or replaces the one on the same record. */
	public void addNote( Note note )
	{
		ContentValues cv = new ContentValues();
		cv.put( "url", note.getUrl() );
		cv.put( "cat", note.getCatCode() );
		cv.put( "title", note.getTitle() );
		cv.put( "text", note.getText() );
		// SQLite's replace deletes the conflicting row and inserts a new one, so an edited note
		// gets a new rowid and moves to the top of getNotes.
		LocalStore.db( appCtx ).replace( "notes", null, cv );
	}

	/** The notes, newest first, of the filter's category or all when filter is null. */
	public ArrayList<Note> getNotes( NoteFilter filter )
	{
		ArrayList<Note> notes = new ArrayList<Note>();
		// The category code is bound as text: filter code 5 gives the selection cat = ? with
		// argument "5".
		Cursor c = LocalStore.db( appCtx ).query( "notes", new String[] { "url", "title", "text", "cat" },
			filter == null ? null : "cat = ?", filter == null ? null : new String[] { "" + filter.getCatCode() },
			null, null, "rowid DESC" );
		while( c.moveToNext() )
			notes.add( new Note( c.getString( 0 ), c.getString( 1 ), c.getString( 2 ), c.getInt( 3 ) ) );
		c.close();
		return notes;
	}

	public void removeNote( Note note )
	{
		// Deletes by url and category together, the same pair a Note from getNotes carries.
		LocalStore.db( appCtx ).delete( "notes", "url = ? AND cat = ?", new String[] { note.getUrl(), "" + note.getCatCode() } );
	}

	/** Brings the key's notes that are new since the last server list into this database, in a thread; then tells done, if any. */
	public void syncOrCreateAndSync( Activity act, final Handler done )
	{
		new Thread( new Runnable()
		{
			public void run()
			{
				// The fetch and every database write below run on this new thread, not on the
				// caller's.
				JSONObject answer = LocalStore.fetch( appCtx, "notes" );
				JSONArray notes = answer == null ? null : answer.optJSONArray( "notes" );
				HashMap<String,JSONObject> last = LocalStore.lastSynced( appCtx, Property.synced_notes );
				// A null answer or a missing notes array skips the loop entirely.
				for( int i = 0; notes != null && i < notes.length(); i++ )
				{
					try
					{
						JSONObject n = notes.getJSONObject( i );
						// Notes whose key was in the last remembered server list are skipped, so a
						// note removed locally is not added back by the next sync.
						if( last.containsKey( LocalStore.recordKey( n ) ) == false )
							addNote( new Note( n.getString( "url" ), n.getString( "title" ), n.optString( "text" ), n.getInt( "cat" ) ) );
					}
					catch( JSONException e )
					{
						// A malformed entry is logged and skipped; the remaining entries still
						// load.
						Log.e( TAG, "syncOrCreateAndSync: " + e );
					}
				}
				// Remembered after the loop, so the next sync compares against this reply.
				LocalStore.rememberSynced( appCtx, Property.synced_notes, notes );
				// done is messaged through its own looper, so a main-thread Handler receives the
				// message on the main thread.
				if( done != null )
					done.sendEmptyMessage( 0 );
			}
		} ).start();
	}
}
