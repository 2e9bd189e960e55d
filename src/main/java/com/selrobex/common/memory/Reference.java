package com.selrobex.common.memory;

/**
 * <p>Flyweight over an off-heap reference whose first 8 bytes hold the address of the object it refers to.</p>
 */
abstract class Reference implements MemoryFlyweight {

	/**
	 * The address of the reference itself
	 */
	protected long mAddress;

	Reference(final long theAddress) {
		mAddress = theAddress;
	}

	@Override
	public long address() {
		return mAddress;
	}

	@Override
	public void setAddress(final long theAddress) {
		mAddress = theAddress;
	}

	/**
	 * Get the address of the referred object.
	 *
	 * @return the address stored at offset 0
	 */
	public long objectAddress() {
		return Memory.getLong(mAddress);
	}

	/**
	 * Set the address of the referred object.
	 *
	 * @param theAddress the address to store at offset 0
	 */
	public void objectAddress(final long theAddress) {
		Memory.putLong(mAddress, theAddress);
	}
}
