package com.selrobex.common.protocols.rpc;

import java.util.UUID;

/**
 * Tells which request failed: {@link #getId()} is the id of its {@link Message}, and the cause is the real failure.
 */
public class IdAwareException extends Exception {

	private final UUID mId;

	public IdAwareException(final UUID theId, final Throwable theCause) {
		super(theCause);
		mId = theId;
	}

	public UUID getId() {
		return mId;
	}
}
