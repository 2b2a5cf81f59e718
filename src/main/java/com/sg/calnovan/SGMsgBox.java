/*
 * Builds and shows an Android alert dialog with up to three buttons and reports the player's
 * choice as a small integer through a callback. One shared click listener serves every button, and
 * a cancel listener covers the dialog being cancelled; both pass their answer to result, which
 * drops it when no callback was given.
 */
package com.sg.calnovan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class SGMsgBox
{
	public interface MsgboxCallback
	{
		void onMsgboxResult(int buttonIndex);
	}

	/**
	 * Shows an AlertDialog; a null button is not shown. button1 (positive) answers 1, button2
	 * (neutral) 2, button3 (negative) and a cancel 0.
	 */
	public static void launchMsgBox(Activity activity, String title, String text, String button1, String button2, String button3, boolean cancelable, final MsgboxCallback cb)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(text);
		builder.setCancelable(cancelable);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// which is one of DialogInterface's BUTTON_ constants; anything neither positive
				// nor neutral, here only the negative button, maps to 0.
				result(cb, which == DialogInterface.BUTTON_POSITIVE ? 1 : which == DialogInterface.BUTTON_NEUTRAL ? 2 : 0);
			}
		};
		if (button1 != null)
			builder.setPositiveButton(button1, listener);
		if (button2 != null)
			builder.setNeutralButton(button2, listener);
		if (button3 != null)
			builder.setNegativeButton(button3, listener);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				result(cb, 0);
			}
		});
		builder.show();
	}

	private static void result(MsgboxCallback cb, int buttonIndex)
	{
		// A null callback is allowed and the answer is then ignored.
		if (cb != null)
			cb.onMsgboxResult(buttonIndex);
	}
}
