package com.selrobex.drasator.index;

/**
 * <p>
 * Mutable implementation of a {@link Quad}
 * </p>
 */
public interface MutableQuad extends Quad, MutableSupportsContext {

	/**
	 * Setting a field changes the equality and ordering of this instance.
	 */
	void setX(long theX);

	void setY(long theY);

	void setZ(long theZ);
}
