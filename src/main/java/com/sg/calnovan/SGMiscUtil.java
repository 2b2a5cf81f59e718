package com.sg.calnovan;

import java.util.HashMap;
import java.util.regex.Pattern;

public class SGMiscUtil
{
	/**
	 * Splits "a=1<sep>b<sep>c=" into {a:1, b:null, c:""}; it splits only at the first '=' and trims
	 * each pair, and a later duplicate key overwrites an earlier one. A null input gives an empty map.
	 */
	public static HashMap<String, String> convertQueryToMap(String s, String sep)
	{
		HashMap<String, String> ret = new HashMap<String, String>();
		if (s == null)
			return ret;
		// Pattern.quote makes sep literal, so "|" or "." split as written; empty pieces, such as a
		// trailing separator's, are skipped below.
		for (String q : s.split(Pattern.quote(sep)))
		{
			q = q.trim();
			if (!q.isEmpty())
			{
				int i = q.indexOf('=');
				if (i >= 0)
					ret.put(q.substring(0, i), q.substring(i + 1));
				else
					ret.put(q, null);
			}
		}
		return ret;
	}
}
