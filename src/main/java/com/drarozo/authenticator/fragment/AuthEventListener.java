/*
 * Callback through which an authentication event, given as a string, reaches a listener.
 */
package com.drarozo.authenticator.fragment;

public interface AuthEventListener {
	public void onAuthEvent(String event);
}
