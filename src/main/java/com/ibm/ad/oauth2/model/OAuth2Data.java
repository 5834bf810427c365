/*
 * Holds the settings of an OAuth2 client, such as client credentials, redirect URI, provider
 * endpoints and timeout. The package-private fields are filled through the nested Builder, and
 * grant type and scope have defaults. The Builder either starts from a new instance or from a
 * clone of an existing one. build hands the instance over and drops the Builder's reference, so
 * any later with call throws.
 */
package com.ibm.ad.oauth2.model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuth2Data implements Cloneable {
    public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n5737-B16\n© Copyright Example Corp. 2003, 2023.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";
    
    private final static Logger logger = LoggerFactory.getLogger(OAuth2Data.class);
    
	String clientID;
	String clientSecret;
	String redirectURI;
	
	String authIssuerURI;
	String discoveryURI;
	String resourceServerUrl;
	
	/**
	 * Sent as grant_type by getAccessToken.
	 */
	String grantType = "authorization_code";
	/**
	 * A space-separated scope list sent in the token requests; as a public field it can be changed
	 * without the Builder.
	 */
	public String scope = "offline_access openid profile email groups";
	public String tokenEndpoint;
	public String authorizationEndpoint;
	
	/**
	 * Stays 0 unless set through withTimeout.
	 */
	long timeout;
	
    public String getClientID() {
		return clientID;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getRedirectURI() {
		return redirectURI;
	}

	public String getAuthIssuerURI() {
		return authIssuerURI;
	}

	public String getDiscoveryURI() {
		return discoveryURI;
	}

	public String getResourceServerUrl() {
		return resourceServerUrl;
	}

	public String getGrantType() {
		return grantType;
	}

	public String getScope() {
		return scope;
	}

	public String getTokenEndpoint() {
		return tokenEndpoint;
	}

	public String getAuthorizationEndpoint() {
		return authorizationEndpoint;
	}

	public long getTimeout() {
		return timeout;
	}
	
	
	
	

	public static class Builder{
		OAuth2Data data = null;
     	public Builder() {
			data = new OAuth2Data();
		}
		/**
		 * The clone copies the fields, so the Builder's changes leave the source instance
		 * untouched. If cloning fails, data stays null and the first with call throws.
		 */
		public Builder(OAuth2Data data) {
			try {
				this.data = (OAuth2Data) data.clone();
			} catch (CloneNotSupportedException e) {
				logger.error("Error:",e);
			}
		}
		/**
		 * Hands over the built instance once; a second call returns null.
		 */
		public OAuth2Data build() {
			OAuth2Data d = data;
			data = null;
			return d;
		}
		/**
		 * Called by every setter, so no setter can change an instance after build has handed it
		 * out.
		 */
		private void check() {
			if(data == null)
				throw new RuntimeException("cannot reuse builder");
		}
		public Builder withClientID(String clientID) {
			check();
			this.data.clientID = clientID;
			return this;
		}

		public Builder withClientSecret(String clientSecret) {
			check();
			this.data.clientSecret = clientSecret;
			return this;
		}
		
		public Builder withRedirectURI(String redirectURI) {
			check();
			this.data.redirectURI = redirectURI;
			return this;
		}

		public Builder withAuthIssuerURI(String authIssuerURI) {
			check();
			this.data.authIssuerURI = authIssuerURI;
			return this;
		}
		public Builder withTokenEndpoint(String tokenEndpoint) {
			check();
			this.data.tokenEndpoint = tokenEndpoint;
			return this;
		}
		public Builder withDiscoveryURI(String discoveryURI) {
			check();
			this.data.discoveryURI = discoveryURI;
			return this;
		}
		public Builder withAuthEndpoint(String authorizationEndpoint) {
			check();
			this.data.authorizationEndpoint = authorizationEndpoint;
			return this;
		}
		/**
		 * The Long is unboxed into the long field, so passing null throws NullPointerException.
		 */
		public Builder withTimeout(Long timeout) {
			check();
			this.data.timeout = timeout;
			return this;
		}
		
	}
}
