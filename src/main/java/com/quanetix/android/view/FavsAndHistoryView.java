package com.quanetix.android.view;

/**
 * Callback keys and "view all" kinds of the favorites and history views.
 */
public class FavsAndHistoryView {

	public enum CallbackType {
		rec_click, view_all, medline_click, fav_popup_dialog, notes_popup_dialog
	}

	public enum ViewAllClickType {
		favorites, history, notes
	}
}
