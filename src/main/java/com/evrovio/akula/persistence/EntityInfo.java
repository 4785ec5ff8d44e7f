/*
 * Holds per-model-class storage and sync settings: the class, its schema, connector type, optional
 * sync endpoint and serializer, and a store entity name derived from the class name.
 */
package com.evrovio.akula.persistence;

import com.evrovio.akula.model.AKModel;
import com.evrovio.akula.persistence.schema.AKSchema;

class EntityInfo {

	private static final String TABLE_PREFIX = "AK_";
	
	/**
	 * Prefixes the fully qualified class name with AK_ and turns dots into underscores, e.g.
	 * com.example.Note becomes AK_com_example_Note.
	 */
	public static String generateEntityName(Class<? extends AKModel> type)
	{
		return String.format("%s%s", TABLE_PREFIX, type.getName().replace(".", "_"));
	}
	
	private final Class<? extends AKModel> entityClass;

	private final String entityName;

	private final AKSchema schema;
	
	private final ConnectorType connectorType;

	private final String syncEndpoint;
	
	private final AKSyncSerializer syncSerializer;
	
	public EntityInfo(Class<? extends AKModel> entityClass, 
			AKSchema schema,
			ConnectorType connectorType)
	{
		// For local-only entities: endpoint and serializer stay null, so callers must not expect
		// sync settings from this form.
		this(entityClass, schema, connectorType, null, null);
	}
	
	public EntityInfo(Class<? extends AKModel> entityClass, 
			      AKSchema schema, 
			      ConnectorType connectorType,
			      String syncEndpoint,
			      AKSyncSerializer syncSerializer)
	{
		this.entityClass = entityClass;
		this.schema = schema;
		// The name is always derived from the class and never passed in, so any two infos for one
		// class share it.
		entityName = generateEntityName(entityClass);
		this.connectorType = connectorType;
		this.syncEndpoint = syncEndpoint;
		this.syncSerializer = syncSerializer;
	}

  
	public String getEntityName()
	{
		return entityName;
	}

	public Class<? extends AKModel> getEntityClass()
	{
		return entityClass;
	}

	public ConnectorType getConnectorType()
	{
		return connectorType;
	}

	public AKSchema getSchema()
	{
		return schema;
	}

	public String getSyncEndpoint()
	{
		return syncEndpoint;
	}

	public AKSyncSerializer getSyncSerializer()
	{
		return syncSerializer;
	}

	public enum ConnectorType
	{
		SQLITE,
		TRACKABLE_SQLITE
	}
}
