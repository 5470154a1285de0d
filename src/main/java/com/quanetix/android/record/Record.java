/*
 * Represents one content record and carries it between screens as a Parcelable. createRecord opens
 * the category's own database file read-only and fills title, body and type from its recs table,
 * falling back to the url as title when the category, file or row is missing. addToHistory and
 * getHistory keep the recently viewed list in LocalStore's history table without bodies. Parcel
 * fields are written and read in one fixed order.
 */
package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.savables.SavedItem;
import com.quanetix.android.sync.LocalStore;

import java.io.File;
import java.util.ArrayList;

/** A record of a category database: url, title, body and type (2 = exam). */
public class Record implements Parcelable, Savable, SavedItem
{
	public static final String TAG = "UB_Record";

	private String url;
	private String title;
	private String body;
	private int type;
	private int catCode;
	private String searchString;

	public Record( String url, String title, String body, int type, int catCode )
	{
		this.url = url;
		this.title = title;
		this.body = body;
		this.type = type;
		this.catCode = catCode;
	}

	/** Reads the record at url from the database of cat; a record missing there keeps its url as title. */
	public static Record createRecord( Context ctx, String url, Category cat, String unused )
	{
		// Non-content categories and a null cat get code -1, which skips the file lookup.
		int catCode = (cat instanceof ContentCategory) ? ((ContentCategory)cat).getCatCode() : -1;
		Record rec = new Record( url, url, null, 0, catCode );
		// Each content category has its own database file in the data directory, named by its
		// code, for example 12.db.
		File f = new File( UBActivity.getDataDir( ctx ), catCode + ".db" );
		// Returns the placeholder record: title equal to url, null body, type 0.
		if( catCode == -1 || f.exists() == false )
			return rec;
		SQLiteDatabase db = SQLiteDatabase.openDatabase( f.getPath(), null, SQLiteDatabase.OPEN_READONLY );
		try
		{
			Cursor c = db.rawQuery( "SELECT title, body, type FROM recs WHERE url = ?", new String[] { url } );
			// Only the first matching row is used; with none, the placeholder values stay.
			if( c.moveToFirst() )
			{
				rec.title = c.getString( 0 );
				rec.body = c.getString( 1 );
				rec.type = c.getInt( 2 );
			}
			c.close();
		}
		catch( RuntimeException e )
		{
			// A failed query is logged and the placeholder returned; finally closes the database
			// in either case.
			Log.e( TAG, "createRecord " + url + ": " + e );
		}
		finally
		{
			db.close();
		}
		return rec;
	}

	/** Reads the record at url again from its category's database, as the saved lists keep no bodies. */
	public static Record createRecord( Context ctx, String url, int catCode )
	{
		// When getCategory returns null or a non-content category, the record comes back with code
		// -1 and its url as title.
		return createRecord( ctx, url, CategoriesDB.getCategoriesDB( ctx ).getCategory( ctx, catCode ), null );
	}

	public String getUrl()
	{
		return url;
	}

	public String getTitle()
	{
		return title;
	}

	public int getCatCode()
	{
		return catCode;
	}

	public String getBody()
	{
		return body;
	}

	public int getType( Context ctx )
	{
		return type;
	}

	public String getSearchString()
	{
		return searchString;
	}

	public void setSearchString( String searchString )
	{
		this.searchString = searchString;
	}

	/** Puts rec at the top of the recently viewed list. */
	public static void addToHistory( Context ctx, Record rec )
	{
		ContentValues cv = new ContentValues();
		cv.put( "url", rec.url );
		cv.put( "cat", rec.catCode );
		cv.put( "title", rec.title );
		cv.put( "type", rec.type );
		// On a conflicting row, replace deletes and reinserts, giving a new rowid, so a record
		// viewed again moves to the top of getHistory.
		LocalStore.db( ctx ).replace( "history", null, cv );
	}

	/** The recently viewed records, newest first, without their bodies. */
	public static ArrayList<Record> getHistory( Context ctx )
	{
		ArrayList<Record> recs = new ArrayList<Record>();
		// Each result has a null body; createRecord loads the full record.
		Cursor c = LocalStore.db( ctx ).query( "history", new String[] { "url", "title", "type", "cat" }, null, null,
			null, null, "rowid DESC" );
		while( c.moveToNext() )
			recs.add( new Record( c.getString( 0 ), c.getString( 1 ), null, c.getInt( 2 ), c.getInt( 3 ) ) );
		c.close();
		return recs;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		// The order here must match the reads in createFromParcel: url, title, body, type,
		// catCode, then searchString.
		dest.writeString( url );
		dest.writeString( title );
		dest.writeString( body );
		dest.writeInt( type );
		dest.writeInt( catCode );
		dest.writeString( searchString );
	}

	public static final Creator<Record> CREATOR = new Creator<Record>()
	{
		public Record createFromParcel( Parcel in )
		{
			// Java evaluates arguments left to right, so these reads follow the write order of
			// url, title, body, type and catCode.
			Record rec = new Record( in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt() );
			// searchString was written last and is not a constructor parameter, so it is read last
			// and set directly.
			rec.searchString = in.readString();
			return rec;
		}

		public Record[] newArray( int size )
		{
			return new Record[size];
		}
	};
}
