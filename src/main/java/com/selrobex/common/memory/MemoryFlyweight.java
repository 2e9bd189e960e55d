package com.selrobex.common.memory;

/**
 * <p>A small heap object that reads and writes the off-heap data at an address which can be changed, so one instance can
 * serve many off-heap objects without allocating.</p>
 */
public interface MemoryFlyweight extends Addressable {

	/**
	 * Point this flyweight at another off-heap object.
	 *
	 * @param theAddress the address of the object
	 */
	void setAddress(long theAddress);
}
