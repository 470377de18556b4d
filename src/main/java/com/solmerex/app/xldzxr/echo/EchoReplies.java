/*
 * Builds the Echo plugin's replies from its text: either the text alone in a one-element array, or
 * a JSON object holding the text and its length.
 */
package com.solmerex.app.xldzxr.echo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers of the Echo test plugin, built from the text they are given.
 */
public class EchoReplies {

	public static String[] getString(String text) {
		return new String[] { text };
	}

	public static String getMap(String text) throws JSONException {
		JSONObject map = new JSONObject();
		map.put("name", text);
		map.put("length", text.length());
		return map.toString();
	}
}
