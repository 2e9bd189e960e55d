/*
 * Checks the static helpers for off-heap object arrays against plain Java. Sorting is compared
 * with Arrays.sort, and copying, binary search and range copy are tried on a small sorted array.
 * Every array is disposed before the last assertion. That assertion expects the bounded pool to
 * have all its bytes back, so a leak in any helper fails the test.
 */
package com.selrobex.common.memory;

import org.junit.Test;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import static com.selrobex.common.memory.TestSerializers.LONG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class OffHeapArraysTest {

	/**
	 * One binarySearch call below passes null instead of this comparator, and its assertion
	 * expects the same answer this natural order would give.
	 */
	private static final Comparator<Long> ORDER = Comparator.naturalOrder();

	@Test
	public void sortSearchAndCopy() {
		final MemoryPool aPool = MemoryPools.bounded(1 << 20);
		final OffHeap aOffHeap = OffHeap.create(aPool);

		// random values with repeats, long enough for the merge path
		final long[] aExpected = new Random(7).longs(300, 0, 100).toArray();
		final OffHeapObjectArray<Long> aArray = aOffHeap.newObjectArray(LONG, aExpected.length);
		for (int i = 0; i < aExpected.length; i++) {
			aArray.set(i, aExpected[i]);
		}
		// Both copies are sorted the same way, so the loop can compare them slot by slot. With 300
		// values drawn from 0 to 99, duplicates are certain, and the order of equal values cannot
		// differ because they are equal longs.
		OffHeapArrays.sort(aArray, ORDER);
		Arrays.sort(aExpected);
		for (int i = 0; i < aExpected.length; i++) {
			assertEquals(aExpected[i], (long) aArray.get(i));
		}

		// 10, 20, 30, 40 in a copy twice as long
		final OffHeapObjectArray<Long> aSmall = aOffHeap.newObjectArray(LONG, 4);
		for (int i = 0; i < 4; i++) {
			aSmall.set(i, 10L * (i + 1));
		}
		// The copy has a length of 8 but a size of 4, because size counts only the slots that have
		// been set. Slots 4 to 7 read back as null.
		final OffHeapObjectArray<Long> aCopy = OffHeapArrays.copyOf(aSmall, 8);
		assertEquals(8, aCopy.length());
		assertEquals(4, aCopy.size());
		assertEquals(Long.valueOf(40L), aCopy.get(3));
		assertNull(aCopy.get(4));

		assertEquals(2, OffHeapArrays.binarySearch(aSmall, 30L, 0, 4, ORDER));
		// A miss reports -(insertion point) - 1. The value 25 would go at index 2, so the result
		// is -2 - 1 = -3.
		assertEquals(-3, OffHeapArrays.binarySearch(aSmall, 25L, 0, 4, null));
		assertEquals(1, OffHeapArrays.search(aSmall, 20L, ORDER));
		// For a value that isn't present, searchAfter gives the index of the nearest greater
		// element and searchBefore the nearest smaller. For 25 these are 30 at index 2 and 20 at
		// index 1.
		assertEquals(2, OffHeapArrays.searchAfter(aSmall, 25L, ORDER));
		assertEquals(1, OffHeapArrays.searchBefore(aSmall, 25L, ORDER));
		// Past either end the results stop at the bounds. Nothing lies below 5, yet index 0 is
		// expected, and nothing lies above 50, which gives 4, the size.
		assertEquals(0, OffHeapArrays.searchBefore(aSmall, 5L, ORDER));
		assertEquals(4, OffHeapArrays.searchAfter(aSmall, 50L, ORDER));

		// 20, 30 into slots 5 and 6 of the copy
		OffHeapArrays.arraycopy(aSmall, 1, aCopy, 5, 2);
		// The size grows from 4 to 6 because two more slots are now set, even though slot 4
		// between them is still empty.
		assertEquals(6, aCopy.size());
		assertEquals(Long.valueOf(20L), aCopy.get(5));
		assertEquals(Long.valueOf(30L), aCopy.get(6));
		assertNull(aCopy.get(7));

		aArray.dispose();
		aSmall.dispose();
		aCopy.dispose();
		assertEquals(aPool.size(), aPool.memLeft());
		aPool.close();
	}
}
