package com.beldano.android.chessplanet;

import android.util.SparseArray;

/**
 * Very simple generic cache.
 */
public class ObjectCache {

	/**
	 * The map is static, so every instance sees the same entries. Keys are plain ints, so callers
	 * must keep their keys distinct.
	 */
	private static final SparseArray<Object> cache = new SparseArray<>();
	private static ObjectCache instance = null;

	// hidden
	private ObjectCache() {}

	/**
	 * Obtains the singleton instance of <code>ObjectCache</code>.
	 * @return the instance of <code>ObjectCache</code>, created on first use
	 */
	public static ObjectCache getInstance() {
		if (instance == null) instance = new ObjectCache();
		return instance;
	}

	/**
	 * Clears cached data, if an instance exists.
	 */
	public static void reset() {
		// With no instance, nothing can have been stored, because putValue needs an instance. So
		// skipping the clear loses nothing.
		if (instance != null) instance.clearEntries();
	}

	private void clearEntries() {
		cache.clear();
	}

	/**
	 * Obtains the value in the cache, <code>null</code> if not present.
	 *
	 * @param key the key of the value to find
	 * @return the value or <code>null</code> if not present
	 */
	public Object getValue(int key) {
		return cache.get(key);
	}

	/**
	 * Stores a value in the cache.
	 *
	 * @param key   the key to store a value
	 * @param value the value to store
	 */
	public void putValue(int key, Object value) {
		cache.put(key, value);
	}

}
