/*
 * Draws a keyboard view's overlays: a grid of shortcut icons or input-method and language buttons,
 * an opacity panel for a floating keyboard window, and the swipe trail in four styles built from
 * the stored touch points. The draw methods share the scratch objects m_Rect, m_RectF, m_TextRect
 * and m_Path, so each call overwrites what the last one left there. drawShortcuts and
 * drawWindowOSD also record the geometry they lay out: the shortcut rectangle, cell size, columns,
 * count and button indices in view fields, and the opacity bar rectangles in the KeyboardWindow
 * passed in. Each trail method reads touch points from a given start index up to m_nTouchCount -
 * 1.
 */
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

@SuppressLint("HandlerLeak")
public class ExKeyboardView extends View {
    /**
     * State of one floating keyboard window. drawWindowOSD reads opacityButtonRect and layout and
     * writes the four opacity rectangles.
     */
    class KeyboardWindow {
        public Rect rect = new Rect();

        public Rect clientRect = new Rect();
        public Rect gripRect = new Rect();

        public Rect resizeButtonRect = new Rect();
        public Rect opacityButtonRect = new Rect();
        public Rect moveButtonRect = new Rect();

        public int focusControl = 0;
        /**
         * Filled by drawWindowOSD. The bar rects span the slider track, and the bound rects add 8
         * gaps at each end.
         */
        public Rect opacityKeyboardBoundRect = new Rect();
        public Rect opacityKeyboardBarRect = new Rect();
        public Rect opacityBorderBoundRect = new Rect();
        public Rect opacityBorderBarRect = new Rect();

        public boolean opacityChanged = false;
        public boolean resizable;

        public KeyboardLayout layout;

        public int move = 0;

        public KeyboardWindow() {
        }
    }

    private TSwipe m_TSwipe;
    /**
     * Set by drawShortcuts in mode 1 to each button's position in the grid. -1 means the button is
     * not shown.
     */
    private int m_nHandWritingShortcutIndex = -1;
    private int m_nVoiceInputShortcutIndex = -1;
    private int m_nLanguageShortcutIndex = -1;

    /**
     * 0 draws the 17 feature shortcut icons, and 1 draws the handwriting, voice and language
     * buttons.
     */
    private int m_nShortcutsType = 0;
    /**
     * Written by drawShortcuts: the inset panel rectangle, the cell pitch in pixels, the columns
     * per row and the number of icon cells drawn.
     */
    private RectF m_ShortcutsRect = new RectF();
    private int m_nShortcutWidth;
    private int m_nShortcutPerLine;
    private int m_nShortcutCount;
    /**
     * Scratch objects reused by every draw method; their contents are only meaningful until the
     * next draw call.
     */
    private ExCanvas m_ExCanvas = new ExCanvas();
    private RectF m_RectF = new RectF();
    private Rect m_Rect = new Rect();
    private Rect m_TextRect = new Rect();

    private Path m_Path = new Path();

    /**
     * Touch trail buffer with room for 1024 points. Only the first m_nTouchCount entries are read.
     */
    private TouchPoint[] m_aTouchPoint = new TouchPoint[1024];
    private int m_nTouchCount = 0;

    /**
     * Fills rBG with a dark rounded panel and lays out a grid of square cells in it. Icons come
     * first, and in mode 1 language labels continue in the same grid. A close hint is drawn at the
     * bottom, and in mode 0 the web-key URL can be drawn above it. keyboardWindow is not used.
     */
    private void drawShortcuts(Canvas canvas, Paint paint,
                               KeyboardWindow keyboardWindow, Rect rBG) {
        m_ExCanvas.setCanvas(canvas);
        m_ExCanvas.setTypeface(TSwipe.Options.getTypeFace());
        // Draw background
        int w, h, nPerLine = 6;

        // The panel is rBG inset by 10 px, and w and h shrink a further 20 px to leave margin
        // inside it.
        m_RectF.set(rBG.left + 10, rBG.top + 10, rBG.right - 10, rBG.bottom
                - 10);
        w = (int) m_RectF.width() - 20;
        h = (int) m_RectF.height() - 20;

        // Start at 6 columns and add columns until three rows fit. For w = 600 and h = 150 the
        // cell goes 100, 85, 75, 66, 60, 54, 50 and stops at 12 columns of 50 px, since 3 × 50 is
        // not above 150.
        int nSize = w / nPerLine;
        paint.setColor(0xEC000000);
        canvas.drawRoundRect(m_RectF, 4, 4, paint);

        // Use more keys per line until three rows fit in the height
        while (nSize * 3 > h) {
            nSize = w / ++nPerLine;
        }

        // Each icon is a nWidth square centred in its nSize cell. For nSize = 50, the padding is 8
        // and the icon is 34 px.
        int nPadding = nSize / 6;
        int nWidth = nSize - nPadding * 2;

        m_ShortcutsRect.set(m_RectF);
        m_nShortcutWidth = nSize;
        m_nShortcutPerLine = nPerLine;

        // Mode 0 draws all 17 slots. Mode 1 resets the count and fills only the enabled buttons.
        m_nShortcutCount = 17;
        Drawable[] aShortcut = new Drawable[m_nShortcutCount];
        Resources r = getContext().getResources();

        if (m_nShortcutsType == 0) {
            // Draw all shortcut
            aShortcut[0] = r.getDrawable(R.drawable.shortcut_swipe);
            aShortcut[1] = r.getDrawable(R.drawable.shortcut_auto_caps);
            aShortcut[2] = r.getDrawable(R.drawable.shortcut_auto_space);
            aShortcut[3] = r.getDrawable(R.drawable.shortcut_base_char);
            aShortcut[4] = r.getDrawable(R.drawable.shortcut_suggestions);
            aShortcut[5] = r
                    .getDrawable(R.drawable.shortcut_auto_select_suggestion);
            aShortcut[6] = r.getDrawable(R.drawable.shortcut_enter_for_newline);
            aShortcut[7] = r.getDrawable(R.drawable.shortcut_fast_word);
            aShortcut[8] = r.getDrawable(R.drawable.shortcut_emotion);
            aShortcut[9] = r.getDrawable(R.drawable.shortcut_math_symbol);
            aShortcut[10] = r.getDrawable(R.drawable.shortcut_land_full);
            aShortcut[11] = r.getDrawable(R.drawable.shortcut_port_full);
            aShortcut[12] = r.getDrawable(R.drawable.shortcut_land_win);
            aShortcut[13] = r.getDrawable(R.drawable.shortcut_port_win);
            aShortcut[14] = r.getDrawable(R.drawable.shortcut_null_as_text);
            aShortcut[15] = r.getDrawable(R.drawable.shortcut_fix_thai);
            aShortcut[16] = r.getDrawable(R.drawable.shortcut_web_key);
            // The URL uses the same text size as the close hint and sits one text size above it,
            // so the two lines stack at the panel bottom.
            if (m_TSwipe.isEnableWebKey()) {
                String str = m_TSwipe.getURL();
                paint.setTextSize(m_RectF.height() / 15);
                paint.setColor(0xFFFFFFFF);
                paint.getTextBounds(str, 0, str.length(), m_TextRect);

                int x = (int) (m_RectF.left + (m_RectF.width() - m_TextRect
                        .width()) / 2);
                int y = (int) (m_RectF.bottom - paint.descent() - paint
                        .getTextSize());

                canvas.drawText(str, x, y, paint);
            }

        } else if (m_nShortcutsType == 1) {
            // Draw language button
            m_nShortcutCount = 0;

            if (TSwipe.Options.ThaiHandwritingRecognitionOn) {
                m_nHandWritingShortcutIndex = 0;
                aShortcut[m_nShortcutCount] = r
                        .getDrawable(R.drawable.sym_keyboard_hand_writing);
                m_nShortcutCount++;
            } else {
                m_nHandWritingShortcutIndex = -1;
            }
            if (TSwipe.Options.VoiceRecognitionOn) {
                // Voice goes right after handwriting. When handwriting is off, its -1 plus 1 gives
                // slot 0.
                m_nVoiceInputShortcutIndex = m_nHandWritingShortcutIndex + 1;
                aShortcut[m_nShortcutCount] = r
                        .getDrawable(R.drawable.sym_keyboard_voice);
                m_nShortcutCount++;
            } else {
                m_nVoiceInputShortcutIndex = -1;
            }

            // The language index always ends up equal to m_nShortcutCount, the first cell after
            // the icons. With both buttons on it is 2, with only one on it is 1, and with neither
            // it is 0.
            if (m_nVoiceInputShortcutIndex >= 0) {
                m_nLanguageShortcutIndex = m_nVoiceInputShortcutIndex + 1;
            } else if (m_nHandWritingShortcutIndex >= 0) {
                m_nLanguageShortcutIndex = m_nHandWritingShortcutIndex + 1;
            } else {
                m_nLanguageShortcutIndex = 0;
            }
        }

        int x, y;

        x = (int) m_RectF.left;
        y = (int) m_RectF.top;
        // Cells run left to right. At every multiple of nPerLine, x returns to the panel's left
        // edge and y moves down one cell pitch.
        for (int i = 0; i < m_nShortcutCount; i++) {
            Drawable d = aShortcut[i];
            d.setBounds(0, 0, nWidth, nWidth);

            if (i > 0 && i % nPerLine == 0) {
                x = (int) m_RectF.left;
                y += nSize;
            }

            // In mode 0, icons whose shortcut isShortcutEnable reports as off are dimmed to alpha
            // 50. Mode 1 buttons stay fully opaque.
            if (m_nShortcutsType == 1 || isShortcutEnable(i)) {
                d.setAlpha(255);
            } else {
                d.setAlpha(50);
            }

            m_Rect.set(x, y, x + nWidth, y + nWidth);
            m_Rect.offset(nPadding, nPadding);
            m_ExCanvas.drawImgRatio(d, m_Rect, true, true, 1, 1);

            x += nSize;
        }

        // Language labels continue from the x and y the icon loop left, so they fill the cells
        // after the buttons.
        if (m_nShortcutsType == 1) {
            m_ExCanvas.setColor2(0);
            m_ExCanvas.setFontAlign(TSwipe.Options.FontAlign);
            m_ExCanvas.setFontSize(nSize / 2);

            int nLanguageCount = m_TSwipe.getKeyboardLanguageCount();
            int nCurrentLang = m_TSwipe.getKeyboardLanguage();

            // A sizing pass over every label runs before any is drawn, so all labels are drawn at
            // the font size left after the last adjustment.
            for (int i = 0; i < nLanguageCount; i++) {
                int nLang = m_TSwipe.getKeyboardLanguage(i);
                String str = Global.getLanguageShortName(nLang);
                str = Native.ucToUpperCaseWord(str);
                m_ExCanvas.adjustFontSizeByWidth(str, nWidth);
            }

            for (int i = 0; i < nLanguageCount; i++) {
                int nLang = m_TSwipe.getKeyboardLanguage(i);
                String str = Global.getLanguageShortName(nLang);
                str = Native.ucToUpperCaseWord(str);

                // The cell index counts on from the icons, so wrapping matches the icon grid. With
                // 2 icons and 6 columns, label 4 is cell 6 and starts the second row.
                if (m_nShortcutCount + i > 0
                        && (m_nShortcutCount + i) % nPerLine == 0) {
                    x = (int) m_RectF.left;
                    y += nSize;
                }

                m_Rect.set(x, y, x + nWidth, y + nWidth);
                m_Rect.offset(nPadding, nPadding);
                // The active keyboard language is drawn in blue, and the others in white.
                if (nCurrentLang == nLang) {
                    m_ExCanvas.setColor1(Color.rgb(0, 160, 255));
                } else {
                    m_ExCanvas.setColor1(0xFFFFFFFF);
                }
                m_ExCanvas.drawText(str, m_Rect, false, 1, 1);

                x += nSize;
            }
        }

        // Draw close hint
        String str = "Tap keyboard area to close";
        paint.setTextSize(m_RectF.height() / 15);
        paint.setColor(0xFF888888);
        paint.getTextBounds(str, 0, str.length(), m_TextRect);

        x = (int) (m_RectF.left + (m_RectF.width() - m_TextRect.width()) / 2);
        // The baseline sits one descent above the panel bottom, so descenders stay inside the
        // panel.
        y = (int) (m_RectF.bottom - paint.descent());

        canvas.drawText(str, x, y, paint);
    }

    /**
     * Draws a white two-line panel across the layout width, with keyboard and border opacity
     * sliders and a triangle aimed at the opacity button. It stores each slider's track and touch
     * bounds in keyboardWindow for the current layout.
     */
    private void drawWindowOSD(Canvas canvas, Paint paint,
                               KeyboardWindow keyboardWindow) {
        KeyboardLayout layout = keyboardWindow.layout;

        // The panel is three button heights tall and split into two lines of 1.5 heights each. The
        // font leaves 3 gaps of 0.6 mm above and below the text.
        int w = keyboardWindow.opacityButtonRect.height(), h = w * 3;

        int nLineHeight = h / 2;
        int nGap = (int) UIMetrics.getWidthPerMM(0.6f);
        int nFontSize = nLineHeight - nGap * 6;

        m_Rect.set(keyboardWindow.opacityButtonRect);
        // The panel top sits 1.5 button heights above the button top, so the split between the two
        // lines falls level with the button's top edge.
        m_Rect.top -= w / 2 + w;
        m_Rect.left = layout.getX();
        m_Rect.right = m_Rect.left + layout.getWidth();
        m_Rect.bottom = m_Rect.top + h;

        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(m_Rect, paint);

        paint.setColor(0xFF000000);
        paint.setStrokeWidth(0);
        canvas.drawLine(m_Rect.left, m_Rect.top, m_Rect.right, m_Rect.top, paint);
        canvas.drawLine(m_Rect.left, m_Rect.bottom, m_Rect.right, m_Rect.bottom, paint);

        // Pointer toward the opacity button
        m_Path.reset();
        // The triangle's base lies on the panel's right edge and spans the button's height, with
        // its tip half a button width inward.
        m_Path.moveTo(m_Rect.right, keyboardWindow.opacityButtonRect.top);
        m_Path.lineTo(m_Rect.right - w / 2, keyboardWindow.opacityButtonRect.top + w / 2);
        m_Path.lineTo(m_Rect.right, keyboardWindow.opacityButtonRect.bottom);

        // The alpha byte comes from a percentage. For 50 %, 50 × 255 / 100 = 127, and that is ORed
        // over the border colour's RGB bits.
        paint.setColor(TSwipe.Options.WindowBorderOpacity * 255 / 100 << 24
                | TSwipe.Options.WindowBorderColor & 0x00FFFFFF);
        canvas.drawPath(m_Path, paint);

        paint.setColor(0xFF000000);
        paint.setTextSize(nFontSize);

        // The baseline offset from a line's top centres a text line of nFontSize inside the taller
        // line height.
        int shift = (int) (paint.getTextSize() - paint.descent())
                + (nLineHeight - nFontSize) / 2;
        m_Rect.bottom = m_Rect.top + nLineHeight;

        // Keyboard opacity bar
        paint.getTextBounds("Keyboard", 0, 8, m_TextRect);
        canvas.drawText("Keyboard", m_Rect.left + 4 * nGap, m_Rect.top
                + shift, paint);

        // The track starts 12 gaps after the "Keyboard" label. It ends 8 gaps plus half a button
        // width before the right edge, clear of the triangle. The "Border" line reuses the same x1
        // and x2.
        int x1 = m_Rect.left + m_TextRect.width() + 12 * nGap;
        int x2 = m_Rect.right - w / 2 - 8 * nGap;
        int yCenter = (m_Rect.top + m_Rect.bottom) / 2;
        int y1 = m_Rect.top;
        int y2 = m_Rect.bottom;

        keyboardWindow.opacityKeyboardBoundRect.set(x1 - 8 * nGap, y1, x2
                + 8 * nGap, y2);
        keyboardWindow.opacityKeyboardBarRect.set(x1, y1, x2, y2);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawLine(x1, yCenter, x2, yCenter, paint);

        paint.setStyle(Paint.Style.FILL);

        // Border opacity bar
        m_Rect.offset(0, nLineHeight);
        canvas.drawText("Border", m_Rect.left + 4 * nGap, m_Rect.top
                + shift, paint);

        // yCenter still holds the first line's centre here, so this thumb lands on the keyboard
        // track. For x1 = 100, x2 = 300 and an opacity of 40, the thumb is centred at 180.
        int xProgress = x1 + (x2 - x1) * TSwipe.Options.WindowKeyboardOpacity / 100;
        canvas.drawRect(xProgress - nGap, yCenter - nFontSize / 2,
                xProgress + nGap, yCenter + nFontSize / 2, paint);

        yCenter = (m_Rect.top + m_Rect.bottom) / 2;

        y1 = m_Rect.top;
        y2 = m_Rect.bottom;
        keyboardWindow.opacityBorderBoundRect.set(x1 - 8 * nGap, y1, x2
                + 8 * nGap, y2);
        keyboardWindow.opacityBorderBarRect.set(x1, y1, x2, y2);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawLine(x1, yCenter, x2, yCenter, paint);

        paint.setStyle(Paint.Style.FILL);
        // This thumb uses the second line's centre, set above, and is 2 gaps wide and one font
        // size tall.
        xProgress = x1 + (x2 - x1) * TSwipe.Options.WindowBorderOpacity / 100;
        canvas.drawRect(xProgress - nGap, yCenter - nFontSize / 2,
                xProgress + nGap, yCenter + nFontSize / 2, paint);
    }

    /**
     * Builds one path through the real touch points from nTouchIndex onward, using midpoint
     * quadratic curves. Its shader runs from the start point to the last stored point. It draws an
     * optional glow pass with the mask filter, then the line itself at SwipeLineOpacity.
     * nTouchIndex must be below m_nTouchCount.
     */
    private void drawSmoothLine(Canvas canvas, Paint paint, int nColor1,
                                int nColor2, int nTouchIndex) {
        int xPrev, yPrev, xThis, yThis;

        xPrev = m_aTouchPoint[nTouchIndex].x;
        yPrev = m_aTouchPoint[nTouchIndex].y;
        int xL = m_aTouchPoint[m_nTouchCount - 1].x;
        int yL = m_aTouchPoint[m_nTouchCount - 1].y;
        if (nColor1 == nColor2) {
            paint.setColor(nColor1);
        } else {
            Shader shader = new LinearGradient(xPrev, yPrev, xL, yL,
                    nColor1, nColor2, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }

        xThis = xPrev;
        yThis = yPrev;
        nTouchIndex++;
        boolean real = false;
        m_Path.reset();
        m_Path.moveTo(xPrev, yPrev);
        // Each real point is the start of the next curve: the previous point is the control, and
        // the curve ends midway between the two. For (0,0), (10,0), (10,10), the curves end at
        // (5,0) and then (10,5), so the path stops short of the last point.
        for (; nTouchIndex < m_nTouchCount; nTouchIndex++) {
            real = m_aTouchPoint[nTouchIndex].real;
            if (real) {
                xL = m_aTouchPoint[nTouchIndex].x;
                yL = m_aTouchPoint[nTouchIndex].y;
                m_Path.quadTo(xThis, yThis, (xL + xThis) / 2, (yL + yThis) / 2);
                xThis = xL;
                yThis = yL;
            }
        }

        // The glow is drawn first so the sharp line lands on top. The filter is cleared before the
        // second pass.
        if (TSwipe.Options.SwipeLineGlowRadius > 0) {
            paint.setMaskFilter(TSwipe.Options.SwipeLineGlowMaskFilter);
            paint.setAlpha(TSwipe.Options.SwipeLineGlowOpacity);

            canvas.drawPath(m_Path, paint);
            paint.setMaskFilter(null);
        }

        paint.setAlpha(TSwipe.Options.SwipeLineOpacity);
        canvas.drawPath(m_Path, paint);
    }

    /**
     * Same setup and two passes as drawSmoothLine, but it joins the real points with straight
     * segments, so the path ends exactly on the last real point.
     */
    private void drawStraightLine(Canvas canvas, Paint paint, int nColor1,
                                  int nColor2, int nTouchIndex) {
        int xPrev, yPrev, xThis, yThis;

        xPrev = m_aTouchPoint[nTouchIndex].x;
        yPrev = m_aTouchPoint[nTouchIndex].y;
        int xL = m_aTouchPoint[m_nTouchCount - 1].x;
        int yL = m_aTouchPoint[m_nTouchCount - 1].y;
        if (nColor1 == nColor2) {
            paint.setColor(nColor1);
        } else {
            Shader shader = new LinearGradient(xPrev, yPrev, xL, yL,
                    nColor1, nColor2, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }

        xThis = xPrev;
        yThis = yPrev;
        nTouchIndex++;
        boolean real = false;
        m_Path.reset();
        m_Path.moveTo(xPrev, yPrev);
        for (; nTouchIndex < m_nTouchCount; nTouchIndex++) {
            real = m_aTouchPoint[nTouchIndex].real;
            if (real) {
                xL = m_aTouchPoint[nTouchIndex].x;
                yL = m_aTouchPoint[nTouchIndex].y;
                m_Path.lineTo(xL, yL);
            }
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

    /**
     * Draws each step as its own path so the alpha can rise along the trail, fading in from the
     * start. The glow and main passes are done per segment, and every stored point is used,
     * whatever its real flag.
     */
    private void drawGradientLine(Canvas canvas, Paint paint, int nColor1,
                                  int nColor2, int nTouchIndex) {
        int xPrev, yPrev, xThis, yThis;
        int nFirstIndex = nTouchIndex;

        xPrev = m_aTouchPoint[nTouchIndex].x;
        yPrev = m_aTouchPoint[nTouchIndex].y;
        int xL = m_aTouchPoint[m_nTouchCount - 1].x;
        int yL = m_aTouchPoint[m_nTouchCount - 1].y;
        if (nColor1 == nColor2) {
            paint.setColor(nColor1);
        } else {
            Shader shader = new LinearGradient(xPrev, yPrev, xL, yL,
                    nColor1, nColor2, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }

        xThis = xPrev;
        yThis = yPrev;
        nTouchIndex++;

        for (; nTouchIndex < m_nTouchCount; nTouchIndex++) {
            xL = m_aTouchPoint[nTouchIndex].x;
            yL = m_aTouchPoint[nTouchIndex].y;

            m_Path.reset();
            m_Path.moveTo(xThis, yThis);

            // The control point equals the start, so each segment is straight and runs to the
            // midpoint. The next segment starts there. For x values 0, 10, 20, the segments cover
            // 0 to 5 and then 5 to 12.
            xL = (xL + xThis) / 2;
            yL = (yL + yThis) / 2;
            m_Path.quadTo(xThis, yThis, xL, yL);

            // Fade in from the start of the trail toward its end
            if (TSwipe.Options.SwipeLineGlowRadius > 0) {
                paint.setMaskFilter(TSwipe.Options.SwipeLineGlowMaskFilter);

                // Alpha grows with the step, then drops by how far the opacity setting is below
                // 255, clamped to 0..255. With first = 0, count = 10 and opacity 200, step 5 gives
                // 127 − 55 = 72.
                int nAlpha = (nTouchIndex - nFirstIndex) * 255
                        / (m_nTouchCount - nFirstIndex);

                nAlpha -= 255 - TSwipe.Options.SwipeLineGlowOpacity;

                if (nAlpha < 0) {
                    nAlpha = 0;
                } else if (nAlpha > 255) {
                    nAlpha = 255;
                }
                paint.setAlpha(nAlpha);
                canvas.drawPath(m_Path, paint);
                paint.setMaskFilter(null);
            }

            // The last step reaches (n − 1) × 255 / n before the reduction, so even the newest
            // segment sits a little below the set opacity.
            int nAlpha = (nTouchIndex - nFirstIndex) * 255
                    / (m_nTouchCount - nFirstIndex);

            nAlpha -= 255 - TSwipe.Options.SwipeLineOpacity;

            if (nAlpha < 0) {
                nAlpha = 0;
            } else if (nAlpha > 255) {
                nAlpha = 255;
            }

            paint.setAlpha(nAlpha);

            canvas.drawPath(m_Path, paint);

            xThis = xL;
            yThis = yL;
        }
    }

    /**
     * Draws the trail as separate dashes at constant glow and line opacity, using every stored
     * point whatever its real flag.
     */
    private void drawDashedLine(Canvas canvas, Paint paint, int nColor1,
                                int nColor2, int nTouchIndex) {
        int xPrev, yPrev, xThis, yThis;

        xPrev = m_aTouchPoint[nTouchIndex].x;
        yPrev = m_aTouchPoint[nTouchIndex].y;
        int xL = m_aTouchPoint[m_nTouchCount - 1].x;
        int yL = m_aTouchPoint[m_nTouchCount - 1].y;
        if (nColor1 == nColor2) {
            paint.setColor(nColor1);
        } else {
            Shader shader = new LinearGradient(xPrev, yPrev, xL, yL,
                    nColor1, nColor2, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }

        xThis = xPrev;
        yThis = yPrev;
        nTouchIndex++;

        // Each dash runs from a point halfway to the next one
        for (; nTouchIndex < m_nTouchCount; nTouchIndex++) {
            xL = m_aTouchPoint[nTouchIndex].x;
            yL = m_aTouchPoint[nTouchIndex].y;

            m_Path.reset();
            m_Path.moveTo(xThis, yThis);

            m_Path.lineTo((xL + xThis) / 2, (yL + yThis) / 2);

            if (TSwipe.Options.SwipeLineGlowRadius > 0) {
                paint.setMaskFilter(TSwipe.Options.SwipeLineGlowMaskFilter);

                paint.setAlpha(TSwipe.Options.SwipeLineGlowOpacity);
                canvas.drawPath(m_Path, paint);
                paint.setMaskFilter(null);
            }
            paint.setAlpha(TSwipe.Options.SwipeLineOpacity);
            canvas.drawPath(m_Path, paint);

            // The next dash starts from the raw point, not the midpoint, which leaves a gap. For x
            // values 0, 10, 20, the dashes are 0 to 5 and 10 to 15.
            xThis = xL;
            yThis = yL;
        }
    }
}
