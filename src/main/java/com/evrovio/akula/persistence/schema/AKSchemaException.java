package com.evrovio.akula.persistence.schema;

/**
 * Represents a runtime exception raised when a schema is invalid.
 * 
 * 
 */
public class AKSchemaException extends RuntimeException {

    /*
     * (non-Javadoc)
     * 
     * @see java.io.Serializable#serialVersionUID
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * This exception is unchecked, so callers of toSchema need not declare it.
     */
    public AKSchemaException(String message) {
        super(message);
    }

}
