/*
 * Drives purchases from the game activity through the SDK's pay screen and asserts the pay,
 * order-info and order-state callbacks. Each test logs in, then calls buy, which awaits the async
 * pay code and opens the pay screen. The test then picks a pay way, confirms, and brings the pay
 * screen back with backInSdk where an outside page or app would take over. Server-side state is
 * changed between steps, by marking orders paid, adding coins or answering paths empty, to reach
 * the ok, cancelled, fail and network-error branches. The last tests feed pay status codes
 * straight to the dialog's listener and check the phone-state permission notice.
 */
package com.sg.calnovan;

import static com.sg.calnovan.SGUtilUnityActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.galravio.mgamesdk.dialog.DialogActivity;
import com.galravio.mgamesdk.dialog.LoginDialog;
import com.galravio.mgamesdk.dialog.PayCoinDialog;
import com.galravio.mgamesdk.dialog.PayDialog;
import com.galravio.mgamesdk.dialog.WxplugDialog;
import com.galravio.mgamesdk.net.h5.WebViewActivity;
import com.galravio.mgamesdk.util.WxPayUtil;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends Harness
{
	/**
	 * The controller of the pay screen that buy last opened, kept so backInSdk can pause and
	 * resume that same screen.
	 */
	private ActivityController<DialogActivity> payScreen;

	/** Logged in, buys a product: OnPay 4 and the pay dialog open, its pay channels loaded. */
	private PayDialog buy(String productID, int quantity) throws Exception
	{
		activity.buyProduct(productID, quantity);
		await(CALLBACK_PAY, RESULT_ASYNC);
		payScreen = startNext(DialogActivity.class);
		settle();
		return (PayDialog) dialog();
	}

	/** Picks the pay-way choice in the picker. */
	private static void payWay(PayDialog pay, String choice)
	{
		// The pay-way picker opens as its own dialog, so the choice and its confirm are clicked on
		// the picker, not on the pay dialog.
		click(pay, "pay_way");
		Dialog picker = dialog();
		click(picker, choice);
		click(picker, "pway_confirm");
	}

	/** The pay screen comes back to the front, as after the H5 page or the plug-in app. */
	private void backInSdk()
	{
		// Pausing and resuming the pay screen is how these tests bring it back after the web page
		// or the plug-in app; pay results of those ways are asserted only after it.
		payScreen.pause().resume();
	}

	@Test
	public void alipayShowsTheOrderAndAnUnpaidOrderIsCancelled() throws Exception
	{
		loggedIn();
		PayDialog pay = buy("gem_60", 2);
		assertEquals("60 Gems", text(pay, "pay_product_name"));
		// Two of gem_60 at 6.00 each (see need_coin below) give the 12.00 shown.
		assertTrue(text(pay, "pay_product_price").contains("12.00"));
		assertEquals("Calnovan", text(pay, "pay_game_name"));
		click(pay, "pay_confirm");
		settle();
		startNext(WebViewActivity.class);
		backInSdk();
		// The order was never paid, so coming back reports it as cancelled.
		await(CALLBACK_PAY, RESULT_CANCELLED);
		assertEquals(Arrays.asList(RESULT_ASYNC, RESULT_CANCELLED), codes(CALLBACK_PAY));
	}

	@Test
	public void alipayPaidOrderIsDeliveredAndReportedPaid() throws Exception
	{
		loggedIn();
		click(buy("gem_300", 1), "pay_confirm");
		settle();
		String url = extras(startNext(WebViewActivity.class).get().getIntent());
		// The order id is what follows "order_id=" in the page's extras; the 9 skips the length of
		// that key.
		server.markPaid(url.substring(url.indexOf("order_id=") + 9).trim());
		backInSdk();
		await(CALLBACK_PAY, RESULT_OK);
		// Six seconds of main-looper time are run before awaiting, so a delayed order-state report
		// has had its turn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		JSONObject state = await(CALLBACK_ORDERSTATE, RESULT_ITEM).getJSONObject("Data");
		assertEquals("Paid", state.getString("State"));
		assertEquals("gem_300", state.getString("ProductID"));
	}

	@Test
	public void closingThePayDialogFailsThePayAndOrdersKeepTheirState() throws Exception
	{
		loggedIn();
		// Closing the pay dialog finishes the pay screen at once; the fail code is awaited after
		// the game activity is paused and resumed.
		click(buy("gem_60", 1), "pay_close");
		assertTrue(payScreen.get().isFinishing());
		controller.pause().resume();
		await(CALLBACK_PAY, RESULT_FAIL);

		// The closed order stays in the list as Failed with its quantity of 1, followed by the
		// end-of-list item.
		activity.getOrderInfoList("");
		JSONObject order = await(CALLBACK_ORDERINFO, RESULT_ITEM).getJSONObject("Data");
		await(CALLBACK_ORDERINFO, RESULT_ITEM_END);
		assertEquals("Failed", order.getString("State"));
		assertEquals(1, order.getInt("Num"));
		activity.getOrderState(order.getString("OrderID"));
		assertEquals("Failed", await(CALLBACK_ORDERSTATE, RESULT_ITEM).getJSONObject("Data").getString("State"));
		// An order id that is not known gives a fail code, not a state item.
		activity.getOrderState("no-such-order");
		await(CALLBACK_ORDERSTATE, RESULT_FAIL);
	}

	@Test
	public void unknownProductOrNoLoginFails() throws Exception
	{
		init();
		// Buying before login fails at once, with no async code first.
		activity.buyProduct("gem_60", 1);
		loggedIn();
		// An unknown product is accepted as async but then fails, and no pay screen is started.
		activity.buyProduct("no_such_product", 1);
		await(CALLBACK_PAY, RESULT_ASYNC);
		settle();
		assertEquals(Arrays.asList(RESULT_FAIL, RESULT_ASYNC, RESULT_FAIL), codes(CALLBACK_PAY));
		assertNull(app().getNextStartedActivity());
	}

	@Test
	public void wechatStartsThePluginAppWithTheSignedOrder() throws Exception
	{
		loggedIn();
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "com.galravio.mgame";
		// Installing a package with the plug-in's name makes the chosen way start the plug-in's
		// pay activity, with the signed order as its json extra.
		shadowOf(activity.getPackageManager()).installPackage(plugin);
		PayDialog pay = buy("gem_60", 1);
		payWay(pay, "pway_wechat");
		assertEquals("微信支付", text(pay, "pay_name"));
		click(pay, "pay_confirm");
		settle();
		Intent intent = app().getNextStartedActivity();
		assertEquals("com.galravio.mgame.WxPluginPayActivity", intent.getComponent().getClassName());
		JSONObject json = new JSONObject(intent.getStringExtra("json"));
		assertTrue(json.getString("prepayid").startsWith("wx"));
		assertEquals(32, json.getString("sign").length());
	}

	@Test
	public void wechatWithoutThePluginInstallsItThroughTheFileProvider() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The download goes to external storage, which must be mounted and lie under an
		// external-path root so the file provider can build a content address for it.
		WxPayUtil.apkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
		loggedIn();
		PayDialog pay = buy("gem_60", 1);
		payWay(pay, "pway_wechat");
		click(pay, "pay_confirm");
		// The download runs in the background, so the loop settles up to 500 times until the
		// plug-in install dialog is on top.
		for (int i = 0; i < 500 && !(dialog() instanceof WxplugDialog); i++)
			settle();
		assertTrue(new File(WxPayUtil.apkPath, WxPayUtil.ApkName).length() > 0);
		click(dialog(), "wxplug_confirm");
		Intent install = app().getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("content", install.getData().getScheme());
		assertEquals("com.sg.calnovan.fileProvider", install.getData().getAuthority());
		// The install intent views a content address from the app's file provider, typed as an
		// Android package.
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void platformCoinsPayOnlyWithEnoughCoins() throws Exception
	{
		String phone = loggedIn();
		// The addresses in this list are checked below to all use https.
		List<String> asked = answerEmptyTo();
		PayDialog pay = buy("gem_60", 1);
		payWay(pay, "pway_gcion");
		click(pay, "pay_confirm");
		Dialog coins = dialog();
		assertTrue(coins instanceof PayCoinDialog);
		settle();
		assertTrue(text(coins, "need_coin").contains("6.00"));
		// With no coins the balance starts at 0 against the 6.00 needed, so confirming fails the
		// pay.
		assertTrue(text(coins, "pay_coin").startsWith("0 "));
		for (String url : asked)
			assertTrue(url, url.startsWith("https:"));
		click(coins, "coin_confirm");
		await(CALLBACK_PAY, RESULT_FAIL);

		// After 10 coins are added for this phone, the same purchase succeeds.
		server.addCoins(phone, 10);
		pay = buy("gem_60", 1);
		payWay(pay, "pway_gcion");
		click(pay, "pay_confirm");
		click(dialog(), "coin_confirm");
		await(CALLBACK_PAY, RESULT_OK);

		// An empty balance answer shows the network-error toast instead of the coin dialog's
		// amounts.
		answerEmptyTo("/balancequery.php");
		pay = buy("gem_60", 1);
		payWay(pay, "pway_gcion");
		click(pay, "pay_confirm");
		settle();
		assertEquals(string("base_network_error"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyAnswersFailThePay() throws Exception
	{
		loggedIn();
		// Empty answers while the order is set up fail the pay without leaving the pay screen.
		answerEmptyTo("/initpay", "/createorder");
		click(buy("gem_60", 1), "pay_confirm");
		await(CALLBACK_PAY, RESULT_FAIL);

		com.unity3d.player.UnityPlayer.messages.clear();
		// An empty answer to the order query after coming back from the web page also fails the
		// pay.
		answerEmptyTo("/query");
		click(buy("gem_60", 1), "pay_confirm");
		settle();
		startNext(WebViewActivity.class);
		backInSdk();
		await(CALLBACK_PAY, RESULT_FAIL);
	}

	@Test
	public void payWithoutAStoredPhoneAsksForLogin() throws Exception
	{
		loggedIn();
		PayDialog pay = buy("gem_60", 1);
		// The stored phone is removed after the pay dialog is open, so confirming opens the login
		// dialog instead of paying.
		activity.getSharedPreferences("config", 0).edit().remove("phone").commit();
		click(pay, "pay_confirm");
		assertTrue(dialog() instanceof LoginDialog);
	}

	@Test
	public void payStatusCodesReachUnity() throws Exception
	{
		loggedIn();
		// Each pair is a status given to the dialog's status listener and the pay code the game
		// should then get: 601 gives cancelled, 700 gives fail and 900 gives ok.
		int[][] statuses = { { 601, RESULT_CANCELLED }, { 700, RESULT_FAIL }, { 900, RESULT_OK } };
		for (int[] status : statuses)
		{
			com.unity3d.player.UnityPlayer.messages.clear();
			buy("gem_60", 1).getStatusListener().getStatus(String.valueOf(status[0]));
			await(CALLBACK_PAY, status[1]);
		}
	}

	@Test
	public void refusedPhoneStatePermissionShowsTheNotice() throws Exception
	{
		loggedIn();
		app().denyPermissions(Manifest.permission.READ_PHONE_STATE);
		buy("gem_60", 1);
		DialogActivity screen = payScreen.get();
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertTrue(Arrays.asList(asked).contains(Manifest.permission.READ_PHONE_STATE));
		// Answering the permission request as denied shows the notice alert.
		screen.onRequestPermissionsResult(0, asked, new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		// Earlier started screens are cleared so the next one read is the one opened by the
		// notice's positive button, the app's details settings.
		app().clearNextStartedActivities();
		assertEquals(string("cancel"), notice.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app().getNextStartedActivity().getAction());
	}
}
