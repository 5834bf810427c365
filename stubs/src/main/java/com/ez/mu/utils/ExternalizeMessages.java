package com.ez.mu.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the maker's ExternalizeMessages library class: reads a key from the bundle
 * <code>&lt;package of resourceClass&gt;.messages</code> through the given builder, formats it
 * with MessageFormat when there are arguments, and answers <code>!key!</code> when it is missing.
 */
public class ExternalizeMessages {

	/**
	 * Loads the resource bundle of a bundle path, in the caller's class loader.
	 */
	public interface ResourceBundleBuilder {
		ResourceBundle getBundle(String bundlePath);
	}

	public static String getString(Class<?> resourceClass, String key, Object[] messageArguments,
			ResourceBundleBuilder builder) {
		try {
			String text = builder.getBundle(resourceClass.getPackageName() + ".messages").getString(key);
			return messageArguments == null ? text : MessageFormat.format(text, messageArguments);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
