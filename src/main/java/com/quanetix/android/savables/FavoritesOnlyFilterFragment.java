/*
 * Lists the favorites filter choices: the all and pinned FilterType values, then every stored tag
 * except PIN_TAG as a plain string. The active choice, taken from the filter name and tag that
 * newInstance puts in the arguments, shows the selected text. A tap on a tag string reports
 * FilterType.tag with that tag; a tap on a FilterType reports it with an empty tag.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.os.Bundle;

import com.quanetix.android.R;
import com.quanetix.android.record.FavoritesDB;

import java.util.ArrayList;
import java.util.List;

/**
 * The favorites filter overlay: all, pinned and one row per tag; a pick goes to
 * SavedItemLists.handleFilterSelection.
 */
public class FavoritesOnlyFilterFragment extends SavedListFragment {

	public static FavoritesOnlyFilterFragment newInstance(FavoritesFilterRecyclerAdapter.FilterType filter, String tag) {
		FavoritesOnlyFilterFragment frag = new FavoritesOnlyFilterFragment();
		Bundle bundle = new Bundle();
		// Stored by name, so getSubText compares item names against this string.
		bundle.putString("filter", filter.name());
		bundle.putString("tag", tag);
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	List<?> loadItems(Activity activity) {
		ArrayList<Object> items = new ArrayList<Object>();
		items.add(FavoritesFilterRecyclerAdapter.FilterType.all);
		items.add(FavoritesFilterRecyclerAdapter.FilterType.pinned);
		for (String tag : FavoritesDB.getInstance(activity).getAllTags()) {
			// Pinned already has its own row, so PIN_TAG is left out of the tag rows.
			if (!FavoritesDB.PIN_TAG.equals(tag))
				items.add(tag);
		}
		return items;
	}

	@Override
	String getText(Object item) {
		if (item == FavoritesFilterRecyclerAdapter.FilterType.all)
			return getString(R.string.all);
		if (item == FavoritesFilterRecyclerAdapter.FilterType.pinned)
			return getString(R.string.pinned);
		return (String)item;
	}

	@Override
	String getSubText(Object item) {
		String filter = getArguments().getString("filter");
		// A tag row needs both the stored filter tag and an equal tag; an enum row needs its name
		// to equal the stored filter, so pinned is marked only when the filter is "pinned".
		boolean active = (item instanceof String) ? (FavoritesFilterRecyclerAdapter.FilterType.tag.name().equals(filter) && item.equals(getArguments().getString("tag"))) : item.toString().equals(filter);
		return active ? getString(R.string.selected) : null;
	}

	@Override
	void onItemClick(Object item) {
		if (item instanceof String)
			getSavedItemLists().handleFilterSelection(FavoritesFilterRecyclerAdapter.FilterType.tag, (String)item);
		else
			getSavedItemLists().handleFilterSelection(item, "");
	}
}
