/*
 * Null-tolerant helpers for reading Guice providers, plus a Guava Function that calls get() on a
 * provider.
 */
package com.selrobex.common.inject;

import com.google.common.base.Function;
import com.google.inject.Provider;

/**
 * <p>Utility classes for use with Providers.
 * </p>
 */
public final class Providers {

	private Providers() {
		throw new AssertionError();
	}

	public static <T> T orNull(Provider<T> theProvider) {
		return or(theProvider, null);
	}

	/**
	 * Returns the default when the provider is null or yields null, and the provider's value
	 * otherwise.
	 */
	public static <T> T or(Provider<T> theProvider, T theDefault) {
		T aValue = theDefault;

		if (theProvider != null) {
			T aProviderValue = theProvider.get();
			if (aProviderValue != null) {
				aValue = aProviderValue;
			}
		}

		return aValue;
	}

	public static <T> Function<Provider<T>, T> get() {
		return new Function<Provider<T>, T>() {

			public T apply(final Provider<T> theInput) {
				return theInput.get();
			}
		};
	}
}
