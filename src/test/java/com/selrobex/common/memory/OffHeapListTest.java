/*
 * Checks the off-heap lists. The array list is grown from several expected sizes and then updated
 * and removed from. A full object array is removed from, and so is a flyweight list. A linked list
 * of strings, sized by a caller's function, is checked through in-place and relocating updates,
 * removals at both ends, a view at its address and a clear. Disposed lists must return all of the
 * pool's memory.
 */
package com.selrobex.common.memory;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import org.junit.Test;

import static com.selrobex.common.memory.TestSerializers.LONG;
import static com.selrobex.common.memory.TestSerializers.STRING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OffHeapListTest {

	@Test
	public void arrayListGrowsPastItsFirstCapacity() {
		final MemoryPool aPool = MemoryPools.bounded(1 << 16);
		// Each expected size is well below the 40 elements added, so every list has to grow past
		// its first capacity.
		for (long aExpectedSize : new long[] { 0, 1, 16 }) {
			final OffHeapArrayList<Long> aList = OffHeapArrayList.create(aPool, LONG, aExpectedSize);
			for (long i = 0; i < 40; i++) {
				assertTrue(aList.add(i * 10));
			}
			assertEquals(40, aList.size());
			assertEquals(Long.valueOf(390L), aList.get(39));

			aList.set(0, 5L);
			// The int argument picks remove(int) and takes index 1, which holds the value 10. On
			// the next line, the boxed argument picks remove(Object) and takes the value 390.
			aList.remove(1);
			assertTrue(aList.remove(Long.valueOf(390L)));
			assertFalse(aList.contains(10L));
			assertTrue(aList.contains(20L));
			assertEquals(38, aList.size());
			assertEquals(Long.valueOf(5L), aList.get(0));
			assertEquals(Long.valueOf(20L), aList.get(1));

			// the updated element is removed and added again, at the end
			assertEquals(Long.valueOf(21L), aList.updateFirst(theValue -> theValue == 20L, theValue -> theValue + 1));
			// No element is negative, so nothing matches and updateFirst returns null.
			assertNull(aList.updateFirst(theValue -> theValue < 0, theValue -> theValue));
			// Once 20 is taken out, 30 moves into index 1, and 21 sits at 37, the last index of
			// the 38 elements.
			assertEquals(Long.valueOf(30L), aList.get(1));
			assertEquals(Long.valueOf(21L), aList.get(37));

			final long aSum = Lists.newArrayList(aList).stream().mapToLong(Long::longValue).sum();
			// The values 0 to 390 in steps of 10 sum to 7800. Replacing 0 with 5 adds 5, removing
			// 10 and 390 subtracts both, and turning 20 into 21 adds 1.
			assertEquals(7800 + 5 - 10 - 390 + 1, aSum);
			// Each list is disposed inside the loop, so the pool check after it covers all three
			// lists.
			aList.dispose();
		}
		assertEquals(aPool.size(), aPool.memLeft());
		aPool.close();
	}

	@Test
	public void removalLeavesNothingPastTheEnd() {
		final MemoryPool aPool = MemoryPools.bounded(1 << 16);
		// removing the first element of a full array moves the last one down and unsets its slot
		final OffHeapObjectArray<Long> aArray = OffHeapObjectArray.create(aPool, LONG, 3);
		for (long i = 0; i < 3; i++) {
			aArray.set(i, i);
		}
		aArray.remove(0);
		assertEquals(2, aArray.size());
		assertEquals(Long.valueOf(2L), aArray.get(1));
		assertNull(aArray.get(2));
		aArray.dispose();

		// an expected size of 1 gives one slot to grow from
		final FlyweightOffHeapObjectList<Long> aList = FlyweightOffHeapObjectList.view(aPool, LONG, FlyweightOffHeapObjectList.create(aPool, LONG, 1));
		aList.add(1L);
		aList.add(2L);
		// The second remove of 2 returns false, which shows the first one took the only copy.
		assertTrue(aList.remove(Long.valueOf(2L)));
		assertFalse(aList.remove(Long.valueOf(2L)));
		assertEquals(ImmutableList.of(1L), ImmutableList.copyOf(aList));
		aPool.close();
	}

	@Test
	public void linkedListKeepsItsChainThroughUpdatesAndRemovals() {
		final MemoryPool aPool = MemoryPools.bounded(1 << 16);
		// Each string is sized as 8 bytes plus its length. This matches STRING's long byte count
		// followed by its bytes, for ASCII text.
		final OffHeapLinkedList<String> aList = new OffHeapLinkedList<>(aPool, STRING, theString -> 8L + theString.length());
		aList.addAll(ImmutableList.of("a", "bb", "ccc"));
		assertEquals(3, aList.size());
		assertTrue(aList.contains("bb"));

		// a longer value moves to a new node, a shorter one stays in its node
		assertEquals("dddd", aList.updateFirst("ccc"::equals, theString -> "dddd"));
		// With that sizing, 'dddd' needs 12 bytes against 11 for 'ccc', so it moves to a new node.
		// 'e' needs 9 against 10 for 'bb', so it stays in place. Both keep their position in the
		// order.
		assertEquals("e", aList.updateFirst("bb"::equals, theString -> "e"));
		aList.add("f");
		assertEquals(ImmutableList.of("a", "e", "dddd", "f"), ImmutableList.copyOf(aList));

		// Removing 'f', the tail, and 'a', the head, tests both ends of the chain. The next add
		// must then link after 'dddd'.
		assertTrue(aList.remove("f"));
		assertTrue(aList.remove("a"));
		assertFalse(aList.remove("zz"));
		aList.add("g");
		assertEquals(ImmutableList.of("e", "dddd", "g"), ImmutableList.copyOf(aList));
		assertEquals(3, aList.size());

		// a view found by the address links after the same tail
		OffHeapLinkedList.view(aPool, aList.address(), STRING, theString -> 8L + theString.length()).add("h");
		assertEquals(ImmutableList.of("e", "dddd", "g", "h"), ImmutableList.copyOf(aList));

		// Adding after clear must start the chain again from empty.
		aList.clear();
		assertTrue(aList.isEmpty());
		aList.add("i");
		assertEquals(ImmutableList.of("i"), ImmutableList.copyOf(aList));
		aList.dispose();
		assertEquals(aPool.size(), aPool.memLeft());
		aPool.close();
	}
}
