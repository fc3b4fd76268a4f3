/*
 * Makes String keys case-insensitive by storing them in lower case when they pass through get,
 * put, containsKey or remove. Insertion order is kept by LinkedHashMap, and non-String keys pass
 * through unchanged.
 */
package com.common.util;

import java.util.LinkedHashMap;

/**
 * A map whose String keys match ignoring case: get, put, containsKey and remove fold the key to
 * lower case.
 */
public class ReflectMap<V> extends LinkedHashMap<String, V> {

	private static final long serialVersionUID = 1L;

	/**
	 * keySet and entrySet show the stored lower-case keys.
	 */
	private static Object fold(Object key) {
		return key instanceof String ? ((String) key).toLowerCase() : key;
	}

	@Override
	public V get(Object key) {
		return super.get(fold(key));
	}

	@Override
	public V put(String key, V value) {
		return super.put((String) fold(key), value);
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(fold(key));
	}

	@Override
	public V remove(Object key) {
		return super.remove(fold(key));
	}
}
