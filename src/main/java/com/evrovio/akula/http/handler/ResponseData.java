/*
 * Immutable carrier for one request outcome. The success constructor leaves the exception null and
 * the failure constructor leaves the status at 0, so a null getFailureException marks a success.
 */
package com.evrovio.akula.http.handler;

/**
 * What a text handler carries from the request thread to its own: the body text, and the status
 * code of a success or the cause of a failure.
 */
public class ResponseData
{
	private final Object responseObject;
	private final int statusCode;
	private final Throwable failureException;

	public ResponseData( final String responseObject, final int statusCode ) {

		this.responseObject = responseObject;
		this.statusCode = statusCode;
		this.failureException = null;
	}

	public ResponseData( final Throwable failureException, final String responseObject ) {

		this.responseObject = responseObject;
		// 0 is not an HTTP status, so a failure carries no status code here.
		this.statusCode = 0;
		this.failureException = failureException;
	}

	public Object getResponseObject() {

		return responseObject;
	}

	public int getStatusCode() {

		return statusCode;
	}

	public Throwable getFailureException() {

		return failureException;
	}
}
