// Stand-in for the U8 plug-in framework's utils.Arrays (not served): the one member the plug-ins call.
package com.u8.sdk.utils;

public class Arrays {

	public static boolean contain(String[] values, String value) {
		for (String v : values)
			if (v.equals(value))
				return true;
		return false;
	}
}
