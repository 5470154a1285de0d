/*
 * A downloadable category row that carries its code and download status. It is clickable only when
 * status is 1 or 2, and it parcels these values after the name its parent writes.
 */
package com.quanetix.android.category;

import android.os.Parcel;

/** A category with its own database file; status 0 = not downloaded, 1 or 2 = downloaded. */
public class ContentCategory extends Category
{
	private int code;
	private int status;

	public ContentCategory( int code, String name, int status )
	{
		super( name );
		this.code = code;
		this.status = status;
	}

	public int getCatCode()
	{
		return code;
	}

	public int getStatus()
	{
		return status;
	}

	@Override
	public boolean getIsClickable()
	{
		return status == 1 || status == 2;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		super.writeToParcel( dest, flags );
		dest.writeInt( code );
		dest.writeInt( status );
	}

	public static final Creator<ContentCategory> CREATOR = new Creator<ContentCategory>()
	{
		public ContentCategory createFromParcel( Parcel in )
		{
			String name = in.readString();
			// code is read on its own line so the reads follow the written order: name, code, then
			// status.
			int code = in.readInt();
			return new ContentCategory( code, name, in.readInt() );
		}

		public ContentCategory[] newArray( int size )
		{
			return new ContentCategory[size];
		}
	};
}
