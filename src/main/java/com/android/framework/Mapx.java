/*
 * A HashMap whose getString returns the value's toString, or null when the key is absent or maps
 * to null.
 */
package com.android.framework;

import java.util.HashMap;

public class Mapx<K, V> extends HashMap<K, V> {

	public String getString(Object key) {
		V value = get(key);
		return value == null ? null : value.toString();
	}
}
