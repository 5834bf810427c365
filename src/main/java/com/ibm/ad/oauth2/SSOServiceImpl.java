/*
 * Signs in over OAuth2 through a lazily created MicroClient built from the bundle's OAuth2Data,
 * and reports each step to registered listeners as AuthenticationEvent codes. The client field is
 * the shared state. Login, invalidateClient and stop change it under the instance lock, while the
 * other methods read the volatile field once into a local. A second request path skips the client
 * and sends HTTP Basic credentials directly.
 */
package com.ibm.ad.oauth2;

import com.ibm.ad.oauth2.internal.Messages;
import com.ibm.ad.oauth2.model.HttpResponseConsumer;
import com.ibm.ad.oauth2.model.OAuth2Data;
import com.ibm.ad.oauth2.service.HTTPErrorHandler;
import com.ibm.ad.oauth2.service.SSOService;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SSOService of the oauth2.core bundle: signs in through a MicroClient,
 * started with the bundle's settings on first use, and tells its listeners.
 */
public class SSOServiceImpl implements SSOService {
	private static final Logger L = LoggerFactory.getLogger(SSOServiceImpl.class);

	private final OAuth2Data data;

	/**
	 * Copy-on-write, so fire walks a snapshot with no lock while addListener runs on another
	 * thread; a listener added during a fire is not called for that event.
	 */
	private final List<AuthenticationStatusListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Null until the first login or a proactive invalidate starts one, and null again after stop;
	 * volatile so the unsynchronized readers see the latest client.
	 */
	private volatile MicroClient client;

	public SSOServiceImpl(OAuth2Data data) {
		this.data = data;
	}

	@Override
	public synchronized void login() {
		try {
			// A failed start leaves the field null, so the next login tries to start again.
			if (client == null) {
				startClient();
			}
			client.login();
			// Listeners run while the lock is held, and an exception thrown by one here is caught
			// below and turns into LOGIN_FAILED.
			fire(AuthenticationEvent.LOGIN_OK);
		} catch (Exception e) {
			L.error("login failed", e);
			fire(AuthenticationEvent.LOGIN_FAILED);
		}
	}

	private void startClient() throws IOException, InterruptedException {
		MicroClient c = new MicroClient();
		c.start(data);
		// Assigned only after start returns, so readers never see a client whose start threw;
		// CLIENT_VALIDATED fires before any login on it.
		client = c;
		fire(AuthenticationEvent.CLIENT_VALIDATED);
	}

	@Override
	public boolean isAuthenticated() {
		// Read once into a local so that a concurrent stop nulling the field cannot land between
		// the null check and the call.
		MicroClient c = client;
		return c != null && !c.needAuth();
	}

	@Override
	public String getUser() {
		MicroClient c = client;
		String token = c == null ? null : c.getToken();
		return token == null ? null : TokenDecode.getUserFrom(token);
	}

	@Override
	public void request(URL url, HttpResponseConsumer consumer) throws Exception {
		MicroClient c = client;
		if (c == null) {
			// No client has been started yet, or stop or invalidateClient has dropped it.
			throw new IllegalStateException(Messages.getString(MicroClient.class, "notAuthenticated.exception"));
		}
		c.request(url.toString(), "GET", null, consumer);
	}

	@Override
	public void request(URL url, String userName, String password, HttpResponseConsumer consumer,
			HTTPErrorHandler handler) throws Exception {
		// toURI throws URISyntaxException before any request is sent, and that reaches the caller,
		// not the handler.
		HttpGet get = new HttpGet(url.toURI());
		// For example, user a and password b give a:b, which Base64-encodes to YTpi in the header.
		String credentials = userName + ":" + password;
		get.addHeader("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		try (CloseableHttpClient http = HttpClientBuilder.create().build();
				CloseableHttpResponse response = http.execute(get)) {
			int code = response.getStatusLine().getStatusCode();
			// Only 200 reaches the consumer; any other code, other 2xx included, goes to the
			// handler with the raw body stream.
			if (code == 200) {
				consumer.setHttpCode(code);
				consumer.accept(EntityUtils.toString(response.getEntity()));
			} else {
				handler.execute(code, response.getEntity().getContent());
			}
		} catch (IOException e) {
			handler.treatException(e);
		}
	}

	@Override
	public void logout() {
		MicroClient c = client;
		if (c != null) {
			c.logout();
		}
		// Fired even when no client exists, and the client object is kept rather than dropped.
		fire(AuthenticationEvent.LOGOUT_OK);
	}

	@Override
	public void addListener(AuthenticationStatusListener listener) {
		listeners.add(listener);
	}

	@Override
	public synchronized void invalidateClient(boolean proactively) {
		// The current client is stopped and dropped first, so listeners get CLIENT_INVALIDATED
		// with no client in place.
		stop();
		fire(AuthenticationEvent.CLIENT_INVALIDATED);
		if (proactively) {
			try {
				// On failure the error is only logged, and the field stays null until the next
				// login.
				startClient();
			} catch (Exception e) {
				L.error("could not start a new client", e);
			}
		}
	}

	@Override
	public boolean isAuthEnabled() {
		// Sign-in counts as configured when either URI is given; other fields, such as the client
		// ID, are not checked.
		return data.getDiscoveryURI() != null || data.getAuthorizationEndpoint() != null;
	}

	/**
	 * Stops the client and drops it, with its token and callback server.
	 */
	public synchronized void stop() {
		if (client != null) {
			client.stop();
			client = null;
		}
	}

	private void fire(int status) {
		AuthenticationEvent event = new AuthenticationEvent(status);
		for (AuthenticationStatusListener listener : listeners) {
			listener.onEvent(event);
		}
	}
}
