package com.selrobex.common.memory;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashFunction;

/**
 * <p/>
 * Primary class used for creating off-heap data structures.  These data structures do not reside in the heap, and therefore do not perform
 * as fast as in-memory structures. In fact, since some are actually performing native allocations from the operating system, they are
 * general much slower than heap-based in-memory structures offered through {@literal https://github.com/OpenHFT}.
 * <p/>
 * <p>
 * The reason for off-heap structures is to eliminate the impact of garbage collection without having to do fancy in-memory tricks. This may
 * be useful when the data to be stored in the collections can't just grow with more heap. These structures are bounded by the amount of
 * space made directly available to this class and not by the amount of space available to the JVM.
 * </p>
 * <p/>
 * <p>
 * Most structures are based off other guava style structures either {@link List}, {@link Set}, or {@link Map} variants. Both the {@link
 * OffHeapLinkedHashSet} and {@link OffHeapLinkedHashMap} implement an LRU caching strategy. Otherwise more straightforward implementations
 * are used.
 * </p>
 * <p>
 * Note, the implementations of most structures are fully native, which means that they will allow either raw data structures or
 * serializable objects to be stored.  However, since they are allocated off heap, we must have a way of converting whatever is passed in
 * to bits.  So, in order to support this, we must have a way of knowing <i>how</i> to convert your objects to bits.  The
 * serializers defined elsewhere attempt to handle this task.  In addition, sometimes these data structures may require the hash code
 * functions that are used for generating hash code values.  While most implementations attempt to have a default, you are safer by just
 * providing a hash function to use for the values within the collection.
 * </p>
 */
public final class OffHeap implements MemoryPool {

	/**
	 * Every MemoryPool method below passes straight through to this pool.
	 */
	private final MemoryPool mPool;

	/**
	 * The shared instance wraps the system pool without the Direct check that create applies.
	 */
	private static final OffHeap SYSTEM = new OffHeap(MemoryPools.system());

	private OffHeap(MemoryPool thePool) {
		mPool = thePool;
	}

	public static OffHeap system() {
		return SYSTEM;
	}

	public static OffHeap create(MemoryPool thePool) {
		// Only direct pools are accepted, which keeps the fixed Direct answer of getType true for
		// pools built here.
		Preconditions.checkArgument(thePool.getType() == Type.Direct, "Can only create off-heap structures using direct memory");
		return new OffHeap(thePool);
	}

	/**
	 * Creates a new off-heap array of signed 64bit numbers
	 * 
	 * @return a new {@code OffHeapLongArray}
	 */
	public OffHeapLongArray newLongArray() {
        // Default expected size is 16.
        return newLongArray(16);
    }

	/**
	 * 
	 * Creates a new off-heap array of signed 64bit numbers.
	 * 
	 * @param theExpectedSize the expected size of this array
	 * @return a new {@code OffHeapLongArray}
	 */
	public OffHeapLongArray newLongArray(long theExpectedSize) {
		return OffHeapLongArray.create(mPool, theExpectedSize);
	}

	/**
	 * 
	 * Returns a view of an existing {@code OffHeapLongArray} at the provided address.
	 * 
	 * @param theAddress the address of the array to view, in the current off-heap pool
	 * @return a view of the existing {@code OffHeapLongArray} for this address
	 */
	public OffHeapLongArray getLongArray(long theAddress) {
		return OffHeapLongArray.view(mPool, theAddress);
	}

	/**
	 * Create a new {@link OffHeapObjectArray} with a default size
	 * 
	 * @param theSerializer the {@code FixedSizeObjectSerializer} for this array
	 * @return a new array backed by off-heap storage
	 */
	public <T> OffHeapObjectArray<T> newObjectArray(FixedSizeObjectSerializer<T> theSerializer) {
        // Default expected size is 16.
        return newObjectArray(theSerializer, 16);
    }

	/**
	 * 
	 * Create a new array backed by off-heap storage.
	 * 
	 * @param theExpectedSize size of the array to allocate
	 * @param theSerializer the {@code ObjectSerializer} used to store data in this array
	 * @return a new array backed by off-heap storage
	 */
	public <T> OffHeapObjectArray<T> newObjectArray(FixedSizeObjectSerializer<T> theSerializer, long theExpectedSize) {
		return OffHeapObjectArray.create(mPool, theSerializer, theExpectedSize);
	}

	/**
	 * Returns a view of an existing {@code OffHeapObjectArray} at the provided address.
	 * 
	 * @param theSerializer the {@code ObjectSerializer} for this array view
	 * @param theAddress the address of the array to view, in the current off-heap pool
	 * @return a view of the existing {@code OffHeapObjectArray} for this address
	 */
	public <T> OffHeapObjectArray<T> getObjectArray(FixedSizeObjectSerializer<T> theSerializer, long theAddress) {
		return OffHeapObjectArray.view(mPool, theSerializer, theAddress);
	}

	/**
	 * Create a {@link OffHeapArrayList} using the provided {@link ObjectSerializer}.
	 * 
	 * @param theSerializer the serializer used for storing data into the array
	 * @return a new {@code OffHeapList} implementation
	 */
	public <T> OffHeapArrayList<T> newObjectList(FixedSizeObjectSerializer<T> theSerializer) {
        // Default expected size is 16.
        return newObjectList(theSerializer, 16);
    }

	/**
	 * 
	 * Create a {@link OffHeapArrayList} using the provided {@link ObjectSerializer}.
	 * 
	 * @param theExpectedSize the size of the list to allocate
	 * @param theSerializer the serializer used for storing data into the list
	 * @return a new {@code OffHeapList} implementation
	 */
	public <T> OffHeapArrayList<T> newObjectList(FixedSizeObjectSerializer<T> theSerializer, long theExpectedSize) {
		return OffHeapArrayList.create(mPool, theSerializer, theExpectedSize);
	}

	/**
	 * Create a backing structure that is both indexable and provides map capabilities.  This creates a {@link OffHeapHashMap}.
	 * <p>
	 * The key can be any abstraction that is of a fixed size.  The size must be known before hand (when using {@code ByteBuffer}s, this
	 * should be fine, when using Strings or other variable length objects, this is not possible and will not work).
	 * </p> 
	 * <p>
	 * Note, the {@link HashableObjectSerializer} allows a nice way of generically providing hashing support, and as such, we are using it
	 * here instead of simply the {@link ObjectSerializer}.
	 * </p>
	 * @param theKeySerializer the serializer for the key objects
	 * @param theValueSerializer the serializer for the value objects
	 * @return a new {@link OffHeapMap}
	 */
	public <Key, Value> OffHeapHashMap<Key, Value> newHashMap(HashableObjectSerializer<Key> theKeySerializer,
	                                                          FixedSizeObjectSerializer<Value> theValueSerializer) {
		// No hash function is passed here, so the view's default is used. The cast narrows the map
		// type returned by view.
		return (OffHeapHashMap<Key, Value>) OffHeapHashMap.create(mPool).view(mPool, theKeySerializer, theValueSerializer);
	}

	/**
	 * Create a backing structure that is both indexable and provides map capabilities.  This creates a {@link OffHeapHashMap}.
	 * <p>
	 * The key can be any abstraction that is of a fixed size.  The size must be known before hand (when using {@code ByteBuffer}s, this
	 * should be fine, when using Strings or other variable length objects, this is not possible and will not work).
	 * </p>
	 * <p>
	 * Note, the {@link HashableObjectSerializer} allows a nice way of generically providing hashing support, and as such, we are using it
	 * here instead of simply the {@link ObjectSerializer}.
	 * </p>
	 * @param theKeySerializer the serializer for the key objects
	 * @param theValueSerializer the serializer for the value objects
	 * @param theKeyHashFunction the hash function used for the keys
	 * @return a new {@link OffHeapMap}
	 */
	public <Key, Value> OffHeapHashMap<Key, Value> newHashMap(HashFunction theKeyHashFunction,
	                                                          HashableObjectSerializer<Key> theKeySerializer,
	                                                          FixedSizeObjectSerializer<Value> theValueSerializer) {
        // Default expected size is 16.
        return newHashMap(theKeyHashFunction, theKeySerializer, theValueSerializer, 16);
    }

	/**
	 * Create a backing structure that is both indexable and provides map capabilities.  This creates a {@link OffHeapHashMap}.
	 * <p>
	 * The key can be any abstraction that is of a fixed size.  The size must be known before hand (when using {@code ByteBuffer}s, this
	 * should be fine, when using Strings or other variable length objects, this is not possible and will not work).
	 * </p>
	 * <p>
	 * Note, the {@link HashableObjectSerializer} allows a nice way of generically providing hashing support, and as such, we are using it
	 * here instead of simply the {@link ObjectSerializer}.
	 * </p>
	 * @param theKeySerializer the serializer for the key objects
	 * @param theValueSerializer the serializer for the value objects
	 * @param theKeyHashFunction the hash function used for the keys
	 * @param theExpectedSize the expected size of this map
	 * @return a new {@link OffHeapMap}
	 */
	public <Key, Value> OffHeapHashMap<Key, Value> newHashMap(HashFunction theKeyHashFunction,
	                                                          HashableObjectSerializer<Key> theKeySerializer,
	                                                          FixedSizeObjectSerializer<Value> theValueSerializer,
                                                                long theExpectedSize) {
		// The map reference and the map view both use this same pool.
		return (OffHeapHashMap<Key, Value>) OffHeapHashMap.create(mPool, theExpectedSize).view(mPool, theKeyHashFunction, theKeySerializer, theValueSerializer);
	}

	/**
	 * Create a backing structure that is both indexable and provides map capabilities.  This creates a {@link OffHeapLinkedHashMap}.
	 * <p>
	 * The key can be any abstraction that is of a fixed size.  The size must be known before hand (when using {@code ByteBuffer}s, this
	 * should be fine, when using Strings or other variable length objects, this is not possible and will not work).
	 * </p>
	 * <p>
	 * Note, the {@link HashableObjectSerializer} allows a nice way of generically providing hashing support, and as such, we are using it
	 * here instead of simply the {@link ObjectSerializer}.
	 * </p>
	 * @param theKeySerializer the serializer for the key objects
	 * @param theValueSerializer the serializer for the value objects
	 * @param theKeyHashFunction the hash function used for the keys
	 * @param theExpectedSize the expected size of this map
	 * @return a new {@link OffHeapLinkedHashMap}
	 */
	public <Key, Value> OffHeapLinkedHashMap<Key, Value> newLinkedHashMap(HashFunction theKeyHashFunction,
                                                                          HashableObjectSerializer<Key> theKeySerializer,
                                                                          FixedSizeObjectSerializer<Value> theValueSerializer,
                                                                          long theExpectedSize) {
        return OffHeapLinkedHashMap.create(mPool, theKeyHashFunction, theKeySerializer, theValueSerializer, theExpectedSize);
	}

	/**
	 * Create a backing structure that is both indexable and provides map capabilities.  This creates a {@link OffHeapLinkedHashMap}.
	 * <p>
	 * The key can be any abstraction that is of a fixed size.  The size must be known before hand (when using {@code ByteBuffer}s, this
	 * should be fine, when using Strings or other variable length objects, this is not possible and will not work).
	 * </p>
	 * <p>
	 * Note, the {@link HashableObjectSerializer} allows a nice way of generically providing hashing support, and as such, we are using it
	 * here instead of simply the {@link ObjectSerializer}.
	 * </p>
	 * @param theKeySerializer the serializer for the key objects
	 * @param theValueSerializer the serializer for the value objects
	 * @return a new {@link OffHeapLinkedHashMap}
	 */
	public <Key, Value> OffHeapLinkedHashMap<Key, Value> newLinkedHashMap(HashableObjectSerializer<Key> theKeySerializer,
	                                                                      FixedSizeObjectSerializer<Value> theValueSerializer) {
		// No expected size or hash function is passed; OffHeapLinkedHashMap picks its own.
		return OffHeapLinkedHashMap.create(mPool, theKeySerializer, theValueSerializer);
	}

	/**
	 * Create a linked set structure for the given elements.
	 * <p>
	 * Note, the {@link HashableObjectSerializer} allows a nice way of generically providing hashing support, and as such, we are using it
	 * here instead of simply the {@link ObjectSerializer}.
	 * </p>
	 * @param theElementSerializer the serializer for the elements
	 * @return a new {@link OffHeapLinkedHashSet}
	 */
	public <T> OffHeapLinkedHashSet<T> newLinkedHashSet(HashableObjectSerializer<T> theElementSerializer) {
		// No expected size or hash function is passed; OffHeapLinkedHashSet picks its own.
		return OffHeapLinkedHashSet.create(mPool, theElementSerializer);
	}

	/**
	 * Create a set that can be used for storing unique element values.
	 * <p>
	 * Note, the {@link HashableObjectSerializer} allows a nice way of generically providing hashing support, and as such, we are using it
	 * here instead of simply the {@link ObjectSerializer}.
	 * </p>
	 * @param theElementSerializer the serializer for the elements
	 * @return a new {@link OffHeapHashSet}
	 */
	public <T> OffHeapHashSet<T> newHashSet(HashableObjectSerializer<T> theElementSerializer) {
		// No expected size or hash function is passed; OffHeapHashSet picks its own.
		return OffHeapHashSet.create(mPool, theElementSerializer);
	}

	/**
	 * Create a set that can be used for storing unique element values.
	 * <p>
	 * Note, the {@link HashableObjectSerializer} allows a nice way of generically providing hashing support, and as such, we are using it
	 * here instead of simply the {@link ObjectSerializer}.
	 * </p>
	 * @param theHashFunction the hash function used for the elements
	 * @param theElementSerializer the serializer for the elements
	 * @param theExpectedSize the expected size of this set
	 * @return a new {@link OffHeapHashSet}
	 */
	public <T> OffHeapHashSet<T> newHashSet(HashFunction theHashFunction,
                                            HashableObjectSerializer<T> theElementSerializer,
                                            long theExpectedSize) {
		return OffHeapHashSet.create(mPool, theHashFunction, theElementSerializer, theExpectedSize);
	}

	/**
	 * Always reports Direct, whatever the wrapped pool reports.
	 */
	@Override
	public Type getType() {
		return Type.Direct;
	}

	@Override
	public long calloc(long theSize) {
		return mPool.calloc(theSize);
	}

	@Override
	public boolean canAllocate(long theSize) {
		return mPool.canAllocate(theSize);
	}

	@Override
	public void dispose() {
		// Disposes the wrapped pool itself, not just this wrapper. On system() that pool is shared
		// by every caller.
		mPool.dispose();
	}

	@Override
	public void close() {
		// Closing is the same as disposing the wrapped pool.
		dispose();
	}

	@Override
	public boolean free(long theAddress) {
		return mPool.free(theAddress);
	}

	@Override
	public boolean isEmpty() {
		return mPool.isEmpty();
	}

	@Override
	public long malloc(long theSize) {
		return mPool.malloc(theSize);
	}

	@Override
	public long memLeft() {
		return mPool.memLeft();
	}

	@Override
	public long size() {
		return mPool.size();
	}

	@Override
	public MemoryPool slice(long theSize) {
		// Returns the wrapped pool's slice as is, not an OffHeap, so the Direct check from create
		// is not applied to it.
		return mPool.slice(theSize);
	}
}
