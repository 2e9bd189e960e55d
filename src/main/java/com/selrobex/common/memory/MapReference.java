package com.selrobex.common.memory;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import io.netty.util.internal.PlatformDependent;

/**
 * <p>Off-heap reference to a map</p>
 *
 * <p>The structure is as following:</p>
 *
 * <table>
 *     <tr>
 *         <td>Address</td>
 *     </tr>
 *     <tr>
 *         <td>Size</td>
 *     </tr>
 * </table>
 */
final class MapReference extends Reference {

    /**
     * The size sits 8 bytes into the reference, after the address slot shown in the table above.
     */
    static final long OFFSET_SIZE = Long.BYTES;

    /**
     * Total footprint is 16 bytes: an address followed by a size.
     */
    static final long SIZE = Long.BYTES + Long.BYTES;

    /**
     * Allocate space for a new map reference in the given {@link MemoryPool}.
     *
     * @param thePool the memory pool
     * @return the new instance
     */
    public static MapReference allocate(MemoryPool thePool) {
        // Uses malloc, and the size field is not set here; callers must set it.
        long aPointer = thePool.malloc(SIZE);
        return new MapReference(aPointer);
    }

    /**
     * Create a new map reference stored at the specified memory address.
     *
     * @param theAddress the memory address to access the reference.
     */
    MapReference(long theAddress) {
        super(theAddress);
    }

    /**
     * Get the size of the map.
     *
     * @return the size of the map
     */
    public long size() {
        // Raw memory read with no bounds check. The address must still be allocated.
        return PlatformDependent.getLong(mAddress + OFFSET_SIZE);
    }

    /**
     * Set the size of the map.
     *
     * @param theLength the length
     */
    public void size(long theLength) {
        PlatformDependent.putLong(mAddress + OFFSET_SIZE, theLength);
    }

    /**
     * Creates a map view for the given {@link MemoryPool} using the default hash function implementation.
     *
     * @param thePool                   the memory pool
     * @param theKeyObjectSerializer    the object serializer for the map keys
     * @param theValueObjectSerializer  the object serializer for the map values
     * @return the map view
     */
    public <Key, Value> OffHeapMap<Key, Value> view(MemoryPool thePool,
                                                    HashableObjectSerializer<Key> theKeyObjectSerializer,
                                                    FixedSizeObjectSerializer<Value> theValueObjectSerializer) {
        // Hash codes from goodFastHash may differ between JVM runs. Keep this default only for
        // data that never outlives the process.
        return view(thePool,
                    Hashing.goodFastHash(64),
                    theKeyObjectSerializer,
                    theValueObjectSerializer);
    }

    /**
     * Creates a map view for the given {@link MemoryPool}.
     *
     * @param thePool                   the memory pool
     * @param theHashFunction           the hash function used for the map keys
     * @param theKeyObjectSerializer    the object serializer for the map keys
     * @param theValueObjectSerializer  the object serializer for the map values
     * @return the map view
     */
    public <Key, Value> OffHeapMap<Key, Value> view(MemoryPool thePool,
                                                    HashFunction theHashFunction,
                                                    HashableObjectSerializer<Key> theKeyObjectSerializer,
                                                    FixedSizeObjectSerializer<Value> theValueObjectSerializer) {
        // Each call builds a new view object over this same reference.
        return new OffHeapHashMap<>(thePool,
                                    this,
                                    theHashFunction,
                                    theKeyObjectSerializer,
                                    theValueObjectSerializer);
    }
}
