/*
 * Pairs a character with a mapped string, and clear resets both fields.
 */
package com.lantarix.android.tswipepro;

class MapChar {
	public char c;
	public String map;

	public MapChar(char c, String map) {
		this.c = c;
		this.map = map;
	}

	public void clear() {
		c = 0;
		map = "";
	}
}
