package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import com.lantarix.android.tswipepro.ui.UIMetrics;

@SuppressLint("HandlerLeak")
public class KeyboardViewEx extends View {
	private Paint m_Paint;
	private TSwipe m_TSwipe;

	// VOICE INPUT
	private boolean m_blVoiceCommandOn = false;
	private float m_rVoiceRms = 0;
	private Rect m_VoiceInputLanguageRect = new Rect();
	private Rect m_VoiceInputCloseRect = new Rect();
	private Drawable m_VoiceInput;

	// HAND WRITING
	private Rect m_HandWritingLangRect = new Rect();
	private Rect m_HandWritingSpaceRect = new Rect();
	private Rect m_HandWritingDeleteRect = new Rect();
	private Rect m_HandWritingCloseRect = new Rect();
	private Rect m_HandWritingOKRect = new Rect();
	private Rect m_HandWritingPaperRect = new Rect();
	private Rect m_HandWritingScrollRect = new Rect();
	private Rect m_HandWritingScrollThumbRect = new Rect();
	private HandWriting m_HandWriting = new HandWriting();
	private Drawable m_HandWritingHScrollBg, m_HandWritingHScrollThumbBg;
	private int m_xHandWritingOffset = 0, m_nHandWritingWidth = 0;

	private int m_nPopupKeysState = 0;
	private RectF m_PopupKeysRect = new RectF();
	private CanvasEx m_CanvasEx = new CanvasEx();
	private RectF m_RectF = new RectF();
	private Rect m_Rect = new Rect();
	private Rect m_PaperRect = new Rect();
	private Rect m_TextRect = new Rect();
	private Path m_Path = new Path();
	private int m_nKeyIndexPopup = -1;

	class KeyboardWindow {
		public KeyboardLayout layout;
		public boolean resizable;
		public Rect rect = new Rect();
		public Rect clientRect = new Rect();
		public Rect gripRect = new Rect();
		public Rect resizeButtonRect = new Rect();
		public Rect opacityButtonRect = new Rect();
		public Rect moveButtonRect = new Rect();
		public int focusControl = 0;
		public Rect opacityKeyboardBoundRect = new Rect();
		public Rect opacityKeyboardBarRect = new Rect();
		public Rect opacityBorderBoundRect = new Rect();
		public Rect opacityBorderBarRect = new Rect();
		public boolean opacityChanged = false;
		public int move = 0;

		public KeyboardWindow() {
		}
	}

	/**
	 * Draws the handwriting panel: a top bar, the ruled paper and a bottom bar with the scroll
	 * track and OK. It records each hit rectangle as it goes.
	 */
	private void drawHandWriting(Canvas canvas, Paint paint, Rect rBG) {
		m_CanvasEx.setCanvas(canvas);
		m_CanvasEx.setTypeface(TSwipe.Options.getTypeFace());

		int markHeight, borderWidth;

		markHeight = (int) UIMetrics.getHeightPerMM(7);
		borderWidth = (int) UIMetrics.getHeightPerMM(2);

		int nWidth = rBG.width();
		// The font fills the bar minus a border on each side, for example 7 mm - 2 × 2 mm = 3 mm.
		int nFontSize = markHeight - borderWidth * 2;

		paint.setColor(Color.BLACK);
		canvas.drawRect(rBG, paint);

		m_PaperRect.set(rBG);
		// The paper sits between the top and bottom bars, each markHeight tall.
		m_PaperRect.top = m_PaperRect.top + markHeight + 0;
		m_PaperRect.bottom = m_PaperRect.bottom - markHeight;

		int nPaperLineHeight = borderWidth;

		int nLineGap = nPaperLineHeight;
		int nLine = m_PaperRect.height() / nLineGap;
		int nLineRed1 = (nLine / 8) * 3;
		int nLineRed2 = (nLine / 8) * 6;

		m_HandWritingPaperRect.set(m_PaperRect);

		paint.setColor(Color.rgb(245, 240, 235));
		canvas.drawRect(m_PaperRect, paint);

		// The scroll track sits in the bottom bar and covers two thirds of the paper width.
		m_HandWritingScrollRect.left = m_PaperRect.left + nPaperLineHeight;
		m_HandWritingScrollRect.top = m_PaperRect.bottom + nPaperLineHeight;
		m_HandWritingScrollRect.right = m_HandWritingScrollRect.left + m_PaperRect.width() * 2 / 3;
		m_HandWritingScrollRect.bottom = rBG.bottom - nPaperLineHeight;

		// The first draw makes the writing canvas three view widths wide and scrolls it to the
		// start.
		if (m_nHandWritingWidth == 0) {
			m_xHandWritingOffset = 0;
			m_nHandWritingWidth = nWidth * 3;
		}
		// Keeps the offset between 0 and (canvas width - view width), so the view never scrolls
		// past either end.
		if (m_xHandWritingOffset < 0) {
			m_xHandWritingOffset = 0;
		} else if (m_xHandWritingOffset > m_nHandWritingWidth - nWidth) {
			m_xHandWritingOffset = m_nHandWritingWidth - nWidth;
		}
		int rScrollWidth, rScrollThumbWidth;
		int hScrollWidth = m_HandWritingScrollRect.width();
		double hScrollWidth100 = ((double) hScrollWidth) / 100.0;
		// The thumb's offset and width are percentages of the canvas mapped onto the track. For
		// example, a 600 px view, an 1800 px canvas, a 600 px offset and a 300 px track give a 100
		// px offset and a 100 px thumb.
		rScrollWidth = (int) (((m_xHandWritingOffset * 100.0) / m_nHandWritingWidth) * hScrollWidth100);
		rScrollThumbWidth = (int) (((nWidth * 100.0) / m_nHandWritingWidth) * hScrollWidth100);
		// At the right end the thumb is stretched to the end of the track, so rounding never
		// leaves a gap there.
		if (m_xHandWritingOffset == m_nHandWritingWidth - nWidth) {
			rScrollThumbWidth = hScrollWidth - rScrollWidth;
		}
		// Bounds start at the origin because drawImg places the image at the given left and top.
		m_HandWritingHScrollBg.setBounds(0, 0, m_HandWritingScrollRect.width(), m_HandWritingScrollRect.height());
		m_CanvasEx.drawImg(m_HandWritingHScrollBg, m_HandWritingScrollRect.left, m_HandWritingScrollRect.top);
		m_HandWritingScrollThumbRect.set(m_HandWritingScrollRect);
		m_HandWritingScrollThumbRect.left += rScrollWidth;
		m_HandWritingScrollThumbRect.right = m_HandWritingScrollThumbRect.left + rScrollThumbWidth;
		m_HandWritingHScrollThumbBg.setBounds(0, 0, m_HandWritingScrollThumbRect.width(), m_HandWritingScrollThumbRect.height());
		m_CanvasEx.drawImg(m_HandWritingHScrollThumbBg, m_HandWritingScrollThumbRect.left, m_HandWritingScrollThumbRect.top);

		paint.setStrokeWidth((int) UIMetrics.getWidthPerMM(0.5f));
		// Strokes are shifted left by the scroll offset, so only the visible part of the canvas
		// lines up with the paper.
		m_HandWriting.drawStrokes(canvas, paint, -m_xHandWritingOffset);

		int v = rBG.top + markHeight + nPaperLineHeight;
		paint.setStrokeWidth(0);
		paint.setColor(0xFFFFFFFF);
		canvas.drawLine(rBG.left, rBG.top + markHeight, rBG.right, rBG.top + markHeight, paint);

		// Ruled paper lines, two of them highlighted as writing guides
		int count = 0, y = v;
		while (y <= m_PaperRect.bottom - nPaperLineHeight) {
			count++;
			// The count starts at 1 for the first line, so the guide numbers are 1-based.
			if ((count == nLineRed1) || (count == nLineRed2)) {
				paint.setColor(Color.rgb(0, 180, 230));
			} else {
				paint.setColor(Color.rgb(210, 205, 200));
			}
			canvas.drawLine(m_PaperRect.left, y, m_PaperRect.right, y, paint);
			y += nLineGap;
		}

		m_Rect.left = rBG.left;
		m_Rect.top = rBG.top;
		m_Rect.right = m_Rect.left + markHeight;
		m_Rect.bottom = rBG.top + markHeight;
		m_HandWritingLangRect.set(m_Rect);

		String lang = "TH";
		m_CanvasEx.setFontSize(nFontSize);
		m_CanvasEx.setColor1(0xFFFFFFFF);
		m_CanvasEx.setColor2(0);
		m_CanvasEx.drawText(lang, m_Rect, false, 1, 1);

		m_Rect.left = rBG.left + markHeight;
		m_Rect.top = rBG.top;
		m_Rect.right = m_Rect.left + markHeight;
		m_Rect.bottom = rBG.top + markHeight;
		m_HandWritingSpaceRect.set(m_Rect);

		m_CanvasEx.drawImgRatio(TSwipe.Theme.KeySymSpace, m_Rect, true, true);

		// Delete takes the third slot from the right, leaving a gap before close.
		m_Rect.left = rBG.right - markHeight * 3;
		m_Rect.top = rBG.top;
		m_Rect.right = m_Rect.left + markHeight;
		m_Rect.bottom = rBG.top + markHeight;
		m_HandWritingDeleteRect.set(m_Rect);
		m_CanvasEx.drawImgRatio(TSwipe.Theme.KeySymDelete, m_Rect, true, true);

		m_Rect.left = rBG.right - markHeight;
		m_Rect.top = rBG.top;
		m_Rect.right = m_Rect.left + markHeight;
		m_Rect.bottom = rBG.top + markHeight;
		m_HandWritingCloseRect.set(m_Rect);
		// The hit rectangle was saved before the inset, so taps on the border still count as
		// close. Only the X glyph shrinks.
		m_Rect.inset(borderWidth, borderWidth);
		paint.setStrokeWidth((int)UIMetrics.getWidthPerMM(0.5f));
		canvas.drawLine(m_Rect.left, m_Rect.top, m_Rect.right, m_Rect.bottom, paint);
		canvas.drawLine(m_Rect.right, m_Rect.top, m_Rect.left, m_Rect.bottom, paint);

		m_Rect.left = rBG.right - markHeight;
		m_Rect.top = m_PaperRect.bottom;
		m_Rect.right = m_Rect.left + markHeight;
		m_Rect.bottom = rBG.bottom;
		m_HandWritingOKRect.set(m_Rect);
		m_CanvasEx.setFontSize(nFontSize);
		m_CanvasEx.setColor1(0xFFFFFFFF);
		m_CanvasEx.setColor2(0);
		m_CanvasEx.drawText("OK", m_Rect, false, 1, 1);

		// Restores the paint to fill with no stroke for the drawing that follows.
		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
	}

	private void drawVoiceInput(Canvas canvas, Paint paint, Rect rBG) {
		m_CanvasEx.setCanvas(canvas);
		m_CanvasEx.setTypeface(TSwipe.Options.getTypeFace());
		int color, colorRound;
		if (m_blVoiceCommandOn) {
			color = Color.rgb(190, 210, 0);
			colorRound = Color.rgb(210, 230, 0);
			paint.setColor(Color.rgb(150, 170, 0));
		} else {
			color = Color.rgb(0, 190, 255);
			colorRound = Color.LTGRAY;
			paint.setColor(Color.BLACK);
		}
		canvas.drawRect(rBG, paint);

		int mic, x, y, border, nFontSize;
		border = (int) UIMetrics.getHeightPerMM(2);
		mic = (int)UIMetrics.getHeightPerMM(7);
		x = rBG.centerX();
		y = rBG.centerY();

		int width = rBG.width(), height = rBG.height();
		// wh is 90% of half the shorter side, so the dashed circle stays inside the panel. The mic
		// disc uses 48% of that.
		int wh = width > height ? height / 2 : width / 2;
		wh = wh * 90 / 100;
		int whMain = wh * 48 / 100;
		// Outer circle grows with the speech level
		int nRmsPct = (int) (m_rVoiceRms * 10.0 / 2.0);
		if (nRmsPct < 0) {
			nRmsPct = 0;
		} else if (nRmsPct > 50) {
			nRmsPct = 50;
		}
		int rWH = (nRmsPct + 50) * wh / 100;

		m_Rect.left = x - whMain;
		m_Rect.top = y - whMain;
		m_Rect.right = x + whMain;
		m_Rect.bottom = y + whMain;
		m_Paint.setShadowLayer(5.0f, 0.0f, 0.0f, color);
		paint.setColor(color);
		canvas.drawCircle(x, y, rWH, paint);
		m_Paint.setShadowLayer(0, 0, 0, 0);
		paint.setColor(0xFF000000);
		canvas.drawCircle(x, y, whMain, paint);
		paint.setColor(0xFFFFFFFF);
		canvas.drawCircle(x, y, whMain * 83 / 100, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(colorRound);
		paint.setStrokeWidth(1);
        paint.setPathEffect(new DashPathEffect(new float[] { 20, 20 }, 0));
		canvas.drawCircle(x, y, wh, paint);
		paint.setPathEffect(null);
		paint.setStyle(Paint.Style.FILL);

		m_VoiceInput.clearColorFilter();
		m_VoiceInput.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		if (m_VoiceInput != null) {
			m_CanvasEx.drawImgRatio(m_VoiceInput, m_Rect, true, true, 1, 1);
		}

		m_Rect.left = rBG.left + border;
		m_Rect.top = rBG.bottom - mic - border;
		m_Rect.right = m_Rect.left + mic;
		m_Rect.bottom = m_Rect.top + mic;
		m_VoiceInputLanguageRect.set(m_Rect);

		nFontSize = mic - (int) UIMetrics.getHeightPerMM(2);
		int languageColor1;
		int languageColor2;
		boolean languageShadow;
		int languageShadowColor;
		// Custom colours from the options replace the theme's language colours.
		if (TSwipe.Options.CustomColor) {
			languageColor1 = TSwipe.Options.LangTextColor1;
			languageColor2 = TSwipe.Options.LangTextColor2;
			languageShadow = TSwipe.Options.LangShadow;
			languageShadowColor = TSwipe.Options.LangShadowColor;
		} else {
			languageColor1 = TSwipe.Theme.LangTextColor1;
			languageColor2 = TSwipe.Theme.LangTextColor2;
			languageShadow = TSwipe.Theme.LangShadow;
			languageShadowColor = TSwipe.Theme.LangShadowColor;
		}
		String language;
		// With ShowNextLanguage, the label names the language a tap switches to, not the current
		// one.
		if (TSwipe.Options.ShowNextLanguage) {
			language = Global.getLanguageShortName(m_TSwipe.getKeyboardNextLanguage());
		} else {
			language = Global.getLanguageShortName(m_TSwipe.getKeyboardLanguage());
		}
		language = Native.ucToUpperCaseWord(language);
		m_CanvasEx.setFontSize(nFontSize);
		m_CanvasEx.setDraw12(TSwipe.Theme.SpecialBaseCharDraw12);
		m_CanvasEx.setColor1(languageColor1);
		m_CanvasEx.setColor2(languageColor2);

		if (languageShadow) {
			m_CanvasEx.setShadowColor(languageShadowColor);
		} else {
			m_CanvasEx.setShadowColor(0);
		}
		m_CanvasEx.drawText(language, m_Rect, false, 1, 1);

		m_Rect.left = rBG.right - mic;
		m_Rect.top = rBG.top;
		m_Rect.right = m_Rect.left + mic;
		m_Rect.bottom = m_Rect.top + mic;
		m_VoiceInputCloseRect.set(m_Rect);
		// The close rectangle is recorded at full size before the inset, as in the handwriting
		// panel.
		m_Rect.inset(border, border);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth((int)UIMetrics.getWidthPerMM(0.5f));
        canvas.drawLine(m_Rect.left, m_Rect.top, m_Rect.right, m_Rect.bottom, paint);
        canvas.drawLine(m_Rect.right, m_Rect.top, m_Rect.left, m_Rect.bottom, paint);

	}

	/**
	 * Draws a triangle in the bottom-right corner with the new message count in its last 3 mm.
	 */
	private void drawNotification(Canvas canvas, Paint paint, Rect rBG, int newMessage) {
		m_Path.reset();
		m_Path.moveTo(rBG.right, rBG.bottom);
		m_Path.lineTo(rBG.right - UIMetrics.WidthPer6MM, rBG.bottom);
		m_Path.lineTo(rBG.right, rBG.bottom - UIMetrics.WidthPer6MM);
        paint.setColor(Color.argb(255, 250, 190, 10));
        paint.setShadowLayer(5.0f, 0.0f, 0.0f, 0xFF000000);
		canvas.drawPath(m_Path, paint);
		paint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);

		m_Rect.set(rBG.right - UIMetrics.WidthPer3MM, rBG.bottom - UIMetrics.WidthPer3MM, rBG.right, rBG.bottom);
		m_CanvasEx.setCanvas(canvas);
		m_CanvasEx.setTypeface(TSwipe.Options.getTypeFace());
		m_CanvasEx.setFontSize(m_Rect.height());
		m_CanvasEx.setColor1(0xFF000000);
		m_CanvasEx.setColor2(0);
		m_CanvasEx.drawText(Integer.toString(newMessage), m_Rect, false, 1, 1);
	}

	private int m_nPopupKeyPerLine, m_nPopupKeyWidth;

	private void drawPopupKeys(Canvas canvas, Paint paint, KeyboardWindow keyboardWindow, Rect rBG) {
		KeyboardLayout layout = keyboardWindow.layout;
		KeyboardLayout.SectionKey section = layout.getKey(m_nKeyIndexPopup);

		KeyboardLayout.SectionKey defaultSection;
		defaultSection = layout.getKey(0);
		// A key with no popup text resets the popup state and draws nothing.
		if ((section.m_Popup == null) || (section.m_Popup.length() <= 0)) {
			m_nPopupKeysState = 0;
			return;
		}
		m_RectF.set(rBG.left + 10, rBG.top + 10, rBG.right - 10, rBG.bottom - 10);
		int keywidth, keyperline, height, width;
		width = (int) m_RectF.width() - 20;
		height = (int) m_RectF.height() - 20;
		keyperline = 6;
		keywidth = width / keyperline;
		int fontheight2 = defaultSection.m_nHeight * 28 / 44;

		paint.setColor(0xEC000000);
		canvas.drawRoundRect(m_RectF, 4, 4, paint);

		// Add keys per line until three rows of square keys fit
		while (keywidth * 3 > height) {
			keyperline++;
			keywidth = width / keyperline;
		}
		// The grid used for drawing is kept in fields so it outlives this call.
		m_PopupKeysRect.set(m_RectF);
		m_nPopupKeyWidth = keywidth;
		m_nPopupKeyPerLine = keyperline;

		paint.setStrokeWidth(1f);

		float xadj = m_RectF.left;
		float yadj = m_RectF.top;
		int pos = 0;
		String text;

		int popkeyidx = getPopupKeysSpecialIndex(section);
		String popkeyname = getPopupKeysText(section, pos);

		while (popkeyname.length() > 0) {
			// Every keyperline keys, drawing wraps to the start of a new row one key width lower.
			if ((pos > 0) && ((pos % keyperline) == 0)) {
				xadj = m_RectF.left;
				yadj += keywidth;
			}
			// Separators are drawn only between keys in a row, never before the first key.
			if ((pos % keyperline) != 0) {
				paint.setColor(0x38FFFFFF);
				canvas.drawLine(xadj, yadj + 2, xadj, keywidth + yadj - 2, paint);
			}
			// Keys from the special index onward are drawn in green. A negative index turns this
			// off.
			if ((popkeyidx >= 0) && (pos >= popkeyidx)) {
				paint.setColor(0xFF5AF014);
			} else {
				paint.setColor(0xFFFFFFFF);
			}
			text = popkeyname;
			// While shifted, Latin words are drawn with their case inverted.
			if (layout.isShifted() && Native.ucIsLatinAlphabetWord(text)) {
				text = Native.ucToInvertCaseWord(text);
			}

			paint.setTextSize(fontheight2);
			paint.getTextBounds(text, 0, text.length(), m_TextRect);
			// The font shrinks until the text fits the key with 10 px to spare. It stops below 10,
			// so very long text may still overflow.
			while (m_TextRect.width() > keywidth - 10) {
				fontheight2--;
				if (fontheight2 < 10) {
					break;
				}
				paint.setTextSize(fontheight2);
				paint.getTextBounds(text, 0, text.length(), m_TextRect);
			}
			float xText = xadj + ((keywidth - m_TextRect.width()) / 2);
			if (TSwipe.Options.FontAlign) {
				xText += -m_TextRect.left;
			}
			// Centres the text box vertically in the square key and places the baseline above the
			// descent.
			float yText = ((keywidth - paint.getTextSize()) / 2) + yadj + (paint.getTextSize() - paint.descent());
			canvas.drawText(text, xText, yText, paint);
			xadj += keywidth;

			pos++;
			popkeyname = getPopupKeysText(section, pos);
		}

		String DoneText = "Tap keyboard area to close";
		paint.setTextSize(m_RectF.height() / 15);
		paint.setColor(0xFF888888);
		paint.getTextBounds(DoneText, 0, DoneText.length(), m_TextRect);

		float xoffset = m_RectF.left + (m_RectF.width() - m_TextRect.width()) / 2;
		float yoffset = m_RectF.bottom - paint.descent();

		canvas.drawText(DoneText, xoffset, yoffset, paint);
	}
}
