/*
 * Starts Equinox with no oauth2 settings and then the activator named in the manifest. The SSO
 * service must still be registered even though checkIdentity is false without settings, and
 * stopping the activator must unregister it, so Utils then returns null.
 */
package com.ibm.ad.oauth2.internal;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.ad.oauth2.Utils;

import host.Host;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.launch.Framework;

class ActivatorTest {

	@Test
	void registersTheServiceWithoutSignInSettings() throws Exception {
		Framework framework = Host.startFramework(Map.of());
		BundleActivator activator = Host.startActivator(framework.getBundleContext());
		assertNotNull(Utils.getSSOService());
		assertFalse(Utils.checkIdentity());
		activator.stop(framework.getBundleContext());
		assertNull(Utils.getSSOService());
		framework.stop();
	}
}
