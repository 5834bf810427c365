package com.ez.internal.utils;

import java.util.ServiceLoader;

/**
 * Stand-in for the maker's ServiceUtils library class: finds the first provider of a
 * service type with java.util.ServiceLoader.
 */
public class ServiceUtils {

	public static <T> T getService(Class<T> type) {
		return ServiceLoader.load(type).findFirst().orElse(null);
	}
}
