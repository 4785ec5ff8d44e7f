/*
 * Saves a salted SHA-512 fingerprint of a credentials JSON object and later checks whether another
 * object matches it, without storing the object itself. Storing makes a fresh random salt and
 * saves both the salt and the hash of the object's text followed by the salt. Comparing rehashes
 * the other object with the saved salt and checks equality. Keys are sorted recursively before
 * hashing, so two objects with the same content in a different key order give the same hash.
 */
package com.evrovio.akula;

import com.evrovio.akula.exceptions.AKException;
import com.evrovio.akula.util.InternalLogger;

import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

class CredentialsStorage {
	private SimpleCryptography crypto = new SimpleCryptography();

	private static final String CREDENTIALS = "credentials";
	private static final String SALT = "salt";
    private static final int ONE_WAY_SALT_LENGTH = 8;
	
	public CredentialsStorage() {
		super();
	}

	void storeHashedCredentials(JSONObject credentials) throws AKException {
        InternalLogger.d("Storing hashed credentials.");
		// Eight random bytes encode to twelve Base64 characters plus the trailing newline that
		// Base64.DEFAULT adds. That newline is part of the saved salt, so the same text is
		// appended when comparing.
		String salt = crypto.byteArrayToString(crypto.getSalt(ONE_WAY_SALT_LENGTH));
		AK.getPreferenceStorage().storeData(SALT, salt);
		AK.getPreferenceStorage().storeData(CREDENTIALS, crypto.oneWayHash(sanitizeCredentials(credentials).toString() + salt));
	}

	String retrieveHashedCredentials() {
		return AK.getPreferenceStorage().getData(CREDENTIALS);
	}

	String retrieveSalt() {
		return AK.getPreferenceStorage().getData(SALT);
	}

	boolean compareHashedCredentials(JSONObject other) throws AKException {
        InternalLogger.d("Comparing hashed credentials.");
		// If nothing was stored, retrieveSalt returns null and the text "null" is appended. The
		// stored hash is also null, so equals returns false.
		String newHashCredentials = crypto.oneWayHash(sanitizeCredentials(other).toString() + retrieveSalt());

		return newHashCredentials.equals(retrieveHashedCredentials());
	}

	private JSONObject sanitizeCredentials(JSONObject credentials) throws AKException {
		if (credentials == null) {
			// Null is hashed as an empty object, so null and {} compare as equal.
			credentials = new JSONObject();
		}

		return orderCredentials(credentials);
	}

	/**
	 * Uses the TreeMap to sort all the JSONObjects in natural ordering.
	 *
	 * @param unordered the object to sort, nested objects included.
	 * @return a copy with its keys in natural order.
	 * @throws AKException if the object could not be read.
	 */
	private JSONObject orderCredentials(JSONObject unordered) throws AKException {
		JSONObject ordered = new JSONObject();

		try {
			String  key   = null;
			Object  value = null;
			// TreeMap orders keys by String natural order, comparing character codes, so "b", "a",
			// "B" come out as "B", "a", "b".
			TreeMap<String, Object> orderedMap = new TreeMap<String, Object>();

			for (Iterator<?> keys = unordered.keys(); keys.hasNext(); ) {
				key   = (String) keys.next();
				value = unordered.get(key);

				// Only nested objects are reordered; arrays keep their element order, and objects
				// inside arrays are copied as they are.
				if (value instanceof JSONObject) {
					value = orderCredentials((JSONObject) value);
				}

				orderedMap.put(key, value);
			}

			for (String k : orderedMap.keySet()) {
				ordered.put(k, orderedMap.get(k));
			}
		}
		catch (JSONException e) {
			InternalLogger.wtf("Unable to sort credentials.", e);
			// A read failure is wrapped so callers see only AKException.
			throw new AKException(e);
		}

		return ordered;
	}

	void removeCredentials() {
        InternalLogger.d("Clearing cached credentials from disk.");
		AK.getPreferenceStorage().storeData(CREDENTIALS, null);
	}

}
