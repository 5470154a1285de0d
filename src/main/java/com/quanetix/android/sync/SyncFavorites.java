package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** Brings the key's favorites and their tags from the server into FavoritesDB. */
public class SyncFavorites
{
	public static final String TAG = "UB_SyncFavorites";

	private static SyncFavorites instance;
	private final Context appCtx;

	private SyncFavorites( Context appCtx )
	{
		this.appCtx = appCtx;
	}

	public static synchronized SyncFavorites getSyncFavorites( Context ctx )
	{
		if( instance == null || instance.appCtx != ctx.getApplicationContext() )
			instance = new SyncFavorites( ctx.getApplicationContext() );
		return instance;
	}

	/** Syncs in a thread, then sends handler an empty message (arg1 = 1 when the server failed); the flag is kept for the callers. */
	public void sync( boolean unused, final Handler handler )
	{
		new Thread( new Runnable()
		{
			public void run()
			{
				JSONObject answer = LocalStore.fetch( appCtx, "favorites" );
				JSONArray favs = answer == null ? null : answer.optJSONArray( "favorites" );
				FavoritesDB db = FavoritesDB.getInstance( appCtx );
				for( int i = 0; favs != null && i < favs.length(); i++ )
				{
					try
					{
						JSONObject f = favs.getJSONObject( i );
						ArrayList<String> tags = new ArrayList<String>();
						JSONArray t = f.optJSONArray( "tags" );
						for( int j = 0; t != null && j < t.length(); j++ )
							tags.add( t.getString( j ) );
						db.addSavable( new Record( f.getString( "url" ), f.getString( "title" ), null, 0, f.getInt( "cat" ) ), tags );
					}
					catch( JSONException e )
					{
						Log.e( TAG, "sync: " + e );
					}
				}
				if( handler != null )
					handler.sendMessage( handler.obtainMessage( 0, answer == null ? 1 : 0, 0 ) );
			}
		} ).start();
	}
}
