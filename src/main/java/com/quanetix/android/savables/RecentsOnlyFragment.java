/*
 * Recents page of the saved lists: loadItems fills the list from Record.getHistory, and a tap
 * opens that record through SavedItemActivity by its url and category code.
 */
package com.quanetix.android.savables;

import android.app.Activity;

import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.record.Record;

import java.util.List;

/**
 * The recent page: the records opened, newest first.
 */
public class RecentsOnlyFragment extends SavedListFragment {

	public static RecentsOnlyFragment newInstance() {
		return new RecentsOnlyFragment();
	}

	@Override
	List<?> loadItems(Activity activity) {
		return Record.getHistory(activity);
	}

	@Override
	void onItemClick(Object item) {
		SavedItemActivity.openRecord(getActivity(), ((Record)item).getUrl(), ((Record)item).getCatCode());
	}
}
