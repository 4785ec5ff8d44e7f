/*
 * Serves session application properties from an in-memory JSONObject filled from a login response,
 * from the preference-storage cache, or from a GET to the properties endpoint. Reads go through
 * get, contains or keys, which rebuild values from the cached text whenever it is null. Typed
 * getters parse a value of another type from its string form and write the result back into
 * values, so later reads of that key return it directly. Refresh, sync or async, replaces both the
 * cache and values with the response's "properties" object.
 */
package com.evrovio.akula;

import android.text.Html;

import com.evrovio.akula.callback.AKCallback;
import com.evrovio.akula.exceptions.AKException;
import com.evrovio.akula.exceptions.AKServerException;
import com.evrovio.akula.http.AKEntityParser;
import com.evrovio.akula.http.AKHttpAgent;
import com.evrovio.akula.http.handler.AKJsonHttpResponseHandler;
import com.evrovio.akula.util.ISO8601Formatter;
import com.evrovio.akula.util.InternalLogger;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

class AppPropertiesImpl implements AKAppProperties {

    static final String REFRESH_URL = "/properties";
    static final String CACHE_KEY = "appProperties";

    /**
     * Null means not loaded yet. The parse helpers change entries in place, so the stored type of
     * a key can differ from what the server sent.
     */
    protected JSONObject values;

    /**
     * Leaves values null, so the first read loads whatever the cache holds. AKSession uses this
     * for offline login and default properties.
     */
    AppPropertiesImpl() { }

    AppPropertiesImpl(final JSONObject jsonValues) {
        // A login response without "properties" passes null here. That skips caching and leaves
        // values null, so the next read falls back to text cached earlier.
        if (jsonValues != null) {
            InternalLogger.d("Caching app properties on disk.");
            AK.getPreferenceStorage().storeData(CACHE_KEY,
                    jsonValues.toString());
        }
        values = jsonValues;
    }

    void buildInMemoryMapFromCache() {
        InternalLogger.d("Retrieving cached app properties from disk.");
        String cachedValues = AK.getPreferenceStorage().getData(
                CACHE_KEY);
        // An empty string makes the JSONObject constructor throw, which sends a missing cache into
        // the catch below.
        if (cachedValues == null) {
            cachedValues = "";
        }
        try {
            // Missing or unparseable cached text yields an empty property set instead of an error.
            values = new JSONObject(cachedValues);
        } catch (final JSONException e) {
            InternalLogger.i("No cached app properties could be found.");
            values = new JSONObject();
        }
    }

    void clearCache() {
        InternalLogger.d("Clearing cached app properties from disk.");
        // Only the disk copy is cleared. The in-memory values stay as they are until replaced.
        AK.getPreferenceStorage().storeData(CACHE_KEY, null);
    }

    public String getString(final String key) throws JSONException {
        final Object raw = get(key);
        if (raw == null) {
            return null;
        }
        // The toString of the Spanned from get is the decoded text. Non-string values give their
        // JSON text, so 5 becomes "5".
        return raw.toString();
    }

    public Boolean getBoolean(final String key) throws JSONException {
        final Object raw = get(key);
        if (raw == null) {
            return null;
        }
        if (raw instanceof Boolean) {
            return (Boolean) raw;
        }
        return parseBoolean(key, raw);
    }

    boolean parseBoolean(final String key, final Object raw)
            throws JSONException {
        // Boolean.valueOf is true only for "true" in any case. "yes" or "1" become false, and that
        // false is written back.
        final Boolean b = Boolean.valueOf(raw.toString());
        values.put(key, b);
        return b;
    }

    public Integer getInt(final String key) throws JSONException {
        final Object raw = get(key);
        if (raw == null) {
            return null;
        }
        // A stored Double such as 2.5 reaches Integer.valueOf("2.5"), which throws
        // NumberFormatException rather than JSONException.
        if (raw instanceof Integer) {
            return (Integer) raw;
        }
        return parseInt(key, raw);
    }

    int parseInt(final String key, final Object raw) throws JSONException {
        final Integer i = Integer.valueOf(raw.toString());
        // Writing back turns "42" into Integer 42, so the next getInt takes the instanceof path.
        values.put(key, i);
        return i;
    }

    public Long getLong(final String key) throws JSONException {
        final Object raw = get(key);
        if (raw == null) {
            return null;
        }
        // Small JSON numbers are held as Integer, so the first getLong parses and stores a Long. A
        // later getInt then sees a Long and parses again.
        if (raw instanceof Long) {
            return (Long) raw;
        }
        return parseLong(key, raw);
    }

    long parseLong(final String key, final Object raw) throws JSONException {
        final Long l = Long.valueOf(raw.toString());
        values.put(key, l);
        return l;
    }

    public Double getDouble(final String key) throws JSONException {
        final Object raw = get(key);
        if (raw == null) {
            return null;
        }
        if (raw instanceof Double) {
            return (Double) raw;
        }
        return parseDouble(key, raw);
    }

    double parseDouble(final String key, final Object raw)
            throws JSONException {
        // Integral text also parses, so 3 becomes 3.0.
        final Double d = Double.valueOf(raw.toString());
        values.put(key, d);
        return d;
    }

    public Date getDate(final String key) throws ParseException,
            JSONException {
        final Object raw = get(key);
        if (raw == null) {
            return null;
        }
        // JSON parsing never yields a Date, so this branch only hits after an earlier parseDate
        // wrote one back.
        if (raw instanceof Date) {
            return (Date) raw;
        }
        return parseDate(key, raw);
    }

    Date parseDate(final String key, final Object raw)
            throws ParseException, JSONException {
        // The parsed Date replaces the text in values, so getString on this key afterwards returns
        // Date.toString rather than the original ISO text.
        final Date d = ISO8601Formatter.asDateUnchecked(raw.toString());
        values.put(key, d);
        return d;
    }

    public Object get(final String key) {
        if (values == null) {
            buildInMemoryMapFromCache();
        }
        // An explicit JSON null comes back as JSONObject.NULL, not null. getString then returns
        // "null", getBoolean gives false and getInt throws.
        final Object ret = values.opt(key);

        // Strings come back as Html.fromHtml output, not as String. "a &amp; b" yields text whose
        // toString() is "a & b", so the typed getters parse the decoded text.
        if (ret instanceof String) {
            return Html.fromHtml((String) ret);
        } else if (ret == null) {
            InternalLogger.i("No app property found with key " + key + ".");
        }
        return ret;
    }

    public boolean contains(final String key) throws JSONException {
        if (values == null) {
            buildInMemoryMapFromCache();
        }
        // No decoding happens here, and an explicit JSON null still counts as present.
        return values.has(key);
    }

    public Iterator keys() {
        if (values == null) {
            buildInMemoryMapFromCache();
        }
        return values.keys();
    }

    public void refreshAllSync() throws IOException, AKException,
            JSONException {
        InternalLogger.d("Refreshing app properties from Akula server.");
        final HttpResponse response = AK.getServerAgent().getSync(
                REFRESH_URL);
        // A failed status throws before parsing, which leaves both values and the cache unchanged.
        if (!AKHttpAgent.isSuccessfulHttpResponse(response)) {
            final AKServerException ex = new AKServerException(response);
            InternalLogger
                    .w("Error refreshing app properties from Akula server.");
            InternalLogger.w(ex.getMessage());
            throw ex;
        }
        // The whole body is parsed here; processRefreshSuccess picks out its "properties" member.
        final JSONObject updatedValues = AKEntityParser
                .parseJSONObject(response.getEntity());
        processRefreshSuccess(updatedValues);
    }

    public void refreshAll(final AKCallback callback) {
        InternalLogger.d("Refreshing app properties from Akula server.");
        AK.getServerAgent().get(
                REFRESH_URL,
                new AKJsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(final JSONObject responseBody) {
                        // The refresh runs before onSuccess, so the callback already sees the new
                        // values.
                        processRefreshSuccess(responseBody);
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(final Throwable e,
                            final JSONObject responseObject) {
                        final String logMessage = "Error refreshing app properties from Akula server.";
                        // HTTP status errors are wrapped with the response JSON in
                        // AKServerException. Other failures reach the callback unchanged.
                        if (e instanceof org.apache.http.client.HttpResponseException) {
                            final AKServerException ex = new AKServerException(
                                    responseObject,
                                    (org.apache.http.client.HttpResponseException) e);
                            InternalLogger.w(logMessage);
                            InternalLogger.w(ex.getMessage());
                            callback.onFailure(ex);
                        } else {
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

    void processRefreshSuccess(final JSONObject responseBody) {
        // The refreshed values are cached on disk, as the constructor caches them. If the response
        // has no "properties" object, values becomes null and the next read rebuilds from the
        // now-empty cache.
        clearCache();
        values = responseBody.optJSONObject("properties");
        if (values != null) {
            AK.getPreferenceStorage().storeData(CACHE_KEY, values.toString());
        }
        InternalLogger
                .d("Successfully refreshed app properties from Akula server.");
    }

}
