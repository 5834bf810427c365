package com.ibm.ad.oauth2;

import java.net.SocketException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.ExceptionLogger;

/**
 * Writes the exceptions of the callback server to stderr; a connection closed by
 * the browser, or by the server when it stops, is no error.
 */
class StdErrorExceptionLogger implements ExceptionLogger {

	@Override
	public void log(Exception ex) {
		if (!(ex instanceof ConnectionClosedException || ex instanceof SocketException)) {
			ex.printStackTrace();
		}
	}
}
