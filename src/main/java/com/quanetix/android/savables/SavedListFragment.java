/*
 * Base for the saved-list pages: a subclass supplies loadItems and may override getText,
 * getSubText and the click hooks, while this class builds the ListView and its two-line adapter in
 * onCreateView. update reloads the rows by clearing the adapter and adding what loadItems returns.
 * It does nothing until the view exists and the fragment is attached, so a reload asked for
 * earlier takes effect through the update(false) at the end of onCreateView. Clicks and long
 * clicks map the row position back to the adapter's item and pass it to the hooks.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.R;
import com.quanetix.android.SavedItemActivity;

import java.util.List;

/**
 * A list of the saved pages and filter overlays: each row shows getText and, when there is one,
 * getSubText of its item.
 */
abstract class SavedListFragment extends Fragment {

	private ArrayAdapter<Object> adapter;
	private ListView listView;

	abstract List<?> loadItems(Activity activity);

	String getText(Object item) {
		return (item instanceof SavedItem) ? ((SavedItem)item).getTitle() : String.valueOf(item);
	}

	String getSubText(Object item) {
		return null;
	}

	void onItemClick(Object item) {
	}

	void onItemLongClick(Object item) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.saved_list_fl, container, false);
		listView = (ListView)view.findViewById(R.id.list_lv);
		listView.setEmptyView(view.findViewById(R.id.empty_tv));
		// ArrayAdapter fills text1 from the item's toString; getView then overwrites it with
		// getText, so a SavedItem shows its title.
		adapter = new ArrayAdapter<Object>(inflater.getContext(), android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				Object item = getItem(position);
				((TextView)row.findViewById(android.R.id.text1)).setText(getText(item));
				String subText = getSubText(item);
				TextView subTV = (TextView)row.findViewById(android.R.id.text2);
				subTV.setText(subText);
				// Hiding text2 when getSubText gives null or an empty string keeps rows without a
				// subtitle, such as those of the recent page, from showing a blank second line.
				subTV.setVisibility(TextUtils.isEmpty(subText) ? View.GONE : View.VISIBLE);
				return row;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				SavedListFragment.this.onItemClick(adapter.getItem(position));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				SavedListFragment.this.onItemLongClick(adapter.getItem(position));
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});
		update(false);
		return view;
	}

	/**
	 * Reloads the list; scrollToTop moves it back to its first row.
	 */
	public void update(boolean scrollToTop) {
		if (adapter == null || getActivity() == null)
			return;
		// With notify-on-change off, clear and addAll don't each redraw the list; the one
		// notifyDataSetChanged after them redraws it once.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		adapter.addAll(loadItems(getActivity()));
		adapter.notifyDataSetChanged();
		if (scrollToTop)
			listView.setSelection(0);
	}

	public void notifyRecyclerViewDataChanged() {
		update(false);
	}

	SavedItemLists getSavedItemLists() {
		return ((SavedItemActivity)getActivity()).getSavedItemLists();
	}
}
