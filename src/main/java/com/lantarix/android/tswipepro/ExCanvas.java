/*
 * Draws text and drawables onto a wrapped Android Canvas, using style state that the setters store
 * in fields: typeface, font size, two colours, shadow colour, stroke width and alignment flags. A
 * canvas must be supplied through the constructor or setCanvas before any drawing call. drawText
 * splits a message into lines and shrinks the font with adjustFontSizeByWidth until every line
 * fits the rectangle's width. It then places each line in its own horizontal band and paints it.
 * drawImgRatio sizes a drawable to a rectangle, aligns it and paints it through drawImg. One Paint
 * and two Rects are reused by every call, so each call overwrites their contents.
 */
package com.lantarix.android.tswipepro;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class ExCanvas {
	public static final int ALIGN_LEFT    = 0;
	public static final int ALIGN_CENTER  = 1;
	public static final int ALIGN_RIGHT   = 2;

	/**
	 * The vertical alignment codes reuse the values 0 to 2 of the horizontal ones, and the methods
	 * take them as separate arguments.
	 */
	public static final int ALIGN_TOP     = 0;
	public static final int ALIGN_MIDDLE  = 1;
	public static final int ALIGN_BOTTOM  = 2;
	
    static final String TAG = com.lantarix.android.tswipepro.ExCanvas.class.getName();
    private Canvas m_Canvas = null;
    
    private Typeface m_TypeFace = Typeface.DEFAULT;
    /**
     * Default font size. adjustFontSizeByWidth overwrites it with the size it settles on, so it
     * only shrinks across calls unless setFontSize resets it.
     */
    private int m_nFontSize = 10;
    private int m_nColor1 = Color.BLACK;
    /**
     * Secondary colour. drawText uses it as the outline colour when the stroke width is positive;
     * otherwise it draws a one-pixel offset copy in it, and transparent turns that copy off.
     */
    private int m_nColor2 = Color.TRANSPARENT;
    private int m_nShadowColor = Color.TRANSPARENT;
    /**
     * When true, drawText subtracts the measured bounds' left edge from the x offset, so text
     * whose bounds do not start at zero still lines up.
     */
    private boolean m_blFontAlign = true;
    /**
     * drawText uses this to offset the secondary-colour copy by +1,+1 when true and by -1,-1 when
     * false.
     */
    private boolean m_blDraw12 = true; // true: Top-Bottom, False:Bottom-Top
    private int m_nStrokeWidth = 0;
    
    /**
     * Scratch objects shared by measuring and drawing; their values hold only until the next call.
     */
    private Paint m_Paint = new Paint();
    private Rect m_TextRect = new Rect();
    private Rect m_LineRect = new Rect();
    
    public ExCanvas(Canvas canvas) {
		super();
		
		m_Canvas = canvas;
	}
    
	public ExCanvas() {
		super();
		
		m_Canvas = null;
	}

	public void setCanvas(Canvas canvas) {
		m_Canvas = canvas;
	}
	
	public void setTypeface(Typeface typeface) {
		m_TypeFace = typeface;
	}
	
	public void setFontSize(int fontSize) {
		m_nFontSize = fontSize;
	}
	
	public void setColor1(int color) {
		m_nColor1 = color;
	}
	
	public void setColor2(int color) {
		m_nColor2 = color;
	}
	public void setShadowColor(int color) {
		m_nShadowColor = color;
	}

	public void setFontAlign(boolean blFontAlign) {
		m_blFontAlign = blFontAlign;
	}
	
	public void setDraw12(boolean blDraw12) {
		m_blDraw12 = blDraw12;
	}

	public void setStrokeWidth(int strokeWidth) {
		m_nStrokeWidth = strokeWidth;
	}
	
	/**
	 * Steps the size down by one from the stored size until the measured bounds are no wider than
	 * width. Example: stored 20, text 130 wide at 20, width 100: it tries 19, 18 and so on until
	 * the text fits. If even size 1 is too wide, the loop stops at 0, and 0 is stored and
	 * returned. A null message returns the stored size without measuring.
	 */
	public int adjustFontSizeByWidth(String message, int width) {
		int fontSize = m_nFontSize;
		if (message == null)
			return fontSize;
		
		m_Paint.setTypeface(m_TypeFace);
		m_Paint.setTextSize(fontSize);
		m_Paint.getTextBounds(message, 0, message.length(), m_TextRect);
		while (m_TextRect.width() > width) {
    		fontSize--;
    		if (fontSize < 1)
    			break;
    		
    		m_Paint.setTextSize(fontSize);
    		m_Paint.getTextBounds(message, 0, message.length(), m_TextRect);
		}
		
		m_nFontSize = fontSize;
		return fontSize;
	}
	
   	/**
   	 * Moves the canvas origin to (x, y), lets the drawable paint at its own bounds, then moves
   	 * back. The drawable's bounds are therefore read relative to that point.
   	 */
   	public void drawImg(Drawable d, float x, float y) {
   		m_Canvas.translate(x, y);
   		d.draw(m_Canvas);
   		m_Canvas.translate(-x, -y);
   	}

	public void drawImgRatio(Drawable img, Rect rect, boolean blFixWidth, boolean blRatio) {
		drawImgRatio(img, rect, blFixWidth, blRatio, ALIGN_CENTER, ALIGN_MIDDLE);
	}

	/**
	 * With blFixWidth false the drawable keeps its intrinsic size and is only aligned inside rect.
	 * With blFixWidth true and blRatio false it is stretched to fill rect. Any exception is
	 * swallowed, and then nothing is drawn.
	 */
	public void drawImgRatio(Drawable img, Rect rect, boolean blFixWidth, boolean blRatio, int hAlign, int vAlign) {
		try {
			if (img != null) {
				int nWidth = rect.width();
				int nHeight = rect.height();
				
				int bmpW = img.getIntrinsicWidth();
				int bmpH = img.getIntrinsicHeight();
				
				// Fixed width (multiple of 2)
				if (blFixWidth) {
					if (blRatio) {
						// Example: a 200x100 image in a 150x60 rect. The ratio is 2, so width 150
						// gives height 75. That exceeds 60, so the height becomes 60 and the width
						// 120, which keeps the aspect and fits the rect.
						float ratio = (float)bmpW/bmpH;
						bmpW = nWidth;
						bmpH = (int)(bmpW/ratio);
						if (bmpH > nHeight) {
							bmpH = nHeight;
							bmpW = (int)(bmpH*ratio);
						}
						if (bmpW%2 != 0)
							bmpW -= 1;
						if (bmpH%2 != 0)
							bmpH -= 1;
					}
					else {
						bmpW = nWidth;
						bmpH = nHeight;
					}
				}
			
				int ox;
				int oy;
				// Offsets are relative to rect, and any other code falls through to centring. An
				// image larger than rect, possible when blFixWidth is false, gets negative
				// offsets.
				if (hAlign == ALIGN_LEFT)
					ox = 0;
				else if (hAlign == ALIGN_RIGHT)
					ox = nWidth-bmpW;
				else
					ox = (nWidth-bmpW)/2;
			
				if (vAlign == ALIGN_TOP)
					oy = 0;
				else if (vAlign == ALIGN_BOTTOM)
					oy = nHeight-bmpH;
				else
					oy = (nHeight-bmpH)/2;
				
				// Bounds start at 0,0 because drawImg translates the canvas to the final position.
				img.setBounds(0, 0, bmpW, bmpH);
				drawImg(img, rect.left+ox, rect.top+oy);
			}
		}
		catch (Exception e) {
		}
	}	

    /**
     * drawText uses this only when a line consists of exactly one character.
     */
    private boolean isAlignMiddleChar(char ch) {
    	// Thai vowel and tone marks drawn above or below the base character,
    	// and the combining (semi-)voiced sound marks
    	if (ch  == '\u0e31') 
    		return true;
    	if (ch >= '\u0e34' && ch <= '\u0e39')
    		return true;
    	if (ch >= '\u0e47' && ch <= '\u0e4e')
    		return true;
    	if (ch == '\u3099')
    		return true;
    	if (ch == '\u309a')
    		return true;
    	return false;
    }
    
	/**
	 * message must be non-null. Java's split drops trailing empty strings, so "a\n" is one line.
	 * The lines form a block of fontSize-tall bands aligned by vAlign. blMaxSize picks whether the
	 * baseline comes from the font's descent or from the measured glyph bounds. Each line is
	 * painted up to three times: shadow, then outline or offset copy, then the main fill.
	 */
	public void drawText(String message, Rect rect, boolean blMaxSize, int hAlign, int vAlign) {
	    String[] arrMessage = message.split("\\n");
	    int nLines = arrMessage.length;
		
		int nWidth = rect.width();
		int nHeight = rect.height();
		int rectHeight = nHeight;
		// Starts at the rect height divided by the line count and drops to the smallest size at
		// which every line fits the width. Each call below also lowers the stored default.
		int fontSize = rectHeight/Math.max(nLines, 1);
		m_Paint.setTypeface(m_TypeFace);
		m_Paint.setAntiAlias(true);
		m_Paint.setTextAlign(Paint.Align.LEFT);
		// Find maximum fontsize that fit in width
		for (String theMessage : arrMessage) {
			// Each call starts from the size the previous call stored, so the results never
			// increase. The last result is therefore the size at which every line fits the width,
			// and the minimum with the height-based size keeps the bands inside rect.
			int fontW = adjustFontSizeByWidth(theMessage, nWidth);
			if (fontW < fontSize)
				fontSize = fontW;
		}
		
		int y = 0;
		// Example: rect height 90 with two lines, where the widths allow 40. fontSize = min(45,
		// 40) = 40, so the block is 80 tall; middle alignment gives y = 5 and bottom gives y = 10.
		int textHeight = fontSize*nLines;
		if (vAlign == ExCanvas.ALIGN_TOP)
			y = 0;
		else if (vAlign == ExCanvas.ALIGN_BOTTOM)
			y = nHeight - textHeight;
		else
			y = (nHeight - textHeight)/2;		
		for (int iLine=0; iLine<nLines; iLine++) {
			final String lineMessage = arrMessage[iLine];
			
			// Calculate single line of message
			if (nLines > 0) {
				m_LineRect.left =  rect.left;
				// Each line gets a band exactly fontSize tall, so from here nHeight equals
				// fontSize.
				m_LineRect.top = rect.top + y+iLine*fontSize;
				m_LineRect.right = rect.right;
				m_LineRect.bottom = rect.top + y+iLine*fontSize + fontSize;
				nHeight = m_LineRect.height();
			}
			else
				m_LineRect.set(rect);
			
			m_Paint.setTextSize(fontSize);
			m_Paint.getTextBounds(lineMessage, 0, lineMessage.length(), m_TextRect);
			
		    int ox = 0;
			if (hAlign == ExCanvas.ALIGN_LEFT)
				ox = 0;
			else if (hAlign == ExCanvas.ALIGN_RIGHT)
				ox = (nWidth - m_TextRect.width());
			else
				ox = (nWidth - m_TextRect.width())/2;
			if (m_blFontAlign == true)
				ox = ox - m_TextRect.left; // As left may not zero when Daunkahun vowel exist
			
			int oy = 0;
	    	// oy is a baseline position inside the band. With blMaxSize the descent is taken off,
	    	// so fontSize 30 with descent 7 puts a top-aligned baseline at 23. Since the band
	    	// height equals fontSize, middle then gives the same baseline as top.
	    	if (blMaxSize == true) {
				if (vAlign == ExCanvas.ALIGN_TOP)
					oy = fontSize - (int)m_Paint.descent();
				else if (vAlign == ExCanvas.ALIGN_BOTTOM)
					oy =  (nHeight - (int)m_Paint.descent());
				else
					oy = (nHeight-fontSize)/2 + fontSize - (int)m_Paint.descent();
	    	}
	    	else {
				// Without blMaxSize the glyphs' own measured height places the baseline, so the
				// visible ink, not the font box, is aligned.
				if (vAlign == ExCanvas.ALIGN_TOP)
					oy = m_TextRect.height();
				else if (vAlign == ExCanvas.ALIGN_BOTTOM)
					oy =  (nHeight);
				else
					oy = (nHeight-m_TextRect.height())/2 + m_TextRect.height();
	    	}
	        
			// Fixed the y-position, top-margin and bottom-margin
			if (vAlign == ExCanvas.ALIGN_TOP) {
				int top = m_TextRect.top+oy;
		    	if (top < 0)
		    		oy -= top;
			}
			else if (vAlign == ExCanvas.ALIGN_BOTTOM) {
		    	int bottom = m_TextRect.top+oy+m_TextRect.height();
		    	if (bottom > m_LineRect.height())
		    		oy -= (bottom-m_LineRect.height());
			}
			
			// Center a single combining mark vertically
			if (lineMessage.length() == 1 && isAlignMiddleChar(lineMessage.charAt(0))) {
				// A mark whose bounds start at or below the baseline moves up by half the spare
				// height; one above moves down by the same amount. Example: fontSize 30, mark
				// height 6, shift 12.
				if (m_TextRect.top >= 0)
					oy -= (fontSize - m_TextRect.height())/2;
				else
					oy += (fontSize - m_TextRect.height())/2;
			}

			// Draw text
			ox += m_LineRect.left;
			oy += m_LineRect.top;
			// Shadow pass: a thin stroke in the shadow colour with blur radius 5. Afterwards the
			// shadow layer is cleared and the style reset to fill, so the later passes do not
			// inherit them.
			if (m_nShadowColor != Color.TRANSPARENT) {
				m_Paint.setShadowLayer(5, 0, 0, m_nShadowColor);
				m_Paint.setColor(m_nShadowColor);
				m_Paint.setStyle(Paint.Style.STROKE);
		        m_Paint.setStrokeWidth(1);
				m_Canvas.drawText(lineMessage, ox, oy, m_Paint);
				m_Paint.setShadowLayer(0, 0, 0, 0);
				m_Paint.setStyle(Paint.Style.FILL);
			}
			
			// Outline mode draws the stroke in colour 2, then the fill in colour 1 on top. The
			// offset copy and m_blDraw12 are not used in this branch.
			if (m_nStrokeWidth > 0) {
				m_Paint.setStyle(Paint.Style.STROKE);
		        m_Paint.setStrokeWidth(m_nStrokeWidth);
				m_Paint.setColor(m_nColor2);
				m_Canvas.drawText(lineMessage, ox, oy, m_Paint);
				m_Paint.setStyle(Paint.Style.FILL);
				m_Paint.setColor(m_nColor1);
				m_Canvas.drawText(lineMessage, ox, oy, m_Paint);				
			}
			else {
				// Without a stroke, colour 2 draws a one-pixel offset copy beneath the main text.
				if (m_nColor2 != Color.TRANSPARENT) {
					m_Paint.setColor(m_nColor2);
					if (m_blDraw12)
						m_Canvas.drawText(lineMessage, ox+1, oy+1, m_Paint);
					else
						m_Canvas.drawText(lineMessage, ox-1, oy-1, m_Paint);
				}
				m_Paint.setColor(m_nColor1);
				m_Canvas.drawText(lineMessage, ox, oy, m_Paint);
			}
		}
   	}
}
