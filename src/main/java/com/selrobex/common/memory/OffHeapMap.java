package com.selrobex.common.memory;

import com.selrobex.common.base.Disposable;

import java.util.Map;

/**
 * <p>A {@link Map}-like store kept off-heap.</p>
 */
public interface OffHeapMap<Key, Value> extends Disposable, MemoryFlyweight {

	/**
	 * @return the previous value of the key, or {@code null} if it was absent
	 */
	Value put(Key theKey, Value theValue);

	Value get(Key theKey);

	/**
	 * @return the removed value, or {@code null} if the key was absent
	 */
	Value remove(Key theKey);

	boolean containsKey(Key theKey);

	Iterable<Key> keys();

	Iterable<Value> values();

	Iterable<Map.Entry<Key, Value>> entries();

	long size();

	boolean isEmpty();

	void clear();
}
