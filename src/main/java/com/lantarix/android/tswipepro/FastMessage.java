/*
 * Holds a word with a rectangle, both reset by clear().
 */
package com.lantarix.android.tswipepro;

import android.graphics.Rect;

class FastMessage
{
	public String word;
	public Rect r;
	
	public FastMessage() {
		clear();
	}
	
	public void clear() {
		word = "";
		r = new Rect();
	}
}
