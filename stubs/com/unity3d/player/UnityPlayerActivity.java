// Stand-in for the Unity engine's player activity (com.unity3d.player), a host program that is not
// available here: a plain Activity that the game client's main activity extends.
package com.unity3d.player;

import android.app.Activity;

/**
 * This class is empty. Unity's version creates and shows the player view.
 */
public class UnityPlayerActivity extends Activity
{
}
