package com.quanetix.android.resource;

import java.nio.charset.StandardCharsets;

/** A resource record's blob and extra text. */
public class ResourceRec
{
	private byte[] blob;
	private String extra;

	public ResourceRec( byte[] blob, String extra )
	{
		this.blob = blob;
		this.extra = extra;
	}

	/** The blob as UTF-8 text, or null when there is none. */
	public String getBlobAsString()
	{
		return blob == null ? null : new String( blob, StandardCharsets.UTF_8 );
	}

	public String getExtra()
	{
		return extra;
	}
}
