/*
 * Draws the menu strip that slides in over a keyboard section key, plus a memory-statistics
 * overlay. drawTSwipeMenu takes the strip's horizontal offset from the difference between touch
 * points 1 and 2, clamps it, and writes it back into touch point 0. It then lays out the close,
 * settings, about and optional license slots from that offset, saving each rectangle in a field.
 * When m_nSubMenu is 1, 2 or 3 it also draws a speech-bubble popup above the about or license
 * slot. drawDebug is independent of the menu and draws a table of heap and memory figures from the
 * platform Debug API.
 */
package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.view.View;
import com.lantarix.android.tswipepro.ui.UIMetrics;

@SuppressLint("HandlerLeak")
public class ExKeyboardView extends View {
	
	/**
	 * Supplies brand, device ID and registration state to the menu drawing.
	 */
	private TSwipe m_TSwipe;
	
	private Drawable m_MenuIconAbout;
	private Drawable m_MenuIconSettings;
	private Drawable m_MenuIconLicense;
	/**
	 * Loaded lazily the first time sub-menu 3 is drawn, then reused.
	 */
	private Drawable m_MenuIconLicenseLogo;
	
	/**
	 * Inverts the Activate button's colours: dark background with white text while set, light
	 * background with black text otherwise.
	 */
	private boolean m_blActivatePress = false;

	private int m_nSubMenu = 0;
	
	/**
	 * Clamping range for the strip offset, reset on every draw to 0 through the section key's x.
	 */
	private int m_xMenuMin = 0;
	private int m_xMenuMax = 0;
    private Rect m_MenuCloseRect = new Rect();
    private Rect m_MenuSettingsRect = new Rect();
    private Rect m_MenuLicenseRect = new Rect();
    private Rect m_MenuAboutRect = new Rect();
    /**
     * Set whenever a bubble is drawn, covering the underlined URL text with 2 px of slack above
     * and below.
     */
    private Rect m_MenuURLRect = new Rect();
    /**
     * Zeroed when registered, so it only has area while the Activate button is shown.
     */
    private Rect m_ButtonActivateRect = new Rect();

	/**
	 * Scratch drawing objects shared across calls; each draw overwrites their contents.
	 */
	private ExCanvas m_ExCanvas = new ExCanvas();

	private RectF m_RectF = new RectF();
	private Rect m_Rect = new Rect();
	private Rect m_TextRect = new Rect();
	private Path m_Path = new Path();
	
	/**
	 * Refilled by each drawDebug call.
	 */
	private Debug.MemoryInfo m_MemoryInfo = new Debug.MemoryInfo();
	
	// Array points for TouchPoint 	 
	private TouchPoint[] m_aTouchPoint = new TouchPoint[1024];
	
	/**
	 * Draws the strip and its popup in one pass; every x position is offset by the clamped
	 * xTSwipe, so the whole menu slides as one piece.
	 */
	private void drawTSwipeMenu(final Canvas _canvas, final Paint _paint,
			final KeyboardLayout _keyboardLayout, final KeyboardLayout.SectionKey _sectionKey) {
		final ExCanvas canvas = m_ExCanvas;
		canvas.setCanvas(_canvas);
		canvas.setTypeface(TSwipe.Options.getTypeFace());
		
		// About 0.6 mm in pixels; used as the icon margin and as the step by which fonts shrink.
		final int textMargin = (int) UIMetrics.getWidthPerMM(0.6f);
        
        m_xMenuMin = 0;
        m_xMenuMax = _sectionKey.m_x;

        // Example: point 1 at x=300 and point 2 at x=120 give 180; with a section key x of 150
        // this clamps to 150, and a negative difference clamps to 0.
        int xTSwipe = m_aTouchPoint[1].x - m_aTouchPoint[2].x;
        if (xTSwipe < m_xMenuMin) {
        	xTSwipe = m_xMenuMin;
        } else if (xTSwipe > m_xMenuMax) {
        	xTSwipe = m_xMenuMax;
        }
        
        m_aTouchPoint[0].x = xTSwipe;
        
		// TSwipe background
		_paint.setColor(0x9C000000);
		// Translucent black from the strip's left edge to the view's right edge, spanning the
		// section key's height.
		_canvas.drawRect(xTSwipe, _sectionKey.m_y, getWidth(), _sectionKey.m_y + _sectionKey.m_nHeight, _paint);

		// Draw TSwipe menu
		
		TSwipe.Theme.KeyBgTSwipe.setBounds(0, 0, _sectionKey.m_nWidth, _sectionKey.m_nHeight);
		canvas.drawImg(TSwipe.Theme.KeyBgTSwipe, xTSwipe, _sectionKey.m_y);

        // Icons keep their intrinsic size unless taller than the key minus two margins. Example:
        // 64x48 with a limit of 33 gives ratio 1.333, height 33 and width 44; the odd height then
        // drops to 32, so centring padding divides evenly.
        int menuIconWidth = m_MenuIconAbout.getIntrinsicWidth();
        int menuIconHeight = m_MenuIconAbout.getIntrinsicHeight();
        if (menuIconHeight > (_sectionKey.m_nHeight - textMargin * 2)) {
        	float fRatio = (float) menuIconWidth / (float) menuIconHeight;
        	menuIconHeight = _sectionKey.m_nHeight - textMargin * 2;
        	menuIconWidth = (int) ((float) menuIconHeight * fRatio);
        	if ((menuIconWidth % 2) != 0) menuIconWidth--;
        	if ((menuIconHeight % 2) != 0) menuIconHeight--;
        }
        
        // Close covers the key-sized slot at the offset; settings is an m_nHeight square 10 px to
        // its right; about is a square ending at keyboard width plus offset.
        m_MenuCloseRect.set(xTSwipe, _sectionKey.m_y, _sectionKey.m_nWidth + xTSwipe, _sectionKey.m_y + _sectionKey.m_nHeight);
        m_MenuSettingsRect.set(m_MenuCloseRect.right + 10, _sectionKey.m_y, m_MenuCloseRect.right +
        		10 + _sectionKey.m_nHeight, m_MenuCloseRect.bottom);
        m_MenuAboutRect.set(_keyboardLayout.getWidth() + xTSwipe - _sectionKey.m_nHeight, _sectionKey.m_y,
        		_keyboardLayout.getWidth() + xTSwipe, m_MenuCloseRect.bottom);

        m_MenuIconSettings.setBounds(0, 0, menuIconWidth, menuIconHeight);
		m_MenuIconAbout.setBounds(0, 0, menuIconWidth, menuIconHeight);
        
		// All slots are m_nHeight squares, so one padding pair centres every icon.
		int paddingX = (_sectionKey.m_nHeight - menuIconWidth) / 2;
		int paddingY = (_sectionKey.m_nHeight - menuIconHeight) / 2;
		canvas.drawImg(m_MenuIconSettings, m_MenuSettingsRect.left + paddingX, m_MenuSettingsRect.top + paddingY);
		canvas.drawImg(m_MenuIconAbout, m_MenuAboutRect.left + paddingX, m_MenuAboutRect.top + paddingY);

        // A nonzero brand adds a license slot directly left of about; otherwise the rectangle is
        // emptied so it has no area.
        if (m_TSwipe.getBrand() != 0) {
        	m_MenuLicenseRect.set(m_MenuAboutRect.left - _sectionKey.m_nHeight, _sectionKey.m_y,
        			m_MenuAboutRect.left, m_MenuCloseRect.bottom);
    		m_MenuIconLicense.setBounds(0, 0, menuIconWidth, menuIconHeight);
    		canvas.drawImg(m_MenuIconLicense, m_MenuLicenseRect.left + paddingX, m_MenuLicenseRect.top + paddingY);
        } else {
        	m_MenuLicenseRect.setEmpty();
        }
        
		String szTxt, szTxtBrand, szTxtURL, szTxtDeviceID;
		float fTextWidth;
		int textHeight;
		int appFontSize;
		int textFontSize;
        if ((m_nSubMenu == 1) || (m_nSubMenu == 2)) {
    		if (m_nSubMenu == 1) {
    			szTxt = "Copyright " + Character.toString((char) 0xA9) + " 2010 Alex Sample";
                _paint.setColor(0xD8000000);
    		} else {
    			szTxt = "To register, please visit the web site.";
                _paint.setColor(0xD8300000);
    		}
	    	// The brand line gains a "[HW]" suffix on a hardware-accelerated canvas.
	    	if (TSwipe.isCanvasHardwareAccelerated(_canvas)) {
	    		szTxtBrand = "TSwipe-Pro [HW]";
	   		} else {
	    		szTxtBrand = "TSwipe-Pro";
	   		}
	    	szTxtURL = "www.product-site.example";
    		szTxtDeviceID = m_TSwipe.getDeviceID();
	    	textHeight = _keyboardLayout.getHeight();
	    	// Shrink the fonts until the text fits into the keyboard width
			do {
				// Example at textHeight 400: 400/4=100, *45=4500, /100=45, then app font 45/4*3=33
				// and text font 45/2=22. Each pass lowers textHeight by textMargin until the text
				// width is at most keyboard width minus four text-font widths.
				appFontSize = textHeight / 4 * 45 / 100 / 4 * 3;
				textFontSize = textHeight / 4 * 45 / 100 / 2;
				_paint.setTextSize(textFontSize);
				fTextWidth = _paint.measureText(szTxt);
				textHeight -= textMargin;
			} while (fTextWidth > (_keyboardLayout.getWidth() - (textFontSize * 4)));
	        // All bubble spacing scales from the text font; with 22 and 33 the height is
	        // 66+33+44+22+22=187.
	        int roundWindowPadding = textFontSize;
	        int roundWindowPadding2 = textFontSize / 2;
	        int borerPadding = textFontSize;
	        int roundWindowHeight = (roundWindowPadding * 3) + appFontSize + (borerPadding * 2) +
	        		borerPadding + (roundWindowPadding2 * 2);
	        // The bubble's right edge is one border inside the offset keyboard edge, its width is
	        // the text plus two paddings, and its bottom sits one border above the about slot.
	        m_RectF.set(_keyboardLayout.getWidth() + xTSwipe - fTextWidth - (roundWindowPadding * 2 + borerPadding),
	        		m_MenuAboutRect.top - roundWindowHeight, _keyboardLayout.getWidth() + xTSwipe - borerPadding,
	        		m_MenuAboutRect.top - borerPadding);
	        int borerPos = m_MenuAboutRect.left + _sectionKey.m_nHeight / 2;
	        m_Path.reset();
	        // Triangle pointer: from one border above the slot top, down to one border below it,
	        // then back up two borders to the left, so its tip dips into the about slot. It is
	        // filled together with the rounded rectangle in the current bubble colour.
	        m_Path.moveTo(borerPos, m_MenuAboutRect.top - borerPadding);
	        m_Path.lineTo(borerPos, m_MenuAboutRect.top + borerPadding);
	        m_Path.lineTo(borerPos - (borerPadding * 2), m_MenuAboutRect.top - borerPadding);
	        m_Path.addRoundRect(m_RectF, 4, 4, Path.Direction.CW);
	        _canvas.drawPath(m_Path, _paint);
	        int x = (int) m_RectF.left + roundWindowPadding;
	        int y = (int) m_RectF.top + roundWindowPadding;
	        _paint.setTextSize(appFontSize);
	        _paint.setColor(0xFFFFFFFF);
	        // Subtracting descent keeps the brand glyphs inside the band that starts at the top
	        // padding.
	        _canvas.drawText(szTxtBrand, x, y + appFontSize - _paint.descent(), _paint);
	        _paint.setTextSize(textFontSize);
	        _paint.setColor(Color.rgb(200,200,200));
	        y = y + appFontSize + roundWindowPadding2 + textFontSize;
	        _canvas.drawText(szTxt, x, y, _paint);
	        _paint.setColor(Color.rgb(0,160,220));
	        int flags = _paint.getFlags();
	        // Underline is added only for the URL; the saved flags are restored after it.
	        _paint.setFlags(flags | Paint.UNDERLINE_TEXT_FLAG);
	        y += textFontSize;
	        _canvas.drawText(szTxtURL, x, y, _paint);
	        m_MenuURLRect.set(x, y - textFontSize - 2,
	        		(int) (x + _paint.measureText(szTxtURL)), y + 2);
	        _paint.setColor(0xFFFFFFFF);
	        _paint.setFlags(flags);
	        y = y + textFontSize + roundWindowPadding2;
	        _canvas.drawText(szTxtDeviceID, x, y, _paint);
	        _paint.setTextSize(textFontSize);
	        
			// The status label is right-aligned one border inside the bubble's top-right corner.
			if (!m_TSwipe.isRegistered()) {
				_paint.setColor(0xFFFF0000);
	        	szTxt = "Unregistered";
	        	_paint.getTextBounds(szTxt, 0, szTxt.length(), m_TextRect);
	        	x = (int) (m_RectF.right - m_TextRect.width() - borerPadding);
	 	       	y = (int) (m_RectF.top + borerPadding + _paint.getTextSize() - _paint.descent());
	 			_canvas.drawText(szTxt, x, y, _paint);
				// The Activate button spans two slots left of about, inset 5 px vertically.
				m_ButtonActivateRect.set(m_MenuAboutRect.left - _sectionKey.m_nHeight * 2, m_MenuAboutRect.top + 5,
						m_MenuAboutRect.left, m_MenuAboutRect.bottom - 5);
				if (m_blActivatePress) {
					_paint.setColor(0xD8000000);
				} else {
					_paint.setColor(0xD8FFFFFF);
				}
				m_RectF.set(m_ButtonActivateRect);
		        _canvas.drawRoundRect(m_RectF, 4, 4, _paint);
	    		_paint.setTextSize(m_ButtonActivateRect.height() / 2);
        		if (m_blActivatePress) {
    				_paint.setColor(0xFFFFFFFF);
    			} else {
    				_paint.setColor(0xFF000000);
    			}
        		szTxt = "Activate";
		    	_paint.getTextBounds(szTxt, 0, szTxt.length(), m_TextRect);
	    		// Centres the label using its measured bounds; the baseline is then shifted down
	    		// by text size minus descent.
	    		x = m_ButtonActivateRect.left + ((m_ButtonActivateRect.width() - m_TextRect.width()) / 2);
	    		y = (int) (m_ButtonActivateRect.top + (m_ButtonActivateRect.height() - m_TextRect.height()) / 2 +
	    		   		_paint.getTextSize() - _paint.descent());
	            _canvas.drawText(szTxt, x, y, _paint);
			} else {
    	   		m_ButtonActivateRect.set(0,0,0,0);
    	   		_paint.setColor(Color.rgb(130,245,15));
	        	szTxt = "Registered";
				_paint.getTextBounds(szTxt, 0, szTxt.length(), m_TextRect);
	        	x = (int) (m_RectF.right - m_TextRect.width() - borerPadding);
	 	       	y = (int) (m_RectF.top + borerPadding + _paint.getTextSize() - _paint.descent());
	 			_canvas.drawText(szTxt, x, y, _paint);
			}
        } else if (m_nSubMenu == 3) {
        	_paint.setColor(0xD8000000);
			if (m_MenuIconLicenseLogo == null) {
				Resources resources = getContext().getResources();
				m_MenuIconLicenseLogo = resources.getDrawable(R.drawable.emotion);
			}
			m_TSwipe.getBrand();
    		szTxt = "Licensed to: Personal";
		    szTxtURL = "www.product-site-th.example";
	    	textHeight = _keyboardLayout.getHeight();
	    	// Shrink the fonts until the text fits into the keyboard width
			do {
				appFontSize = textHeight / 4 * 45 / 100 / 4 * 3;
				textFontSize = textHeight / 4 * 45 / 100 / 2;
				_paint.setTextSize(textFontSize);
				fTextWidth = _paint.measureText(szTxt);
				textHeight -= textMargin;
			} while (fTextWidth > (_keyboardLayout.getWidth() - (textFontSize * 4)));
			int iconWidth = m_MenuIconLicenseLogo.getIntrinsicWidth();
			int iconHeight = m_MenuIconLicenseLogo.getIntrinsicHeight();
			// The logo is scaled to the height of both fonts combined, keeping aspect ratio.
			// Example: 33+22=55, so a 100x50 logo becomes 110x55.
			textHeight = appFontSize + textFontSize;
			iconWidth = textHeight * iconWidth / iconHeight;
			iconHeight = textHeight;
			m_MenuIconLicenseLogo.setBounds(0, 0, iconWidth, iconHeight);
	        int roundWindowPadding = textFontSize;
	        int roundWindowPadding2 = textFontSize / 2;
	        int borerPadding = textFontSize;
	        int roundWindowHeight = (roundWindowPadding * 3) + appFontSize + (borerPadding * 2) +
	        		borerPadding + (roundWindowPadding2 * 2);
	        m_RectF.set(_keyboardLayout.getWidth() + xTSwipe - fTextWidth - (roundWindowPadding * 2 + borerPadding),
	        		m_MenuAboutRect.top - roundWindowHeight, _keyboardLayout.getWidth() + xTSwipe - borerPadding,
	        		m_MenuAboutRect.top - borerPadding);
	        int borerPos = m_MenuLicenseRect.left + _sectionKey.m_nHeight / 2;
	        m_Path.reset();
	        m_Path.moveTo(borerPos, m_MenuLicenseRect.top - borerPadding);
	        m_Path.lineTo(borerPos, m_MenuLicenseRect.top + borerPadding);
	        m_Path.lineTo(borerPos - (borerPadding * 2), m_MenuLicenseRect.top - borerPadding);
	        m_Path.addRoundRect(m_RectF, 4, 4, Path.Direction.CW);
	        _canvas.drawPath(m_Path, _paint);
	        int x = (int) (m_RectF.left + roundWindowPadding);
	        int y = (int) (m_RectF.top + roundWindowPadding);
	        _paint.setTextSize(appFontSize);
	        _paint.setColor(0xFFFFFFFF);
	        // The drawable's bounds start at 0,0, so the canvas is translated to the text origin
	        // for the draw and then restored.
	        _canvas.translate(x, y);
	        m_MenuIconLicenseLogo.draw(_canvas);
	        _canvas.translate(-x, -y);
	        _paint.setTextSize(textFontSize);
	        _paint.setColor(Color.rgb(200,200,200));
	        // Following lines start below the logo's scaled height, not below the app font.
	        y = y + iconHeight + roundWindowPadding2 + textFontSize;
	        _canvas.drawText(szTxt, x, y, _paint);
	        _paint.setColor(Color.rgb(0,160,220));
	        int flags = _paint.getFlags();
	        _paint.setFlags(flags | Paint.UNDERLINE_TEXT_FLAG);
	        y += textFontSize;
	        _canvas.drawText(szTxtURL, x, y, _paint);
	        m_MenuURLRect.set(x, y - textFontSize - 2,
	        		(int) (x + _paint.measureText(szTxtURL)), y + 2);
	        _paint.setColor(0xFFFFFFFF);
	        _paint.setFlags(flags);
        }
	}

	/**
	 * Draws a translucent panel at the top-left showing the input class and native heap usage,
	 * plus a table of PSS, shared-dirty and private-dirty values for the native, Dalvik and other
	 * categories with their totals.
	 */
	private void drawDebug(Canvas canvas, Paint paint, Rect _sectionKeyRect) {
    	long nativeHeapSize;
    	long nativeHeapAllocatedSize;
    	nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize();
    	nativeHeapSize = Debug.getNativeHeapSize();

        Debug.getMemoryInfo(m_MemoryInfo);

    	// Totals sum the three categories in each row, as reported by Debug.MemoryInfo in
    	// kilobytes.
    	int totalPrivateDirty = m_MemoryInfo.dalvikPrivateDirty +
    	m_MemoryInfo.nativePrivateDirty + m_MemoryInfo.otherPrivateDirty;
    	int totalPss = m_MemoryInfo.dalvikPss +
    	m_MemoryInfo.nativePss + m_MemoryInfo.otherPss;
    	int totalSharedDirty = m_MemoryInfo.dalvikSharedDirty +
    	m_MemoryInfo.nativeSharedDirty + m_MemoryInfo.otherSharedDirty;

        // A 2 mm font; every row and column position is a multiple of it.
        final int FONT_SIZE = (int) UIMetrics.getWidthPerMM(2f);

        int x = FONT_SIZE;
        int y = FONT_SIZE;
        
        paint.setTextSize(FONT_SIZE);
        
        final int TEXT_SIZE = 9;
        
        // The label column is as wide as the longest label "Private dirty" (13 chars) plus one
        // font of gap; each number column fits nine digits.
        paint.getTextBounds("Private dirty", 0, 13, m_TextRect);
        int widthText1 = m_TextRect.width() + FONT_SIZE;
        paint.getTextBounds("000000000", 0, TEXT_SIZE, m_TextRect);
        int widthText2 = m_TextRect.width();

        String szTxt;
        // Input class codes 0 through 9 map to names; any other value shows "UNKNOWN".
        switch (TSwipe.InputClass) {
	    	case 0:
	    		szTxt = "NULL"; break;
	    	case 1:
	    		szTxt = "DATETIME"; break;
	    	case 2:
	    		szTxt = "DATE"; break;
	    	case 3:
	    		szTxt = "TIME"; break;
	    	case 4:
	    		szTxt = "NUMBER"; break;
	    	case 5:
	    		szTxt = "PHONE"; break;
	    	case 6:
	    		szTxt = "TEXT"; break;
	    	case 7:
	    		szTxt = "EMAIL ADDRESS"; break;
	    	case 8:
	    		szTxt = "PASSWORD"; break;
	    	case 9:
	    		szTxt = "URI"; break;
	    	default:
	    		szTxt = "UNKNOWN"; break;
        }

	    // Only subclass 1 adds a suffix.
	    switch (TSwipe.InputSubClass) {
	    	case 1:
	    		szTxt += " (WEB)"; break;
	    	default:
	    		break;
	    }
        
        // Width allows two font margins, the label column and four number columns. Height is 11
        // fonts, since rows end at y = 2, 4, 6, 7, 8 and 9 fonts.
        m_Rect.set(0, 0, FONT_SIZE * 2 + widthText1 + widthText2 * 4,
        		FONT_SIZE * 2 + FONT_SIZE * 9);
        paint.setColor(0x78000000);
        canvas.drawRect(m_Rect, paint);
        
        paint.setColor(0xFFFFFFFF);
        y += FONT_SIZE;
        canvas.drawText("Input class:", x, y, paint);
        canvas.drawText(szTxt, x + widthText1, y, paint);
        y += FONT_SIZE * 2;
        canvas.drawText("Native Heap:", x, y, paint);
        canvas.drawText(Long.toString(nativeHeapAllocatedSize) + " / " +
        		Long.toString(nativeHeapSize), x + widthText1, y, paint);
        y += FONT_SIZE * 2;
        canvas.drawText("Native", x + widthText1, y, paint);
        canvas.drawText("Dalvik", x + widthText1 + widthText2, y, paint);
        canvas.drawText("Other", x + widthText1 + widthText2 * 2, y, paint);
        canvas.drawText("Total", x + widthText1 + widthText2 * 3, y, paint);
        y += FONT_SIZE;
        canvas.drawText("PSS", x, y, paint);
        canvas.drawText(Integer.toString(m_MemoryInfo.nativePss),
        		x + widthText1, y, paint);
        canvas.drawText(Integer.toString(m_MemoryInfo.dalvikPss),
        		x + widthText1 + widthText2, y, paint);
        canvas.drawText(Integer.toString(m_MemoryInfo.otherPss),
        		x + widthText1 + widthText2 * 2, y, paint);
        canvas.drawText(Integer.toString(totalPss),
        		x + widthText1 + widthText2 * 3, y, paint);
        y += FONT_SIZE;
        canvas.drawText("Shared dirty", x, y, paint);
        canvas.drawText(Integer.toString(m_MemoryInfo.nativeSharedDirty),
        		x + widthText1, y, paint);
        canvas.drawText(Integer.toString(m_MemoryInfo.dalvikSharedDirty),
        		x + widthText1 + widthText2, y, paint);
        canvas.drawText(Integer.toString(m_MemoryInfo.otherSharedDirty),
        		x + widthText1 + widthText2 * 2, y, paint);
        canvas.drawText(Integer.toString(totalSharedDirty),
        		x + widthText1 + widthText2 * 3, y, paint);
        y += FONT_SIZE;
        canvas.drawText("Private dirty", x, y, paint);
        canvas.drawText(Integer.toString(m_MemoryInfo.nativePrivateDirty),
        		x + widthText1, y, paint);
        canvas.drawText(Integer.toString(m_MemoryInfo.dalvikPrivateDirty),
        		x + widthText1 + widthText2, y, paint);
        canvas.drawText(Integer.toString(m_MemoryInfo.otherPrivateDirty),
        		x + widthText1 + widthText2 * 2, y, paint);
        canvas.drawText(Integer.toString(totalPrivateDirty),
        		x + widthText1 + widthText2 * 3, y, paint);
    }
	
}
