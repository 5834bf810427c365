package org.eclipse.ui;

import java.net.URL;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Eclipse workbench's PlatformUI, which is not rebuilt here. Its external browser does
 * what the user's browser does with a URL: on its own thread, GET it and follow the redirects, so that
 * the sign-in server's answer reaches the plug-in's callback.
 */
public final class PlatformUI {
	private static final Logger L = LoggerFactory.getLogger(PlatformUI.class);

	private PlatformUI() {
	}

	public static IWorkbench getWorkbench() {
		return () -> () -> url -> new Thread(() -> browse(url), "browser").start();
	}

	private static void browse(URL url) {
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(new HttpGet(url.toURI()))) {
			L.info("browser: {}", response.getStatusLine());
			EntityUtils.consume(response.getEntity());
		} catch (Exception e) {
			L.error("browser could not open {}", url, e);
		}
	}
}
