package com.zenlevex.otp.push.codec;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The JSON body of a push or server packet: a flat object of string values.
 */
public class MessageCodec {

	public static String encode(Map<String, String> map) {
		return new JSONObject(map).toString();
	}

	/**
	 * Text that is no JSON object gives an empty map.
	 */
	public static Map<String, String> decode(String json) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			JSONObject object = new JSONObject(json);
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, object.getString(key));
			}
		} catch (JSONException e) {
			map.clear();
		}
		return map;
	}
}
