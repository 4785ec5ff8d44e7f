/*
 * Holds the registry shared by persistence managers: open managers, an EntityInfo per model class,
 * and listeners.
 */
package com.evrovio.akula.persistence;

import com.evrovio.akula.model.AKModel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Contains the data shared by all persistence managers.
 * */
class PersistenceManagerData {
	
	private List<AKPersistenceManager> openManagers;
    private Map<Class<? extends AKModel>, EntityInfo> loadedSchemas;
	private List<AKPersistenceListener> persistenceListeners;

	public PersistenceManagerData()
	{
        openManagers = new LinkedList<AKPersistenceManager>();
        // Keyed by model class, so putting a class again replaces its earlier EntityInfo.
        loadedSchemas = new HashMap<Class<? extends AKModel>, EntityInfo>();
		persistenceListeners = new LinkedList<AKPersistenceListener>();
	}

    /**
     * Returns the live map, not a copy, so callers' puts and removes change the shared registry.
     */
    public Map<Class<? extends AKModel>, EntityInfo> getClassMapping()
    {
        return loadedSchemas;
    }

    public List<AKPersistenceManager> getOpenPersistenceManagers()
    {
        return openManagers;
    }

	public List<AKPersistenceListener> getPersistenceListeners()
	{
		return persistenceListeners;
	}
}
