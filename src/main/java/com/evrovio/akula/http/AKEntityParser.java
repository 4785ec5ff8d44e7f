/*
 * Reads a response entity fully into a string, always decoding it as UTF-8; parseJSONObject turns
 * that text into a JSONObject and throws JSONException when the text is not one.
 */
package com.evrovio.akula.http;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads response bodies as UTF-8 text or JSON.
 */
public class AKEntityParser {

	public static String parseString(HttpEntity entity) throws IOException {
		return EntityUtils.toString(entity, "UTF-8");
	}

	public static JSONObject parseJSONObject(HttpEntity entity) throws IOException, JSONException {
		return new JSONObject(parseString(entity));
	}
}
