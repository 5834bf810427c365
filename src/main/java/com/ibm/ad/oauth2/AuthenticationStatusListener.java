package com.ibm.ad.oauth2;

/**
 * An interface for clients wishing to listen on
 * authentication events
 */
public interface AuthenticationStatusListener {
	/**
	 * Receives each event; read getStatus() against the AuthenticationEvent constants.
	 */
	public void onEvent(AuthenticationEvent event);
}
