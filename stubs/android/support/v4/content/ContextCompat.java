// Stand-in for Android support-v4's ContextCompat (not served): hands on to Context.checkSelfPermission.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
