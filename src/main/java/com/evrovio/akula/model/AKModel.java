package com.evrovio.akula.model;

import java.util.Set;

/**
 * An AKModel is an Object that represents a row in something like an SQL
 * table and sometimes a JSON object (but the latter is arguable).
 */
public interface AKModel
{
	/**
	 * Sets the metadata object that backs this AKModel.
	 * 
	 * @param metaData metadata object
	 */
	public void setMetaData( Object metaData );

	/**
	 * Returns the metadata object that is backing this AKModel.
	 * 
	 * @return the metadata object
	 */
	public Object getMetaData();
	
	public Object get( String key );
	
	/**
	 * AKModelUtil.fromJSON calls this for every scalar key in the JSON, so implementations must
	 * accept arbitrary keys.
	 */
	public void set( String key, Object value );
	
	public Object getLocalKey();
	
	public void setLocalKey( Object key );
	
	/**
	 * toJSON and toMap read only these keys, so any key omitted here is dropped from both outputs.
	 */
	public Set<String> getProperties();
	
	public void addModelChangedListener( AKModelChangedListener listener );
	
	public void removeModelChangedListener( AKModelChangedListener listener );
	
	public void removeAllModelChangedListeners();
}
