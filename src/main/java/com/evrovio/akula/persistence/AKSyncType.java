package com.evrovio.akula.persistence;

/**
 * Used to request the different supported sync types. Or to set the sync type which was completed.
 * */
public enum AKSyncType
{
    /**
     * The strings are the wire form read by fromString.
     */
    NONE("none"),
    INCREMENTAL("incremental"),
    FULL("full");

    private String value;

    AKSyncType(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * @return the AKSyncType if a value exists for the string passed in, otherwise NONE.
     */
    public static AKSyncType fromString(String value)
    {
        // Matching is case-sensitive. Null or unknown text, such as "FULL", gives NONE and never
        // throws.
        if(value != null)
        {
            for(AKSyncType type : AKSyncType.values())
            {
                if(value.equals(type.value))
                {
                    return type;
                }
            }
        }
        return NONE;
    }
}
