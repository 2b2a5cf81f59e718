// Stand-in for the Unity engine's UnityPlayer (com.unity3d.player): UnitySendMessage prints one line per
// message and keeps every message as {gameObject, method, message} in a list the start and tests read.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
	public static final List<String[]> messages = new ArrayList<String[]>();

	/**
	 * Unity hands this call to the named method of that object in the scene. This stub delivers
	 * nothing.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
		messages.add(new String[] { gameObject, method, message });
	}
}
