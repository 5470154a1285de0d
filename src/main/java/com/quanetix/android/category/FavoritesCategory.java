/*
 * The favorites row of the home list, named from a string resource.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;

import com.quanetix.android.R;

/** The home row for the saved favorites. */
public class FavoritesCategory extends Category
{
	public FavoritesCategory( Context ctx )
	{
		super( ctx.getString( R.string.favorites ) );
	}

	/**
	 * Used on restore, so the name comes back as parcelled instead of being looked up again from
	 * resources.
	 */
	private FavoritesCategory( String name )
	{
		super( name );
	}

	public static final Creator<FavoritesCategory> CREATOR = new Creator<FavoritesCategory>()
	{
		public FavoritesCategory createFromParcel( Parcel in )
		{
			return new FavoritesCategory( in.readString() );
		}

		public FavoritesCategory[] newArray( int size )
		{
			return new FavoritesCategory[size];
		}
	};
}
