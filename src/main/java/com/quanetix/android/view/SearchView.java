/*
 * Hosts the inflated ll and connects its search_et field to its search_lv list. Each edit of the
 * field, trimmed, reruns list. That method queries IndexActivity.queryIndex once for each
 * clickable ContentCategory in CategoriesDB and collects the matches in results. The ArrayAdapter
 * shows each match as its entry name over its category name. results and catNames are shared by
 * the adapter, the click listener and list.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.IndexActivity;
import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.IndexEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Search over the index entries of the downloaded categories, in the layout search_view_ll. A
 * pick sends its IndexEntry as msg.obj to the handler.
 */
public class SearchView extends FrameLayout {

	private final EditText searchET;
	/**
	 * The backing list of the adapter; cleared and refilled in place by list.
	 */
	private final ArrayList<IndexEntry> results = new ArrayList<IndexEntry>();
	/**
	 * Maps a cat code to the category name shown on a result's second line; refilled only for a
	 * non-empty query.
	 */
	private final HashMap<Integer, String> catNames = new HashMap<Integer, String>();
	private final ArrayAdapter<IndexEntry> adapter;

	/**
	 * unused: every caller passes null.
	 */
	public SearchView(final Activity act, LinearLayout ll, Handler unused, final Handler handler) {
		super(act);
		addView(ll);
		searchET = (EditText) ll.findViewById(R.id.search_et);
		ListView lv = (ListView) ll.findViewById(R.id.search_lv);
		// simple_list_item_2 has two text lines; getView fills text2 itself, because ArrayAdapter
		// writes only text1.
		adapter = new ArrayAdapter<IndexEntry>(act, android.R.layout.simple_list_item_2, android.R.id.text1, results) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				IndexEntry e = results.get(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(e.getName());
				((TextView) row.findViewById(android.R.id.text2)).setText(catNames.get(e.getCatCode()));
				return row;
			}
		};
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (handler != null) {
					handler.sendMessage(Message.obtain(handler, 0, results.get(position)));
				}
			}
		});
		searchET.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit; the trim means a field holding only spaces lists nothing.
				list(act, s.toString().trim());
			}
		});
	}

	private void list(Activity act, String text) {
		results.clear();
		// An empty query just clears the results, leaving catNames as it was.
		if (text.length() > 0) {
			catNames.clear();
			// Results are ordered first by category order and then by each category's index order.
			for (Category cat : CategoriesDB.getCategoriesDB(act).getCategories(act)) {
				if (cat instanceof ContentCategory) {
					ContentCategory cc = (ContentCategory) cat;
					if (cc.getIsClickable()) {
						catNames.put(cc.getCatCode(), cc.getName());
						results.addAll(IndexActivity.queryIndex(act, cc.getCatCode(), text));
					}
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Puts text in the search field, which lists its matches.
	 */
	public void search(String text) {
		// setText fires afterTextChanged, so a programmatic search takes the same path as typing.
		searchET.setText(text);
	}
}
