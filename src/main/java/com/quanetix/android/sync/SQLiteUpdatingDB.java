package com.quanetix.android.sync;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.utility.BadgePropsLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Syncs per-category SQLite databases: reads the server list, drops those already current on the
 * device, then downloads the rest.
 */
public class SQLiteUpdatingDB
{
	public static final String TAG = "UB_Sync";
	public static final String CONTROL_DB_NAME = "versions.db";

	private Context	context;
	private String baseUrl = null;
	private String dataDir = null;
	private String customerKey = null;
	private String creatorId = null;
	private UpdateStatus updateStatus;
	/**
	 * Keyed by the name key string, so a later server line with the same key replaces an earlier
	 * one; download threads read it concurrently.
	 */
	private Hashtable<String,SQLiteRec> liteRecs = new Hashtable<String,SQLiteRec>();
	private Hashtable<String,BadgePropsLoader.Status> badgeStatusMap =
		new Hashtable<String,BadgePropsLoader.Status>();

	public SQLiteUpdatingDB( String baseUrl, String dataDir, String customerKey,
		String creatorId, Context context, UpdateStatus updateStatus )
	{
		this.baseUrl = baseUrl;
		this.dataDir = dataDir;
		this.customerKey = customerKey;
		this.creatorId = creatorId;
		this.context = context;		
		this.updateStatus = updateStatus;
	}

	public void syncSQLiteDBs()
	{
		CategoriesDB catdb = CategoriesDB.getCategoriesDB( context );
		
		// Category number to download status; records for categories not in this map are ignored
		// throughout.
		HashMap<Integer,Integer> catInfoStatuses = catdb.getCatDownloadStatuses( new HashMap<Integer,Integer>() );
		
		// get SQLite web info
		if( getInfoFromWeb( catInfoStatuses ) == false )
			return;
		
		// compare lite versions on device and available on web
		if( readSQLiteFromDevice( catInfoStatuses ) == false )
			return;
		
		// download new or changed sqlite databases 
		loadSQLiteOntoDevice();
	}
	
	/** Contacts the web server and gets the SQLite database types, ids, 
	versions and name keys.
		Return false if can't get from web.*/
	private boolean getInfoFromWeb( HashMap<Integer,Integer> catInfoStatuses )
	{
		String sqliteUrl = getSQLiteUrl( baseUrl, customerKey );
		Log.i( TAG, "db url: " + sqliteUrl );
	
		String buf = HttpConn.readUrlToString( sqliteUrl, true, false, 
			null, null, null, null, null );
		
		String catsVer = null;
		StringTokenizer catsTok = null;
	    
	    if( buf != null )
	    {
	    	buf = buf.trim();
	    	catsTok = new StringTokenizer( buf, "\n" );	// the lines	    	
	    	
	    	if( catsTok.hasMoreTokens() )
	    		catsVer = catsTok.nextToken();
	    }
	    // The first line must be "OK" in any case; otherwise up to 30 characters of the reply are
	    // logged, so a 12-character reply is logged whole.
	    if( catsVer == null || catsVer.compareToIgnoreCase( "OK" ) != 0 )
	    {
			Log.i( TAG, "getting sqlitedb web data: " +
				(( buf == null ) ? "null" : buf.substring( 0, 
				Math.min( 30, buf.length() ) )) );
			return false;
		}
	    
      	// first thing is version
      	if( catsTok.hasMoreTokens() )
          	catsTok.nextToken();	// versions record

      	while( catsTok.hasMoreTokens() )
      	{
    		try
    		{
	          	String rec = catsTok.nextToken();
	
	              // there can be some junk. in version file
	          	if( rec.length() < 3 )
	          		continue;
	
	          	// A line needs five fields; with fewer, nextToken throws and the outer catch drops
	          	// just that line.
	          	StringTokenizer itemTok = new StringTokenizer( rec, "|" );
	          	String type = itemTok.nextToken();
	          	String id = itemTok.nextToken();
	          	String version = itemTok.nextToken();
	          	String nameKey = itemTok.nextToken();	// aka indexKey
	          	String dateStr = itemTok.nextToken();
	          	
	          	try
	          	{
	          		// The sixth field, a status, is optional; a non-numeric one is only logged.
	          		String infoStatusStr = itemTok.hasMoreTokens() ? itemTok.nextToken() : "0";
	          		Integer.valueOf( infoStatusStr ).intValue();
	          	}
	          	catch( NumberFormatException nfe )
	          	{
	          		Log.e( TAG, "SQLiteDB: getInfoFromWeb: " + nfe );	// option
	          	}

	          	// Only whole-number name keys are kept, which later lets parseInt on the key
	          	// succeed.
	          	if( nameKey.matches( "-?\\d+" ) )	// a whole number
	          	{
	          		int catNum = Integer.parseInt( nameKey );
	          		
	          		if( catInfoStatuses.containsKey( catNum ) )	// got this cat
	          		{
	          			SQLiteRec sqLiteRec = new SQLiteRec( type, id, version, 
	          				nameKey, dateStr, -1 );
			         		liteRecs.put( nameKey, sqLiteRec );
	          		}
	          	}
    		}
    		catch( NoSuchElementException nse )
    		{
    			Log.e( TAG, "SQliteDB: getInfoFromWeb: " + nse );
    		}
      	}

    	return true;
    }

	/** Compares the lite recs on the device with the ones from the web. 
	Databases already on the device in the same version are removed from 
	liteRecs, badgeStatusMap gets new and updated badges. Returns true.*/
	private boolean readSQLiteFromDevice( HashMap<Integer,Integer> catInfoStatuses )
	{
		CategoriesDB catdb = CategoriesDB.getCategoriesDB(context);
		Iterator<SQLiteRec> sit = catdb.getSQLiteRecs().iterator();
		while( sit.hasNext() )
		{
			SQLiteRec dbRec = sit.next();
			// get nameKey (aka indexKey) for sqlite dbase named in versions file
			String nameKey = dbRec.getExtra();
			if( nameKey.matches( "-?\\d+" ) == false )	// not a whole number
				continue;			
			int catNum = Integer.parseInt( nameKey );
			
			Log.i( TAG, "readSQLiteFromDevice(), nameKey: " + nameKey );
					
			// look in liteRecs for this name key		
			SQLiteRec webRec = liteRecs.get( nameKey );
			if( webRec == null )
			{
				Log.i( TAG, " readSQLiteFromDevice, deleting file" );
			}
			else	// webRec != null
			{
				if( catInfoStatuses.containsKey( catNum ) == false )	// don't have this cat
					continue;
					
				int catInfoStatus = catInfoStatuses.get( catNum ).intValue();		
				
				// see if we already have this database
				boolean alreadyHaveDB = false;
				String localDBName = dataDir + File.separatorChar + nameKey + ".db";
				
				File f = new File( localDBName );
				// Only statuses 1 or 2 with the file present count as installed; any other status
				// forces a download.
				if( catInfoStatus == 1 || catInfoStatus == 2 )
				{
					if( f.exists() )
					{
						alreadyHaveDB = true;
					}
				}
	      		
				boolean isTheSameVersion = dbRec.isTheSameVersion( webRec ); 

				Log.i( TAG, "readSQLiteFromDevice: " + f.getAbsolutePath() + 
					", catInfoStatus: " + catInfoStatus + ", f.exists: " +
					f.exists() + ", isSameVer: " + isTheSameVersion );
				
				// if we have the db, the versions are the same, and
				// file exists, we're OK.
				if( alreadyHaveDB && isTheSameVersion )
				{
					// already have this db, no need to download it
					Log.i( TAG, " readSQLiteFromDevice, already have: " + nameKey );

					// Removing the record is what stops it from being downloaded.
					liteRecs.remove( nameKey );
				}
				else
				{
					Log.i( TAG, " readSQLiteFromDevice, new version, deleting file: " +
						 f.getAbsolutePath() );
					
					BadgePropsLoader.Properties badgeProps = 
						BadgePropsLoader.getProperties( context );
					// A badge is queued only when none is set: a different version gives UPDATED,
					// the same version with a missing file gives NEW.
					if( badgeProps.getBadgeStatus( nameKey ) == BadgePropsLoader.Status.NONE )
					{
						if( isTheSameVersion == false )
							badgeStatusMap.put( nameKey, BadgePropsLoader.Status.UPDATED );
						else
							// we could have deleted a full version to make way
							// for new version
							badgeStatusMap.put( nameKey, BadgePropsLoader.Status.NEW );
					}
					
				}
			}
		}
		return true;
	}

	/** Downloads the databases left in liteRecs, each on its own thread 
	when there is an UpdateStatus.*/
	private void loadSQLiteOntoDevice()
	{
		Log.i( TAG, "loadSQLiteOntoDevice()");

		String loadingPath = UBActivity.getLoadingDir( dataDir );
		
		Set<String> keysSet = liteRecs.keySet();
		int dbCount = keysSet.size();
		Iterator<String> it = keysSet.iterator();
		
		int nameKey = 0;
		
		if( updateStatus != null )
		{
			// The thread count is set before any thread starts, so it covers every download.
			updateStatus.setThreadsLeftToComplete( dbCount );
			
			while( it.hasNext() )
			{
				String key = it.next();
				SQLiteRec sqliteRec = liteRecs.get( key );
				nameKey = Integer.parseInt( sqliteRec.getExtra() );
				Log.i( TAG, "setting prog to 0 for db: " + key );
				updateStatus.setProg( nameKey, 0 );
			}
		}
		
		String profileURL = baseUrl + "syncdb/profile?key=" + customerKey;
		
		int dbNum = 0;
		it = keysSet.iterator();
		while( it.hasNext() )
		{
			final String nameKeyF = it.next();
			final int dbNumF = ++dbNum;

			if( updateStatus == null )
			{	
				downloadDB( nameKeyF, profileURL, dbNumF, loadingPath,
					badgeStatusMap.get( nameKeyF ) );
			}
			else
			{
				// Blocks this loop, polling every 100 ms, until a download slot is free; an
				// interrupt does not end the wait.
				while( updateStatus.registerThread() == false )
				{
					try
					{
						Thread.sleep( 100 );
					}
					catch( InterruptedException ie )
					{
						ie.printStackTrace();
					}
				}
				
				new Thread( new Runnable ()
				{    
					public void run()
					{
						// The badge status is null for databases with no queued badge, and
						// downloadDB then leaves badges alone.
						downloadDB( nameKeyF, profileURL, dbNumF, loadingPath,
							badgeStatusMap.get( nameKeyF ) );
						
						updateStatus.unregisterThread();
					}
				} ).start();
			}
		}
	}
	
	private void downloadDB( String nameKey, String profileURL, int dbNum, 
		String loadingPath, BadgePropsLoader.Status badgeStatus )
	{
		SQLiteRec sqliteRec = liteRecs.get( nameKey );
		int nameKeyInt = Integer.parseInt( nameKey );

		String dbUrl = profileURL + "&type=" + sqliteRec.getType() + "&id=" +
			sqliteRec.getID() + "&ver=" + sqliteRec.getVersion();
    				
		Log.i( TAG, "db url " + dbNum + ": " + dbUrl  );
		// Spaces are encoded only after logging, so the log shows the raw url.
		dbUrl = dbUrl.replaceAll( " ", "%20" );
	
		// No separator is added, so loadingPath is used directly as the file name prefix.
		String localDBName = loadingPath + nameKey + ".db";
		boolean success = false;
		FileOutputStream fos = null;

		try
		{
			File dstPath = new File( loadingPath );	
			if( dstPath.exists() == false )
			{
				Log.i( TAG, "making loadingDirPath dir: " + loadingPath );
		    	dstPath.mkdirs();
			}
			
			int errors = 0;
			File f = new File( localDBName );
			// Up to three attempts; the file is deleted and recreated before each, so no partial
			// data is kept.
			do
			{
				if( fos != null )	// the stream of a failed attempt
					fos.close();
				if( f.exists() == true )			
					f.delete();
				f.createNewFile();
			
		    	fos = new FileOutputStream( localDBName );
		    	
     			// A return of 0 counts as a failed attempt.
     			int bytesRead = HttpConn.readBinaryUrlToFileOrArray( fos, 
     				null, dbUrl, updateStatus, nameKeyInt, false, null, null, 
     				null, null, null );
   				if( bytesRead == 0 )
   				{
   					errors++;
   					Log.e( TAG, "problem downloading sqlitedb url: " + dbUrl );				
   				}
   				else
   				{
   					success = true;
   					Log.i( TAG, "wrote db file: " + localDBName + " from url: " + dbUrl );
   				}
			} while( success == false && errors < 3 );
		}
		catch( IOException ioe )
		{
			Log.e( TAG, "downloadDB(): " + ioe );
	    }
		finally
		{
			if( fos != null )
			{
				try
				{
					fos.flush();
					fos.close();
				}
				catch (IOException e )
				{
					e.printStackTrace();
				}
			}

			if( success == true )
			{
				if( badgeStatus != null )	
				{
					Log.i( TAG, "downloadDB(), nameKey: " + nameKey + ", badgeStatus: " + badgeStatus.toString() );
					BadgePropsLoader.Properties badgeProps = 
						BadgePropsLoader.getProperties( context );
					badgeProps.setBadgeStatus( nameKey, badgeStatus, context );
				}
				
				CategoriesDB catdb = CategoriesDB.getCategoriesDB( context );	
				// Status 1 is one of the values readSQLiteFromDevice treats as installed.
				catdb.updateCatInfoStatus( nameKey, 1 );
				
				// move the database out of the loading dir
				if( updateStatus != null && updateStatus.getActivityIsActive() == true )
					success = catdb.moveFromLoadingDir( context, nameKey );
			}
			
			if( success == false )
				Log.i( TAG, "no success adding " + sqliteRec.getDBName() );
						
			// Progress reaches 100 whether or not the download succeeded, so the display always
			// completes.
			if( updateStatus != null )
				updateStatus.setProg( nameKeyInt, 100 );
		}
	}

	/** Builds the profile url for a customer key. */
	static public String getSQLiteUrl( String baseUrl, String customerKey )
	{
		// baseUrl is joined as is, so it needs its own trailing slash.
		StringBuffer ubUrl = new StringBuffer( baseUrl );
		ubUrl.append( "syncdb/profile?key=" );
		ubUrl.append( customerKey );
		ubUrl.append( "&type=nall" );
		return ubUrl.toString();
	}	

} // class SQLiteUpdatingDB
