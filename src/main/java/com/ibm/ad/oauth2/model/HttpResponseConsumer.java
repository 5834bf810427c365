/*
 * Holds one HTTP reply body for a caller. The status must be set through setHttpCode before
 * accept. Only a 200 body is stored; any other code throws with the body as message. getContent
 * returns the stored body or null.
 */
package com.ibm.ad.oauth2.model;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponseConsumer implements Consumer<String>{
	private static final Logger logger = LoggerFactory.getLogger(HttpResponseConsumer.class);
	protected String ret = null;
	protected int httpCode = -1;
	
	public int getHttpCode() {
		return httpCode;
	}
	public void setHttpCode(int code) {
		httpCode = code;
	}
	@Override
	public void accept(String t) {
		logger.trace("got a text: {}", t.length());
		if(httpCode == 200){
			ret = t;
		}else {
			throw new RuntimeException(t);
		}
	}
	public String getContent() {
		return ret;
	}
}
