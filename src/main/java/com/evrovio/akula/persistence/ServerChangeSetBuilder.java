/*
 * Collects one model type's sync results from the server: added results, records to upsert,
 * records to delete and errors, plus the last sync token and sync type. Calls may come in any
 * order, and toChangeSet hands all of it to AKServerChangeSet in one step. The sync type starts as
 * NONE and the token as null until set.
 */
package com.evrovio.akula.persistence;

import com.evrovio.akula.model.AKModel;

import java.util.ArrayList;
import java.util.List;

class ServerChangeSetBuilder {
    private final Class<? extends AKModel> type;
    private final List<AKModel> addResults = new ArrayList<>();
    private final List<AKModel> changes = new ArrayList<>();
    private final List<AKModel> deletes = new ArrayList<>();
    private final List<AKSyncServerError> errors = new ArrayList<>();
    private String lastSyncToken;
    private AKSyncType syncType = AKSyncType.NONE;

    public ServerChangeSetBuilder(Class<? extends AKModel> type) {
        this.type = type;
    }

    public void addSyncableToAddResults(AKModel syncable) {
        addResults.add(syncable);
    }

    public void addSyncableToUpsert(AKModel syncable) {
        changes.add(syncable);
    }

    public void addSyncableToDelete(AKModel syncable) {
        deletes.add(syncable);
    }

    public void addError(AKSyncServerError error) {
        errors.add(error);
    }

    public void setLastSyncToken(String lastSyncToken) {
        this.lastSyncToken = lastSyncToken;
    }

    public void setSyncType(AKSyncType syncType) {
        this.syncType = syncType;
    }

    public AKServerChangeSet toChangeSet() {
        // The builder's own list instances are passed, so anything added after this call may also
        // be visible through the change set.
        return new AKServerChangeSet(type, addResults, changes, deletes, errors, lastSyncToken, syncType);
    }
}
