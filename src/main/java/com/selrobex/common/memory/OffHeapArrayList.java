/*
 * Keeps a growable list of fixed-size objects off-heap by wrapping one OffHeapObjectArray, whose
 * length is the capacity and whose size is the element count. add writes at index size() after
 * ensureSize has grown the array by copying it and disposing the old one, so address() changes on
 * growth and any address taken earlier points at freed memory. Index operations are checked
 * against size(), not capacity.
 */
package com.selrobex.common.memory;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.AbstractIterator;

import java.util.Iterator;
import java.util.RandomAccess;

/**
 * A list of objects which exists in off-heap memory.
 *
 */
public final class OffHeapArrayList<T> implements OffHeapList<T>, RandomAccess, Addressable {
	/**
	 * The backing array, which this list owns. ensureSize replaces it with a larger copy.
	 */
	private OffHeapObjectArray<T> mArray;

    private OffHeapArrayList(final MemoryPool thePool, final FixedSizeObjectSerializer<T> theSerializer, final long theLength) {
        mArray = OffHeapObjectArray.create(thePool, theSerializer, theLength);
    }

    private OffHeapArrayList(final OffHeapObjectArray<T> theArray) {
        mArray = theArray;
    }

	public static <T> OffHeapArrayList<T> create(final MemoryPool thePool, final FixedSizeObjectSerializer<T> theSerializer) {
		return create(thePool, theSerializer, 16);
	}

    public static <T> OffHeapArrayList<T> create(final MemoryPool thePool, final FixedSizeObjectSerializer<T> theSerializer, final long theExpectedSize) {
        // Rounds up to a power of two: 16 stays 16, 10 becomes 16 and 17 becomes 32. Any value of
        // 1 or less gives 1, since OffHeapObjectArray.create refuses a length of 0.
        long aExpectedSize = Math.max(1L, Long.highestOneBit(theExpectedSize - 1) << 1);

        return new OffHeapArrayList<>(thePool, theSerializer, aExpectedSize);
    }

    /**
     * Builds the list over the array found at theAddress by using OffHeapObjectArray.view rather
     * than create.
     */
    public static <T> OffHeapArrayList<T> view(final MemoryPool thePool, final Long theAddress, final FixedSizeObjectSerializer<T> theSerializer) {
        return new OffHeapArrayList<>(OffHeapObjectArray.view(thePool, theSerializer, theAddress));
    }

    @Override
    public long address() {
        return mArray.address();
    }

    @Override
	public void dispose() {
		mArray.dispose();
	}

    @Override
	public long size() {
		return mArray.size();
	}

    @Override
	public boolean isEmpty() {
		return size() == 0;
	}

    FixedSizeObjectSerializer<T> getSerializer() {
        return mArray.getSerializer();
    }

    @Override
	public boolean addAll(final Iterable<T> theObjs) {
		Preconditions.checkNotNull(theObjs);

        boolean aChanged = false;

        for (T aObj : theObjs) {
            // add is placed before the || so that every element is still added after aChanged
            // turns true. Swapping the operands would stop adding after the first success.
            aChanged = add(aObj) || aChanged;
        }

		return aChanged;
	}

	@Override
	public boolean add(final T theObj) {
		Preconditions.checkNotNull(theObj);

        final long aSize = size();

        // With a capacity of 16 and 15 elements, ensureSize(16) doubles the capacity to 32 before
        // slot 15 is written.
        ensureSize(aSize + 1);

        mArray.set(aSize, theObj);

		return true;
	}

    @Override
    public boolean contains(final T theObj) {
		if (theObj == null) {
			return false;
		}

        for (T aObj : this) {
            if (aObj.equals(theObj)) {
                return true;
            }
        }

		return false;
	}

	@Override
	public Iterator<T> iterator() {
        return new AbstractIterator<T>() {

            private int mIndex = 0;
            // The size is fixed when the iterator is made, but get checks the live size, so
            // removing elements during iteration can throw IndexOutOfBoundsException.
            private final long mSize = size();

            @Override
            protected T computeNext() {
                if (mIndex >= mSize) {
                    return endOfData();
                }
                return get(mIndex++);
            }
        };
	}

	@Override
	public String toString() {
		return String.format("ObjectList[%s]", size());
	}

	@Override
	public int hashCode() {
		return mArray.hashCode();
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;

		}
		else if (theObj == this) {
			return true;

		}
		else if (theObj instanceof OffHeapArrayList) {
			OffHeapArrayList aList = (OffHeapArrayList) theObj;

			// Sizes are compared first, so lists of different sizes are rejected before
			// mArray.equals runs.
			return size() == aList.size()
                   && mArray.equals(aList.mArray);
		}

		return false;
	}

	@Override
	public void clear() {
		mArray.clear();
	}

	@Override
	public boolean remove(final T theObj) {
		Preconditions.checkNotNull(theObj);

        long aIndex = 0;

        // The loop walks the backing array and keeps its own index, so the match can be removed by
        // position. Only the first equal occurrence is removed.
        for (T aObj : mArray) {
			if (Objects.equal(aObj, theObj)) {
				mArray.remove(aIndex);

				return true;
			}

			aIndex++;
		}

		return false;
	}

	@Override
	public boolean removeAll(final Iterable<T> theElems) {
		Preconditions.checkNotNull(theElems);

        boolean aChanged = false;

        for (T aObj : theElems) {
            // There is one remove per input element, so an element listed twice removes two equal
            // occurrences.
            aChanged = remove(aObj) || aChanged;
        }

		return aChanged;
	}

    @Override
	public void set(final long theIndex, final T theValue) {
		if (theIndex < 0 || theIndex >= size()) {
			throw new IndexOutOfBoundsException(String.format("%s : %s", theIndex, size()));
		}

		// The index is checked before the value, so an out-of-range set with null throws
		// IndexOutOfBoundsException.
		Preconditions.checkNotNull(theValue);

		mArray.set(theIndex, theValue);
	}

    @Override
	public T get(final long theIndex) {
		if (theIndex < 0 || theIndex >= size()) {
			throw new IndexOutOfBoundsException(String.format("%s : %s", theIndex, size()));
		}

		return mArray.get(theIndex);
	}

    @Override
	public T get(final long theIndex, final T theInterface) {
		if (theIndex < 0 || theIndex >= size()) {
			throw new IndexOutOfBoundsException(String.format("%s : %s", theIndex, size()));
		}

		return mArray.get(theIndex, theInterface);
	}

    @Override
	public void remove(final long theIndex) {
		if (theIndex < 0 || theIndex >= size()) {
			throw new IndexOutOfBoundsException(String.format("%s : %s", theIndex, size()));
		}

		mArray.remove(theIndex);
	}

	final OffHeapObjectArray<T> array() {
		return mArray;
	}

    private void ensureSize(long theMinSize) {
        // The array also grows when theMinSize equals the capacity, so after an add at least one
        // unused slot remains.
        if (theMinSize >= mArray.length()) {
            // doubling a zero-length array would not grow it
            long aNewLength = Math.max(mArray.length() << 1, theMinSize);

            // The old array is held so it is disposed only after copyOf has read its header and
            // element bytes.
            OffHeapObjectArray<T> aArray = mArray;

            mArray = OffHeapArrays.copyOf(mArray, aNewLength);

            aArray.dispose();
        }
    }
}
