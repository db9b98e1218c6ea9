package com.norromex.picbeauty.utility;

import java.util.Map;

public class EncodeHelper {
	
	/**
	 * Returns the value under key as a String, or null when the key is absent.
	 */
	public static String decodeString(Map<String, Object> map, String key) {
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}
}
