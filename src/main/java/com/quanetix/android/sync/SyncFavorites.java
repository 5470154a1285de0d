/*
 * Merges the server's favorites into FavoritesDB on a background thread. It fetches the list,
 * checks each entry against the list kept from the previous sync and against the favorites now on
 * the device, then keeps the fetched list as the new reference and messages the handler. A
 * favorite is added only when the previous list lacked it, so one removed on the device after a
 * sync stays removed. Only tags that the previous list did not hold for that favorite are added.
 */
package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.savables.FavoritesFilterRecyclerAdapter.FilterType;
import com.quanetix.android.utility.PropsLoader.Property;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/** Brings the key's favorites and their tags that are new since the last server list into FavoritesDB. */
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
				HashMap<String,JSONObject> last = LocalStore.lastSynced( appCtx, Property.synced_favorites );
				FavoritesDB db = FavoritesDB.getInstance( appCtx );
				HashSet<String> saved = new HashSet<String>();
				for( FavMedRecord fav : db.getFavorites( FilterType.all, null, null ) )
					saved.add( LocalStore.recordKey( fav.getSavable().getUrl(), fav.getSavable().getCatCode() ) );
				for( int i = 0; favs != null && i < favs.length(); i++ )
				{
					try
					{
						JSONObject f = favs.getJSONObject( i );
						String key = LocalStore.recordKey( f );
						ArrayList<String> tags = tags( f );
						// Example: previous tags [a, b] and server tags [b, c] leave [c]; a
						// favorite absent from the previous list keeps all its tags, since
						// tags(null) is empty.
						tags.removeAll( tags( last.get( key ) ) );
						Record rec = new Record( f.getString( "url" ), f.getString( "title" ), null, 0, f.getInt( "cat" ) );
						// A favorite the previous list already had gets its new tags only while it
						// is still saved on the device.
						if( last.containsKey( key ) == false )
							db.addSavable( rec, tags );
						else if( saved.contains( key ) )
							db.addTagsToDB( rec, tags, false );
					}
					catch( JSONException e )
					{
						Log.e( TAG, "sync: " + e );
					}
				}
				// favs is null when the fetch failed or the answer had no favorites array;
				// rememberSynced then keeps the previous list.
				LocalStore.rememberSynced( appCtx, Property.synced_favorites, favs );
				if( handler != null )
					handler.sendMessage( handler.obtainMessage( 0, answer == null ? 1 : 0, 0 ) );
			}
		} ).start();
	}

	private static ArrayList<String> tags( JSONObject fav ) throws JSONException
	{
		ArrayList<String> tags = new ArrayList<String>();
		JSONArray t = fav == null ? null : fav.optJSONArray( "tags" );
		for( int j = 0; t != null && j < t.length(); j++ )
			tags.add( t.getString( j ) );
		return tags;
	}
}
