/*
 * Unchecked exception with a message and an optional cause; AKTest expects it from AK getters
 * called before init, so callers need not declare it.
 */
package com.evrovio.akula.exceptions;

/**
 * Unchecked exception for SDK misuse, such as reading AK's values before AK.init().
 */
public class AKRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -3460941672035914482L;

	public AKRuntimeException(String message) {
		super(message);
	}

	public AKRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
