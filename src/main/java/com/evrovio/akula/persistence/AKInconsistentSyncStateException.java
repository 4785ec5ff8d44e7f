/*
 * Unchecked exception in the persistence exception hierarchy, built from a message alone or from a
 * message with its cause.
 */
package com.evrovio.akula.persistence;

public class AKInconsistentSyncStateException extends AKPersistenceException {
    private static final long serialVersionUID = 5736764264424692690L;
    
    public AKInconsistentSyncStateException(String string) {
        super(string);
    }

    public AKInconsistentSyncStateException(String message, Throwable cause) {
        super(message, cause);
    }

}
