/*
 * A view that draws one word through CanvasEx and sizes itself to fit it. setWord measures the
 * word with m_Paint at the current base font size, stores the width and height, then asks for
 * layout and a redraw. onMeasure reports exactly those stored sizes, and onDraw clears the canvas
 * and draws the word in the preview colour with a black outline colour and shadow. setSize only
 * changes the font size used by the next setWord, and does not remeasure on its own.
 */
package com.lantarix.android.tswipepro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.lantarix.android.tswipepro.ui.UIMetrics;

public class WordView extends View
{
	private static final int LOWER_FONT_SIZE = 30;
	private int m_nBaseFontSize = LOWER_FONT_SIZE;
	private String m_Word = "";
	private CanvasEx m_CanvasEx = new CanvasEx();

	private Rect m_TextRect = new Rect();
	private Rect m_KeyRect = new Rect();
	private Paint m_Paint = new Paint();
	
	private int m_nWidth;
	private int m_nHeight;

	public WordView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Define the default font style
		m_Paint.setAntiAlias(true);
		m_Paint.setStrokeWidth(0.0f);
		m_Paint.setTextSize(m_nBaseFontSize);

		// Until setWord runs, the view is twice the width of "_" and one font size tall.
		m_Paint.getTextBounds("_", 0, 1, m_TextRect);
		m_nWidth = m_TextRect.width() * 2;
		m_nHeight = m_nBaseFontSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The parent's measure specs are ignored; the size comes only from the constructor or
		// setWord.
		setMeasuredDimension(m_nWidth, m_nHeight);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (canvas != null)
		{
			super.onDraw(canvas);
		}

		m_CanvasEx.setCanvas(canvas);

		// Clear background
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		// Set view size & position
		int left = 0, right = m_nWidth;
		int top = 0, bottom = m_nHeight;
		m_KeyRect.set(left, top, right, bottom);

		// Set font properties
		int fontSize = m_nBaseFontSize;
		int yOffset = 0;
		boolean draw12 = true;
		int fontColor1 = TSwipe.Options.SwipePreviewWordColor;
		int fontColor2 = Color.BLACK;
		int fontShadowColor = Color.BLACK;

		m_CanvasEx.setFontSize(fontSize);
		m_CanvasEx.setDraw12(draw12);
		m_CanvasEx.setColor1(fontColor1);
		m_CanvasEx.setColor2(fontColor2);
		m_CanvasEx.setShadowColor(fontShadowColor);
		m_CanvasEx.setStrokeWidth(UIMetrics.WidthPer1MM);

		// Draw the text
		m_CanvasEx.drawText(m_Word, m_KeyRect, yOffset != 0, 1, 1);
	}
	
	public void setSize(int size)
	{
		// No remeasure or redraw happens here; the new size takes effect at the next setWord.
		m_nBaseFontSize = size;
	}
	
	public void setWord(String word)
	{
		m_Word = word;
		
		m_Paint.setTextSize(m_nBaseFontSize);
		m_Paint.getTextBounds(word, 0, word.length(), m_TextRect);
		// Adds a 3 mm margin to each dimension; a word whose bounds are 120 px wide becomes 120 px
		// plus 3 mm converted to pixels.
		m_nWidth = m_TextRect.width() + (int) UIMetrics.getWidthPerMM(3.0f);
		m_nHeight = m_nBaseFontSize + (int) UIMetrics.getWidthPerMM(3.0f);

		// The new size needs a new layout pass, and the word a redraw.
		requestLayout();
		invalidate();
	}
}
