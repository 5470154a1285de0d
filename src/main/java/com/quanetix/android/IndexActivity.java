/*
 * Lists the entries of one downloaded category database and opens the record the user picks.
 * onCreate builds the ListView and its click listener first, then setCategory fills the entries
 * list and an adapter of their names in the same order, so a list position indexes entries
 * directly. queryIndex reads the idx table of the category's .db file read-only, and openRecord
 * wraps an entry in a Record and routes exams to ExamActivity. openIndexIfNew is the static way in
 * for other screens and picks the tablet subclass when tab mode is on.
 */
package com.quanetix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.record.Record;

import java.io.File;
import java.util.ArrayList;

/**
 * The index of one category (extra category); a pick opens its record.
 */
public class IndexActivity extends UBActivity {

	protected Category cat = null;
	/**
	 * Stays -1 until a ContentCategory is set; openIndexIfNew compares it with the requested code
	 * to avoid opening the same index twice.
	 */
	protected int catCode = -1;
	protected ListView indexLV;
	/**
	 * Cleared and refilled by setCategory; the click listener reads it by list position.
	 */
	protected final ArrayList<IndexEntry> entries = new ArrayList<IndexEntry>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before setCategory, which sets its adapter, and before getContentView, which
		// returns it or adds it to the tablet layout.
		indexLV = new ListView(this);
		indexLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is valid for entries because the adapter's names are built from
				// entries in the same order.
				onEntryClick(entries.get(position));
			}
		});
		setCategory(getIntent().getParcelableExtra(IntentExtraField.category.name()));
		// getContentView is the hook the tablet subclass overrides to put a record pane beside the
		// list.
		setContentView(getContentView());
	}

	protected View getContentView() {
		return indexLV;
	}

	protected void setCategory(Category category) {
		cat = category;
		entries.clear();
		// A null category or one that is not a ContentCategory leaves the list empty and keeps the
		// previous catCode and title.
		if (cat instanceof ContentCategory) {
			catCode = ((ContentCategory) cat).getCatCode();
			setTitle(cat.getName());
			entries.addAll(queryIndex(this, catCode, null));
		}
		ArrayList<String> names = new ArrayList<String>();
		for (IndexEntry e : entries) {
			names.add(e.getName());
		}
		// A new adapter is built on each call, so a second setCategory replaces the shown names.
		indexLV.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	protected void onEntryClick(IndexEntry e) {
		openRecord(this, e, cat, RecordActivity.class);
	}

	/**
	 * The idx entries of a downloaded category database, all of them when nameLike is null,
	 * else those whose name contains it.
	 */
	public static ArrayList<IndexEntry> queryIndex(Context ctx, int catCode, String nameLike) {
		ArrayList<IndexEntry> result = new ArrayList<IndexEntry>();
		// For catCode 7 this is <filesDir>/ub/data/7.db.
		File f = new File(getDataDir(ctx) + "/" + catCode + ".db");
		// A category that has not been downloaded yields an empty list rather than an error.
		if (!f.exists()) {
			return result;
		}
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
			// Without a term the rows come in table order; with one, the term is passed as a bind
			// argument wrapped in % so any name containing it matches, sorted by name.
			c = nameLike == null ? db.rawQuery("SELECT name, url, search FROM idx", null)
					: db.rawQuery("SELECT name, url, search FROM idx WHERE name LIKE ? ORDER BY name",
							new String[] { "%" + nameLike + "%" });
			while (c.moveToNext()) {
				// Columns are read by position: name, url, then search, which becomes the entry's
				// search string.
				result.add(new IndexEntry(c.getString(0), c.getString(1), catCode, c.getString(2)));
			}
		} catch (Exception ex) {
			// Any failure is only logged, and the rows read before it are still returned.
			Log.e("ub-index", "queryIndex " + catCode + ": " + ex);
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return result;
	}

	/**
	 * Builds the entry's record and opens it: ExamActivity for an exam (type 2), else recClass.
	 */
	static void openRecord(Activity act, IndexEntry e, Category cat, Class<?> recClass) {
		Record rec = Record.createRecord(act, e.getUrl(), cat, null);
		if (e.getSearchString() != null) {
			rec.setSearchString(e.getSearchString());
		}
		Intent intent = new Intent();
		intent.putExtra(IntentExtraField.record.name(), rec);
		// Type 2 marks an exam, which always gets ExamActivity whatever recClass was passed.
		if (rec.getType(act) == 2) {
			intent.setClass(act, ExamActivity.class);
			// Tells ExamActivity to resolve the body's links against the record's url.
			intent.putExtra(IntentExtraField.exam_link.name(), IntentExtraField.url);
		} else {
			intent.setClass(act, recClass);
		}
		act.startActivityForResult(intent, 0);
	}

	/**
	 * Opens the index of catCode (cat when given) unless act already shows it. The last two
	 * arguments are not used.
	 */
	public static void openIndexIfNew(Activity act, Category cat, int catCode, int unusedPosition, boolean unusedFlag) {
		// Only an IndexActivity already showing the same code is skipped; any other screen opens a
		// new index.
		if (act instanceof IndexActivity && ((IndexActivity) act).catCode == catCode) {
			return;
		}
		if (cat == null) {
			// Looks the category up by code when the caller did not pass one; if that also fails
			// nothing is opened.
			cat = CategoriesDB.getCategoriesDB(act).getCategory(act, catCode);
		}
		if (cat == null) {
			return;
		}
		Intent intent = new Intent();
		// Tab mode opens the combined index-and-record screen instead of the plain list.
		intent.setClass(act, getTabMode() ? IndexAndRecActivity.class : IndexActivity.class);
		intent.putExtra(IntentExtraField.category.name(), cat);
		act.startActivityForResult(intent, 0);
	}
}
