/*
 * Serves the OAuth2 redirect callback: handle reads the code and state query parameters from the
 * request URI, exchanges them for token data through OAuth2Client.getAccessToken, and passes the
 * result to the consumer registered under that state value. A caller registers a consumer with
 * addTokenDataConsumer before sending the browser to the authorization endpoint and removes it
 * afterwards; the ConcurrentHashMap lets that happen while the server is handling a callback. Any
 * failure in parsing, the exchange or the consumer lookup produces a 400 page instead of the 200
 * page, and getReply builds both from localized messages.
 */
package com.ibm.ad.oauth2;

import com.ibm.ad.oauth2.internal.Messages;
import com.ibm.ad.oauth2.model.OAuth2Client;
import com.ibm.ad.oauth2.model.OAuth2Data;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

class Handler implements HttpRequestHandler {
	/**
	 * Client configuration handed unchanged to each token exchange.
	 */
	private OAuth2Data data = null;
	
	/**
	 * Keyed by the random state value sent in the authorization request; a callback whose state
	 * has no entry is answered with 400, though the token exchange has already run by then.
	 */
	public Map<String, Consumer<Map<String, String>>> consumers = new ConcurrentHashMap<>();

	public Handler(OAuth2Data data) {
		this.data = data;
	}

	/**
	 * A second registration under the same id replaces the first consumer.
	 */
	public void addTokenDataConsumer(String id, Consumer<Map<String, String>> consumer) {
			consumers.put(id, consumer);
	}
	
	public void removeTokenDataConsumer(String id) {
		consumers.remove(id);
	}

	public void handle(final HttpRequest request, final HttpResponse response, final HttpContext context)
			throws HttpException, IOException {
		MicroClient.L.debug("request: {}", request);
		Map<String,String> tokenData = new HashMap<>();
		
		boolean ok = true;
		
		
		String url = request.getRequestLine().getUri();
		String code = null;
		String state = null;
		
		try {
			// Parsing the full request URI, for example /callback?code=abc&state=123, yields
			// code=abc and state=123; a repeated parameter keeps its last value, a missing one
			// stays null, and a malformed URI marks the request failed.
			List<NameValuePair> ps =  URLEncodedUtils.parse(new URI(url), Charset.forName("UTF-8"));
			for (NameValuePair param : ps) {
				if (param.getName().equals("code")) {
					code = param.getValue();
				}
				if (param.getName().equals("state")) {
					state = param.getValue();
				}	
			}
		} catch (Exception e) {
			MicroClient.L.info("Error while handling request", e);
			ok=false;
		}
		
		MicroClient.L.debug("code={}", code);
		MicroClient.L.debug("state={}", state);


		if (ok) {
			try {
				// Code or state may still be null here; any exception from the exchange or from
				// the consumer lands in the catch below and turns the reply into a 400.
				tokenData = OAuth2Client.getAccessToken(data, code, state);
				// the state value identifies the waiting login request
				Consumer<Map<String, String>> consumer = consumers.get(state);
				if (consumer!=null) {
					consumer.accept(tokenData);
				} else {
					MicroClient.L.info("Consumer is null!");
					ok=false;
				}
			} catch (Exception e) {
				MicroClient.L.info("Error while getting token", e);
				ok=false;
			}
		}
		
		// Both branches send the same headers, including HSTS for one year (31536000 seconds), and
		// differ only in status code and message keys.
		ContentType ct = ContentType.create("text/html", "utf-8");
		if (ok) {
				response.setStatusCode(200);
				response.setHeader("Content-Type", "text/html; charset=utf-8");
				response.addHeader("Strict-Transport-Security", "max-age=31536000; includeSubDomains");
				
				response.setEntity(new StringEntity(
						getReply(Messages.getString(MicroClient.class,"authorized.title"), Messages.getString(MicroClient.class,"authorized.message"))
						, ct));
		} else {
			response.setStatusCode(400);
			response.setHeader("Content-Type", "text/html; charset=utf-8");
			response.addHeader("Strict-Transport-Security", "max-age=31536000; includeSubDomains");
			
			response.setEntity(new StringEntity(
					getReply(Messages.getString(MicroClient.class,"notauthorized.title"), Messages.getString(MicroClient.class,"notauthorized.message"))
					, ct));
		}
	}
	
	/**
	 * Concatenates title and message into fixed HTML markup, adding a help-link label read from
	 * the same message bundle, keyed against MicroClient.class.
	 */
	private String getReply(String title, String message) {
		String helpLabel = Messages.getString(MicroClient.class,"ibmhelp.address");
		
		return "<html>\n" 
				+ "    <head>\n"
				 + "<meta charset=\"UTF-8\">\n"
				+ "        <style>\n" 
				+ "            body {\n"
				+ "                overflow-y: scorll;\n" 
				+ "                padding: 0;\n"
				+ "                margin: 20;\n"
				+ "                font-family: \"roboto\";\n"
				+ "            }\n"
				+ "        </style>\n" 
				+ "    </head>\n" 
				+ "    <body>\n"
				+ "        <div style=\"background-color:#074497; height:100px; display:flex; flex-direction: column; justify-content: center;\">\n"
				+ "            <p style=\"color: white; font-size: 24;\"><b>IBM Application Discovery</b></p>\n"
				+ "        </div>\n" 
				+ "\n" 
				+ "        <br/>\n" 
				+ "        <br/>\n"
				+ "\n"
				+ "        <div align=\"center\">\n"
				+ "            <h1>\n" 
				+ "                <p style=\"font-size:48;  color:#074497\"><b>"+title+"</b></p>\n"
				+ "        </div>\n"
				+ "\n"
				+ "        <div align=\"center\">\n"
				+ "            <h1>\n" 
				+ "                <p style=\"font-size:36;  color:#074497\"><b>"+message+"</b></p>\n"
				+ "        </div>\n"
				+ "\n" + "        <div style=\"background-color:white; height:400px;\">\n"
				+ "        </div>\n"
				+ "\n"
				+ "        <a href=\"https://www.ibm.com/support/knowledgecenter/en/SSRR9Q\">\n"
				+ "            <div style=\"text-align: right;\">\n"
				+ "                <p style=\"font-size: 16; color:#074497\">"+helpLabel+"</p>\n"
				+ "                </p>\n" 
				+ "            </div>\n"
				+ "        </a>\n" 
				+ "\n"
				+ "    </body>\n"
				+ "</html>";
	}
}
