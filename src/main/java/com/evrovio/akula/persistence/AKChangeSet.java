package com.evrovio.akula.persistence;

import com.evrovio.akula.model.AKModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a set of persistable object's that the user has operated on (insert, update, delete).
 * @param <T> The concrete AKModel type of the change set.
 */
public class AKChangeSet<T extends AKModel> {
    private final List<AKUpdatePair<T>> updates = new ArrayList<AKUpdatePair<T>>();
    private final List<T> adds = new ArrayList<T>();
    private final List<T> deletes = new ArrayList<T>();

    /**
     * Null lists are treated as empty. The elements are copied into this object's own lists, so
     * later changes to the caller's lists do not affect the set, although the model objects
     * themselves are shared.
     */
    AKChangeSet(List<T> adds, List<AKUpdatePair<T>> updates, List<T> deletes) {
        if (adds != null) {
            this.adds.addAll(adds);
        }

        if (updates != null) {
            this.updates.addAll(updates);
        }

        if (deletes != null) {
            this.deletes.addAll(deletes);
        }
    }

    /**
     * Fetches the lists of insert objects in the change set.
     * @return The list of objects to be inserted.
     */
    public List<T> getInserts() {
        // Returns a read-only view, and attempts to modify it throw UnsupportedOperationException.
        // The lists can only be filled through the constructor.
        return Collections.unmodifiableList(this.adds);
    }

    /**
     * Fetches the list of update pair (the original and updated version of the object) objects in the change
     * set.
     * @return The list of update objects.
     */
    public List<AKUpdatePair<T>> getUpdates() {
        return Collections.unmodifiableList(this.updates);
    }

    /**
     * Fetches the list of delete objects in the change set.
     * @return The delete list.
     */
    public List<T> getDeletes() {
        return Collections.unmodifiableList(this.deletes);
    }
}
