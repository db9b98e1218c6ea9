package com.norromex.picbeauty.utility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
	
	/**
	 * Returns the top-level entries of a JSON object, or null when the text is not one.
	 */
	public static Map<String, Object> toMap(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			Map<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, obj.get(key));
			}
			return map;
		} catch (JSONException e) {
			return null;
		}
	}
}
