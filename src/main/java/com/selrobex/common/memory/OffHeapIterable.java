/*
 * Declares a package-private interface that combines Iterable and Disposable without adding
 * members.
 */
package com.selrobex.common.memory;

import com.selrobex.common.base.Disposable;

interface OffHeapIterable<T> extends Iterable<T>, Disposable {
}
