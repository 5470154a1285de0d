/*
 * Fills a single vertical LinearLayout, placed in the given container, with up to three sections:
 * favorites from FavoritesDB, notes from NotesDB when UBActivity.hasNotesResource is true, and
 * history from Record.getHistory. Each section has a header whose "view all" link sends its
 * ViewAllClickType, followed by at most MAX_ROWS rows; a row click sends a Record built from the
 * item's url and cat code. Every event goes through send, which looks up a Handler in the
 * callbacks map by CallbackType. initialize can be called again and rebuilds everything from the
 * current data.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.Savable;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter.FilterType;
import com.quanetix.android.view.FavsAndHistoryView.CallbackType;
import com.quanetix.android.view.FavsAndHistoryView.ViewAllClickType;

import java.util.ArrayList;
import java.util.Map;

/**
 * The tablet home's short lists of favorites, notes (when the app has them) and recent records,
 * each with a "view all" link. A long press on a favorite or a note offers its options.
 */
public class FavsAndHistoryMiniView {

	/**
	 * Caps each section; with eight favorites, only the first five are shown.
	 */
	private static final int MAX_ROWS = 5;

	/**
	 * A CallbackType that has no entry here maps to null, and its events are dropped.
	 */
	private final Map<CallbackType, Handler> callbacks;
	private final LinearLayout ll;

	public FavsAndHistoryMiniView(Activity act, ViewGroup container, Map<CallbackType, Handler> callbacks) {
		this.callbacks = callbacks;
		ll = new LinearLayout(act);
		ll.setOrientation(LinearLayout.VERTICAL);
		// With a null container the layout is still filled but shown nowhere.
		if (container != null) {
			container.removeAllViews();
			container.addView(ll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * unused: every caller passes null.
	 */
	public void initialize(Activity act, Handler unused) {
		// Delegates with the flag false.
		initialize(act, unused, false);
	}

	/**
	 * Rebuilds both lists from FavoritesDB and the history. unused and unusedFlag: see callers.
	 */
	public void initialize(final Activity act, Handler unused, boolean unusedFlag) {
		// Clears the old rows first so that repeated calls don't stack duplicate sections.
		ll.removeAllViews();
		addHeader(act, R.string.mini_favorites, ViewAllClickType.favorites);
		ArrayList<FavMedRecord> favs = FavoritesDB.getInstance(act).getFavorites(FilterType.all, null, null);
		for (int i = 0; i < favs.size() && i < MAX_ROWS; i++) {
			final FavMedRecord fav = favs.get(i);
			final Savable s = fav.getSavable();
			addRow(act, s.getTitle(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					send(CallbackType.rec_click, Record.createRecord(act, s.getUrl(), s.getCatCode()));
				}
			}, CallbackType.fav_popup_dialog, fav);
		}
		// The empty placeholder row has neither a click nor a long press; the notes section has no
		// placeholder.
		if (favs.size() == 0) {
			addRow(act, act.getString(R.string.mini_empty), null, null, null);
		}
		if (UBActivity.hasNotesResource(act)) {
			addHeader(act, R.string.medl_notes, ViewAllClickType.notes);
			ArrayList<Note> notes = NotesDB.getInstance(act).getNotes(null);
			for (int i = 0; i < notes.size() && i < MAX_ROWS; i++) {
				final Note note = notes.get(i);
				addRow(act, note.getTitle(), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						send(CallbackType.rec_click, Record.createRecord(act, note.getUrl(), note.getCatCode()));
					}
				}, CallbackType.notes_popup_dialog, note);
			}
		}
		addHeader(act, R.string.mini_recent, ViewAllClickType.history);
		ArrayList<Record> recs = Record.getHistory(act);
		for (int i = 0; i < recs.size() && i < MAX_ROWS; i++) {
			final Record rec = recs.get(i);
			addRow(act, rec.getTitle(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					send(CallbackType.rec_click, Record.createRecord(act, rec.getUrl(), rec.getCatCode()));
				}
			}, null, null);
		}
		if (recs.size() == 0) {
			addRow(act, act.getString(R.string.mini_empty), null, null, null);
		}
	}

	/**
	 * Drops the event when no handler is registered for the type or when obj is null.
	 */
	private void send(CallbackType type, Object obj) {
		Handler h = callbacks.get(type);
		if (h != null && obj != null) {
			h.sendMessage(Message.obtain(h, 0, obj));
		}
	}

	private void addHeader(Activity act, int titleRes, final ViewAllClickType viewAllType) {
		LinearLayout header = new LinearLayout(act);
		// setPadding takes pixels, not dp.
		header.setPadding(16, 24, 16, 8);
		TextView title = new TextView(act);
		title.setText(titleRes);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		// Width 0 with weight 1 lets the title take the free width and pushes "view all" to the
		// right end.
		header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		TextView viewAll = new TextView(act);
		viewAll.setText(R.string.view_all);
		viewAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send(CallbackType.view_all, viewAllType);
			}
		});
		header.addView(viewAll);
		ll.addView(header);
	}

	/** A row; a long press sends longPressObj to the longPress callback when both are given. */
	private void addRow(Activity act, String text, View.OnClickListener listener, final CallbackType longPress,
			final Object longPressObj) {
		TextView tv = new TextView(act);
		tv.setText(text);
		tv.setPadding(16, 12, 16, 12);
		tv.setOnClickListener(listener);
		// Without a long-press type no listener is set; with a type but a null object, send drops
		// the event.
		if (longPress != null) {
			tv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					send(longPress, longPressObj);
					// Returning true consumes the long press, so no click follows it.
					return true;
				}
			});
		}
		ll.addView(tv);
	}
}
