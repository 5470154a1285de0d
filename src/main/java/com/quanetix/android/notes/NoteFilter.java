package com.quanetix.android.notes;

/** Shows the notes of one category; a null filter shows all. */
public class NoteFilter
{
	private int catCode;
	private String name;

	public NoteFilter( int catCode, String name )
	{
		this.catCode = catCode;
		this.name = name;
	}

	public int getCatCode()
	{
		return catCode;
	}

	public String getName()
	{
		return name;
	}
}
