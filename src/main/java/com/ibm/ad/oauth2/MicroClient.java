/*
 * Runs an OAuth2 authorization-code login for a local process: start resolves endpoints,
 * optionally through provider discovery, and starts an HttpServer on the redirect URI's port with
 * a Handler at /callback. login opens the browser at the authorization endpoint and blocks until
 * that Handler delivers token data or the configured timeout passes. The id_token and
 * refresh_token are kept under tokLock, and request sends the token with each protected-resource
 * call, refreshing once after a SecurityException or a shouldRefresh() call. start must come
 * before login, because obtainToken uses the handler and data it creates; stop shuts the server
 * down so start can run again.
 */
package com.ibm.ad.oauth2;

import com.ibm.ad.oauth2.internal.Messages;
import com.ibm.ad.oauth2.model.HttpResponseConsumer;
import com.ibm.ad.oauth2.model.OAuth2Client;
import com.ibm.ad.oauth2.model.OAuth2Data;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MicroClient is an OAuth2 client which implements the
 * authorization code flow and provides and HTTPServer
 * for the callback portion of it.
 *
 */
public class MicroClient {
	public static final String COPYRIGHT ="\n\nLicensed Materials - Property of IBM\n5737-B16\n© Copyright IBM Corp. 2003, 2023.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	
	/**
	 * Package-visible so Handler logs through the same logger.
	 */
	static Logger L = LoggerFactory.getLogger(MicroClient.class);

	private OAuth2Data data = null;

	private HttpServer server;

	private String token;

	private String refresh;
	
	private Handler handler;
	
	/**
	 * Guards token and refresh; login holds it for the whole browser flow, so getToken and
	 * refreshToken on other threads block until login returns.
	 */
	Object tokLock = new Object();
		
	/**
	 * Set by shouldRefresh() or by a SecurityException; the next request then skips the first call
	 * and goes straight to a refresh, which clears the flag.
	 */
	boolean shouldRefresh=false;
	
	public void start(OAuth2Data d) throws IOException, InterruptedException {
		if (d==null) {
			throw new IllegalArgumentException("must be started with OAuth2Data");
		}
		if (server!=null) {
			throw new IllegalStateException("already started");
		}

		
		// Discovery runs before the Handler is built so that callback exchanges use the rewritten
		// endpoints.
		data = fillWithDiscovery(d);

		URI uri = URI.create(data.getRedirectURI());
		int port = uri.getPort();


		handler = new Handler(data);
		
		// Only the /callback path is registered, so the redirect URI's path must be /callback for
		// the browser redirect to reach the Handler.
		server = ServerBootstrap.bootstrap().setListenerPort(port)
				.setServerInfo("Test/1.1").setExceptionLogger(new StdErrorExceptionLogger())
				.registerHandler("/callback", handler)
				.create();
		server.start();
	}

	/**
	 * Without a discovery URI the data is returned as is; otherwise the discovered token and
	 * authorization endpoints are rebased onto the configured issuer URI, and a null discovery
	 * result throws.
	 */
	private OAuth2Data fillWithDiscovery(OAuth2Data data) {
		if (data.getDiscoveryURI() == null) {
			return data;
		}
		Map<String, String> authSrvInfo = OAuth2Client.discoverProvider(data);
		if (authSrvInfo != null) {
			String issuer = authSrvInfo.get("issuer");

			return new OAuth2Data.Builder(data)
					 .withTokenEndpoint(changeIssuer(data.getAuthIssuerURI(), 
								issuer, 
								authSrvInfo.get("token_endpoint")))
					 .withAuthEndpoint(changeIssuer(data.getAuthIssuerURI(), 
								issuer, 
								authSrvInfo.get("authorization_endpoint")))
					 .build();
		} else {
			throw new RuntimeException("could not get discovery data");
		}
	}

	public void stop() {
		if (server!=null) {
			server.shutdown(1, TimeUnit.SECONDS);
			server=null;
		}
	}

	/**
	 * Fetches url with the current id token. A SecurityException triggers one refresh and retry,
	 * while a FileNotFoundException is rethrown without refreshing. If the refresh yields no
	 * token, the original exception is thrown, or a not-authenticated error when the refresh was
	 * requested beforehand.
	 */
	public void request(String url, String method, String info, HttpResponseConsumer consumer) throws Exception {
		L.debug("requesting {} ", url );
		
		String tok = getToken();
		
		if (tok==null) {
			L.error("illegal state: not authenticated");
			throw new IllegalStateException(Messages.getString(MicroClient.class,"notAuthenticated.exception"));
		}
		Exception ex = null;
		if (!shouldRefresh) {
			try {
				OAuth2Client.getProtectedResource(url, method, info, tok, consumer);
			} catch (SecurityException se) {
				L.warn("exception getting resource", se);
				ex = se;
				shouldRefresh = true;
			} catch (FileNotFoundException fe) {
				L.warn("exception getting resource", fe);
				ex = fe;
			}
		}
		
		if (shouldRefresh || (ex!=null && ex instanceof SecurityException)) {
			tok = refreshToken();
			if (tok != null) {
				OAuth2Client.getProtectedResource(url, method, info, tok, consumer);
			} else {
				throw ex != null ? ex : new IllegalStateException(Messages.getString(MicroClient.class,"notAuthenticated.exception"));
			}
		} else if (ex!=null) {
			throw ex;
		}
	}

	String getToken() {
		String tok = null;
		synchronized (tokLock) {
			tok = token;
		}
		return tok;
	}

	/**
	 * Replaces both tokens with the provider's answer; with no refresh token the id token is
	 * cleared, so needAuth then reports true and a new login is needed.
	 */
	private String refreshToken() {
		String tok = null;	
		if (shouldRefresh) {
			shouldRefresh =  false;
			L.info("refresh token forced");
		}

		synchronized (tokLock) {
			if (refresh != null) {
				Map<String, String> td = OAuth2Client.refreshAccessToken(data, refresh);
				token = td.get("id_token");
				refresh = td.get("refresh_token");
			} else {
				token = null;
			}
			tok = token;
		}

		return tok;
	}

	/**
	 * Registers a one-shot consumer under a fresh random UUID state, opens the browser at the
	 * authorization URL, then waits on lock until the consumer notifies it or the timeout passes.
	 * The single-element timedout array lets the anonymous consumer see that the wait has ended,
	 * so a late callback adds nothing to ret. An empty result means no token arrived.
	 */
	private Map<String, String> obtainToken(OAuth2Data data) {
		Map<String, String> ret = new HashMap<>();
		String state = UUID.randomUUID().toString();
		Object lock = new Object();
		
		boolean[] timedout = new boolean[1];
		timedout[0]=false;
		
		handler.addTokenDataConsumer(state, new Consumer<Map<String,String>>() {
			
			@Override
			public void accept(Map<String, String> td) {
				if (!timedout[0]) {
					ret.putAll(td);
					synchronized (lock) {
						lock.notifyAll();
					}
				} 
			}
		}
		);

		boolean ok=false;
		
		try {
		String authEndpoint = data.getAuthorizationEndpoint();
		if (authEndpoint!=null) {
			URI uri = URI.create(authEndpoint);
			String scheme = uri.getScheme();
			String host = uri.getHost();
			int port = uri.getPort();
			String path = uri.getPath();
	
			// The URL is rebuilt from scheme, host, port and path only, so any query already on
			// the authorization endpoint is dropped before the code-flow parameters are added.
			uri = new URIBuilder().setScheme(scheme)
					.setHost(host)
					.setPort(port)
					.setPath(path).setParameter("response_type", "code")
					.setParameter("client_id", data.getClientID())
					.setParameter("redirect_uri", data.getRedirectURI())
					.setParameter("state", state)
					.setParameter("scope", data.getScope())
					.build();
							
			ok = OAuth2Client.launchBrowser(uri.toString());
			L.info("browser launched for: {}", state);
		}
		} catch (Exception e) {
			L.error("error trying to authorize", e);
			ok =  false;
		}
		if (ok) {
			// wait for the callback handler to deliver the token data
			synchronized (lock) {
				try {
					// The timeout is in seconds; for example, 60 becomes 60000 ms.
					lock.wait(data.getTimeout()*1000L);
					timedout[0]=true;
				} catch (InterruptedException e) {
					L.debug("interrupted");
				}
			}
		}

		// Removed on every path, so a callback that arrives later finds no consumer and gets a 400
		// page.
		handler.removeTokenDataConsumer(state);
		
		if (ret.size()==0) {
			L.info("timed out. will continue without authorization");
		}
		return ret;
	}
	


	public void shouldRefresh() {
		shouldRefresh = true;
	}
	
	@Deprecated
	public String getUser() throws Exception {
		L.error("do not use this method anymore; token is not parsed on client-side!");
		
		return null;
	}


	/**
	 * True before login, after logout, and after a refresh that found no refresh token.
	 */
	public synchronized boolean needAuth() {
		boolean ret = token==null;
		L.trace("needAuth={}", ret);
		return ret;
	}
	
	private String changeIssuer(String targetIssuer, String issuer, String url) {
		String changed = url;
		int idx = url.indexOf(issuer);
		if (idx!=-1) {
			changed = targetIssuer + url.substring(issuer.length());
		}
		return changed;
	}

	/**
	 * When a token is already held, only re-stores it; otherwise runs the browser flow while
	 * holding tokLock and throws if no id_token came back, leaving the stored values as they were.
	 */
	public void login() throws Exception {
		synchronized (tokLock) {
			String token = this.token;
			String refresh = this.refresh;
			
			if (token==null) {
				L.debug("starting authorization flow");
				Map<String,String> td = obtainToken(data);
				token = td.get("id_token");
				refresh = td.get("refresh_token");
			} 
			
			if (token==null) {
				throw new Exception("could not obtain authorization data");				
			}
			
			this.token = token;
			this.refresh = refresh;
		}
	
	}


	/**
	 * Clears only the id token; the refresh token is kept until the next login overwrites it.
	 */
	public void logout() {
	
		synchronized (tokLock) {
			token=null;
		}
	}
}
