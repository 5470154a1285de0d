/*
 * The notes row of the home list, named from a string resource when built with a Context.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;

import com.quanetix.android.R;

/** The home row for the saved notes. */
public class NotesCategory extends Category
{
	public NotesCategory( Context ctx )
	{
		super( ctx.getString( R.string.medl_notes ) );
	}

	/**
	 * Restore path used by CREATOR; it keeps the name read from the parcel.
	 */
	private NotesCategory( String name )
	{
		super( name );
	}

	public static final Creator<NotesCategory> CREATOR = new Creator<NotesCategory>()
	{
		public NotesCategory createFromParcel( Parcel in )
		{
			return new NotesCategory( in.readString() );
		}

		public NotesCategory[] newArray( int size )
		{
			return new NotesCategory[size];
		}
	};
}
