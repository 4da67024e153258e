package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import com.lantarix.android.tswipepro.ui.UIMetrics;

/**
 * This view draws the shortcut panel, the window opacity panel and the swipe trail from
 * m_aTouchPoint, which holds up to 1024 points.
 */
@SuppressLint("HandlerLeak")
public class KeyboardViewEx extends View {
	private TSwipe m_TSwipe;
	private int m_nShortcutCount;
	private int m_nShortcutPerLine;
	private int m_nShortcutWidth;
	private int m_nHandWritingShortcutIndex = -1;
	private int m_nVoiceInputShortcutIndex = -1;
	private int m_nLanguageShortcutIndex = -1;
	private int m_nShortcutsType = 0; //0=QuickSetting, 1=InputMethodSelect

	private RectF m_ShortcutsRect = new RectF();
	private CanvasEx m_CanvasEx = new CanvasEx();
	private RectF m_RectF = new RectF();
	private Rect m_Rect = new Rect();
	private Rect m_TextRect = new Rect();
	private Path m_Path = new Path();

	private TouchPoint[] m_aTouchPoint = new TouchPoint[1024];
	private int m_nTouchCount = 0;
	
	class KeyboardWindow {
		public Rect rect = new Rect();
		public Rect clientRect = new Rect();
		public Rect gripRect = new Rect();
		public Rect resizeButtonRect = new Rect();
		public Rect opacityButtonRect = new Rect();
		public Rect moveButtonRect = new Rect();
		public boolean resizable;
		public KeyboardLayout layout;
		public int focusControl = 0;

		public Rect opacityKeyboardBoundRect = new Rect();
		public Rect opacityKeyboardBarRect = new Rect();
		public Rect opacityBorderBoundRect = new Rect();
		public Rect opacityBorderBarRect = new Rect();
		public boolean opacityChanged = false;
		public int move = 0;

		public KeyboardWindow() {}
	}
	
	private void drawShortcuts(Canvas canvas, Paint paint, KeyboardWindow keyboardWindow, Rect rBG) {
		m_CanvasEx.setCanvas(canvas);
		m_CanvasEx.setTypeface(TSwipe.Options.getTypeFace());
		
		m_RectF.set(rBG.left + 10, rBG.top + 10, rBG.right - 10, rBG.bottom - 10);
		
		int width = (int) m_RectF.width() - 20;
		int height = (int) m_RectF.height() - 20;
		int count = 6;
		int w = width / count;
		paint.setColor(0xec000000);
		canvas.drawRoundRect(m_RectF, 4.0f, 4.0f, paint);

		// grow the number of keys per line until three rows fit in the height
		while (w * 3 > height) {
			count++;
			w = width / count;
		}

		// The icon takes the middle two thirds of its cell. For example, w = 75 gives padding 12
		// and nw = 51.
		int padding = w / 6;
		int nw = w - padding * 2;
		
		m_ShortcutsRect.set(m_RectF);
		m_nShortcutWidth = w;
		m_nShortcutPerLine = count;

		// The array always has 17 slots. The input method view fills at most the first two of
		// them.
		m_nShortcutCount = 17;
		Drawable[] d = new Drawable[m_nShortcutCount]; 

		Resources r = this.getContext().getResources();
		if (m_nShortcutsType == 0) {//QuickSetting
			d[0] = r.getDrawable(R.drawable.shortcut_swipe);
			d[1] = r.getDrawable(R.drawable.shortcut_auto_caps);
			d[2] = r.getDrawable(R.drawable.shortcut_auto_space);
			d[3] = r.getDrawable(R.drawable.shortcut_base_char);
			d[4] = r.getDrawable(R.drawable.shortcut_suggestions);
			d[5] = r.getDrawable(R.drawable.shortcut_auto_select_suggestion);
			d[6] = r.getDrawable(R.drawable.shortcut_enter_for_newline);
			d[7] = r.getDrawable(R.drawable.shortcut_fast_word);
			d[8] = r.getDrawable(R.drawable.shortcut_emotion);
			d[9] = r.getDrawable(R.drawable.shortcut_math_symbol);
			d[10] = r.getDrawable(R.drawable.shortcut_land_full);
			d[11] = r.getDrawable(R.drawable.shortcut_port_full);
			d[12] = r.getDrawable(R.drawable.shortcut_land_win);
			d[13] = r.getDrawable(R.drawable.shortcut_port_win);
			d[14] = r.getDrawable(R.drawable.shortcut_null_as_text);
			d[15] = r.getDrawable(R.drawable.shortcut_fix_thai);
			d[16] = r.getDrawable(R.drawable.shortcut_web_key);

			if (m_TSwipe.isEnableWebKey()) {
				Network network = m_TSwipe.getNetwork();
				String text = network.getURL(9000);				
				paint.setTextSize(m_RectF.height()/15);
				paint.setColor(Color.WHITE);
				paint.getTextBounds(text, 0, text.length(), m_TextRect);

				int x = (int) (m_RectF.left +(m_RectF.width() - m_TextRect.width()) / 2);
				// The address line sits one text height above the bottom line, where the close
				// hint is drawn.
				int y = (int) (m_RectF.bottom - paint.descent() - paint.getTextSize());
				canvas.drawText(text, x, y , paint);
			}
		} else {
			if (m_nShortcutsType == 1) {//InputMethodSelect
				m_nShortcutCount = 0;
				if (TSwipe.Options.ThaiHandwritingRecognitionOn) {
					m_nHandWritingShortcutIndex = 0;
					d[m_nShortcutCount++] = r.getDrawable(R.drawable.sym_keyboard_hand_writing);
				} else {
					m_nHandWritingShortcutIndex = -1;
				}
				if (TSwipe.Options.VoiceRecognitionOn) {
					// When handwriting is off, its index is -1, so voice gets index 0.
					m_nVoiceInputShortcutIndex = m_nHandWritingShortcutIndex + 1;
					d[m_nShortcutCount++] = r.getDrawable(R.drawable.sym_keyboard_voice);
				} else {
					m_nVoiceInputShortcutIndex = -1;					
				}
				// The language cells come right after the last icon shown, or start at cell 0 when
				// no icon is shown.
				if (m_nVoiceInputShortcutIndex >= 0) {
					m_nLanguageShortcutIndex = m_nVoiceInputShortcutIndex + 1;
				} else if (m_nHandWritingShortcutIndex >= 0) {
					m_nLanguageShortcutIndex = m_nHandWritingShortcutIndex + 1;
				} else {
					m_nLanguageShortcutIndex = 0;					
				}
			}
		}
		
		int x, y;
		x = (int) m_RectF.left;
		y = (int) m_RectF.top;
		for (int i = 0; i < m_nShortcutCount; i++) {
			d[i].setBounds(0, 0, nw, nw);
			// Start a new row after every count cells.
			if (i > 0 && i%count == 0) {
				x = (int) m_RectF.left;
				y += w;
			}
			// Input method icons are always opaque. A quick setting icon is dimmed to alpha 50
			// when that setting is off.
			if (m_nShortcutsType == 1 || isShortcutEnable(i)) {
				d[i].setAlpha(255);	
			} else {
				d[i].setAlpha(50);	
			}
			m_Rect.set(x, y, x + nw, y + nw);
			// The offset centres the icon in its cell of width w.
			m_Rect.offset(padding, padding);	
			m_CanvasEx.drawImgRatio(d[i], m_Rect, true, true, 1, 1);
			
			x += w;
		}
		
		if (m_nShortcutsType == 1) {//InputMethodSelect
			m_CanvasEx.setColor2(Color.TRANSPARENT);
			m_CanvasEx.setFontAlign(TSwipe.Options.FontAlign);
			m_CanvasEx.setFontSize(w/2);

			int langCount = m_TSwipe.getKeyboardLanguageCount();
			int curLang = m_TSwipe.getKeyboardLanguage();
			String lang;
			// This first pass only fits the font size to every language name at width nw. The
			// drawing pass below then uses one size for all names.
			for (int i = 0; i < langCount; i++) {
				int langId = m_TSwipe.getKeyboardLanguage(i);
				lang = Global.getLanguageShortName(langId);
				lang = Native.ucToUpperCaseWord(lang);
				m_CanvasEx.adjustFontSizeByWidth(lang, nw);
			}
			for (int i = 0; i < langCount; i++) {
				int langId = m_TSwipe.getKeyboardLanguage(i);
				lang = Global.getLanguageShortName(langId);
				lang = Native.ucToUpperCaseWord(lang);

				// Language cells keep filling the same grid after the icons, so their cell number
				// is m_nShortcutCount + i.
				if (m_nShortcutCount + i > 0 && (m_nShortcutCount + i)%count == 0) {
					x = (int) m_RectF.left;
					y += w;
				}				
				m_Rect.set(x, y, x + nw, y + nw);
				m_Rect.offset(padding, padding);	
				if (curLang == langId) {
					m_CanvasEx.setColor1(Color.rgb(0, 160, 255));
				} else {
					m_CanvasEx.setColor1(Color.WHITE);
				}				
				m_CanvasEx.drawText(lang, m_Rect, false, 1, 1);
				
				x += w;
			}
		}		
		
		String text = "Tap keyboard area to close";
		paint.setTextSize(m_RectF.height()/15);
		paint.setColor(Color.GRAY);
		paint.getTextBounds(text, 0, text.length(), m_TextRect);
		x = (int) (m_RectF.left +(m_RectF.width() - m_TextRect.width()) / 2);
		y = (int) (m_RectF.bottom - paint.descent());
		canvas.drawText(text, x, y , paint);
	}
	
	private void drawWindowOSD(Canvas canvas, Paint paint, KeyboardWindow keyboardWindow) {
		KeyboardLayout layout = keyboardWindow.layout;
			
		// The panel is three button heights tall and holds two rows of line_h = 1.5h each. Its top
		// is 1.5h above the opacity button, and it spans the layout's width.
		int h = keyboardWindow.opacityButtonRect.height();
		int line_h = h*3/2;
		int padding = (int) UIMetrics.getWidthPerMM(0.6f);
		int text_size = line_h - padding*6;
		m_Rect.set(keyboardWindow.opacityButtonRect);
		m_Rect.top -= h/2 + h;
		m_Rect.left = layout.getX();
		m_Rect.right = m_Rect.left + layout.getWidth();
		m_Rect.bottom = m_Rect.top + h*3;
		paint.setColor(Color.WHITE);
		canvas.drawRect(m_Rect, paint);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(0);
		canvas.drawLine(m_Rect.left, m_Rect.top, m_Rect.right, m_Rect.top, paint);
		canvas.drawLine(m_Rect.left, m_Rect.bottom, m_Rect.right, m_Rect.bottom, paint);

		// arrow pointing at the opacity button
		m_Path.moveTo(m_Rect.right, keyboardWindow.opacityButtonRect.top);
		m_Path.lineTo(m_Rect.right - h/2, keyboardWindow.opacityButtonRect.top + h/2);
		m_Path.lineTo(m_Rect.right, keyboardWindow.opacityButtonRect.bottom);
		// The percentage is scaled to an alpha byte. For example, 50 gives 127 in the top byte,
		// and the border colour's RGB is kept.
		paint.setColor((TSwipe.Options.WindowBorderOpacity*255/100 << 24) | (TSwipe.Options.WindowBorderColor & 0xffffff));
		canvas.drawPath(m_Path, paint);

		paint.setColor(Color.BLACK);
		paint.setTextSize(text_size);
		// The baseline centres the text vertically within one row of height line_h.
		int text_y = (int) (paint.getTextSize() - paint.descent()) + (line_h - text_size) / 2;

		m_Rect.bottom = m_Rect.top + line_h;
		String text = "Keyboard";
		paint.getTextBounds(text, 0, text.length(), m_TextRect);
		canvas.drawText(text, m_Rect.left + padding*4, m_Rect.top + text_y, paint);
		
		// Both sliders start after the width of "Keyboard" plus 12 paddings. The right end leaves
		// room for the arrow.
		int left = m_Rect.left + m_TextRect.width() + padding*12;
		int right = m_Rect.right - h/2 - padding*8;
		int y = (m_Rect.top + m_Rect.bottom)/2;
		int top = m_Rect.top;
		int bottom = m_Rect.bottom;
		// The bound rect reaches padding*8 past each end of the bar. Both rects are kept on the
		// window.
		keyboardWindow.opacityKeyboardBoundRect.set(left - padding*8, top, right + padding*8, bottom); 
		keyboardWindow.opacityKeyboardBarRect.set(left, top, right, bottom); 
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawLine(left, y, right, y, paint);
		paint.setStyle(Paint.Style.FILL);
		
		m_Rect.offset(0, line_h);
		canvas.drawText("Border", m_Rect.left + padding*4, m_Rect.top + text_y, paint);

		int x;
		// Here y still holds the middle of the first row. The knob sits at the option's percentage
		// of the bar. For example, with left 100, right 300 and 40%, the knob is at 180.
		x = left + (right - left)*(TSwipe.Options.WindowKeyboardOpacity)/100;
		canvas.drawRect(x - padding*1, y - text_size/2, x + padding*1, y + text_size/2, paint);

		y = (m_Rect.top + m_Rect.bottom)/2;
		top = m_Rect.top;
		bottom = m_Rect.bottom;
		keyboardWindow.opacityBorderBoundRect.set(left - padding*8, top, right + padding*8, bottom); 
		keyboardWindow.opacityBorderBarRect.set(left, top, right, bottom); 
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawLine(left, y, right, y, paint);
		paint.setStyle(Paint.Style.FILL);
		x = left + (right - left)*(TSwipe.Options.WindowBorderOpacity)/100;
		canvas.drawRect(x - padding*1, y - text_size/2, x + padding*1, y + text_size/2, paint);
	}

	private void drawSmoothLine(Canvas canvas, Paint paint, 
			int color1, int color2, int lineMinPointIndex) {
		// lineMinPointIndex must be below m_nTouchCount. The gradient runs from that point to the
		// last touch point.
		int i = lineMinPointIndex;
		int x1 = m_aTouchPoint[i].x;
		int y1 = m_aTouchPoint[i].y;
		int x2 = m_aTouchPoint[m_nTouchCount - 1].x;
		int y2 = m_aTouchPoint[m_nTouchCount - 1].y;

		if (color1 == color2) {
			paint.setColor(color1);
		} else {
			Shader shader = new LinearGradient(x1, y1, x2, y2, color1, color2, Shader.TileMode.CLAMP);
			paint.setShader(shader);
		}
		
		int xo;
		int yo;
		int xc;
		int yc;
		x1 = m_aTouchPoint[i].x;
		y1 = m_aTouchPoint[i].y;
		i++;
		m_Path.reset();
		m_Path.moveTo(x1, y1);
		for (; i < m_nTouchCount; i++) {
			if(m_aTouchPoint[i].real == false)
				continue;
			xc = m_aTouchPoint[i].x;
			yc = m_aTouchPoint[i].y;
			xo = x1;
			yo = y1;
			// Each curve uses the previous real point as its control point and ends at the
			// midpoint to the next one. Points not marked real are skipped.
			m_Path.quadTo(xo, yo, (xc + xo) / 2, (yc + yo) / 2);
			
			x1 = xc;
			y1 = yc;			
		}
		
		// The glow pass is drawn first so the solid line lands on top. The mask filter is cleared
		// before the solid pass.
		if (TSwipe.Options.SwipeLineGlowRadius > 0) {
			paint.setMaskFilter(TSwipe.Options.SwipeLineGlowMaskFilter);
			paint.setAlpha(TSwipe.Options.SwipeLineGlowOpacity);
			canvas.drawPath(m_Path, paint);
			paint.setMaskFilter(null);
		}
		paint.setAlpha(TSwipe.Options.SwipeLineOpacity);
		canvas.drawPath(m_Path, paint);
	}
	
	private void drawStraightLine(Canvas canvas, Paint paint, 
			int color1, int color2, int lineMinPointIndex) {
		int i = lineMinPointIndex;
		int x1 = m_aTouchPoint[i].x;
		int y1 = m_aTouchPoint[i].y;
		int x2 = m_aTouchPoint[m_nTouchCount - 1].x;
		int y2 = m_aTouchPoint[m_nTouchCount - 1].y;

		if (color1 == color2) {
			paint.setColor(color1);
		} else {
			Shader shader = new LinearGradient(x1, y1, x2, y2, color1, color2, Shader.TileMode.CLAMP);
			paint.setShader(shader);
		}
		
		int xc;
		int yc;
		x1 = m_aTouchPoint[i].x;
		y1 = m_aTouchPoint[i].y;
		i++;
		m_Path.reset();
		m_Path.moveTo(x1, y1);
		for (; i < m_nTouchCount; i++) {
			if(m_aTouchPoint[i].real == false)
				continue;
			xc = m_aTouchPoint[i].x;
			yc = m_aTouchPoint[i].y;
			m_Path.lineTo(xc, yc);
			
			x1 = xc;
			y1 = yc;			
		}
		
		if (TSwipe.Options.SwipeLineGlowRadius > 0) {
			paint.setMaskFilter(TSwipe.Options.SwipeLineGlowMaskFilter);
			paint.setAlpha(TSwipe.Options.SwipeLineGlowOpacity);
			canvas.drawPath(m_Path, paint);
			paint.setMaskFilter(null);
		}
		paint.setAlpha(TSwipe.Options.SwipeLineOpacity);
		canvas.drawPath(m_Path, paint);
	}
	
	private void drawGradientLine(Canvas canvas, Paint paint, 
			int color1, int color2, int lineMinPointIndex) {
		int i = lineMinPointIndex;
		int x1 = m_aTouchPoint[i].x;
		int y1 = m_aTouchPoint[i].y;
		int x2 = m_aTouchPoint[m_nTouchCount - 1].x;
		int y2 = m_aTouchPoint[m_nTouchCount - 1].y;

		if (color1 == color2) {
			paint.setColor(color1);
		} else {
			Shader shader = new LinearGradient(x1, y1, x2, y2, color1, color2, Shader.TileMode.CLAMP);
			paint.setShader(shader);
		}
		
		int xo;
		int yo;
		int xc;
		int yc;
		int alpha;
		int alpha_offset;
		x1 = m_aTouchPoint[i].x;
		y1 = m_aTouchPoint[i].y;
		i++;
		// Every point is used here, including ones not marked real. Each segment is drawn as its
		// own path so that it can get its own alpha.
		for (; i < m_nTouchCount; i++) {
			xc = m_aTouchPoint[i].x;
			yc = m_aTouchPoint[i].y;
			xo = x1;
			yo = y1;
			m_Path.reset();
			m_Path.moveTo(xo, yo);
			xc = (xc + xo) / 2;
			yc = (yc + yo) / 2;
			m_Path.quadTo(xo, yo, xc, yc);
			
			// segments fade in from the start of the line towards its end
			if (TSwipe.Options.SwipeLineGlowRadius > 0) {
				paint.setMaskFilter(TSwipe.Options.SwipeLineGlowMaskFilter);
				// Opacity ramps with the point's position after lineMinPointIndex, then drops by
				// how far the option is below 255. For example, with the start at 0, 10 points and
				// i = 5, the ramp gives 127; with an opacity of 200 the offset is 55, so 72 is
				// used. The divisor is at least 1 because i < m_nTouchCount.
				alpha = (i - lineMinPointIndex)*255/(m_nTouchCount - lineMinPointIndex);
				alpha_offset = 255 - TSwipe.Options.SwipeLineGlowOpacity;
				alpha -= alpha_offset;
				if (alpha < 0) {
					alpha = 0;
				} else if (alpha > 255) {
					alpha = 255;
				}
				paint.setAlpha(alpha);
				canvas.drawPath(m_Path, paint);
				paint.setMaskFilter(null);
			}
			alpha = (i - lineMinPointIndex)*255/(m_nTouchCount - lineMinPointIndex);
			alpha_offset = 255 - TSwipe.Options.SwipeLineOpacity;
			alpha -= alpha_offset;
			if (alpha < 0) {
				alpha = 0;
			} else if (alpha > 255) {
				alpha = 255;
			}
			paint.setAlpha(alpha);
			canvas.drawPath(m_Path, paint);
			
			// The next segment starts at this midpoint, so the pieces join.
			x1 = xc;
			y1 = yc;			
		}
	}

	private void drawDashedLine(Canvas canvas, Paint paint, 
			int color1, int color2, int lineMinPointIndex) {
		int i = lineMinPointIndex;
		int x1 = m_aTouchPoint[i].x;
		int y1 = m_aTouchPoint[i].y;
		int x2 = m_aTouchPoint[m_nTouchCount - 1].x;
		int y2 = m_aTouchPoint[m_nTouchCount - 1].y;

		if (color1 == color2) {
			paint.setColor(color1);
		} else {
			Shader shader = new LinearGradient(x1, y1, x2, y2, color1, color2, Shader.TileMode.CLAMP);
			paint.setShader(shader);
		}
		
		int xo;
		int yo;
		int xc;
		int yc;
		x1 = m_aTouchPoint[i].x;
		y1 = m_aTouchPoint[i].y;
		i++;
		for (; i < m_nTouchCount; i++) {
			xc = m_aTouchPoint[i].x;
			yc = m_aTouchPoint[i].y;
			xo = x1;
			yo = y1;
			m_Path.reset();
			m_Path.moveTo(xo, yo);
			// only the first half of each segment is drawn, leaving gaps
			m_Path.lineTo((xc + xo) / 2, (yc + yo) / 2);
			
			if (TSwipe.Options.SwipeLineGlowRadius > 0) {
				paint.setMaskFilter(TSwipe.Options.SwipeLineGlowMaskFilter);
				paint.setAlpha(TSwipe.Options.SwipeLineGlowOpacity);
				canvas.drawPath(m_Path, paint);
				paint.setMaskFilter(null);
			}
			paint.setAlpha(TSwipe.Options.SwipeLineOpacity);
			canvas.drawPath(m_Path, paint);
			
			// The next dash starts at the real point, not at the midpoint. This leaves the second
			// half of each segment empty.
			x1 = xc;
			y1 = yc;			
		}
	}

}
