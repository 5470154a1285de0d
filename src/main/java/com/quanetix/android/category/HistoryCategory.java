/*
 * The recent-records row, named from a string resource and restored from the name it parcelled.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;

import com.quanetix.android.R;

/** The home row for the recently viewed records. */
public class HistoryCategory extends Category
{
	public HistoryCategory( Context ctx )
	{
		super( ctx.getString( R.string.recent ) );
	}

	/**
	 * Restore path: keeps the parcelled name rather than reading the resource again.
	 */
	private HistoryCategory( String name )
	{
		super( name );
	}

	public static final Creator<HistoryCategory> CREATOR = new Creator<HistoryCategory>()
	{
		public HistoryCategory createFromParcel( Parcel in )
		{
			return new HistoryCategory( in.readString() );
		}

		public HistoryCategory[] newArray( int size )
		{
			return new HistoryCategory[size];
		}
	};
}
