package com.selrobex.common.memory;

import com.google.common.hash.Funnel;

/**
 * An {@link ObjectSerializer} that supports hashing.
 */
public interface HashableObjectSerializer<T> extends FixedSizeObjectSerializer<T> {

	/**
	 * The {@link Funnel} used for generating hash codes.
	 *
	 * @return the funnel
	 */
	Funnel<T> hashFunnel();
}
