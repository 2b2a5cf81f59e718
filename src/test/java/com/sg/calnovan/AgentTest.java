/*
 * Robolectric tests that drive SGUtilUnityActivity as the Unity side would, calling its public
 * methods and checking the JSON messages sent back under each callback name. Most tests call init
 * or loggedIn first. Answers arrive asynchronously, so each check either awaits one code under a
 * name or settles the looper before reading the codes in send order. Between two calls a test
 * clears UnityPlayer.messages so that positions in sent and codes refer to the later call alone.
 */
package com.sg.calnovan;

import static com.sg.calnovan.SGUtilUnityActivity.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AgentTest extends Harness
{
	@Test
	public void productListSendsEveryProductOrTheFilteredOnes() throws Exception
	{
		init();
		activity.getProductList("");
		await(CALLBACK_PRODUCT, RESULT_ITEM_END);
		// With an empty filter all three products come back: an async acknowledgement, a begin
		// item carrying Count, one item per product, then the end marker.
		assertEquals(Arrays.asList(RESULT_ASYNC, RESULT_ITEM_BEGIN, RESULT_ITEM, RESULT_ITEM, RESULT_ITEM, RESULT_ITEM_END), codes(CALLBACK_PRODUCT));
		assertEquals(3, sent(CALLBACK_PRODUCT).get(1).getJSONObject("Data").getInt("Count"));
		// Index 2 is the first product item, after RESULT_ASYNC and RESULT_ITEM_BEGIN.
		JSONObject gem = sent(CALLBACK_PRODUCT).get(2).getJSONObject("Data");
		assertEquals("gem_60", gem.getString("ProductID"));
		assertEquals(600, gem.getInt("Price"));
		assertEquals("bestv_gem_60", gem.getString("ChannelProductID"));

		com.unity3d.player.UnityPlayer.messages.clear();
		// Two of the listed channel product IDs match, so the begin item's Count is 2.
		activity.getProductList("bestv_month_card,bestv_gem_300");
		await(CALLBACK_PRODUCT, RESULT_ITEM_END);
		assertEquals(2, sent(CALLBACK_PRODUCT).get(1).getJSONObject("Data").getInt("Count"));
	}

	@Test
	public void playerDetailsOnlyWhenLoggedIn() throws Exception
	{
		init();
		// Before login this call fails at once, which is the leading RESULT_FAIL in the list
		// asserted below.
		activity.getPlayerDetails();
		String phone = loggedIn();
		activity.getPlayerDetails();
		JSONObject details = await(CALLBACK_PLAYERDETAILS, RESULT_ITEM).getJSONObject("Data");
		assertEquals(Arrays.asList(RESULT_FAIL, RESULT_ASYNC, RESULT_ITEM), codes(CALLBACK_PLAYERDETAILS));
		assertTrue(details.toString().contains(phone));
	}

	@Test
	public void startGameAsksForTheRoleAndProductsCarryIt() throws Exception
	{
		// stopGame before any startGame fails; that failure is the first code in the list checked
		// at the end.
		activity.stopGame();
		loggedIn();
		activity.startGame();
		JSONObject request = await(CALLBACK_FUNC_REQUEST, RESULT_FUNC_REQUEST).getJSONObject("Data");
		assertEquals("RoleInfo", request.getString("Func"));
		// Echoes the Id taken from the request so the answer goes with it.
		activity.notifyFuncRequestResult("RoleInfo", request.getString("Id"),
				"{\"ServerID\":\"s1\",\"ServerName\":\"North\",\"RoleID\":\"r9\",\"RoleName\":\"Ann\",\"RoleLevel\":12}");
		await(CALLBACK_START_GAME, RESULT_OK);

		activity.getProductList("bestv_gem_60");
		JSONObject gem = await(CALLBACK_PRODUCT, RESULT_ITEM).getJSONObject("Data");
		assertEquals("r9", gem.getString("RoleID"));
		assertEquals(12, gem.getInt("RoleLevel"));

		activity.stopGame();
		await(CALLBACK_STOP_GAME, RESULT_OK);
		activity.stopGame();
		// First stop fails, the second is acknowledged then succeeds, and the third fails once the
		// game is stopped again.
		assertEquals(Arrays.asList(RESULT_FAIL, RESULT_ASYNC, RESULT_OK, RESULT_FAIL), pending(CALLBACK_STOP_GAME));
	}

	@Test
	public void unreadableRoleFailsStartGame() throws Exception
	{
		loggedIn();
		activity.startGame();
		JSONObject request = await(CALLBACK_FUNC_REQUEST, RESULT_FUNC_REQUEST).getJSONObject("Data");
		activity.notifyFuncRequestResult("RoleInfo", request.getString("Id"), "not json");
		await(CALLBACK_START_GAME, RESULT_FAIL);
	}

	@Test
	public void treasuresCountAndNeverGoBelowZero() throws Exception
	{
		init();
		activity.incTreasure("gold", 5);
		await(CALLBACK_TREASURE, RESULT_ITEM);
		activity.incTreasure("gems", 2);
		// gold holds 5, so -6 would take it to -1 and is refused; gold stays 5.
		activity.incTreasure("gold", -6);
		await(CALLBACK_TREASURE, RESULT_FAIL);
		// The filter "go" keeps gold and drops gems, so Count is 1.
		activity.getTreasureList("go");
		await(CALLBACK_TREASURE_LIST, RESULT_ITEM_END);
		List<JSONObject> list = sent(CALLBACK_TREASURE_LIST);
		assertEquals(1, list.get(1).getJSONObject("Data").getInt("Count"));
		assertEquals("gold", list.get(2).getJSONObject("Data").getString("Name"));
		assertEquals(5, list.get(2).getJSONObject("Data").getInt("Value"));
	}

	@Test
	public void logAndLogValues() throws Exception
	{
		init();
		activity.log(4, "net", 7, "connected");
		activity.log(1, "net", 7, "bad level");
		activity.log(4, "net", 7, " ");
		// Level 1 and a blank message are each refused; only the first call succeeds.
		assertEquals(Arrays.asList(RESULT_OK, RESULT_FAIL, RESULT_FAIL), pending(CALLBACK_REMOTE_LOG));
		activity.getLogValue("logins", 2);
		await(CALLBACK_REMOTE_LOG_VALUE, RESULT_ITEM);
		com.unity3d.player.UnityPlayer.messages.clear();
		activity.getLogValue("logins", 3);
		// The second call on logins reports 5, its 3 added to the earlier 2.
		assertEquals(5, await(CALLBACK_REMOTE_LOG_VALUE, RESULT_ITEM).getJSONObject("Data").getInt("Value"));
		activity.getLogValue("", 1);
		// An empty name fails; it is index 2 because the second logins call left two codes ahead
		// of it after the clear.
		assertEquals(RESULT_FAIL, (int) pending(CALLBACK_REMOTE_LOG_VALUE).get(2));
	}

	/**
	 * Settles first so answers posted to the looper are counted, then returns every code in send
	 * order.
	 */
	private static List<Integer> pending(String name) throws Exception
	{
		settle();
		return codes(name);
	}

	@Test
	public void extMethods() throws Exception
	{
		init();
		JSONArray methods = new JSONObject(activity.getExtMethodList()).getJSONObject("Data").getJSONArray("Methods");
		assertEquals("showWidget", methods.getJSONObject(0).getString("Name"));
		// runExtMethod returns its answer directly as a JSON string rather than as a Unity
		// message.
		JSONObject shown = new JSONObject(activity.runExtMethod("c1", "showWidget", "true"));
		assertEquals(RESULT_OK, shown.getInt("Code"));
		assertEquals("Void", shown.getJSONObject("Data").getString("Type"));
		assertEquals("c1", shown.getJSONObject("Data").getString("Cookie"));
		// A null cookie with an unknown method name gives RESULT_FAIL.
		assertEquals(RESULT_FAIL, new JSONObject(activity.runExtMethod(null, "fly", "")).getInt("Code"));
	}

	@Test
	public void shareScreenSavesAPngAndSharesIt() throws Exception
	{
		init();
		activity.shareScreen("shot", "com.tencent.mm", "{}");
		File file = new File(await(CALLBACK_SHARESCREEN, RESULT_OK).getJSONObject("Data").getString("File"));
		// The reported file must be a non-empty PNG, and the share intent must carry it as a
		// content Uri with the same file name.
		assertTrue(file.getName().endsWith(".png") && file.length() > 0);
		Intent share = app().getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		assertEquals(file.getName(), stream.getLastPathSegment());
	}

	@Test
	public void systemProperty()
	{
		activity.setSystemProperty("calnovan.test", "on");
		assertEquals("on", System.getProperty("calnovan.test"));
	}

	@Test
	public void exitAsksFirstAndBackCancels() throws Exception
	{
		init();
		// false asks before exiting; the negative button cancels and the activity stays open.
		activity.exit(false);
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		box.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		await(CALLBACK_EXIT_CANCELLED, RESULT_CANCELLED);
		assertFalse(activity.isFinishing());

		// The back key raises the same question; the positive button finishes the activity once
		// the looper settles.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitAppFinishesAtOnce()
	{
		// true finishes at once, with no dialog.
		activity.exit(true);
		assertTrue(activity.isFinishing());
	}
}
