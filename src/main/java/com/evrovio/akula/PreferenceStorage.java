package com.evrovio.akula;

/**
 * Stores and retrieves Akula data by key.
 */
public interface PreferenceStorage {

    /**
     * Stores the Akula data in shared preferences.
     *
     * @param key the key to store.
     * @param data the data to store in a string.
     */
    void storeData(String key, String data);

    /**
     * Retrieves the Akula data in shared preferences.
     *
     * @param key the key to retrieve.
     * @return the string of data associated with the key.
     */
    String getData(String key);

}
