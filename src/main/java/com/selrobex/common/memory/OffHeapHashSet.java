package com.selrobex.common.memory;

import com.selrobex.common.memory.buffer.LongByteBuffer;
import com.google.common.base.Preconditions;
import com.google.common.hash.HashFunction;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

/**
 * <p>A {@link java.util.Set}-like interface for off-heap storage using a hash map backend implementation.</p>
 *
 * @see OffHeapHashMap
 *
 */
public final class OffHeapHashSet<T> implements OffHeapSet<T>, MemoryFlyweight, Closeable {

	/**
	 * Our backing map which we use to implement a set
	 */
	private final OffHeapMap<T, Present> mMap;

	protected OffHeapHashSet(OffHeapMap<T, Present> theMap) {
		mMap = theMap;
	}
	
	public OffHeapHashSet(MemoryPool thePool, HashableObjectSerializer<T> theObjectSerializer, long theExpectedSize) {
		// Allocates the map root, then views it with a one-byte presence marker as every value.
		this(OffHeapHashMap.create(thePool, theExpectedSize).view(thePool, theObjectSerializer, PresentSerializer.Instance));
	}

	public OffHeapHashSet(MemoryPool thePool, HashFunction theHashFunction,
	                      HashableObjectSerializer<T> theObjectSerializer, long theExpectedSize) {
		this(OffHeapHashMap.create(thePool, theExpectedSize).view(thePool, theHashFunction, theObjectSerializer, PresentSerializer.Instance));
	}

	/**
	 * Create a set with default configuration
	 */
	public static <T> OffHeapHashSet<T> create(MemoryPool thePool, HashableObjectSerializer<T> theKeyObjectSerializer) {
		// The default expected size of 16 matches the map's default bucket count.
		return new OffHeapHashSet<T>(thePool, theKeyObjectSerializer, 16);
	}

	/**
	 * Create a set
	 */
	public static <T> OffHeapHashSet<T> create(MemoryPool thePool, HashableObjectSerializer<T> theKeyObjectSerializer, long theExpectedSize) {
		return new OffHeapHashSet<T>(thePool, theKeyObjectSerializer, theExpectedSize);
	}

	/**
	 * Create a set with a custom hashing function
	 */
	public static <T> OffHeapHashSet<T> create(MemoryPool thePool, HashFunction theHashFunction,
	                                              HashableObjectSerializer<T> theKeyObjectSerializer,
	                                              long theExpectedSize) {
		return new OffHeapHashSet<T>(thePool, theHashFunction, theKeyObjectSerializer, theExpectedSize);
	}

	/**
	 * Create a wrapper around the given off-heap location containing the set reference
	 */
	public static <T> OffHeapHashSet<T> view(final MemoryPool thePool, long theAddress,
	                                            HashFunction theHashFunction,
	                                            HashableObjectSerializer<T> theKeyObjectSerializer) {
		return new OffHeapHashSet<T>(new MapReference(theAddress).view(thePool, theHashFunction, theKeyObjectSerializer,
				                                                               PresentSerializer.Instance));
	}

	/**
	 * Create a wrapper around the given off-heap location containing the set reference
	 */
	public static <T> OffHeapHashSet<T> view(final MemoryPool thePool, long theAddress,
	                                            HashableObjectSerializer<T> theKeyObjectSerializer) {
		return new OffHeapHashSet<T>(new MapReference(theAddress).view(thePool, theKeyObjectSerializer,
		                                                                       PresentSerializer.Instance));
	}

	public long address() {
		return mMap.address();
	}

	public void setAddress(long theAddress) {
		mMap.setAddress(theAddress);
	}

	public boolean contains(T theObj) {
		return mMap.containsKey(theObj);
	}

	/**
	 * Add this element to the set
	 *
	 * @param theObj the element to add
	 * @return whether or not the element was added (true=added, false=replaced existing)
	 */
	public boolean add(T theObj) {
		// The map returns null only when the key was not already present.
		return mMap.put(theObj, Present.Instance) == null;
	}

	public boolean addAll(Iterable<T> theElems) {
		Preconditions.checkNotNull(theElems);
		boolean aChanged = false;
		for (T aObj : theElems) {
			// add() is evaluated first so that short-circuiting never skips an element.
			aChanged = add(aObj) || aChanged;
		}
		return aChanged;
	}

	public long size() {
		return mMap.size();
	}

	public boolean isEmpty() {
		return mMap.isEmpty();
	}

	public void clear() {
		mMap.clear();
	}

	public boolean remove(T theObj) {
		// The map returns the marker only when the key existed, and null otherwise.
		return mMap.remove(theObj) == Present.Instance;
	}

	public boolean removeAll(Iterable<T> theElems) {
		Preconditions.checkNotNull(theElems);
		boolean aChanged = false;
		for (T aObj : theElems) {
			// remove() is evaluated first so that short-circuiting never skips an element.
			aChanged = remove(aObj) || aChanged;
		}
		return aChanged;
	}

	/**
	 * Dump a representation of this object
	 */
	public String toString() {
		return String.format("OffHeapHashSet(%s)", size());
	}

	public void dispose() {
		mMap.dispose();
	}

	public void close() throws IOException {
		// Repeated close calls reach the map's dispose, which ignores the later calls.
		dispose();
	}

	public Iterator<T> iterator() {
		return mMap.keys().iterator();
	}

	/**
	 * We don't care what this is, it just needs to exist for the map value.
	 * This corresponds to the idea that if our key is "present" in the map.
	 */
	enum Present {
		Instance
	}

	/**
	 * Singleton serializer instance for presence marker
	 */
	enum PresentSerializer implements FixedSizeObjectSerializer<Present> {
		Instance;

		public long size() {
			// One byte per marker.
			return Byte.BYTES;
		}

		public boolean supportsNull() {
			return false;
		}

		public Present read(LongByteBuffer theBuf) {
			// Consumes the marker byte to keep the buffer position in step with the layout.
			theBuf.readByte();
			return Present.Instance;
		}

		public void write(Present theObj, LongByteBuffer theBuf) {
			// The byte's value is never inspected, and only its space matters.
			theBuf.writeByte((byte) 0);
		}
	}

}
