package com.evrovio.akula;

import com.evrovio.akula.callback.AKCallback;
import com.evrovio.akula.exceptions.AKServerException;

import java.io.IOException;

import org.json.JSONException;

/**
 *  Interface for checking permissions for the current user from the
 *  current session.
 *  
 *  Permissions are represented as Strings.
 *
 *  @see AKSession 
 */

public interface AKPermissions {
	/**
	 * Returns whether or not the current user has the passed permission
	 * 
	 * @param permission the permission to check
	 * @return true successful, false otherwise
	 */
	public boolean isPermitted(String permission);

	/**
	 * Immediately refreshes all permissions through a network call to the server. Entails a server hit.
	 * 
	 * @throws IOException
	 *             Thrown if there is a communication failure during the server
	 *             request.
	 * @throws AKServerException
	 *             Thrown if there is an exception on the server-side.
	 * @throws JSONException
	 *             Thrown if the JSONObject cannot be parsed.
	 */
	void refreshAllSync() throws IOException, AKServerException, JSONException;

    /**
     * Immediately refreshes all permissions through a network call to the server. Uses a callback object. Entails a server hit.
     * 
     * @see AKCallback
     */
    void refreshAll(final AKCallback callback);
}
