package com.evrovio.akula;

import com.evrovio.akula.callback.AKCallback;
import com.evrovio.akula.exceptions.AKException;
import com.evrovio.akula.exceptions.AKServerException;
import com.evrovio.akula.http.AKEntityParser;
import com.evrovio.akula.http.AKHttpAgent;
import com.evrovio.akula.http.AKHttpRequestData;
import com.evrovio.akula.http.body.AKJsonHttpBody;
import com.evrovio.akula.http.handler.AKJsonHttpResponseHandler;
import com.evrovio.akula.util.InternalLogger;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This class provides methods for performing user authentication
 *  with the Akula server.  Upon successful authentication,
 *  the session can be retrieved at any time by calling
 *  {@link AKSession#getCurrentSession()}.
 */

public class AKSession {
	
	/**
	 * Preference key under which the current token is written at login and overwritten with null
	 * at logout.
	 */
	private static final String SESSION_STORAGE_KEY = "session";
	private static final String TOKEN = "token";
	private static final String TIMEOUT = "timeout";
	protected static final String LOGIN_URL = "/auth/sessions"; 
	/**
	 * Static: only one session exists per process, and each successful login replaces it.
	 */
	protected static AKSession currentSession;
	protected String sessionId;
	protected long timeout;
	protected long lastRequestTime;
	protected UserImpl user;
	protected AKAppProperties appProperties;
	
//	Protected constructor   
    protected AKSession() {
    }

	
	/**
	 *  Authenticates a user against the backend.  If the current connection
	 *  is offline, the credentials are validated against the offline credentials storage
	 *  and, if they match, a session is created locally.
	 *  <p>
	 *  Once authenticated, a session identifier is maintained in memory so subsequent calls
	 *  do not require additional authentication.
	 *  
	 *  @param body the credentials for authenticating of the user 
	 *  @throws AKException
	 *  @throws IOException
	 *  @throws JSONException
	 */
	public static void loginSync(JSONObject body) throws AKException, IOException, JSONException {
		// Connectivity is checked once per call. A device that goes offline mid-request still
		// takes the online path.
		if(AK.getConnectivityManager().isConnected()){
			loginOnline(body);
		} else{
			loginOffline(body);
		}
	}

	private static void loginOnline(JSONObject body) throws AKException,
			IOException, JSONException {
		InternalLogger.d("Logging in to the Akula server.");
		AKHttpRequestData requestData = new AKHttpRequestData();
		requestData.setBodyData(new AKJsonHttpBody(body));
		HttpResponse response = AK.getServerAgent().postSync(LOGIN_URL, requestData);
		
		// A rejected login clears the cached user data before throwing, so an earlier user's cache
		// does not outlive a failed attempt.
		if(!AKHttpAgent.isSuccessfulHttpResponse(response)) {
			UserImpl.clearCache();

			AKServerException ex = new AKServerException(response);
			InternalLogger.w("Error logging in to the Akula server.");
			InternalLogger.w(ex.getMessage());
			throw ex;
		}
		
		// The original request body is passed on so its hash can be stored for later offline
		// logins.
		processLoginOnlineSuccess(
				AKEntityParser.parseJSONObject(response.getEntity()), body);
	}

	private static void loginOffline(final JSONObject newCredentials) throws AKException {
		InternalLogger.d("Logging in offline.");
		// An offline session has no sessionId, a timeout of 0 and a lastRequestTime of 0. Its
		// parts use the no-argument constructors instead of values from a server response.
		if (AK.getCredentialsStorage().compareHashedCredentials(newCredentials)) {
			currentSession = new AKSession();
			currentSession.user = new UserImpl();
			currentSession.appProperties = new AppPropertiesImpl();
			currentSession.user.permissions = new PermissionsImpl();
			currentSession.user.credentialsManager = new CredentialsManagerImpl();
			return;
		}
		
		// A mismatch is reported with the same exception type as a server-side rejection, so
		// callers handle both alike.
		AKServerException ex = AKServerException.ErrorCode.ACCESS_DENIED.create();
		InternalLogger.w("Offline credentials do not match.");
		InternalLogger.w(ex.getMessage());
		throw ex;
	}

	
	/**
	 *  Authenticates a user against the backend.
	 *  The callback will be called on completion.
	 *  <p>
	 *  Once authenticated, the session identifier will be maintained in memory
	 *  so subsequent calls do not require additional authentication.
	 * @param params the credentials for authenticating of the user
	 * @param callback the async callback to be called upon completion of the authentication
	 */
	public static void login(final JSONObject params,
			final AKCallback callback) {
		
		if(AK.getConnectivityManager().isConnected()){
			loginOnline(params, callback);
		}else{
			loginOffline(params, callback);
		}
	}

	private static void loginOnline(final JSONObject params,
			final AKCallback callback) {
		InternalLogger.d("Logging in to the Akula server.");
		AKJsonHttpResponseHandler loginRequestHandler = new AKJsonHttpResponseHandler() {

			@Override
			public void onSuccess(final JSONObject responseBody) {
					// Exceptions thrown while processing a success response reach the caller
					// through onFailure, not onSuccess.
					try {
						processLoginOnlineSuccess(responseBody, params);
						callback.onSuccess();
					} catch (final AKException e) {
						callback.onFailure(e);
					}
			}
			
			@Override
		    public void onFailure(final Throwable e, final JSONObject responseObject) {	      
				// Only this two-argument failure clears the user cache. The one-argument overload
				// below only forwards.
				UserImpl.clearCache();

				final String logMessage = "Error logging in to the Akula server.";
		          if(e instanceof org.apache.http.client.HttpResponseException){
		        	  final AKServerException ex = new AKServerException(responseObject, (org.apache.http.client.HttpResponseException)e);
		        	  InternalLogger.w(logMessage);
		        	  InternalLogger.w(ex.getMessage());
		        	  callback.onFailure(ex);
		          } else{
		        	  InternalLogger.e(logMessage,e); 
		        	  callback.onFailure(e);    
		          }
			}
			
			@Override
		    public void onFailure(final java.lang.Throwable exception) {
				callback.onFailure(exception);
			}	
			
			@Override
			public void onDone() {
				callback.onDone();							
			}
		};
		
		final AKHttpRequestData requestData = new AKHttpRequestData();
		requestData.setBodyData(new AKJsonHttpBody(params));
		AK.getServerAgent().post(LOGIN_URL, requestData, loginRequestHandler);
	}

	private static void loginOffline(final JSONObject params,
			final AKCallback callback) {
		// Runs on the calling thread. onFailure is called on mismatch, and onDone is called after
		// either outcome.
		try {
			loginOffline(params);
			callback.onSuccess();
		} catch (final AKException exception) {
			callback.onFailure(exception);
		}
		callback.onDone();
	}

	private static void processLoginOnlineSuccess(final JSONObject responseBody,
			final JSONObject body) throws AKException {
		InternalLogger.d("Successfully logged in to the Akula server.");
		InternalLogger.d("Processing login response.");

		// The session is replaced before token and timeout are parsed. A response missing either
		// field raises AKException and leaves no current session.
		currentSession = new AKSession();
		try {
			currentSession.sessionId = responseBody.getString(TOKEN);
			// The server value is read as an int and widened into the long field.
			currentSession.timeout = responseBody.getInt(TIMEOUT);
		} catch (final JSONException e) {
			currentSession = null;
			throw new AKException(e);
		}
		
		currentSession.user = new UserImpl(responseBody.optJSONObject("user"));
		currentSession.appProperties = new AppPropertiesImpl(responseBody.optJSONObject("properties"));										
		currentSession.user.permissions = new PermissionsImpl(responseBody.optJSONArray("permissions"));
		// Wall-clock milliseconds since the epoch.
		currentSession.lastRequestTime = System.currentTimeMillis();
		// The token is written to disk before the credential hash, and both only after the whole
		// response is parsed.
		storeSessionID(currentSession.sessionId);

		// This hash is what loginOffline later compares against, so offline login works only after
		// one successful online login with the same body.
		AK.getCredentialsStorage().storeHashedCredentials(body);
		InternalLogger.d("Successfully processed login response.");
	}
	
	/**
	 *  Terminates a user's authenticated session with the backend.  Logging out removes the previously
	 *  stored session id used to authenticate requests.
	 *  
	 *  @throws AKException
	 *  @throws ClientProtocolException
	 *  @throws IOException
	 */
	public void logoutSync() throws AKException, ClientProtocolException, IOException {
		// Local state is cleared first, so the client is logged out even if the server call below
		// fails or throws.
		clearSession();
		if(AK.getConnectivityManager().isConnected()){
			logoutOnline();
		}else{
			InternalLogger.d("Successfully performed offline logout.");
		}		
	}
	
	
	private void logoutOnline() throws AKException,
			ClientProtocolException, IOException {
		InternalLogger.d("Logging out from the Akula server");
		HttpResponse response = AK.getServerAgent().deleteSync(LOGIN_URL);

		if(!AKHttpAgent.isSuccessfulHttpResponse(response)) { 			
			AKServerException ex = new AKServerException(response);
			InternalLogger.w("Error logging out from the Akula server.");
			InternalLogger.w(ex.getMessage());
			throw ex;
		}
		// Consuming the entity releases the underlying HttpClient connection. The response body
		// itself is not used.
		if(response != null && response.getEntity() != null) {
			response.getEntity().consumeContent();
		}
		
		InternalLogger.d("Successfully logged out from the Akula server.");
	}
	
	
	/**
	 * Terminates a user's authenticated session with the backend. Logging out
	 * removes the previously stored session id used to authenticate requests.
	 * 
	 * @param callback the async callback to be called upon completion of the logout
	 */
	public void logout(final AKCallback callback) {
		// As in logoutSync, the session is dropped before the request, and offline logout always
		// reports success.
		clearSession();
		if (AK.getConnectivityManager().isConnected()) {
			logoutOnline(callback);
		} else {
			InternalLogger.d("Successfully performed offline logout.");
			callback.onSuccess();
			callback.onDone();
		}
	}

	private void logoutOnline(final AKCallback callback) {
		InternalLogger.d("Logging out from the Akula server");
		
		final AKJsonHttpResponseHandler logoutHandler = new AKJsonHttpResponseHandler() {
			@Override
			public void onSuccess(final JSONObject response) {
				InternalLogger.d("Successfully logged out from the Akula server.");
				callback.onSuccess();
			}
			
			 @Override
		    public void onFailure(final Throwable e, final JSONObject responseObject) {	        	  
		          final String logMessage = "Error logging out from the Akula server.";
		    	  if(e instanceof org.apache.http.client.HttpResponseException){
		        	  final AKServerException ex = new AKServerException(responseObject, (org.apache.http.client.HttpResponseException)e);
		        	  InternalLogger.w(logMessage);
			          InternalLogger.w(ex.getMessage());
			          callback.onFailure(ex);
		          } else{
		        	  InternalLogger.e(logMessage,e); 
		        	  callback.onFailure(e);    
		          }
		        }
			
			@Override
			public void onDone() {
				callback.onDone();	
			}
		};
		AK.getServerAgent().delete(LOGIN_URL, null,null, logoutHandler);
	}
	
	/**
	 * An instance method, but it nulls the static currentSession, whichever session it is called
	 * on.
	 */
	private void clearSession() {
		InternalLogger.d("Clearing current session.");
		removeSessionID();
		currentSession = null;
	}

	
	/**
	 * Returns a {@link java.lang.String String} representing the user's
	 * session token. 
	 *
	 * @return this session's id
	 */
	public String getSessionId() {
		return sessionId;
	}
	
	/**
	 * Returns the session timeout received from the server at login
	 *
	 * @return the session timeout
	 */
	public long getTimeout() {
		return timeout;
	}
	
	/**
	 * Returns the time of last request made for this session
	 *
	 */
	  public long getLastRequestTime() {
		return lastRequestTime;
	}
	
	/**
	 * Returns the current session. The current session is a result of the user's
	 * successful login. If the user has not logged in yet, this method returns
	 * {@code null} until after the user logs in successfully.
	 * 
	 * @return The current session.
	 */
	public static AKSession getCurrentSession() {
		return currentSession;
	}

	/**
	 * Returns the current authenticated {@link AKUser Akula user}.
	 * 
	 * @return The current user, or {@code null} if there is no current session.
	 */
	public static AKUser getCurrentUser() {
		if (currentSession == null) {
			return null;
		}
		return currentSession.getUser();
	}
	
	/**
	 * Returns the current {@link AKUser Akula user}, as a part of this session
	 * 
	 * @return The {@link AKUser Akula user} that is part of the AKSession.
	 */
	public AKUser getUser() {
		// Never returns null. A missing user is replaced with an empty UserImpl.
		if (this.user == null) {
			this.user = new UserImpl();
		}
		return this.user;
	}

	/**
	 * Returns the {@link AKAppProperties application properties} that belong
	 * to a specific {@link AKSession}.
	 *
	 * @return The {@link AKAppProperties } object that is part of the AKSession.
	 */
	public AKAppProperties getAppProperties() {
		if (this.appProperties == null) {
			this.appProperties = new AppPropertiesImpl();
		}
		return this.appProperties;
	}
	
	private static void storeSessionID(final String token){
		InternalLogger.d("Caching session ID on disk.");
		AK.getPreferenceStorage().storeData(SESSION_STORAGE_KEY, token);
	}
	
	private void removeSessionID(){
		InternalLogger.d("Clearing session ID from disk.");
		// Writing null under the key is how the stored token is cleared.
		AK.getPreferenceStorage().storeData(SESSION_STORAGE_KEY, null);
	}

}
