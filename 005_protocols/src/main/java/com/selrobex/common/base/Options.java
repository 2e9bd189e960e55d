package com.selrobex.common.base;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>A collection of {@link Option} values. An option that was not set reads as its default value.</p>
 */
public final class Options {

	private final Map<Option<?>, Object> mValues;

	private final boolean mModifiable;

	private Options(final Map<Option<?>, Object> theValues, final boolean theModifiable) {
		mValues = theValues;
		mModifiable = theModifiable;
	}

	/**
	 * @return a new, empty and modifiable {@link Options}
	 */
	public static Options create() {
		return new Options(new HashMap<Option<?>, Object>(), true);
	}

	/**
	 * @return a read-only view of the given options; {@link #set} and {@link #setAll} on it throw
	 * {@link UnsupportedOperationException}
	 */
	public static Options unmodifiable(final Options theOptions) {
		return new Options(theOptions.mValues, false);
	}

	public <T> Options set(final Option<T> theOption, final T theValue) {
		assertModifiable();
		mValues.put(theOption, theValue);
		return this;
	}

	public Options setAll(final Options theOptions) {
		assertModifiable();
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

	private void assertModifiable() {
		if (!mModifiable) {
			throw new UnsupportedOperationException("These options cannot be modified");
		}
	}
}
