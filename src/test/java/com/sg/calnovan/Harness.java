package com.sg.calnovan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galravio.mgamesdk.config.AppConfig;
import com.galravio.mgamesdk.util.SpUtil;
import com.galravio.mgamesdk.view.PaysdkEditText;
import com.unity3d.player.UnityPlayer;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.SdkServer;

/** Plays Unity's and the player's parts against the stand-in server; each test starts from a fresh activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness
{
	protected static SdkServer server;
	protected ActivityController<SGUtilUnityActivity> controller;
	protected SGUtilUnityActivity activity;
	private static int phones;

	@Before
	public void startUnity() throws Exception
	{
		// The server is static and built once per JVM, so accounts registered by earlier tests
		// stay on it; hence newPhone.
		if (server == null)
			server = new SdkServer(Paths.get("src/main/assets/products.json"));
		// Points the client back at the server in each test, undoing any answerEmptyTo from the
		// test before.
		OkHttpUtils.initClient(server.client());
		// Nulls SpUtil's static prefs through reflection, so the new activity does not reuse what
		// an earlier test left.
		setStatic(SpUtil.class, "prefs", null);
		AppConfig.payResultPending = false;
		AppConfig.permissionCheckEnabled = true;
		UnityPlayer.messages.clear();
		// Granted before setup so permission checks made at start pass.
		app().grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		controller = Robolectric.buildActivity(SGUtilUnityActivity.class).setup();
		activity = controller.get();
	}

	static org.robolectric.shadows.ShadowApplication app()
	{
		return shadowOf((Application) RuntimeEnvironment.getApplication());
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A phone number no earlier test has registered. */
	static String newPhone()
	{
		// With phones at 1 and nanoTime % 1000 at 42: 1 + 420000 = 420001, giving "13900420001".
		return String.format("139%08d", ++phones + (int) (System.nanoTime() % 1000) * 10000);
	}

	//========================================================
	// Unity's side
	//========================================================

	/** Every message sent to Unity under that name, as {Code, Data}. */
	static List<JSONObject> sent(String name) throws Exception
	{
		List<JSONObject> list = new ArrayList<JSONObject>();
		// Iterates a copy so messages added meanwhile cannot break the loop.
		for (String[] m : new ArrayList<String[]>(UnityPlayer.messages))
			if (m[1].equals(name))
				list.add(new JSONObject(m[2]));
		return list;
	}

	static List<Integer> codes(String name) throws Exception
	{
		List<Integer> list = new ArrayList<Integer>();
		for (JSONObject json : sent(name))
			list.add(json.getInt("Code"));
		return list;
	}

	/** Runs the main looper (and waits for the server's answers) until Unity got that code under that name. */
	static JSONObject await(String name, int code) throws Exception
	{
		// 500 rounds of 10 ms, about 5 s, before failing.
		for (int i = 0; i < 500; i++)
		{
			// idle runs the work posted to the main thread; the sleep gives network threads time
			// to answer.
			shadowOf(Looper.getMainLooper()).idle();
			for (JSONObject json : sent(name))
				if (json.getInt("Code") == code)
					return json;
			Thread.sleep(10);
		}
		fail(name + " never got code " + code + ", only " + codes(name));
		return null;
	}

	/** Lets the main looper and the server settle for a while. */
	static void settle() throws Exception
	{
		// About 0.3 s with no condition; it checks nothing.
		for (int i = 0; i < 30; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	void init() throws Exception
	{
		activity.init("", true);
		await(SGUtilUnityActivity.CALLBACK_INIT, SGUtilUnityActivity.RESULT_OK);
	}

	//========================================================
	// The player's side
	//========================================================

	/** Builds the activity the app started last, as Android would. */
	static <T extends Activity> ActivityController<T> startNext(Class<T> type)
	{
		Intent intent = app().getNextStartedActivity();
		// getNextStartedActivity takes the intent off the queue, so each started activity can be
		// built only once; a null intent also fails.
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			fail("expected " + type.getSimpleName() + " to be started, got " + intent);
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The string extras of an intent, joined. */
	static String extras(Intent intent)
	{
		StringBuilder sb = new StringBuilder();
		// An intent without extras throws here.
		for (String key : intent.getExtras().keySet())
			sb.append(intent.getExtras().get(key)).append('\n');
		return sb.toString();
	}

	static Dialog dialog()
	{
		return ShadowDialog.getLatestDialog();
	}

	static int id(String name)
	{
		// Gives 0 when no id has that name, and findViewById then returns null.
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.sg.calnovan");
	}

	static String string(String name)
	{
		android.content.Context c = RuntimeEnvironment.getApplication();
		return c.getString(c.getResources().getIdentifier(name, "string", "com.sg.calnovan"));
	}

	static void type(Dialog d, String field, String text)
	{
		((PaysdkEditText) d.findViewById(id(field))).getText().append(text);
	}

	static void click(Dialog d, String view)
	{
		View v = d.findViewById(id(view));
		v.performClick();
	}

	static String text(Dialog d, String view)
	{
		return ((TextView) d.findViewById(id(view))).getText().toString();
	}

	/** Waits until that text view of the dialog shows the string. */
	static void awaitText(Dialog d, String view, String stringName) throws Exception
	{
		for (int i = 0; i < 500 && !text(d, view).equals(string(stringName)); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (!text(d, view).equals(string(stringName)))
			fail(view + " shows \"" + text(d, view) + "\", not " + stringName);
	}

	//========================================================
	// Accounts on the stand-in server
	//========================================================

	static String post(String path, String... params) throws Exception
	{
		FormBody.Builder form = new FormBody.Builder();
		// Params are name/value pairs; an odd count throws on the missing value.
		for (int i = 0; i < params.length; i += 2)
			form.add(params[i], params[i + 1]);
		// Sent through server.client(), not through the client the SDK uses.
		Request request = new Request.Builder().url("https://sdk-api.example" + path).post(form.build()).build();
		try (Response response = server.client().newCall(request).execute())
		{
			return response.body().string();
		}
	}

	/** From now on the SDK's requests whose path ends with one of these get an empty answer, the others go to the server; returns every url the SDK asks for. */
	static List<String> answerEmptyTo(final String... paths)
	{
		final List<String> asked = new ArrayList<String>();
		OkHttpClient.Builder client = server.client().newBuilder();
		// Index 0 puts this ahead of the client's other interceptors, so an empty answer never
		// reaches the server.
		client.interceptors().add(0, new Interceptor()
		{
			public Response intercept(Chain chain) throws IOException
			{
				Request request = chain.request();
				// Every url is recorded, including those answered empty.
				asked.add(request.url().toString());
				for (String path : paths)
					if (request.url().encodedPath().endsWith(path))
						return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
								.body(ResponseBody.create(null, "")).build();
				return chain.proceed(request);
			}
		});
		// Lasts until the next test's startUnity sets the client again.
		OkHttpUtils.initClient(client.build());
		return asked;
	}

	/** Registers a phone with the server as the register dialog does. */
	static void register(String phone, String password) throws Exception
	{
		post("/sdk2/sdk_sendmsg.php", "phone", phone, "type", "1", "token", "t", "time", "0", "sign", "s");
		// The code is read from the server instead of from an SMS.
		post("/sdk2/sdk_register.php", "phone", phone, "code", server.smsCode(phone), "password", password, "token", "t");
	}

	/** init, then login through the SDK's login dialog with a newly registered phone; returns the phone. */
	String loggedIn() throws Exception
	{
		String phone = newPhone();
		register(phone, "abc12345");
		init();
		activity.login();
		// login starts DialogActivity; building it brings up the login dialog.
		startNext(com.galravio.mgamesdk.dialog.DialogActivity.class);
		Dialog login = dialog();
		type(login, "login_num", phone);
		type(login, "login_pwd", "abc12345");
		click(login, "login_btn");
		// Returns only after Unity got login OK.
		await(SGUtilUnityActivity.CALLBACK_LOGIN, SGUtilUnityActivity.RESULT_OK);
		return phone;
	}
}
