package com.quanetix.android.savables;

/** An entry of the saved lists: a favorite, a note or a recent record. */
public interface SavedItem
{
	String getTitle();
}
