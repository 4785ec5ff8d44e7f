package com.evrovio.akula;

import com.evrovio.akula.callback.AKCallback;
import com.evrovio.akula.exceptions.AKServerException;

import java.io.IOException;

import org.json.JSONException;

/**
 * Interface for fetching credentials for the current user from the current session
 *
 * @see AKSession
 */

public interface AKCredentialsManager {
	
	/**
	 * Verifies if the provided authentication provider exists in the cached credentials.
	 * 
	 * @param realm
	 *            The provider to check if exists in the cache.
	 * @return Whether the authentication provider exists.
	 */
	public boolean contains(String realm);
	
	/**
	 * Verifies whether the credentials cached in memory have been loaded from disk.
	 * 
	 * @return Whether the cached credentials were properly loaded.
	 */
	public boolean isLoaded();

	/**
	 * Fetches the cached principal for the given authentication provider.
	 * 
	 * @param realm
	 *            The provider for which the principal must be retrieved.
	 * @return The cached principal.

	 */
	public String getPrincipal(String realm);

	/**
	 *  Synchronizes the credentials saved in memory and on disk with the ones provided.
	 * @param principal
	 *      The user principal for a specific provider.
	 * @param realm
	 *      The authentication provider.
	 * @param secret
	 *      The encrypted secret for the user and this provider.
	 *
	 * @throws IOException
	 *             Thrown if there is a communication failure during the server
	 *             request.
	 * @throws AKServerException
	 *             Thrown if there is an exception on the server-side.
	 * @throws JSONException
	 *             Thrown if the JSONObject cannot be parsed.
	 */
	public void putCredentialSync(String principal, String realm, String secret) throws IOException, AKServerException, JSONException;

    /**
     *  Synchronizes the credentials saved in memory and on disk with the ones provided.
     *  Entails a server hit.
     * @param principal
     *      The user principal for a specific provider.
     * @param realm
     *      The authentication provider.
     * @param secret
     *      The encrypted secret for the user and this provider.
     *
     * @see AKCallback
     * @see AKException
     */
    public void putCredential(String principal, String realm, String secret, final AKCallback callback);


	/**
	 * Deletes the credentials saved in memory and on disk for a specified authentication provider and synchronizes with the
	 * server.
	 *
	 * @param realm
	 *            The authentication provider for which the credentials must be deleted.
	 * @throws IOException
	 *             Thrown if there is a communication failure during the server
	 *             request.
	 * @throws AKServerException
	 *             Thrown if there is an exception on the server-side.
	 */
	public void deleteCredentialSync(String realm) throws AKServerException, IOException;

    /**
     * Deletes the credentials saved in memory and on disk for a specified authentication provider and synchronizes with the
     * server. Entails a server hit.
     *
     * @param realm
     *            The authentication provider for which the credentials must be deleted.
     * @see AKCallback
     * @see AKException
     */
    public void deleteCredential(String realm, final AKCallback callback);


	/**
	 * Immediately refreshes all credentials through a network call to the server. Entails a server hit.
	 * 
	 * @throws AKServerException
	 *             Thrown if there is an exception on the server-side.
	 * @throws IOException
	 *             Thrown if there is a communication failure during the server
	 *             request.
	 * @throws JSONException
	 *             Thrown if the JSONObject cannot be parsed.
	 */
	public void refreshAllSync() throws AKServerException, IOException, JSONException;

    /**
     * Immediately refreshes all credentials through a network call to the server. Entails a server hit.
     *
     * @see AKCallback
     * @see AKException
     */
    public void refreshAll(final AKCallback callback);
}
