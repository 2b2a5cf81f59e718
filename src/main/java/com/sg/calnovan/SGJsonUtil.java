package com.sg.calnovan;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * org.json helpers that never throw: a failed put is left out.
 */
public class SGJsonUtil
{
	//========================================================
	// Objects
	//========================================================

	public static JSONObject createJSONObject()
	{
		// A fresh, empty object each call; nothing is shared between callers.
		return new JSONObject();
	}

	/**
	 * Returns null when s is null or not a JSON object.
	 */
	public static JSONObject createJSONObject(String s)
	{
		try
		{
			// Any exception, including the one a null s raises, ends in null, so callers must
			// check the result.
			return new JSONObject(s);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void putJSONObjectString(JSONObject json, String name, String value)
	{
		putJSONObjectObject(json, name, value);
	}

	public static void putJSONObjectInt(JSONObject json, String name, int value)
	{
		putJSONObjectObject(json, name, value);
	}

	public static void putJSONObjectObject(JSONObject json, String name, Object value)
	{
		try
		{
			// Every exception is dropped, even one from a null json, so a failed put only leaves
			// the key out.
			json.put(name, value);
		}
		catch (Exception e)
		{
		}
	}

	public static String stringifyJSONObject(JSONObject json)
	{
		// Unlike the putters, a null json throws here.
		return json.toString();
	}

	//========================================================
	// Arrays
	//========================================================

	/**
	 * Creates an array, puts it into parent under name and returns it.
	 */
	public static JSONArray createJSONArray(JSONObject parent, String name)
	{
		JSONArray array = new JSONArray();
		// If the put fails the array is still returned, just not attached to parent.
		putJSONObjectObject(parent, name, array);
		return array;
	}

	public static void putJSONArrayObject(JSONArray array, Object value)
	{
		array.put(value);
	}
}
