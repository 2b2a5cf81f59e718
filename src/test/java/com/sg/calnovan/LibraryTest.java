/*
 * Checks three helpers directly, with no activity: the ServerParams key store with its defaults
 * and setters, a static call on com.ta.utdid2.a.a.e, and the SDK singleton's parser for login
 * results.
 */
package com.sg.calnovan;

import static org.junit.Assert.*;

import com.u8.sdk.BesTVSDK;
import com.u8.sdk.ServerParams;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LibraryTest
{
	@Test
	public void serverParamsKeepValuesAndDefaults()
	{
		// The two-argument getString is expected to return the stored server address with the
		// given path appended.
		assertEquals("https://www.acmegames.example:12000/pay/notify", ServerParams.getString(ServerParams.PAR_SGSERVER, "/pay/notify"));
		// A missing key gives an empty string, not null.
		assertEquals("", ServerParams.getString("NO_SUCH_KEY"));
		// A stored false wins over the default true; only the missing key on the next line falls
		// back to the default.
		assertFalse(ServerParams.getBoolean(ServerParams.PAR_TRACKING, true));
		assertTrue(ServerParams.getBoolean("NO_SUCH_KEY", true));
		ServerParams.setBoolean("FLAG", true);
		assertTrue(ServerParams.getBoolean("FLAG", false));
		ServerParams.setString(ServerParams.PAR_CORPSITE, "http://127.0.0.1");
		assertEquals("http://127.0.0.1", ServerParams.getString(ServerParams.PAR_CORPSITE));
	}

	@Test
	public void byteCipherAppliedTwiceGivesTheBytesBack()
	{
		byte[] plain = "player=42;gold=7".getBytes();
		// plain is passed as a copy so the comparisons below still see the original bytes,
		// whatever the call does to its argument.
		byte[] once = com.ta.utdid2.a.a.e.a(plain.clone());
		assertFalse(Arrays.equals(plain, once));
		assertArrayEquals(plain, com.ta.utdid2.a.a.e.a(once));
		assertNull(com.ta.utdid2.a.a.e.a((byte[]) null));
	}

	@Test
	public void loginResultToMapSplitsPairs()
	{
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("a", "1");
		expected.put("b", null);
		expected.put("c", "");
		// Worked split of "a=1,b,c=": "a=1" gives a→"1", "b" has no '=' and gives b→null, and "c="
		// gives c→"".
		assertEquals(expected, BesTVSDK.getInstance().loginResultToMap("a=1,b,c="));
		assertTrue(BesTVSDK.getInstance().loginResultToMap(null).isEmpty());
	}
}
