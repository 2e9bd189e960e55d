package com.selrobex.common.memory;

/**
 * <p>An object that lives at an off-heap memory address.</p>
 */
public interface Addressable {

	/**
	 * Return the off-heap address of this object.
	 *
	 * @return the address
	 */
	long address();
}
