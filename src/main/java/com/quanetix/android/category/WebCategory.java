/*
 * A home row for a web resource, identified by resId and parcelled as the name, then resId.
 */
package com.quanetix.android.category;

import android.os.Parcel;

/** An imported category: a web resource shown under its resource ID. */
public class WebCategory extends Category
{
	private int resId;

	public WebCategory( String name, int resId )
	{
		super( name );
		this.resId = resId;
	}

	public int getResId()
	{
		return resId;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		super.writeToParcel( dest, flags );
		dest.writeInt( resId );
	}

	public static final Creator<WebCategory> CREATOR = new Creator<WebCategory>()
	{
		public WebCategory createFromParcel( Parcel in )
		{
			String name = in.readString();
			// name is read first because Category writes it before resId; reading them in any
			// other order would swap the values.
			return new WebCategory( name, in.readInt() );
		}

		public WebCategory[] newArray( int size )
		{
			return new WebCategory[size];
		}
	};
}
