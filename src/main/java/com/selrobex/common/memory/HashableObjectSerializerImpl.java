package com.selrobex.common.memory;

import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.google.common.hash.Funnel;

/**
 * A simple {@link HashableObjectSerializer} and {@link ObjectSerializer} implementation.
 */
public final class HashableObjectSerializerImpl<T> implements HashableObjectSerializer<T> {

	private final FixedSizeObjectSerializer<T> mSolutionSerializer;
	private final Funnel<T> mHasher;

    /**
     * Every serializer call goes to the wrapped serializer; only hashFunnel comes from the funnel.
     * Neither argument is null-checked.
     */
    public HashableObjectSerializerImpl(FixedSizeObjectSerializer<T> theSolutionSerializer, Funnel<T> theHasher) {
		mSolutionSerializer = theSolutionSerializer;
		mHasher = theHasher;
	}

	@Override
	public Funnel<T> hashFunnel() {
		return mHasher;
	}

	@Override
	public boolean supportsNull() {
		return mSolutionSerializer.supportsNull();
	}

	@Override
	public long size() {
		return mSolutionSerializer.size();
	}

	@Override
	public T read(LongByteBuffer theBuf) {
		return mSolutionSerializer.read(theBuf);
	}

	@Override
	public void write(T theObj, LongByteBuffer theBuf) {
		mSolutionSerializer.write(theObj, theBuf);
	}
}
