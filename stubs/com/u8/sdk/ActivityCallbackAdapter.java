// Stand-in for the U8 plug-in framework's activity callback (not served): the lifecycle calls U8SDK hands
// on to a plug-in, each empty by default.
package com.u8.sdk;

import android.content.Intent;

public class ActivityCallbackAdapter {

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onRestart() {
	}

	public void onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
