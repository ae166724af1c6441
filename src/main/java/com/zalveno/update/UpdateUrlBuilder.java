package com.zalveno.update;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The query parameters of an update request URL: "info" (UpdateInfo's text) and "mac".
 */
public class UpdateUrlBuilder {
	public static Map<String, String> build(String info, String mac) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("info", info);
		params.put("mac", mac);
		return params;
	}
}
