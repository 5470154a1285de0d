/*
 * Hosts the favorites, notes and recent lists of SavedItemLists in a pager and feeds them the
 * search text, filter clicks, back presses and the results of favorite and note syncs. The
 * saved_item_type extra, written by UBActivity.openFavoritesActivity as an enum name, picks the
 * starting page. The static helpers open a saved item's record on the right screen for the device
 * and build the favorite options dialog and its handler for the tablet mini view, where a chosen
 * option changes FavoritesDB and then refreshes the mini view.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quanetix.android.medline.TagDialogView;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.Savable;
import com.quanetix.android.savables.SavedItemLists;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.view.FavsAndHistoryMiniView;

import java.util.ArrayList;

/**
 * Hosts SavedItemLists (favorites, notes and recent pages) under a search field for the favorites
 * and a filter button; the "saved_item_type" extra names the page to open.
 */
public class SavedItemActivity extends UBActivity {

	/**
	 * The names are passed as strings in the saved_item_type extra; valueOf throws
	 * IllegalArgumentException for a name not listed here.
	 */
	public enum SavedItemType { favorites, notes, recent }

	private SavedItemLists savedItemLists;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saved_items_ll);
		savedItemLists = new SavedItemLists(this, true);
		// The pager goes into the saved_lists_fl container of the inflated layout, so
		// setContentView must come first.
		savedItemLists.addViewPagerToContainer((ViewGroup)findViewById(R.id.saved_lists_fl));
		String typeName = getIntent().getStringExtra("saved_item_type");
		// With no extra the favorites page is shown.
		savedItemLists.setCurItem((typeName != null) ? SavedItemType.valueOf(typeName) : SavedItemType.favorites);

		((EditText)findViewById(R.id.search_et)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			public void afterTextChanged(Editable s) {
				// Every change to the field is passed on as a new search, so typing one letter
				// triggers one search.
				savedItemLists.onSearched(s.toString());
			}
		});
		findViewById(R.id.filter_b).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				savedItemLists.onFilterClick();
			}
		});
		// The lists are refreshed when the favorites sync reports back, whatever the message says.
		SyncFavorites.getSyncFavorites(this).sync(false, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				savedItemLists.notifyFavoritesChanged();
				return false;
			}
		}));
		// Same for notes: each message from the notes sync refreshes the notes list.
		NotesDB.getInstance(this).syncOrCreateAndSync(this, new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				savedItemLists.notifyNotesChanged();
				return false;
			}
		}));
	}

	public SavedItemLists getSavedItemLists() {
		return savedItemLists;
	}

	@Override
	public void onBackPressed() {
		// The lists get the first chance to step back; only when they report nothing to go back to
		// does the screen close.
		if (!savedItemLists.goBack())
			super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any screen opened from here for a result refreshes the recent list on return, since
		// viewing a record adds it to the history.
		savedItemLists.refreshRecents();
	}

	/**
	 * Opens the record at url of category catCode: ExamActivity for an exam, else the record screen
	 * of this device.
	 */
	public static void openRecord(Activity act, String url, int catCode) {
		Record rec = Record.createRecord(act, url, catCode);
		// Exams (type 2) always open ExamActivity; on a tablet other records open in the
		// index-and-record screen, on a phone in RecordActivity.
		Intent i = new Intent(act, (rec.getType(act) == 2) ? ExamActivity.class : (getTabMode() ? IndexAndRecActivity.class : RecordActivity.class));
		i.putExtra(IntentExtraField.record.name(), rec);
		act.startActivityForResult(i, 0);
	}

	public static void openSavable(Activity act, Savable savable) {
		// A null savable opens nothing.
		if (savable != null)
			openRecord(act, savable.getUrl(), savable.getCatCode());
	}

	/**
	 * The options of a favorite, in the order SavedItemLists.doFavListItemOption numbers them:
	 * pin or unpin, edit tags, remove.
	 */
	public static void showFavOptionsDialog(Activity act, FavMedRecord rec, DialogInterface.OnClickListener listener) {
		// The first option's label depends on the pin state, so index 0 means pin or unpin
		// accordingly.
		String[] options = { act.getString(rec.isPinned() ? R.string.unpin : R.string.pin), act.getString(R.string.edit_tags), act.getString(R.string.remove) };
		new AlertDialog.Builder(act).setTitle(rec.getTitle()).setItems(options, listener).show();
	}

	/**
	 * For the tablet mini view: msg.obj is the FavMedRecord whose options are shown; the mini view
	 * is refreshed after the chosen change.
	 */
	public static Handler getFavPopupDialogHandler(final Activity act, final FavsAndHistoryMiniView miniView, Object unused) {
		// Rebuilds the mini view, so it shows the favorite's new tags or its removal.
		final Handler refreshHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				miniView.initialize(act, null);
				return false;
			}
		});
		return new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				final FavMedRecord rec = (FavMedRecord)msg.obj;
				// A message without a record is ignored.
				if (rec == null)
					return false;
				showFavOptionsDialog(act, rec, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FavoritesDB db = FavoritesDB.getInstance(act);
						Savable savable = rec.getSavable();
						ArrayList<String> pinTag = new ArrayList<String>();
						pinTag.add(FavoritesDB.PIN_TAG);
						// Option 0 toggles the pin tag: removed when pinned, added when not.
						if (which == 0 && rec.isPinned())
							db.removeRecFromSpecificTags(savable, pinTag, true);
						else if (which == 0)
							db.addTagsToDB(savable, pinTag, true);
						else if (which == 1) {
							new TagDialogView(act, rec).show(act, refreshHandler);
							// The tag dialog gets refreshHandler itself, so this returns without
							// refreshing now.
							return;
						} else {
							db.removeSavable(savable);
							// Removing deletes the saved item and all of its tags, including the
							// pin tag.
							db.removeRecFromAllTags(savable);
						}
						refreshHandler.sendEmptyMessage(0);
					}
				});
				return false;
			}
		});
	}
}
