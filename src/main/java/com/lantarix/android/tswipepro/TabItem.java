/*
 * Holds one tab's title, icon, text colour and leading gap, plus the rectangle TabView computes
 * for it on each draw.
 */
package com.lantarix.android.tswipepro;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

class TabItem {
	public String title;
	public Drawable d;
	/**
	 * Set by TabView on each draw and used to hit-test taps.
	 */
	public RectF r;
	public int color;
	public int gapWidth;
	
	public TabItem(){
		clear();
	}
	
	public void clear(){
		title = "";
		d = null;
		r = new RectF();
		color = Color.WHITE;
		gapWidth = 0;
	}
}
