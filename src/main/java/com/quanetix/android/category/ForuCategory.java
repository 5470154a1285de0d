/*
 * A home row for one of the two forum lists, parcelled as its name followed by the ordinal of its
 * type.
 */
package com.quanetix.android.category;

import android.os.Parcel;

/** The home row for the journals or the general forum. */
public class ForuCategory extends Category
{
	public enum ForuType { foru_journals, foru_general }

	private ForuType foruType;

	public ForuCategory( String name, ForuType foruType )
	{
		super( name );
		this.foruType = foruType;
	}

	public ForuType getForuType()
	{
		return foruType;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		super.writeToParcel( dest, flags );
		dest.writeInt( foruType.ordinal() );
	}

	public static final Creator<ForuCategory> CREATOR = new Creator<ForuCategory>()
	{
		public ForuCategory createFromParcel( Parcel in )
		{
			String name = in.readString();
			// The ordinal is looked up in values(), so reordering ForuType changes which type a
			// parcel restores to.
			return new ForuCategory( name, ForuType.values()[in.readInt()] );
		}

		public ForuCategory[] newArray( int size )
		{
			return new ForuCategory[size];
		}
	};
}
