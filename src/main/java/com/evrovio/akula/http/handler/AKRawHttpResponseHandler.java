package com.evrovio.akula.http.handler;

import android.os.Message;

import com.evrovio.akula.util.InternalLogger;

import org.apache.http.HttpResponse;

/**
 * Handles the completion of methods on an AKHttpClient with the HttpResponse-derivative.
 * Clients of AKHttpClient should extend this class and use it as the callback parameter
 * if the resulting org.apache.http.HttpResponse is desired.
 */
public class AKRawHttpResponseHandler extends AKBaseHttpResponseHandler
{
	/**
	 * The handle* methods only queue a message; the on* callbacks run later, when handleMessage
	 * receives it.
	 */
	public void handleResponse( final HttpResponse response ) {

		processSuccess( response );
	}

	public void handleFailure( final Throwable throwable ) {

		processFailure( throwable );
	}

	public void handleDone() {

		processDone();
	}

	/**
	 * Message codes are 1 for success, -1 for failure and 0 for done; handleMessage depends on
	 * these exact values.
	 */
	protected void processSuccess( final HttpResponse response ) {

		sendMessage( obtainMessage( 1, response ) );
	}

	protected void processFailure( final Throwable throwable ) {

		sendMessage( obtainMessage( -1, throwable ) );
	}

	@Override
	protected void processDone() {

		sendMessage( obtainMessage( 0, null ) );
	}

	@Override
	protected void handleMessage( final Message message ) {
		
		// 1 = success, -1 = failure, anything else = done
		switch( message.what ) {
			
			case 1:
				InternalLogger.d( "Successful response. Calling onSuccess(HttpResponse)." );
				// The cast holds because processSuccess is the only sender of code 1 and always
				// attaches an HttpResponse.
				onSuccess( (HttpResponse) message.obj );
				break;	
				
			case -1:
				InternalLogger.d( "Failed response. Calling onFailure(Throwable)." );
				onFailure( (Throwable) message.obj );
				break;
				
			default:
				// Reached by the 0 that processDone sends, and also by any unrecognised code.
				onDone();
				break;
		}
	}
	
	/**
	 * Called on a successful request with an HttpResponse result. Clients should override
	 * this method for their needs. The default implementation generates a warning.
	 * 
	 * @param response org.apache.http.HttpResponse resulting from the call to HttpClient
	 */
	public void onSuccess( final HttpResponse response ) {

		InternalLogger.w( "You are not handling this response. Did you forget to implement onSuccess(HttpResponse)?" );
	}

	/**
	 * Called on a failed request with a Throwable result. Clients should override
	 * this method for their needs. The default implementation generates a warning.
	 * 
	 * @param throwable that occurred
	 */
	public void onFailure( final Throwable throwable ) {

		InternalLogger.w( "You are not handling this response. Did you forget to implement onFailure(Throwable)?" );
	}
}
