/*
 * Thin static wrapper over one private SharedPreferences file named "config", offering boolean and
 * string reads and writes plus key removal, with each write committed.
 */
package com.galravio.mgamesdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SpUtil  {


    /**
     * Cached on first use, so any Context passed after that is ignored.
     */
    private static SharedPreferences prefs;


    private static SharedPreferences getPrefs(Context context) {
        if(prefs == null) {
            prefs = context.getSharedPreferences("config",
                    Context.MODE_PRIVATE);
        }
        return prefs;

    }

    public static void putBoolean(Context context, String key,
                                  boolean values) {
        Editor editor = getPrefs(context).edit();
        editor.putBoolean(key, values);
        // commit writes the change synchronously, and its boolean result is ignored.
        editor.commit();
    }

    public static boolean getBoolean(Context context, String key,
                                      boolean defValue) {

        return getPrefs(context).getBoolean(key, defValue);
    }

    public static String getString(Context context, String key) {

        // A missing key gives null, which LoginUtil.getUserId passes on to its callers.
        return getPrefs(context).getString(key, null);

    }

    public static void putString(Context context, String key, String value) {
        Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        editor.commit();

    }

    public static boolean getFlag(Context context, String key) {
        // A missing key reads as false, so a removed login flag means logged out.
        return getBoolean(context, key, false);
    }

    public static void remove(Context context, String key) {
        Editor editor = getPrefs(context).edit();
        editor.remove(key);
        editor.commit();
    }


}
