/*
 * Holds one process-wide table of server settings, filled from key=value defaults and changeable
 * at runtime through static setters. Every static accessor goes through the lazily created
 * singleton, so the defaults load on first use. Missing string keys read as empty text, and
 * booleans are stored as 1 or 0.
 */
package com.u8.sdk;

import java.util.HashMap;
import java.util.Map;

public class ServerParams {
	
	public static final String PAR_U8SERVER = "PAR_U8SERVER";
	public static final String PAR_EXSERVER = "PAR_EXSERVER";
	public static final String PAR_SGSERVER = "PAR_SGSERVER";
	public static final String PAR_GMSERVER = "PAR_GMSERVER";
	public static final String PAR_CORPSITE = "PAR_CORPSITE";
	public static final String PAR_TRACKING = "PAR_TRACKING";
		
	private Map<String, String> params = null;
	
	private static ServerParams instance = null;
	private static final String[] defaultParams = new String[] {
		"PAR_U8SERVER=https://www.acmegames.example:8443",
		"PAR_EXSERVER=https://www.acmegames.example",
		"PAR_SGSERVER=https://www.acmegames.example:12000",
		"PAR_GMSERVER=https://www.acmegames.example:21000",
		"PAR_CORPSITE=https://www.acmegames.example:13000",
		"PAR_TRACKING=0"
	};
	
	/**
	 * A directly constructed instance is separate from the one the static methods use.
	 */
	public ServerParams()
	{
		// Init params as defaults
		params = new HashMap<String, String>();
		for(String valInfo : defaultParams)
		{
			// Splits at the first '=', e.g. PAR_TRACKING=0 gives key PAR_TRACKING and value 0.
			int valAt = valInfo.indexOf('=');
			String key = valInfo.substring(0, valAt);
			String value = valInfo.substring(valAt+1);
			params.put(key, value);
		}
	}
	
	public static ServerParams getInstance()
	{
		if(instance == null)
			instance = new ServerParams();
		return instance;
	}
	
	public static String getString(String key)
	{
		String value = getInstance().params.get(key);
		if(value == null)
			return "";
		else
			return value;
	}
	
	/**
	 * key2 is appended as a suffix, not looked up: getString(PAR_EXSERVER, "/x") returns that
	 * server's value followed by /x.
	 */
	public static String getString(String key1, String key2)
	{
		return getString(key1) + key2;
	}
	
	public static void setString(String key, String value)
	{
		getInstance().params.put(key, value);
	}
	
	public static boolean getBoolean(String key, boolean defaultValue)
	{
		// Only the exact text 1 reads as true; any other stored value is false.
		String value = getInstance().params.get(key);
		if(value == null)
			return defaultValue;
		else
			return value.equals("1");
	}
	
	public static void setBoolean(String key, boolean newValue)
	{
		getInstance().params.put(key, newValue? "1" : "0");
	}
}
