package com.selrobex.common.memory;

import com.google.common.hash.Funnels;
import com.selrobex.common.memory.buffer.LongByteBuffer;

import java.nio.charset.StandardCharsets;

/**
 * Serializers a caller of the off-heap collections hands in: longs, and strings of any length.
 */
final class TestSerializers {
	static final HashableObjectSerializer<Long> LONG = new HashableObjectSerializerImpl<>(new AbstractObjectSerializer<Long>() {
		@Override
		public long size() {
			return Long.BYTES;
		}

		@Override
		protected Long _read(final LongByteBuffer theBuf) {
			return theBuf.readLong();
		}

		@Override
		protected void _write(final Long theObj, final LongByteBuffer theBuf) {
			theBuf.writeLong(theObj);
		}
	}, Funnels.longFunnel());

	/** A string as its byte count, then its UTF-8 bytes. */
	static final ObjectSerializer<String> STRING = new ObjectSerializer<String>() {
		@Override
		public String read(final LongByteBuffer theBuffer) {
			final byte[] aBytes = new byte[(int) theBuffer.readLong()];
			theBuffer.readBytes(aBytes);
			return new String(aBytes, StandardCharsets.UTF_8);
		}

		@Override
		public void write(final String theObject, final LongByteBuffer theBuffer) {
			final byte[] aBytes = theObject.getBytes(StandardCharsets.UTF_8);
			theBuffer.writeLong(aBytes.length);
			theBuffer.writeBytes(aBytes);
		}
	};

	private TestSerializers() {
	}
}
