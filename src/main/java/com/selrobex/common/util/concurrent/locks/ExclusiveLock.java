package com.selrobex.common.util.concurrent.locks;

import java.util.concurrent.locks.Lock;

/**
 * A lock that at most one thread holds at a time.
 */
public interface ExclusiveLock extends Lock {
}
