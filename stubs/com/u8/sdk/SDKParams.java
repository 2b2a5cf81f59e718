// Stand-in for the U8 plug-in framework's SDKParams (not served): the channel parameters read from
// assets/sdk_params.properties.
package com.u8.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SDKParams {

	private final Map<String, String> params = new HashMap<String, String>();

	public SDKParams(Properties properties) {
		for (String key : properties.stringPropertyNames())
			params.put(key, properties.getProperty(key));
	}

	public String getString(String key) {
		return params.get(key);
	}

	public Map<String, String> getAll() {
		return new HashMap<String, String>(params);
	}
}
