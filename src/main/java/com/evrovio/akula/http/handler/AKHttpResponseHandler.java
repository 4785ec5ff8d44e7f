package com.evrovio.akula.http.handler;

import org.apache.http.HttpResponse;

/**
 * AKHttpResponseHandler is an interface that defines methods that must be implemented in a
 * concrete class in order to handle the results of an HttpClient operation through an
 * AKHttpClient.
 * 
 * When an HttpClient request is made through an AKHttpClient, the AKHttpClient will call
 * in some way one of the methods defined in this interface. Implementations of this interface
 * must handle the latter in order to do some useful operation with the result.
 */
public interface AKHttpResponseHandler
{
	/**
	 * Called by the AKHttpClient if a request completes successfully.
	 * 
	 * @param response org.apache.http.HttpResponse resulting from the call to HttpClient
	 */
	public void handleResponse( final HttpResponse response );

	/**
	 * Called by the AKHttpClient if the request fails for a failure that the client should
	 * know about.
	 * 
	 * @param throwable The Throwable that the HTTP client threw.
	 */
	public void handleFailure( final Throwable throwable );

	/**
	 * Called by the AKHttpClient when a request is considered done.
	 */
	public void handleDone();
}
