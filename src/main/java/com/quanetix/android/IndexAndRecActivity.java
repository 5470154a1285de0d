/*
 * Shows a category's index in the left third of the screen and the picked record in a web view on
 * the right. The superclass onCreate reads the category extra and calls getContentView, which this
 * class overrides to build both panes; this onCreate then handles a record extra, taking its
 * category when none was given. Picks show in the pane, except exams, which open ExamActivity.
 */
package com.quanetix.android;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.record.Record;

/**
 * Tablet screen: a category's index beside a record. Opened with extra category, or with extra
 * record, whose category index is shown beside it.
 */
public class IndexAndRecActivity extends IndexActivity {

	private WebView recWV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Record rec = getIntent().getParcelableExtra(IntentExtraField.record.name());
		if (rec != null) {
			// When opened with only a record, its category code supplies the index shown beside
			// it.
			if (cat == null) {
				setCategory(CategoriesDB.getCategoriesDB(this).getCategory(this, rec.getCatCode()));
			}
			// A record without its body, as the history keeps them, is read again before showing.
			showRecord(rec.getBody() == null ? Record.createRecord(this, rec.getUrl(), cat, null) : rec);
		}
	}

	@Override
	protected View getContentView() {
		// Created here because the superclass onCreate calls getContentView before this class's
		// onCreate body runs, and showRecord needs the view.
		recWV = new WebView(this);
		LinearLayout ll = new LinearLayout(this);
		// Weights 1 and 2 give the index one third of the width and the record two thirds.
		ll.addView(indexLV, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		ll.addView(recWV, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
		return ll;
	}

	@Override
	protected void onEntryClick(IndexEntry e) {
		Record rec = Record.createRecord(this, e.getUrl(), cat, null);
		// Exams leave this screen for ExamActivity; other records stay in the right pane.
		if (rec.getType(this) == 2) {
			openRecord(this, e, cat, ExamActivity.class);
		} else {
			if (e.getSearchString() != null) {
				rec.setSearchString(e.getSearchString());
			}
			showRecord(rec);
		}
	}

	private void showRecord(Record rec) {
		Record.addToHistory(this, rec);
		setTitle(rec.getTitle());
		recWV.loadDataWithBaseURL(null, rec.getBody(), "text/html", "utf-8", null);
	}
}
