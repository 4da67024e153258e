/*
 * Wraps a Canvas together with drawing state (typeface, font size, two colors, shadow color,
 * stroke width and two flags) that is set through setters and read by the drawing calls.
 * drawImgRatio fits a Drawable into a rectangle, either at its own size or scaled with or without
 * its aspect ratio, aligns it, and draws it through a translate. drawText splits text on newlines
 * and picks one font size that fits every line in width and in an equal share of the rect height.
 * It then draws each line in its own band with alignment and an optional shadow, outline, or
 * offset second-color copy. A canvas must be set before any draw call, and a single Paint is
 * reused by every call.
 */
package com.lantarix.android.tswipepro;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class CanvasEx {
 	static final String TAG = "com.lantarix.android.tswipepro.CanvasEx";
	
    // vertical alignment
	public static final int ALIGN_TOP = 0;
	public static final int ALIGN_MIDDLE = 1;
	public static final int ALIGN_BOTTOM = 2;
 
    // horizontal alignment
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	
	private Canvas m_Canvas = null;
	
	private Typeface m_TypeFace = Typeface.DEFAULT;
	private int m_nFontSize = 10;
	private int m_nColor1 = Color.BLACK;
	private int m_nColor2 = Color.TRANSPARENT;
	private int m_nShadowColor = Color.TRANSPARENT;
	private boolean m_blFontAlign = true;
	private boolean m_blDraw12 = true;
	private int m_nStrokeWidth = 0;
	
    private Rect m_TextRect = new Rect();
    private Rect m_LineRect = new Rect();
	private Paint m_Paint = new Paint();
	
	public CanvasEx() {
		m_Canvas = null;
	}
		
	public CanvasEx(Canvas canvas) {
		m_Canvas = canvas;
	}
	
	// property
	public void setCanvas(Canvas canvas) {
		m_Canvas = canvas;
	}
	
	public void setTypeface(Typeface tface) {
		m_TypeFace = tface;
	}
	
	public void setFontSize(int size) {
		m_nFontSize = size;
	}

	public void setColor1(int color1) {
		m_nColor1 = color1;
	}

	public void setColor2(int color2) {
		m_nColor2 = color2;
	}

	public void setShadowColor(int color) {
		m_nShadowColor = color;
	}
	
	public void setFontAlign(boolean align) {
		m_blFontAlign = align;
	}
	
	public void setDraw12(boolean draw12) {
		m_blDraw12 = draw12;
	}
	
	public void setStrokeWidth(int strokewidth) {
		m_nStrokeWidth = strokewidth;
	}
	
	// shrinks the current font size until the text fits the given width
	public int adjustFontSizeByWidth(String text, int maxwidth) {
		// Starts from the stored size and writes the result back, so later calls begin where
		// earlier ones stopped. If even size 1 is too wide, the loop exits with i at 0, and 0 is
		// stored and returned. Null text leaves the size unchanged.
		int i = m_nFontSize;
        if (text != null) {
        	m_Paint.setTypeface(m_TypeFace);
            m_Paint.setTextSize(i);
            
        	m_Paint.getTextBounds(text, 0, text.length(), m_TextRect);
        	while(m_TextRect.width() > maxwidth) {
        		i--;
        		if(i < 1)
        			break;
                m_Paint.setTextSize(i);
        		m_Paint.getTextBounds(text, 0, text.length(), m_TextRect);
        	}
        	m_nFontSize = i;
        }
        return i;		
	}
	
	public void drawImg(Drawable img, float x, float y) {
		// The Drawable's bounds start at the origin, so translating places its corner at (x, y);
		// the reverse translate restores the canvas for later draws.
		m_Canvas.translate(x, y);
		img.draw(m_Canvas);
		m_Canvas.translate(-x, -y);
	}
	
	public void drawImgRatio(Drawable img, Rect rect, boolean resize, boolean keepratio) {
		drawImgRatio(img, rect, resize, keepratio, ALIGN_CENTER, ALIGN_MIDDLE);	
	}	
	
	public void drawImgRatio(Drawable img, Rect rect, boolean resize, boolean keepratio, int horizontalalign, int verticalalign) {
		try {
			if(img != null) {
				int w, h, h_w, h_h, i_w, i_h, i_x = 0, i_y = 0;
				float ratio;
				w = rect.width();
				h = rect.height();
				i_w = img.getIntrinsicWidth();
				i_h = img.getIntrinsicHeight();
				
				if(resize) {
					if(keepratio) {
						// Fits the width first and falls back to the height if that overflows.
						// Example: a 200x100 image in a 50x50 rect gives ratio 2, so 50x25;
						// centered, that is i_x 0 and i_y 12.
						ratio = (float)i_w / (float)i_h;
		        		h_w = w;
		        		h_h = (int)((float)h_w / ratio);
		        		if(h_h > h) {
		        			h_h = h;
		        			h_w = (int)((float)h_h * ratio);
		        		}
		        		// Odd sizes are rounded down to even, for example 49 to 48.
		        		if((h_w % 2) != 0)
		        			h_w--;
		        		if((h_h % 2) != 0)
		        			h_h--;
					} else {
	        			h_w = w;
	        			h_h = h;
					}
				} else {
					h_w = i_w;
					h_h = i_h;
				}
				
				if(horizontalalign == ALIGN_LEFT)
					i_x = 0;
				else if(horizontalalign == ALIGN_RIGHT)
					i_x = w - h_w;
				else
					i_x = (w - h_w) / 2;
				
				if(verticalalign == ALIGN_TOP)
					i_y = 0;
				else if(verticalalign == ALIGN_BOTTOM)
					i_y = h - h_h;
				else
					i_y = (h - h_h) / 2;
					
            	// Bounds sit at the origin because drawImg supplies the position through
            	// translation.
            	img.setBounds(0, 0, h_w, h_h);            	
            	drawImg(img, rect.left + i_x, rect.top + i_y);
	        }
		} catch (Exception e) {
		}	
	}
	
	// Thai and Japanese combining marks that are drawn relative to a base character
	private boolean isAlignMiddleChar(char c) {
		return ((c == 0x0e31) || 
				((c >= 0x0e34) && (c <= 0x0e3a)) ||
				((c >= 0x0e47) && (c <= 0x0e4e)) ||
				(c == 0x3099) ||
				(c == 0x309a));
	}

	public void drawText(String text, Rect rect, boolean descent, int horizontalalign, int verticalalign) {
		// String.split drops trailing empty strings, so "a\n\n" draws one line, while an empty
		// text still yields one empty line.
		String Lines[] = text.split("\\n");
		int lines = Lines.length;
		String s;
		int x, y, yTop, h, fontSize, rectW, textH, rectH;
        	
		rectW = rect.width();
		rectH = rect.height();
		// Capping at the rect height divided by the line count keeps the lines from being taller
		// than the rect.
		fontSize = rect.height() / Math.max(lines, 1);
		
       	m_Paint.setTypeface(m_TypeFace);
		m_Paint.setAntiAlias(true);
		m_Paint.setTextAlign(Align.LEFT);

       	// Each call may lower the shared font size, so fontSize ends as the smallest of the height
       	// cap and each line's fitted size. Example: a 200x60 rect with 3 lines caps at 20; if the
       	// widest line fits only at 14, h is 14.
       	for(int i=0; i<lines; i++) {
       		h = adjustFontSizeByWidth(Lines[i], rectW);
       		if(h < fontSize)
       			fontSize = h;
       	}
       	h = fontSize;

       	// Every line gets a band h high.
       	textH = h * lines;
		if(verticalalign == ALIGN_TOP)
			yTop = 0;
		else if(verticalalign == ALIGN_BOTTOM)
			yTop = (rect.height() - textH);
		else
			yTop = (rect.height() - textH) / 2;
		
	   	for(int i=0; i<lines; i++) {
	   		s = Lines[i];
	   		if(lines > 0) {	
	   			m_LineRect.set(rect.left, yTop + rect.top + (i * h), rect.right, yTop + rect.top + ((i + 1) * h));
				rectH = m_LineRect.height();
	   		} else
	   			m_LineRect.set(rect);
			
			m_Paint.setTextSize(h);
			m_Paint.getTextBounds(s, 0, s.length(), m_TextRect);
			if(horizontalalign == ALIGN_LEFT)
				x = 0;
			else if(horizontalalign == ALIGN_RIGHT)
				x = rectW - m_TextRect.width();
			else
				x = (rectW - m_TextRect.width()) / 2;
			
			// Removes the glyph's left bearing so the ink, not the origin, starts at x.
			if(m_blFontAlign)
				x -= m_TextRect.left;
				
        	// With descent, the baseline sits high enough for descenders to stay inside the band.
        	// Without it, the measured ink height places the baseline.
        	if(descent) {
	        	if(verticalalign == ALIGN_TOP)
                	y = h - (int) m_Paint.descent();
				else if(verticalalign == ALIGN_BOTTOM)
                	y = rectH - (int) m_Paint.descent();
				else
                	y = ((rectH - h) / 2) + h - (int) m_Paint.descent();
	        } else {
	        	if(verticalalign == ALIGN_TOP)
                	y = m_TextRect.height();
				else if(verticalalign == ALIGN_BOTTOM)
                	y = rectH;
				else
                	y = ((rectH - m_TextRect.height()) / 2) + m_TextRect.height();
	        }
	        
	        if(verticalalign == ALIGN_TOP) {
	        	// m_TextRect.top is relative to the baseline and usually negative; this pushes the
	        	// baseline down so the ink top stays inside the band.
	        	if((y + m_TextRect.top) < 0)
	        		y -= (y + m_TextRect.top);
	        } else if(verticalalign == ALIGN_BOTTOM) {
	        	// Pulls the baseline up when the ink bottom would pass below the band.
	        	if((y + m_TextRect.top + m_TextRect.height()) > m_LineRect.height())
	        		y -= (y + m_TextRect.top + m_TextRect.height()) - m_LineRect.height();
	        }
			
			if(	(s.length() == 1) && isAlignMiddleChar(s.charAt(0))) {				
				// A lone combining mark is shifted by half the gap between the band height and its
				// ink height, in the direction that depends on whether its ink lies above or below
				// the baseline.
				if(m_TextRect.top >= 0)
					y -= (h - m_TextRect.height()) / 2;
				else
					y += (h - m_TextRect.height()) / 2;
			}
		
			// Converts from band-relative to canvas coordinates.
			x += m_LineRect.left;
			y += m_LineRect.top;
	        
	        if(m_nShadowColor != Color.TRANSPARENT) {
	        	// Draws a 1-pixel stroked pass with a blur radius of 5, then clears the shadow
	        	// layer and restores the fill style so later passes draw without it.
	        	m_Paint.setShadowLayer(5, 0, 0, m_nShadowColor);
				m_Paint.setColor(m_nShadowColor);
		        m_Paint.setStyle(Style.STROKE);
		        m_Paint.setStrokeWidth(1);
		        m_Canvas.drawText(s, x, y, m_Paint);
		        
		        m_Paint.setShadowLayer(0, 0, 0, 0);
		        m_Paint.setStyle(Style.FILL);
	        }
			
			if(m_nStrokeWidth > 0) {
                // Outline mode draws the color2 stroke first and the color1 fill on top of it.
                m_Paint.setStyle(Style.STROKE);
                m_Paint.setStrokeWidth(m_nStrokeWidth);
                m_Paint.setColor(m_nColor2);
                m_Canvas.drawText(s, x, y, m_Paint);

                m_Paint.setStyle(Style.FILL);
                m_Paint.setColor(m_nColor1);
                m_Canvas.drawText(s, x, y, m_Paint);			            	
			} else {
                // Without a stroke, color2 becomes a copy offset by one pixel, down-right if
                // m_blDraw12 is set and up-left otherwise, drawn beneath the color1 text.
                if(m_nColor2 != Color.TRANSPARENT) {                	
                	m_Paint.setColor(m_nColor2);
                	if(m_blDraw12)
                		m_Canvas.drawText(s, x + 1, y + 1, m_Paint);
                	else
                		m_Canvas.drawText(s, x - 1, y - 1, m_Paint);
                }
		        
        		m_Paint.setColor(m_nColor1);
                m_Canvas.drawText(s, x, y, m_Paint);
			}				
	   	}//for		
	}
}
