package com.ibm.ad.oauth2.service;

import java.io.InputStream;

/**
 * this<code>HTTPErrorHandler</code>. Implements a HTTPErrorHandler interface
 * with methods to handle connection errors.
 */
public interface HTTPErrorHandler {
	/**
	 * An exception was thrown that we want to log more than to the TRACE log
	 * level.
	 * 
	 * @param e an exception to disclose.
	 */
	void treatException(Exception e);

	/**
	 * A bad HTTP status code was returned. Callback to log or otherwise handle
	 * it.
	 * 
	 * @param statusCode the HTTP status code the connection returned.
	 * @param response   the {@link InputStream} provided in the response by the
	 *                   connection.
	 */
	void execute(int statusCode, InputStream response);
}
