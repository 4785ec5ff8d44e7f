package com.evrovio.akula.persistence;

import java.util.List;

/**
 * The result of a sync operation.
 * */
public class AKSyncResult
{
    private List<AKRevertRecord> revertRecords;
    private AKSyncType requestSyncType;
    private AKSyncType responseSyncType;

    /**
     * The two types can differ. For example, an incremental request answered by a FULL sync gives
     * revert records marked FULL_SYNC. The list is stored as passed, not copied.
     */
    public AKSyncResult(List<AKRevertRecord> revertRecords, AKSyncType requestSyncType, AKSyncType responseSyncType)
    {
        this.revertRecords = revertRecords;
        this.requestSyncType = requestSyncType;
        this.responseSyncType = responseSyncType;
    }

    /**
     * @return the set of revert records returned by the sync operation.
     */
    public List<AKRevertRecord> getRevertRecords()
    {
        return revertRecords;
    }

    /**
     * @return which sync operation was requested.
     */
    public AKSyncType getRequestSyncType()
    {
        return requestSyncType;
    }

    /**
     * @return which sync operation was completed.
     */
    public AKSyncType getResponseSyncType()
    {
        return responseSyncType;
    }

}
