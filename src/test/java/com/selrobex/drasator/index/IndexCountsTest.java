/*
 * Tests the BinaryCount and ContextCount value types made by BinaryCounts and ContextCounts.
 * Getters return what the factories were given, x and y beyond the int range included, and mutable
 * and immutable forms with the same values compare equal with the same hash. Natural order goes by
 * context, then x, then y for binary counts and by context, then count for context counts.
 * BinaryCounts.from turns quads into counts of 1, and a value taken from one iterator must stay
 * put while another iterator over the same Iterable moves on.
 */
package com.selrobex.drasator.index;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import org.junit.Test;

import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import static com.selrobex.drasator.index.ID.NO_CONTEXT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IndexCountsTest {

	/** A quad as an index hands it in. */
	private static Quad quad(final long theX, final long theY, final long theZ, final long theContext) {
		// compareTo throws, so these quads only serve as input that is read, never sorted.
		return new Quad() {
			public long getX() {
				return theX;
			}

			public long getY() {
				return theY;
			}

			public long getZ() {
				return theZ;
			}

			public long getContext() {
				return theContext;
			}

			public boolean hasContext() {
				return theContext != NO_CONTEXT;
			}

			public int compareTo(final Quad theOther) {
				throw new UnsupportedOperationException();
			}

			public Quad copy() {
				return this;
			}
		};
	}

	@Test
	public void binaryCountsKeepTheirValuesAndOrder() {
		// Three arguments are x, y and count with no context; a fourth adds the context. 5 and 3
		// billion exceed the int range, so they must come back as the same longs.
		final BinaryCount aSmall = BinaryCounts.create(5, 7, 3);
		final BinaryCount aWide = BinaryCounts.create(5_000_000_000L, 7, 3, 9);
		final BinaryCount aLong = BinaryCounts.create(1, 3_000_000_000L, 2, 9);
		assertEquals(5, aSmall.getX());
		assertEquals(7, aSmall.getY());
		assertEquals(3, aSmall.getCount());
		assertFalse(aSmall.hasContext());
		assertEquals(5_000_000_000L, aWide.getX());
		assertEquals(9, aWide.getContext());
		assertEquals(3_000_000_000L, aLong.getY());

		final MutableBinaryCount aMutable = BinaryCounts.mutable(5, 7, 3);
		assertEquals(aSmall, aMutable);
		assertEquals(aSmall.hashCode(), aMutable.hashCode());
		// After setX(0) and setContext(9) it equals create(0, 7, 3, 9), which is how it appears in
		// the sorted list.
		aMutable.setContext(9);
		aMutable.setX(0);
		assertTrue(aMutable.hasContext());

		// context first, then x, then y; the count does not order
		final List<BinaryCount> aCounts = Lists.newArrayList(aLong, aWide, aMutable.copy(), aSmall, BinaryCounts.create(1, 2, 99, 9));
		// Traced: aSmall has no context and comes first; the rest all have context 9 and order by
		// x (0, 1, 1, 5 billion), the two with x 1 then by y, 2 before 3 billion.
		assertEquals(ImmutableList.of(aSmall, BinaryCounts.create(0, 7, 3, 9), BinaryCounts.create(1, 2, 99, 9), aLong, aWide),
		             Ordering.natural().sortedCopy(aCounts));

		final List<BinaryCount> aFromQuads = Lists.newArrayList();
		for (BinaryCount aCount : BinaryCounts.from(ImmutableList.of(quad(1, 2, 3, 4), quad(5, 6, 7, NO_CONTEXT)))) {
			aFromQuads.add(aCount.copy());
		}
		// Each count has count 1, drops the quad's z and keeps its context; the quad with
		// NO_CONTEXT gives a three-argument count without one.
		assertEquals(ImmutableList.of(BinaryCounts.create(1, 2, 1, 4), BinaryCounts.create(5, 6, 1)), aFromQuads);

		// two iterators read side by side keep their own values
		final Iterable<BinaryCount> aTwice = BinaryCounts.from(ImmutableList.of(quad(1, 2, 3, 4), quad(5, 6, 7, 8)));
		final Iterator<BinaryCount> aOther = aTwice.iterator();
		// aFirst comes from a fresh iterator and is not copied; advancing aOther twice must not
		// change it, so the two iterators do not share the element they hand out.
		final BinaryCount aFirst = aTwice.iterator().next();
		aOther.next();
		aOther.next();
		assertEquals(BinaryCounts.create(1, 2, 1, 4), aFirst);
	}

	@Test
	public void contextCountsKeepTheirValuesAndOrder() {
		// Arguments are count first, then context.
		final ContextCount aCount = ContextCounts.create(10, 2);
		assertEquals(10, aCount.getCount());
		assertEquals(2, aCount.getContext());
		assertTrue(aCount.hasContext());
		assertFalse(ContextCounts.create(1, NO_CONTEXT).hasContext());

		final MutableContextCount aMutable = ContextCounts.mutable(5, 1);
		aMutable.setCount(10);
		aMutable.setContext(2);
		assertEquals(aCount, aMutable);
		assertEquals(aCount, aMutable.copy());

		// context first, then count
		assertEquals(ImmutableList.of(ContextCounts.create(9, 1), ContextCounts.create(1, 2), aCount),
		             Ordering.natural().sortedCopy(ImmutableList.of(aCount, ContextCounts.create(9, 1), ContextCounts.create(1, 2))));
		// a context of 0 orders like any other, so equal counts in different contexts stay apart
		assertEquals(3, new TreeSet<>(ImmutableList.of(ContextCounts.create(5, 0), ContextCounts.create(5, 9), ContextCounts.create(5, 3))).size());
	}
}
