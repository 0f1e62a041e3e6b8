/*
 * A single no-argument callback signalling that some work has finished.
 */
package com.drarozo.authenticator.push;

public interface DoneCallback {
	void onDone();
}
