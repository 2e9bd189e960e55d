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

		private Bits() {
			throw new AssertionError();
		}

		/**
		 * Return the direct memory the JVM has reserved for direct buffers, as the "direct" buffer pool reports it.
		 *
		 * @return the reserved bytes
		 */
		static long reservedMemory() {
			for (BufferPoolMXBean aPool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
				if ("direct".equals(aPool.getName())) {
					return aPool.getMemoryUsed();
				}
			}
			return 0L;
		}
	}
}
