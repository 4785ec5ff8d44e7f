package com.evrovio.akula;

/**
 * Interface for retrieving information about the current user from the
 * current session.
 *
 * @see AKSession
 */
public interface AKUser {

	/**
	 * Returns information about the current user.
	 * 
	 * @param 	key the desired information
	 * @return String the requested info
	 */
	public String getInfo(String key);

	/**
	 * Returns the user's authentication realm, which is the
	 * protocols, schemes, or technologies used to authenticate
	 * the user.
	 *
	 * @return realm
	 */
	public String getRealm();

	/**
	 * Returns the user's id , which is unique for every user
	 * 
	 * @return id
	 */
	public String getId();

	/**
	 * Returns the user's individual permissions as separate property
	 * 
	 * @return AKPermissions
	 */
	public AKPermissions getPermissions();

	/**
	 * Returns the user's credentials for all authentication providers.
	 *
	 * @return AKCredentialsManager
	 */
	public AKCredentialsManager getCredentialsManager();
}
