/*
 * Bridges a Unity game and the SGAgent layer inside the Android activity that hosts the Unity
 * player, and forwards activity lifecycle and input events to the agent. Unity calls the public
 * methods, which start agent operations and at once post a callback. That callback is usually
 * RESULT_ASYNC when the agent accepts the request and RESULT_FAIL when it refuses. Later results
 * come in through the SGAgent.SGClient methods, which turn state changes and item streams into
 * more callbacks. Every callback is a JSON string {Code, Data}, queued on a Handler created on the
 * main thread and delivered with UnitySendMessage. Initialization completes only after both
 * Unity's init() and the agent's OP_INIT ready transition have happened, in either order.
 */
package com.sg.calnovan;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the shared initialization flags that init(), initUnityLib() and onStateChange read and
 * write; all callbacks to Unity go through sendCallback and postCallback, so every payload has the
 * same shape.
 */
public class SGUtilUnityActivity extends UnityPlayerActivity implements SGAgent.SGClient
{
	/**
	 * Name of the Unity scene object that receives every callback; the CALLBACK_* strings are
	 * method names invoked on it, so an object with this exact name and those methods must exist
	 * in the running scene.
	 */
	public static final String CALLBACK_GAMEOBJECT_NAME = "(sgutil_callback)";

	//========================================================
	// Callback functions
	//========================================================

	public static final String CALLBACK_INIT = "OnInit";
	public static final String CALLBACK_LOGIN = "OnLogin";
	public static final String CALLBACK_LOGOUT = "OnLogout";
	public static final String CALLBACK_STATE = "OnState";
	public static final String CALLBACK_PAY = "OnPay";
	public static final String CALLBACK_EXIT_CANCELLED = "OnExitCancelled";

	public static final String CALLBACK_PRODUCT = "OnProduct";
	public static final String CALLBACK_ORDERINFO = "OnOrderInfo";
	public static final String CALLBACK_ORDERSTATE = "OnOrderState";
	public static final String CALLBACK_PLAYERDETAILS = "OnPlayerDetails";
	public static final String CALLBACK_SHARESCREEN = "OnShareScreen";
	public static final String CALLBACK_START_GAME = "OnStartGame";
	public static final String CALLBACK_STOP_GAME = "OnStopGame";
	public static final String CALLBACK_TREASURE_LIST = "OnTreasureList";
	public static final String CALLBACK_TREASURE = "OnTreasure";
	public static final String CALLBACK_REMOTE_LOG_VALUE = "OnRemoteLogValue";
	public static final String CALLBACK_REMOTE_LOG = "OnRemoteLog";
	public static final String CALLBACK_EXTMETHOD = "OnExtMethod";
	public static final String CALLBACK_FUNC_REQUEST = "OnFuncRequest";
	public static final String CALLBACK_DEBUGINFO = "OnDebugInfo";

	//========================================================
	// Callback code constants
	// Usual flow: RESULT_ASYNC -> (RESULT_ITEM_BEGIN -> (RESULT_ITEM)* -> RESULT_ITEM_END)? -> RESULT_OK | RESULT_FAIL | RESULT_CANCELLED
	//========================================================

	public static final int RESULT_OK = 0;
	/**
	 * Sent only by init() when it has already been called once.
	 */
	public static final int RESULT_NO_NEED = 1;
	public static final int RESULT_FAIL = 2;
	public static final int RESULT_CANCELLED = 3;
	/**
	 * Posted right after an agent request is accepted; the final result follows later as another
	 * callback with the same name.
	 */
	public static final int RESULT_ASYNC = 4;
	/**
	 * ITEM_BEGIN carries a Count, each ITEM carries one record, and ITEM_END closes the list;
	 * OnState, OnDebugInfo and other notifications use ITEM on its own.
	 */
	public static final int RESULT_ITEM_BEGIN = 5;
	public static final int RESULT_ITEM = 6;
	public static final int RESULT_ITEM_END = 7;
	/**
	 * Used only by onFuncRequest, which asks Unity to answer through notifyFuncRequestResult.
	 */
	public static final int RESULT_FUNC_REQUEST = 8;

	//========================================================
	//========================================================

	private String startupParamString;
	/**
	 * Created in onCreate without a Looper argument, so it delivers on the thread that created it,
	 * the activity's main thread.
	 */
	private CallbackHandler callbackHandler;
	private SGAgent agent;
	/**
	 * Set once the agent reports OP_INIT reaching SESSION_READY; together with initCalled it gates
	 * initUnityLib.
	 */
	private boolean agentInitialized;
	/**
	 * Reason of that transition; initOK is set only when it equals SGAgent.REASON_SUCCESS.
	 */
	private int agentInitializationResult;
	/**
	 * Set by the first init() call, which also stores startupParamString and autoDeliverProduct
	 * before initUnityLib reads them.
	 */
	private boolean initCalled;
	/**
	 * True once setStartupParams accepted the startup string; it keeps initUnityLib from running
	 * its body again.
	 */
	private boolean initialized;
	/**
	 * Overall initialization success; login and recover fail at once while it is false.
	 */
	private boolean initOK;
	/**
	 * When false, initUnityLib passes null to setOrderStateCheckingIntervals after the startup
	 * parameters are set.
	 */
	private boolean autoDeliverProduct;
	/**
	 * Read from the agent once in onCreate and compared with "SG" to choose channel-specific
	 * parsing.
	 */
	private String channelName;

	//========================================================
	// Overrides
	//========================================================

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		// Created before agent.onCreate because any SGClient callback made during that call posts
		// through this handler.
		callbackHandler = new CallbackHandler();

		// SGUtil init.
		agent = new SGAgent();
		// The activity is passed twice: as the Android context and as the SGClient that receives
		// agent events.
		agent.onCreate(this, this);

		channelName = agent.getChannelName();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Start and resume reach the agent after the superclass has handled them, while pause,
		// stop and destroy reach it first, so the agent is torn down in the reverse order of
		// setup.
		agent.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		agent.onResume();
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		agent.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onPause()
	{
		agent.onPause();
		super.onPause();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		agent.onRestart();
	}

	@Override
	protected void onStop()
	{
		agent.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		agent.onDestroy();
		super.onDestroy();
		// Ends the whole process after the agent and the Unity player have been destroyed, so no
		// static state carries over into a later launch.
		System.exit(0);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The agent sees each key first; when it consumes the key, the event never reaches the
		// Unity player.
		if (agent.onKeyDown(keyCode, event))
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Activity results and new intents are handed to the agent before the superclass.
		agent.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		agent.onNewIntent(intent);
		super.onNewIntent(intent);
	}

	//========================================================
	// Utilities
	//========================================================

	private void initUnityLib()
	{
		// Runs only when both Unity's init() and the agent's ready state have occurred; whichever
		// comes second triggers it, and a successful setStartupParams stops any rerun.
		if (agentInitialized && initCalled && !initialized)
		{
			if (channelName.equals("SG"))
			{
				// On the "SG" channel the startup string is read as &-separated key=value pairs;
				// widget=hidden sends the "showWidget false" extension command before the
				// parameters are applied.
				HashMap<String, String> paramMap = SGMiscUtil.convertQueryToMap(startupParamString, "&");
				if ("hidden".equals(paramMap.get("widget")))
			    	agent.runExtMethod(null, "showWidget false");
			}
			
			initialized = agent.setStartupParams(startupParamString);
			if (initialized)
			{
				if (!autoDeliverProduct)
					this.agent.setOrderStateCheckingIntervals(null);
				// Success needs both accepted startup parameters and a REASON_SUCCESS agent init;
				// any other combination ends in the single RESULT_FAIL below.
				if (agentInitializationResult == SGAgent.REASON_SUCCESS)
				{
					initOK = true;
					sendCallback(CALLBACK_INIT, RESULT_OK);
				}
			}

			// Also reached when setStartupParams fails, so each run of this block posts exactly
			// one final OK or FAIL.
			if (!initOK)
				sendCallback(CALLBACK_INIT, RESULT_FAIL);
		}
	}

	/**
	 * Flattens one UProduct into an OnProduct RESULT_ITEM record; Price, Coins, AppID and
	 * RoleLevel are stored as numbers and the other fields as strings, including
	 * ChannelProductJSON.
	 */
	private JSONObject makeProductJSON(UProduct product)
	{
		JSONObject data = SGJsonUtil.createJSONObject();
		SGJsonUtil.putJSONObjectString(data, "ProductID", product.getProductID());
		SGJsonUtil.putJSONObjectString(data, "ProductName", product.getProductName());
		SGJsonUtil.putJSONObjectString(data, "ProductDesc", product.getProductDesc());
		SGJsonUtil.putJSONObjectInt(data, "Price", product.getPrice());
		SGJsonUtil.putJSONObjectInt(data, "Coins", product.getCoins());
		SGJsonUtil.putJSONObjectInt(data, "AppID", product.getAppID());
		SGJsonUtil.putJSONObjectString(data, "AppName", product.getAppName());
		SGJsonUtil.putJSONObjectString(data, "ServerID", product.getServerID());
		SGJsonUtil.putJSONObjectString(data, "ServerName", product.getServerName());
		SGJsonUtil.putJSONObjectString(data, "RoleID", product.getRoleID());
		SGJsonUtil.putJSONObjectString(data, "RoleName", product.getRoleName());
		SGJsonUtil.putJSONObjectInt(data, "RoleLevel", product.getRoleLevel());
		SGJsonUtil.putJSONObjectString(data, "ChannelProductID", product.getChannelProductID());
		SGJsonUtil.putJSONObjectString(data, "ChannelProductName", product.getChannelProductName());
		SGJsonUtil.putJSONObjectString(data, "ChannelProductJSON", product.getChannelProductJSON());
		return data;
	}

	/**
	 * Splits on '&', trims each part, skips empty parts, and cuts at the first '=' only. Example:
	 * "a=1&&b &k=x=y" gives a→"1", b→null, k→"x=y".
	 */
	private HashMap<String, String> parseParamString(String s)
	{
		HashMap<String, String> ret = new HashMap<String, String>();
		for (String q : s.split("&"))
		{
			q = q.trim();
			if (!q.isEmpty())
			{
				int i = q.indexOf('=');
				if (i >= 0)
					ret.put(q.substring(0, i), q.substring(i + 1));
				else
					ret.put(q, null);
			}
		}
		return ret;
	}

	/**
	 * Wraps name and JSON in a CallbackData and queues it with what = 1, the only code
	 * CallbackHandler handles; callbacks are delivered later, on the handler's thread, in the
	 * order posted, and never inside the calling method.
	 */
	private void postCallback(String name, String json)
	{
		CallbackData d = new CallbackData();
		d.name = name;
		d.json = json;
		Message message = callbackHandler.obtainMessage();
		message.what = 1;
		message.obj = d;
		callbackHandler.sendMessage(message);
	}

	private void sendCallback(String name, int code)
	{
		sendCallback(name, code, null);
	}

	/**
	 * Builds {"Code": code, "Data": data}; a null data becomes an empty object, so Unity always
	 * finds Data. Example: sendCallback(CALLBACK_INIT, RESULT_OK) posts OnInit with
	 * {"Code":0,"Data":{}}.
	 */
	private void sendCallback(String name, int code, JSONObject data)
	{
		JSONObject json = SGJsonUtil.createJSONObject();
		SGJsonUtil.putJSONObjectInt(json, "Code", code);
		SGJsonUtil.putJSONObjectObject(json, "Data", data != null ? data : new JSONObject());
		postCallback(name, SGJsonUtil.stringifyJSONObject(json));
	}

	//========================================================
	// Unity call api
	//========================================================

	public void init(String startupParamString, boolean autoDeliverProduct)
	{
		// Only the first call starts initialization; later calls just answer RESULT_NO_NEED, even
		// if the first one failed.
		if (!initCalled)
		{
			initCalled = true;
			this.startupParamString = startupParamString;
			this.autoDeliverProduct = autoDeliverProduct;
			// Queued before initUnityLib runs, so Unity receives ASYNC ahead of the final OK or
			// FAIL even when initialization completes right away.
			sendCallback(CALLBACK_INIT, RESULT_ASYNC);
			initUnityLib();
		}
		else
			sendCallback(CALLBACK_INIT, RESULT_NO_NEED);
	}

	/**
	 * True closes this activity, which leads to onDestroy and the process exit; false leaves the
	 * decision to the agent, and a cancellation comes back through onExitCancelled.
	 */
	public void exit(boolean exitApp)
	{
		if (exitApp)
		{
			finish();
		}
		else
		{
			agent.exit();
		}
	}
	
	public String getChannelName()
	{
		// Cached in onCreate, so later calls do not query the agent again.
		return channelName;
	}

	public void setSystemProperty(String key, String value)
	{
		// Sets a JVM-wide system property, visible to all code in this process.
		System.setProperty(key, value);
	}

	public void login()
	{
		// Unlike the other requests, login and recover also require initOK; both report on
		// OnLogin, and the final result comes from onStateChange.
		if (initOK && agent.login())
			sendCallback(CALLBACK_LOGIN, RESULT_ASYNC);
		else
			sendCallback(CALLBACK_LOGIN, RESULT_FAIL);
	}

	public void logout()
	{
		// This and the following requests share one pattern: ASYNC when the agent accepts the
		// call, FAIL when it returns false, and later results come through onStateChange or the
		// SGClient item methods.
		if (agent.logout())
			sendCallback(CALLBACK_LOGOUT, RESULT_ASYNC);
		else
			sendCallback(CALLBACK_LOGOUT, RESULT_FAIL);
	}

	public void recover(String recoverToken)
	{
		if (initOK && agent.recover(recoverToken))
			sendCallback(CALLBACK_LOGIN, RESULT_ASYNC);
		else
			sendCallback(CALLBACK_LOGIN, RESULT_FAIL);
	}

	public void buyProduct(String productID, int quantity)
	{
		// The third buyProduct argument is always an empty string here; the outcome is reported by
		// the OP_ORDER and OP_PAY cases of onStateChange.
		if (agent.buyProduct(productID, quantity, ""))
			sendCallback(CALLBACK_PAY, RESULT_ASYNC);
		else
			sendCallback(CALLBACK_PAY, RESULT_FAIL);
	}

	public void getProductList(String channelProductIDFilter)
	{
		// The product list streams back through onProductBegin, onProductFound and onProductEnd.
		if (agent.getProducts(channelProductIDFilter, true))
			sendCallback(CALLBACK_PRODUCT, RESULT_ASYNC);
		else
			sendCallback(CALLBACK_PRODUCT, RESULT_FAIL);
	}

	public void getOrderInfoList(String userIdentifierFilter)
	{
		// Orders stream back through onOrderInfoBegin, onOrderInfoFound and onOrderInfoEnd.
		if (agent.getOrderInfoList(userIdentifierFilter))
			sendCallback(CALLBACK_ORDERINFO, RESULT_ASYNC);
		else
			sendCallback(CALLBACK_ORDERINFO, RESULT_FAIL);
	}

	public void getOrderState(String orderID)
	{
		if (agent.getOrderState(orderID))
			sendCallback(CALLBACK_ORDERSTATE, RESULT_ASYNC);
		else
			sendCallback(CALLBACK_ORDERSTATE, RESULT_FAIL);
	}

	public void getPlayerDetails()
	{
		if (agent.getPlayerDetails())
			sendCallback(CALLBACK_PLAYERDETAILS, RESULT_ASYNC);
		else
			sendCallback(CALLBACK_PLAYERDETAILS, RESULT_FAIL);
	}

	public void shareScreen(String shareOption, String platform, String configJSON)
	{
		if (agent.shareScreen(shareOption, platform, configJSON))
			sendCallback(CALLBACK_SHARESCREEN, RESULT_ASYNC);
		else
			sendCallback(CALLBACK_SHARESCREEN, RESULT_FAIL);
	}

	public void startGame()
	{
		if (agent.startGame())
			sendCallback(CALLBACK_START_GAME, RESULT_ASYNC);
		else
			sendCallback(CALLBACK_START_GAME, RESULT_FAIL);
	}

	public void stopGame()
	{
		if (agent.stopGame())
			sendCallback(CALLBACK_STOP_GAME, RESULT_ASYNC);
		else
			sendCallback(CALLBACK_STOP_GAME, RESULT_FAIL);
	}

	public void getTreasureList(String channelFilter)
	{
		if (agent.getTreasureList(channelFilter))
			sendCallback(CALLBACK_TREASURE_LIST, RESULT_ASYNC);
		else
			sendCallback(CALLBACK_TREASURE_LIST, RESULT_FAIL);
	}

	public void incTreasure(String name, int delta)
	{
		if (agent.incTreasure(name, delta))
			sendCallback(CALLBACK_TREASURE, RESULT_ASYNC);
		else
			sendCallback(CALLBACK_TREASURE, RESULT_FAIL);
	}

	public void log(int level, String module, int uidHash, String message)
	{
		// Blank module and message strings are turned into null before the call. The level is cast
		// to char, which keeps its low 16 bits. A true result is reported as RESULT_OK at once,
		// not ASYNC.
		if (module != null && module.trim().isEmpty())
			module = null;
		if (message != null && message.trim().isEmpty())
			message = null;
		if (agent.log((char)level, module, uidHash, message))
			sendCallback(CALLBACK_REMOTE_LOG, RESULT_OK);
		else
			sendCallback(CALLBACK_REMOTE_LOG, RESULT_FAIL);
	}

	public void getLogValue(String name, int incVal)
	{
		if (agent.getLogValue(name, incVal))
			sendCallback(CALLBACK_REMOTE_LOG_VALUE, RESULT_ASYNC);
		else
			sendCallback(CALLBACK_REMOTE_LOG_VALUE, RESULT_FAIL);
	}

	public String runExtMethod(String cookie, String cmd, String args)
	{
		// The command line is cmd, followed by a space and args only when args is non-empty; for
		// example "foo" with "1 2" becomes "foo 1 2".
		StringBuilder sb = new StringBuilder();
		sb.append(cmd);
		if (!TextUtils.isEmpty(args))
			sb.append(' ').append(args);

		// The first two characters of the result describe it, the rest is the text.
		String r = agent.runExtMethod(cookie, sb.toString());
		// The result must have at least two characters: head holds the two status characters and
		// body the rest.
		String head = r.substring(0, 2);
		String body = r.substring(2);

		JSONObject json = SGJsonUtil.createJSONObject();
		JSONObject data = SGJsonUtil.createJSONObject();
		// Cookie falls back to cmd, so Unity can still match the reply when no cookie was given.
		SGJsonUtil.putJSONObjectString(data, "Cookie", cookie != null && !cookie.isEmpty() ? cookie : cmd);
		// A '!' as the first character means failure; Data then carries only Cookie, with no Type.
		if (head.startsWith("!"))
			SGJsonUtil.putJSONObjectInt(json, "Code", RESULT_FAIL);
		else
		{
			// The second character picks the type: 'v' gives Void, 'n' gives Null, and anything
			// else gives Text with the body. Example: "@tDone" gives Type Text, Text "Done" and
			// Code RESULT_ASYNC, while "-v" gives Type Void and RESULT_OK.
			if (head.endsWith("v"))
				SGJsonUtil.putJSONObjectString(data, "Type", "Void");
			else if (head.endsWith("n"))
				SGJsonUtil.putJSONObjectString(data, "Type", "Null");
			else
			{
				SGJsonUtil.putJSONObjectString(data, "Type", "Text");
				SGJsonUtil.putJSONObjectString(data, "Text", body);
			}

			if (head.startsWith("@"))
				SGJsonUtil.putJSONObjectInt(json, "Code", RESULT_ASYNC);
			else
				SGJsonUtil.putJSONObjectInt(json, "Code", RESULT_OK);
		}
		SGJsonUtil.putJSONObjectObject(json, "Data", data);

		// Unlike the other requests, this JSON is returned directly to the caller instead of being
		// posted as a callback.
		return SGJsonUtil.stringifyJSONObject(json);
	}
	
	public String getExtMethodList()
	{
		// Queries the agent with the "?" command and returns {"Code":0,"Data":{"Methods":[...]}};
		// if the reply is null or lacks the "*s" prefix, Methods stays empty but Code is still
		// RESULT_OK.
		JSONObject json = SGJsonUtil.createJSONObject();
		SGJsonUtil.putJSONObjectInt(json, "Code", RESULT_OK);

		JSONObject data = SGJsonUtil.createJSONObject();
		SGJsonUtil.putJSONObjectObject(json, "Data", data);

		JSONArray methods = SGJsonUtil.createJSONArray(data, "Methods");

		String r = agent.runExtMethod(null, "?");
		if (r != null && r.startsWith("*s"))
		{
			// Each line must contain a space, a '(' and a final '=' followed by an integer,
			// otherwise substring or parseInt throws. Example: "String foo(int a)=2" gives
			// Prototype "String foo(int a)", Name "foo" and Prop 2.
			for (String info : r.substring(2).split("\n"))
			{
				int i = info.lastIndexOf('=');
				String prototype = info.substring(0, i);
				String name = info.substring(info.indexOf(' ') + 1, info.indexOf('('));
				int prop = Integer.parseInt(info.substring(i + 1));

				JSONObject method = SGJsonUtil.createJSONObject();
				SGJsonUtil.putJSONObjectString(method, "Name", name);
				SGJsonUtil.putJSONObjectString(method, "Prototype", prototype);
				SGJsonUtil.putJSONObjectInt(method, "Prop", prop);

				SGJsonUtil.putJSONArrayObject(methods, method);
			}
		}

		return SGJsonUtil.stringifyJSONObject(json);
	}
	
	public void notifyFuncRequestResult(String func, String id, String result)
	{
		// Passes Unity's answer back to the agent; func and id should be the ones received in an
		// OnFuncRequest callback.
		agent.notifyFuncRequestResult(func, id, result);
	}

	//========================================================
	// SGClient implementations
	//========================================================

	@Override
	public void onLog(String s)
	{
		// Every agent log line is posted to Unity as an OnDebugInfo RESULT_ITEM with a Message
		// field.
		JSONObject json = SGJsonUtil.createJSONObject();
		SGJsonUtil.putJSONObjectString(json, "Message", s);
		sendCallback(CALLBACK_DEBUGINFO, RESULT_ITEM, json);
	}

	@Override
	public void onLog(String m, String d)
	{
		// A null d is treated as empty, so only m is logged.
		onLog(m + (d != null ? d : ""));
	}

	@Override
	public void onStateChange(int stateType, int orgState, int newState, int reason, int op, String extraString)
	{
		//----------------------------------------------------
		// Debugging
		//----------------------------------------------------

		onLog("State change: " + agent.getStateName(stateType, orgState) + " -> " + agent.getStateName(stateType, newState) + " # " + agent.getStateChangeReasonName(reason) + "\n");

		// Every state change, whatever its op, is first posted as an OnState RESULT_ITEM carrying
		// the numeric values and their names; the switch below then maps selected transitions to
		// final results of specific callbacks.
		JSONObject json = SGJsonUtil.createJSONObject();
		SGJsonUtil.putJSONObjectInt(json, "Type", stateType);
		SGJsonUtil.putJSONObjectString(json, "TypeName", agent.getStateTypeName(stateType));
		SGJsonUtil.putJSONObjectInt(json, "OrgState", orgState);
		SGJsonUtil.putJSONObjectString(json, "OrgStateName", agent.getStateName(stateType, orgState));
		SGJsonUtil.putJSONObjectInt(json, "NewState", newState);
		SGJsonUtil.putJSONObjectString(json, "NewStateName", agent.getStateName(stateType, newState));
		SGJsonUtil.putJSONObjectInt(json, "Reason", reason);
		SGJsonUtil.putJSONObjectString(json, "ReasonName", agent.getStateChangeReasonName(reason));
		SGJsonUtil.putJSONObjectInt(json, "Op", op);
		SGJsonUtil.putJSONObjectString(json, "OpName", agent.getOpName(op));
		sendCallback(CALLBACK_STATE, RESULT_ITEM, json);

		//----------------------------------------------------
		// Unity specific
		//----------------------------------------------------

		switch (op)
		{
		
			case SGAgent.OP_INIT: {
				// Readiness records the reason and tries to finish initialization; if Unity has
				// not called init() yet, initUnityLib waits and init() completes it later.
				if (newState == SGAgent.SESSION_READY)
				{
					agentInitialized = true;
					agentInitializationResult = reason;
					initUnityLib();
				}
				else if (newState == SGAgent.SESSION_NONE)
				{
					// A SESSION_NONE result that arrives before Unity called init() sends nothing.
					if (initCalled)
					{
						sendCallback(CALLBACK_INIT, RESULT_FAIL);
					}
				}
				break;
			}
			
			case SGAgent.OP_LOGIN: {
				// Cancellation maps to RESULT_CANCELLED; any other outcome falls through into the
				// OP_RECOVER case.
				if (newState == SGAgent.SESSION_READY && reason == SGAgent.REASON_CANCEL) {
					sendCallback(CALLBACK_LOGIN, RESULT_CANCELLED);
					break;
				}
				// Otherwise handled like case 3.
			}

			case SGAgent.OP_RECOVER: {
				// Returning to SESSION_READY means the login or recovery ended without logging in;
				// success is reported only under OP_VERIFY.
				if (newState == SGAgent.SESSION_READY)
					sendCallback(CALLBACK_LOGIN, RESULT_FAIL);
				break;
			}
			
			case SGAgent.OP_VERIFY: {
				if (newState == SGAgent.SESSION_READY)
				{
					sendCallback(CALLBACK_LOGIN, RESULT_FAIL);
				}
				else if (newState == SGAgent.SESSION_LOGGED_IN)
				{
					// Reaching SESSION_LOGGED_IN builds the one OnLogin RESULT_OK payload, with
					// version, channel, user and channel parameters.
					String username = agent.getSession().getUsername();
					String SDKOpenID = null;
					String SDKRecoverToken = null;
					String SDKPhone = null;
					// On the "SG" channel the OpenID is the uid entry of the comma-separated login
					// extension and the recover token comes from the session; other channels take
					// both from the account.
					if (channelName.equals("SG"))
					{
						HashMap<String, String> paramMap = SGMiscUtil.convertQueryToMap(agent.getSession().getLoginExtension(), ",");
				    	SDKOpenID = paramMap.get("uid");
				    	SDKRecoverToken = agent.getSession().getRecoverToken();
					}
					else
					{
						SDKOpenID = agent.getAccount().getSGOpenID();
						SDKRecoverToken = agent.getAccount().getSGRecoverToken();
					}
					SDKPhone = agent.getAccount().getPhone();
					// Missing values become empty strings, so every key is present in the OnLogin
					// data.
					if (SDKOpenID == null)
						SDKOpenID = "";
					if (SDKRecoverToken == null)
						SDKRecoverToken = "";
					if (SDKPhone == null)
						SDKPhone = "";

					Map<String, String> channelConfigMap = agent.getChannelConfigs();
					JSONObject data = SGJsonUtil.createJSONObject();
					SGJsonUtil.putJSONObjectString(data, "Version", agent.getApkVersionName());
					SGJsonUtil.putJSONObjectString(data, "ChannelName", channelName);
					SGJsonUtil.putJSONObjectString(data, "Username", username);
					SGJsonUtil.putJSONObjectString(data, "OpenID", SDKOpenID);
					SGJsonUtil.putJSONObjectString(data, "RecoverToken", SDKRecoverToken);
					SGJsonUtil.putJSONObjectString(data, "Phone", SDKPhone);
					// Each channel config entry is copied with a ChannelParam_ prefix, so key
					// AppId becomes ChannelParam_AppId. SG_GameKey is added from the account only
					// when the configs lack it, so a configured value wins.
					for (Map.Entry<String, String> config : channelConfigMap.entrySet())
						SGJsonUtil.putJSONObjectString(data, "ChannelParam_" + config.getKey(), config.getValue());
					if (!channelConfigMap.containsKey("SG_GameKey"))
						SGJsonUtil.putJSONObjectString(data, "ChannelParam_SG_GameKey", agent.getAccount().getSGGameKey());
					String channelLoginExt = agent.getSession().getLoginExtension();
					if (channelLoginExt == null)
						channelLoginExt = "";
					SGJsonUtil.putJSONObjectString(data, "ChannelLoginExtension", channelLoginExt);

					sendCallback(CALLBACK_LOGIN, RESULT_OK, data);
				}
				break;
			}

			case SGAgent.OP_LOGOUT:
			{
				// A logout that leaves the session logged in is a failure; success is signalled
				// separately when OP_LOGOUT_NOTIFY reaches SESSION_READY.
				if (newState == SGAgent.SESSION_LOGGED_IN)
					sendCallback(CALLBACK_LOGOUT, RESULT_FAIL);
				break;
			}

			case SGAgent.OP_LOGOUT_NOTIFY:
			{
				if (newState == SGAgent.SESSION_READY)
					sendCallback(CALLBACK_LOGOUT, RESULT_OK);
				break;
			}

			case SGAgent.OP_START_GAME:
			{
				// Here newState 0 marks the end of the operation. The else belongs to the inner
				// if, so nothing is sent for any other newState; the same holds for OP_STOP_GAME.
				if (newState == 0)
					if (reason == SGAgent.REASON_SUCCESS)
						sendCallback(CALLBACK_START_GAME, RESULT_OK);
					else
						sendCallback(CALLBACK_START_GAME, RESULT_FAIL);
				break;
			}

			case SGAgent.OP_STOP_GAME:
			{
				if (newState == 0)
					if (reason == SGAgent.REASON_SUCCESS)
						sendCallback(CALLBACK_STOP_GAME, RESULT_OK);
					else
						sendCallback(CALLBACK_STOP_GAME, RESULT_FAIL);
				break;
			}

			case SGAgent.OP_PRODUCTS:
			{
				// For this and the following list or value operations, only REASON_FAIL at
				// newState 0 is reported here; results arrive through the matching SGClient item
				// methods.
				if (newState == 0 && reason == SGAgent.REASON_FAIL)
					sendCallback(CALLBACK_PRODUCT, RESULT_FAIL);
				break;
			}

			case SGAgent.OP_ORDER_INFO:
			{
				if (newState == 0 && reason == SGAgent.REASON_FAIL)
					sendCallback(CALLBACK_ORDERINFO, RESULT_FAIL);
				break;
			}

			case SGAgent.OP_TREASURE_LIST:
			{
				if (newState == 0 && reason == SGAgent.REASON_FAIL)
					sendCallback(CALLBACK_TREASURE_LIST, RESULT_FAIL);
				break;
			}

			case SGAgent.OP_TREASURE:
			{
				if (newState == 0 && reason == SGAgent.REASON_FAIL)
					sendCallback(CALLBACK_TREASURE, RESULT_FAIL);
				break;
			}

			case SGAgent.OP_LOG_VALUE:
			{
				if (newState == 0 && reason == SGAgent.REASON_FAIL)
					sendCallback(CALLBACK_REMOTE_LOG_VALUE, RESULT_FAIL);
				break;
			}

			case SGAgent.OP_ORDER:
			{
				// An order that returns to PAY_IDLE is reported as a pay failure; other outcomes
				// are reported by OP_PAY.
				if (newState == SGAgent.PAY_IDLE)
					sendCallback(CALLBACK_PAY, RESULT_FAIL);
				break;
			}

			case SGAgent.OP_PAY:
			{
				if (newState == SGAgent.PAY_IDLE)
				{
					// At PAY_IDLE the reason picks FAIL, CANCELLED or OK, and any other reason
					// sends nothing; reaching PAY_PAID also reports OK.
					if (reason == SGAgent.REASON_FAIL)
						sendCallback(CALLBACK_PAY, RESULT_FAIL);
					else if (reason == SGAgent.REASON_CANCEL)
						sendCallback(CALLBACK_PAY, RESULT_CANCELLED);
					else if (reason == SGAgent.REASON_SUCCESS)
						sendCallback(CALLBACK_PAY, RESULT_OK);
				}
				else if (newState == SGAgent.PAY_PAID)
				{
					sendCallback(CALLBACK_PAY, RESULT_OK);
				}
				break;
			}
			
			case SGAgent.OP_PLAYER_DETAILS:
			{
				if (newState == 0 && reason == SGAgent.REASON_FAIL)
					sendCallback(CALLBACK_PLAYERDETAILS, RESULT_FAIL);
				break;
			}

			case SGAgent.OP_SHARE_SCREEN:
			{
				if (newState == 0)
				{
					JSONObject data = SGJsonUtil.createJSONObject();
					// extraString is passed through as File for both success and failure.
					SGJsonUtil.putJSONObjectString(data, "File", extraString);
					if (reason == SGAgent.REASON_SUCCESS)
						sendCallback(CALLBACK_SHARESCREEN, RESULT_OK, data);
					else
						sendCallback(CALLBACK_SHARESCREEN, RESULT_FAIL, data);
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	public void onOrderStateChange(String productID, int quantity, String orderID, String orderState, String statusMessage)
	{
		JSONObject json = SGJsonUtil.createJSONObject();
		SGJsonUtil.putJSONObjectString(json, "ProductID", productID);
		SGJsonUtil.putJSONObjectInt(json, "Num", quantity);
		SGJsonUtil.putJSONObjectString(json, "OrderID", orderID);
		SGJsonUtil.putJSONObjectString(json, "State", orderState);
		SGJsonUtil.putJSONObjectString(json, "Message", statusMessage);
		sendCallback(CALLBACK_ORDERSTATE, RESULT_ITEM, json);
	}

	@Override
	public void onPlayerDetails(String details)
	{
		sendCallback(CALLBACK_PLAYERDETAILS, RESULT_ITEM, SGJsonUtil.createJSONObject(details));
	}

	@Override
	public boolean onProductBegin(int count)
	{
		// Opens the product stream with its count, then calls wantProduct to ask for the first
		// item; each onProductFound asks for the next item the same way.
		JSONObject json = SGJsonUtil.createJSONObject();
		SGJsonUtil.putJSONObjectInt(json, "Count", count);
		sendCallback(CALLBACK_PRODUCT, RESULT_ITEM_BEGIN, json);
		agent.wantProduct();
		return false;
	}

	@Override
	public void onProductFound(UProduct product)
	{
		// A null product is ignored and does not request another item.
		if (product != null)
		{
			sendCallback(CALLBACK_PRODUCT, RESULT_ITEM, makeProductJSON(product));
			agent.wantProduct();
		}
	}

	@Override
	public void onProductEnd()
	{
		sendCallback(CALLBACK_PRODUCT, RESULT_ITEM_END);
	}

	@Override
	public boolean onOrderInfoBegin(int count)
	{
		JSONObject json = SGJsonUtil.createJSONObject();
		SGJsonUtil.putJSONObjectInt(json, "Count", count);
		// Same pull pattern as onProductBegin: announce the count, then request the first order
		// with wantOrderInfo.
		sendCallback(CALLBACK_ORDERINFO, RESULT_ITEM_BEGIN, json);
		agent.wantOrderInfo();
		return false;
	}

	@Override
	public void onOrderInfoFound(UOrder order)
	{
		// Orders without a product are skipped and do not request the next one; pay params and
		// order ticket are read without null checks.
		if (order != null && order.getProduct() != null)
		{
			JSONObject json = SGJsonUtil.createJSONObject();
			SGJsonUtil.putJSONObjectString(json, "ProductID", order.getProduct().getProductID());
			SGJsonUtil.putJSONObjectInt(json, "Num", order.getPayParams().getBuyNum());
			SGJsonUtil.putJSONObjectString(json, "OrderID", order.getOrderTicket().getOrderID());
			SGJsonUtil.putJSONObjectString(json, "State", order.getState());
			sendCallback(CALLBACK_ORDERINFO, RESULT_ITEM, json);
			agent.wantOrderInfo();
		}
	}

	@Override
	public void onOrderInfoEnd()
	{
		sendCallback(CALLBACK_ORDERINFO, RESULT_ITEM_END);
	}

	@Override
	public void onTreasureListFound(String[] treasureList)
	{
		JSONObject json;

		json = SGJsonUtil.createJSONObject();
		// Count is the full array length, while entries not of the form name=value are skipped
		// below, so fewer ITEMs than Count can follow.
		SGJsonUtil.putJSONObjectInt(json, "Count", treasureList.length);
		sendCallback(CALLBACK_TREASURE_LIST, RESULT_ITEM_BEGIN, json);

		for (String nameValue : treasureList)
		{
			// Example: "gold=120" becomes Name gold, Value 120; "a=b=c" splits into three parts
			// and is skipped; a non-numeric value makes parseInt throw.
			String[] arr = nameValue.split("=");
			if (arr.length == 2)
			{
				json = SGJsonUtil.createJSONObject();
				SGJsonUtil.putJSONObjectString(json, "Name", arr[0]);
				SGJsonUtil.putJSONObjectInt(json, "Value", Integer.parseInt(arr[1]));
				sendCallback(CALLBACK_TREASURE_LIST, RESULT_ITEM, json);
			}
		}

		// The whole begin, items and end sequence is posted within this one call.
		sendCallback(CALLBACK_TREASURE_LIST, RESULT_ITEM_END);
	}

	@Override
	public void onTreasureChange(String name, int value)
	{
		JSONObject json = SGJsonUtil.createJSONObject();
		SGJsonUtil.putJSONObjectString(json, "Name", name);
		SGJsonUtil.putJSONObjectInt(json, "Value", value);
		sendCallback(CALLBACK_TREASURE, RESULT_ITEM, json);
	}

	@Override
	public void onLogValue(String name, int value, String msg)
	{
		JSONObject json = SGJsonUtil.createJSONObject();
		SGJsonUtil.putJSONObjectString(json, "Key", name);
		SGJsonUtil.putJSONObjectInt(json, "Value", value);
		SGJsonUtil.putJSONObjectString(json, "Msg", msg);
		sendCallback(CALLBACK_REMOTE_LOG_VALUE, RESULT_ITEM, json);
	}

	@Override
	public void onExitCancelled()
	{
		sendCallback(CALLBACK_EXIT_CANCELLED, RESULT_CANCELLED);
	}

	@Override
	public void onExtMethodNotification(String cookie, int option, String text)
	{
		JSONObject json = SGJsonUtil.createJSONObject();
		SGJsonUtil.putJSONObjectString(json, "Cookie", cookie);
		// option goes into the payload's own Code field, separate from the outer Code, which is
		// RESULT_ITEM; Message is left out when text is null.
		SGJsonUtil.putJSONObjectInt(json, "Code", option);
		if (text != null)
			SGJsonUtil.putJSONObjectString(json, "Message", text);
		sendCallback(CALLBACK_EXTMETHOD, RESULT_ITEM, json);
	}
	
	@Override
	public void onFuncRequest(String func, String id, String body)
	{
		JSONObject json = SGJsonUtil.createJSONObject();
		SGJsonUtil.putJSONObjectString(json, "Func", func);
		SGJsonUtil.putJSONObjectString(json, "Id", id);
		SGJsonUtil.putJSONObjectString(json, "Arg", body);
		// Unity answers through notifyFuncRequestResult with the same func and id.
		sendCallback(CALLBACK_FUNC_REQUEST, RESULT_FUNC_REQUEST, json);
	}

	//========================================================
	// Inner types
	//========================================================

	//--------------------------------------------------------
	//--------------------------------------------------------

	private class CallbackData
	{
		/**
		 * Callback method name and JSON payload, carried in Message.obj from postCallback to
		 * CallbackHandler.
		 */
		String name;
		String json;
	}

	//--------------------------------------------------------
	//--------------------------------------------------------

	private class CallbackHandler extends Handler
	{
		@Override
		public void handleMessage(Message message)
		{
			// Only what == 1, as set by postCallback, is handled; any other message is ignored.
			if (message.what == 1)
			{
				CallbackData d = (CallbackData)message.obj;
				// Invokes method d.name on the (sgutil_callback) object, with the JSON string as
				// its single argument.
				UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJECT_NAME, d.name, d.json);
			}
		}
	}
}
