package com.lantarix.android.tswipepro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A font's name drawn in that font, one line; the rows of FontList.
 */
public class FontView extends View
{
	private static final int FONT_SIZE_SP = 20;
	private String m_Name = "";
	private Paint m_Paint = new Paint();

	public FontView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		m_Paint.setAntiAlias(true);
		m_Paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, FONT_SIZE_SP, getResources().getDisplayMetrics()));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// All the width offered, and one line of the font plus padding in height.
		int height = (int) Math.ceil(m_Paint.getFontSpacing()) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Baseline one ascent below the top padding
		canvas.drawText(m_Name, getPaddingLeft(), getPaddingTop() - m_Paint.ascent(), m_Paint);
	}

	public void setTypeFace(Typeface typeface)
	{
		m_Paint.setTypeface(typeface);
		// Fonts differ in line height, so the row is measured again.
		requestLayout();
		invalidate();
	}

	public void setName(String name)
	{
		m_Name = name;
		invalidate();
	}

	public void setNameColor(int color)
	{
		m_Paint.setColor(color);
		invalidate();
	}
}
