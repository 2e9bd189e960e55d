package com.selrobex.common.memory;

/**
 * <p>Thrown when a {@link MemoryPool} has not enough space left for an allocation.</p>
 */
public class NotEnoughMemoryException extends RuntimeException {

	public NotEnoughMemoryException(final String theMessage) {
		super(theMessage);
	}
}
