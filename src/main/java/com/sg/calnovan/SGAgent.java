/*
 * Bridges a game and the U8 plug-in host. The game forwards its activity lifecycle here and calls
 * methods to log in, buy products, pull product and order lists, keep local counters and share
 * screenshots; it gets answers through one SGClient. Progress reaches the client as onStateChange
 * events of three types: session, pay, and a begin/end request pair around each operation.
 * U8Listener turns the host's result codes and callbacks into session and pay transitions.
 * onCreate must run first, because most methods use its activity or client.
 */
package com.sg.calnovan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.galravio.mgamesdk.util.StringUtils;
import com.u8.sdk.PayParams;
import com.u8.sdk.PayResult;
import com.u8.sdk.SDKParams;
import com.u8.sdk.ServerParams;
import com.u8.sdk.U8SDK;
import com.u8.sdk.U8UserAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The game's side of the channel SDK: it drives the U8 plug-in host and reports to one SGClient. Every
 * call to the client is posted on the main looper, so it never happens inside the agent call that
 * started the work; a call that cannot start returns false.
 */
public class SGAgent
{
	//========================================================
	// Client
	//========================================================

	public interface SGClient
	{
		void onLog(String s);
		void onLog(String m, String d);
		void onStateChange(int stateType, int orgState, int newState, int reason, int op, String extraString);
		void onOrderStateChange(String productID, int quantity, String orderID, String orderState, String statusMessage);
		void onPlayerDetails(String details);
		boolean onProductBegin(int count);
		void onProductFound(UProduct product);
		void onProductEnd();
		boolean onOrderInfoBegin(int count);
		void onOrderInfoFound(UOrder order);
		void onOrderInfoEnd();
		void onTreasureListFound(String[] treasureList);
		void onTreasureChange(String name, int value);
		void onLogValue(String name, int value, String msg);
		void onExitCancelled();
		void onExtMethodNotification(String cookie, int option, String text);
		void onFuncRequest(String func, String id, String body);
	}

	//========================================================
	// States, reasons, ops
	//========================================================

	private static final int TYPE_SESSION = 0;
	/**
	 * State type codes passed to onStateChange; they index STATE_TYPE_NAMES and STATE_NAMES, so
	 * the values and the array order must stay in step.
	 */
	private static final int TYPE_REQUEST = 1;
	private static final int TYPE_PAY = 2;

	/**
	 * The gap from 4 to 7 matches null entries in STATE_NAMES[0], which the name lookups report as
	 * "Unknown".
	 */
	static final int SESSION_NONE = 0;
	static final int SESSION_INITIALIZING = 1;
	static final int SESSION_READY = 2;
	static final int SESSION_LOGGING_IN = 3;
	static final int SESSION_LOGGED_IN = 8;
	static final int SESSION_LOGGING_OUT = 9;

	/**
	 * PAY_PAID is where a successful pay stays, and unlike ORDERING or PAYING it does not block a
	 * new buyProduct.
	 */
	static final int PAY_IDLE = 0;
	static final int PAY_ORDERING = 1;
	static final int PAY_PAYING = 2;
	static final int PAY_PAID = 4;

	/**
	 * Reason codes index REASON_NAMES, whose entry 0 is "None".
	 */
	static final int REASON_REQUEST = 1;
	static final int REASON_SUCCESS = 2;
	static final int REASON_FAIL = 3;
	static final int REASON_CANCEL = 4;

	/**
	 * Op codes index OP_NAMES; 17 has no constant and a null name, so getOpName(17) gives
	 * "Unknown".
	 */
	static final int OP_INIT = 1;
	static final int OP_LOGIN = 2;
	static final int OP_RECOVER = 3;
	static final int OP_VERIFY = 4;
	static final int OP_LOGOUT = 5;
	static final int OP_LOGOUT_NOTIFY = 6;
	static final int OP_START_GAME = 7;
	static final int OP_STOP_GAME = 8;
	static final int OP_PRODUCTS = 9;
	static final int OP_ORDER_INFO = 10;
	static final int OP_TREASURE_LIST = 11;
	static final int OP_TREASURE = 12;
	static final int OP_LOG_VALUE = 13;
	static final int OP_ORDER = 14;
	static final int OP_PAY = 15;
	static final int OP_ORDER_STATE = 16;
	static final int OP_PLAYER_DETAILS = 18;
	static final int OP_SHARE_SCREEN = 19;

	/**
	 * Read by the get*Name methods through name(), which maps out-of-range indexes and null
	 * entries to "Unknown".
	 */
	private static final String[] STATE_TYPE_NAMES = { "Session", "Request", "Pay" };
	private static final String[][] STATE_NAMES = {
		{ "None", "Initializing", "Ready", "LoggingIn", null, null, null, null, "LoggedIn", "LoggingOut" },
		{ "Idle", "Busy" },
		{ "Idle", "Ordering", "Paying", null, "Paid" } };
	private static final String[] REASON_NAMES = { "None", "Request", "Success", "Fail", "Cancel" };
	private static final String[] OP_NAMES = { null, "Init", "Login", "Recover", "Verify", "Logout", "LogoutNotify",
		"StartGame", "StopGame", "Products", "OrderInfo", "TreasureList", "Treasure", "LogValue", "Order", "Pay",
		"OrderState", null, "PlayerDetails", "ShareScreen" };

	//========================================================
	//========================================================

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Both are set by onCreate; activity backs preferences, product loading, package info, exit
	 * and screenshots.
	 */
	private Activity activity;
	private SGClient client;

	/**
	 * Changed only through setSessionState, which posts each transition to the client.
	 */
	private int sessionState = SESSION_NONE;
	/**
	 * Remembers which op started the current login, so a failure from host code 5 is reported as
	 * OP_LOGIN or OP_RECOVER.
	 */
	private int loginOp;
	/**
	 * All-null placeholders until verifyLogin succeeds and again after a logout; these fields are
	 * never null, so getSession and getAccount callers need no null check.
	 */
	private Session session = new Session(null, null, null);
	private Account account = new Account(null, null, null, null);

	/**
	 * payOrder is set just before PAY_PAYING and cleared by endPay.
	 */
	private int payState = PAY_IDLE;
	private UOrder payOrder;
	/**
	 * Every order placed in this run, in the order placed; kept only in memory, so getOrderState
	 * and getOrderInfoList see nothing from earlier runs.
	 */
	private final List<UOrder> orders = new ArrayList<UOrder>();
	/**
	 * By default the order is checked 1 s and 5 s after a pay starts.
	 */
	private int[] orderStateCheckingIntervals = { 1000, 5000 };

	/**
	 * products caches UProduct.load; productPull and orderPull are non-null only while the client
	 * is pulling a list, which refuses a second getProducts or getOrderInfoList.
	 */
	private List<UProduct> products;
	private List<UProduct> productPull;
	private int productPullIndex;
	private List<UOrder> orderPull;
	private int orderPullIndex;

	/**
	 * role is set by notifyFuncRequestResult and cleared by stopGame; roleRequestID is the id of
	 * the single RoleInfo request awaiting an answer, taken from the counter funcRequestCount.
	 */
	private JSONObject role;
	private String roleRequestID;
	private int funcRequestCount;

	/**
	 * Set only by the showWidget extension method.
	 */
	private boolean widgetShown = true;

	//========================================================
	// Lifecycle
	//========================================================

	public void onCreate(Activity activity, SGClient client)
	{
		// Both must be set before init, since the host may call U8Listener during init and the
		// posted callbacks read client.
		this.activity = activity;
		this.client = client;
		// INITIALIZING is set before init so code 1 can move it to READY. If init then returns
		// false, the state falls back to NONE whatever it became: a READY from code 1 goes to NONE
		// with REASON_FAIL.
		setSessionState(SESSION_INITIALIZING, REASON_REQUEST, OP_INIT);
		// The user plug-in reports init done (code 1) from inside init.
		if (!U8SDK.getInstance().init(activity, new U8Listener()) && sessionState != SESSION_NONE)
			setSessionState(SESSION_NONE, REASON_FAIL, OP_INIT);
	}

	/**
	 * The lifecycle methods from here to onRequestPermissionsResult only forward to the U8 host
	 * singleton.
	 */
	public void onStart()
	{
		U8SDK.getInstance().onStart();
	}

	public void onResume()
	{
		U8SDK.getInstance().onResume();
	}

	public void onPause()
	{
		U8SDK.getInstance().onPause();
	}

	public void onStop()
	{
		U8SDK.getInstance().onStop();
	}

	public void onRestart()
	{
		U8SDK.getInstance().onRestart();
	}

	public void onDestroy()
	{
		U8SDK.getInstance().onDestroy();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		U8SDK.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	public void onNewIntent(Intent intent)
	{
		U8SDK.getInstance().onNewIntent(intent);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		U8SDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * The Back key asks to exit and is consumed; other keys are not.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return false;
		exit();
		return true;
	}

	//========================================================
	// Configuration
	//========================================================

	/**
	 * Takes a query string "a=1&b=2"; every PAR_* key goes to ServerParams.
	 */
	public boolean setStartupParams(String s)
	{
		// Only null is refused; an empty string or one with no PAR_ keys still returns true. Keys
		// keep their PAR_ prefix when stored, e.g. "PAR_SGSERVER=x&debug=1" stores only
		// PAR_SGSERVER.
		if (s == null)
			return false;
		for (Map.Entry<String, String> e : SGMiscUtil.convertQueryToMap(s, "&").entrySet())
			if (e.getKey().startsWith("PAR_"))
				ServerParams.setString(e.getKey(), e.getValue());
		return true;
	}

	/**
	 * The delays in ms after a pay starts at which the order is checked; null stops checking.
	 */
	public void setOrderStateCheckingIntervals(int[] intervals)
	{
		// Stored without copying; each later buyProduct schedules one check per entry, and setting
		// null also silences checks already scheduled, since they reread this field.
		orderStateCheckingIntervals = intervals;
	}

	public Map<String, String> getChannelConfigs()
	{
		// A null SDKParams gives an empty map, so lookups such as U8_Channel return null instead
		// of throwing.
		SDKParams params = U8SDK.getInstance().getSDKParams();
		return params != null ? params.getAll() : new HashMap<String, String>();
	}

	public String getChannelName()
	{
		String name = getChannelConfigs().get("U8_Channel");
		return name != null ? name : "";
	}

	public String getApkVersionName()
	{
		try
		{
			// Any failure, including a null activity before onCreate, is caught and gives an empty
			// string.
			String name = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			return name != null ? name : "";
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public Session getSession()
	{
		return session;
	}

	public Account getAccount()
	{
		return account;
	}

	//========================================================
	// Session
	//========================================================

	public boolean login()
	{
		// Only from READY; the outcome arrives later through U8Listener.onLoginResult or host code
		// 5.
		if (sessionState != SESSION_READY)
			return false;
		loginOp = OP_LOGIN;
		setSessionState(SESSION_LOGGING_IN, REASON_REQUEST, OP_LOGIN);
		U8SDK.getInstance().getUser().login();
		return true;
	}

	public boolean recover(String recoverToken)
	{
		U8UserAdapter user = U8SDK.getInstance().getUser();
		// Also refused when the user plug-in has no recover method; the outcome is reported like a
		// login, but with OP_RECOVER.
		if (sessionState != SESSION_READY || !user.isSupportMethod("recover"))
			return false;
		loginOp = OP_RECOVER;
		setSessionState(SESSION_LOGGING_IN, REASON_REQUEST, OP_RECOVER);
		user.recover(recoverToken);
		return true;
	}

	public boolean logout()
	{
		// The logout ends in U8Listener.onLogout, back to READY, or in host code 9, back to
		// LOGGED_IN.
		if (sessionState != SESSION_LOGGED_IN)
			return false;
		setSessionState(SESSION_LOGGING_OUT, REASON_REQUEST, OP_LOGOUT);
		U8SDK.getInstance().getUser().logout();
		return true;
	}

	/**
	 * Lets the user plug-in ask for confirmation when it can; otherwise finishes the activity.
	 */
	public void exit()
	{
		// A null user adapter also falls back to finishing the activity; a cancelled exit comes
		// back through U8Listener.onExitCancelled.
		U8UserAdapter user = U8SDK.getInstance().getUser();
		if (user != null && user.isSupportMethod("exit"))
			user.exit();
		else
			activity.finish();
	}

	private void verifyLogin(String result)
	{
		// Drops login results that arrive outside a login or recover.
		if (sessionState != SESSION_LOGGING_IN)
			return;
		// The plug-in turns its result string into a map; a null map or an empty userId counts as
		// a failed verify and returns the session to READY.
		Map<String, String> map = U8SDK.getInstance().getUser().loginResultToMap(result);
		String userId = map != null ? map.get("userId") : null;
		if (TextUtils.isEmpty(userId))
		{
			setSessionState(SESSION_READY, REASON_FAIL, OP_VERIFY);
			return;
		}
		// A fresh random recover token is made for each login and kept in both Session and
		// Account.
		String recoverToken = UUID.randomUUID().toString();
		// GameKey is the MD5 of the channel's app-id config value followed by the user id; a
		// missing config value is concatenated as the text null.
		String gameKey = StringUtils.md5(getChannelConfigs().get("BesTV_APPID") + userId);
		// Session keeps the raw result as its login extension; Account uses userId as the open ID
		// and takes the map's phone, which may be null.
		session = new Session(userId, result, recoverToken);
		account = new Account(userId, recoverToken, map.get("phone"), gameKey);
		setSessionState(SESSION_LOGGED_IN, REASON_SUCCESS, OP_VERIFY);
	}

	//========================================================
	// Products
	//========================================================

	/**
	 * filter: comma-separated channel product ids, empty for all. The client pulls the products
	 * with wantProduct.
	 */
	public boolean getProducts(String filter, boolean reload)
	{
		// Refused while a product pull runs or when products cannot be loaded. Example: filter "
		// a, ,b " gives ids [a, b]; a null or empty filter keeps every product.
		if (productPull != null || !loadProducts(reload))
			return false;
		List<String> ids = new ArrayList<String>();
		for (String id : (filter != null ? filter : "").split(","))
			if (!id.trim().isEmpty())
				ids.add(id.trim());
		final List<UProduct> list = new ArrayList<UProduct>();
		for (UProduct p : products)
		{
			// Every cached product gets the current role, filtered out or not, and role may be
			// null.
			p.setRole(role);
			if (ids.isEmpty() || ids.contains(p.getChannelProductID()))
				list.add(p);
		}

		// The pull uses this new list, so reloading products during the pull does not change what
		// the client receives.
		productPull = list;
		productPullIndex = 0;
		requestBegin(OP_PRODUCTS);
		post(new Runnable()
		{
			public void run()
			{
				// The boolean from onProductBegin is not read; the client drives the pull by
				// calling wantProduct.
				client.onProductBegin(list.size());
			}
		});
		return true;
	}

	/**
	 * Each call hands out one product, and the call after the last one ends the pull; 2 products
	 * take 3 calls, the third posting onProductEnd and the request end.
	 */
	public void wantProduct()
	{
		if (productPull == null)
			return;
		if (productPullIndex < productPull.size())
		{
			final UProduct p = productPull.get(productPullIndex++);
			post(new Runnable()
			{
				public void run()
				{
					client.onProductFound(p);
				}
			});
		}
		else
		{
			productPull = null;
			post(new Runnable()
			{
				public void run()
				{
					client.onProductEnd();
				}
			});
			requestEnd(OP_PRODUCTS, REASON_SUCCESS, "");
		}
	}

	private boolean loadProducts(boolean reload)
	{
		// A reload replaces the cache only on success; a failing reload keeps the old list but
		// returns false.
		if (products != null && !reload)
			return true;
		try
		{
			products = UProduct.load(activity);
			return true;
		}
		catch (Exception e)
		{
			postLog("products.json: " + e + "\n");
			return false;
		}
	}

	//========================================================
	// Orders
	//========================================================

	public boolean buyProduct(String productID, int quantity, String ext)
	{
		// IDLE and PAID both allow a purchase; only an order or payment in progress blocks it.
		if (sessionState != SESSION_LOGGED_IN || payState == PAY_ORDERING || payState == PAY_PAYING)
			return false;
		// Entering ORDERING first means an unknown product shows as ORDERING then IDLE with
		// REASON_FAIL, and the method still returns true.
		setPayState(PAY_ORDERING, REASON_REQUEST, OP_ORDER);
		UProduct product = null;
		// If several products share the id, the last match wins; a load failure leaves product
		// null.
		if (loadProducts(false))
			for (UProduct p : products)
				if (p.getProductID().equals(productID))
					product = p;
		if (product == null)
		{
			setPayState(PAY_IDLE, REASON_FAIL, OP_ORDER);
			return true;
		}

		PayParams params = new PayParams();
		params.setProductId(product.getProductID());
		params.setProductName(product.getProductName());
		// The total is the unit price times quantity, e.g. 600 × 3 = 1800.
		params.setPrice(product.getPrice() * quantity);
		params.setBuyNum(quantity);
		// Order id is a random UUID with its dashes removed, 32 hex characters.
		params.setOrderID(UUID.randomUUID().toString().replace("-", ""));
		params.setChannelProductID(product.getChannelProductID());
		params.setChannelProductName(product.getChannelProductName());
		params.setPayNotifyUrl(ServerParams.getString(ServerParams.PAR_SGSERVER, "/pay/notify"));
		// The buyer is the session username, which getOrderInfoList matches against.
		payOrder = new UOrder(product, params, session.getUsername());
		orders.add(payOrder);

		// Checks are scheduled before the host pay call, so their delays count from the start of
		// payment.
		setPayState(PAY_PAYING, REASON_REQUEST, OP_PAY);
		checkOrderState(payOrder);
		U8SDK.getInstance().getPay().pay(params);
		return true;
	}

	public boolean getOrderState(String orderID)
	{
		// Linear search over this run's orders; an unknown id returns false with no request
		// events. A found order is reported even when unchanged, and its reportedState is updated.
		for (UOrder order : orders)
		{
			if (order.getOrderTicket().getOrderID().equals(orderID))
			{
				requestBegin(OP_ORDER_STATE);
				reportOrderState(order);
				requestEnd(OP_ORDER_STATE, REASON_SUCCESS, "");
				return true;
			}
		}
		return false;
	}

	/**
	 * This run's orders bought by user (empty for all), pulled like the products.
	 */
	public boolean getOrderInfoList(String user)
	{
		// Only one order pull at a time; a null or empty user matches every order.
		if (orderPull != null)
			return false;
		final List<UOrder> list = new ArrayList<UOrder>();
		for (UOrder order : orders)
			if (TextUtils.isEmpty(user) || user.equals(order.buyer))
				list.add(order);

		orderPull = list;
		orderPullIndex = 0;
		requestBegin(OP_ORDER_INFO);
		post(new Runnable()
		{
			public void run()
			{
				client.onOrderInfoBegin(list.size());
			}
		});
		return true;
	}

	/**
	 * Works like wantProduct: one order per call, and the call after the last posts onOrderInfoEnd
	 * and the request end.
	 */
	public void wantOrderInfo()
	{
		if (orderPull == null)
			return;
		if (orderPullIndex < orderPull.size())
		{
			final UOrder order = orderPull.get(orderPullIndex++);
			post(new Runnable()
			{
				public void run()
				{
					client.onOrderInfoFound(order);
				}
			});
		}
		else
		{
			orderPull = null;
			post(new Runnable()
			{
				public void run()
				{
					client.onOrderInfoEnd();
				}
			});
			requestEnd(OP_ORDER_INFO, REASON_SUCCESS, "");
		}
	}

	/**
	 * Acts only during PAY_PAYING, so a result with no payment running is dropped. The order keeps
	 * the state text, so later checks and getOrderState report it.
	 */
	private void endPay(int newState, int reason, String orderState)
	{
		if (payState != PAY_PAYING)
			return;
		payOrder.state = orderState;
		payOrder = null;
		setPayState(newState, reason, OP_PAY);
	}

	/**
	 * Checks the order at each delay and reports its state when it changed since the last report.
	 */
	private void checkOrderState(final UOrder order)
	{
		// Each check reports only if the state differs from the last one reported. Example: with
		// {1000, 5000}, a payment that ends at 3 s is reported by the 5 s check, unless a report
		// already carried that state.
		if (orderStateCheckingIntervals == null)
			return;
		for (int delay : orderStateCheckingIntervals)
			handler.postDelayed(new Runnable()
			{
				public void run()
				{
					if (orderStateCheckingIntervals != null && !order.state.equals(order.reportedState))
						reportOrderState(order);
				}
			}, delay);
	}

	private void reportOrderState(UOrder order)
	{
		final String productID = order.getProduct().getProductID();
		final int quantity = order.getPayParams().getBuyNum();
		final String orderID = order.getOrderTicket().getOrderID();
		final String state = order.state;
		// Updated at report time, before the post runs, so a check firing meanwhile treats this
		// state as reported.
		order.reportedState = state;
		post(new Runnable()
		{
			public void run()
			{
				client.onOrderStateChange(productID, quantity, orderID, state, "");
			}
		});
	}

	//========================================================
	// Player and game
	//========================================================

	public boolean getPlayerDetails()
	{
		// The details are gathered now and the client gets a snapshot string; role fields appear
		// only after startGame has stored a role.
		if (sessionState != SESSION_LOGGED_IN)
			return false;
		JSONObject json = SGJsonUtil.createJSONObject();
		SGJsonUtil.putJSONObjectString(json, "ChannelName", getChannelName());
		SGJsonUtil.putJSONObjectString(json, "Username", session.getUsername());
		SGJsonUtil.putJSONObjectString(json, "LoginExtension", session.getLoginExtension());
		SGJsonUtil.putJSONObjectString(json, "RecoverToken", session.getRecoverToken());
		SGJsonUtil.putJSONObjectString(json, "OpenID", account.getSGOpenID());
		SGJsonUtil.putJSONObjectString(json, "Phone", account.getPhone());
		SGJsonUtil.putJSONObjectString(json, "GameKey", account.getSGGameKey());
		if (role != null)
			for (String key : new String[] { "ServerID", "ServerName", "RoleID", "RoleName", "RoleLevel" })
				SGJsonUtil.putJSONObjectObject(json, key, role.opt(key));
		final String details = SGJsonUtil.stringifyJSONObject(json);

		requestBegin(OP_PLAYER_DETAILS);
		post(new Runnable()
		{
			public void run()
			{
				client.onPlayerDetails(details);
			}
		});
		requestEnd(OP_PLAYER_DETAILS, REASON_SUCCESS, "");
		return true;
	}

	/**
	 * Asks the game for its role with onFuncRequest("RoleInfo", id, ""); the answer comes through
	 * notifyFuncRequestResult.
	 */
	public boolean startGame()
	{
		// One role at a time: refused while a role is stored or a RoleInfo request is outstanding.
		if (sessionState != SESSION_LOGGED_IN || role != null || roleRequestID != null)
			return false;
		// Ids count up from 1 over the agent's life.
		final String id = String.valueOf(++funcRequestCount);
		roleRequestID = id;
		requestBegin(OP_START_GAME);
		post(new Runnable()
		{
			public void run()
			{
				client.onFuncRequest("RoleInfo", id, "");
			}
		});
		return true;
	}

	public void notifyFuncRequestResult(String func, String id, String result)
	{
		// Answers for another func or a stale id are ignored; the OP_START_GAME request ends only
		// in this method.
		if (!"RoleInfo".equals(func) || roleRequestID == null || !roleRequestID.equals(id))
			return;
		roleRequestID = null;
		// A null parse result ends the request with REASON_FAIL and stores no role, so startGame
		// can be called again.
		JSONObject json = SGJsonUtil.createJSONObject(result);
		if (json == null)
		{
			requestEnd(OP_START_GAME, REASON_FAIL, "");
			return;
		}
		// Only five fields are copied; optString gives "" and optInt gives 0 for any that are
		// missing.
		role = SGJsonUtil.createJSONObject();
		SGJsonUtil.putJSONObjectString(role, "ServerID", json.optString("ServerID"));
		SGJsonUtil.putJSONObjectString(role, "ServerName", json.optString("ServerName"));
		SGJsonUtil.putJSONObjectString(role, "RoleID", json.optString("RoleID"));
		SGJsonUtil.putJSONObjectString(role, "RoleName", json.optString("RoleName"));
		SGJsonUtil.putJSONObjectInt(role, "RoleLevel", json.optInt("RoleLevel"));
		requestEnd(OP_START_GAME, REASON_SUCCESS, "");
	}

	public boolean stopGame()
	{
		// With no stored role nothing is posted and false is returned; a pending RoleInfo request
		// is left as it is.
		if (role == null)
			return false;
		role = null;
		requestBegin(OP_STOP_GAME);
		requestEnd(OP_STOP_GAME, REASON_SUCCESS, "");
		return true;
	}

	//========================================================
	// Treasures and log values
	//========================================================

	public boolean getTreasureList(String prefix)
	{
		List<String> list = new ArrayList<String>();
		// TreeMap sorts by key, so the list is in name order. Example: prefix "gem" with gem_a=3
		// and coin=5 stored gives ["gem_a=3"]; a null prefix lists all.
		for (Map.Entry<String, ?> e : new TreeMap<String, Object>(prefs("sg_treasure").getAll()).entrySet())
			if (prefix == null || e.getKey().startsWith(prefix))
				list.add(e.getKey() + "=" + e.getValue());
		final String[] treasures = list.toArray(new String[0]);

		requestBegin(OP_TREASURE_LIST);
		post(new Runnable()
		{
			public void run()
			{
				client.onTreasureListFound(treasures);
			}
		});
		requestEnd(OP_TREASURE_LIST, REASON_SUCCESS, "");
		return true;
	}

	public boolean incTreasure(final String name, int delta)
	{
		if (TextUtils.isEmpty(name))
			return false;
		SharedPreferences prefs = prefs("sg_treasure");
		// A change that would go below zero fails and stores nothing: stored 2 with delta -3 gives
		// -1, so the request ends with REASON_FAIL.
		final int value = prefs.getInt(name, 0) + delta;
		requestBegin(OP_TREASURE);
		if (value < 0)
		{
			requestEnd(OP_TREASURE, REASON_FAIL, "");
			return true;
		}
		prefs.edit().putInt(name, value).apply();
		post(new Runnable()
		{
			public void run()
			{
				client.onTreasureChange(name, value);
			}
		});
		requestEnd(OP_TREASURE, REASON_SUCCESS, "");
		return true;
	}

	/**
	 * level is an android.util.Log priority (2..7).
	 */
	public boolean log(int level, String module, int uidHash, String message)
	{
		// The message is written with the module as tag, "SG" when module is null, and the uid
		// hash in front of the text.
		if (level < Log.VERBOSE || level > Log.ASSERT || message == null)
			return false;
		Log.println(level, module != null ? module : "SG", uidHash + " " + message);
		return true;
	}

	public boolean getLogValue(final String name, int inc)
	{
		if (TextUtils.isEmpty(name))
			return false;
		SharedPreferences prefs = prefs("sg_logvalue");
		// Unlike incTreasure, any result is stored, negatives included, and inc 0 just reads the
		// value; these counters live in a separate preferences file.
		final int value = prefs.getInt(name, 0) + inc;
		prefs.edit().putInt(name, value).apply();
		requestBegin(OP_LOG_VALUE);
		post(new Runnable()
		{
			public void run()
			{
				client.onLogValue(name, value, "");
			}
		});
		requestEnd(OP_LOG_VALUE, REASON_SUCCESS, "");
		return true;
	}

	private SharedPreferences prefs(String name)
	{
		// Each name is its own private preferences file, so treasures and log values never share
		// keys.
		return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	//========================================================
	// Extension methods and screen sharing
	//========================================================

	/**
	 * "?" lists the methods ("*s" + one "prototype=prop" line each); "showWidget true|false" answers
	 * "*v"; anything else "!e" + a reason.
	 */
	public String runExtMethod(String cookie, String cmdline)
	{
		// A null or blank cmdline splits to [""], which falls through to "!eunknown method: ".
		String[] args = (cmdline != null ? cmdline : "").trim().split("\\s+");
		if (args.length == 1 && args[0].equals("?"))
			return "*svoid showWidget(boolean show)=0";
		if (!args[0].equals("showWidget"))
			return "!eunknown method: " + args[0];
		// Only lowercase true or false pass this check, so "TRUE" is rejected.
		if (args.length != 2 || !Arrays.asList("true", "false").contains(args[1]))
			return "!eusage: showWidget true|false";
		widgetShown = Boolean.parseBoolean(args[1]);
		return "*v";
	}

	/**
	 * Saves the activity's window as a PNG in the cache dir and, when platform is given, sends it
	 * to that package; op 19 ends with the file path.
	 */
	public boolean shareScreen(String option, String platform, String configJSON)
	{
		// The request begins before capture, and each return path after this posts a matching end.
		requestBegin(OP_SHARE_SCREEN);
		File file = new File(activity.getCacheDir(), "screen_" + System.currentTimeMillis() + ".png");
		try
		{
			View view = activity.getWindow().getDecorView();
			// Both sides are at least 1 because createBitmap rejects a zero size, which a view has
			// before its first layout.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			// try-with-resources closes the stream even when compression fails.
			try (FileOutputStream out = new FileOutputStream(file))
			{
				if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
					throw new Exception("PNG compression failed");
			}
		}
		catch (Exception e)
		{
			// A capture or write failure ends the request with REASON_FAIL but still returns true,
			// since the call did start.
			postLog("shareScreen: " + e + "\n");
			requestEnd(OP_SHARE_SCREEN, REASON_FAIL, "");
			return true;
		}

		// Sharing is best effort: a failure here is only logged, and the request still ends with
		// REASON_SUCCESS and the file path.
		if (!TextUtils.isEmpty(platform))
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/png");
				intent.setPackage(platform);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// The authority is the package name plus ".fileProvider" and must match a
				// FileProvider declared for the app.
				intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file));
				intent.putExtra(Intent.EXTRA_SUBJECT, option);
				intent.putExtra(Intent.EXTRA_TEXT, configJSON);
				activity.startActivity(intent);
			}
			catch (Exception e)
			{
				postLog("shareScreen: " + e + "\n");
			}
		}
		requestEnd(OP_SHARE_SCREEN, REASON_SUCCESS, file.getAbsolutePath());
		return true;
	}

	//========================================================
	// Names
	//========================================================

	public String getStateTypeName(int stateType)
	{
		return name(STATE_TYPE_NAMES, stateType);
	}

	public String getStateName(int stateType, int state)
	{
		// Out-of-range types give "Unknown" before STATE_NAMES is indexed. Example: (0, 5) hits a
		// null entry and gives "Unknown"; (2, 4) gives "Paid".
		return stateType >= 0 && stateType < STATE_NAMES.length ? name(STATE_NAMES[stateType], state) : "Unknown";
	}

	public String getStateChangeReasonName(int reason)
	{
		return name(REASON_NAMES, reason);
	}

	public String getOpName(int op)
	{
		return name(OP_NAMES, op);
	}

	private static String name(String[] names, int i)
	{
		return i >= 0 && i < names.length && names[i] != null ? names[i] : "Unknown";
	}

	//========================================================
	// Utilities
	//========================================================

	private void post(Runnable r)
	{
		// Every client callback goes through this main-looper handler, so callbacks run in posting
		// order.
		handler.post(r);
	}

	private void postLog(final String s)
	{
		post(new Runnable()
		{
			public void run()
			{
				client.onLog(s);
			}
		});
	}

	private void postStateChange(final int stateType, final int orgState, final int newState, final int reason, final int op, final String extraString)
	{
		post(new Runnable()
		{
			public void run()
			{
				client.onStateChange(stateType, orgState, newState, reason, op, extraString);
			}
		});
	}

	private void setSessionState(int newState, int reason, int op)
	{
		// Posts every assignment, even one to the same state.
		int orgState = sessionState;
		sessionState = newState;
		postStateChange(TYPE_SESSION, orgState, newState, reason, op, "");
	}

	private void setPayState(int newState, int reason, int op)
	{
		int orgState = payState;
		payState = newState;
		postStateChange(TYPE_PAY, orgState, newState, reason, op, "");
	}

	private void requestBegin(int op)
	{
		// Request events always go 0 to 1 at begin and 1 to 0 at end; nothing counts nesting, so
		// overlapping requests show as separate pairs.
		postStateChange(TYPE_REQUEST, 0, 1, REASON_REQUEST, op, "");
	}

	private void requestEnd(int op, int reason, String extraString)
	{
		postStateChange(TYPE_REQUEST, 1, 0, reason, op, extraString);
	}

	//========================================================
	// Inner types
	//========================================================

	//--------------------------------------------------------
	// The U8 host's results
	//--------------------------------------------------------

	private class U8Listener implements U8SDK.Listener
	{
		@Override
		public void onResult(int code, String msg)
		{
			postLog("U8 result " + code + ": " + msg + "\n");
			// Codes acted on: 1 finishes init, 5 fails a login or recover, 9 fails a logout, and
			// 10, 11 and 33 end a payment as paid, failed or cancelled; every code is logged
			// first.
			switch (code)
			{
				case 1:
					if (sessionState == SESSION_INITIALIZING)
						setSessionState(SESSION_READY, REASON_SUCCESS, OP_INIT);
					break;
				case 5:
					// Uses loginOp, so a failed recover is reported with OP_RECOVER.
					if (sessionState == SESSION_LOGGING_IN)
						setSessionState(SESSION_READY, REASON_FAIL, loginOp);
					break;
				case 9:
					if (sessionState == SESSION_LOGGING_OUT)
						setSessionState(SESSION_LOGGED_IN, REASON_FAIL, OP_LOGOUT);
					break;
				case 10:
					endPay(PAY_PAID, REASON_SUCCESS, "Paid");
					break;
				case 11:
					endPay(PAY_IDLE, REASON_FAIL, "Failed");
					break;
				case 33:
					endPay(PAY_IDLE, REASON_CANCEL, "Cancelled");
					break;
				default:
					break;
			}
		}

		@Override
		public void onLoginResult(String result)
		{
			postLog("U8 login result: " + result + "\n");
			verifyLogin(result);
		}

		@Override
		public void onLogout()
		{
			postLog("U8 logout\n");
			// Also taken when the host logs out on its own while LOGGED_IN, and reported with
			// OP_LOGOUT_NOTIFY; in other states only the log is posted.
			if (sessionState == SESSION_LOGGED_IN || sessionState == SESSION_LOGGING_OUT)
			{
				session = new Session(null, null, null);
				account = new Account(null, null, null, null);
				setSessionState(SESSION_READY, REASON_SUCCESS, OP_LOGOUT_NOTIFY);
			}
		}

		@Override
		public void onPayResult(PayResult result)
		{
			postLog("U8 pay result: " + result.getProductID() + "\n");
			// The plug-in also sends code 10 for the same payment; only the first is reported.
			endPay(PAY_PAID, REASON_SUCCESS, "Paid");
		}

		@Override
		public void onExitCancelled()
		{
			postLog("U8 exit cancelled\n");
			post(new Runnable()
			{
				public void run()
				{
					client.onExitCancelled();
				}
			});
		}
	}

	//--------------------------------------------------------
	//--------------------------------------------------------

	public static class Session
	{
		/**
		 * Immutable; a logout swaps in an all-null instance instead of changing this one.
		 */
		private final String username;
		private final String loginExtension;
		private final String recoverToken;

		Session(String username, String loginExtension, String recoverToken)
		{
			this.username = username;
			this.loginExtension = loginExtension;
			this.recoverToken = recoverToken;
		}

		public String getUsername()
		{
			return username;
		}

		public String getLoginExtension()
		{
			return loginExtension;
		}

		public String getRecoverToken()
		{
			return recoverToken;
		}
	}

	//--------------------------------------------------------
	//--------------------------------------------------------

	public static class Account
	{
		/**
		 * openID holds the login userId, and recoverToken is the same one kept in the Session from
		 * that login.
		 */
		private final String openID;
		private final String recoverToken;
		private final String phone;
		private final String gameKey;

		Account(String openID, String recoverToken, String phone, String gameKey)
		{
			this.openID = openID;
			this.recoverToken = recoverToken;
			this.phone = phone;
			this.gameKey = gameKey;
		}

		public String getSGOpenID()
		{
			return openID;
		}

		public String getSGRecoverToken()
		{
			return recoverToken;
		}

		public String getPhone()
		{
			return phone;
		}

		public String getSGGameKey()
		{
			return gameKey;
		}
	}
}
