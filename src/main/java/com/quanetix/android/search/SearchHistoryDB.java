/*
 * Stores and lists search terms in LocalStore's search_terms table, through one instance per
 * application context.
 */
package com.quanetix.android.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quanetix.android.sync.LocalStore;

import java.util.ArrayList;

/** The terms the user searched for. */
public class SearchHistoryDB
{
	private static SearchHistoryDB instance;
	private final Context appCtx;

	private SearchHistoryDB( Context appCtx )
	{
		this.appCtx = appCtx;
	}

	public static synchronized SearchHistoryDB getInstance( Context ctx )
	{
		if( instance == null || instance.appCtx != ctx.getApplicationContext() )
			instance = new SearchHistoryDB( ctx.getApplicationContext() );
		return instance;
	}

	public void addSearchTerm( String term )
	{
		ContentValues cv = new ContentValues();
		cv.put( "term", term );
		// The term is the table's primary key, so replace deletes a row holding the same term and
		// inserts it again; the repeated term gets a new, higher rowid.
		LocalStore.db( appCtx ).replace( "search_terms", null, cv );
	}

	/** The terms, newest first. */
	public ArrayList<String> getTerms()
	{
		ArrayList<String> terms = new ArrayList<String>();
		// Ordering by rowid DESC relies on that new rowid, so a term searched again moves back to
		// the front.
		Cursor c = LocalStore.db( appCtx ).query( "search_terms", new String[] { "term" }, null, null, null, null, "rowid DESC" );
		while( c.moveToNext() )
			terms.add( c.getString( 0 ) );
		c.close();
		return terms;
	}
}
