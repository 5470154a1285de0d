package com.quanetix.android.sync;

/** A setting from the server is a type, a name and a value; UBUserSettingsDB stores them. */
public class UBUserSetting
{
	public enum UserSettingType { config, display }
}
