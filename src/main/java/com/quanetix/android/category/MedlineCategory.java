/*
 * The Medline row of the home list; the public constructor takes its name from a string resource.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.os.Parcel;

import com.quanetix.android.R;

/** The home row for the Medline searches. */
public class MedlineCategory extends Category
{
	public MedlineCategory( Context ctx )
	{
		super( ctx.getString( R.string.cat_medline ) );
	}

	/**
	 * Restore path, so a parcelled name is kept instead of being resolved again.
	 */
	private MedlineCategory( String name )
	{
		super( name );
	}

	public static final Creator<MedlineCategory> CREATOR = new Creator<MedlineCategory>()
	{
		public MedlineCategory createFromParcel( Parcel in )
		{
			return new MedlineCategory( in.readString() );
		}

		public MedlineCategory[] newArray( int size )
		{
			return new MedlineCategory[size];
		}
	};
}
