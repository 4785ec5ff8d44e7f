package com.evrovio.akula;

import com.evrovio.akula.util.InternalLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to the logged in user's current data. One can get the user's
 * id and realm, and also additional user info.
 */
class UserImpl implements AKUser {
	protected static final String KEY = "userKey";
    protected static final String REALM = "realm";
    protected static final String ID = "id";
    protected static final String USER_INFO = "info";

    protected PermissionsImpl permissions;
    protected CredentialsManagerImpl credentialsManager;
    /**
     * Null until given or loaded from the cache; never null after a getter has run.
     */
    protected JSONObject user;

    /**
     * Caches the given JSON on disk so an instance made without arguments can read it back.
     */
    UserImpl(JSONObject user){
        this.user = user;
        if (user != null) {
            InternalLogger.d("Caching user info on disk.");
            AK.getPreferenceStorage().storeData(KEY, user.toString());
        }
    }

	UserImpl(){}

    public String getRealm(){
        String ret = getString(REALM);
        if (ret == null) {
            InternalLogger.w("Could not find realm in JSON object.");
        }
        return ret;
    }

    public String getId() {
        String ret = getString(ID);
        if (ret == null) {
            InternalLogger.w("Could not find id in JSON object.");
        }
        return ret;
    }

    public String getInfo(String key) {
        if (this.user == null) {
            populateFromCache();
        }
        // "info" must be a nested object; any other type counts as absent.
        JSONObject userInfo = user.optJSONObject(USER_INFO);
        if (userInfo == null) {
            InternalLogger.w("Could not find any user info in JSON object.");
            return null;
        }
        try {
            // A missing key throws here and becomes null below.
            return userInfo.getString(key);
        }
        catch (JSONException e) {
            InternalLogger.i("Could not find user info with key " + key + " in JSON object.");
            return null;
        }

    }

    protected String getString(String key) {
        if (this.user == null) {
            populateFromCache();
        }
        return user.optString(key, null);
    }

	/**
	 * Also clears the credentials hash; storing null removes the user key.
	 */
	static void clearCache() {
        InternalLogger.d("Clearing cached user data from disk.");
		AK.getCredentialsStorage().removeCredentials();
		AK.getPreferenceStorage().storeData(KEY, null);
	}

	/**
	 * A missing or corrupt cache leaves an empty user, so getters return null values
	 * instead of throwing.
	 */
	void populateFromCache() {
        InternalLogger.d("Retrieving user data from disk.");
        String cachedUser = AK.getPreferenceStorage().getData(KEY);
        if (cachedUser == null) {
            cachedUser = "";
        }
        try {
            this.user = new JSONObject(cachedUser);
        }
        catch (JSONException e) {
            InternalLogger.i("No cached user data could be found.");
            this.user = new JSONObject();
        }
	}

    /**
     * The permissions object associated with the current logged in user.
     *
     * @return the permissions object associated with the current logged in
     * user.
     */
    public AKPermissions getPermissions() {
        // Created without data; it loads from the permissions cache on the first isPermitted.
        if (permissions == null) {
            permissions = new PermissionsImpl();
        }
        return permissions;
    }

    /**
     * The credentials manager associated with the current logged in user.
     *
     * @return the credentials manager associated with the current logged in
     * user.
     */
    public AKCredentialsManager getCredentialsManager() {
        // A new manager starts empty and unloaded until a refresh succeeds.
        if (credentialsManager == null) {
            credentialsManager = new CredentialsManagerImpl();
        }
        return credentialsManager;
    }
}
