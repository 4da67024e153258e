/*
 * Draws four overlays of a keyboard view onto a Canvas: a hand-writing panel with ruled paper, a
 * scroll bar and button bars; a voice-input panel whose ring grows with the voice level; a corner
 * notification badge showing a count; and a grid of popup keys. Each draw method writes the
 * rectangles it lays out (button rects, paper rect, popup grid rect, cell width, cells per row)
 * into fields, so any code that reads those fields sees the layout of the most recent draw. The
 * methods reuse shared scratch objects and the ExCanvas helper, which is pointed at the current
 * canvas on each call. Colour, stroke width and shadow are changed on the passed-in paint and only
 * partly restored.
 */
package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import com.lantarix.android.tswipepro.ui.UIMetrics;

/*
 * Drawing code for the hand-writing panel, the voice-input panel, the notification badge
 * and the popup key grid.
 */
@SuppressLint("HandlerLeak")
public class ExKeyboardView extends View {

    // hand-writing
    private HandWriting m_HandWriting = new HandWriting();
    /**
     * Horizontal scroll offset into the writing surface in pixels. drawHandWriting clamps it to
     * 0..m_nHandWritingWidth minus panel width and draws the strokes shifted left by it.
     */
    private int m_xHandWritingOffset = 0;
    /**
     * Total width of the scrollable writing surface. 0 means unset: the next draw sets it to three
     * panel widths and resets the offset.
     */
    private int m_nHandWritingWidth = 0;
    /**
     * Touch areas of the bar buttons, copied from the layout that drawHandWriting computes.
     */
    private Rect m_HandWritingLangRect = new Rect();
    private Rect m_HandWritingSpaceRect = new Rect();
    private Rect m_HandWritingDeleteRect = new Rect();
    private Rect m_HandWritingCloseRect = new Rect();
    private Rect m_HandWritingOKRect = new Rect();
    /**
     * Paper area between the top bar and the bottom bar, as of the last draw.
     */
    private Rect m_HandWritingPaperRect = new Rect();
    /**
     * Scroll track in the bottom bar, and the thumb inside it.
     */
    private Rect m_HandWritingScrollRect = new Rect();
    private Rect m_HandWritingScrollThumbRect = new Rect();
    /**
     * Track and thumb images. They must be assigned before drawHandWriting runs, because it calls
     * setBounds on them directly.
     */
    private Drawable m_HandWritingHScrollBg;
    private Drawable m_HandWritingHScrollThumbBg;

    // popup keys
    private int m_nPopupKeysState = 0;
    /**
     * Columns per row and cell side of the last popup grid. Cells are square, so the row height
     * equals m_nPopupKeyWidth.
     */
    private int m_nPopupKeyPerLine;
    private int m_nPopupKeyWidth;
    private RectF m_PopupKeysRect = new RectF();

    // control
    private Rect m_VoiceInputCloseRect = new Rect();
    /**
     * Latest voice level. It is scaled by 70/50 and clamped, so 50 or more gives the largest ring
     * and 0 or less the smallest.
     */
    private float m_rVoiceRms = 0.0f;
    private Drawable m_VoiceInput;

    /**
     * Scratch objects reused by every draw so no allocation happens per frame.
     */
    private ExCanvas m_ExCanvas = new ExCanvas();
    private RectF m_RectF = new RectF();
    private Rect m_Rect = new Rect();
    private Rect m_PaperRect = new Rect();
    private Rect m_TextRect = new Rect();
    private Path m_Path = new Path();
    private Paint m_Paint;

    /**
     * Key whose popup drawPopupKeys shows. It starts at -1 and is passed straight to getKey, so it
     * must be set before that draw.
     */
    private int m_nKeyIndexPopup = -1;


    /**
     * Per-window state: layout, outer and client rects, and rects for the grip, resize, opacity
     * and move buttons and the opacity bars. The constructor allocates every Rect so callers can
     * set them in place, but it leaves layout null.
     */
    class KeyboardWindow {
        public KeyboardLayout layout;

        public Rect rect;
        public Rect clientRect;

        public boolean resizable;

        public Rect gripRect;

        public Rect resizeButtonRect;
        public Rect opacityButtonRect;
        public Rect moveButtonRect;

        public int focusControl;

        public Rect opacityKeyboardBoundRect;
        public Rect opacityKeyboardBarRect;
        public Rect opacityBorderBoundRect;
        public Rect opacityBorderBarRect;

        public boolean opacityChanged;

        public int move;

        public KeyboardWindow() {
            rect = new Rect();
            clientRect = new Rect();
            gripRect = new Rect();
            resizeButtonRect = new Rect();
            opacityButtonRect = new Rect();
            moveButtonRect = new Rect();
            focusControl = 0;
            opacityKeyboardBoundRect = new Rect();
            opacityKeyboardBarRect = new Rect();
            opacityBorderBoundRect = new Rect();
            opacityBorderBarRect = new Rect();
            opacityChanged = false;
            move = 0;
        }
    }


    private void drawHandWriting(Canvas canvas, Paint paint, Rect rBG) {
        m_ExCanvas.setCanvas(canvas);
        m_ExCanvas.setTypeface(TSwipe.Options.getTypeFace());

        // Bar height is 7 mm and border width 2 mm. Ruled lines are one border width apart, and
        // the font fills the bar minus a border on each side; with 42 px bars and 12 px borders
        // the font is 18 px.
        final int barHeight = (int) UIMetrics.getHeightPerMM(7);
        final int borderWidth = (int) UIMetrics.getHeightPerMM(2);
        final int lineHeight = borderWidth;
        final int fontHeight = barHeight - borderWidth * 2;


        paint.setColor(Color.BLACK);
        canvas.drawRect(rBG, paint);


        // Paper excludes the top bar (buttons) and the bottom bar (scroll track and OK).
        m_PaperRect.set(rBG);
        m_PaperRect.top += barHeight;
        m_PaperRect.bottom -= barHeight;


        final int nLine = m_PaperRect.height() / lineHeight;

        final int lineIndexBaseline = nLine / 8 * 3;
        final int lineIndexHemeline = nLine / 8 * 6;

        m_HandWritingPaperRect.set(m_PaperRect);

        paint.setColor(Color.rgb(245, 240, 235));
        canvas.drawRect(m_PaperRect, paint);

        // scroll
        m_HandWritingScrollRect.left = m_PaperRect.left + borderWidth;
        // Track sits in the bottom bar, inset by one border, and spans two thirds of the paper
        // width.
        m_HandWritingScrollRect.top = m_PaperRect.bottom + borderWidth;
        m_HandWritingScrollRect.right = m_HandWritingScrollRect.left + m_PaperRect.width() * 2 / 3;
        m_HandWritingScrollRect.bottom = rBG.bottom - borderWidth;

        // First draw, or after the width is reset: the surface becomes three panel widths and the
        // view starts at its left edge.
        if (m_nHandWritingWidth == 0) {
            m_xHandWritingOffset = 0;
            m_nHandWritingWidth = rBG.width() * 3;
        }
        if (m_xHandWritingOffset < 0)
            m_xHandWritingOffset = 0;
        else if (m_xHandWritingOffset > m_nHandWritingWidth - rBG.width())
            m_xHandWritingOffset = m_nHandWritingWidth - rBG.width();

        // Thumb position and length are proportional to the offset and the visible share. With a
        // 1000 px panel, a 3000 px surface, a 600 px track and offset 1500, the thumb starts at
        // 300 and is about 200 wide.
        int nScrollWidth = m_HandWritingScrollRect.width();
        double rScrollWidthDiv100 = nScrollWidth / 100.0;
        double rXOffsetPercent = m_xHandWritingOffset * 100.0 / m_nHandWritingWidth;
        double rThumbWidthPercent = rBG.width() * 100.0 / m_nHandWritingWidth;

        int nScrollX = (int) (rXOffsetPercent * rScrollWidthDiv100);
        int nScrollThumbWidth = (int) (rThumbWidthPercent * rScrollWidthDiv100);

        // At the far right, the thumb is stretched to the track end so truncation cannot leave a
        // gap.
        if (m_xHandWritingOffset == m_nHandWritingWidth - rBG.width())
            nScrollThumbWidth = nScrollWidth - nScrollX;

        // Bounds are set relative to 0,0 and the position is passed to drawImg separately.
        m_HandWritingHScrollBg.setBounds(0, 0, m_HandWritingScrollRect.width(), m_HandWritingScrollRect.height());
        m_ExCanvas.drawImg(m_HandWritingHScrollBg, m_HandWritingScrollRect.left, m_HandWritingScrollRect.top);

        m_HandWritingScrollThumbRect.set(m_HandWritingScrollRect);
        m_HandWritingScrollThumbRect.left = m_HandWritingScrollThumbRect.left + nScrollX;
        m_HandWritingScrollThumbRect.right = m_HandWritingScrollThumbRect.left + nScrollThumbWidth;
        m_HandWritingHScrollThumbBg.setBounds(0, 0, m_HandWritingScrollThumbRect.width(), m_HandWritingScrollThumbRect.height());
        m_ExCanvas.drawImg(m_HandWritingHScrollThumbBg, m_HandWritingScrollThumbRect.left, m_HandWritingScrollThumbRect.top);


        // Strokes use a 0.5 mm pen and are shifted by the scroll offset. They are drawn before the
        // ruled lines, so the lines overlay them.
        paint.setStrokeWidth((int) UIMetrics.getWidthPerMM(0.5f));
        m_HandWriting.drawStrokes(canvas, paint, -m_xHandWritingOffset);


        // A white separator runs under the top bar, then ruled lines follow every lineHeight while
        // they stay a line above the paper bottom. iLine counts from 1, matching the guide
        // indices.
        int y = rBG.top + barHeight;

        paint.setStrokeWidth(0);
        paint.setColor(Color.WHITE);
        canvas.drawLine(rBG.left, y, rBG.right, y, paint);
        int iLine = 0;
        y += lineHeight;
        while (y <= m_PaperRect.bottom - lineHeight) {
            iLine++;
            if (iLine == lineIndexBaseline || iLine == lineIndexHemeline) {
                paint.setColor(Color.rgb(0, 180, 230));
            } else {
                paint.setColor(Color.rgb(210, 205, 200));
            }
            canvas.drawLine(m_PaperRect.left, y, m_PaperRect.right, y, paint);
            y += lineHeight;
        }

        // Language label cell, one bar height square, at the left of the top bar. Each button rect
        // is stored before it is drawn.
        m_Rect.left = rBG.left;
        m_Rect.top = rBG.top;
        m_Rect.right = m_Rect.left + barHeight;
        m_Rect.bottom = rBG.top + barHeight;
        m_HandWritingLangRect.set(m_Rect);
        String szLang = "TH";
        m_ExCanvas.setFontSize(fontHeight);
        m_ExCanvas.setColor1(Color.WHITE);
        m_ExCanvas.setColor2(0);
        m_ExCanvas.drawText(szLang, m_Rect, false, 1, 1);

        // Space button in the next square.
        m_Rect.left = rBG.left + barHeight;
        m_Rect.top = rBG.top;
        m_Rect.right = m_Rect.left + barHeight;
        m_Rect.bottom = rBG.top + barHeight;
        m_HandWritingSpaceRect.set(m_Rect);
        m_ExCanvas.drawImgRatio(TSwipe.Theme.KeySymSpace, m_Rect, true, true);

        // Delete button in the third square from the right, with an empty square between it and
        // close.
        m_Rect.left = rBG.right - barHeight * 3;
        m_Rect.top = rBG.top;
        m_Rect.right = m_Rect.left + barHeight;
        m_Rect.bottom = rBG.top + barHeight;
        m_HandWritingDeleteRect.set(m_Rect);
        m_ExCanvas.drawImgRatio(TSwipe.Theme.KeySymDelete, m_Rect, true, true);

        // Close cell at the far right. Its X is drawn inset by one border, in the paint's current
        // colour.
        m_Rect.left = rBG.right - barHeight;
        m_Rect.top = rBG.top;
        m_Rect.right = m_Rect.left + barHeight;
        m_Rect.bottom = rBG.top + barHeight;
        m_HandWritingCloseRect.set(m_Rect);
        m_Rect.inset(borderWidth, borderWidth);
        paint.setStrokeWidth((int) UIMetrics.getWidthPerMM(0.5f));
        canvas.drawLine(m_Rect.left, m_Rect.top, m_Rect.right, m_Rect.bottom, paint);
        canvas.drawLine(m_Rect.right, m_Rect.top, m_Rect.left, m_Rect.bottom, paint);

        // OK cell at the right end of the bottom bar, next to the scroll track.
        m_Rect.left = rBG.right - barHeight;
        m_Rect.top = m_PaperRect.bottom;
        m_Rect.right = m_Rect.left + barHeight;
        m_Rect.bottom = rBG.bottom;
        m_HandWritingOKRect.set(m_Rect);
        m_ExCanvas.setFontSize(fontHeight);
        m_ExCanvas.setColor1(Color.WHITE);
        m_ExCanvas.setColor2(0);
        m_ExCanvas.drawText("OK", m_Rect, false, 1, 1);


        // Returns the caller's paint to a zero-width stroke and fill style.
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawVoiceInput(Canvas canvas, Paint paint, Rect rBG) {
        m_ExCanvas.setCanvas(canvas);
        m_ExCanvas.setTypeface(TSwipe.Options.getTypeFace());

        paint.setColor(Color.BLACK);
        canvas.drawRect(rBG, paint);

        final int barHeight = (int) UIMetrics.getHeightPerMM(7);
        final int borderWidth = (int) UIMetrics.getHeightPerMM(2);

        int cx = rBG.centerX();
        int cy = rBG.centerY();
        int cw = rBG.width();
        int ch = rBG.height();

        // Ring size comes from 70% of the shorter side, and the inner disc radius is 28% of that.
        // For 400x300, nMax is 210 and nMin is 58; voice level 25 gives nRMS 35 and radius
        // (35+30)*210/100 = 136, so the radius ranges from 63 to 210.
        int nMax;
        if (cw > ch)
            nMax = ch;
        else
            nMax = cw;
        nMax = nMax * 70 / 100;
        int nMin = nMax * 28 / 100;
        int nRMS = (int) (m_rVoiceRms * 70.0f / 50.0f);
        if (nRMS < 0)
            nRMS = 0;
        else if (nRMS > 70)
            nRMS = 70;
        int nNow = (nRMS + 30) * nMax / 100;

        // Square around the centre, half side nMin, that holds the microphone image.
        m_Rect.left = cx - nMin;
        m_Rect.top = cy - nMin;
        m_Rect.right = cx + nMin;
        m_Rect.bottom = cy + nMin;

        // A glowing filled circle is drawn, then a black disc of radius nMin covers its centre,
        // leaving a ring. The shadow is cleared so later draws have no glow.
        paint.setShadowLayer(5.0f, 0.0f, 0.0f, Color.rgb(0, 190, 255));
        paint.setColor(Color.rgb(0, 190, 255));
        canvas.drawCircle(cx, cy, nNow, paint);
        paint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);

        paint.setColor(Color.BLACK);
        canvas.drawCircle(cx, cy, nMin, paint);

        if (m_VoiceInput != null)
            m_ExCanvas.drawImgRatio(m_VoiceInput, m_Rect, true, true, 1, 1);

        // Close button laid out and drawn like the hand-writing close cell, then stored for
        // touches.
        m_Rect.left = rBG.right - barHeight;
        m_Rect.top = rBG.top;
        m_Rect.right = m_Rect.left + barHeight;
        m_Rect.bottom = rBG.top + barHeight;
        m_VoiceInputCloseRect.set(m_Rect);
        m_Rect.inset(borderWidth, borderWidth);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth((int) UIMetrics.getWidthPerMM(0.5f));
        canvas.drawLine(m_Rect.left, m_Rect.top, m_Rect.right, m_Rect.bottom, paint);
        canvas.drawLine(m_Rect.right, m_Rect.top, m_Rect.left, m_Rect.bottom, paint);

    }

    /**
     * Draws an amber right triangle with 6 mm legs in the bottom-right corner, then the count as
     * text in the 3 mm square at that corner.
     */
    private void drawNotification(Canvas canvas, Paint paint, Rect rBG, int nNotificationCount) {
        m_Path.reset();
        m_Path.moveTo(rBG.right, rBG.bottom);
        m_Path.lineTo(rBG.right - UIMetrics.WidthPer6MM, rBG.bottom);
        m_Path.lineTo(rBG.right, rBG.bottom - UIMetrics.WidthPer6MM);
        paint.setColor(Color.argb(255, 250, 190, 10));
        paint.setShadowLayer(5.0f, 0.0f, 0.0f, Color.BLACK);
        canvas.drawPath(m_Path, paint);
        paint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);

        m_Rect.set(	rBG.right - UIMetrics.WidthPer3MM,
                rBG.bottom - UIMetrics.WidthPer3MM,
                rBG.right,
                rBG.bottom);
        m_ExCanvas.setCanvas(canvas);
        m_ExCanvas.setTypeface(TSwipe.Options.getTypeFace());
        m_ExCanvas.setFontSize(m_Rect.height());
        m_ExCanvas.setColor1(Color.BLACK);
        m_ExCanvas.setColor2(0);
        m_ExCanvas.drawText(Integer.toString(nNotificationCount),m_Rect, false, 1, 1);
    }

    private void drawPopupKeys(Canvas canvas, Paint paint, KeyboardWindow keyboardWindow, Rect rBG) {
        KeyboardLayout keyboard = keyboardWindow.layout;
        // Key 0 is used only for sizing: the font starts at 28/44 of its height, so an 88 px key
        // gives 56.
        KeyboardLayout.SectionKey keyPopup = keyboard.getKey(m_nKeyIndexPopup);
        KeyboardLayout.SectionKey keyFind = keyboard.getKey(0);

        // With no popup text, the state is reset to 0 and nothing is drawn.
        if(keyPopup.m_Popup == null || keyPopup.m_Popup.length() <= 0) {
            m_nPopupKeysState = 0;
            return;
        }


        // Panel is inset 10 px from rBG. Cell size is computed from its size minus another 10 px
        // padding on each side.
        m_RectF.set(rBG.left+10, rBG.top+10, rBG.right-10, rBG.bottom-10);

        final int nPadding = 10;
        int nWidth = (int)m_RectF.width() - nPadding * 2;
        int nHeight = (int)m_RectF.height() - nPadding * 2;
        int nKeyPerLine = 6;
        int nKeyWidth = nWidth / nKeyPerLine;
        int nFontSize = keyFind.m_nHeight * 28 / 44;

        paint.setColor(0xEC000000);
        canvas.drawRoundRect(m_RectF, 4.0f, 4.0f, paint);

        // Starts at six columns and adds columns until three rows of square cells fit the height.
        // For 600x250: 100*3 > 250, then 85*3 > 250, then 75*3 = 225 fits, giving 8 columns.
        while(nKeyWidth * 3 > nHeight) {
            nKeyPerLine++;
            nKeyWidth = nWidth / nKeyPerLine;
        }

        // Stores the grid geometry so the fields match what was drawn.
        m_PopupKeysRect.set(m_RectF);
        m_nPopupKeyWidth = nKeyWidth;
        m_nPopupKeyPerLine = nKeyPerLine;

        paint.setStrokeWidth(1);

        int index = 0;
        String szText;
        float xText, yText;
        float xDraw = m_RectF.left;
        float yDraw = m_RectF.top;
        // Entries from this index onward are drawn green; a negative value means none.
        int iSpecialIndex = getPopupKeysSpecialIndex(keyPopup);
        // Entries are fetched by index until an empty string ends the list. Every nKeyPerLine
        // entries, the row wraps down one cell.
        while((szText=getPopupKeysText(keyPopup, index)).length() > 0) {
            if(index > 0 && index % nKeyPerLine == 0) {
                xDraw = m_RectF.left;
                yDraw += nKeyWidth;
            }

            // draw vertical line
            if(index % nKeyPerLine != 0) {
                // Faint divider before every cell except the first in its row.
                paint.setColor(0x38FFFFFF);
                canvas.drawLine(xDraw, yDraw+2, xDraw, yDraw+nKeyWidth-2, paint);
            }

            if(iSpecialIndex >=0 && index >= iSpecialIndex)
                paint.setColor(Color.rgb(90, 240, 20));
            else
                paint.setColor(Color.WHITE);

            // While shifted, the case of Latin words is inverted.
            if(keyboard.isShifted() && Native.ucIsLatinAlphabetWord(szText))
                szText = Native.ucToInvertCaseWord(szText);

            // Font shrinks one step at a time until the text fits the cell width minus 10,
            // stopping below 10. nFontSize is not reset per entry, so later entries start from the
            // shrunk size.
            paint.setTextSize(nFontSize);
            paint.getTextBounds(szText, 0, szText.length(), m_TextRect);
            while(m_TextRect.width() > nKeyWidth - 10) {
                nFontSize--;
                if(nFontSize < 10)
                    break;
                paint.setTextSize(nFontSize);
                paint.getTextBounds(szText, 0, szText.length(), m_TextRect);
            }
            // Centred horizontally. With FontAlign on, the bounds' left offset is subtracted as
            // well.
            xText = xDraw + (nKeyWidth - m_TextRect.width()) / 2;
            if(TSwipe.Options.FontAlign)
                xText -= m_TextRect.left;

            // Baseline centres the text size in the square cell: with cell 75, size 40 and descent
            // 9, the baseline is yDraw + 17.5 + 31 = yDraw + 48.5.
            yText = (nKeyWidth - paint.getTextSize()) / 2.0f + yDraw + (paint.getTextSize() - paint.descent());
            canvas.drawText(szText, xText, yText, paint);

            xDraw += nKeyWidth;

            index++;
        }


        // Hint text is 1/15 of the panel height, centred, with its baseline one descent above the
        // panel bottom.
        szText = "Tap keyboard area to close";
        paint.setTextSize(m_RectF.height() / 15.0f);
        paint.setColor(Color.GRAY);
        paint.getTextBounds(szText, 0, szText.length(), m_TextRect);
        xText = m_RectF.left + (m_RectF.width() - m_TextRect.width()) / 2.0f;
        yText = m_RectF.bottom - paint.descent();

        canvas.drawText(szText, xText, yText, paint);
    }

}
