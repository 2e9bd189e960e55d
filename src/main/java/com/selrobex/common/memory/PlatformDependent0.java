package com.selrobex.common.memory;

import io.netty.util.internal.PlatformDependent;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;

/**
 * <p>The JVM's figures about direct memory.</p>
 */
final class PlatformDependent0 {

	private PlatformDependent0() {
		throw new AssertionError();
	}

	/**
	 * Return the maximum amount of direct memory the JVM allows (-XX:MaxDirectMemorySize, or its default).
	 *
	 * @return the maximum in bytes
	 */
	static long maxDirectMemory() {
		return PlatformDependent.estimateMaxDirectMemory();
	}

	/**
	 * The JVM's accounting of direct buffers.
	 */
	static final class Bits {

		/**
		 * The JVM's "direct" buffer pool, or {@code null} if it has none; looked up once.
		 */
		private static final BufferPoolMXBean DIRECT_POOL = findDirectPool();

		private Bits() {
			throw new AssertionError();
		}

		private static BufferPoolMXBean findDirectPool() {
			for (BufferPoolMXBean aPool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
				if ("direct".equals(aPool.getName())) {
					return aPool;
				}
			}
			return null;
		}

		/**
		 * Return the direct memory the JVM has reserved for direct buffers, as the "direct" buffer pool reports it.
		 *
		 * @return the reserved bytes
		 */
		static long reservedMemory() {
			return DIRECT_POOL == null ? 0L : DIRECT_POOL.getMemoryUsed();
		}
	}
}
