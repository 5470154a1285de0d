package com.quanetix.android.savables;

/** The filters of the favorites list. */
public class FavoritesFilterRecyclerAdapter
{
	public enum FilterType { all, pinned, tag }
}
