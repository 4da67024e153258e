/*
 * Pairs a suggested word with a Rect; clear resets both, allocating a new Rect rather than
 * emptying the old one.
 */
package com.lantarix.android.tswipepro;

import android.graphics.Rect;

class SuggestionWord
{
    public String word;
    public Rect r;
    
    public SuggestionWord()
    {
        clear();
    }
    
    public void clear()
    {
        word = "";
        r = new Rect();
    }
}
