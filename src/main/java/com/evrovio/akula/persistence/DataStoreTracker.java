package com.evrovio.akula.persistence;

import com.evrovio.akula.model.AKModel;
import com.evrovio.akula.persistence.schema.AKSchema;

import java.util.List;

/**
 * Contains methods to query the data store for inserted, updated, and deleted items.
 */
interface DataStoreTracker {

  /**
   * Lookup inserted items of a certain entity type from the backend data container
   * 
   */
  public <T extends AKModel> List<T> getInserts(Class<T> type, String entityName, AKSchema schema);
  
  /**
   * Lookup updated items of a certain entity type from the backend data container
   * 
   */
  public <T extends AKModel> List<AKUpdatePair<T>> getUpdates(Class<T> type, String entityName, AKSchema schema);

  /**
   * Lookup deleted items of a certain entity type from the backend data container
   * 
   */
  public <T extends AKModel> List<T> getDeletes(Class<T> type, String entityName, AKSchema schema);

}
