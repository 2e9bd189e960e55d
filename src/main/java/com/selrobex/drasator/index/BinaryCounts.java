/*
 * Builds BinaryCount values and adapts Quad streams to them. create picks the smallest immutable
 * layout that fits the values. mutable and the Quad adapters return MutableBinaryCountImpl, which
 * callers overwrite in place. All immutable classes take equals, hashCode, compareTo and toString
 * from AbstractBinaryCountImpl, which reads only getters, so values of different classes are equal
 * whenever x, y, count and context match. The mutable class repeats those formulas over its own
 * fields, so its hashes and ordering agree with the immutable ones.
 */
package com.selrobex.drasator.index;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.util.Iterator;

import static com.selrobex.drasator.index.ID.NO_CONTEXT;

/**
 * <p>Utility methods for working with {@link BinaryCount}s</p>
 */
public final class BinaryCounts {

	/**
	 * Each iterator built here gets its own instance, which is reused for every element, and each
	 * apply overwrites it. Use copy() to keep a value past the next element.
	 */
	private static Function<Quad, BinaryCount> quadToBinary() {
		return new Function<Quad, BinaryCount>() {

			// Starts as x=0, y=0, count 1, context 0. apply overwrites x, y and context but never
			// the count, so every element it yields has count 1.
			MutableBinaryCount mCount = mutable(0,0,1,0);

			@Override
			public BinaryCount apply(final Quad theQuad) {
				// The Quad's z is not copied; only x, y and context carry over.
				mCount.setX(theQuad.getX());
				mCount.setY(theQuad.getY());
				mCount.setContext(theQuad.getContext());

				// The same object comes back for every Quad. For example, after Quads with x,y of
				// (1,2) then (3,4), a saved reference to the first element reads x=3, y=4.
				return mCount;
			}
		};
	}

	/**
	 * Lazy view: the elements of each of its iterators are that iterator's reused object from quadToBinary.
	 */
	public static Iterable<BinaryCount> from(final Iterable<Quad> theQuads) {
		// Each call to iterator() goes through from(Iterator), which builds its own Function, so
		// two iterators over this view never share the reused object.
		return () -> from(theQuads.iterator());
	}

	public static Iterator<BinaryCount> from(final Iterator<Quad> theQuads) {
		// Iterators.transform applies the function lazily on each next(), and passes remove()
		// through to the Quad iterator.
		return Iterators.transform(theQuads, quadToBinary());
	}

	/**
	 *  Return a mutable BinaryCount with the specified values.  Mutable BinaryCounts are generally
	 *  used as intermediate values which are immediately written to a backing store, or for use
	 *  when iterating through values returned from index searches
	 *  to avoid in-loop allocations.
	 *
	 * @param theX x-value
	 * @param theY y-value
	 * @param theZ z-value
	 * @param theContext context
	 * @return BinaryCount with specified values
	 */
	public static MutableBinaryCount mutable(final long theX,
	                                         final long theY,
	                                         final long theZ,
	                                         final long theContext) {
		// The mutable form keeps every value as a long, so no range test or narrowing happens
		// here.
		return new MutableBinaryCountImpl(theX, theY, theZ, theContext);
	}

	/**
	 *  Return a mutable BinaryCount with the specified values and no context.  Mutable BinaryCounts are generally
	 *  used as intermediate values which are immediately written to a backing store, or for use
	 *  when iterating through values returned from index searches
	 *  to avoid in-loop allocations.
	 *
	 * @param theX x-value
	 * @param theY y-value
	 * @param theZ z-value
	 * @return BinaryCount with specified values
	 */
	public static MutableBinaryCount mutable(final long theX,
	                                         final long theY,
	                                         final long theZ) {
		// Context is NO_CONTEXT, so hasContext reports false until setContext stores another id.
		return new MutableBinaryCountImpl(theX, theY, theZ, NO_CONTEXT);
	}

	/**
	 * Create an immutable anonymous BinaryCount with the specified values.
	 *
	 * @param theX x-value
	 * @param theY y-value
	 * @param theZ z-value
	 * @return BinaryCount with specified values
	 */
	public static BinaryCount create(final long theX,
	                                 final long theY,
	                                 final long theZ) {
		// When y is below Integer.MAX_VALUE, y is kept in an int field. Otherwise every value
		// stays a long.
		if (theY < Integer.MAX_VALUE) {
			// For all three values to be stored as ints, x must also be below Integer.MAX_VALUE
			// and z must lie strictly between the int bounds. For example, create(5, 7,
			// 3_000_000_000L) fails the z test and yields IntPredicateNoContextBinaryCountImpl,
			// which holds only y as an int.
			boolean allInts = (theZ > Integer.MIN_VALUE) && (theZ < Integer.MAX_VALUE) && (theX < Integer.MAX_VALUE);

			return allInts ? new IntNoContextBinaryCountImpl(theX, theY, theZ) :
			               new IntPredicateNoContextBinaryCountImpl(theX, theY, theZ);
		}
		else {
			// For example, create(5, 3_000_000_000L, 1) lands here because y is not below
			// Integer.MAX_VALUE.
			return new LongNoContextBinaryCountImpl(theX, theY, theZ);
		}
	}

	/**
	 * Create an immutable BinaryCount with the specified values.
	 *
	 * @param theX x-value
	 * @param theY y-value
	 * @param theZ z-value
	 * @param theContext context
	 * @return BinaryCount with specified values
	 */
	public static BinaryCount create(final long theX,
	                                 final long theY,
	                                 final long theZ,
	                                 final long theContext) {
		// NO_CONTEXT goes to the three-argument form, whose classes answer NO_CONTEXT from
		// getContext without storing it.
		if (theContext == NO_CONTEXT) {
			return create(theX, theY, theZ);
		}

		if (theY < Integer.MAX_VALUE) {
			// This is the same test as the no-context form, plus context below Integer.MAX_VALUE.
			// For example, create(1, 2, 3, 9) gives IntBinaryCountImpl with all four values as
			// ints.
			boolean allInts = (theZ > Integer.MIN_VALUE) &&
			                  (theZ < Integer.MAX_VALUE) &&
			                  (theX < Integer.MAX_VALUE) &&
			                  theContext < Integer.MAX_VALUE;

			// Ints.checkedCast throws IllegalArgumentException for a context outside the int
			// range, while the constructor narrows the other values by plain casts.
			return allInts ? new IntBinaryCountImpl(theX, theY, theZ, Ints.checkedCast(theContext)) :
			               new IntPredicateBinaryCountImpl(theX, theY, theZ, theContext);
		}
		else {
			return new LongBinaryCountImpl(theX, theY, theZ, theContext);
		}
	}

	/**
	 * Holds all four values as longs; create uses it when y is at or above Integer.MAX_VALUE and a
	 * context other than NO_CONTEXT is given.
	 */
	private static class LongBinaryCountImpl extends AbstractBinaryCountImpl {
		private final long mX;
		private final long mY;
		private final long mZ;
		private final long mContext;

		private LongBinaryCountImpl(final long theX,
		                            final long theY,
		                            final long theZ,
		                            final long theContext) {
			mX = theX;
			mY = theY;
			mZ = theZ;
			mContext = theContext;
		}

		@Override
		public final long getContext() {
			return mContext;
		}

		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public final long getY() {
			return mY;
		}

		@Override
		public final long getCount() {
			return mZ;
		}

		@Override
		public LongBinaryCountImpl copy() {
			return new LongBinaryCountImpl(mX, mY, mZ, mContext);
		}
	}

	/**
	 * Long fields with no stored context; getContext always answers NO_CONTEXT.
	 */
	private static class LongNoContextBinaryCountImpl extends AbstractBinaryCountImpl {
		private final long mX;
		private final long mY;
		private final long mZ;

		private LongNoContextBinaryCountImpl(final long theX,
		                            final long theY,
		                            final long theZ) {
			mX = theX;
			mY = theY;
			mZ = theZ;
		}


		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public final long getY() {
			return mY;
		}

		@Override
		public final long getCount() {
			return mZ;
		}


		@Override
		public long getContext() {
			return NO_CONTEXT;
		}


		@Override
		public BinaryCount copy() {
			return new LongNoContextBinaryCountImpl(mX, mY, mZ);
		}
	}

	/**
	 * Keeps y as an int and x, count and context as longs. create chooses it when y is below
	 * Integer.MAX_VALUE but another value fails the int test.
	 */
	private static class IntPredicateBinaryCountImpl extends AbstractBinaryCountImpl {
		private final long mX;
		private final long mZ;
		private final int mY;
		private final long mContext;

		private IntPredicateBinaryCountImpl(final long theX,
		                                    final long theY,
		                                    final long theZ,
		                                    final long theContext) {
			mX = theX;
			mY = (int) theY;
			mZ = theZ;
			mContext = theContext;
		}

		@Override
		public final long getContext() {
			return mContext;
		}

		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public final long getY() {
			return mY;
		}

		@Override
		public final long getCount() {
			return mZ;
		}


		@Override
		public BinaryCount copy() {
			// mY widens back to long and the constructor narrows it again, so the copy holds the
			// same y.
			return new IntPredicateBinaryCountImpl(mX, mY, mZ, mContext);
		}
	}

	/**
	 * Same layout as IntPredicateBinaryCountImpl without a context field; getContext reports
	 * NO_CONTEXT.
	 */
	private static class IntPredicateNoContextBinaryCountImpl extends AbstractBinaryCountImpl {
		private final long mX;
		private final long mZ;
		private final int mY;

		private IntPredicateNoContextBinaryCountImpl(final long theX,
		                                    final long theY,
		                                    final long theZ) {
			mX = theX;
			mY = (int) theY;
			mZ = theZ;
		}


		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public final long getY() {
			return mY;
		}

		@Override
		public final long getCount() {
			return mZ;
		}


		@Override
		public long getContext() {
			return NO_CONTEXT;
		}


		@Override
		public BinaryCount copy() {
			return new IntPredicateNoContextBinaryCountImpl(mX, mY, mZ);
		}
	}
	/**
	 * Every value is an int, and the getters widen them back to long.
	 */
	private static class IntBinaryCountImpl extends AbstractBinaryCountImpl {
		private final int mX;
		private final int mY;
		private final int mZ;
		private final int mContext;

		private IntBinaryCountImpl(final long theX,
		                           final long theY,
		                           final long theZ,
		                           final long theContext) {
			mX = (int) theX;
			mY = (int) theY;
			mZ = (int) theZ;
			mContext = (int) theContext;
		}


		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public final long getY() {
			return mY;
		}

		@Override
		public final long getCount() {
			return mZ;
		}


		@Override
		public final long getContext() {
			return mContext;
		}


		@Override
		public BinaryCount copy() {
			return new IntBinaryCountImpl(mX, mY, mZ, mContext);
		}
	}

	/**
	 * All-int layout for values without a context.
	 */
	private static class IntNoContextBinaryCountImpl extends AbstractBinaryCountImpl {
		private final int mX;
		private final int mY;
		private final int mZ;

		private IntNoContextBinaryCountImpl(final long theX,
		                                    final long theY,
		                                    final long theZ) {
			mX = (int) theX;
			mY = (int) theY;
			mZ = (int) theZ;
		}


		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public final long getY() {
			return mY;
		}

		@Override
		public final long getCount() {
			return mZ;
		}


		@Override
		public long getContext() {
			return NO_CONTEXT;
		}


		@Override
		public BinaryCount copy() {
			return new IntNoContextBinaryCountImpl(mX, mY, mZ);
		}
	}

	/**
	 * Shared behavior for the immutable layouts. It is written only against getters, so it works
	 * the same whichever fields hold the values.
	 */
	private static abstract class AbstractBinaryCountImpl implements BinaryCount {

		@Override
		public final boolean hasContext() {
			// False only for NO_CONTEXT, so ANY_CONTEXT and other negative ids count as having a
			// context.
			return getContext() != NO_CONTEXT;
		}

		@Override
		public int compareTo(final BinaryCount o) {
			// Any value sorts after null instead of throwing.
			if (o == null) {
				return 1;
			}

			// Order is context, then x, then y. The count takes no part, so (1,2){3}=4 and
			// (1,2){3}=9 compare as 0, although equals tells them apart.
			int comp = Longs.compare(getContext(), o.getContext());

			if (comp == 0) {
				comp = Longs.compare(getX(), o.getX());

				if (comp == 0) {

					comp = Longs.compare(getY(), o.getY());

				}
			}

			return comp;
		}

		@Override
		public int hashCode() {
			// Each field's Longs.hashCode is shifted by a different amount before the XOR. The
			// formula matches MutableBinaryCountImpl, so equal values hash alike across classes.
			return (Longs.hashCode(getContext()) >> 2) ^
			       (Longs.hashCode(getX()) >> 1) ^
			       (Longs.hashCode(getY())) ^
			       (Longs.hashCode(getCount()) << 1);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}

			// Accepts any BinaryCount, so IntBinaryCountImpl(1,2,3,4) equals
			// LongBinaryCountImpl(1,2,3,4) and a mutable count holding the same values.
			if (obj instanceof BinaryCount) {
				BinaryCount o = (BinaryCount) obj;

				return getX() == o.getX() && getY() == o.getY() && getCount() == o.getCount() && getContext() == o.getContext();
			}

			return false;
		}

		@Override
		public String toString() {
			// Formats as (x, y){context}=count, for example (1, 2){-1}=5 for a value without a
			// context.
			return "(" + getX() + ", " + getY() + "){" + getContext() + "}=" + getCount();
		}
	}

	/**
	 * Fields stay long and writable so one object can be refilled for each result. It does not
	 * extend AbstractBinaryCountImpl and repeats that logic over its own fields.
	 */
	private static class MutableBinaryCountImpl implements MutableBinaryCount  {

		private long mX;
		private long mY;
		private long mZ;
		private long mContext;

		public MutableBinaryCountImpl(final long theX,
		                              final long theY,
		                              final long theZ,
		                              final long theContext) {
			mX = theX;
			mY = theY;
			mZ = theZ;
			mContext = theContext;
		}

		@Override
		public final long getX() {
			return mX;
		}

		@Override
		public void setX(final long theX) {
			mX = theX;
		}

		@Override
		public final long getY() {
			return mY;
		}

		@Override
		public void setY(final long theY) {
			mY = theY;
		}

		@Override
		public final long getCount() {
			return mZ;
		}

		@Override
		public void setCount(final long theZ) {
			mZ = theZ;
		}

		@Override
		public final long getContext() {
			return mContext;
		}

		@Override
		public void setContext(final long theContext) {
			mContext = theContext;
		}

		@Override
		public final boolean hasContext() {
			return mContext != NO_CONTEXT;
		}

		/**
		 * Sort by: (1) context, (2) x, then (3) y
		 */
		@Override
		public int compareTo(final BinaryCount o) {
			if (o == null) {
				return 1;
			}

			// Same order as AbstractBinaryCountImpl, so mutable and immutable values sort
			// consistently together.
			int comp = Longs.compare(getContext(), o.getContext());

			if (comp == 0) {
				comp = Longs.compare(getX(), o.getX());

				if (comp == 0) {

					comp = Longs.compare(getY(), o.getY());

				}
			}

			return comp;
		}

		@Override
		public MutableBinaryCountImpl copy() {
			// The copy is a new mutable object, unaffected by later setter calls on this one.
			return new MutableBinaryCountImpl(mX, mY, mZ, mContext);
		}

		@Override
		public int hashCode() {
			// The hash follows the current field values, so changing a field after the object is
			// placed in a hash-based collection changes its hash.
			return (Longs.hashCode(mContext) >> 2) ^
			       (Longs.hashCode(mX) >> 1) ^
			       (Longs.hashCode(mY)) ^
			       (Longs.hashCode(mZ) << 1);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}

			// A Quad is checked before the BinaryCount case. Its z is compared with this object's
			// count field.
			if (obj instanceof Quad) {
				Quad o = (Quad) obj;

				return mX == o.getX() && mY == o.getY() && mZ == o.getZ() && mContext == o.getContext();
			}
			else if (obj instanceof BinaryCount) {
				BinaryCount oc = (BinaryCount) obj;

				return mX == oc.getX() && mY == oc.getY() && mZ == oc.getCount() && mContext == oc.getContext();
			}

			return false;
		}

		@Override
		public String toString() {
			// Same format as the immutable classes.
			return "(" + getX() + ", " + getY() + "){" + getContext() + "}=" + getCount();
		}
	}
}
