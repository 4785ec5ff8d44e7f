package com.evrovio.akula.http.body;

import com.evrovio.akula.exceptions.AKRuntimeException;
import com.evrovio.akula.util.InternalLogger;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Embeds an AKJsonHttpBody into an org.apache.http.HttpRequestBase as an HttpEntity.
 */
public class AKJsonHttpBody implements AKHttpBody
{
	/**
	 * Built once in the constructor from json.toString(), so later changes to the JSONObject are
	 * not reflected in the body.
	 */
	private HttpEntity entity;

	/**
	 * Encapsulates the JSONObject in an org.apache.http.HttpEntity.
	 * 
	 * @throws AKRuntimeException If UTF-8 is an unsupported encoding. Should not happen.
	 */
	public AKJsonHttpBody(final JSONObject json) {

		try {
			InternalLogger.d("Creating a JSON request body.");
			// A null json throws NullPointerException here, which the catch below does not
			// intercept.
			entity = new StringEntity(json.toString(), "UTF-8");
		} catch (UnsupportedCharsetException uee) {
			InternalLogger.wtf("UTF-8 is not a supported encoding.", uee);
			// Rethrown unchecked so that callers need not declare UnsupportedEncodingException.
			throw new AKRuntimeException(UNSUPPORTED_ENCODING, uee);
		}
	}

	@Override
	public HttpEntity getEntity() {

		return entity;
	}

	private static final String UNSUPPORTED_ENCODING = "Generating an HttpEntity failed with UnsupportedEncodingException.";
}
