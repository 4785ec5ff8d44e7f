/*
 * Keeps an ordered list of models next to a map from each model's local key to that model, and
 * attaches one shared proxy listener to each stored model so that its change events are passed on
 * to the collection's own model-changed listeners. The add and remove methods here funnel through
 * completeAdd and completeRemoval, which keep the map and proxy registration in step with the list
 * and, unless told to be silent, fire one added or removed event per model. Models already present
 * (by equals) are skipped rather than added twice. reset and clear swap the contents silently and
 * then fire a single reset event carrying the old models.
 */
package com.evrovio.akula.persistence;

import com.evrovio.akula.model.AKCollection;
import com.evrovio.akula.model.AKCollectionModifiedEvent;
import com.evrovio.akula.model.AKCollectionModifiedListener;
import com.evrovio.akula.model.AKCollectionResetEvent;
import com.evrovio.akula.model.AKModel;
import com.evrovio.akula.model.AKModelChangedEvent;
import com.evrovio.akula.model.AKModelChangedListener;
import com.evrovio.akula.util.InternalLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Model {@code AKCollection} that keeps models associated with local ids,
 * so models can be removed by referencing their local ids.
 * It also registers a single proxy {@code AKModelChangedListener} on each contained model
 * and forwards model changes to the collection's own {@code AKModelChangedListener}'s.
 * 
 * @param <M> The Type of models this collection contains
 * @see AKCollection
 */
public class AKBasicCollection<M extends AKModel> implements AKCollection<M> {

	private List<AKCollectionModifiedListener> collectionModifiedListeners;
	private List<AKModelChangedListener> modelChangedListeners;
	/**
	 * Filled by completeAdd and emptied by completeRemoval, so it holds exactly the models those
	 * paths have added and not yet removed.
	 */
	private Map<Object, M> byId;
	private ArrayList<M> models;
	private AKModelChangedListener proxyListener;

	public AKBasicCollection() {
		this.collectionModifiedListeners = new LinkedList<AKCollectionModifiedListener>();
		this.modelChangedListeners = new LinkedList<AKModelChangedListener>();
		this.models = new ArrayList<M>();
		this.byId = new HashMap<Object, M>();

		// A single instance is shared by all models, so completeRemoval can detach it by the same
		// reference. The model's event is passed on unchanged to each collection listener in
		// registration order.
		this.proxyListener = new AKModelChangedListener() {
			@Override
			public void onModelChanged(AKModelChangedEvent ev) {
				InternalLogger.d("A model has changed. Notifying listeners from collection.");
				for (AKModelChangedListener modelChangedListener : modelChangedListeners) {
					modelChangedListener.onModelChanged(ev);
				}
			}
		};
	}

	/**
	 * Added events are fired here, but no listener can be registered yet, so nobody receives them.
	 */
	public AKBasicCollection(Collection<M> models) {
		this();
		addAll(models);
	}

	public AKBasicCollection(M model) {
		this();
		add(model);
	}

	@Override
	public void add(int index, M model) {
		if (model == null) {
			throw new IllegalArgumentException(EXCEPTION_NULL_MODEL);
		} else if (!contains(model)) {
			// An out-of-range index throws here, before completeAdd, so nothing is indexed or
			// announced.
			models.add(index, model);
			completeAdd(model);
		} else {
			InternalLogger.d("Collection already contains model. Not adding.");
		}
	}

	@Override
	public boolean add(M model) {
		if (model == null) {
			throw new IllegalArgumentException(EXCEPTION_NULL_MODEL);
		}

		boolean added = false;

		if (!contains(model)) {
			// ArrayList.add always returns true, so added is true whenever the model was not
			// already present.
			if ( added = models.add(model) ) {
				completeAdd(model);
			}
		} else {
			InternalLogger.d("Collection already contains given model. Not adding.");
		}

		return added;
	}

	@Override
	public boolean addAll(Collection<? extends M> collection) {
		return addAll(models.size(), collection);
	}

	@Override
	public boolean addAll(int index, Collection<? extends M> collection) {
		return addAllInternal(index, collection, false);
	}

	/**
	 * silent is true only when called from reset, so listeners get one reset event instead of an
	 * added event per model. For example, adding [a, a, b] with b already stored inserts only a,
	 * once; an empty pruned result makes addAll return false.
	 */
	private boolean addAllInternal(int index, Collection<? extends M> collection, boolean silent) {
		Collection<M> prunedCollection = pruneExisting(collection);
		boolean added = models.addAll(index, prunedCollection);
		if (added) {
			for (M model : prunedCollection) {
				completeAdd(model, silent);
			}
		}
		return added;
	}

	@Override
	public void addCollectionModifiedListener(AKCollectionModifiedListener listener) {
		collectionModifiedListeners.add(listener);
	}

	@Override
	public void addModelChangedListener(AKModelChangedListener listener) {
		modelChangedListeners.add(listener);
	}

	@Override
	public void clear() {
		// Goes through reset, so listeners get one reset event listing the old models rather than
		// a removed event for each.
		reset(null);
	}

	private void completeAdd(M model) {
		completeAdd(model, false);
	}

	private void completeAdd(M model, boolean silent) {
		if (model != null) {
			byId.put(model.getLocalKey(), model);
			model.addModelChangedListener(proxyListener);
		}

		if (!silent) {
			fireCollectionModifiedEvents(model, true);
		}
	}

	private void completeRemoval(Object object) {
		completeRemoval(object, false);
	}

	private void completeRemoval(Object object, boolean silent) {
		if (object != null && object instanceof AKModel) {
			AKModel model = (AKModel) object;

			// The proxy is detached as well as the key unindexed, so later changes to this model
			// no longer reach the collection's listeners.
			byId.remove(model.getLocalKey());

			model.removeModelChangedListener(proxyListener);

			if (!silent) {
				fireCollectionModifiedEvents(model, false);
			}
		}
	}

	@Override
	public boolean contains(Object object) {
		return models.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return models.containsAll(collection);
	}

	private void fireCollectionModifiedEvents(AKModel model, boolean added) {
		for (AKCollectionModifiedListener listener : collectionModifiedListeners) {
			if (added) {
				InternalLogger.d("Model added to collection. Notifying listeners.");
				listener.onModelAdded( new AKCollectionModifiedEvent(this, model) );
			} else {
				InternalLogger.d("Model removed from collection. Notifying listeners.");
				listener.onModelRemoved( new AKCollectionModifiedEvent(this, model) );
			}
		}
	}

	private void fireCollectionResetEvent(List<AKModel> oldModels) {
		InternalLogger.d("Collection reset. Notifying listeners.");
		for (AKCollectionModifiedListener listener : collectionModifiedListeners) {
			listener.onCollectionReset( new AKCollectionResetEvent(this, oldModels) );
		}
	}

	@Override
	public M get(int index) {
		return models.get(index);
	}

	@Override
	public M getByLocalKey(Object localKey) {
		return byId.get(localKey);
	}

	@Override
	public int indexOf(Object object) {
		return models.indexOf(object);
	}

	/**
	 * An unknown key yields null from the map, and indexOf(null) then gives -1 when no null is
	 * stored.
	 */
	@Override
	public int indexOfLocalKey(Object localKey) {
		return models.indexOf( byId.get(localKey) );
	}

	@Override
	public boolean isEmpty() {
		return models.isEmpty();
	}

	@Override
	public Iterator<M> iterator() {
		return models.iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		return models.lastIndexOf(object);
	}

	@Override
	public ListIterator<M> listIterator() {
		return models.listIterator();
	}

	@Override
	public ListIterator<M> listIterator(int index) {
		return models.listIterator(index);
	}

	/**
	 * Builds a new list rather than editing the argument. For example, [a, b, a] with b already
	 * stored becomes [a]. Because it throws on a null before anything is inserted, a failing
	 * addAll leaves the collection unchanged.
	 */
	private Collection<M> pruneExisting(Collection<? extends M> collection) {
		Collection<M> result = new ArrayList<M>();

		for (M current : collection) { // Remove duplicates within collection
			if (current == null) {
				throw new IllegalArgumentException(EXCEPTION_NULL_MODEL); // Collections can't have null values
			} else if (!contains(current) && !result.contains(current)) {
				result.add(current);
			}
		}
		return result;
	}

	@Override
	public M remove(int index) {
		// An out-of-range index throws before completeRemoval, so the index and listeners stay
		// untouched.
		M model = models.remove(index);

		completeRemoval(model);

		return model;
	}

	@Override
	public boolean remove(Object object) {
		// The stored instance, which may differ from an equal argument, is the one detached.
		int index = models.indexOf(object);
		boolean removed = index >= 0;

		if (removed) {
			completeRemoval(models.remove(index));
		} else {
			InternalLogger.d("Model does not exist in collection. Can not remove.");
		}

		return removed;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		if (collection == null) {
			return false;
		}

		boolean collectionModified = false;

		// Uses the list's own iterator so it.remove shrinks the list in place; each matched model
		// is then unindexed, detached and announced separately, one removed event per model.
		for (Iterator<?> it = iterator(); it.hasNext(); ) {
			Object current;
			if (collection.contains(current = it.next())) {
				it.remove();
				completeRemoval(current);
				collectionModified = true;
			}
		}

		return collectionModified;
	}

	@Override
	public void removeAllCollectionModifiedListeners() {
		collectionModifiedListeners.clear();
	}

	@Override
	public void removeAllModelChangedListeners() {
		modelChangedListeners.clear();
	}

	@Override
	public M removeByLocalKey(Object localKey) {
		// For an unknown key the model is null, remove(null) just logs and returns false, and null
		// is returned.
		M model = byId.get(localKey);
		remove(model);
		return model;
	}

	@Override
	public void removeCollectionModifiedListener(AKCollectionModifiedListener listener) {
		collectionModifiedListeners.remove(listener);
	}

	@Override
	public void removeModelChangedListener(AKModelChangedListener listener) {
		modelChangedListeners.remove(listener);
	}

	@Override
	public void reset(Collection<? extends M> collection) {
		// Old models are detached silently and collected before the list is cleared; the new ones
		// are added silently too, so when the reset event fires, listeners already see the new
		// contents. For example, resetting [a, b] with [c] gives an event whose old models are [a,
		// b] while the collection holds [c].
		List<AKModel> oldModels = new LinkedList<AKModel>();
		for (M model : models) {
			completeRemoval(model, true);
			oldModels.add(model);
		}
		models.clear();

		if (collection != null) {
			addAllInternal(models.size(), collection, true);
		}

		fireCollectionResetEvent(oldModels);
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		// What is dropped goes through removeAll, so it is unindexed, detached and announced.
		List<M> dropped = new ArrayList<M>(models);
		// For example, models [a, b, c] retained against [b] gives dropped [a, c], and both are
		// then removed one by one.
		dropped.removeAll(collection);
		return removeAll(dropped);
	}

	@Override
	public M set(int index, M model) {
		M replacedModel = null;

		// If the model is already present, nothing changes and null is returned. Otherwise the
		// replaced model's removed event fires before the new model's added event.
		if (!contains(model)) {
			replacedModel = models.set(index, model);
			completeRemoval(replacedModel);
			completeAdd(model);
		} else {
			InternalLogger.d("Collection already contains given model. Not adding.");
		}

		return replacedModel;
	}

	@Override
	public int size() {
		return models.size();
	}

	@Override
	public List<M> subList(int start, int end) {
		return models.subList(start, end);
	}

	@Override
	public Object[] toArray() {
		return models.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return models.toArray(array);
	}

	/**
	 * The message thrown by add, add at an index, and pruneExisting when handed a null model.
	 */
	private static final String EXCEPTION_NULL_MODEL = "Object cannot be null";
}
