/*
 * Holds an optional request body; a null body, the default, makes AKHttpAgent send none.
 */
package com.evrovio.akula.http;

import com.evrovio.akula.http.body.AKHttpBody;

/**
 * What a request sends besides its method and URL.
 */
public class AKHttpRequestData {

	private AKHttpBody bodyData;

	public void setBodyData(AKHttpBody bodyData) {
		this.bodyData = bodyData;
	}

	public AKHttpBody getBodyData() {
		return bodyData;
	}
}
