package com.selrobex.common.memory;

import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.selrobex.common.memory.buffer.LongByteBuffers;
import com.selrobex.common.memory.buffer.OffHeapLongByteBuffer;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.hash.Funnel;
import com.google.common.hash.HashFunction;

import io.netty.util.internal.PlatformDependent;

import java.util.Iterator;
import java.util.Map;

/**
 * <p>A {@link Map}-like interface for off-heap storage using a hash map backend implementation.</p>
 */
public final class OffHeapHashMap<Key, Value> implements OffHeapMap<Key, Value>, MemoryFlyweight {

	private final HashFunction mHashFunction;
	private final Funnel<Key> mHashFunnel;
	/**
	 * Created on the first bucket() call and then reused for every bucket.
	 */
	private FlyweightOffHeapObjectList<IEntry<Key, Value>> mListView;

	/**
	 * Reusable entry flyweight view on top of off-heap memory
	 */
	private final EntryView<Key, Value> mEntryView;

	/**
	 * The serializer for the map entries
	 */
	private final MapEntrySerializer<Key, Value> mEntrySerializer;

	/**
	 * This flag lives on the heap, so other views on the same address do not see it.
	 */
	private boolean mDisposed = false;

	private final static double LOAD_FACTOR = 0.8;

	private final static int DEFAULT_BUCKET_SIZE = 16;

	/**
	 * The flyweight view into the map root object memory
	 */
	private MapReference mReference;

	/**
	 * The off-heap memory allocation pool to use
	 */
	private final MemoryPool mMemoryPool;

	OffHeapHashMap(MemoryPool theMemoryPool, MapReference theMapReference, HashFunction theHashFunction,
	               HashableObjectSerializer<Key> theKeySerializer, FixedSizeObjectSerializer<Value> theValueObjectSerializer) {
		mMemoryPool = theMemoryPool;
		mReference = theMapReference;
		mEntrySerializer = new MapEntrySerializer<Key, Value>(theKeySerializer, theValueObjectSerializer);
		// A single flyweight serves all lookups, so the values it returns are only valid until the
		// next map call.
		mEntryView = new EntryView<Key, Value>(theMemoryPool, theKeySerializer, theValueObjectSerializer);
		mHashFunnel = theKeySerializer.hashFunnel();
		mHashFunction = theHashFunction;
	}

	public static <Key, Value> OffHeapHashMap<Key, Value> create(MemoryPool theMemoryPool, HashableObjectSerializer<Key> theKeyObjectSerializer,
																			 FixedSizeObjectSerializer<Value> theValueObjectSerializer) {
		// Allocates a root with the default 16 buckets, then wraps it in a view.
		return (OffHeapHashMap<Key, Value>) create(theMemoryPool).view(theMemoryPool, theKeyObjectSerializer, theValueObjectSerializer);
	}

	/**
	 * Construct a new map
	 */
	public static <Key, Value> OffHeapHashMap<Key, Value> create(MemoryPool theMemoryPool, HashableObjectSerializer<Key> theKeyObjectSerializer,
	                                                             FixedSizeObjectSerializer<Value> theValueObjectSerializer, long theExpectedSize) {
		return (OffHeapHashMap<Key, Value>) create(theMemoryPool, theExpectedSize).view(theMemoryPool, theKeyObjectSerializer, theValueObjectSerializer);
	}

	public static <Key, Value> OffHeapHashMap<Key, Value> create(MemoryPool theMemoryPool, HashFunction theCustomKeyHashFunction,
																							 HashableObjectSerializer<Key> theKeyObjectSerializer,
																							 FixedSizeObjectSerializer<Value> theValueObjectSerializer,
																							 long theExpectedSize) {
		return (OffHeapHashMap<Key, Value>) create(theMemoryPool, theExpectedSize).view(theMemoryPool, theCustomKeyHashFunction, theKeyObjectSerializer, theValueObjectSerializer);
	}

	/**
	 * Allocate an empty map of the desired size on the off-heap store
	 *
	 * @param thePool           the pool to allocate memory from
	 * @return a pointer to the address of the new array
	 */
	static MapReference create(MemoryPool thePool) {
		return create(thePool, DEFAULT_BUCKET_SIZE);
	}

	/**
	 * Allocate an empty map of the desired size on the off-heap store
	 *
	 * @param thePool           the pool to allocate memory from
	 * @param theInitialSize             the amount of space to allocate
	 * @return a pointer to the address of the new array
	 */
	static MapReference create(MemoryPool thePool, long theInitialSize) {
		// Rounds the requested size up to a power of two, e.g. 16 gives highestOneBit(15) << 1 =
		// 16, 17 gives highestOneBit(16) << 1 = 32, and 100 gives 64 << 1 = 128. A size of 1 or
		// less gives one bucket, since a map with no bucket cannot place a key.
		long aExpectedSize = Math.max(1L, Long.highestOneBit(theInitialSize - 1) << 1);

		OffHeapLongArray aArray = OffHeapLongArray.create(thePool, aExpectedSize);

		final MapReference aRef = MapReference.allocate(thePool);

		// A new map starts empty, and every bucket slot starts at 0, which means no bucket list
		// yet.
		aRef.size(0);
		aRef.objectAddress(aArray.address());

		return aRef;
	}

	/**
	 * Get the load factor of this map
	 */
	private double loadFactor() {
		// Entries per bucket. With 16 buckets, 13 entries give 0.8125, which passes LOAD_FACTOR
		// and triggers a rehash.
		return (double) this.size() / buckets().length();
	}

	/**
	 * Get the off-heap buckets for this map
	 */
	private OffHeapLongArray buckets() {
		return OffHeapLongArray.view(mMemoryPool, mReference.objectAddress());
	}

	@Override
	public String toString() {
		return "OffHeapHashMap @ " + mReference.objectAddress();
	}

	@Override
	public void setAddress(long theAddress) {
		mReference.setAddress(theAddress);
	}

	// implements OffHeapMap<Key, Value>
	/**
	 * Remove all data from this map
	 */
	@Override
	public void clear() {
		if (mDisposed) {
			throw new IllegalStateException("Cannot access disposed object");
		}
		OffHeapLongArray aBuckets = buckets();
		final long aSize = aBuckets.length();
		// We want to remove all of our elements
		// however this leaves empty lists laying around that we should clean up.
		// The actual size of the buckets themselves shouldn't grow infinitely.
		for (long i = 0; i < aSize; i++) {
			long aAddr = aBuckets.get(i);
			// Empties each bucket list but keeps the lists and the bucket array allocated, so the
			// bucket count never shrinks.
			if (aAddr != 0) {
				bucket(aAddr).clear();
			}
		}
		mReference.size(0);
	}

	// implements OffHeapMap<Key, Value>
	@Override
	public Value put(Key theKey, Value theValue) {
		if (mDisposed) {
			throw new IllegalStateException("Cannot access disposed object");
		}
		Value aValue = insert(buckets(), theKey, theValue);
		if (aValue == null) {
			// Grows the size only when no existing key was replaced.
			mReference.size(size() + 1);
		}
		// Checked after every put, including replacements.
		if (loadFactor() > LOAD_FACTOR) {
			rehash();
		}
		return aValue;
	}

	private Value insert(OffHeapLongArray theBuckets, Key theKey, Value theValue) {
		return insert(theBuckets, hashCode(theKey), theKey, theValue);
	}

	private Value insert(OffHeapLongArray theBuckets, long theHashCode, Key theKey, Value theValue) {
		// The bucket index is the hash remainder. hashCode() applies Math.abs to the hash before
		// this.
		final long aIndex = theHashCode % theBuckets.length();
		long aAddr = theBuckets.get(aIndex);
		OffHeapList<IEntry<Key, Value>> aArray;
		if (aAddr == 0) {
			// Bucket lists are created lazily with room for 2 entries, and their address is stored
			// in the slot.
			long aPointer = FlyweightOffHeapObjectList.create(mMemoryPool, mEntrySerializer, 2);
			aArray = bucket(aPointer);
			theBuckets.set(aIndex, aPointer);
		}
		else {
			aArray = bucket(aAddr);
		}
		final long aSize = aArray.size();
		for (long i = 0; i < aSize; i++) {
			// Loads the entry into the reused flyweight, so scanning a bucket allocates nothing.
			aArray.get(i, mEntryView);

			Key aKey = mEntryView.getKey();

			if (Objects.equal(theKey, aKey)) {
				// More complicated if the type is off-heap because "old value"
				// would be replaced, most likely in-place moving the new value off-heap as well.
				// We only support fixed size values which makes this easier
				// We still need to get a copy
				final Value aOldValue = mEntryView.getValue();
				// this doesn't allocate anything, we're still in the same mem space
				// Update the key since it may change
				mEntryView.setKey(theKey);
				// Overwrites the value in place, which is possible because values have a fixed
				// serialized size.
				mEntryView.setValue(theValue);

				// The old value was read before the overwrite. A non-null return tells put() not
				// to grow the size.
				return aOldValue;
			}
		}

		// The hash is stored with the entry so that rehash can place it without hashing the key
		// again.
		aArray.add(new Entry<Key, Value>(theHashCode, theKey, theValue));
		return null;
	}

	/**
	 * Skips the key comparison because keys from the old table are already distinct. Always
	 * returns null.
	 */
	private Value rehashInsert(OffHeapLongArray theBuckets, long theHashCode, Key theKey, Value theValue) {
		final long aIndex = theHashCode % theBuckets.length();
		long aAddr = theBuckets.get(aIndex);
		OffHeapList<IEntry<Key, Value>> aArray;
		if (aAddr == 0) {
			long aPointer = FlyweightOffHeapObjectList.create(mMemoryPool, mEntrySerializer, 2);
			aArray = bucket(aPointer);
			theBuckets.set(aIndex, aPointer);
		}
		else {
			aArray = bucket(aAddr);
		}

		aArray.add(new Entry<Key, Value>(theHashCode, theKey, theValue));
		return null;
	}

	private void rehash() {
		OffHeapLongArray aBuckets = buckets();
		final long aNumBuckets = aBuckets.length();
		// Quadruples the bucket count, e.g. 16 buckets become 64.
		OffHeapLongArray aNewBuckets = OffHeapLongArray.create(mMemoryPool, aNumBuckets << 2);
		// now we need to re-add all our values
		for (long i = 0; i < aNumBuckets; i++) {
			long aAddr = aBuckets.get(i);
			if (aAddr != 0) {
				OffHeapList<IEntry<Key, Value>> aBucketArray = bucket(aAddr);
				final long aSize = aBucketArray.size();
				for (long aIdx = 0; aIdx < aSize; aIdx++) {
					IEntry<Key, Value> aEntry = aBucketArray.get(aIdx, mEntryView);
					// Uses the stored hash rather than recomputing it from the key.
					rehashInsert(aNewBuckets, aEntry.getHashCode(), aEntry.getKey(), aEntry.getValue());
					// The shared list view was repointed at a new bucket, so point it back at the original one
					aBucketArray = bucket(aAddr);
				}
			}
		}
		// Old bucket lists are freed only after every entry has been copied out of them.
		for (long i = 0; i < aNumBuckets; i++) {
			long aAddr = aBuckets.get(i);
			if (aAddr != 0) {
				ListReference.dispose(mMemoryPool, aAddr);
			}

		}
		aBuckets.dispose();
		// Points the root at the new array only after the old one is gone, so buckets() from now
		// on sees the new table.
		mReference.objectAddress(aNewBuckets.address());
	}

	/**
	 * Return the off-heap bucket list for this map
	 */
	private OffHeapList<IEntry<Key, Value>> bucket(long theAddress) {
		// There is one shared list view, and every call repoints it. A list returned earlier is
		// only valid until the next bucket() call.
		if (mListView == null) {
			mListView = FlyweightOffHeapObjectList.view(mMemoryPool, mEntrySerializer, theAddress);
		}
		else {
			mListView.setAddress(theAddress);
		}
		return mListView;
	}

	@Override
	public Value remove(Key theKey) {
		if (mDisposed) {
			throw new IllegalStateException("Cannot access disposed object");
		}
		long aHashCode = hashCode(theKey);
		OffHeapLongArray aBuckets = buckets();
		final long aIndex = aHashCode % aBuckets.length();
		final long aBucket = aBuckets.get(aIndex);

		if (aBucket != 0) {
			OffHeapList<IEntry<Key, Value>> aArray = bucket(aBucket);
			final long aSize = aArray.size();
			for (long i = 0; i < aSize; i++) {
				aArray.get(i, mEntryView);
				// check the value
				if (Objects.equal(theKey, mEntryView.getKey())) {
					final Value aValue = mEntryView.getValue();
					// Returns right after removing, because removal shifts the later indices in
					// the list.
					aArray.remove(i);
					mReference.size(size() - 1);
					return aValue;
				}
			}
		}

		return null;
	}

	/**
	 * Do we contain this key?
	 */
	@Override
	public boolean containsKey(Key theKey) {
		// A key whose value reads back as null counts as absent.
		return get(theKey) != null;
	}

	/**
	 * The hashcode for the key
	 */
	private long hashCode(Key theKey) {
		// 64-bit hash of the key as written by the serializer's funnel.
		return Math.abs(mHashFunction.newHasher().putObject(theKey, mHashFunnel).hash().asLong());
	}

	@Override
	public Value get(Key theKey) {
		if (mDisposed) {
			throw new IllegalStateException("Cannot access disposed object");
		}
		// A null key is never hashed and always reads as absent.
		if (theKey == null) {
			return null;
		}
		final long aHashCode = hashCode(theKey);
		OffHeapLongArray aBuckets = buckets();
		long aIndex = aHashCode % aBuckets.length();
		long aBucket = aBuckets.get(aIndex);
		if (aBucket != 0) {
			OffHeapList<IEntry<Key, Value>> aArray = bucket(aBucket);
			final long aSize = aArray.size();
			for (long i = 0; i < aSize; i++) {
				aArray.get(i, mEntryView);
				// check the value
				if (Objects.equal(theKey, mEntryView.getKey())) {
					return mEntryView.getValue();
				}
			}
		}

		return null;
	}

	/**
	 * Get the key iterator
	 */
	@Override
	public Iterable<Key> keys() {
		if (mDisposed) {
			throw new IllegalStateException("Cannot access disposed object");
		}
		return Iterables.transform(entries(), new Function<Map.Entry<Key, Value>, Key>() {
			public Key apply(Map.Entry<Key, Value> input) {
				return input.getKey();
			}
		});
	}

	/**
	 * Get the value iterator
	 */
	@Override
	public Iterable<Value> values() {
		if (mDisposed) {
			throw new IllegalStateException("Cannot access disposed object");
		}
		return Iterables.transform(entries(), new Function<Map.Entry<Key, Value>, Value>() {
			public Value apply(Map.Entry<Key, Value> input) {
				return input.getValue();
			}
		});
	}

	/**
	 * Get the entry iterator
	 */
	@Override
	public Iterable<Map.Entry<Key, Value>> entries() {
		return new Iterable<Map.Entry<Key, Value>>() {
			public Iterator<Map.Entry<Key, Value>> iterator() {
				return new AbstractIterator<Map.Entry<Key, Value>>() {
					private long mIndex = 0;
					private Iterator<IEntry<Key, Value>> mBucketIter = ImmutableSet.<IEntry<Key, Value>>of().iterator();

					@Override
					protected Map.Entry<Key, Value> computeNext() {
						OffHeapLongArray aBuckets = buckets();
						// Continues while buckets remain unvisited or the current bucket still has
						// entries.
						while (mIndex < aBuckets.length() || mBucketIter.hasNext()) {
							while (mBucketIter.hasNext()) {
								final Map.Entry<Key, Value> aEntry = mBucketIter.next();
								if (aEntry != null) {
									return aEntry;
								}
							}
							// All buckets are visited and the last one is drained.
							if (mIndex == aBuckets.length()) {
								break;
							}
							// Empty slots are skipped and keep the previous, already exhausted
							// iterator.
							final long aAddr = aBuckets.get(mIndex++);
							if (aAddr != 0) {
								// TODO Ensure we're not allocating anything, we should have a reusable entry here
								mBucketIter = bucket(aAddr).iterator();
							}
						}
						return endOfData();
					}
				};
			}
		};
	}

	@Override
	public long size() {
		if (mDisposed) {
			throw new IllegalStateException("Cannot access disposed object");
		}
		return mReference.size();
	}

	@Override
	public boolean isEmpty() {
		if (mDisposed) {
			throw new IllegalStateException("Cannot access disposed object");
		}
		return size() == 0;
	}

	@Override
	public void dispose() {
		// Calling dispose again does nothing.
		if (mDisposed) {
			return;
		}
		mDisposed = true;
		// The bucket lists, then the bucket array, then the root are freed, because each step
		// reads its address from the next.
		OffHeapLongArray aBuckets = buckets();
		for (long i = 0; i < aBuckets.length(); i++) {
			long aAddr = aBuckets.get(i);
			if (aAddr != 0) {
				ListReference.dispose(mMemoryPool, aAddr);
			}
		}
		aBuckets.dispose();
		mMemoryPool.free(mReference.address());
	}

	/**
	 * Implements {@link MemoryFlyweight}
	 */
	@Override
	public long address() {
		return mReference.address();
	}

	/**
	 * Create a wrapper around the given off-heap location containing the map reference
	 */
	public static <Key, Value> OffHeapMap<Key, Value> view(final MemoryPool thePool, long theAddress,
	                                                       HashFunction theHashFunction,
	                                                       HashableObjectSerializer<Key> theKeyObjectSerializer,
	                                                       FixedSizeObjectSerializer<Value> theValueObjectSerializer) {
		return new MapReference(theAddress).view(thePool, theHashFunction, theKeyObjectSerializer, theValueObjectSerializer);
	}

	/**
	 * Map entry pair
	 */
	public interface IEntry<Key, Value> extends Map.Entry<Key, Value> {
		/**
		 * Get the hashcode
		 */
		long getHashCode();
	}

	/**
	 * Holder pair implementation
	 */
	private final static class Entry<Key, Value> implements IEntry<Key, Value> {
		private final long mHashCode;
		private final Key mKey;
		private final Value mValue;

		private Entry(long theHashCode, Key theKey, Value theValue) {
			mHashCode = theHashCode;
			mKey = theKey;
			mValue = theValue;
		}

		@Override
		public long getHashCode() {
			return mHashCode;
		}

		@Override
		public Key getKey() {
			return mKey;
		}

		@Override
		public Value getValue() {
			return mValue;
		}

		@Override
		public Value setValue(Value theValue) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Map entry pair serializer implementation
	 */
	private final static class MapEntrySerializer<Key, Value> implements FixedSizeObjectSerializer<IEntry<Key, Value>> {
		private final FixedSizeObjectSerializer<Key> mKeySerializer;
		private final FixedSizeObjectSerializer<Value> mValueObjectSerializer;
		private final long mSize;

		private MapEntrySerializer(FixedSizeObjectSerializer<Key> theKeySerializer,
		                           FixedSizeObjectSerializer<Value> theValueObjectSerializer) {
			mKeySerializer = theKeySerializer;
			mValueObjectSerializer = theValueObjectSerializer;
			// Entry layout is an 8-byte hash, then the key, then the value, e.g. an 8-byte key and
			// a 1-byte value give 25 bytes.
			mSize = Long.SIZE/Byte.SIZE + mKeySerializer.size() + mValueObjectSerializer.size();
		}

		@Override
		public boolean supportsNull() {
			return false;
		}

		@Override
		public long size() {
			return mSize;
		}

		@Override
		public IEntry<Key, Value> read(LongByteBuffer theBuf) {
			// The read order must match the write order below.
			return new Entry<Key, Value>(theBuf.readLong(), mKeySerializer.read(theBuf), mValueObjectSerializer.read(theBuf));
		}

		@Override
		public void write(IEntry<Key, Value> theObj, LongByteBuffer theBuf) {
			theBuf.writeLong(theObj.getHashCode());
			mKeySerializer.write(theObj.getKey(), theBuf);
			mValueObjectSerializer.write(theObj.getValue(), theBuf);
		}
	}

	/**
	 * Map entry pointer flyweight
	 */
	private final static class EntryView<Key, Value> implements IEntry<Key, Value>, MemoryFlyweight {
		private final OffHeapLongByteBuffer mBuffer;
		private long mAddress;
		private final FixedSizeObjectSerializer<Key> mKeySerializer;
		private final FixedSizeObjectSerializer<Value> mValueObjectSerializer;

		private EntryView(MemoryPool thePool, FixedSizeObjectSerializer<Key> theKeySerializer,
		                  FixedSizeObjectSerializer<Value> theValueObjectSerializer) {
			// Starts with zero size and is repointed at each field before every access.
			mBuffer = LongByteBuffers.offHeap(thePool, 0, 0, false);
			mKeySerializer = theKeySerializer;
			mValueObjectSerializer = theValueObjectSerializer;
		}

		public String toString() {
			return "EntryView @ " + mAddress;
		}

		@Override
		public long address() {
			return mAddress;
		}

		@Override
		public long getHashCode() {
			// The hash sits at offset 0 of the entry.
			return PlatformDependent.getLong(mAddress);
		}

		@Override
		public Key getKey() {
			if (mAddress == 0) {
				return null;
			}
			// Setting the address doesn't do any allocations,
			// setting the address size will resize if the capacity is larger than we need
			mBuffer.setAddress(mAddress + Long.SIZE/Byte.SIZE, mKeySerializer.size());
			return mKeySerializer.read(mBuffer);
		}

		@Override
		public Value getValue() {
			if (mAddress == 0) {
				return null;
			}
			// The value starts after the hash and the key.
			mBuffer.setAddress(mAddress + Long.SIZE/Byte.SIZE + mKeySerializer.size(), mValueObjectSerializer.size());

			return mValueObjectSerializer.read(mBuffer);
		}

		public Key setKey(Key theValue) {
			// Resets the writer index so the key is written at the start of its field.
			mBuffer.setAddress(mAddress + Long.SIZE/Byte.SIZE, mKeySerializer.size()).writerIndex(0);
			mKeySerializer.write(theValue, mBuffer);
			// Always returns null, not the previous key.
			return null;
		}

		@Override
		public Value setValue(Value theValue) {
			// Resets the writer index so the value overwrites its own field.
			mBuffer.setAddress(mAddress + Long.SIZE/Byte.SIZE + mKeySerializer.size(), mValueObjectSerializer.size()).writerIndex(0);
			mValueObjectSerializer.write(theValue, mBuffer);
			return null;
		}

		@Override
		public void setAddress(long theAddress) {
			mAddress = theAddress;
		}
	}
}
