/*
 * Stores key-value pairs off the heap while remembering the order in which keys were first added.
 * Values live in an OffHeapHashMap, and the keys are also appended to a separate OffHeapArrayList.
 * Lookups, size and containment go straight to the hash map. Key, value and entry iteration walks
 * the list and looks each key up in the map. put and remove keep the two structures in step by
 * checking whether the map reported a previous value.
 */
package com.selrobex.common.memory;

import com.google.common.base.Function;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterables;
import com.google.common.hash.HashFunction;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * An effectively unbounded ordered map kept outside of the heap.
 * </p>
 *
 */
public final class OffHeapLinkedHashMap<Key, Value> implements OffHeapMap<Key, Value> {

	/**
	 * The keys in insertion order.
	 */
	private final OffHeapArrayList<Key> mInsertionOrder;

	/**
	 * The map holding the data.
	 */
	private final OffHeapHashMap<Key, Value> mMap;
	
	/**
	 * Takes an already built list and map, so the caller must pass a pair that holds the same
	 * keys; the create methods below build both empty.
	 */
	OffHeapLinkedHashMap(final OffHeapArrayList<Key> theInsertionOrder, final OffHeapHashMap<Key, Value> theMap) {
		mInsertionOrder = theInsertionOrder;
		mMap = theMap;
	}
	
	/**
	 * Each create overload builds a fresh list and hash map from the same pool and key serializer.
	 * The overloads differ only in the expected size or hash function handed to the hash map.
	 */
	public static <Key, Value> OffHeapLinkedHashMap<Key, Value> create(final MemoryPool theMemoryPool,
	                                                                   final HashableObjectSerializer<Key> theKeyObjectSerializer,
	                                                                   final FixedSizeObjectSerializer<Value> theValueObjectSerializer) {
		return new OffHeapLinkedHashMap<Key, Value>(OffHeapArrayList.create(theMemoryPool, theKeyObjectSerializer),
                                                    OffHeapHashMap.create(theMemoryPool, theKeyObjectSerializer, theValueObjectSerializer));
	}

	public static <Key, Value> OffHeapLinkedHashMap<Key, Value> create(final MemoryPool theMemoryPool,
	                                                                   final HashableObjectSerializer<Key> theKeyObjectSerializer,
	                                                                   final FixedSizeObjectSerializer<Value> theValueObjectSerializer,
	                                                                   final long theExpectedSize) {
		return new OffHeapLinkedHashMap<Key, Value>(OffHeapArrayList.create(theMemoryPool, theKeyObjectSerializer),
                                                    OffHeapHashMap.create(theMemoryPool, theKeyObjectSerializer, theValueObjectSerializer, theExpectedSize));
	}

	public static <Key, Value> OffHeapLinkedHashMap<Key, Value> create(final MemoryPool thePool,
	                                                                   final HashFunction theKeyHashFunction,
	                                                                   final HashableObjectSerializer<Key> theKeySerializer,
	                                                                   final FixedSizeObjectSerializer<Value> theValueSerializer,
	                                                                   final long theExpectedSize) {
		return new OffHeapLinkedHashMap<Key, Value>(OffHeapArrayList.create(thePool, theKeySerializer),
		                                            OffHeapHashMap.create(thePool, theKeyHashFunction, theKeySerializer, theValueSerializer, theExpectedSize));
	}

	/**
	 * Only the hash map is repointed; the insertion-order list keeps its own memory, so address
	 * and setAddress do not cover the ordering.
	 */
	@Override
	public void setAddress(final long theAddress) {
		mMap.setAddress(theAddress);
	}

	@Override
	public long address() {
		return mMap.address();
	}

	@Override
	public void dispose() {
		// Both structures own pool memory, so both must be disposed.
		mMap.dispose();
		mInsertionOrder.dispose();
	}

	@Override
	public Iterable<Value> values() {
		// The transform is lazy, so each value is fetched by a hash lookup when iteration reaches
		// its key, not when values() is called.
		return Iterables.transform(keys(), new Function<Key, Value>() {
			@Override
			public Value apply(Key input) {
				return mMap.get(input);
			}
		});
	}
	
	@Override
	public String toString() {
		return mMap.toString();
	}

	@Override
	public long size() {
		return mMap.size();
	}

	@Override
	public Value remove(final Key theKey) {
		Value aRemove = mMap.remove(theKey);

		// The key is taken out of the order list only when the map held a value for it, so
		// removing an absent key leaves the list untouched.
		if (aRemove != null) {
			mInsertionOrder.remove(theKey);
		}

		return aRemove;
	}

	@Override
	public Value put(final Key theKey, final Value theValue) {
		final Value aValue = mMap.put(theKey, theValue);

		// A null previous value marks a new key, which is appended to the order list. For example,
		// put(a,1) returns null and appends a; a later put(a,2) returns 1, so a keeps its original
		// position.
		if (aValue == null) {
			mInsertionOrder.add(theKey);
		}

		return aValue;
	}

	@Override
	public Iterable<Key> keys() {
        return new Iterable<Key>() {
            @Override
            public Iterator<Key> iterator() {
                return mInsertionOrder.iterator();
            }
        };
	}

	@Override
	public boolean isEmpty() {
		return mMap.isEmpty();
	}

	@Override
	public Value get(final Key theKey) {
		return mMap.get(theKey);
	}

	@Override
	public Iterable<Map.Entry<Key, Value>> entries() {
        return new Iterable<Map.Entry<Key, Value>>() {
            @Override
            public Iterator<Map.Entry<Key, Value>> iterator() {
                // A new iterator is created on each call, so every loop starts from the first
                // inserted key.
                return new OrderedEntryIterator<Key, Value>(mInsertionOrder, mMap);
            }
        };
	}

	@Override
	public boolean containsKey(final Key theKey) {
		return mMap.containsKey(theKey);
	}

	@Override
	public void clear() {
		mMap.clear();
		mInsertionOrder.clear();
	}

    /**
     * Pairs each key from the order list with its current value in the map, building one immutable
     * entry per key. It signals the end once the key iterator runs out.
     */
    private static class OrderedEntryIterator<Key, Value> extends AbstractIterator<Map.Entry<Key, Value>> {

        private final Iterator<Key> mKeyIterator;
        private final OffHeapHashMap<Key, Value> mMap;

        public OrderedEntryIterator(final OffHeapArrayList<Key> theInsertionOrder, final OffHeapHashMap<Key, Value> theMap) {
            mKeyIterator = theInsertionOrder.iterator();
            mMap = theMap;
        }

        @Override
        protected Map.Entry<Key, Value> computeNext() {
            if (mKeyIterator.hasNext()) {
                final Key aKey = mKeyIterator.next();
                return new AbstractMap.SimpleImmutableEntry<Key, Value>(aKey, mMap.get(aKey));
            }

            return endOfData();
        }
    }
}
