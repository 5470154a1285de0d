/*
 * The flashcard row of the home list; its name comes from the caller, and the name is all it
 * parcels.
 */
package com.quanetix.android.category;

import android.os.Parcel;

/** The home row for the flashcard decks. */
public class GraspCategory extends Category
{
	public GraspCategory( String name )
	{
		super( name );
	}

	public static final Creator<GraspCategory> CREATOR = new Creator<GraspCategory>()
	{
		public GraspCategory createFromParcel( Parcel in )
		{
			return new GraspCategory( in.readString() );
		}

		public GraspCategory[] newArray( int size )
		{
			return new GraspCategory[size];
		}
	};
}
