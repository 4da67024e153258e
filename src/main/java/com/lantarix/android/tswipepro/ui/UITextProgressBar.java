/*
 * Draws the normal progress bar, then paints a text label centred over it, with a text size of
 * half the view height; setText and setTextColor store their value and invalidate so onDraw
 * repaints.
 */
package com.lantarix.android.tswipepro.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Progress bar that displays some text on it
 * FIXME the text needs to also account for padding on the view...
 * 
 */
public class UITextProgressBar extends ProgressBar {
	// status bar text
	private Rect m_TextRect = new Rect();
	private String m_Text = "";
	private Paint m_Paint = new Paint();
	/**
	 * onDraw applies this colour before drawing, so the black set in the constructors never shows
	 * on the text.
	 */
	private int m_TextColor = Color.WHITE;

	public UITextProgressBar(Context context) {
		super(context);
		m_Paint.setColor(Color.BLACK);
	}

	public UITextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_Paint.setColor(Color.BLACK);
	}

	public UITextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		m_Paint.setColor(Color.BLACK);
	}
	
	 @Override
     protected synchronized void onDraw(Canvas canvas) {
			super.onDraw(canvas);
	       
			int w = getWidth();
			int h = getHeight();
	       
			int textSize = h / 2;
			m_Paint.setColor(m_TextColor);
	        m_Paint.setShadowLayer(5, 0, 0, Color.BLACK);
	        m_Paint.setTextSize(textSize);

	        // centre
	        m_Paint.getTextBounds(m_Text, 0, m_Text.length(), m_TextRect);
	        // Text bounds are measured from the baseline origin, so subtracting their centre
	        // centres the glyphs; for example, w=200 and centerX=30 give x=70.
	        int x = (w / 2) - m_TextRect.centerX();
	        // centerY is negative because glyphs sit above the baseline, so y falls below the
	        // midline.
	        int y = (h / 2) - m_TextRect.centerY();
	        
	        canvas.drawText(m_Text, x, y, m_Paint);
	}
	 
	 public synchronized void setText(String text) {
	        m_Text = text;
	        this.invalidate();
	    }
	 
	 public void setTextColor(int color) {
		 m_TextColor = color;
		 m_Paint.setColor(color);
		 this.invalidate();
	 }
}
