package com.selrobex.common.io;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

/**
 * <p>Utilities for memory-mapped buffers.</p>
 */
public final class MMapUtil {

	private MMapUtil() {
		throw new AssertionError();
	}

	/**
	 * Releases the mapping at once instead of when the buffer is collected. The buffer, and every
	 * view of it, must not be used afterwards.
	 */
	public static void unmap(MappedByteBuffer theBuffer) {
		try {
			Class<?> aUnsafeClass = Class.forName("sun.misc.Unsafe");
			Field aField = aUnsafeClass.getDeclaredField("theUnsafe");
			aField.setAccessible(true);
			Method aInvokeCleaner = aUnsafeClass.getMethod("invokeCleaner", ByteBuffer.class);
			aInvokeCleaner.invoke(aField.get(null), theBuffer);
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot unmap buffer", e);
		}
	}
}
