/*
 * Checked exception carrying either a message or an underlying cause; AKServerException builds on
 * it.
 */
package com.evrovio.akula.exceptions;

/**
 * Checked root of the Akula client exceptions.
 */
public class AKException extends Exception {

	private static final long serialVersionUID = 6018247326190557186L;

	public AKException(String message) {
		super(message);
	}

	public AKException(Throwable cause) {
		super(cause);
	}
}
