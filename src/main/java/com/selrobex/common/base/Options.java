package com.selrobex.common.base;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>A collection of {@link Option} values. An option that was not set reads as its default value.</p>
 */
public final class Options {

	private final Map<Option<?>, Object> mValues;

	private Options(final Map<Option<?>, Object> theValues) {
		mValues = theValues;
	}

	/**
	 * @return a new, empty and modifiable {@link Options}
	 */
	public static Options create() {
		return new Options(new HashMap<Option<?>, Object>());
	}

	/**
	 * @return a read-only view of the given options; {@link #set} and {@link #setAll} on it throw
	 * {@link UnsupportedOperationException}
	 */
	public static Options unmodifiable(final Options theOptions) {
		return new Options(Collections.unmodifiableMap(theOptions.mValues));
	}

	public <T> Options set(final Option<T> theOption, final T theValue) {
		mValues.put(theOption, theValue);
		return this;
	}

	public Options setAll(final Options theOptions) {
		mValues.putAll(theOptions.mValues);
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(final Option<T> theOption) {
		return mValues.containsKey(theOption) ? (T) mValues.get(theOption) : theOption.getDefaultValue();
	}

	public boolean is(final Option<Boolean> theOption) {
		return Boolean.TRUE.equals(get(theOption));
	}
}
