// Stand-in for Android support-v4's ActivityCompat (not served): hands on to the platform's
// Activity.requestPermissions and shouldShowRequestPermissionRationale.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

	public interface OnRequestPermissionsResultCallback {
		void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}

	/**
	 * Unlike support-v4, there is no callback fallback below API 23.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}

	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}
}
