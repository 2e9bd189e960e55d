/*
 * Checks the off-heap hash set from an expected size of 1 through adds, removes and a view opened
 * at its address. A second test checks that the linked set keeps insertion order. Both tests end
 * by disposing the set and requiring the pool to have all its memory back.
 */
package com.selrobex.common.memory;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import org.junit.Test;

import static com.selrobex.common.memory.TestSerializers.LONG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OffHeapHashSetTest {

	@Test
	public void hashSetAddsRemovesAndIsSeenAgainByItsAddress() {
		final MemoryPool aPool = MemoryPools.bounded(1 << 20);
		// an expected size of 1 still gives the set a bucket to grow from
		final OffHeapHashSet<Long> aSet = OffHeapHashSet.create(aPool, LONG, 1);
		for (long i = 0; i < 100; i++) {
			// The first 50 rounds add 0 to 49 and each returns true. The next 50 rounds add the
			// same values again and each returns false.
			assertEquals(i < 50, aSet.add(i % 50));
		}
		for (long i = 0; i < 49; i++) {
			assertTrue(aSet.remove(i));
			assertFalse(aSet.remove(i));
		}
		// Both values are new at this point, since 0 to 48 were removed and only 49 is left.
		assertTrue(aSet.addAll(ImmutableList.of(7L, 77L)));
		assertTrue(aSet.remove(7L));
		assertEquals(ImmutableSet.of(49L, 77L), ImmutableSet.copyOf(aSet));

		final OffHeapHashSet<Long> aView = OffHeapHashSet.view(aPool, aSet.address(), LONG);
		assertTrue(aView.contains(77L));
		assertFalse(aView.contains(7L));
		assertEquals(2, aView.size());
		// Clearing through the view empties the set itself, because both share one address.
		aView.clear();
		assertTrue(aSet.isEmpty());
		aSet.dispose();
		assertEquals(aPool.size(), aPool.memLeft());
		aPool.close();
	}

	@Test
	public void linkedHashSetIteratesInInsertionOrder() {
		final MemoryPool aPool = MemoryPools.bounded(1 << 20);
		final OffHeapLinkedHashSet<Long> aSet = OffHeap.create(aPool).newLinkedHashSet(LONG);
		// The second 3 is a duplicate, so 3 stays in its first place.
		for (long aValue : new long[] { 5, 3, 9, 3, 1 }) {
			aSet.add(aValue);
		}
		assertTrue(aSet.remove(9L));
		// Removing 9 and adding it again puts it at the end, giving 5, 3, 1, 9.
		aSet.add(9L);
		assertTrue(aSet.contains(1L));
		assertEquals(ImmutableList.of(5L, 3L, 1L, 9L), ImmutableList.copyOf(aSet));
		aSet.dispose();
		assertEquals(aPool.size(), aPool.memLeft());
		aPool.close();
	}
}
