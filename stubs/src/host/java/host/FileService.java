package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.json.Json;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Stand-in for the AD server's file service: serves the files of this machine, read as written in the
 * encoding it is given, at <code>/content?q=path</code> (the text) and <code>/extra?q=path</code> (JSON:
 * readable, base64 data, encoding, expanded); 404 for a missing file, 401 unless the sign-in server's
 * userinfo endpoint accepts the request's bearer token.
 */
public class FileService {
	private final HttpServer server;

	private final String userInfoURL;

	private final Charset encoding;

	public FileService(String userInfoURL, Charset encoding) throws IOException {
		this.userInfoURL = userInfoURL;
		this.encoding = encoding;
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/content", exchange -> answer(exchange, false));
		server.createContext("/extra", exchange -> answer(exchange, true));
		server.start();
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange, boolean extra) throws IOException {
		Path file = Path.of(URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring(2), StandardCharsets.UTF_8));
		byte[] body = new byte[0];
		int status = 200;
		if (!signedIn(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
		} else if (!Files.isRegularFile(file)) {
			status = 404;
		} else if (extra) {
			body = Json.createObjectBuilder().add("readable", true)
					.add("data", Base64.getEncoder().encodeToString(Files.readAllBytes(file)))
					.add("encoding", encoding.name()).add("expanded", false)
					.build().toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		} else {
			body = Files.readAllBytes(file);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=" + encoding.name());
		}
		exchange.sendResponseHeaders(status, 0);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private boolean signedIn(String authorization) throws IOException {
		if (authorization == null) {
			return false;
		}
		HttpGet get = new HttpGet(userInfoURL);
		get.addHeader("Authorization", authorization);
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(get)) {
			return response.getStatusLine().getStatusCode() == 200;
		}
	}
}
