package com.quanetix.android.medline;

import android.content.Context;

import java.util.LinkedHashMap;

/** The user's Medline profile: saved searches and its change listeners. */
public class ForuProfile
{
	public interface ForuProfileChangedListener
	{
		void onForuProfileChanged( int what, int method );
	}

	private static ForuProfile instance;
	private final Context appCtx;
	private final LinkedHashMap<String,ForuProfileChangedListener> listeners =
		new LinkedHashMap<String,ForuProfileChangedListener>();

	private ForuProfile( Context appCtx )
	{
		this.appCtx = appCtx;
	}

	public static synchronized ForuProfile getInstance( Context ctx )
	{
		if( instance == null || instance.appCtx != ctx.getApplicationContext() )
			instance = new ForuProfile( ctx.getApplicationContext() );
		return instance;
	}

	/** Adds the listener under name, replacing an earlier one of that name. */
	public void addListener( String name, ForuProfileChangedListener listener )
	{
		listeners.put( name, listener );
	}

	/** The feed url of the saved search, or null when it has none. */
	public String getSavedSearchFeedUrl( Context ctx, SearchData searchData )
	{
		return searchData.getFeedUrl();
	}
}
