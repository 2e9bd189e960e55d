package com.selrobex.common.memory;

/**
 * <p>Off-heap reference to a list: the address of its element array, then the number of elements in the list.</p>
 */
final class ListReference extends Reference {

	/**
	 * The size sits 8 bytes into the reference, after the array address.
	 */
	static final long OFFSET_SIZE = Long.BYTES;

	/**
	 * Total footprint is 16 bytes: an address followed by a size.
	 */
	static final long SIZE = Long.BYTES + Long.BYTES;

	/**
	 * Allocate a zeroed list reference, i.e. an empty list, in the given {@link MemoryPool}.
	 *
	 * @param thePool the memory pool
	 * @return the new instance
	 */
	static ListReference allocate(final MemoryPool thePool) {
		return new ListReference(thePool.calloc(SIZE));
	}

	/**
	 * Free a list: its element array first, then the reference at the given address.
	 *
	 * @param thePool    the pool the list was allocated from
	 * @param theAddress the address of the list reference
	 */
	static void dispose(final MemoryPool thePool, final long theAddress) {
		thePool.free(new ListReference(theAddress).objectAddress());
		thePool.free(theAddress);
	}

	ListReference(final long theAddress) {
		super(theAddress);
	}

	long listSize() {
		return Memory.getLong(mAddress + OFFSET_SIZE);
	}

	void listSize(final long theSize) {
		Memory.putLong(mAddress + OFFSET_SIZE, theSize);
	}

	/**
	 * Point the list at a new element array and set its size.
	 *
	 * @param theObjectAddress the address of the element array
	 * @param theSize          the number of elements in the list
	 */
	void updateListInfo(final long theObjectAddress, final long theSize) {
		objectAddress(theObjectAddress);
		listSize(theSize);
	}
}
