package com.selrobex.common.base;

/**
 * <p>Utilities for reading system properties.</p>
 */
public final class SystemUtil {
	private SystemUtil() {
		throw new AssertionError();
	}

	/**
	 * Returns the system property as a boolean.
	 * @param theName the name of the property
	 * @param theDefault the value when the property is not set
	 * @return {@code true} if the property is "true" (ignoring case), the default if it is not set, {@code false} otherwise
	 */
	public static boolean getPropertyAsBoolean(final String theName, final boolean theDefault) {
		final String aValue = System.getProperty(theName);
		return aValue == null ? theDefault : Boolean.parseBoolean(aValue.trim());
	}
}
