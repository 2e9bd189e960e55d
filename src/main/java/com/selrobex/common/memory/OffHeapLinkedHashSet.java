/*
 * Provides a set whose operations all pass through to a wrapped OffHeapSet. That set is an
 * OffHeapHashSet built over an OffHeapLinkedHashMap, which records keys in first-insertion order.
 * The map's values use a presence serializer, so only keys carry data.
 */
package com.selrobex.common.memory;

import java.util.Iterator;

/**
 * <p>
 * An effectively unbounded set kept outside of the heap.
 * </p>
 *
 */
public final class OffHeapLinkedHashSet<T> implements OffHeapSet<T> {

	/**
	 * The set holding the data.
	 */
	private final OffHeapSet<T> mSet;
	
	OffHeapLinkedHashSet(final OffHeapSet<T> theSet) {
		mSet = theSet;
	}

	public static <T> OffHeapLinkedHashSet<T> create(final MemoryPool thePool,
                                                     final HashableObjectSerializer<T> theObjectSerializer) {
		// Uses 16 as the expected size when the caller gives none.
		return create(thePool, theObjectSerializer, 16L);
	}

	public static <T> OffHeapLinkedHashSet<T> create(final MemoryPool thePool,
	                                                 final HashableObjectSerializer<T> theObjectSerializer,
	                                                 final long theExpectedSize) {
		// The expected size goes through to the underlying hash map. PresentSerializer.Instance
		// supplies the fixed-size value stored with each element.
		return new OffHeapLinkedHashSet<T>(new OffHeapHashSet<T>(OffHeapLinkedHashMap.create(thePool, theObjectSerializer, OffHeapHashSet.PresentSerializer.Instance, theExpectedSize)));
	}

	@Override
	public long address() {
		return mSet.address();
	}

	@Override
	public boolean add(final T theObj) {
		return mSet.add(theObj);
	}

	@Override
	public boolean addAll(final Iterable<T> theElems) {
		return mSet.addAll(theElems);
	}

	@Override
	public void clear() {
		mSet.clear();
	}

	@Override
	public boolean contains(final T theObj) {
		return mSet.contains(theObj);
	}

	@Override
	public boolean isEmpty() {
		return mSet.isEmpty();
	}

	@Override
	public boolean remove(final T theObj) {
		return mSet.remove(theObj);
	}

	@Override
	public boolean removeAll(final Iterable<T> theElems) {
		return mSet.removeAll(theElems);
	}

	@Override
	public long size() {
		return mSet.size();
	}

	@Override
	public void dispose() {
		mSet.dispose();
	}

	@Override
	public Iterator<T> iterator() {
		return mSet.iterator();
	}
}
