package com.selrobex.common.base;

/**
 * <p>An object holding resources, such as off-heap memory, that must be released explicitly.</p>
 */
public interface Disposable {

	/**
	 * Release the resources held by this object. The object must not be used afterwards.
	 */
	void dispose();
}
