/*
 * Wraps the text in a StringEntity encoded as UTF-8, built once and handed out on every getEntity
 * call.
 */
package com.evrovio.akula.http.body;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

/**
 * A request body of UTF-8 text.
 */
public class StringHttpBody implements AKHttpBody {

	private final HttpEntity entity;

	public StringHttpBody(final String text) {
		entity = new StringEntity(text, "UTF-8");
	}

	@Override
	public HttpEntity getEntity() {
		return entity;
	}
}
