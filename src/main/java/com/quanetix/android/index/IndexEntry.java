package com.quanetix.android.index;

/** A row of a category's index: a name pointing at a record url. */
public class IndexEntry
{
	private String name;
	private String url;
	private int catCode;
	private String searchString;

	public IndexEntry( String name, String url, int catCode, String searchString )
	{
		this.name = name;
		this.url = url;
		this.catCode = catCode;
		this.searchString = searchString;
	}

	public String getName()
	{
		return name;
	}

	public String getUrl()
	{
		return url;
	}

	public int getCatCode()
	{
		return catCode;
	}

	public String getSearchString()
	{
		return searchString;
	}
}
