/*
 * Builds count-in-context values. create returns ContextCountImpl, and mutable returns a subclass
 * that adds setters for count and context. Both share one equals, hashCode and ordering over
 * context and count, so mutable and immutable values with the same fields are equal.
 */
package com.selrobex.drasator.index;

import com.google.common.primitives.Longs;

import static com.selrobex.drasator.index.ID.NO_CONTEXT;

/**
 * <p>
 * Utility methods for working with {@link ContextCount}s.
 * </p>
 */
public final class ContextCounts {

	public static ContextCount create(final long theCount, final long theContext) {
		return new ContextCountImpl(theCount, theContext);
	}

	public static MutableContextCount mutable(final long theCount, final long theContext) {
		return new MutableContextCountImpl(theCount, theContext);
	}

	/**
	 * Fields are protected and non-final so the mutable subclass can write them.
	 */
	private static class ContextCountImpl implements ContextCount {

		protected long mCount;
		protected long mContext;

		public ContextCountImpl(final long theCount, final long theContext) {
			mCount = theCount;
			mContext = theContext;
		}

		@Override
		public final long getCount() {
			return mCount;
		}

		@Override
		public final long getContext() {
			return mContext;
		}

		@Override
		public final boolean hasContext() {
			return mContext != NO_CONTEXT;
		}

		@Override
		public int compareTo(final ContextCount o) {
			// A null argument throws NullPointerException here, unlike the BinaryCount orderings,
			// which place null first.
			long aTripleContext = o.getContext();

			// Context first, then count: the fields equals compares, so the order is total.
			int comp = Longs.compare(mContext, aTripleContext);

			if (comp == 0) {
				comp = Longs.compare(mCount, o.getCount());
			}

			return comp;
		}

		@Override
		public ContextCountImpl copy() {
			return new ContextCountImpl(mCount, mContext);
		}

		@Override
		public int hashCode() {
			// Shifts bind tighter than ^, so this is (context >> 1) ^ (count << 1).
			return Longs.hashCode(mContext) >> 1 ^
			       Longs.hashCode(mCount) << 1;
		}

		@Override
		public boolean equals(final Object obj) {
			if (obj == this) {
				return true;
			}

			if (obj instanceof ContextCount) {
				ContextCount o = (ContextCount) obj;

				// Contexts must match exactly here, as in compareTo.
				return mCount == o.getCount() && mContext == o.getContext();
			}

			return false;
		}

		@Override
		public String toString() {
			return "{" + getContext() + "}=" + getCount();
		}
	}

	private static class MutableContextCountImpl extends ContextCountImpl implements MutableContextCount {
		public MutableContextCountImpl(final long theCount, final long theContext) {
			super(theCount, theContext);
		}

		/**
		 * The setters change what equals, hashCode and compareTo read, so a changed value may no
		 * longer be found in a hash or sorted collection.
		 */
		public void setContext(final long theContext) {
			mContext = theContext;
		}

		public void setCount(final long theCount) {
			mCount = theCount;
		}
	}
}
