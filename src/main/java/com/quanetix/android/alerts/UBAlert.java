package com.quanetix.android.alerts;

/** A message from the server for the home screen and the widget. */
public class UBAlert
{
	private String title;
	private String message;

	public UBAlert( String title, String message )
	{
		this.title = title;
		this.message = message;
	}

	public String getTitle()
	{
		return title;
	}

	public String getMessage()
	{
		return message;
	}
}
