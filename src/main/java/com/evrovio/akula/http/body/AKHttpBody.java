package com.evrovio.akula.http.body;

import org.apache.http.HttpEntity;

/**
 * An AKHttpBody encapsulates a HttpEntity that is used in an HttpClient request.
 * Attempting to return an invalid HttpEntity or an HttpEntity of an invalid
 * Content Type is undefined behavior.
 */
public interface AKHttpBody
{
	/**
	 * Implementations such as AKJsonHttpBody build the entity once and return that same instance
	 * on every call.
	 */
	public HttpEntity getEntity();
}
