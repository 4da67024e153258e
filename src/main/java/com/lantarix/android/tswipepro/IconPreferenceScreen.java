package com.lantarix.android.tswipepro;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A preference row with an icon, taken from the icon attribute in XML or set with setIcon. The
 * framework's preference row already shows an icon, so only the attribute is read here.
 */
public class IconPreferenceScreen extends Preference
{
	public IconPreferenceScreen(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreferenceScreen);
		setIcon(a.getDrawable(R.styleable.IconPreferenceScreen_icon));
		a.recycle();
	}
}
