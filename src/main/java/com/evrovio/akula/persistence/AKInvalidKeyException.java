/*
 * Encryption exception for a rejected key, using a fixed default message whenever no message is
 * passed in.
 */
package com.evrovio.akula.persistence;

public class AKInvalidKeyException extends AKEncryptionException {
    private static final long serialVersionUID = 8959374867493647049L;
    static final String INVALID_KEY_SUPPLIED = "Key supplied is invalid.";

    public AKInvalidKeyException() {
        super(INVALID_KEY_SUPPLIED);
    }

    public AKInvalidKeyException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, but replaces its message with the default.
     */
    public AKInvalidKeyException(Throwable throwable) {
        super(INVALID_KEY_SUPPLIED, throwable);
    }

}
