/*
 * Checks the MemoryPools factories: a bounded off-heap pool that charges a header per block and
 * refuses requests past its size, and slices carved from a pool. It also covers the system pool
 * and its children, the byte-counting heap pools and the empty pool. Sizes are asserted after each
 * step, so the arithmetic of memLeft is part of what is checked.
 */
package com.selrobex.common.memory;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MemoryPoolsTest {

	@Test
	public void boundedPoolFollowsItsAllocationsAndRefusesPastItsSize() {
		final MemoryPool aPool = MemoryPools.bounded(1024);
		assertEquals(1024, aPool.memLeft());

		// each block carries a 64 byte header
		final long aBlock = aPool.malloc(100);
		// 100 bytes plus the header cost 164, leaving 860.
		assertEquals(1024 - 164, aPool.memLeft());
		// 700 plus 64 is 764, which fits in 860; 800 plus 64 is 864, which does not.
		assertTrue(aPool.canAllocate(700));
		assertFalse(aPool.canAllocate(800));
		try {
			aPool.malloc(800);
			fail();
		}
		catch (NotEnoughMemoryException e) {
			// A refused malloc leaves memLeft unchanged.
			assertEquals(1024 - 164, aPool.memLeft());
		}

		final long aZeroed = aPool.calloc(16);
		// The OR is 0 only if both longs of the block are zero.
		assertEquals(0L, Memory.getLong(aZeroed) | Memory.getLong(aZeroed + 8));

		final MemoryPool aSlice = aPool.slice(200);
		// The calloc costs 80 and the slice its 200 with no header, leaving 580.
		assertEquals(1024 - 164 - 80 - 200, aPool.memLeft());
		aSlice.free(aSlice.malloc(10));
		assertEquals(200, aSlice.memLeft());
		aSlice.close();
		assertEquals(0, aSlice.size());

		assertTrue(aPool.free(aBlock));
		assertTrue(aPool.free(aZeroed));
		// With both blocks freed and the slice closed, all 1024 bytes are back.
		assertEquals(1024, aPool.memLeft());
		aPool.close();
		// A closed pool has nothing left and refuses any request.
		assertEquals(0, aPool.memLeft());
		assertFalse(aPool.canAllocate(1));
	}

	@Test
	public void systemHeapAndEmptyPools() {
		final MemoryPool aSystem = MemoryPools.system();
		assertTrue(aSystem.canAllocate(1024));
		assertTrue(aSystem.free(aSystem.malloc(1024)));

		final MemoryPool aChild = MemoryPools.systemChild();
		assertEquals(aSystem.size(), aChild.size());
		assertTrue(aChild.free(aChild.calloc(64)));
		aChild.close();
		assertFalse(aChild.canAllocate(1));
		// a system child never took its size from the system pool, so closing it gives nothing back
		MemoryPools.systemChild().close();
		// The system pool still refuses more than its size.
		assertFalse(aSystem.canAllocate(aSystem.size() + 1));

		// heap pools count bytes: malloc hands back the byte count, which free takes again
		final MemoryPool aFast = MemoryPools.heapFast();
		final long aLeft = aFast.memLeft();
		assertEquals(1000, aFast.malloc(1000));
		assertEquals(aLeft - 1000, aFast.memLeft());
		aFast.free(1000);
		// a closed slice gives back no more than it took
		aFast.slice(100).close();
		assertEquals(aLeft, aFast.memLeft());

		final MemoryPool aAccurate = MemoryPools.heapAccurate().slice(10_000);
		assertEquals(MemoryPool.Type.Heap, aAccurate.getType());
		final MemoryPool aAccurateSlice = aAccurate.slice(1000);
		// Slicing 1000 off leaves 9000.
		assertEquals(9000, aAccurate.memLeft());
		aAccurateSlice.malloc(600);
		assertEquals(400, aAccurateSlice.memLeft());
		assertFalse(aAccurateSlice.canAllocate(401));
		// Past its size, a heap slice returns 0 instead of throwing as the bounded pool does.
		assertEquals(0, aAccurateSlice.malloc(401));
		aAccurateSlice.free(600);
		aAccurateSlice.close();
		// Closing the slice after freeing returns its 1000 bytes to the parent.
		assertEquals(10_000, aAccurate.memLeft());
		aAccurate.close();

		final MemoryPool aEmpty = MemoryPools.empty();
		assertFalse(aEmpty.canAllocate(1));
		assertTrue(aEmpty.isEmpty());
		try {
			// The empty pool throws on any malloc.
			aEmpty.malloc(1);
			fail();
		}
		catch (NotEnoughMemoryException e) {
			assertEquals(0, aEmpty.memLeft());
		}
	}
}
