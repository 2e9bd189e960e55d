/*
 * Checks that long and object arrays opened again from their address see the same length and
 * contents as the arrays that wrote them. It then checks that disposing both returns all of the
 * pool's memory.
 */
package com.selrobex.common.memory;

import org.junit.Test;

import static com.selrobex.common.memory.TestSerializers.LONG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class OffHeapTest {

	@Test
	public void arraysAreFoundAgainByTheirAddress() {
		final MemoryPool aPool = MemoryPools.bounded(1 << 16);
		final OffHeap aOffHeap = OffHeap.create(aPool);

		final OffHeapLongArray aLongs = aOffHeap.newLongArray(5);
		aLongs.set(0, -7L);
		aLongs.set(4, Long.MAX_VALUE);
		final OffHeapLongArray aLongView = aOffHeap.getLongArray(aLongs.address());
		assertEquals(5, aLongView.length());
		assertEquals(-7L, aLongView.get(0));
		// Slot 2 was never set and reads 0, so a new long array starts zeroed.
		assertEquals(0L, aLongView.get(2));
		assertEquals(Long.MAX_VALUE, aLongView.get(4));

		final OffHeapObjectArray<Long> aObjects = aOffHeap.newObjectArray(LONG, 10);
		aObjects.set(3, 0L);
		aObjects.set(9, 42L);
		final OffHeapObjectArray<Long> aObjectView = aOffHeap.getObjectArray(LONG, aObjects.address());
		assertEquals(10, aObjectView.length());
		// Size 2 counts the set slots, 3 and 9. The 0 in slot 3 still counts, while the unset slot
		// 4 reads null rather than 0.
		assertEquals(2, aObjectView.size());
		assertEquals(Long.valueOf(0L), aObjectView.get(3));
		assertNull(aObjectView.get(4));
		assertEquals(Long.valueOf(42L), aObjectView.get(9));

		aLongs.dispose();
		aObjects.dispose();
		assertEquals(aPool.size(), aPool.memLeft());
		aPool.close();
	}
}
