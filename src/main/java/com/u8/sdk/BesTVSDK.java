/*
 * Runs the PaySdk login and payment flows for U8SDK through one shared instance with a small state
 * machine: state 1 is idle, 2 is a login in progress and 4 is a payment in progress. A new login
 * or payment is refused unless state is 1. Results come back asynchronously through the listeners
 * built in initialize, and through onResume, which re-checks the pending operation once the app
 * returns after a pause. Both paths post to a Handler, where verifyLogin and handlePayResult turn
 * the outcome into U8SDK callbacks and return state to 1. initSDK must run before login or pay,
 * since it loads the ids and creates the handler, map and listeners they use.
 */
package com.u8.sdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;

import com.galravio.mgamesdk.PaySdk;
import com.galravio.mgamesdk.dialog.listener.StatusListener;
import com.galravio.mgamesdk.dialog.listener.UserInfoListener;
import com.sg.calnovan.R;
import com.sg.calnovan.SGMsgBox;
import com.sg.calnovan.SGUtil;

import java.util.HashMap;
import java.util.Map;

public class BesTVSDK extends ActivityCallbackAdapter {

	/**
	 * Created lazily by getInstance and then reused, so BesTVPay and BesTVUser share one state.
	 */
	private static BesTVSDK instance = null;
	
	private UserInfoListener payListener = null;
	private StatusListener payStatusListener = null;
	private UserInfoListener loginListener = null;
	
	/**
	 * Set only from the login status callback and cleared by login and logout; logout requires it
	 * to be true.
	 */
	private boolean loggedIn = false;
	private String userId = null;
	private String appId = null;
	private String appKey = null;
	private String appName = null;
	private String channelId = null;
	private String devId = null;
	
	private SharedPreferences preferences = null;
	private HashMap<String, String> requestParams = null;
	
	/**
	 * onResume sets resumed and onPause sets paused; both are cleared when a login or payment
	 * starts, so only a pause after the operation began makes onResume re-check it.
	 */
	private boolean resumed = false;
	private boolean paused = false;
	
	/**
	 * 1 idle, 2 login pending, 4 payment pending; it stays 0 until initialize runs, so login and
	 * pay calls made before initSDK are refused.
	 */
	private int state = 0;
	private Handler handler = null;
	
	/**
	 * Bit 1 is set when the user id arrives and bit 2 when the login status arrives; either order
	 * reaches 3, e.g. 1 then 1|2 = 3, which triggers verifyLogin.
	 */
	private int loginFlags = 0;
	/**
	 * Holds -9999 from the start of pay until a numeric status arrives from PaySdk.
	 */
	private int payStatusCode = 0;
	private PayParams currentPayParams = null;
	
	private BesTVSDK()
	{
	}
	public static BesTVSDK getInstance()
	{
		if(instance == null)
			instance = new BesTVSDK();
		return instance;
	}
	
	public void initSDK(SDKParams params)
	{
		// The ids are loaded first so they are set before initialize reports init success.
		loadConfig(params);
		initialize();
	}

	private void initialize() {
		// Registers for activity callbacks so the onPause and onResume overrides below receive
		// lifecycle events.
		U8SDK.getInstance().setActivityCallback(this);

		state = 1;
		loggedIn = false;
		userId = "";
		
		paused = false;
		resumed = false;
		// A Handler built with no Looper argument binds to the calling thread's looper, so every
		// later post runs on the thread that called initSDK.
		handler = new Handler();
		
		requestParams = new HashMap<String, String>();
		
		// Each callback stores its value and sets its bit; whichever arrives second triggers
		// verifyLogin.
		loginListener = new UserInfoListener()
		{
			@Override
			public boolean getLoginStatus(boolean loggedIn)
			{
				BesTVSDK.this.loggedIn = loggedIn;
				loginFlags |= 2;
				if(loginFlags == 3)
					verifyLogin();
				return BesTVSDK.this.loggedIn;
			}
            
			@Override
			public String getUserid(String userid)
			{
				BesTVSDK.this.userId = userid;
				loginFlags |= 1;
				if(loginFlags == 3)
					verifyLogin();
				return BesTVSDK.this.userId;
			}
		};
	    
		// Only echoes the values back; the payment outcome comes through payStatusListener
		// instead.
		payListener = new UserInfoListener()
		{
			@Override
			public boolean getLoginStatus(boolean loggedIn)
			{
				return loggedIn;
			}

			@Override
			public String getUserid(String userid)
			{
				return userid;
			}
		};
		
		payStatusListener = new StatusListener()
		{
			@Override
			public void getStatus(String paramString)
			{
				// The status text must be numeric; otherwise Integer.parseInt throws and
				// handlePayResult is never reached.
				payStatusCode = Integer.parseInt(paramString);
				handlePayResult();
			}
		};
		
		U8SDK.getInstance().onResult(1, "init success");
	}
		
	private void loadConfig(SDKParams params) {
		appId = params.getString("BesTV_APPID");
		appKey = params.getString("BesTV_APPKEY");
		appName = params.getString("BesTV_APPNAME");
		
		channelId = params.getString("BesTV_CHANNELID");
		devId = params.getString("BesTV_DEVID");
	}
	
	public void exit() {
		
		// Show exit confirmation msgbox
		Activity context = U8SDK.getInstance().getContext();
		SGMsgBox.launchMsgBox(context, context.getString(R.string.title_msgbox_confirmation), context.getString(R.string.text_msgbox_really_exit),
				context.getString(R.string.btn_msgbox_exit), null, context.getString(R.string.btn_msgbox_back),
				false, new SGMsgBox.MsgboxCallback()
				{
					@Override
					public void onMsgboxResult(int buttonIndex)
					{
						// An index above 0 finishes the game activity; any other index reports
						// exit cancelled to U8SDK.
						if(buttonIndex > 0)
							U8SDK.getInstance().getContext().finish();
						else
							U8SDK.getInstance().onExitCancelled();
					}
				}
		);
	}

	public void login() {
        
		// Only start a login when no other operation is running
		if(state != 1)
		{
			// Code 5 is the login failure result used throughout this class; a refused call sends
			// it with an empty message.
			U8SDK.getInstance().onResult(5, "");
			return;
		}

        // Reset before the call so bits left over from an earlier login cannot trigger verifyLogin
        // early.
        loginFlags = 0;
		state = 2;
		loggedIn = false;
		// requestParams is shared with pay, so it is cleared and refilled with the same base keys
		// each time.
		requestParams.clear();
		requestParams.put("app_id", appId);
		requestParams.put("app_key", appKey);
		requestParams.put("channel_id", channelId);
		requestParams.put("dev_id", devId);
		requestParams.put("game_name", appName);
		requestParams.put("pass_data", "acmegames");
		requestParams.put("callbackurl", "http://www.acmegames.example/gs/game/notify_bestv_user.php");
		paused = false;
		resumed = false;

		PaySdk.login(U8SDK.getInstance().getContext(), requestParams, loginListener);

		// Login result will be returned asynchronously through loginListener
	}
	
	private void verifyLogin() {
		
		// Request will be done from the main thread of our game
		handler.post(new Runnable() {
			public void run() {

				// Verify both op is loggedIn AND we already have received a userId
				if(state == 2)
				{
					// If not logged in and the app has resumed, the login screen is taken as
					// closed; if not, the flags are reset to wait for more callbacks.
					if(loggedIn) {
						
						// Compare the stored user id with the one received from the SDK
						Activity context = U8SDK.getInstance().getContext();
						// The id from PaySdk must match the userid saved in the config
						// preferences; the phone value is passed on as read.
						preferences = context.getSharedPreferences("config", Activity.MODE_PRIVATE);
						String phone = preferences.getString("phone", "@@@");
						String storedUserId = preferences.getString("userid", "@@");
						
						if(storedUserId.equals(userId) == false)
							U8SDK.getInstance().onResult(5, "inconsistent IDs");
						else {
							
							// Return user data
							String strValue = "userId=" + userId +
								",appid=" + appId +
								",phone=" + phone;
							U8SDK.getInstance().onLoginResult(strValue, null);
						}
						
						// Reached after either branch, so a mismatch also frees the state for a
						// new login.
						state = 1;
					}
					else if(resumed) {
						// Back in the game without a login: the login screen was closed
						U8SDK.getInstance().onResult(5, "login cancelled");
						state = 1;
					}
					else {
						loginFlags = 0; 	// Next flags value to be 1 or 2 will not trigger this test
					}
				}
			}
		});
	}
	
	public void pay(PayParams params)
	{
		// Only start a payment when no other operation is running
		if(state != 1)
		{
			U8SDK.getInstance().onResult(11, "");
			return;
		}
		
		payStatusCode = -9999; // Set failure state before launching payment , will be overwritten when result comes
		// Kept for handlePayResult, which reads the product data from it when the result arrives.
		this.currentPayParams = params;
			
		requestParams.clear();
		requestParams.put("app_id", appId);
		requestParams.put("app_key", appKey);
		requestParams.put("channel_id", channelId);
		requestParams.put("dev_id", devId);
		requestParams.put("game_name", appName);
		requestParams.put("pass_data", "acmegames");
		requestParams.put("callbackurl", "http://www.acmegames.example/gs/game/notify_bestv_user.php");
		requestParams.put("order_id", currentPayParams.getOrderID());
		requestParams.put("product_id", currentPayParams.getChannelProductID());
		requestParams.put("product_name", currentPayParams.getChannelProductName());
		// The price is sent with two decimals, e.g. a value of 6.5 becomes 6.50.
		requestParams.put("product_price", String.format("%.2f", SGUtil.getInstance().getPriceYuanDouble(currentPayParams.getPrice())));
		requestParams.put("notify_url", currentPayParams.getPayNotifyUrl());

		state = 4;
		paused = false;
		resumed = false;
		
		// The outcome arrives in payStatusListener, or onResume re-checks it if the app is paused
		// and resumed first.
		PaySdk.pay(U8SDK.getInstance().getContext(), requestParams, payStatusListener, payListener);
	}

	@Override
	public void onPause() {
		paused = true;
	}

	@Override
	public void onResume() {
		resumed = true;
		// A resume without an earlier pause does nothing here.
		if(paused)
		{
			// For a payment with no status yet, payStatusCode is still -9999, so failure is
			// reported; a status arriving later is ignored because state is already 1.
			if(state == 2)
				verifyLogin();
			else if(state == 4)
				handlePayResult();
		}
	}
	
	private void handlePayResult() {
		
		handler.post(new Runnable()
		{
			public void run()
			{
				// Results posted when no payment is pending, e.g. after onResume already settled
				// it, are dropped.
				if(state == 4)
				{
					switch(payStatusCode)
					{
						case -9999:		// No result received
							U8SDK.getInstance().onResult(11, "failed");
							state = 1;
							break;
						case 900:		// Payment success
							// On success, code 10 is sent with the product id, followed by a
							// PayResult whose extension holds the price as text.
							U8SDK.getInstance().onResult(10, currentPayParams.getProductId());
							PayResult payResult = new PayResult();
					    	payResult.setProductID(currentPayParams.getProductId());
					    	payResult.setProductName(currentPayParams.getProductName());
					    	payResult.setExtension(String.valueOf(currentPayParams.getPrice()));
							U8SDK.getInstance().onPayResult(payResult);
							state = 1;
							break;
						case 601:		// Pay cancelled
						case 801:
							U8SDK.getInstance().onResult(33, "cancelled");
							state = 1;
							break;
						// 800 returns to idle without any U8SDK callback.
						case 800:
							state = 1;
							break;
						case 602:
						case 700:
						case 701:
						case 702:
						case 802:
							U8SDK.getInstance().onResult(11, "failed");
							state = 1;
							break;
						
						// Any other code leaves state at 4 and reports nothing.
						default:
					}
				}
			}
		});
	}

	public void switchAccount() {
	}

	public void showUserCenter() {
	}

	public void logout() {
		
		// Logout needs an idle state and a completed login; otherwise code 9 is reported.
		if(state != 1 || loggedIn == false) {
			
			U8SDK.getInstance().onResult(9, "");
			return;
		}
			
		// Clear stored login data and notify logout
		Activity context = U8SDK.getInstance().getContext();
		preferences = context.getSharedPreferences("config", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		editor.remove("login_status");
		editor.remove("userid");
		editor.remove("phone");
		// commit writes synchronously, so the keys are removed before onLogout is sent.
		editor.commit();
		
		U8SDK.getInstance().onLogout();
		loggedIn = false;
	}
	
	public Map<String, String> loginResultToMap(String strValue) {
		
		Map<String, String> map = new HashMap<String, String>();
		// Null input gives an empty map; otherwise each comma piece is split at its first '=', so
		// userId=u1,appid=a1 gives two entries, and a piece with no '=' becomes a key with a null
		// value.
		if (strValue != null)
		{
			String[] pairs = strValue.split(",");
			for (String pair : pairs)
			{
				int idx = pair.indexOf('=');
				if (idx >= 0)
				{
					String name = pair.substring(0, idx);
					String value = pair.substring(idx + 1);
					map.put(name, value);
				}
				else
					map.put(pair, null);
			}
		}
		
		return map;
	}
		
	public void recover(String strValue) {
		
		// Session recovery is not supported: every call reports code 5.
		U8SDK.getInstance().onResult(5, "Cannot recover session");
	}
	
	public void submitGameData(UserExtraData data) {
	}
}
