/*
 * Exercises the off-heap hash maps on boxed longs. The first test grows a map from an expected 16
 * entries to 5000, then checks put, get and remove. It then opens a second map over the same
 * address and expects it to see every change, including a clear and a later put through the first
 * map. The second test checks the linked map's iteration order after re-puts and removals. Each
 * test ends by disposing the map and checking that the pool has all its memory back.
 */
package com.selrobex.common.memory;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import org.junit.Test;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static com.selrobex.common.memory.TestSerializers.LONG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OffHeapHashMapTest {

	@Test
	public void hashMapGrowsThroughRehashAndIsSeenAgainByItsAddress() {
		final MemoryPool aPool = MemoryPools.bounded(16 << 20);
		final HashFunction aHash = Hashing.murmur3_128();
		// An expected size of 16 against 5000 puts forces the map to grow many times, so every
		// lookup below runs after rehashing.
		final OffHeapHashMap<Long, Long> aMap = OffHeapHashMap.create(aPool, aHash, LONG, LONG, 16);
		assertTrue(aMap.isEmpty());
		for (long i = 1; i <= 5000; i++) {
			assertNull(aMap.put(i, -i));
		}
		assertEquals(5000, aMap.size());
		assertEquals(Long.valueOf(-4321L), aMap.get(4321L));
		// A put on an existing key returns the old value, -7, and replaces it with 70.
		assertEquals(Long.valueOf(-7L), aMap.put(7L, 70L));
		assertEquals(Long.valueOf(70L), aMap.get(7L));
		assertEquals(Long.valueOf(-8L), aMap.remove(8L));
		assertNull(aMap.remove(8L));
		assertFalse(aMap.containsKey(8L));
		assertTrue(aMap.containsKey(9L));
		assertEquals(4999, aMap.size());

		// The view is built only from the pool, the address, the same hash function and the same
		// serializers. Everything it reads must therefore come from the off-heap memory the map
		// wrote.
		final OffHeapMap<Long, Long> aView = OffHeapHashMap.view(aPool, aMap.address(), aHash, LONG, LONG);
		assertEquals(4999, aView.size());
		assertEquals(Long.valueOf(70L), aView.get(7L));
		final Set<Long> aKeys = new HashSet<>();
		long aValueSum = 0;
		for (Map.Entry<Long, Long> aEntry : aView.entries()) {
			assertTrue(aKeys.add(aEntry.getKey()));
			aValueSum += aEntry.getValue();
		}
		assertEquals(4999, aKeys.size());
		assertFalse(aKeys.contains(8L));
		// The values -1 to -5000 sum to -5000 * 5001 / 2 = -12502500. Removing key 8 adds back 8,
		// and changing key 7 from -7 to 70 adds 7 + 70.
		assertEquals(-5000L * 5001 / 2 + 8 + 7 + 70, aValueSum);
		assertEquals(4999, Iterables.size(aView.keys()));
		assertEquals(4999, Iterables.size(aView.values()));

		aMap.clear();
		// A clear through the map shows up in the view at once, and so does a later put, since
		// both read the same memory.
		assertEquals(0, aView.size());
		assertNull(aMap.get(1L));
		assertEquals(0, Iterables.size(aMap.entries()));
		aMap.put(1L, 2L);
		assertEquals(Long.valueOf(2L), aView.get(1L));
		aMap.dispose();
		assertEquals(aPool.size(), aPool.memLeft());
		aPool.close();
	}

	@Test
	public void linkedHashMapIteratesInInsertionOrder() {
		final MemoryPool aPool = MemoryPools.bounded(1 << 20);
		final OffHeapLinkedHashMap<Long, Long> aMap = OffHeap.create(aPool).newLinkedHashMap(LONG, LONG);
		for (long aKey : new long[] { 30, 10, 20, 40 }) {
			aMap.put(aKey, aKey + 1);
		}
		// Re-putting 10 changes only its value, so 10 keeps its second place. Key 20 is removed
		// and put again, so it moves to the end.
		aMap.put(10L, 100L);
		aMap.remove(20L);
		aMap.put(20L, 21L);
		assertEquals(ImmutableList.of(30L, 10L, 40L, 20L), ImmutableList.copyOf(aMap.keys()));
		assertEquals(ImmutableList.of(31L, 100L, 41L, 21L), ImmutableList.copyOf(aMap.values()));
		final Map.Entry<Long, Long> aFirst = aMap.entries().iterator().next();
		assertEquals(30L, (long) aFirst.getKey());
		assertEquals(31L, (long) aFirst.getValue());
		assertEquals(4, aMap.size());
		assertTrue(aMap.containsKey(40L));

		aMap.clear();
		assertTrue(aMap.isEmpty());
		assertEquals(0, Iterables.size(aMap.keys()));
		aMap.dispose();
		assertEquals(aPool.size(), aPool.memLeft());
		aPool.close();
	}
}
