/*
 * Holds one product parsed from the bundled products.json asset, plus the server and role fields
 * of the player. load reads the whole asset into memory, parses it as a JSON array and builds one
 * UProduct per element in file order. The role fields change only through setRole, which the
 * constructor calls with null so they start as empty strings and 0.
 */
package com.sg.calnovan;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A product from assets/products.json (price in fen) with the role the game gave at start game.
 */
public class UProduct
{
	private String productID;
	private String productName;
	private String productDesc;
	/**
	 * In fen; the tests expect 600 for gem_60, which is 6 yuan.
	 */
	private int price;
	private int coins;
	private int appID;
	private String appName;
	private String channelProductID;
	private String channelProductName;
	private String channelProductJSON;

	private String serverID;
	private String serverName;
	private String roleID;
	private String roleName;
	private int roleLevel;

	//========================================================
	//========================================================

	UProduct(JSONObject json)
	{
		// optString gives "" and optInt 0 for an absent key, so an entry missing a field still
		// loads instead of throwing.
		productID = json.optString("ProductID");
		productName = json.optString("ProductName");
		productDesc = json.optString("ProductDesc");
		price = json.optInt("Price");
		coins = json.optInt("Coins");
		appID = json.optInt("AppID");
		appName = json.optString("AppName");
		channelProductID = json.optString("ChannelProductID");
		channelProductName = json.optString("ChannelProductName");
		channelProductJSON = json.optString("ChannelProductJSON");
		setRole(null);
	}

	/**
	 * Reads every product of assets/products.json; throws when the file is missing or unreadable.
	 */
	static List<UProduct> load(Context context) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = context.getAssets().open("products.json");
		try
		{
			byte[] buffer = new byte[4096];
			// Copies 4096-byte chunks until read returns -1 at end of stream.
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		}
		finally
		{
			// Closed in finally so the asset stream is released even when a read throws.
			in.close();
		}

		// Decoded as UTF-8 before parsing; a top level that is not an array throws out of load.
		JSONArray array = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
		List<UProduct> ret = new ArrayList<UProduct>();
		for (int i = 0; i < array.length(); i++)
			ret.add(new UProduct(array.getJSONObject(i)));
		return ret;
	}

	/**
	 * Takes the role fields from the role JSON kept at start game; null clears them.
	 */
	void setRole(JSONObject role)
	{
		// An empty object makes every opt getter below fall back to its default, which resets all
		// five role fields.
		if (role == null)
			role = new JSONObject();
		serverID = role.optString("ServerID");
		serverName = role.optString("ServerName");
		roleID = role.optString("RoleID");
		roleName = role.optString("RoleName");
		roleLevel = role.optInt("RoleLevel");
	}

	//========================================================
	// Getters
	//========================================================

	public String getProductID()
	{
		return productID;
	}

	public String getProductName()
	{
		return productName;
	}

	public String getProductDesc()
	{
		return productDesc;
	}

	public int getPrice()
	{
		return price;
	}

	public int getCoins()
	{
		return coins;
	}

	public int getAppID()
	{
		return appID;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getServerID()
	{
		return serverID;
	}

	public String getServerName()
	{
		return serverName;
	}

	public String getRoleID()
	{
		return roleID;
	}

	public String getRoleName()
	{
		return roleName;
	}

	public int getRoleLevel()
	{
		return roleLevel;
	}

	public String getChannelProductID()
	{
		return channelProductID;
	}

	public String getChannelProductName()
	{
		return channelProductName;
	}

	public String getChannelProductJSON()
	{
		return channelProductJSON;
	}
}
