package com.selrobex.common.memory;

import com.google.common.base.Preconditions;

import java.util.Comparator;

/**
 * Static utilities similar to {@link java.util.Arrays}
 *
 */
public final class OffHeapArrays {

	private OffHeapArrays() {
		// Also stops instantiation through reflection.
		throw new AssertionError();
	}

	/**
	 * Clear out the array, setting all values to null
	 *
	 * @param theArray the array to clear
	 */
	static void clear(final OffHeapArray<?> theArray) {
        // Object arrays are zeroed in one pass over the block sized by memoryRequired. Other
        // arrays get each slot set to null.
        if (theArray instanceof OffHeapObjectArray) {
            Memory.zero(theArray.address(), OffHeapObjectArray.memoryRequired(theArray.length(), ((OffHeapObjectArray) theArray).getSerializer().size()));
        }
        else {
            for (long i = 0; i < theArray.length(); i++) {
                theArray.set(i, null);
            }
        }
	}

	/**
	 * Copy the array
	 *
	 * @param theArray the array to copy
	 * @param theNewLength the length of the copy
	 * @param <T> the element type
	 * @return the copy
	 */
    public static <T> OffHeapObjectArray<T> copyOf(final OffHeapObjectArray<T> theArray, final long theNewLength) {
		Preconditions.checkNotNull(theArray, "Array cannot be null");
		// An equal length is allowed and just duplicates the array.
		Preconditions.checkArgument(theNewLength >= theArray.length(), "The new length must be larger than the current length");

        OffHeapObjectArray<T> aNewArray = OffHeapObjectArray.create(theArray.getMemoryPool(), theArray.getSerializer(), theNewLength);

        // copy the header after its first 8 bytes, then the element data
        Memory.copyMemory(theArray.address() + OffHeapObjectArray.OFFSET_HEADER, aNewArray.address() + OffHeapObjectArray.OFFSET_HEADER, OffHeapObjectArray.headerLength(theArray.length()) - OffHeapObjectArray.OFFSET_HEADER);
        // Copies every slot of the old length, set or not. Header bytes past the old header length
        // keep what create wrote.
        Memory.copyMemory(theArray.address(0), aNewArray.address(0), theArray.length() * theArray.getSerializer().size());

		return aNewArray;
	}

	/**
	 * Copy a portion of the array directly
	 *
	 * @param theFrom the source
	 * @param theStartIndex the start index (inclusive)
	 * @param theTo the resulting array
	 * @param theDestStart the start index in the resulting array
	 * @param theLength the count of elements to copy
	 * @param <T> the element type
	 */
    public static <T> void arraycopy(OffHeapObjectArray<T> theFrom, long theStartIndex, OffHeapObjectArray<T> theTo, long theDestStart, long theLength) {
		Preconditions.checkNotNull(theFrom, "Source array cannot be null");
		Preconditions.checkNotNull(theTo, "Dest array cannot be null");
		Preconditions.checkArgument(theStartIndex >= 0, "The start index %s must be non-negative", theStartIndex);
		Preconditions.checkArgument(theDestStart >= 0, "The start index %s must be non-negative", theDestStart);
		Preconditions.checkArgument(theLength >= 0, "The start index %s must be non-negative", theLength);
		Preconditions.checkArgument(theStartIndex + theLength <= theFrom.length(), "Length to copy larger than source array");
		Preconditions.checkArgument(theDestStart + theLength <= theTo.length(), "Destination array does not have enough room for copy");

        // This returns before the serializer check, so an empty copy between mismatched
        // serializers succeeds.
        if (theLength == 0) {
			return;
		}

        // Raw bytes are copied, so both sides must encode with the same serializer class.
        if (!theFrom.getSerializer().getClass().equals(theTo.getSerializer().getClass())) {
            throw new IllegalArgumentException("Cannot copy between arrays which use different serializers");
        }

        long aFromMemStart = theFrom.address(theStartIndex);
        long aToMemStart = theTo.address(theDestStart);
        long aBytesToCopy = theLength * theFrom.getSerializer().size();

        Memory.copyMemory(aFromMemStart, aToMemStart, aBytesToCopy);

        // The set flags are copied separately, one slot at a time.
        for (long i=0; i < theLength; i++) {
            theTo.markSet(theDestStart + i, theFrom.isSet(theStartIndex + i));
		}
	}

	public static <T> void sort(OffHeapObjectArray<T> theArray, Comparator<? super T> theComparator) {
		sort(theArray, 0, theArray.length(), theComparator);
	}

	public static <T> void sort(OffHeapObjectArray<T> theArray, long theStart, long theEnd, Comparator<? super T> theComparator) {
		checkBounds(theArray.length(), theStart, theEnd);

		final long length = theEnd - theStart;

		// An empty range returns before the scratch array is allocated.
		if (length <= 0) {
			return;
		}

		// The scratch array has the full length so the range keeps the same indices in both
		// arrays. It is disposed even if the comparator throws.
		OffHeapObjectArray<T> out = OffHeapObjectArray.create(theArray.getMemoryPool(), theArray.getSerializer(), theArray.length());

		try {
			arraycopy(theArray, theStart, out, theStart, length);

			// Both arrays now hold the range. The scratch array serves as the source, and the
			// sorted result lands in theArray.
			mergeSort(out, theArray, theStart, theEnd, theComparator);
		} finally {
			out.dispose();
		}
	}

	/**
	 * On entry in and out hold the same elements in [theStart, theEnd). The sorted range is left
	 * in out, with in used as scratch. Each recursion swaps the two roles, so the halves end up
	 * sorted in in, ready to merge into out.
	 */
	private static <T> void mergeSort(OffHeapObjectArray<T> in, OffHeapObjectArray<T> out, long theStart, long theEnd, Comparator<? super T> theComparator) {
        long len = theEnd - theStart;

        /*
         * Small ranges are sorted in place with an insertion sort
         */
        if (len <= 7) {
            // Works on out directly, which already holds the range by the entry rule. Each larger
            // predecessor is shifted right one slot until the place for current is found.
            for(long i = theStart + 1; i< theEnd; i++) {
                T current = out.get(i);
                T prev = out.get(i - 1);

                if (theComparator.compare(prev, current) > 0) {
                    long j = i;

                    do {
                        out.set(j--, prev);
                    } while (j > theStart && theComparator.compare(prev=out.get(j-1), current) > 0);

                    out.set(j, current);
                }
            }

            return;
        }

        /*
         * Find midpoint
         */
        long aMiddle = (theEnd + theStart) >>> 1;

        /*
         * Sort each halve
         */
		mergeSort(out, in, theStart, aMiddle, theComparator);
		mergeSort(out, in, aMiddle, theEnd, theComparator);

        /*
         * If the list is already in sorted order, just copy the entire
         * pre-sorted elements
         */
        if (theComparator.compare(in.get(aMiddle - 1), in.get(aMiddle)) <= 0) {
			arraycopy(in, theStart, out, theStart, len);

            return;
        }

        /*
         * Merge the two halves, copying whole runs from one half at a time;
         * the end of each run is located with a galloping search.
         */
        long r = aMiddle;
        // theStart is reused as the left cursor and r as the right cursor. i is the next write
        // position in out.
        long i = theStart;
        long aFrom;

        do {
            T fromVal = in.get(theStart);
            T rVal = in.get(r);

            if (theComparator.compare(fromVal, rVal) <= 0) {
                // -1 makes find stop at the first left element greater than rVal, so left elements
                // equal to rVal are written before it and the sort stays stable. The run is
                // [theStart, aFrom]; if nothing after theStart qualifies, aFrom is theStart.
                aFrom = find(in, rVal, -1, theStart+1, aMiddle - 1, theComparator);
                long toCopy = (aFrom - theStart + 1);
                arraycopy(in, theStart, out, i, toCopy);

                i += toCopy;
				out.set(i++, rVal);
                r++;
                theStart = aFrom + 1;
            }
            else {
                // 0 makes find stop at the first right element not less than fromVal, so equal
                // right elements stay behind fromVal. Since fromVal is greater than rVal here, the
                // run from r has at least one element.
                aFrom = find(in, fromVal, 0, r+1, theEnd -1, theComparator);
                long toCopy = (aFrom - r + 1);

                arraycopy(in, r, out, i, toCopy);

                i += toCopy;
				out.set(i++, fromVal);

                theStart++;
                r = aFrom + 1;
            }
        } while (theEnd - r > 0 && aMiddle - theStart > 0);

        // Copies whatever is left of the half that is not exhausted, possibly nothing.
        if (theEnd - r <= 0) {
			arraycopy(in, theStart, out, i, aMiddle - theStart);
        }
        else {
			arraycopy(in, r, out, i, theEnd - r);
		}
	}

	/**
	 * Returns the last index in [theLow, theHigh] whose element compares to thevalue with a result
	 * greater than theCompareValue, or theLow - 1 if there is none. The range must be sorted by
	 * the comparator.
	 */
	private static <T> long find(OffHeapObjectArray<T> theArray, T thevalue, int theCompareValue, long theLow, long theHigh, Comparator<? super T> theComparator) {
        long m = theLow;
        long d = 1;

        // gallop right to the proper side
        while (m <= theHigh) {
            // Probes theLow, then theLow+1, +3, +7, +15, doubling the step, until an element fails
            // the test or theHigh is passed. The binary search below then covers only the last
            // gap.
            if (theComparator.compare(thevalue, theArray.get(m)) <= theCompareValue) {
                theHigh = m - 1;

                break;
            }

            theLow = m + 1;
            m = m + d;
            d = d << 1;
        }

        while (theLow <= theHigh) {
            m = (theLow + theHigh) >>> 1;
            if (theComparator.compare(thevalue, theArray.get(m)) > theCompareValue) {
                theLow = m + 1;
            }
            else {
                theHigh = m - 1;
            }
        }

        return theLow - 1;
	}

	private static void checkBounds(long theLength, long theStart, long theEnd) {
		// A start equal to the end is allowed and means an empty range.
		if (theStart > theEnd) {
			throw new IllegalArgumentException("Start index " + theStart + " is greater than end index " + theEnd);
		}

		if (theStart < 0) {
			throw new ArrayIndexOutOfBoundsException("Array index out of range " + theStart);
		}

		if (theEnd > theLength) {
			throw new ArrayIndexOutOfBoundsException("Array index out of range " + theEnd);
		}
	}

	/**
	 * Searches this data structure for the specified object using the binary
	 * search algorithm. The data structure must be sorted into ascending order
	 * according to the {@linkplain Comparable natural ordering} of its elements
	 * (as by the {@link java.util.Arrays#sort(Object[])}) prior to making
	 * this call. If it is not sorted, the results are undefined. If the
	 * data structure contains multiple elements equal
	 * to the specified object, there is no guarantee which one will be found.
	 *
	 * @param    theArray the sorted array
	 * @param    theObject the value be searched for
	 * @param    theStart the lowest index to search from
	 * @param    theEnd the end index (exclusive)
	 * @return   index of the search key, if it is contained in the array
	 *	   	 otherwise, <tt>(-(<i>insertion point</i>) - 1)</tt>.  The
	 *	   	 <i>insertion point</i> is defined as the point at which the
	 *	   	 key would be inserted into the array: the index of the first
	 * 	   	 element greater than the key, or <tt>theEnd</tt> if all
	 * 	   	 elements in the range are less than the specified key.  Note
	 * 	   	 that this guarantees that the return value will be &gt;= 0 if
	 * 	   	 and only if the key is found.
	 */
	public static long binarySearch(OffHeapObjectArray<Object> theArray, Object theObject, long theStart, long theEnd) {
        long aLow = theStart;
        long aHigh = theEnd - 1;

        while (aLow <= aHigh) {
            long aMid = (aLow + aHigh) >>> 1;
			// Elements must implement Comparable or this cast throws ClassCastException.
			Comparable midVal = (Comparable) theArray.get(aMid);
			@SuppressWarnings("unchecked")
            int cmp = midVal.compareTo(theObject);

            if (cmp < 0) {
                aLow = aMid + 1;
            }
            else if (cmp > 0) {
                aHigh = aMid - 1;
            }
            else {
                return aMid; // key found
            }
        }

        return -(aLow + 1); // key not found.
	}

    public static <T> long binarySearch(OffHeapObjectArray<T> theArray,
										T theObject,
                                        long theStart,
                                        long theEnd,
										Comparator<? super T> theComparator) {
		// If no comparator is specified, just use the natural ordering
        if (theComparator == null) {
			// The raw cast routes to natural ordering, so the Comparable requirement applies.
			return binarySearch((OffHeapObjectArray) theArray, theObject, theStart, theEnd);
        }

        long aLow = theStart;
        long aHigh = theEnd - 1;

        while (aLow <= aHigh) {
            long aMid = (aLow + aHigh) >>> 1;
			T midVal = theArray.get(aMid);
            int cmp = theComparator.compare(midVal, theObject);

            if (cmp < 0) {
                aLow = aMid + 1;
            }
            else if (cmp > 0) {
                aHigh = aMid - 1;
            }
            else {
                return aMid; // key found
            }
        }

        return -(aLow + 1);
	}

	/**
	 * Searches this data structure for the specified element between the specified indices. The data array must be sorted
	 * into ascending order according to the given comparator. If it is not
	 * sorted, the results are undefined. If the data array  contains multiple elements equal to the specified object,
	 * there is no guarantee which one will be found.
	 *
	 * @param theArray the array to search
	 * @param theObject the object to find
	 * @param theStart the start index (inclusive)
	 * @param theEnd the end index (exclusive)
	 * @param theComparator the comparator used to compare elements
	 * @param <T> the element type
	 * @return the index of the element in the array or -(i+1) where i is the index at which the element would appear
	 */
	public static <T> long search(final OffHeapObjectArray<T> theArray, final T theObject, long theStart, long theEnd, final Comparator<? super T> theComparator) {
		return binarySearch(theArray, theObject, theStart, theEnd, theComparator);
    }

	public static <T> long search(OffHeapObjectArray<T> theArray, T theObject, Comparator<? super T> theComparator) {
        // Searches every slot up to length(), not size().
        return search(theArray, theObject, 0, theArray.length(), theComparator);
    }

	public static <T> long searchAfter(final OffHeapObjectArray<T> theArray, final T theObject, final Comparator<? super T> theComparator) {
		long pos = search(theArray, theObject, theComparator);

		if (pos < 0) {
			pos = normalizeAfter(pos);

		}

		return pos;
	}

	public static <T> long searchAfter(final OffHeapObjectArray<T> theArray, final T theObject, final long theStart, final long theEnd, final Comparator<T> theComparator) {
		long pos = search(theArray, theObject, theStart, theEnd, theComparator);

		if (pos < 0) {
			pos = normalizeAfter(pos);
		}

		return pos;
	}

	/**
	 * Searches for the given element in the array within the given range.  This search will return the index even if
	 * the element is not present.  Thus the returned value should be inspected to see if it matches the requirement.
	 *
	 * @param theData the array to search
	 * @param theElement the element to search for
	 * @param theStart the lower bound (inclusive)
	 * @param theEnd upper bound (exclusive)
	 * @param theComparator the comparator used to compare elements
	 * @param <T> the element type
	 * @return the negative index of where the element _would_ be found or the positive value if the element was found
	 */
	public static <T> long deferredEqualityBinarySearch(OffHeapObjectArray<T> theData, T theElement, long theStart, long theEnd, Comparator<? super T> theComparator) {
        // Unlike binarySearch, equality is tested only once after the loop. min ends at the first
        // element not less than theElement, so among duplicates the lowest index is returned.
        long min = theStart;
        long max = theEnd;

        long mid;

        // The loop always ends with min equal to max. The min < theEnd test below keeps the final
        // check from reading past the range when every element is smaller.
        while (min < max) {
            // >>> is unsigned (logical) shift
            mid = (min + max) >>> 1;

            final T location = theData.get(mid);

            final int c = theComparator.compare(location, theElement);

            if (c < 0) {
                min = mid + 1;

            } else { // anything else is either equal or greater than, which requires we check it again
                max = mid;
            }
        }

        // if equal
        if (max == min && min < theEnd && theComparator.compare(theData.get(min), theElement) == 0) {
            return min;

        } else {
            return -(min + 1);  // key not found
        }
    }

	public static <T> long deferredEqualityBinarySearchAfter(final OffHeapObjectArray<T> theData,
															   final T theElement,
                                                               final long theStart,
                                                               final long theEnd,
															   final Comparator<? super T> theComparator) {
        long pos = deferredEqualityBinarySearch(theData, theElement, theStart, theEnd, theComparator);

        if (pos < 0) {
            pos = normalizeAfter(pos);
		}

        return pos;
    }

	public static <T> long deferredEqualityBinarySearchBefore(final OffHeapObjectArray<T> theData, final T theElement, final Comparator<? super T> theComparator) {
        return deferredEqualityBinarySearchBefore(theData, theElement, 0, theData.length(), theComparator);
    }

	public static <T> long deferredEqualityBinarySearchBefore(final OffHeapObjectArray<T> theData,
                                                                final T theElement,
                                                                final long theStart,
                                                                final long theEnd,
                                                                final Comparator<? super T> theComparator) {
        long pos = deferredEqualityBinarySearch(theData, theElement, theStart, theEnd, theComparator);

        if (pos < 0) {
            pos = normalizeBefore(pos);
		}

        return pos;
    }

	public static <T> long searchBefore(final OffHeapObjectArray<T> theArray, final T theObject, final Comparator<? super T> theComparator) {
		long pos = search(theArray, theObject, theComparator);

		if (pos < 0) {
			pos = normalizeBefore(pos);

		}

		return pos;
	}

	public static <T> long searchBefore(final OffHeapObjectArray<T> theArray, final T theObject, final long theStart, final long theEnd, final Comparator<T> theComparator) {
		long pos = search(theArray, theObject, theStart, theEnd, theComparator);

		if (pos < 0) {
			pos = normalizeBefore(pos);

		}

		return pos;
	}

    /**
     * Turns -(p + 1) back into the insertion point p, the first index after the key: -4 gives 3. p
     * can equal the range end, one past the last element.
     */
    public static long normalizeAfter(final long thePosition) {
		return (thePosition + 1) * -1;
	}

    /**
     * Gives p - 1, the last index before the key: -4 gives 2. Insertion point 0 would give -1 but
     * is clamped to 0, so the result may point at an element greater than the key.
     */
    public static long normalizeBefore(final long thePosition) {
		return Math.max(0, (thePosition + 2) * -1);
	}
}
