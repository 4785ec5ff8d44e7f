/*
 * Single-method callback interface; implementers respond through onClearPersistedData.
 */
package com.evrovio.akula.persistence;

public interface AKPersistenceListener {
    
    public void onClearPersistedData();

}
