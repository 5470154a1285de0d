package com.quanetix.android.sync;

/** A category database as listed by the server or found on the device. */
public class SQLiteRec
{
	private String type;
	private String id;
	private String version;
	private String nameKey;
	private String date;
	private int status;

	public SQLiteRec( String type, String id, String version, String nameKey, String date, int status )
	{
		this.type = type;
		this.id = id;
		this.version = version;
		this.nameKey = nameKey;
		this.date = date;
		this.status = status;
	}

	public String getType()
	{
		return type;
	}

	public String getID()
	{
		return id;
	}

	public String getVersion()
	{
		return version;
	}

	/** The name key: the category code. */
	public String getExtra()
	{
		return nameKey;
	}

	public String getDBName()
	{
		return nameKey + ".db";
	}

	public boolean isTheSameVersion( SQLiteRec rec )
	{
		return version.trim().equals( rec.getVersion().trim() );
	}
}
