/*
 * Tests SSOService as a calling plug-in uses it, inside a full Host: the sign-in server, the file
 * service and the bundle activator, all started once in start() and closed in stop(). The shared
 * service comes from Utils once the activator has registered it. Its listener records each event's
 * status in a CopyOnWriteArrayList, so adds made from any thread are seen. Tests that need a
 * signed-in service call login themselves instead of relying on order, and invalidatesAndSignsOut
 * clears the events before it checks their exact sequence.
 */
package com.ibm.ad.oauth2;

import static com.ibm.ad.oauth2.AuthenticationEvent.CLIENT_INVALIDATED;
import static com.ibm.ad.oauth2.AuthenticationEvent.CLIENT_VALIDATED;
import static com.ibm.ad.oauth2.AuthenticationEvent.LOGIN_FAILED;
import static com.ibm.ad.oauth2.AuthenticationEvent.LOGIN_OK;
import static com.ibm.ad.oauth2.AuthenticationEvent.LOGOUT_OK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ad.oauth2.fileservice.FileAuthUtils;
import com.ibm.ad.oauth2.fileservice.FileAuthUtils.FileExtraContentConsumer;
import com.ibm.ad.oauth2.model.HttpResponseConsumer;
import com.ibm.ad.oauth2.model.OAuth2Data;
import com.ibm.ad.oauth2.service.HTTPErrorHandler;
import com.ibm.ad.oauth2.service.SSOService;
import com.sun.net.httpserver.HttpServer;

import host.Host;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSOServiceTest {
	static Host host;
	static SSOService sso;
	static List<Integer> events = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// The file service sends text in ISO-8859-1, which readsFilesThroughTheFileService checks
		// is decoded back correctly.
		host = new Host(StandardCharsets.ISO_8859_1);
		sso = Utils.getSSOService();
		sso.addListener(event -> events.add(event.getStatus()));
	}

	@AfterAll
	static void stop() throws Exception {
		host.close();
	}

	@Test
	void signsInAndTellsTheUser() throws Exception {
		assertTrue(Utils.checkIdentity());
		sso.login();
		assertTrue(sso.isAuthenticated());
		assertEquals("ann@example.com", sso.getUser());
		assertTrue(events.contains(LOGIN_OK));
	}

	@Test
	void loginFailsWhenTheSignInServerDoesNotAnswer() throws Exception {
		// Nothing listens on this port, so discovery fails and login must report failure rather
		// than throw.
		String nobody = "http://localhost:" + Host.freePort();
		SSOServiceImpl service = new SSOServiceImpl(new OAuth2Data.Builder().withRedirectURI(nobody + "/callback")
				.withDiscoveryURI(nobody + "/.well-known/openid-configuration").build());
		List<Integer> heard = new ArrayList<>();
		service.addListener(event -> heard.add(event.getStatus()));
		service.login();
		// Exactly one event, LOGIN_FAILED, and no other.
		assertEquals(List.of(LOGIN_FAILED), heard);
		assertFalse(service.isAuthenticated());
	}

	@Test
	void readsFilesThroughTheFileService(@TempDir Path dir) throws Exception {
		sso.login();
		Path file = dir.resolve("latin1.txt");
		// Each accented letter is written as a single ISO-8859-1 byte, so the equal strings show
		// that the client decodes with the charset the file service names.
		Files.writeString(file, "crème brûlée", StandardCharsets.ISO_8859_1);
		assertEquals("crème brûlée", FileAuthUtils.getFileContent(file.toString()).getContent());
		FileExtraContentConsumer extra = (FileExtraContentConsumer) FileAuthUtils.getFileContent(file.toString(), true);
		assertEquals("crème brûlée", extra.getContent());
		assertFalse(extra.isExpanded());
		// A missing file gets a 404 from the file service, which surfaces as
		// FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> FileAuthUtils.getFileContent(dir.resolve("missing").toString()));
	}

	@Test
	void requestsWithUserAndPassword() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// Any Authorization header other than this exact Basic value gets 401.
			boolean known = "Basic YW5uOnB3".equals(exchange.getRequestHeaders().getFirst("Authorization"));
			exchange.sendResponseHeaders(known ? 200 : 401, 5);
			exchange.getResponseBody().write("hello".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.start();
		URL url = new URL("http://localhost:" + server.getAddress().getPort() + "/");
		List<Integer> errors = new ArrayList<>();
		HTTPErrorHandler handler = new HTTPErrorHandler() {
			@Override
			public void treatException(Exception e) {
				errors.add(-1);
			}

			@Override
			public void execute(int statusCode, InputStream response) {
				errors.add(statusCode);
			}
		};
		HttpResponseConsumer consumer = new HttpResponseConsumer();
		sso.request(url, "ann", "pw", consumer, handler);
		assertEquals("hello", consumer.getContent());
		sso.request(url, "ann", "wrong", new HttpResponseConsumer(), handler);
		server.stop(0);
		// Only the request with the wrong password reaches the handler, with 401; the successful
		// one adds nothing and neither calls treatException.
		assertEquals(List.of(401), errors);
	}

	@Test
	void invalidatesAndSignsOut() throws Exception {
		sso.login();
		events.clear();
		// invalidateClient(true) leaves the service signed out. The next login first revalidates
		// the client, which is why CLIENT_VALIDATED comes before LOGIN_OK in the expected list.
		sso.invalidateClient(true);
		assertFalse(sso.isAuthenticated());
		sso.login();
		assertTrue(sso.isAuthenticated());
		sso.logout();
		assertFalse(sso.isAuthenticated());
		assertEquals(List.of(CLIENT_INVALIDATED, CLIENT_VALIDATED, LOGIN_OK, LOGOUT_OK), events);
		URL userInfo = new URL(host.signIn.userInfoUrl("default").toString());
		// After logout, a request for a protected resource throws IllegalStateException instead of
		// being sent.
		assertThrows(IllegalStateException.class, () -> sso.request(userInfo, new HttpResponseConsumer()));
	}
}
