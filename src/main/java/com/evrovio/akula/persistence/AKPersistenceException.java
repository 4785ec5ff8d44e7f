/*
 * Root unchecked exception of the persistence package; extending RuntimeException means callers
 * need not declare or catch it.
 */
package com.evrovio.akula.persistence;

public class AKPersistenceException extends RuntimeException {
    
    private static final long serialVersionUID = 3009649428367796779L;
    
    public AKPersistenceException(String string) {
        super(string);
    }

    public AKPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
