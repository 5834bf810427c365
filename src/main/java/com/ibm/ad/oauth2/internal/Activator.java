/*
 * Builds the single SSOServiceImpl when the bundle starts, from framework properties read once,
 * and registers it as SSOService. Stopping the bundle unregisters it and stops its client.
 */
package com.ibm.ad.oauth2.internal;

import com.ibm.ad.oauth2.SSOServiceImpl;
import com.ibm.ad.oauth2.model.OAuth2Data;
import com.ibm.ad.oauth2.service.SSOService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The activator of the oauth2.core bundle: keeps the bundle context and registers the
 * SSOService built from the framework properties <code>oauth2.*</code>.
 */
public class Activator implements BundleActivator {
	private static final Logger L = LoggerFactory.getLogger(Activator.class);

	/**
	 * Static so other classes of the bundle can reach the context through getContext; null before
	 * start and after stop.
	 */
	private static BundleContext context;

	private SSOServiceImpl service;

	private ServiceRegistration<SSOService> registration;

	public static BundleContext getContext() {
		return context;
	}

	@Override
	public void start(BundleContext ctx) throws Exception {
		context = ctx;
		// Read separately because it needs a default: absent gives 60, and a non-numeric value
		// makes Long.valueOf throw, failing bundle start before anything is registered.
		String timeout = ctx.getProperty("oauth2.timeout");
		// Unset properties come back as null and are handed to the builder as they are.
		OAuth2Data data = new OAuth2Data.Builder()
				.withClientID(ctx.getProperty("oauth2.clientID"))
				.withClientSecret(ctx.getProperty("oauth2.clientSecret"))
				.withRedirectURI(ctx.getProperty("oauth2.redirectURI"))
				.withAuthIssuerURI(ctx.getProperty("oauth2.authIssuerURI"))
				.withDiscoveryURI(ctx.getProperty("oauth2.discoveryURI"))
				.withTokenEndpoint(ctx.getProperty("oauth2.tokenEndpoint"))
				.withAuthEndpoint(ctx.getProperty("oauth2.authEndpoint"))
				.withTimeout(timeout == null ? 60L : Long.valueOf(timeout))
				.build();
		service = new SSOServiceImpl(data);
		registration = ctx.registerService(SSOService.class, service, null);
		L.info("SSOService registered; sign-in enabled: {}", service.isAuthEnabled());
	}

	@Override
	public void stop(BundleContext ctx) throws Exception {
		// Unregistered before the client is stopped, so new lookups no longer find the service
		// while it shuts down.
		registration.unregister();
		service.stop();
		context = null;
	}
}
