package com.lantarix.android.tswipepro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Empty input view of window mode. TSwipe shows it in place of the keyboard, which then floats in
 * a popup above it, and uses it as the anchor and window token of its popups.
 */
public class EmptyKeyboardView extends View
{
	public EmptyKeyboardView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Full width and 1 px high, so the input area covers nothing of the application; the
		// floating window may reach down to 1 px below this view's top.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 1);
	}
}
