/*
 * Shows a SearchView on a phone and turns its pick into a record screen. The view sends the picked
 * IndexEntry as msg.obj; the handler saves its name as a search term and opens the record through
 * IndexActivity.openRecord.
 */
package com.quanetix.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.search.SearchHistoryDB;
import com.quanetix.android.view.SearchView;

/**
 * Phone search: a pick saves the term and opens the entry's record (ExamActivity for an exam).
 */
public class SearchActivity extends UBActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.search_view_ll, null);
		SearchView searchView = new SearchView(this, ll, null, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				IndexEntry e = (IndexEntry) msg.obj;
				if (e != null) {
					// The picked entry's name is stored, not the text typed into the field.
					SearchHistoryDB.getInstance(SearchActivity.this).addSearchTerm(e.getName());
					// The category is looked up from the entry's code so the record is built for
					// the right database.
					IndexActivity.openRecord(SearchActivity.this, e,
							CategoriesDB.getCategoriesDB(SearchActivity.this).getCategory(SearchActivity.this, e.getCatCode()),
							RecordActivity.class);
				}
				return false;
			}
		}));
		setContentView(searchView);
	}
}
