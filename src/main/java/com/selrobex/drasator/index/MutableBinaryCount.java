package com.selrobex.drasator.index;

/**
 * <p>Mutable version of a {@link BinaryCount}</p>
 */
public interface MutableBinaryCount extends BinaryCount, MutableIndexCount {

	/**
	 * Setting a field changes the instance's equality, hash and order.
	 */
	void setX(long theX);

	void setY(long theY);
}
