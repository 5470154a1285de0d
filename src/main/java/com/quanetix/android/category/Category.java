package com.quanetix.android.category;

import android.os.Parcel;
import android.os.Parcelable;

/** A row of the home list: a content category or one of the app's own lists. */
public abstract class Category implements Parcelable
{
	protected String name;

	protected Category( String name )
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public boolean getIsClickable()
	{
		return true;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeString( name );
	}
}
