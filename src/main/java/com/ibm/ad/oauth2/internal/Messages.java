/*
 * Resolves localized message strings by delegating to ExternalizeMessages with a builder that
 * loads resource bundles from a bundle path. The class is static only; the two getString forms
 * differ only in passing format arguments or null.
 */
package com.ibm.ad.oauth2.internal;

import com.ez.mu.utils.ExternalizeMessages;

import java.util.ResourceBundle;

public class Messages extends ExternalizeMessages {
	
	public static final String COPYRIGHT = "\n\nLicensed Materials - Property of Example Corp.\n5737-B16\n© Copyright Example Corp. 2003, 2019.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";

	/**
	 * ResourceBundle.getBundle is called with the default locale and the class loader of this
	 * anonymous class.
	 */
	static ResourceBundleBuilder builder = new ResourceBundleBuilder() {
		@Override
		public ResourceBundle getBundle(String bundlePath) {
			return ResourceBundle.getBundle(bundlePath);
		}
	};
	
	
	private Messages() {
	}

	public static String getString(@SuppressWarnings("rawtypes") Class resourceClass, String key) {
		return ExternalizeMessages.getString( resourceClass, key, null, builder);
	}

	/**
	 * The one-argument form above passes null here, so the key's text is formatted without
	 * arguments.
	 */
	public static String getString(@SuppressWarnings("rawtypes") Class resourceClass, String key, Object[] messageArguments) {
		return ExternalizeMessages.getString( resourceClass, key, messageArguments, builder);
	}
}
