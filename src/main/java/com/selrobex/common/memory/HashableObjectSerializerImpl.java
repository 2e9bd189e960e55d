/*
 * Pairs an existing fixed-size serializer with a Guava Funnel. hashFunnel returns the stored
 * funnel, and every other method forwards unchanged to the wrapped serializer, so size, null
 * support and byte layout are exactly the wrapped serializer's.
 */
package com.selrobex.common.memory;

import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.google.common.hash.Funnel;

/**
 * A simple {@link HashableObjectSerializer} and {@link ObjectSerializer} implementation.
 */
public final class HashableObjectSerializerImpl<T> implements HashableObjectSerializer<T> {

	private final FixedSizeObjectSerializer<T> mSerializer;
	private final Funnel<T> mHashFunnel;

    public HashableObjectSerializerImpl(FixedSizeObjectSerializer<T> theSerializer, Funnel<T> theHashFunnel) {
		mSerializer = theSerializer;
		mHashFunnel = theHashFunnel;
	}

	@Override
	public Funnel<T> hashFunnel() {
		return mHashFunnel;
	}

	@Override
	public boolean supportsNull() {
		return mSerializer.supportsNull();
	}

	@Override
	public long size() {
		return mSerializer.size();
	}

	@Override
	public T read(LongByteBuffer theBuf) {
		return mSerializer.read(theBuf);
	}

	@Override
	public void write(T theObj, LongByteBuffer theBuf) {
		mSerializer.write(theObj, theBuf);
	}
}
