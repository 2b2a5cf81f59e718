package com.sg.calnovan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.SdkServer;

/**
 * The start: plays Unity's part under Robolectric against the stand-in server and prints what Unity is
 * sent (UnityPlayer prints each message) and the dialog that opens. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		// The client is handed to OkHttpUtils before the activity is built, so the SDK's requests
		// reach this server.
		SdkServer server = new SdkServer(Paths.get("src/main/assets/products.json"));
		OkHttpUtils.initClient(server.client());
		// Granted up front so that no permission prompt interrupts the run.
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		SGUtilUnityActivity activity = Robolectric.buildActivity(SGUtilUnityActivity.class).setup().get();

		activity.init("", true);
		// Runs posted callbacks so each step's answers print before the next call.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("getChannelName: " + activity.getChannelName());
		activity.getProductList("");
		shadowOf(Looper.getMainLooper()).idle();
		activity.login();
		shadowOf(Looper.getMainLooper()).idle();

		// Robolectric records the started dialog activity but does not launch it, so it is built
		// from that intent.
		Robolectric.buildActivity(com.galravio.mgamesdk.dialog.DialogActivity.class,
				shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("Dialog open: " + dialog.getClass().getSimpleName() + (dialog.isShowing() ? " (showing)" : ""));
		server.stop();
	}
}
