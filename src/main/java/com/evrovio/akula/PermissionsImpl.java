/*
 * Holds the current user's permission names, filled either from a server response or from a JSON
 * array cached in preference storage. A refresh, blocking or callback, reads the "permissions"
 * array from the response, rebuilds the list and rewrites the cache; the array constructor does
 * the same with the data it is given. isPermitted loads from the cache when no list is in memory.
 * A check made before any refresh therefore uses the last cached set, or an empty list when
 * nothing usable is cached.
 */
package com.evrovio.akula;

import com.evrovio.akula.callback.AKCallback;
import com.evrovio.akula.exceptions.AKServerException;
import com.evrovio.akula.http.AKEntityParser;
import com.evrovio.akula.http.AKHttpAgent;
import com.evrovio.akula.http.handler.AKJsonHttpResponseHandler;
import com.evrovio.akula.util.InternalLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides access to the permissions of the current user.
 */
class PermissionsImpl implements AKPermissions {
	private static final String PERMISSIONS_URL = "/auth/permissions";

	static final String PERMISSIONS_CACHE_KEY = "permissions";

    /**
     * Null until built from a response or the cache; every path that builds it leaves a non-null
     * list.
     */
    protected List<String> permissions;

    PermissionsImpl() {
    }

    PermissionsImpl(JSONArray jsonValues) {
        // Also writes the cache, so preference storage must be available when this constructor
        // runs.
        processPermissionsResponse(jsonValues);
    }

	@Override
	public boolean isPermitted(String permission) {
        if (permissions == null) {
            // Afterwards the list is non-null, whether it was built or left empty, so the contains
            // call below cannot hit null.
            buildInMemoryPermissionsListFromCache();
        }
		// Exact, case-sensitive match: "read" does not permit "READ".
		return permissions.contains(permission);
	}

	public void refreshAllSync() throws IOException, AKServerException, JSONException {
		InternalLogger.d("Refreshing permissions from Akula server.");
		HttpResponse response = AK.getServerAgent().getSync(PERMISSIONS_URL);
		if (!AKHttpAgent.isSuccessfulHttpResponse(response)) {
			AKServerException ex = new AKServerException(response);
            InternalLogger.w("Error refreshing permissions from Akula server.");
            InternalLogger.w(ex.getMessage());
			throw ex;
		}

		JSONObject updatedValues = AKEntityParser.parseJSONObject(response.getEntity());
        processPermissionsResponse(updatedValues);
	}

	public void refreshAll(final AKCallback callback) {
		InternalLogger.d("Refreshing permissions from Akula server.");
		AK.getServerAgent().get(PERMISSIONS_URL, new AKJsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject responseBody) {
                processPermissionsResponse(responseBody);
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

    // This method is only called when the values were returned from the server.
    private void processPermissionsResponse(JSONObject updatedValues) {
        // optJSONArray returns null when the key is missing or is not an array. The existing list
        // and cache are then left as they were.
        processPermissionsResponse(updatedValues.optJSONArray("permissions"));
    }

    private void processPermissionsResponse(JSONArray updatedValues) {
        if (updatedValues != null) {
            buildInMemoryPermissionsList(updatedValues);
            // The whole array text is cached, including any entries the in-memory build skipped.
            cachePermissions(updatedValues);
        }
        InternalLogger.d("Successfully refreshed permissions from Akula server.");
    }

    private void buildInMemoryPermissionsList(JSONArray updatedValues) {
        // A fresh list replaces the old one, so permissions removed on the server disappear.
        this.permissions = new ArrayList<String>();

        for (int i = 0; i < updatedValues.length(); i++) {
            try {
                String permission = updatedValues.getString(i);
                permissions.add(permission);
            }
            catch (JSONException e) {
                // An unreadable entry is skipped, so the list can be shorter than the array.
                InternalLogger.e("Could not read permission from JSON.", e);
            }
        }
    }

    private void cachePermissions(JSONArray updatedValues) {
        InternalLogger.d("Caching permissions on disk.");
        AK.getPreferenceStorage().storeData(PERMISSIONS_CACHE_KEY, updatedValues.toString());
    }

    private void buildInMemoryPermissionsListFromCache() {
        InternalLogger.d("Retrieving cached permissions from disk.");
        String cachedValues = AK.getPreferenceStorage().getData(PERMISSIONS_CACHE_KEY);
        if (cachedValues == null) {
            // An empty string is not valid array JSON, so a missing cache ends in the catch below
            // with an empty list.
            cachedValues = "";
        }
        try {
            JSONArray json = new JSONArray(cachedValues);
            buildInMemoryPermissionsList(json);
        }
        catch (JSONException e) {
            InternalLogger.i("No cached permissions could be found.");
            this.permissions = new ArrayList<String>();
        }
    }
}
