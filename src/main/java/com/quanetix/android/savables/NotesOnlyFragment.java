package com.quanetix.android.savables;

import android.app.Activity;

import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;

import java.util.List;

/**
 * The notes page: NotesDB's notes of the filter's category, all of them when there is no filter or
 * it is the "all" filter. A long press asks to remove the note.
 */
public class NotesOnlyFragment extends SavedListFragment {

	private NoteFilter filter;

	public static NotesOnlyFragment newInstance() {
		return new NotesOnlyFragment();
	}

	public void setFilterType(NoteFilter filter) {
		this.filter = filter;
		update(true);
	}

	@Override
	List<?> loadItems(Activity activity) {
		boolean all = (filter == null) || (filter.getCatCode() == NotesOnlyFilterFragment.ALL_CATS);
		return NotesDB.getInstance(activity).getNotes(all ? null : filter);
	}

	@Override
	String getSubText(Object item) {
		return ((Note)item).getText();
	}

	@Override
	void onItemClick(Object item) {
		SavedItemActivity.openRecord(getActivity(), ((Note)item).getUrl(), ((Note)item).getCatCode());
	}

	@Override
	void onItemLongClick(Object item) {
		getSavedItemLists().longClickNotes(getActivity(), (Note)item);
	}
}
