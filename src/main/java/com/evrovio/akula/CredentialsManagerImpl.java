/*
 * Keeps an in-memory JSON map from credential key to principal and keeps it in step with the
 * server. Each server operation has a blocking form that throws on failure and a callback form
 * that reports through AKCallback. Both forms use the same processPutSuccess, processDeleteSuccess
 * or processRefreshAllSuccess helper, so local state changes only after the server reports
 * success. Put and delete address the credentials path plus the encoded key, while refresh fetches
 * the whole set and replaces the map. Secrets are sent to the server but never kept here; only
 * principals are stored.
 */
package com.evrovio.akula;

import com.evrovio.akula.callback.AKCallback;
import com.evrovio.akula.exceptions.AKServerException;
import com.evrovio.akula.http.AKEntityParser;
import com.evrovio.akula.http.AKHttpAgent;
import com.evrovio.akula.http.AKHttpRequestData;
import com.evrovio.akula.http.body.AKJsonHttpBody;
import com.evrovio.akula.http.handler.AKJsonHttpResponseHandler;
import com.evrovio.akula.util.InternalLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to all the credentials. One can get any credentials by
 * passing in the appropriate key. This can also refresh, update, create, and
 * delete credentials.
 */
class CredentialsManagerImpl implements AKCredentialsManager {
    /**
     * Null until a refresh or a successful put; maps each key to its principal. A refresh whose
     * response has no "credentials" object sets it back to null, since optJSONObject then returns
     * null.
     */
    protected JSONObject values;
    /**
     * Set only by a refresh; successful puts fill the map without marking it loaded.
     */
    protected boolean isLoaded = false;

    static final String CACHE_KEY = "credentials";

    private static final String CREDENTIALS_URL = "/auth/credentials";

    public boolean contains(String key) {
        if (values == null) {
            return false;
        }
        // isNull is true both for a missing key and for an explicit JSON null, so either counts as
        // absent.
        return !values.isNull(key);
    }

    public String getPrincipal(String key) {
        if (!contains(key)) {
            InternalLogger.i("No credential found with key " + key + ".");
            return null;
        }
        // The key is known to be present here, so optString gives the value's text rather than its
        // empty-string fallback.
        return values.optString(key);
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public void putCredentialSync(final String principal, final String key, final String secret) throws IOException, AKServerException, JSONException {
        InternalLogger.d("Updating credential with key " + key + " and principal " + principal + " on the Akula server.");
        AKHttpRequestData data = getPutBody(principal, secret);
        HttpResponse response = AK.getServerAgent().putSync(getModifyUrl(key), data);
        // The exception is thrown before any local change, so the map only reflects writes the
        // server accepted.
        if (!AKHttpAgent.isSuccessfulHttpResponse(response)) {
            AKServerException ex = new AKServerException(response);
            InternalLogger.w("Error updating credential with key " + key + " and principal " + principal + " on the Akula server.");
            InternalLogger.w(ex.getMessage());
            throw ex;
        }
        // Drains the unused response body so the underlying HTTP resources are released.
        if (response != null && response.getEntity() != null) {
            response.getEntity().consumeContent();
        }
        processPutSuccess(key, principal);
    }

    public void putCredential(final String principal, final String key, final String secret, final AKCallback callback) {
        InternalLogger.d("Updating credential with key " + key + " and principal " + principal + " on the Akula server.");
        AKHttpRequestData data;
        // If the JSON body cannot be built, the callback gets onFailure and the method returns
        // before any request is sent.
        try {
            data = getPutBody(principal, secret);
        } catch (JSONException e) {
            InternalLogger.e("Could not create put credentials request.", e);
            callback.onFailure(e);
            return;
        }
        AK.getServerAgent().put(getModifyUrl(key), data, new AKJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject responseBody) {
                processPutSuccess(key, principal);
                callback.onSuccess();
            }

            @Override
            public void onFailure(Throwable e, JSONObject responseObject) {
                String logMessage = "Error updating credential with key " + key + " and principal " + principal + " on the Akula server.";
                // An HttpResponseException is wrapped together with the parsed response body into
                // AKServerException; any other throwable reaches the callback unchanged.
                if (e instanceof HttpResponseException) {
                    AKServerException ex = new AKServerException(responseObject, (HttpResponseException) e);
                    InternalLogger.w(logMessage);
                    InternalLogger.w(ex.getMessage());
                    callback.onFailure(ex);
                }
                else {
                    InternalLogger.e(logMessage, e);
                    callback.onFailure(e);
                }
            }

            @Override
            public void onDone() {
                callback.onDone();
            }
        });
    }

    /**
     * Produces a JSON body of the form {"principal": ..., "secret": ...}.
     */
    private AKHttpRequestData getPutBody(String principal, String secret) throws JSONException {
        JSONObject requestBody = new JSONObject();
        requestBody.put("principal", principal);
        requestBody.put("secret", secret);
        AKHttpRequestData data = new AKHttpRequestData();
        data.setBodyData(new AKJsonHttpBody(requestBody));
        return data;
    }

    /**
     * Creates the map on first use, so a put before any refresh still leaves the principal
     * readable through getPrincipal.
     */
    private void processPutSuccess(String key, String principal) {
        if (values == null) {
            values = new JSONObject();
        }
        try {
            InternalLogger.d("Updating credential with key " + key + " and principal " + principal + " in local memory.");
            // Only the principal is stored under the key; the secret is not kept in memory.
            values.put(key, principal);
        } catch (JSONException e) {
            InternalLogger.wtf("Unable to update credential with key " + key + " and principal " + principal + " in local memory.", e);
        }
    }

    public void deleteCredentialSync(final String key) throws AKServerException, IOException {
        InternalLogger.d("Deleting credential with key " + key + " from Akula server.");

        HttpResponse response = AK.getServerAgent().deleteSync(getModifyUrl(key));
        if (!AKHttpAgent.isSuccessfulHttpResponse(response)) {
            AKServerException ex = new AKServerException(response);
            InternalLogger.w("Error deleting credential with key " + key + " from Akula server.");
            InternalLogger.w(ex.getMessage());
            throw ex;
        }
        if (response != null && response.getEntity() != null) {
            response.getEntity().consumeContent();
        }
        processDeleteSuccess(key);
    }

    public void deleteCredential(final String key, final AKCallback callback) {
        InternalLogger.d("Deleting credential with key " + key + " from Akula server.");
        AK.getServerAgent().delete(getModifyUrl(key), new AKJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject responseBody) {
                processDeleteSuccess(key);
                callback.onSuccess();
            }

            @Override
            public void onFailure(Throwable e, JSONObject responseObject) {
                String logMessage = "Error deleting credential with key " + key + " from Akula server.";
                if (e instanceof HttpResponseException) {
                    AKServerException ex = new AKServerException(responseObject, (HttpResponseException) e);
                    InternalLogger.w(logMessage);
                    InternalLogger.w(ex.getMessage());
                    callback.onFailure(ex);
                }
                else {
                    InternalLogger.e(logMessage, e);
                    callback.onFailure(e);
                }
            }

            @Override
            public void onDone() {
                callback.onDone();
            }
        });
    }

    /**
     * The contains check also covers a null map, so deleting before any refresh does nothing
     * locally.
     */
    private void processDeleteSuccess(String key) {
        if (contains(key)) {
            InternalLogger.d("Deleting credential with key " + key + " from local memory.");
            values.remove(key);
        }
    }

    public void refreshAllSync() throws AKServerException, IOException, JSONException {
        InternalLogger.d("Refreshing credentials from Akula server.");
        HttpResponse response = AK.getServerAgent().getSync(CREDENTIALS_URL);
        if (!AKHttpAgent.isSuccessfulHttpResponse(response)) {
            AKServerException ex = new AKServerException(response);
            InternalLogger.w("Error refreshing credentials from Akula server.");
            InternalLogger.w(ex.getMessage());
            throw ex;
        }

        // The parser consumes the body, so no separate consumeContent is needed on this path.
        JSONObject updatedValues = AKEntityParser.parseJSONObject(response.getEntity());
        processRefreshAllSuccess(updatedValues);
    }

    public void refreshAll(final AKCallback callback) {
        InternalLogger.d("Refreshing credentials from Akula server.");
        AK.getServerAgent().get(CREDENTIALS_URL,  new AKJsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject responseBody) {
                processRefreshAllSuccess(responseBody);
                callback.onSuccess();
            }

            @Override
            public void onFailure(Throwable e, JSONObject responseObject) {
                String logMessage = "Error refreshing credentials from Akula server.";
                if (e instanceof HttpResponseException) {
                    AKServerException ex = new AKServerException(responseObject, (HttpResponseException) e);
                    InternalLogger.w(logMessage);
                    InternalLogger.w(ex.getMessage());
                    callback.onFailure(ex);
                }
                else {
                    InternalLogger.e(logMessage, e);
                    callback.onFailure(e);
                }
            }

            @Override
            public void onDone() {
                callback.onDone();
            }
        });
    }

    /**
     * Replaces the whole map. For example, a response {"credentials":{"mail":"user1"}} makes
     * getPrincipal("mail") return "user1" and drops every key not in the response.
     */
    private void processRefreshAllSuccess(JSONObject responseBody) {
        values = responseBody.optJSONObject("credentials");
        isLoaded = true;
        InternalLogger.d("Successfully refreshed credentials from Akula server.");
    }

    protected String getModifyUrl(String key) {
        // Example: key "my key/1" becomes "/auth/credentials/my%20key%2F1", since URLEncoder turns
        // the space into '+' and '/' into "%2F".
        return CREDENTIALS_URL + "/" + encodeUrl(key);
    }

    protected String encodeUrl(String unencoded) {
        if (unencoded == null) {
            return null;
        }
        try {
            InternalLogger.d("Encoding url");
            // A literal '+' in the key is already encoded as "%2B" by URLEncoder, so this
            // replacement only affects encoded spaces.
            return URLEncoder.encode(unencoded, "UTF-8").replaceAll("\\+", "%20");// URLEncoder turns spaces into '+', the path needs %20.
        } catch (UnsupportedEncodingException e) {
            InternalLogger.wtf("Error encoding credentials url", e);
        }
        // Reached only if UTF-8 is unavailable, which every Java platform is required to support;
        // the key is then used unencoded.
        return unencoded;
    }
}
