package com.evrovio.akula;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.evrovio.akula.exceptions.AKRuntimeException;
import com.evrovio.akula.http.AKAgentFactory;
import com.evrovio.akula.http.AKConnectivityManager;
import com.evrovio.akula.http.AKServerAgent;
import com.evrovio.akula.util.InternalLogger;

/**
 * Public interface for initializing the SDK and for setting or retrieving global application data.
 * 
 * @see AKSession
 *
 */
public class AK {
	
	static final String DEFAULT_APP_NAME = "akula";
	/**
	 * Starts as an empty string rather than null, so getBaseURL() returns "" before init() instead
	 * of throwing. identifier and context start null, so their getters throw until set.
	 */
	static String baseURL = "";
	static String identifier;
	static Context context;
	static AKServerAgent serverAgent;
	static PreferenceStorage preferenceStorage;
	static CredentialsStorage credentialsStorage;
	static AKConnectivityManager connectivityManager;
	
	/**
	 * Initializes the SDK
	 * @param context required
	 * @param baseURL required
	 * @param identifier required    
	 * @throws IllegalArgumentException
	 */
	public static void init(Context context, String baseURL , String identifier) {		
		// Each setter throws IllegalArgumentException on null, in this order. A null baseURL
		// therefore leaves the new context in place but the old identifier and cached objects
		// untouched.
		setContext(context);
		setBaseURL(baseURL);
		setIdentifier(identifier);
		// Dropping the cached instances makes the lazy getters rebuild them with the new
		// identifier and context. Otherwise a second init() would keep objects bound to the
		// previous values.
		setPreferenceStorage(null);
		setConnectivityManager(null);
		setServerAgent(null);		
	}
	
	/**
	 * Retrieves the application name from the {@link android.content.Context Context} and uses 'akula' if it could not be retrieved.
	 *
	 * @param context
	 *            The passed Context that will be used to fetch the information.
	 * 
	 * @return Application name.
	 */
	public static String getApplicationName(Context context) {
		String appName = null;
		// Falls back to DEFAULT_APP_NAME only when the package lookup fails. Any other exception
		// propagates to the caller.
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = null;		
		try {
			ai = pm.getApplicationInfo( context.getPackageName(), 0);
			appName = pm.getApplicationLabel(ai).toString();
		} catch (final PackageManager.NameNotFoundException e) {
			InternalLogger.wtf("Could not retrieve application name from context. Using default name.",e);
			appName = DEFAULT_APP_NAME;
		}
		return appName;
	}
	

	
	public static AKServerAgent getServerAgent() {
		// Built on first use. setServerAgent(null), which init() also does, makes the next call
		// build a fresh agent from the factory.
		if(serverAgent == null){
			serverAgent = new	AKAgentFactory().createAKServerAgent();
		}
		return serverAgent;
	}

	/**
	 * Gets the application {@link android.content.Context Context}.
	 * 
	 * @throws AKRuntimeException Thrown if context is null     
	 * @return Context
	 */
	public static Context getContext() {
		if(context == null){
			throw new AKRuntimeException("Context is null. Did you forget to cal AK.init()?");
		}
		return context;
	}
	/**
	 * Gets the BaseURL.
	 * 
	 * @throws AKRuntimeException Thrown if baseURL is null     
	 * @return String baseURL
	 */
	public static String getBaseURL() {
		// setBaseURL rejects null and the field starts as "", so this only throws if the field is
		// assigned directly.
		if(baseURL == null){
			throw new AKRuntimeException("BaseURL is null. Did you forget to cal AK.init()?");
		}
		return baseURL;
	}
	
	/**
	 * Returns a PreferenceStorage instance which can be used to store
	 * arbitrary key-value data.
	 * 
	 * @return PreferenceStorage
	 */
	public static PreferenceStorage getPreferenceStorage() {
		if(preferenceStorage == null){
			// Requires init() to have run, since getIdentifier() and getContext() throw
			// AKRuntimeException while unset.
			preferenceStorage = new PreferenceStorageImpl(getIdentifier(), getContext());
		}
		return preferenceStorage;
	}
	
	/**
	 * Returns a CredentialsStorage instance which can be used to store
	 * credentials for offline login validation.
	 * 
	 * @return CredentialsStorage
	 */
	static CredentialsStorage getCredentialsStorage() {
		if(credentialsStorage == null){
			// Unlike the other cached objects, init() does not reset this one, so it survives
			// re-initialisation.
			credentialsStorage = new CredentialsStorage();
		}
		return credentialsStorage;
	}
	
	/**
	 * Returns the connectivity manager for checking if the application is
	 * online or offline.
	 * 
	 * @return ConnectivityManager
	 */
	public static AKConnectivityManager getConnectivityManager() {
		if(connectivityManager == null){
			connectivityManager = new AKConnectivityManager();
		}
		return connectivityManager;
	}
	/**
	 * Gets the Identifier.
	 * 
	 * @throws AKRuntimeException Thrown if identifier is null      
	 * @return String Identifier
	 */
	public static String getIdentifier() {
		if(identifier == null){
			throw new AKRuntimeException("Identifier is null. Did you forget to cal AK.init()?");
		}
		return identifier;
	}
	
	/**
	 * Sets the ServerAgent.
	 * 
	 * @param serverAgent     
	 */
	public static void setServerAgent(AKServerAgent serverAgent) {
		AK.serverAgent = serverAgent;
	}
	
	
	/**
	 * Set the Context
	 * 
	 * @param context required 
	 * @throws IllegalArgumentException
	 */
	public static void setContext(Context context) {
		if(context == null){
			throw new IllegalArgumentException("You need to specify a context");
		}
		// Keeps the application context instead of the caller's, so a passed Activity is not held
		// by this static field.
		AK.context = context.getApplicationContext();
	}
	
	/**
	 * Set the baseURL
	 * 
	 * @param baseURL required
	 * @throws IllegalArgumentException 
	 */
	public static void setBaseURL(String baseURL) {
		if(baseURL == null){
			throw new IllegalArgumentException("You need to specify a baseURL");
		}
		AK.baseURL = baseURL;		
	}
	
	/**
	 * Set the PreferenceStorage
	 * 
	 * @param preferenceStorage     
	 */
	public static void setPreferenceStorage(PreferenceStorage preferenceStorage) {
		AK.preferenceStorage = preferenceStorage;
	}
	
	/**
	 * Set CredentialsStorage
	 * 
	 * @param credentialsStorage     
	 */
	static void setCredentialsStorage(CredentialsStorage credentialsStorage) {
		AK.credentialsStorage = credentialsStorage;
	}
	
	/**
	 * Set ConnectivityManager
	 * 
	 * @param connectivityManager     
	 */
	public static void setConnectivityManager(AKConnectivityManager connectivityManager) {
		AK.connectivityManager = connectivityManager;
	}
	
	/**
	 * Set the Identifier
	 * 
	 * @param identifier required      
	 * @throws IllegalArgumentException 
	 */
	public static void setIdentifier(String identifier) {
		if(identifier == null){
			throw new IllegalArgumentException("You need to specify an identifier");
		}
		AK.identifier = identifier;
		
	}
	
	/**
	 * Returns the Akula Client SDK version
	 * 
	 * @return String version     
	 */
	public static String getClientSDKVersion(){
		return Version.VERSION;
	}
	
	/**
	 * Set whether the internal Akula logging is enabled. You are advised to
	 * disable Akula logging in production-mode applications.
	 * 
	 * @param loggingEnabled
	 *            A boolean to determine if the Akula logging will be enabled.
	 */
	public static void setLoggingEnabled(boolean loggingEnabled){
		InternalLogger.setLoggingEnabled(loggingEnabled);
	}
	
	/**
	 * Returns whether the internal Akula logging is enabled. You are advised to
	 * disable Akula logging in production-mode applications.
	 * 
	 * @return A {@code boolean} value to determine if the Akula logging will be
	 *         enabled.
	 */
	public static boolean isLoggingEnabled() {
		return InternalLogger.isLoggingEnabled();
	}

}
