/*
 * Hands out new exclusive locks; the class itself cannot be instantiated.
 */
package com.selrobex.common.util.concurrent.locks;

/**
 * Locking utilities
 */
public final class Locks {

	private Locks() {
		throw new AssertionError();
	}	

	public static ExclusiveLock newExclusiveLock() {
		return new FIFOMutex();
	}
	
}
