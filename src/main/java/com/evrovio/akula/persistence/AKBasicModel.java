package com.evrovio.akula.persistence;

import com.evrovio.akula.model.AKModel;
import com.evrovio.akula.model.AKModelChangedEvent;
import com.evrovio.akula.model.AKModelChangedListener;
import com.evrovio.akula.util.InternalLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The basic implementation of the {@code AKModel} interface.
 * Supports any number of keys corresponding to any value (keys are Java Strings), and can be compared to
 * other AKBasicModel's based upon local key.
 * 
 * @see AKModel
 */
public class AKBasicModel implements AKModel {

	private List<AKModelChangedListener> listeners;
	private String localKey;
	private Map<String, Object> data;
	private EntityState state;

	public AKBasicModel() {
		// A copy-on-write list lets a listener add or remove listeners during dispatch, because
		// iteration runs over a snapshot.
		listeners = new CopyOnWriteArrayList<AKModelChangedListener>();
		data = new HashMap<String, Object>();
		// A fresh random UUID gives each new instance a distinct local key, so separately created
		// models are unequal.
		localKey = UUID.randomUUID().toString();
	}

	@Override
	public Object get(String property) {
		return data.get(property);
	}

	@Override
	public Object getLocalKey() {
		return localKey;
	}

	@Override
	public void set(String property, Object value) {
		InternalLogger.d("Setting value " + value + " for property " + property + ".");

		// Get the current value of "property" before overwriting it with "value"
		Object oldValue = data.put(property, value);

		// If the old value and new value are not the same we need to fire a ModelChanged event
		boolean equal = (oldValue == value) || (oldValue != null && oldValue.equals(value));

		if (!equal) {
			InternalLogger.d("Value for property " + property + " has changed. Notifying listeners.");
			AKModelChangedEvent ev = new AKModelChangedEvent(this, property, oldValue, value);

			for (AKModelChangedListener listener : listeners) {
				listener.onModelChanged(ev);
			}
		}
	}

	@Override
	public void setMetaData(Object data) {
		// Any value that is not an EntityState throws ClassCastException. Null is accepted.
		this.state = (EntityState) data;
	}

	@Override
	public Object getMetaData() {
		return this.state;
	}

	@Override
	public void addModelChangedListener(AKModelChangedListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeModelChangedListener(AKModelChangedListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void removeAllModelChangedListeners() {
		listeners.clear();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the local key is hashed, which keeps this consistent with equals.
		result = prime * result
				+ ((localKey == null) ? 0 : localKey.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a subclass instance never equals an AKBasicModel, even
		// when the keys match.
		if (getClass() != obj.getClass())
			return false;
		AKBasicModel other = (AKBasicModel) obj;
		if (localKey.equals(other.localKey))
			return true;
		return false;
	}

	@Override
	public void setLocalKey(Object localKey) {
		// The key is stored in string form, so setLocalKey(42) and setLocalKey("42") give equal
		// models. Null becomes the string "null".
		this.localKey = String.valueOf(localKey);
	}

	@Override
	public Set<String> getProperties() {
		// This is the live key set of the property map, not a copy.
		return data.keySet();
	}

	/**
	 * Gets a List of {@code AKModelChangedListener}'s registered with this model.
	 * @return a (thread-safe) List of {@code AKModelChangedListener}'s registered with this model 
	 */
	List<AKModelChangedListener> getListeners() {
		return listeners;
	}
}
