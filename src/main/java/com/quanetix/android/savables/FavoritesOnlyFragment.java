/*
 * Shows FavoritesDB favorites for the current filter, tag and search text, with each item's tags
 * joined as its subtext. Changing the search or filter stores the new value and calls update(true)
 * to reload. The filter starts null and is taken from the sticky filter property on the first
 * load. A tap opens the favorite; a long press shows the options dialog and passes the choice,
 * with the pinned state, to SavedItemLists.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.utility.PropsLoader;

import java.util.List;

/**
 * The favorites page: FavoritesDB's favorites under the active filter, tag and search text. A long
 * press offers pin or unpin, edit tags and remove.
 */
public class FavoritesOnlyFragment extends SavedListFragment {

	private FavoritesFilterRecyclerAdapter.FilterType filter;
	/**
	 * Empty defaults match everything: getFavorites uses the tag only for the tag filter, and an
	 * empty search matches any non-null title.
	 */
	private String tag = "";
	private String searchString = "";

	public static FavoritesOnlyFragment newInstance() {
		return new FavoritesOnlyFragment();
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
		update(true);
	}

	public void setFilterType(FavoritesFilterRecyclerAdapter.FilterType filter, String tag) {
		this.filter = filter;
		this.tag = tag;
		update(true);
	}

	@Override
	List<?> loadItems(Activity activity) {
		// Taken only while the filter is null; later loads keep whatever setFilterType stored.
		if (filter == null)
			filter = PropsLoader.getProperties(activity).getFavoritesStickyFilter();
		return FavoritesDB.getInstance(activity).getFavorites(filter, tag, searchString);
	}

	@Override
	String getSubText(Object item) {
		return TextUtils.join(", ", ((FavMedRecord)item).getTags());
	}

	@Override
	void onItemClick(Object item) {
		SavedItemActivity.openSavable(getActivity(), ((FavMedRecord)item).getSavable());
	}

	@Override
	void onItemLongClick(Object item) {
		final FavMedRecord rec = (FavMedRecord)item;
		final Activity activity = getActivity();
		SavedItemActivity.showFavOptionsDialog(activity, rec, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The pinned state is read when the option is chosen, not when the dialog opened.
				getSavedItemLists().doFavListItemOption(activity, which, rec, rec.isPinned());
			}
		});
	}
}
