package com.evrovio.akula.persistence;

/**
 * Exception that indicates a problem within the Encrypted Akula Persistence pathway.
 *
 */
public class AKEncryptionException extends AKPersistenceException {

    /**
     * Needed for serialization concerns in the event the Exception has to hop devices/processes.
    **/
    private static final long serialVersionUID = 5445321192567652557L;

    /**
     * Initializes a new exception with the specified error message.
     * @param message - The error message.
     */
    public AKEncryptionException(String message) {
        super(message);
    }

    /**
     * Initializes a new exception with the specified error message and cause Throwable.
     * @param message - The error message.
     * @param cause - The cause Throwable.
     */
    public AKEncryptionException(String message, Throwable cause) {
        // The cause stays attached, so the underlying failure still shows in the exception chain.
        super(message, cause);
    }
}
