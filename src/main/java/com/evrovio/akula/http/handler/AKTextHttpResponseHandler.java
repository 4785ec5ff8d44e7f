package com.evrovio.akula.http.handler;

import android.os.Message;

import com.evrovio.akula.http.AKEntityParser;
import com.evrovio.akula.util.InternalLogger;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;

/**
 * Handles the completion of methods on an AKHttpClient with a String representation
 * of the content body of the HttpResponse.
 */
public class AKTextHttpResponseHandler extends AKBaseHttpResponseHandler
{
	public void handleResponse( final HttpResponse response ) {

		processResponse( response );
	}

	public void handleFailure( final Throwable throwable ) {

		// Failures reported from outside carry no response body, so the text is null.
		processFailure( throwable, null );
	}

	public void handleDone() {

		processDone();
	}

	/**
	 * Processes the org.apache.http.HttpResponse to determine if it was successful or not.
	 * 
	 * @param response org.apache.http.HttpResponse
	 */
	protected void processResponse( final HttpResponse response ) {

		// Stays null when the response has no entity, so onSuccess and onFailure can both receive
		// a null body.
		String responseString = null;
		StatusLine status = response.getStatusLine();
		HttpEntity entity = response.getEntity();

		if( entity != null ) {
			try {
				responseString = AKEntityParser.parseString( response.getEntity() );
			}
			catch( IOException ioe ) {
				InternalLogger.e( "Unable to parse response as a String.", ioe );
				// A body that cannot be read counts as a failure even when the status was
				// successful. The return stops a second success or failure message from being
				// queued.
				processFailure( ioe, null );
				return;
			}
		}

		if( isSuccessfulHttpResponse( response ) ) {
			processSuccess( responseString, status.getStatusCode() );
		}
		else {
			// Non-success statuses are wrapped with their code and reason phrase, and the body
			// text is still passed along for error details.
			processFailure( new HttpResponseException( status.getStatusCode(), status.getReasonPhrase() ), responseString );
		}
	}

	/**
	 * Called on a successful non-failure response in the processResponse method.
	 * 
	 * @param responseString String representation of the response
	 * @param statusCode int value of the HttpResponse StatusCode
	 */
	protected void processSuccess( final String responseString, final int statusCode ) {

		// ResponseData carries the text and status to handleMessage, which reads them back for the
		// code 1 branch.
		ResponseData response = new ResponseData( responseString, statusCode );
		sendMessage( obtainMessage( 1, response ) );
	}

	/**
	 * Called on a failed non-success response in the processResponse method.
	 * 
	 * @param throwable Throwable that ultimately caused the failure.
	 * @param responseString String representation of the response
	 */
	protected void processFailure( Throwable throwable, final String responseString ) {

		// On failure the ResponseData holds the cause and the optional body text. No status code
		// is stored apart from what the Throwable carries.
		ResponseData response = new ResponseData( throwable, responseString );
		sendMessage( obtainMessage( -1, response ) );
	}

	@Override
	protected void processDone() {

		sendMessage( obtainMessage( 0, null ) );
	}

	@Override
	protected void handleMessage( final Message message ) {

		// obj is null for the done message. It is dereferenced only in the success and failure
		// branches.
		ResponseData response = (ResponseData) message.obj;

		// 1 = success, -1 = failure, anything else = done
		switch( message.what ) {

			case 1:
				InternalLogger.d( "Successful text response. Calling onSuccess(String, int)." );
				String responseString = (String) response.getResponseObject();
				int statusCode = response.getStatusCode();
				onSuccess( responseString, statusCode );

				break;

			case -1:
				InternalLogger.d( "Failed text response. Calling onFailure(Throwable, String)." );
				String responseText = (String) response.getResponseObject();
				Throwable throwable = response.getFailureException();
				onFailure( throwable, responseText );
				
				break;

			default:
				onDone();
				break;
		}
	}

	/**
	 * Called on a successful processing of the response string from processResponse.
	 * If onSuccess(String, int) is not implemented by a subclass, this implementation generates
	 * a warning.
	 * 
	 * @param response String representation of the HttpResponse's content body
	 */
	public void onSuccess( final String response ) {

		InternalLogger.w( "You are not handling this response. Did you forget to implement onSuccess(String) or onSuccess(String, int)?" );
	}

	/**
	 * Called on a successful processing of the response string from processResponse.
	 * 
	 * @param response String representation of the HttpResponse's content body
	 * @param status int statusCode returned in the response
	 */
	public void onSuccess( final String response, final int status ) {

		InternalLogger.d( "Forwarding to onSuccess(String)." );
		// Overriding the two-argument overload bypasses this forwarding, so the one-argument
		// version is then never called.
		onSuccess( response );
	}

	/**
	 * Called if the response was a failure.
	 * If onFailure(Throwable, String) is not implemented by a subclass, this implementation
	 * generates a warning.
	 * 
	 * @param throwable failure that occurred
	 */
	public void onFailure( final Throwable throwable ) {

		InternalLogger.w( "You are not handling this response. Did you forget to implement onFailure(Throwable) or onFailure(Throwable, String)?" );
	}

	/**
	 * Called if the response was a failure.
	 * 
	 * @param throwable failure that occurred
	 * @param response String representation of the HttpResponse's content body
	 */
	public void onFailure( final Throwable throwable, final String response ) {

		InternalLogger.d( "Forwarding to onFailure(Throwable)." );
		// Overriding the two-argument overload bypasses this forwarding, so the one-argument
		// version is then never called.
		onFailure( throwable );
	}
}
