package com.quanetix.android.resource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quanetix.android.sync.LocalStore;

import java.nio.charset.StandardCharsets;

/** The resource records that came with the content, by ID and type. */
public class ResourceDB
{
	private static ResourceDB instance;
	private final Context appCtx;

	private ResourceDB( Context appCtx )
	{
		this.appCtx = appCtx;
	}

	public static synchronized ResourceDB getResourceDB( Context ctx )
	{
		if( instance == null || instance.appCtx != ctx.getApplicationContext() )
			instance = new ResourceDB( ctx.getApplicationContext() );
		return instance;
	}

	/** The resource of this type with the lowest ID, or null. */
	public ResourceRec getResourceByType( Context ctx, String type )
	{
		return get( "type = ?", type );
	}

	public ResourceRec getResourceByID( Context ctx, int id )
	{
		return get( "id = ?", "" + id );
	}

	/** Adds the resource or replaces the one with the same ID. */
	public void setResource( int id, String type, String blob, String extra )
	{
		ContentValues cv = new ContentValues();
		cv.put( "id", id );
		cv.put( "type", type );
		cv.put( "blob", blob == null ? null : blob.getBytes( StandardCharsets.UTF_8 ) );
		cv.put( "extra", extra );
		LocalStore.db( appCtx ).replace( "resources", null, cv );
	}

	private ResourceRec get( String selection, String arg )
	{
		Cursor c = LocalStore.db( appCtx ).query( "resources", new String[] { "blob", "extra" }, selection,
			new String[] { arg }, null, null, "id", "1" );
		try
		{
			return c.moveToFirst() ? new ResourceRec( c.getBlob( 0 ), c.getString( 1 ) ) : null;
		}
		finally
		{
			c.close();
		}
	}
}
