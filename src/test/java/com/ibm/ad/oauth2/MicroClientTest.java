/*
 * Tests MicroClient against a MockOAuth2Server sign-in server and a local HttpServer acting as the
 * resource server. signIn() runs once before all tests. It starts both servers, starts the shared
 * client with its callback on a free port and signs it in, so every test begins with a signed-in
 * client; stop() shuts the three down at the end. The tests cover token use and refresh, the
 * callback's state check, request errors with a retry on 401, JWT claim decoding and the parsing
 * of token responses by content type.
 */
package com.ibm.ad.oauth2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ad.oauth2.model.HttpResponseConsumer;
import com.ibm.ad.oauth2.model.OAuth2Client;
import com.ibm.ad.oauth2.model.OAuth2Data;
import com.sun.net.httpserver.HttpServer;

import host.Host;

import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import no.nav.security.mock.oauth2.MockOAuth2Server;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MicroClientTest {
	static MockOAuth2Server signIn = new MockOAuth2Server();
	static HttpServer resources;
	static String redirectURI;
	static MicroClient client;

	@BeforeAll
	static void signIn() throws Exception {
		signIn.start();
		// Counts the calls to /once401 so that only the first of them fails.
		AtomicInteger calls = new AtomicInteger();
		resources = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		resources.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Since && binds tighter than ||, /missing gives 404, /401 gives 401 every time,
			// /once401 gives 401 only while getAndIncrement returns 0 (the first call), and every
			// other path gives 200.
			int status = path.equals("/missing") ? 404 : path.equals("/401") || path.equals("/once401") && calls.getAndIncrement() == 0 ? 401 : 200;
			// Echoes the request's Content-Type and body, joined by a space. A GET with neither
			// header nor body gives "null ", because getFirst returns null and string
			// concatenation writes it as "null".
			byte[] body = (exchange.getRequestHeaders().getFirst("Content-Type") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		resources.start();
		// The port is only free when asked for; MicroClient's callback server binds it later, in
		// start.
		redirectURI = "http://localhost:" + Host.freePort() + "/callback";
		client = start(signIn, redirectURI);
		client.login();
	}

	/**
	 * Builds a client that uses the given server's "default" issuer and discovery URL, with the
	 * same client ID and secret as Host passes to the plug-in.
	 */
	static MicroClient start(MockOAuth2Server server, String redirectURI) throws Exception {
		MicroClient started = new MicroClient();
		started.start(new OAuth2Data.Builder().withClientID("ad-client").withClientSecret("ad-secret")
				.withRedirectURI(redirectURI)
				.withAuthIssuerURI(server.issuerUrl("default").toString())
				.withDiscoveryURI(server.wellKnownUrl("default").toString())
				.withTimeout(10L).build());
		return started;
	}

	@AfterAll
	static void stop() {
		client.stop();
		resources.stop(0);
		signIn.shutdown();
	}

	static String get(String url) throws Exception {
		HttpResponseConsumer consumer = new HttpResponseConsumer();
		client.request(url, "GET", null, consumer);
		return consumer.getContent();
	}

	@Test
	void signsInRequestsAndRefreshes() throws Exception {
		String userInfo = signIn.userInfoUrl("default").toString();
		assertFalse(client.needAuth());
		assertTrue(get(userInfo).contains("\"sub\""));
		// After shouldRefresh the next request must still reach userinfo, and after the second
		// login it must do so again.
		client.shouldRefresh();
		assertTrue(get(userInfo).contains("\"sub\""));
		// signing in again while signed in keeps the refresh token
		client.login();
		client.shouldRefresh();
		assertTrue(get(userInfo).contains("\"sub\""));
	}

	@Test
	void callbackWithUnknownStateIsRefused() throws Exception {
		// The state "unknown" was never issued by a login, so the callback must answer 400. The
		// page is then read from getErrorStream, because getInputStream throws on a 4xx status.
		HttpURLConnection connection = (HttpURLConnection) new URL(redirectURI + "?code=x&state=unknown").openConnection();
		assertEquals(400, connection.getResponseCode());
		String page = new String(connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page.contains("You are not signed in"), page);
		assertTrue(page.contains("The sign-in could not be completed."), page);
	}

	@Test
	void requestErrors() throws Exception {
		String url = "http://localhost:" + resources.getAddress().getPort();
		IllegalStateException notSignedIn = assertThrows(IllegalStateException.class,
				() -> new MicroClient().request(url, "GET", null, new HttpResponseConsumer()));
		assertEquals("Not signed in: sign in before requesting a protected resource.", notSignedIn.getMessage());
		// The client's request turns the resource server's 404 into a FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> get(url + "/missing"));
		// a 401 refreshes the token and tries again
		assertEquals("null ", get(url + "/once401"));
		// a 401 whose refresh gets no token throws the 401's error
		MockOAuth2Server gone = new MockOAuth2Server();
		gone.start();
		MicroClient signedIn = start(gone, "http://localhost:" + Host.freePort() + "/callback");
		signedIn.login();
		// With the sign-in server down after login, the refresh that follows the 401 cannot get a
		// token.
		gone.shutdown();
		assertThrows(SecurityException.class, () -> signedIn.request(url + "/401", "GET", null, new HttpResponseConsumer()));
		signedIn.stop();
		HttpResponseConsumer consumer = new HttpResponseConsumer();
		// The echoed "application/json" shows that the client sends a string body with that
		// content type.
		client.request(url + "/echo", "POST", "{\"a\":1}", consumer);
		assertEquals("application/json {\"a\":1}", consumer.getContent());
	}

	@Test
	void tokenDecodeReadsClaims() {
		// Only the payload part is base64url-encoded; the header and signature parts are plain
		// words, and getUserFrom reads the claim without checking them. A token with no dots, or
		// with a payload that is not base64, throws IllegalStateException.
		String payload = Base64.getUrlEncoder().encodeToString("{\"email\":\"ann@example.com\"}".getBytes(StandardCharsets.UTF_8));
		assertEquals("ann@example.com", TokenDecode.getUserFrom("header." + payload + ".signature", "email"));
		assertThrows(IllegalStateException.class, () -> TokenDecode.getUserFrom("header", "email"));
		assertThrows(IllegalStateException.class, () -> TokenDecode.getUserFrom("header.%%.signature", "email"));
	}

	@Test
	void handleResponseByContentType() {
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		// A form-encoded body is parsed into a map of names to values, while a text/plain body
		// makes handleResponse throw.
		response.setEntity(new StringEntity("access_token=abc&token_type=Bearer", ContentType.APPLICATION_FORM_URLENCODED));
		assertEquals("abc", OAuth2Client.handleResponse(response).get("access_token"));
		response.setEntity(new StringEntity("access_token", ContentType.TEXT_PLAIN));
		assertThrows(RuntimeException.class, () -> OAuth2Client.handleResponse(response));
	}
}
