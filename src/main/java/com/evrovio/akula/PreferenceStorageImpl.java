/*
 * Implements PreferenceStorage over one SharedPreferences file. Every key gets the "AKULA__"
 * prefix on both write and read, so "salt" is stored as "AKULA__salt". Writes are committed
 * synchronously on platform versions before GINGERBREAD and applied asynchronously on later ones.
 */
package com.evrovio.akula;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.evrovio.akula.util.InternalLogger;

/**
 * Sets all values into shared preferences, with keys prefixed by "AKULA__".
 */
class PreferenceStorageImpl implements PreferenceStorage {
    private static final String KEY_PREFIX = "AKULA__";
	private SharedPreferences sharedPreferences;

	PreferenceStorageImpl(String storageKey, Context context) {
		// Opens the preferences file named by storageKey in private mode, readable only by this
		// app.
		this.sharedPreferences = context.getSharedPreferences(storageKey, Context.MODE_PRIVATE);
	}

    // Uses the given SharedPreferences instead of looking them up.
    PreferenceStorageImpl(String storageKey, SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

	@SuppressLint("CommitPrefEdits")
	public void storeData(String key, String data){
        InternalLogger.d("Committing data with key " + key + " to SharedPreferences.");
		SharedPreferences.Editor edit = sharedPreferences.edit();
        // The prefix must match the one getData adds, or stored values could not be read back.
        key = KEY_PREFIX + key;
		edit.putString(key, data);
		commitEditor(edit);
	}

	@SuppressLint("NewApi") private void commitEditor(SharedPreferences.Editor edit) {
		// Editor.apply exists only from GINGERBREAD on; it updates memory at once and writes to
		// disk in the background.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			edit.commit();
		}
		else {
			edit.apply();
		}
	}
	
	public String getData(String key) {
        InternalLogger.d("Retrieving data with key " + key + " from SharedPreferences.");
        key = KEY_PREFIX + key;
		// Returns null when the prefixed key has never been stored.
		return sharedPreferences.getString(key, null);
	}

}
