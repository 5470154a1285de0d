package com.quanetix.android.sync;

import android.os.Handler;

/**
 * Download bookkeeping of one sync: a bounded number of download slots, the threads still to
 * finish, and the progress of each database, reported to a handler (arg1 = id, arg2 = percent).
 */
public class UpdateStatus
{
	public static final int MAX_DOWNLOADS = 2;

	private final Handler progressHandler;
	private int running = 0;
	private int threadsLeft = 0;
	private volatile boolean activityIsActive = true;

	public UpdateStatus( Handler progressHandler )
	{
		this.progressHandler = progressHandler;
	}

	public void setProg( int id, int percent )
	{
		if( progressHandler != null )
			progressHandler.sendMessage( progressHandler.obtainMessage( 0, id, percent ) );
	}

	public synchronized void setThreadsLeftToComplete( int n )
	{
		threadsLeft = n;
	}

	/** Takes a download slot; false while none is free. */
	public synchronized boolean registerThread()
	{
		if( running >= MAX_DOWNLOADS )
			return false;
		running++;
		return true;
	}

	public synchronized void unregisterThread()
	{
		running--;
		threadsLeft--;
		notifyAll();
	}

	/** Blocks until every download counted by setThreadsLeftToComplete has finished. */
	public synchronized void waitForThreads() throws InterruptedException
	{
		while( threadsLeft > 0 )
			wait();
	}

	public boolean getActivityIsActive()
	{
		return activityIsActive;
	}

	public void setActivityIsActive( boolean active )
	{
		activityIsActive = active;
	}
}
