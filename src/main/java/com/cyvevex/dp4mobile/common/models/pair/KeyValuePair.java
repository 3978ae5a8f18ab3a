/*
 * Immutable pair of two strings, both fixed at construction and read back through getters; either
 * may be null.
 */
package com.cyvevex.dp4mobile.common.models.pair;

public class KeyValuePair {
	
	private final String key;
	private final String value;
	
	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getValue() {
		return value;
	}
}
