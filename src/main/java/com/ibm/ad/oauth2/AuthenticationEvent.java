/*
 * Carries an authentication status code, one of the int constants below, to
 * AuthenticationStatusListener implementations; status stays -1 only if never set, and toString
 * prints just that code.
 */
package com.ibm.ad.oauth2;

public class AuthenticationEvent {
	public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n5737-B16\n© Copyright IBM Corp. 2003, 2019.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp."; 
	
	/**
	 * The values are not in declaration order: LOGOUT_FAILED is 5, after the client codes 3 and 4.
	 */
	public static final int LOGIN_OK=0;
	public static final int LOGIN_FAILED=1;
	public static final int LOGOUT_OK=2;
	public static final int LOGOUT_FAILED=5;
	public static final int CLIENT_INVALIDATED=3;
	public static final int CLIENT_VALIDATED=4;
	
	Object data=null;
	int status = -1;
	
	public AuthenticationEvent(int status) {
		this.status = status;
	}
	
	public int getStatus() {
		return status;
	}
	
	@Override
	public String toString() {
		return "AuthenticationEvent code="+status;
	}
}
