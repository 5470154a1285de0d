package com.quanetix.android.record;

/** Something that can be saved as a favorite. */
public interface Savable
{
	String getUrl();

	String getTitle();

	int getCatCode();
}
