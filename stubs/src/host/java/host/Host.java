package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.OAuth2Config;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Stand-in for the Eclipse host, which is not rebuilt here: starts the sign-in server (mock-oauth2-server
 * with stubs/mock-oauth2-config.json) and the AD file service stand-in on free local ports, then Equinox
 * with the <code>oauth2.*</code> settings, and starts the bundle's activator, named by
 * META-INF/MANIFEST.MF, on the framework's BundleContext, as Eclipse does.
 */
public class Host implements AutoCloseable {
	public final MockOAuth2Server signIn;

	public final FileService files;

	private final Framework framework;

	private final BundleActivator activator;

	public Host(Charset fileEncoding) throws Exception {
		signIn = new MockOAuth2Server(
				OAuth2Config.Companion.fromJson(Files.readString(Path.of("stubs/mock-oauth2-config.json"))));
		signIn.start();
		files = new FileService(signIn.userInfoUrl("default").toString(), fileEncoding);
		System.setProperty("ad.fileservice.url", files.url());
		framework = startFramework(Map.of("oauth2.clientID", "ad-client",
				"oauth2.clientSecret", "ad-secret",
				"oauth2.redirectURI", "http://localhost:" + freePort() + "/callback",
				"oauth2.authIssuerURI", signIn.issuerUrl("default").toString(),
				"oauth2.discoveryURI", signIn.wellKnownUrl("default").toString(),
				"oauth2.timeout", "30"));
		activator = startActivator(framework.getBundleContext());
	}

	/** Starts Equinox with the settings as framework properties. */
	public static Framework startFramework(Map<String, String> settings) throws Exception {
		Map<String, String> properties = new HashMap<>(settings);
		properties.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("equinox").toString());
		Framework framework = ServiceLoader.load(FrameworkFactory.class).findFirst().orElseThrow()
				.newFramework(properties);
		framework.start();
		return framework;
	}

	/** Starts the class that META-INF/MANIFEST.MF names as Bundle-Activator. */
	public static BundleActivator startActivator(BundleContext context) throws Exception {
		try (InputStream in = Files.newInputStream(Path.of("META-INF/MANIFEST.MF"))) {
			String name = new Manifest(in).getMainAttributes().getValue(Constants.BUNDLE_ACTIVATOR);
			BundleActivator activator = (BundleActivator) Class.forName(name).getDeclaredConstructor().newInstance();
			activator.start(context);
			return activator;
		}
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Override
	public void close() throws Exception {
		activator.stop(framework.getBundleContext());
		framework.stop();
		framework.waitForStop(10000);
		files.stop();
		signIn.shutdown();
	}
}
