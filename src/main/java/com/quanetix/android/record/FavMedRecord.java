/*
 * Pairs a saved Savable with the tag names FavoritesDB read for it; pinning is not separate state
 * but the presence of FavoritesDB.PIN_TAG in that list.
 */
package com.quanetix.android.record;

import com.quanetix.android.savables.SavedItem;

import java.util.ArrayList;

/** A favorite with its tags; the tag "pin" pins it. */
public class FavMedRecord implements SavedItem
{
	private Savable savable;
	private ArrayList<String> tags;

	public FavMedRecord( Savable savable, ArrayList<String> tags )
	{
		this.savable = savable;
		this.tags = tags;
	}

	public Savable getSavable()
	{
		return savable;
	}

	public ArrayList<String> getTags()
	{
		return tags;
	}

	public boolean isPinned()
	{
		return tags.contains( FavoritesDB.PIN_TAG );
	}

	public String getTitle()
	{
		return savable.getTitle();
	}
}
