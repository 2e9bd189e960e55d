/*
 * Holds a value that Guice injects into the field only when a binding exists, with null treated as
 * absent; equality and hash follow the held value.
 */
package com.selrobex.common.inject;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.inject.Inject;

public final class OptionalConstructorParam<T> implements Supplier<T> {

	@Inject(optional = true)
	private T value;

	/**
	 * Used by Guice, which fills the field after construction.
	 */
	@Inject
	public OptionalConstructorParam() {
	}

	public OptionalConstructorParam(T theValue) {
		value = theValue;
	}
	
	@Override
	public T get() {
		return value;
	}
	
	public T or(T theDefault) {
		return value == null ? theDefault : value;
	}

	/**
	 * The supplier is always called, even when a value is present.
	 */
	public T or(Supplier<? extends T> theDefault) {
		return or(theDefault.get());
	}
	
	public T orNull() {
		return or((T) null);
	}

	public Optional<T> asOptional() {
		return Optional.fromNullable(value);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof OptionalConstructorParam && Objects.equal(value, ((OptionalConstructorParam<?>) o).value);
	}

	@Override
	public int hashCode() {
		// An absent value gives 0, consistent with equals treating two nulls as equal.
		return value == null ? 0 : value.hashCode();
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("value", value).toString();
	}
	
	public boolean isPresent() {
		return value != null;
	}
	
	public static <T> OptionalConstructorParam<T> create(T theValue) {
		return new OptionalConstructorParam<T>(theValue);
	}
}
