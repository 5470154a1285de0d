/*
 * Holds a note's url, title, text and category code, set once in the constructor and read by
 * NotesDB, which stores them and rebuilds Notes from its rows.
 */
package com.quanetix.android.notes;

import com.quanetix.android.savables.SavedItem;

/** A user's note on a record. */
public class Note implements SavedItem
{
	private String url;
	private String title;
	private String text;
	private int catCode;

	public Note( String url, String title, String text, int catCode )
	{
		this.url = url;
		this.title = title;
		this.text = text;
		this.catCode = catCode;
	}

	public String getUrl()
	{
		return url;
	}

	public String getTitle()
	{
		return title;
	}

	public String getText()
	{
		return text;
	}

	public int getCatCode()
	{
		return catCode;
	}
}
