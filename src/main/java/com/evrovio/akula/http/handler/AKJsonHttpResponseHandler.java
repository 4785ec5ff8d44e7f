/*
 * Sits between the text handler and the app: the text callbacks parse the body and forward it to
 * the JSONObject callbacks, so subclasses override onSuccess(JSONObject) and onFailure(Throwable,
 * JSONObject).
 */
package com.evrovio.akula.http.handler;

import com.evrovio.akula.util.InternalLogger;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles the completion of a request whose body is a JSON object. A successful response whose
 * body is not a JSON object reaches onFailure.
 */
public class AKJsonHttpResponseHandler extends AKTextHttpResponseHandler
{
	/**
	 * @return the JSON value of the text, or null for an empty body
	 */
	public static Object parseJson( final String text ) throws JSONException {

		// Blank or whitespace-only text gives null rather than an error, so an empty 2xx body
		// reaches onSuccess with null.
		if( text == null || text.trim().length() == 0 ) {
			return null;
		}
		return new JSONTokener( text ).nextValue();
	}

	@Override
	public void onSuccess( final String response, final int status ) {

		final Object json;
		try {
			json = parseJson( response );
		}
		catch( JSONException e ) {
			InternalLogger.e( "Unable to parse response as JSON.", e );
			onFailure( e, (JSONObject) null );
			return;
		}
		// A JSON array or a bare value such as 42 is valid JSON, but it still counts as a failure
		// here.
		if( json != null && !( json instanceof JSONObject ) ) {
			onFailure( new JSONException( "Response is not a JSON object." ), (JSONObject) null );
			return;
		}
		onSuccess( (JSONObject) json );
	}

	/**
	 * The error body is passed on when it is a JSON object, else null.
	 */
	@Override
	public void onFailure( final Throwable throwable, final String response ) {

		// A body that fails to parse is only logged, since a failure is already being reported for
		// this request.
		Object json = null;
		try {
			json = parseJson( response );
		}
		catch( JSONException e ) {
			InternalLogger.i( "Error response is not JSON." );
		}
		onFailure( throwable, json instanceof JSONObject ? (JSONObject) json : null );
	}

	public void onSuccess( final JSONObject response ) {

		InternalLogger.w( "You are not handling this response. Did you forget to implement onSuccess(JSONObject)?" );
	}

	public void onFailure( final Throwable throwable, final JSONObject response ) {

		// By default this forwards to the single-argument onFailure, so a subclass that does not
		// need the error body can override only that one.
		onFailure( throwable );
	}
}
