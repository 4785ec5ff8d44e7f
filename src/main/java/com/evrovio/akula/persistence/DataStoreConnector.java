package com.evrovio.akula.persistence;

import com.evrovio.akula.model.AKModel;
import com.evrovio.akula.persistence.schema.AKSchema;

import java.util.List;

/**
 * Adapts between the application and the data store.
 */
interface DataStoreConnector extends DataStoreTracker
{

	/**
	 * Must be checked before other calls if the connector may already be closed.
	 */
	public boolean isOpen();

	/**
	 * Close the connection with the backing database/datacontainer
	 */
	public void close();

	/**
	 * Lookup ALL items of a certain entity type from the backend data container
	 */
	public <T extends AKModel> List<T> getObjects(Class<T> entityClass, String entityName, AKSchema schema) throws InstantiationException, IllegalAccessException;
	
	/**
	 * The declared exceptions are those of reflective instantiation of the model class.
	 */
	public <T extends AKModel> T getObjectByLocalKey(Class<T> type, Object localKey, String entityName, AKSchema schema) throws InstantiationException, IllegalAccessException;
	
	public <T extends AKModel> List<T> getObjectsByFilter(Class<T> type, String entity, AKSchema schema, String filter, Object[] filterArgs) throws InstantiationException, IllegalAccessException;
	
	/**
	 * Each write returns true on success and false on failure instead of throwing.
	 */
	public boolean insert(String entity, AKSchema schema, AKModel model);

	public boolean update(String entity, AKSchema schema, AKModel model);

	public boolean delete(String entity, AKSchema schema, AKModel model);

	/**
	 * Creates the table for entityName from the schema fields.
	 */
	public void createSchemaInStore(String entityName, AKSchema schema);
}
