/*
 * Carries request results back to the thread that created the handler. The constructor captures
 * that thread's Looper; subclasses build messages with obtainMessage, post them from the request
 * thread with sendMessage, and handleMessage later runs them on the captured thread.
 */
package com.evrovio.akula.http.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evrovio.akula.http.AKHttpAgent;

import org.apache.http.HttpResponse;

/**
 * Carries the results of a request back to the thread that made this handler: messages go
 * through an android.os.Handler on that thread's Looper, or are handled at once where the thread
 * has none.
 */
public abstract class AKBaseHttpResponseHandler implements AKHttpResponseHandler
{
	private final Handler handler;

	public AKBaseHttpResponseHandler() {

		// The handler must be built on the thread that should receive the results, since the
		// Looper is read only here.
		Looper looper = Looper.myLooper();
		handler = looper == null ? null : new Handler( looper ) {
			@Override
			public void handleMessage( final Message message ) {

				AKBaseHttpResponseHandler.this.handleMessage( message );
			}
		};
	}

	protected void sendMessage( final Message message ) {

		if( handler != null ) {
			handler.sendMessage( message );
		}
		else {
			// With no Looper the message is handled at once on the calling thread, which for
			// asynchronous calls is the request thread.
			handleMessage( message );
		}
	}

	protected Message obtainMessage( final int what, final Object obj ) {

		return Message.obtain( handler, what, obj );
	}

	protected boolean isSuccessfulHttpResponse( final HttpResponse response ) {

		return AKHttpAgent.isSuccessfulHttpResponse( response );
	}

	/**
	 * Runs on the thread that made this handler.
	 */
	protected abstract void handleMessage( Message message );

	protected abstract void processDone();

	/**
	 * Called last, after the success or failure callback. The default does nothing.
	 */
	public void onDone() {
	}
}
