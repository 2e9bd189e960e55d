package com.selrobex.common.base;

/**
 * <p>A named option with a default value. Options are equal by name, so a value set under one instance is found
 * under another instance of the same name.</p>
 */
public final class Option<T> {

	private final String mName;

	private final T mDefaultValue;

	private Option(final String theName, final T theDefaultValue) {
		mName = theName;
		mDefaultValue = theDefaultValue;
	}

	public static <T> Option<T> create(final String theName, final T theDefaultValue) {
		return new Option<T>(theName, theDefaultValue);
	}

	public T getDefaultValue() {
		return mDefaultValue;
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj instanceof Option && mName.equals(((Option<?>) theObj).mName);
	}

	@Override
	public int hashCode() {
		return mName.hashCode();
	}
}
