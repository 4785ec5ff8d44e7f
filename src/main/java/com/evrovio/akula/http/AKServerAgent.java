/*
 * Prefixes every request path with AK.getBaseURL at send time, so a base URL set by a later
 * AK.init applies to every request sent after it.
 */
package com.evrovio.akula.http;

import com.evrovio.akula.AK;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * An agent for the Akula server: its URLs are paths relative to AK.getBaseURL().
 */
public class AKServerAgent extends AKHttpAgent {

	@Override
	protected HttpResponse execute(String method, String path, AKHttpRequestData data, Header[] headers)
			throws IOException {
		return super.execute(method, AK.getBaseURL() + path, data, headers);
	}
}
