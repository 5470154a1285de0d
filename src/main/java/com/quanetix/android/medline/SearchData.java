package com.quanetix.android.medline;

/** A saved Medline search: its query as title, its url and, when it has one, its feed url. */
public class SearchData implements MedlineDBSavable
{
	private String title;
	private String url;
	private String feedUrl;

	public SearchData( String title, String url, String feedUrl )
	{
		this.title = title;
		this.url = url;
		this.feedUrl = feedUrl;
	}

	public String getUrl()
	{
		return url;
	}

	public String getTitle()
	{
		return title;
	}

	public int getCatCode()
	{
		return -1;
	}

	public String getFeedUrl()
	{
		return feedUrl;
	}
}
