/*
 * The app implements this for asynchronous SDK calls; the outcome callback comes first and onDone
 * follows it.
 */
package com.evrovio.akula.callback;

/**
 * Handed in by the app to the asynchronous calls. onDone follows onSuccess or onFailure.
 */
public interface AKCallback {

	public void onSuccess();

	public void onFailure(Throwable throwable);

	public void onDone();
}
