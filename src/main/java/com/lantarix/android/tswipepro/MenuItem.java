/*
 * One menu entry: a title, an icon and a hit rectangle, which clear resets to an empty title, a
 * null icon and an empty rectangle.
 */
package com.lantarix.android.tswipepro;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;

class MenuItem {
    public String title;
    public Drawable d;
    public RectF r;

    public MenuItem() {
        clear();
    }

    public void clear() {
        title = "";
        d = null;
        r = new RectF();
    }
}
