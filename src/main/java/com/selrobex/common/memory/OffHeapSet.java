package com.selrobex.common.memory;

/**
 * <p>A collection of unique elements kept off-heap.</p>
 */
public interface OffHeapSet<T> extends OffHeapCollection<T> {
}
