package com.zennomex.util;

import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

/**
 * Parses JSON text for the interface clients.
 */
public class JsonUtil {

	/** Built once and shared: escape runs for every value of every row. HTML escaping only affects writing. */
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/**
	 * Turns a JSON array of objects into a list of maps; string values stay strings.
	 */
	public List<Map<String, Object>> unpack(String jsonArray) {
		return GSON.fromJson(jsonArray, new TypeToken<List<Map<String, Object>>>() {}.getType());
	}

	/**
	 * Escapes a text for use between the quotes of a JSON string; null gives "null".
	 */
	public static String escape(String text) {
		String quoted = GSON.toJson(String.valueOf(text));
		return quoted.substring(1, quoted.length() - 1);
	}
}
