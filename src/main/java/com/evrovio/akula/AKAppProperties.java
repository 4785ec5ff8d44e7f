package com.evrovio.akula;

import com.evrovio.akula.callback.AKCallback;
import com.evrovio.akula.exceptions.AKException;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;

/**
 * Interface for retrieving application properties from the current session.
 *
 * @see AKSession
 */
public interface AKAppProperties {
	/** @return null if missing */
	String getString(String key) throws JSONException;

	/** @return null if missing */
	Boolean getBoolean(String key) throws JSONException;

	/** @return null if missing */
	Integer getInt(String key) throws JSONException;

	/** @return null if missing */
	Long getLong(String key) throws JSONException;

	/** @return null if missing */
	Double getDouble(String key) throws JSONException;

	/**
	 * Returns the value stored for the key, with string values converted from HTML.
	 *
	 * @return null if missing
	 */
	Object get(String key);

	/** @return null if missing */
	Date getDate(String key) throws ParseException, JSONException;

	/** Returns whether a key is contained in this object */
	boolean contains(String key) throws JSONException;

	/** Returns an iterator of {@link java.lang.String String} representing property keys */
	Iterator keys();

	/**
	 * Immediately refreshes all keys through a network call to the server. Entails a server hit.
	 *
	 * @throws IOException
	 *             Thrown if there is a communication failure during the server
	 *             request.
	 * @throws AKException
	 *             Thrown if there is an exception on the server-side.
	 * @throws JSONException
	 *             Thrown if the JSONObject cannot be parsed.
	 */
	void refreshAllSync() throws IOException, AKException, JSONException;

	/**
	 * Immediately refreshes all keys through a network call to the server. Entails a server hit.
	 *
	 * @see AKCallback
	 * @see AKException
	 */
	void refreshAll(AKCallback callback);
}
