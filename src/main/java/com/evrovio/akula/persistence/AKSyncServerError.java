package com.evrovio.akula.persistence;

import java.util.Map;

/**
 * Contains the insert, update or delete the server indicated failed.
 */
public class AKSyncServerError
{
	private String operationAttempted;
    private String errorMessage;
    private String localKey;
    /**
     * Field name to string value. It must hold exactly the schema key fields to match a model,
     * because it is compared with Map.equals.
     */
    Map<String, String> serverKey;

    /**
     * The argument order is local key, then server key, then message last.
     */
    public AKSyncServerError(String operationAttempted, String localKey, Map<String, String> serverKey, String errorMesssage)
    {
    	this.operationAttempted = operationAttempted;
        this.localKey = localKey;
        this.serverKey = serverKey;
        this.errorMessage = errorMesssage;
    }

    /**
     * @return the operation that was attempted on the object on the server.
     */
    public String getOperation()
    {
        return operationAttempted;
    }

    /**
     * @return The unique identifier on client side.
     */
    public String getLocalKey()
    {
        return localKey;
    }

    /**
     * @return The unique identifier on the server side
     */
    public Map<String, String> getServerKey()
    {
        return serverKey;
    }

    /**
     * @return the server supplied message explaining why the operation failed.
     */
    public String getMessage()
    {
        return errorMessage;
    }
}
