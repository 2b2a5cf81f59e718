/*
 * Drives the game activity's login-side calls (init, login, recover and logout) and asserts the
 * result codes each callback has received, in order, along with the screens and dialogs the SDK
 * opens. Most tests reach a logged-in state through the shared helpers loggedIn, init and
 * register. The login dialog tests type into its fields and read its alert text. Local input
 * checks are asserted right after a click, while server answers are awaited. Stored preferences
 * under "config" carry the login between activities and are checked after logout.
 */
package com.sg.calnovan;

import static com.sg.calnovan.SGUtilUnityActivity.*;
import static org.junit.Assert.*;

import android.app.Dialog;

import com.galravio.mgamesdk.PaySdk;
import com.galravio.mgamesdk.dialog.DialogActivity;
import com.galravio.mgamesdk.dialog.listener.UserInfoListener;
import com.galravio.mgamesdk.util.StringUtils;
import com.galravio.mgamesdk.view.PaysdkEditText;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends Harness
{
	@Test
	public void initAnswersAsyncThenOkAndASecondCallNoNeed() throws Exception
	{
		activity.init("", true);
		await(CALLBACK_INIT, RESULT_OK);
		// The second init on the same activity is expected to answer no-need rather than run
		// again.
		activity.init("", true);
		await(CALLBACK_INIT, RESULT_NO_NEED);
		// The first init reports async before ok, so three codes are recorded for two calls.
		assertEquals(Arrays.asList(RESULT_ASYNC, RESULT_OK, RESULT_NO_NEED), codes(CALLBACK_INIT));
		assertEquals("BesTV", activity.getChannelName());
	}

	@Test
	public void loginWithRegisteredPhoneSendsTheAccount() throws Exception
	{
		String phone = loggedIn();
		assertEquals(Arrays.asList(RESULT_ASYNC, RESULT_OK), codes(CALLBACK_LOGIN));
		JSONObject data = await(CALLBACK_LOGIN, RESULT_OK).getJSONObject("Data");
		String userId = activity.getSharedPreferences("config", 0).getString("userid", null);
		// The account id sent to the game is the stored user id, which differs from the phone used
		// to log in.
		assertNotEquals(phone, userId);
		assertEquals(userId, data.getString("Username"));
		assertEquals(userId, data.getString("OpenID"));
		assertEquals(phone, data.getString("Phone"));
		assertEquals("BesTV", data.getString("ChannelName"));
		assertEquals("10086", data.getString("ChannelParam_BesTV_APPID"));
		// The game key is the md5 of the appid followed by the user id, for example md5("10086" +
		// userId).
		assertEquals(StringUtils.md5("10086" + userId), data.getString("ChannelParam_SG_GameKey"));
		assertFalse(data.getString("RecoverToken").isEmpty());
		assertTrue(data.has("Version"));
	}

	@Test
	public void loginDialogChecksInputAndShowsServerAnswers() throws Exception
	{
		String phone = newPhone();
		register(phone, "abc12345");
		init();
		activity.login();
		startNext(DialogActivity.class);
		Dialog login = dialog();
		// Only the password is filled, so the empty phone field is what draws alert 4.
		type(login, "login_pwd", "abc12345");
		click(login, "login_btn");
		assertEquals(string("login_alert_4"), text(login, "login_alert"));
		// A seven-digit phone number then draws alert 3, so the phone's format is checked after
		// its presence.
		type(login, "login_num", "2380000");
		click(login, "login_btn");
		assertEquals(string("login_alert_3"), text(login, "login_alert"));

		// A three-letter password with a valid phone is rejected locally with alert 2, before any
		// server call.
		retype(login, phone, "abc");
		click(login, "login_btn");
		assertEquals(string("login_alert_2"), text(login, "login_alert"));
		retype(login, phone, "abc99999");
		click(login, "login_btn");
		// This alert comes from the server's answer to a wrong password, so it is awaited rather
		// than read at once.
		awaitText(login, "login_alert", "login_alert_2");
		retype(login, newPhone(), "abc12345");
		click(login, "login_btn");
		// An unregistered phone number is answered with alert 1.
		awaitText(login, "login_alert", "login_alert_1");
		answerEmptyTo("/sdk2/sdk_login.php");
		click(login, "login_btn");
		awaitText(login, "login_alert", "base_network_error");
		// After the network error the latest dialog is no longer showing.
		assertFalse(dialog().isShowing());
		settle();
		// None of the failed attempts above may have sent a successful login to the game.
		assertFalse(codes(CALLBACK_LOGIN).contains(RESULT_OK));
	}

	@Test
	public void closingTheLoginScreenFailsTheLoginAndLoginAsksAgain() throws Exception
	{
		init();
		activity.login();
		// The game activity is paused while the login screen is closed and resumed afterwards; the
		// fail code is awaited only after that resume.
		controller.pause();
		startNext(DialogActivity.class).get().finish();
		controller.resume();
		await(CALLBACK_LOGIN, RESULT_FAIL);
		// Logging in again after the failure opens the login screen again, adding a second async
		// code.
		activity.login();
		startNext(DialogActivity.class);
		assertEquals(Arrays.asList(RESULT_ASYNC, RESULT_FAIL, RESULT_ASYNC), codes(CALLBACK_LOGIN));
	}

	/**
	 * Both fields are emptied first so each retry holds only the new phone and password.
	 */
	private static void retype(Dialog login, String phone, String password)
	{
		((PaysdkEditText) login.findViewById(id("login_num"))).getText().clear();
		((PaysdkEditText) login.findViewById(id("login_pwd"))).getText().clear();
		type(login, "login_num", phone);
		type(login, "login_pwd", password);
	}

	@Test
	public void loginAndRecoverBeforeInitFail() throws Exception
	{
		// Before init, login and recover each fail at once: no async code comes first and no
		// screen is started.
		activity.login();
		activity.recover("token");
		settle();
		assertEquals(Arrays.asList(RESULT_FAIL, RESULT_FAIL), codes(CALLBACK_LOGIN));
		assertNull(app().getNextStartedActivity());
	}

	@Test
	public void recoverIsNotSupportedByThisChannel() throws Exception
	{
		init();
		// Even after init, recover first answers async and then fails.
		activity.recover("token");
		await(CALLBACK_LOGIN, RESULT_FAIL);
		assertEquals(Arrays.asList(RESULT_ASYNC, RESULT_FAIL), codes(CALLBACK_LOGIN));
	}

	@Test
	public void storedLoginLogsInWithoutDialogAndLoginTwiceFails() throws Exception
	{
		loggedIn();
		activity.login();
		settle();
		// A login while already logged in fails; it is the third code, after the first login's
		// async and ok.
		assertEquals(RESULT_FAIL, (int) codes(CALLBACK_LOGIN).get(2));

		// Earlier messages are dropped so the codes awaited below come from the new activity.
		UnityPlayer.messages.clear();
		// A fresh activity finds the stored login and logs in without opening any screen.
		SGUtilUnityActivity next = Robolectric.buildActivity(SGUtilUnityActivity.class).setup().get();
		next.init("", true);
		await(CALLBACK_INIT, RESULT_OK);
		next.login();
		await(CALLBACK_LOGIN, RESULT_OK);
		assertNull(app().getNextStartedActivity());
	}

	@Test
	public void logoutAfterLoginAndRefusedBefore() throws Exception
	{
		// Logout with no login fails at once, with no async code.
		activity.logout();
		settle();
		assertEquals(Arrays.asList(RESULT_FAIL), codes(CALLBACK_LOGOUT));
		loggedIn();
		activity.logout();
		await(CALLBACK_LOGOUT, RESULT_OK);
		assertEquals(Arrays.asList(RESULT_FAIL, RESULT_ASYNC, RESULT_OK), codes(CALLBACK_LOGOUT));
		// The stored login is gone: the next login asks again.
		activity.login();
		startNext(DialogActivity.class);
	}

	@Test
	public void paySdkLogoutClearsTheLoginAndOpensLoginAgain() throws Exception
	{
		String phone = loggedIn();
		// The listener hands its arguments straight back, so logout's result is not altered by it.
		String old = PaySdk.logout(activity, new HashMap<String, String>(), new UserInfoListener()
		{
			public boolean getLoginStatus(boolean loggedIn)
			{
				return loggedIn;
			}

			public String getUserid(String userid)
			{
				return userid;
			}
		});
		// The returned old user id is expected to start with "u", and the stored phone is cleared.
		assertTrue(old.startsWith("u"));
		assertNull(activity.getSharedPreferences("config", 0).getString("phone", null));
		// After the logout the SDK opens its login screen again, with the login dialog on top.
		startNext(DialogActivity.class);
		assertTrue(dialog() instanceof com.galravio.mgamesdk.dialog.LoginDialog);
		assertNotNull(phone);
	}
}
