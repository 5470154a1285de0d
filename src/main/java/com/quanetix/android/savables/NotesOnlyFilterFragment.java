/*
 * Lists note filters: an all row, then one row per category code found among the stored notes,
 * named by CategoriesDB or by the code itself when the category is unknown. Rows follow the notes'
 * newest-first order, so a category appears where its newest note falls. The selected code is kept
 * in the arguments, and the matching row shows the selected text. A tap hands the NoteFilter
 * itself to SavedItemLists.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.os.Bundle;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;

import java.util.ArrayList;
import java.util.List;

/**
 * The notes filter overlay: all, then one row per category that has notes; a pick goes to
 * SavedItemLists.handleFilterSelection as a NoteFilter (catCode ALL_CATS for all).
 */
public class NotesOnlyFilterFragment extends SavedListFragment {

	/**
	 * Also stored when no filter is active, so a null filter and the all row match.
	 */
	static final int ALL_CATS = -1;

	public static NotesOnlyFilterFragment newInstance(NoteFilter filter) {
		NotesOnlyFilterFragment frag = new NotesOnlyFilterFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("cat_code", (filter != null) ? filter.getCatCode() : ALL_CATS);
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	List<?> loadItems(Activity activity) {
		ArrayList<NoteFilter> filters = new ArrayList<NoteFilter>();
		filters.add(new NoteFilter(ALL_CATS, getString(R.string.all)));
		ArrayList<Integer> catCodes = new ArrayList<Integer>();
		for (Note note : NotesDB.getInstance(activity).getNotes(null)) {
			// Skips categories already listed; a category with five notes still gives one row.
			if (catCodes.contains(note.getCatCode()))
				continue;
			catCodes.add(note.getCatCode());
			Category cat = CategoriesDB.getCategoriesDB(activity).getCategory(activity, note.getCatCode());
			// Unknown categories fall back to the number itself: code 7 shows as "7".
			filters.add(new NoteFilter(note.getCatCode(), (cat != null) ? cat.getName() : String.valueOf(note.getCatCode())));
		}
		return filters;
	}

	@Override
	String getText(Object item) {
		return ((NoteFilter)item).getName();
	}

	@Override
	String getSubText(Object item) {
		// With no active filter the stored code is ALL_CATS, so the all row is the one marked.
		return (((NoteFilter)item).getCatCode() == getArguments().getInt("cat_code")) ? getString(R.string.selected) : null;
	}

	@Override
	void onItemClick(Object item) {
		// The tag argument is null because the NoteFilter already carries the category.
		getSavedItemLists().handleFilterSelection(item, null);
	}
}
