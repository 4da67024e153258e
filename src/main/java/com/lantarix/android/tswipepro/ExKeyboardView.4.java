/*
 * Draws one keyboard window onto a View canvas. It uses two RGB_565 bitmaps: a view-sized buffer
 * where the keyboard is composed, and a layout-sized base bitmap that keeps the last finished
 * keyboard image. DrawKeyboard first computes the window frame, grip and button rectangles into
 * the caller's KeyboardWindow and paints that frame in window mode. It then takes one of several
 * paths: a quick stretched resize preview, a voice or handwriting panel, a full or single-key
 * repaint of every key, or the cached base image with the swipe trail drawn on top. Overlays
 * follow. Several fields carry requests between calls; m_nKeyIndexRedraw and m_blDrawResize are
 * one-frame requests that this method clears.
 */
package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import com.lantarix.android.tswipepro.ui.UIMetrics;

/**
 * A custom View that renders the keyboard through an off-screen composing bitmap and a cached base
 * bitmap. Many of its fields are per-frame requests or touch state that DrawKeyboard reads, and
 * some of which it clears.
 */
@SuppressLint("HandlerLeak")
public class ExKeyboardView extends View {
    private Drawable m_BackgroundImage;
    /**
     * Holds the last fully composed keyboard image at the layout's size. Swipe frames, resize
     * previews and single-key repaints start from this image instead of redrawing every key.
     */
    private Bitmap m_BitmapBase;
    /**
     * The composing target, created once at the view size (m_nWidth by m_nHeight). The keyboard
     * occupies its top-left m_BgRect area.
     */
    private Bitmap m_BitmapBuffer;
    private Canvas m_CanvasBase;
    private Canvas m_CanvasBuffer;
    private Drawable m_OverlayImage;
    private Paint m_Paint;
    private TSwipe m_TSwipe;
    private Drawable m_WindowWallpaperImage;
    private boolean m_blBackgroundKeepAspectRatio;
    private boolean m_blBackgroundResize;
    private boolean m_blOverlayKeepAspectRatio;
    private boolean m_blOverlayResize;
    private boolean m_blWindowWallpaperKeepAspectRatio;
    private boolean m_blWindowWallpaperResize;
    /**
     * The size m_BitmapBase was created with. It is compared with the layout on every draw so that
     * a size change recreates the base bitmap.
     */
    private int m_nBitmapBaseHeight;
    private int m_nBitmapBaseWidth;
    private int m_nHeight;
    /**
     * Set after the font-fitting pass to the smallest alt and base sizes that fit every key, so
     * other code can reuse one consistent size.
     */
    private int m_nPreviewAltFontSize;
    private int m_nPreviewBaseFontSize;
    private int m_nWidth;
    private boolean m_blVoiceInputOn = false;
    private boolean m_blHandWritingOn = false;
    /**
     * A one-shot request for the stretched resize preview. DrawKeyboard clears it on every call,
     * whether or not the preview was drawn.
     */
    private boolean m_blDrawResize = false;
    private boolean m_blDrawGesture = false;
    /**
     * Forces a repaint of all keys even during a gesture frame. It is set when the base bitmap is
     * recreated, because the new bitmap starts blank, and cleared after a key pass finishes.
     */
    private boolean m_blRedrawKey = false;
    private boolean m_blAutoSpacePlus = false;
    private int m_nShortcutsState = 0;
    private int m_nPopupKeysState = 0;
    private int m_nWindowOSDState = 0;
    private int m_nWaitCounter = 0;
    private int m_nWaitState = 0;
    private int m_nMenuState = 0;
    private ExCanvas m_ExCanvasBuffer = new ExCanvas();
    private ExCanvas m_ExCanvas = new ExCanvas();
    private Rect m_Padding = new Rect();
    private Rect m_Rect = new Rect();
    private Rect m_BgRect = new Rect();
    private Rect m_CanvasBgRect = new Rect();
    private Rect m_KeyRect = new Rect();
    private Rect m_AnimRect = new Rect();
    private Rect m_TextRect = new Rect();
    private Path m_Path = new Path();
    /**
     * Key indices use -1 for "no key". Hot1 and Hot2 select the two strengths of darkening drawn
     * over a key.
     */
    private int m_nKeyIndexHot1 = -1;
    private int m_nKeyIndexHot2 = -1;
    /**
     * When not -1, only this key is repainted, on top of a copy of m_BitmapBase. DrawKeyboard
     * resets it to -1 at its end, so a request lasts one frame.
     */
    private int m_nKeyIndexRedraw = -1;
    private int m_nKeyIndexDown = -1;
    private int m_nKeyIndexPopup = -1;
    private int m_nKeyIndexRepeat = -1;
    private int m_nKeyIndexGesture = -1;
    private int m_nKeyIndexLast = -1;
    /**
     * Width of the auto-space part of a split space key: half the key width, capped at the
     * layout's standard key width.
     */
    private int m_nKeyAutoSpaceWidth = 0;
    /**
     * Number of recorded trail points. A trail is drawn only when there are at least two.
     */
    private int m_nTouchCount = 0;
    private boolean m_blGesture = false;
    private boolean m_blDrawAnimation = false;
    /**
     * Six loading frames: indices 0 to 4 follow the progress bands, and index 5 is shown in the
     * failure state (2).
     */
    private Drawable[] m_aAnimationFrame = new Drawable[6];
    private int m_nAnimationStep = 0;
    /**
     * Loading progress in percent. Each animated frame advances it, and the overlay stops once it
     * reaches 100.
     */
    private float m_rAnimationProgress = 0.0F;
    private int m_nAnimationState = 0;

    /**
     * Geometry record that DrawKeyboard rewrites on every call: the outer window bounds, the
     * client area where keys sit, the grip strip and the three square buttons stacked in it.
     */
    class KeyboardWindow {
        /**
         * Supplies the keyboard size and its X/Y position on the view canvas. It must be non-null
         * when the record is passed to DrawKeyboard.
         */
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

        public KeyboardWindow() {}
    }

    /**
     * Renders keyboardWindow.layout onto canvas and fills in the window's rectangles. It requires
     * m_Paint and m_TSwipe to be set. The order matters: buffers, then the frame, then exactly one
     * keyboard body path, then overlays. The resize preview path returns early and skips the
     * overlays. A null window draws nothing.
     */
    private void DrawKeyboard(Canvas canvas, KeyboardWindow keyboardWindow) {
        if (keyboardWindow == null) return;

        KeyboardLayout keyboardLayout = keyboardWindow.layout;
        boolean newBuffer = false;

        // Back buffer ............................

        if ((m_BitmapBase == null) || m_nBitmapBaseWidth != keyboardLayout.getWidth() || m_nBitmapBaseHeight != keyboardLayout.getHeight()) {
            // Reached when there is no base bitmap yet or the layout size changed, for example
            // from 1080x600 to 1080x700. The old bitmap is recycled before it is replaced. The new
            // bitmap is blank, so newBuffer blocks the resize preview and m_blRedrawKey forces a
            // full key pass this frame.
            m_nBitmapBaseWidth = keyboardLayout.getWidth();
            m_nBitmapBaseHeight = keyboardLayout.getHeight();
            if (m_BitmapBase != null) m_BitmapBase.recycle();
            m_BitmapBase = Bitmap.createBitmap(m_nBitmapBaseWidth, m_nBitmapBaseHeight, Bitmap.Config.RGB_565);
            m_CanvasBase = new Canvas(m_BitmapBase);
            newBuffer = true;
            m_blRedrawKey = true;
        }
        // Created only when missing. Unlike the base bitmap, it is not recreated here when the
        // layout size changes.
        if (m_BitmapBuffer == null) {
            m_BitmapBuffer = Bitmap.createBitmap(m_nWidth, m_nHeight, Bitmap.Config.RGB_565);
            m_CanvasBuffer = new Canvas(m_BitmapBuffer);
        }

        // Local aliases for the shared base canvas and paint. The same Paint object is
        // reconfigured many times below, so later steps must set every attribute they rely on.
        Canvas canvasBase = m_CanvasBase;
        Paint paint = m_Paint;

        // Setup ..................................

        paint.setTypeface(TSwipe.Options.getTypeFace());

        // Both wrappers are retargeted every frame: m_ExCanvas draws straight onto the screen
        // canvas, and m_ExCanvasBuffer draws into the composing bitmap. Each gets the current
        // option typeface.
        m_ExCanvas.setCanvas(canvas);
        m_ExCanvas.setTypeface(TSwipe.Options.getTypeFace());
        m_ExCanvasBuffer.setCanvas(m_CanvasBuffer);
        m_ExCanvasBuffer.setTypeface(TSwipe.Options.getTypeFace());

        // Draw window background .................

        int textGap = (int) UIMetrics.getWidthPerMM(0.6F);

        // m_BgRect is the keyboard area in bitmap space, starting at 0,0. m_CanvasBgRect is the
        // same size moved to the layout position. For example, a 1000x500 layout at (20,300) gives
        // (20,300,1020,800) on the canvas.
        m_BgRect.set(0, 0, keyboardLayout.getWidth(), keyboardLayout.getHeight());
        m_CanvasBgRect.set(m_BgRect);
        m_CanvasBgRect.offset(keyboardLayout.getX(), keyboardLayout.getY());

        // The frame border uses the same 0.6 mm width as textGap, truncated to whole pixels.
        int borderWidth = textGap;
        int gripWidth = (int) UIMetrics.getWidthPerMM(TSwipe.Options.WindowGripWidthMM);

        // Window bounds
        keyboardWindow.rect.set(m_CanvasBgRect);
        // The window rect is the keyboard rect grown by the border on every side, then by the grip
        // width on the grip side. With border 4, grip 30 and the grip on the right,
        // (20,300,1020,800) becomes (16,296,1054,804).
        keyboardWindow.rect.left   -= borderWidth;
        keyboardWindow.rect.top    -= borderWidth;
        keyboardWindow.rect.bottom += borderWidth;
        keyboardWindow.rect.right  += borderWidth;

        if (TSwipe.Options.WindowGripLeft) { // Grip on the left
            keyboardWindow.rect.left -= gripWidth;
        } else { // Grip on the right
            keyboardWindow.rect.right += gripWidth;
        }

        // The window frame is only painted in window mode. A non-floating window first paints the
        // whole view (m_nWidth by m_nHeight) behind it.
        if (m_TSwipe.isWindowMode()) {
            if (!m_TSwipe.isFloatingWindow()) {
                // Background
                m_Rect.set(0, 0, m_nWidth, m_nHeight);

                // A gradient is used only when the two colors differ. The gradient drawable is
                // shared option state, so its type, radius and bounds are reset before each draw.
                if (TSwipe.Options.WindowBgColor1 != TSwipe.Options.WindowBgColor2) { // 2 color gradient
                    TSwipe.Options.WindowBgGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                    TSwipe.Options.WindowBgGradient.setGradientRadius(m_CanvasBuffer.getWidth() * 2);
                    TSwipe.Options.WindowBgGradient.setDither(true);
                    TSwipe.Options.WindowBgGradient.setBounds(m_Rect);
                    TSwipe.Options.WindowBgGradient.draw(canvas);
                } else { // Solid color
                    paint.setColor(TSwipe.Options.WindowBgColor1);
                    canvas.drawRect(m_Rect, paint);
                }

                // Background image

                if (Native.isObject(m_WindowWallpaperImage)) {
                    // The wallpaper is fitted into the full view rect using the wallpaper resize
                    // and aspect-ratio flags.
                    m_ExCanvas.drawImgRatio(m_WindowWallpaperImage, m_Rect, m_blWindowWallpaperResize, m_blWindowWallpaperKeepAspectRatio);
                }
            }

            // Window client
            keyboardWindow.clientRect.set(keyboardWindow.rect);
            // The client rect removes the border on all sides and then the grip width on the grip
            // side, so it ends up equal to m_CanvasBgRect. In the example, (16,296,1054,804)
            // becomes (20,300,1050,800), then (20,300,1020,800).
            keyboardWindow.clientRect.left   += borderWidth;
            keyboardWindow.clientRect.right  -= borderWidth;
            keyboardWindow.clientRect.top    += borderWidth;
            keyboardWindow.clientRect.bottom -= borderWidth;

            // Window grip
            keyboardWindow.gripRect.set(keyboardWindow.rect);

            // x and xLast are the left and right ends of the grip interior between its two border
            // strips. They are used for the grip lines and the rotated title. With the grip on the
            // right in the example, x is 1024 and xLast is 1050.
            float x;
            float xLast;

            if (TSwipe.Options.WindowGripLeft) { // Grip on the left
                keyboardWindow.clientRect.left += gripWidth;
                x     = keyboardWindow.rect.left + borderWidth;
                xLast = keyboardWindow.clientRect.left - borderWidth;
                // The grip strip ends one border short of the client area on the inner side, so
                // its outer edge stays on the window edge.
                keyboardWindow.gripRect.right = (int) xLast;
            } else { // Grip on the right
                keyboardWindow.clientRect.right -= gripWidth;
                x     = keyboardWindow.clientRect.right + borderWidth;
                xLast = keyboardWindow.rect.right - borderWidth;
                keyboardWindow.gripRect.left = (int) x;
            }

            // Move button
            keyboardWindow.moveButtonRect.set(keyboardWindow.gripRect);

            if (TSwipe.Options.WindowGripLeft) { // Grip on the left
                // The move button is inset from the grip strip by two borders on the outer side
                // and one border on the inner side. The insets swap with the grip side.
                keyboardWindow.moveButtonRect.left += borderWidth * 2;
                keyboardWindow.moveButtonRect.right -= borderWidth;
            } else { // Grip on the right
                keyboardWindow.moveButtonRect.left += borderWidth;
                keyboardWindow.moveButtonRect.right -= borderWidth * 2;
            }

            // The button sits two borders above the grip bottom and is made square by setting its
            // height to its width. With width 22 and bottom 804, it spans 774 to 796.
            keyboardWindow.moveButtonRect.bottom -= (borderWidth * 2);
            keyboardWindow.moveButtonRect.top = (keyboardWindow.moveButtonRect.bottom - keyboardWindow.moveButtonRect.width());

            // Resize button
            keyboardWindow.resizeButtonRect.set(keyboardWindow.moveButtonRect);
            // The resize button is the same square shifted up by its own height plus a two-border
            // gap. The opacity button repeats that step above it. With height 22 and gap 8, each
            // button is 30 pixels higher than the one below it.
            keyboardWindow.resizeButtonRect.offset(0, -(keyboardWindow.moveButtonRect.height() + (borderWidth * 2)));

            // Opacity button
            keyboardWindow.opacityButtonRect.set(keyboardWindow.resizeButtonRect);
            keyboardWindow.opacityButtonRect.offset(0, -(keyboardWindow.resizeButtonRect.height() + (borderWidth * 2)));

            // Draw window border
            paint.setColor((((TSwipe.Options.WindowBorderOpacity * 255) / 100) << 24) | (TSwipe.Options.WindowBorderColor & 0x00FFFFFF));

            // Left
            m_Rect.set(keyboardWindow.rect);
            // The four strips tile the frame exactly once. The left and right strips include the
            // grip when it is on that side, and the top and bottom strips stop at the client's
            // left edge. With no overlap, a translucent border color blends evenly and shows no
            // darker corners.
            m_Rect.right = keyboardWindow.clientRect.left;
            canvas.drawRect(m_Rect, paint);

            // Top
            m_Rect.set(keyboardWindow.rect);
            m_Rect.left   = keyboardWindow.clientRect.left;
            m_Rect.bottom = keyboardWindow.clientRect.top;
            canvas.drawRect(m_Rect, paint);

            // Bottom
            m_Rect.set(keyboardWindow.rect);
            m_Rect.left = keyboardWindow.clientRect.left;
            m_Rect.top = keyboardWindow.clientRect.bottom;
            canvas.drawRect(m_Rect, paint);

            // Right
            m_Rect.set(keyboardWindow.clientRect);
            m_Rect.left = keyboardWindow.clientRect.right;
            m_Rect.right = keyboardWindow.rect.right;
            canvas.drawRect(m_Rect, paint);

            // The stroke is half a border, by integer division. setAlpha after setColor makes the
            // grip lines fully opaque whatever alpha the theme color has.
            paint.setStrokeWidth(borderWidth / 2);
            paint.setColor(TSwipe.Options.WindowGripLineColor);
            paint.setAlpha(255);

            // Grip lines
            float y = keyboardWindow.gripRect.top;

            y += (float) (textGap * 2);
            canvas.drawLine(x, y, xLast, y, paint);

            y += (float) (textGap * 2);
            canvas.drawLine(x, y, xLast, y, paint);

            y += (float) (textGap * 2);
            canvas.drawLine(x, y, xLast, y, paint);

            // Draw text
            y += (float) (textGap * 4);

            String title = "TSWIPE-PRO";
            // The title font size is half the grip interior width, for example 13 for a 26-pixel
            // interior. Its height is then measured at that size.
            int fontSize = (int) (xLast - x) / 2;

            paint.setTextSize(fontSize);
            paint.getTextBounds(title, 0, title.length(), m_TextRect);

            // The text runs vertically, so its measured height is centered across the grip's
            // width.
            x += (xLast - x - m_TextRect.height()) / 2.0F;

            m_Path.reset();

            // A path going up places the glyph bodies to the left of the path, so x moves right by
            // the text height to keep them inside the grip. A path going down places them to the
            // right, so no shift is needed.
            if (TSwipe.Options.WindowGripLeft) { // Grip on the left, text reads upwards
                x += (float) m_TextRect.height();
                m_Path.moveTo(x, m_TextRect.width() + y);
                m_Path.lineTo(x, y);
            } else { // Grip on the right, text reads downwards
                m_Path.moveTo(x, y);
                m_Path.lineTo(x, m_TextRect.width() + y);
            }

            // Zero offsets put the text baseline on the path, starting at the path's first point.
            canvas.drawTextOnPath(title, m_Path, 0.0F, 0.0F, paint);

            // Draw button
            m_ExCanvas.drawImgRatio(TSwipe.Theme.WindowIconOpacity, keyboardWindow.opacityButtonRect, true, true);

        } else {
            // The client, grip, resize and move rects are emptied. keyboardWindow.rect still holds
            // the bounds computed above.
            keyboardWindow.clientRect.setEmpty();
            keyboardWindow.gripRect.setEmpty();
            keyboardWindow.resizeButtonRect.setEmpty();
            keyboardWindow.moveButtonRect.setEmpty();
        }

        // Outside window mode the button rects are emptied above, so these icons draw into empty
        // rects.
        if (m_TSwipe.isKeyboardWindowResizable()) {
            m_ExCanvas.drawImgRatio(TSwipe.Theme.WindowIconResizable, keyboardWindow.resizeButtonRect, true, true);
        } else {
            m_ExCanvas.drawImgRatio(TSwipe.Theme.WindowIconUnresizable, keyboardWindow.resizeButtonRect, true, true);
        }

        // The move icon follows the move mode: 0, 1 or 2 select the XY, X or Y icon, and any other
        // value draws none.
        switch (m_TSwipe.getKeyboardWindowMove()) {
            case 0: // Move xy
                m_ExCanvas.drawImgRatio(TSwipe.Theme.WindowIconMoveXY, keyboardWindow.moveButtonRect, true, true);
                break;
            case 1: // Move x
                m_ExCanvas.drawImgRatio(TSwipe.Theme.WindowIconMoveX, keyboardWindow.moveButtonRect, true, true);
                break;
            case 2: // Move y
                m_ExCanvas.drawImgRatio(TSwipe.Theme.WindowIconMoveY, keyboardWindow.moveButtonRect, true, true);
                break;
            default:
                break;
        }

        // The resize preview stretches the last finished image instead of repainting keys, then
        // returns and skips every overlay. It is blocked on a frame that just recreated the base
        // bitmap, because that bitmap is still blank.
        if (m_blDrawResize && !newBuffer) { // Draw resize box
            m_Rect.set(keyboardWindow.rect);
            m_Rect.offset(keyboardLayout.getX(), keyboardLayout.getY());
            m_Rect.right  -= (borderWidth + gripWidth);
            m_Rect.bottom -= borderWidth;

            // Keyboard opacity is applied only in window mode and below 100 percent. For example,
            // 70 percent gives alpha 178 (70 * 255 / 100, truncated).
            if ((TSwipe.Options.WindowKeyboardOpacity < 100) && m_TSwipe.isWindowMode()) { // Transparency
                paint.setAlpha((TSwipe.Options.WindowKeyboardOpacity * 255) / 100);
                canvas.drawBitmap(m_BitmapBase, m_BgRect, m_Rect, paint);
            } else { // No transparency
                canvas.drawBitmap(m_BitmapBase, m_BgRect, m_Rect, null);
            }

            m_blDrawResize = false;
            return;
        }

        // Cleared here as well, so a resize request that arrives while the base bitmap is being
        // recreated does not carry over to a later frame.
        m_blDrawResize = false;

        // Exactly one body path runs. Voice input wins first. Handwriting without an active
        // gesture shows its box. The key pass runs when handwriting is off and there is no gesture
        // frame, or when a redraw is forced. Otherwise the cached base image is shown with the
        // trail.
        if (m_blVoiceInputOn) { // Voice input mode
            drawVoiceInput(canvasBase, paint, m_BgRect);
            canvas.drawBitmap(m_BitmapBase, m_BgRect, m_CanvasBgRect, null);
        } else if (m_blHandWritingOn && !m_blDrawGesture) { // Draw hand writing box
            drawHandWriting(canvasBase, paint, m_BgRect);
            canvas.drawBitmap(m_BitmapBase, m_BgRect, m_CanvasBgRect, null);
        } else if (!m_blHandWritingOn && (!m_blDrawGesture || m_blRedrawKey)) { // Redraw keys
            if (m_blRedrawKey) {
                // A forced redraw overrides any single-key request, so the whole keyboard is
                // repainted from scratch.
                m_nKeyIndexRedraw = -1;
            }

            Drawable background = TSwipe.Theme.KeyBgNormal;
            paint.setAlpha(255);
            paint.setColor(0xFF000000);

            // Clear buffer
            m_CanvasBuffer.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

            // Colors from custom options or theme ....

            int bgColor1;
            int bgColor2;
            int langTextColor1;
            int langTextColor2;
            boolean langShadow;
            int langShadowColor;
            int altCharColor;
            boolean altShadow;
            int altShadowColor;
            int baseCharColor1;
            int baseCharColor2;
            boolean baseShadow;
            int baseShadowColor;
            int specialAltCharColor;
            boolean specialAltShadow;
            int specialAltShadowColor;
            int specialBaseCharColor1;
            int specialBaseCharColor2;
            boolean specialBaseShadow;
            int specialBaseShadowColor;
            int bgColor;
            GradientDrawable bgGradient;

            // Colors come either all from the custom options or all from the theme. In the custom
            // set the solid background uses BgColor1. The theme set has its own separate BgColor.
            if (TSwipe.Options.CustomColor) {
                bgColor1 = TSwipe.Options.BgColor1;
                bgColor2 = TSwipe.Options.BgColor2;
                langTextColor1 = TSwipe.Options.LangTextColor1;
                langTextColor2 = TSwipe.Options.LangTextColor2;
                langShadow = TSwipe.Options.LangShadow;
                langShadowColor = TSwipe.Options.LangShadowColor;
                altCharColor = TSwipe.Options.AltCharColor;
                altShadow = TSwipe.Options.AltCharShadow;
                altShadowColor = TSwipe.Options.AltCharShadowColor;
                baseCharColor1 = TSwipe.Options.BaseCharColor1;
                baseCharColor2 = TSwipe.Options.BaseCharColor2;
                baseShadow = TSwipe.Options.BaseCharShadow;
                baseShadowColor = TSwipe.Options.BaseCharShadowColor;
                specialAltCharColor = TSwipe.Options.SpecialAltCharColor;
                specialAltShadow = TSwipe.Options.SpecialAltCharShadow;
                specialAltShadowColor = TSwipe.Options.SpecialAltCharShadowColor;
                specialBaseCharColor1 = TSwipe.Options.SpecialBaseCharColor1;
                specialBaseCharColor2 = TSwipe.Options.SpecialBaseCharColor2;
                specialBaseShadow = TSwipe.Options.SpecialBaseCharShadow;
                specialBaseShadowColor = TSwipe.Options.SpecialBaseCharShadowColor;
                bgColor = bgColor1;
                bgGradient = TSwipe.Options.BgGradient;
            } else {
                bgColor1 = TSwipe.Theme.BgColor1;
                bgColor2 = TSwipe.Theme.BgColor2;
                langTextColor1 = TSwipe.Theme.LangTextColor1;
                langTextColor2 = TSwipe.Theme.LangTextColor2;
                langShadow = TSwipe.Theme.LangShadow;
                langShadowColor = TSwipe.Theme.LangShadowColor;
                altCharColor = TSwipe.Theme.AltCharColor;
                altShadow = TSwipe.Theme.AltCharShadow;
                altShadowColor = TSwipe.Theme.AltCharShadowColor;
                baseCharColor1 = TSwipe.Theme.BaseCharColor1;
                baseCharColor2 = TSwipe.Theme.BaseCharColor2;
                baseShadow = TSwipe.Theme.BaseCharShadow;
                baseShadowColor = TSwipe.Theme.BaseCharShadowColor;
                specialAltCharColor = TSwipe.Theme.SpecialAltCharColor;
                specialAltShadow = TSwipe.Theme.SpecialAltCharShadow;
                specialAltShadowColor = TSwipe.Theme.SpecialAltCharShadowColor;
                specialBaseCharColor1 = TSwipe.Theme.SpecialBaseCharColor1;
                specialBaseCharColor2 = TSwipe.Theme.SpecialBaseCharColor2;
                specialBaseShadow = TSwipe.Theme.SpecialBaseCharShadow;
                specialBaseShadowColor = TSwipe.Theme.SpecialBaseCharShadowColor;
                bgColor = TSwipe.Theme.BgColor;
                bgGradient = TSwipe.Theme.BgGradient;
            }

            // Draw keyboard background ...............

            if (m_TSwipe.isRegistered() && Native.isObject(m_BackgroundImage)) {
                // Background priority: a custom image (registered builds only), then the theme
                // image, then a gradient (only if enabled and the two colors differ), then a solid
                // fill.
                m_ExCanvasBuffer.drawImgRatio(m_BackgroundImage, m_BgRect, m_blBackgroundResize, m_blBackgroundKeepAspectRatio);
            } else if (TSwipe.Theme.KeyboardBg != null) { // Keyboard background
                TSwipe.Theme.KeyboardBg.setBounds(m_BgRect);
                TSwipe.Theme.KeyboardBg.draw(m_CanvasBuffer);
            } else if (TSwipe.Options.DrawGradientBackground && bgColor1 != bgColor2) { // Draw gradient background
                bgGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                bgGradient.setGradientRadius(m_CanvasBuffer.getWidth() * 2);
                bgGradient.setDither(true);
                bgGradient.setBounds(m_BgRect);
                bgGradient.draw(m_CanvasBuffer);
            } else { // Solid color
                paint.setColor(bgColor);
                m_CanvasBuffer.drawRect(m_BgRect, paint);
            }

            paint.setTextAlign(Paint.Align.LEFT);

            // keyCount bounds all three key loops below.
            int keyCount = keyboardLayout.getKeyCount();

            // Redrawing a single key: start from the previous image
            if (m_nKeyIndexRedraw != -1) {
                // In single-key mode, the previous finished image replaces the background just
                // painted. Only the chosen key is then drawn over it, and every other key keeps
                // its cached look.
                m_CanvasBuffer.drawBitmap(m_BitmapBase, 0.0F, 0.0F, null);
            }

            // Read once so all keys in this pass use the same setting.
            boolean drawButtonOnKeyPress = TSwipe.Options.DrawButtonOnKeyPress;
            int keyIndex;

            // Draw key image ........................
            for (keyIndex = 0; keyIndex < keyCount; keyIndex++) {
                // In single-key mode, every other key is skipped.
                if ((m_nKeyIndexRedraw != -1) && (m_nKeyIndexRedraw != keyIndex)) continue;

                KeyboardLayout.SectionKey key = keyboardLayout.getKey(keyIndex);
                // m_Background is reset before the skip checks. Skipped keys keep null, which
                // makes the text passes below use zero drawable padding for them.
                key.m_Background = null;

                // Keys with zero width get no background. With a blank theme, only keys whose base
                // code is -100 keep one.
                if ((key.m_nWidth == 0) || (TSwipe.Theme.Blank && (key.m_nBaseCode != -100))) continue;

                boolean isKeyDown;

                // A held key looks pressed only when DrawButtonOnKeyPress is on. That first branch
                // wins, so a held shift key with the option off looks unpressed even while
                // shifted. Outside a gesture, shift (-111) looks pressed while shifted, and -135
                // while a selection is active.
                if (!m_blGesture && isKeyIndexDown(keyIndex)) {
                    isKeyDown = drawButtonOnKeyPress;
                } else if (((key.m_nBaseCode == -111) && keyboardLayout.isShifted())
                        || ((key.m_nBaseCode == -135) && m_TSwipe.isSelected())) { // Shift or select held
                    isKeyDown = true;
                } else {
                    isKeyDown = false;
                }

                Drawable keyBg;

                if (isKeyDown) {
                    // Pressed looks: types 0 and 1 share one drawable. Types 2 and 3 share the
                    // dark pressed drawable, except that -111 and -135 get the fixed variant. Type
                    // 4 looks the same in both states. Unknown types give null.
                    switch (key.m_nBackgroundType) {
                        case 0:
                        case 1:
                            keyBg = TSwipe.Theme.KeyBgNormalDown;
                            break;
                        case 2:
                        case 3:
                            if ((key.m_nBaseCode != -111) && (key.m_nBaseCode != -135))
                                keyBg = TSwipe.Theme.KeyBgDarkDown;
                            else
                                keyBg = TSwipe.Theme.KeyBgDarkFixDown;
                            break;
                        case 4:
                            keyBg = TSwipe.Theme.KeyBgTSwipe;
                            break;
                        case 5:
                            keyBg = TSwipe.Theme.KeyBgActionDown;
                            break;
                        default:
                            keyBg = null;
                            break;
                    }
                } else {
                    switch (key.m_nBackgroundType) {
                        case 0:
                            keyBg = TSwipe.Theme.KeyBgNormal;
                            break;
                        case 1:
                            keyBg = TSwipe.Theme.KeyBgDigit;
                            break;
                        case 2:
                            keyBg = TSwipe.Theme.KeyBgDark;
                            break;
                        case 3:
                            keyBg = TSwipe.Theme.KeyBgDarker;
                            break;
                        case 4:
                            keyBg = TSwipe.Theme.KeyBgTSwipe;
                            break;
                        case 5:
                            keyBg = TSwipe.Theme.KeyBgAction;
                            break;
                        default:
                            keyBg = null;
                            break;
                    }
                }

                key.m_Background = keyBg;

                // A space key with auto-space shown is drawn in two parts. The left part is always
                // the fixed pressed look. The right part shows the pressed look only while the key
                // is held or repeating outside a gesture. Example: a 500-pixel key with a standard
                // key width of 100 gives a 100-pixel left part.
                if ((key.m_nBaseCode == 62) && m_TSwipe.getUseAutoSpace() && TSwipe.Options.TurnOffAutoSpace && key.m_isAutoSpaceShown) {
                    // Space key split into auto space part and space part
                    m_nKeyAutoSpaceWidth = key.m_nWidth / 2;
                    if (m_nKeyAutoSpaceWidth > keyboardLayout.getKeyWidth()) m_nKeyAutoSpaceWidth = keyboardLayout.getKeyWidth();

                    TSwipe.Theme.KeyBgDarkFixDown.setBounds(0, 0, m_nKeyAutoSpaceWidth, key.m_nHeight);
                    TSwipe.Theme.KeyBgNormalDown.setBounds(0, 0, key.m_nWidth - m_nKeyAutoSpaceWidth, key.m_nHeight);
                    TSwipe.Theme.KeyBgSpace.setBounds(0, 0, key.m_nWidth - m_nKeyAutoSpaceWidth, key.m_nHeight);

                    // Drawables keep bounds at 0,0, and the canvas is translated to the key
                    // instead. The translations are undone in reverse order, so the canvas origin
                    // is back at 0,0 for the next key.
                    m_CanvasBuffer.translate(key.m_x, key.m_y);
                    TSwipe.Theme.KeyBgDarkFixDown.draw(m_CanvasBuffer);
                    m_CanvasBuffer.translate(m_nKeyAutoSpaceWidth, 0.0F);

                    if (!m_blGesture && ((m_nKeyIndexDown == keyIndex) || (m_nKeyIndexRepeat == keyIndex))) {
                        TSwipe.Theme.KeyBgNormalDown.draw(m_CanvasBuffer);
                    } else {
                        TSwipe.Theme.KeyBgSpace.draw(m_CanvasBuffer);
                    }

                    m_CanvasBuffer.translate(-m_nKeyAutoSpaceWidth, 0.0F);
                    m_CanvasBuffer.translate(-key.m_x, -key.m_y);
                } else {
                    // Draw normal background
                    keyBg.setBounds(0, 0, key.m_nWidth, key.m_nHeight);
                    // Bounds match the key size, and the translation places the background at the
                    // key's position.
                    m_CanvasBuffer.translate(key.m_x, key.m_y);
                    keyBg.draw(m_CanvasBuffer);
                    m_CanvasBuffer.translate(-key.m_x, -key.m_y);
                }
            }

            // The overlay image is drawn only on full repaints. A single-key repaint starts from
            // the base copy, which already has the overlay from the last full pass.
            if ((m_nKeyIndexRedraw == -1) && m_TSwipe.isRegistered() && Native.isObject(m_OverlayImage)) {
                m_ExCanvasBuffer.drawImgRatio(m_OverlayImage, m_BgRect, m_blOverlayResize, m_blOverlayKeepAspectRatio);
            }

            // Draw key text .........................

            int optionBaseFontSize;
            int optionAltFontSize;

            // Base and alt font sizes are percentages chosen per layout script group, with Latin
            // as the default for any other value.
            switch (keyboardLayout.getLayoutLanguage()) {
                case 2: // Thai
                    optionBaseFontSize = TSwipe.Options.TH_BaseFontSize;
                    optionAltFontSize = TSwipe.Options.TH_AltFontSize;
                    break;
                case 3: // Japanese, Korean and Chinese
                    optionBaseFontSize = TSwipe.Options.JA_KO_ZH_BaseFontSize;
                    optionAltFontSize = TSwipe.Options.JA_KO_ZH_AltFontSize;
                    break;
                default: // Latin
                    optionBaseFontSize = TSwipe.Options.LatinBaseFontSize;
                    optionAltFontSize = TSwipe.Options.LatinAltFontSize;
                    break;
            }

            // Sizes are percentages of the row height minus 1 mm. Example: row 120 and 1 mm of 16
            // gives 104, so a base percentage of 50 gives 52.
            int keyHeight = keyboardLayout.getRowHeight() - UIMetrics.WidthPer1MM;
            int baseFontSize = (keyHeight * optionBaseFontSize) / 100;
            int altFontSize = (keyHeight * optionAltFontSize) / 100;
            // The font alignment option is set once here and again before each label group that
            // resets it.
            m_ExCanvasBuffer.setFontAlign(TSwipe.Options.FontAlign);

            // Pre-calculate the smallest font size that fits every key
            for (keyIndex = 0; keyIndex < keyCount; keyIndex++) {
                // The first pass covers every key, even in single-key mode. It only lowers the
                // shared base and alt sizes, so all keys end up with the smallest size that fits,
                // and a single repainted key matches the rest.
                KeyboardLayout.SectionKey key = keyboardLayout.getKey(keyIndex);

                int paddingLeft;
                int paddingTop;
                int paddingRight;
                int paddingBottom;

                // Padding starts from the key background drawable's padding, with left and right
                // replaced when the theme supplies its own. KeyPadding is then added on every
                // side. Keys without a background use only KeyPadding.
                if (key.m_Background != null) {
                    key.m_Background.setBounds(0, 0, key.m_nWidth, key.m_nHeight);
                    key.m_Background.getPadding(m_Padding);
                    paddingLeft = m_Padding.left;
                    paddingTop = m_Padding.top;
                    paddingRight = m_Padding.right;
                    paddingBottom = m_Padding.bottom;

                    if (TSwipe.Theme.UseThemePadding) { // Use custom theme padding
                        paddingLeft = TSwipe.Theme.PaddingLeft;
                        paddingRight = TSwipe.Theme.PaddingRight;
                    }
                } else {
                    paddingLeft = 0;
                    paddingTop = 0;
                    paddingRight = 0;
                    paddingBottom = 0;
                }

                paddingLeft += TSwipe.Theme.KeyPadding;
                paddingTop += TSwipe.Theme.KeyPadding;
                paddingRight += TSwipe.Theme.KeyPadding;
                paddingBottom += TSwipe.Theme.KeyPadding;

                // The usable text width also loses 1 mm, for example 100 - (8 + 8) - 16 = 68.
                int keyWidth = (key.m_nWidth - (paddingLeft + paddingRight)) - UIMetrics.WidthPer1MM;

                String base = key.getBase();
                String alt = key.getAlt();

                // When shifted, the case change is applied before measuring if the base char is a
                // Latin letter or swap mode is off, mirroring the case flip done in the drawing
                // pass below.
                if (keyboardLayout.isShifted()
                        && (Native.ucIsLatinAlphabet(key.m_nBaseChar) || !keyboardLayout.isShiftedSwap())) {
                    base = Native.ucToInvertCaseWord(base);
                    alt = Native.ucToInvertCaseWord(alt);
                }

                // Adjust text by key width (Alt)
                if ((key.m_nAltCode == -150) || ((key.m_nAltCode == 0) && (key.m_nAltChar != '\0'))) {
                    m_ExCanvasBuffer.setFontSize(altFontSize);
                    int smallestFontSize = m_ExCanvasBuffer.adjustFontSizeByWidth(alt, keyWidth);

                    // Only reductions are kept. For example, with alt 30 and a fitted 24, later
                    // keys start from 24 and can only go lower.
                    if (smallestFontSize < altFontSize) altFontSize = smallestFontSize;
                }

                // Adjust text by key width (Base)
                if ((key.m_nBaseCode == -150) || ((key.m_nBaseCode == 0) && (key.m_nBaseChar != '\0'))) {
                    m_ExCanvasBuffer.setFontSize(baseFontSize);
                    int smallestFontSize = m_ExCanvasBuffer.adjustFontSizeByWidth(base, keyWidth);

                    if (smallestFontSize < baseFontSize) baseFontSize = smallestFontSize;
                }
            }

            // The fitted sizes are published for preview drawing, with the same values the labels
            // use.
            m_nPreviewAltFontSize = altFontSize;
            m_nPreviewBaseFontSize = baseFontSize;

            for (keyIndex = 0; keyIndex < keyCount; keyIndex++) {
                if ((m_nKeyIndexRedraw != -1) && (m_nKeyIndexRedraw != keyIndex)) continue;

                KeyboardLayout.SectionKey key = keyboardLayout.getKey(keyIndex);

                // Zero-width keys are skipped. Unlike the background pass, keys on a blank theme
                // still get their labels drawn.
                if (key.m_nWidth == 0) continue;

                int paddingLeft;
                int paddingTop;
                int paddingRight;
                int paddingBottom;

                if (key.m_Background != null) {
                    key.m_Background.setBounds(0, 0, key.m_nWidth, key.m_nHeight);
                    key.m_Background.getPadding(m_Padding);

                    paddingLeft = m_Padding.left;
                    paddingTop = m_Padding.top;
                    paddingRight = m_Padding.right;
                    paddingBottom = m_Padding.bottom;

                    if (TSwipe.Theme.UseThemePadding) { // Use custom theme padding
                        paddingLeft = TSwipe.Theme.PaddingLeft;
                        paddingRight = TSwipe.Theme.PaddingRight;
                    }
                } else {
                    paddingLeft = 0;
                    paddingTop = 0;
                    paddingRight = 0;
                    paddingBottom = 0;
                }

                paddingLeft += TSwipe.Theme.KeyPadding;
                paddingTop += TSwipe.Theme.KeyPadding;
                paddingRight += TSwipe.Theme.KeyPadding;
                paddingBottom += TSwipe.Theme.KeyPadding;

                // Inner sizes are measured after padding and are used to limit the font height of
                // two-line labels.
                int innerHeight = key.m_nHeight - (paddingTop + paddingBottom);
                int innerWidth = key.m_nWidth - (paddingLeft + paddingRight);

                String base = key.getBase(); // Base text
                String alt = key.getAlt(); // Alt text
                Drawable baseIcon = key.m_BaseIcon;
                Drawable altIcon = key.m_AltIcon;
                int baseCode = key.m_nBaseCode;
                int altCode = key.m_nAltCode;
                char baseChar = key.m_nBaseChar;
                char altChar = key.m_nAltChar;
                boolean isBaseCommand = key.m_isBaseCommand;
                boolean isAltCommand = key.m_isAltCommand;

                // For command keys, -109 shows the language symbol text and -108 shows the
                // upper-cased short language name. ShowNextLanguage switches -108 from the current
                // language to m_TSwipe's next language.
                if (isBaseCommand) {
                    switch (baseCode) {
                        case -109: // Symbol
                            base = Global.getLanguageSymbol(m_TSwipe.getKeyboardLanguage());
                            break;
                        case -108: // Language
                            if (TSwipe.Options.ShowNextLanguage) {
                                base = Global.getLanguageShortName(m_TSwipe.getKeyboardNextLanguage());
                            } else {
                                base = Global.getLanguageShortName(m_TSwipe.getKeyboardLanguage());
                            }
                            base = Native.ucToUpperCaseWord(base);
                            break;
                        default:
                            break;
                    }
                } else if (keyboardLayout.isShifted()) {
                    // In shift-swap mode a non-Latin key shows its alt as the main label, but only
                    // when both chars are set. baseChar takes the alt char so the later Latin,
                    // digit and newline checks look at the shown char.
                    if (!Native.ucIsLatinAlphabet(baseChar) && keyboardLayout.isShiftedSwap()) {
                        if ((baseChar != '\0') && (altChar != '\0')) {
                            // Swap base and alt
                            String swap = base;
                            base = alt;
                            alt = swap;

                            Drawable swapIcon = baseIcon;
                            baseIcon = altIcon;
                            altIcon = swapIcon;

                            int swapCode = baseCode;
                            baseCode = altCode;
                            altCode = swapCode;

                            baseChar = altChar;
                        }
                    } else if (baseCode != 66) {
                        // Otherwise shift flips the case of both labels, except for base code 66,
                        // which keeps its text.
                        base = Native.ucToInvertCaseWord(base);
                        alt = Native.ucToInvertCaseWord(alt);
                    }
                }

                // With LatinNoAltChar, Latin letter keys lose their alt label, so the base label
                // takes the full inner height.
                if (TSwipe.Options.LatinNoAltChar && Native.ucIsLatinAlphabet(baseChar)) {
                    alt = "";
                }

                // The split width is recomputed per key because m_nKeyAutoSpaceWidth is set only
                // when the split background was drawn.
                int keyAutoSpaceWidth = key.m_nWidth / 2;
                if (keyAutoSpaceWidth > keyboardLayout.getKeyWidth()) keyAutoSpaceWidth = keyboardLayout.getKeyWidth();

                // While the menu state is above 0, the -100 key shows the menu instead. continue
                // also skips the hot highlight for that key.
                if ((m_nMenuState > 0) && (baseCode == -100)) { // TSwipe menu
                    drawTSwipeMenu(m_CanvasBuffer, paint, keyboardLayout, key);
                    continue;
                }

                if (baseCode == -111) { // Shift
                    // Draw caps or shift
                    Drawable keySym;

                    if (m_TSwipe.isCapsMode()) {
                        keySym = TSwipe.Theme.KeySymCaps;
                    } else {
                        keySym = TSwipe.Theme.KeySymShift;
                    }

                    // The symbol drawable is shared theme state, so its filter is cleared every
                    // time. Without that, a tint applied while auto caps was on would remain after
                    // it is turned off.
                    keySym.clearColorFilter();

                    if (m_TSwipe.isEnableAutoCaps()) {
                        keySym.setColorFilter(langTextColor1, PorterDuff.Mode.MULTIPLY);
                    }

                    m_KeyRect.set(key.m_x + paddingLeft, key.m_y + paddingTop,
                            key.m_x + key.m_nWidth - paddingRight, key.m_y + key.m_nHeight - paddingBottom);

                    // The shift symbol fills the padded key rect with its aspect ratio kept,
                    // aligned with modes 1 and 1.
                    m_ExCanvasBuffer.drawImgRatio(keySym, m_KeyRect, true, true, 1, 1);
                } else if ((baseCode == -134) || (baseCode == -135) || (baseCode == 92) || (baseCode == 93) || (baseCode == 122)
                        || (baseCode == 123)) { // Select all, Select, PageUp, PageDown, Home, End
                    // Select, select-all and the page and home/end keys get a fixed text label,
                    // with a half-millimetre inset used in the width fit.
                    int extraPadding = UIMetrics.WidthPerHalfMM;

                    m_KeyRect.set(key.m_x + paddingLeft, key.m_y + paddingTop,
                            key.m_x + key.m_nWidth - paddingRight, key.m_y + key.m_nHeight - paddingBottom);

                    // Two lines of text must fit in the key
                    if (baseFontSize * 2 > innerHeight) {
                        // For example, with an inner height of 60 and a base size of 40, two lines
                        // would need 80, so the size becomes 30.
                        m_ExCanvasBuffer.setFontSize(innerHeight / 2);
                    } else {
                        m_ExCanvasBuffer.setFontSize(baseFontSize);
                    }

                    // Measured against the word "Select" and the narrowest navigation key, so
                    // every navigation key uses the same size whatever its own label.
                    m_ExCanvasBuffer.adjustFontSizeByWidth("Select",
                            keyboardLayout.getMinNavKeyWidth() - (paddingLeft + paddingRight) - extraPadding * 2);
                    m_ExCanvasBuffer.setDraw12(TSwipe.Theme.SpecialBaseCharDraw12);
                    m_ExCanvasBuffer.setColor1(specialBaseCharColor1);
                    m_ExCanvasBuffer.setColor2(specialBaseCharColor2);

                    if (specialBaseShadow) {
                        m_ExCanvasBuffer.setShadowColor(specialBaseShadowColor);
                    } else {
                        m_ExCanvasBuffer.setShadowColor(0);
                    }

                    // The label is replaced by a fixed English string. Strings containing a
                    // newline are drawn as two lines centered in the key.
                    switch (baseCode) {
                        case -135: base = "Select\nText"; break;
                        case -134: base = "Select\nAll"; break;
                        case 92: base = "Page\nUp"; break;
                        case 93: base = "Page\nDown"; break;
                        case 122: base = "Home"; break;
                        case 123: base = "End"; break;
                        default: break;
                    }

                    m_ExCanvasBuffer.drawText(base, m_KeyRect, false, 1, 1);
                } else if (baseCode == 62) { // Space
                    int left;
                    int right;
                    int top;
                    int bottom;

                    // The left part gets "A" or "A+". The size is fitted against "A+" so the label
                    // does not change size when the plus state toggles.
                    if (TSwipe.Options.TurnOffAutoSpace && key.m_isAutoSpaceShown && m_TSwipe.getUseAutoSpace()) {
                        // Auto space part
                        m_ExCanvasBuffer.setFontAlign(TSwipe.Options.FontAlign);
                        int extraPadding = UIMetrics.WidthPerHalfMM;
                        // Example: a key at x 200 with a 100-pixel auto part, padding 6 and an
                        // inset of 8 spans 214 to 286.
                        left = key.m_x + paddingLeft + extraPadding;
                        right = key.m_x + keyAutoSpaceWidth - paddingRight - extraPadding;
                        top = key.m_y + paddingTop;
                        bottom = key.m_y + key.m_nHeight - paddingBottom;
                        m_KeyRect.set(left, top, right, bottom);

                        String autoSpaceText;
                        if (m_blAutoSpacePlus)
                            autoSpaceText = "A+";
                        else
                            autoSpaceText = "A";

                        m_ExCanvasBuffer.setFontSize(baseFontSize);
                        m_ExCanvasBuffer.adjustFontSizeByWidth("A+", m_KeyRect.width());
                        m_ExCanvasBuffer.setDraw12(TSwipe.Theme.SpecialBaseCharDraw12);
                        m_ExCanvasBuffer.setColor1(specialBaseCharColor1);
                        m_ExCanvasBuffer.setColor2(specialBaseCharColor2);

                        if (specialBaseShadow) {
                            m_ExCanvasBuffer.setShadowColor(specialBaseShadowColor);
                        } else {
                            m_ExCanvasBuffer.setShadowColor(0);
                        }

                        m_ExCanvasBuffer.drawText(autoSpaceText, m_KeyRect, false, 1, 1);

                        // Space part
                        left = key.m_x + keyAutoSpaceWidth + paddingLeft;
                        // The space icon then fills the area to the right of the auto part, or the
                        // whole padded key when the key is not split.
                        right = key.m_x + key.m_nWidth - paddingRight;
                        top = key.m_y + paddingTop;
                        bottom = key.m_y + key.m_nHeight - paddingBottom;
                    } else {
                        // Draw normally
                        left = key.m_x + paddingLeft;
                        right = key.m_x + key.m_nWidth - paddingRight;
                        top = key.m_y + paddingTop;
                        bottom = key.m_y + key.m_nHeight - paddingBottom;
                    }

                    m_KeyRect.set(left, top, right, bottom);

                    // The space icon is fitted into m_KeyRect with its aspect ratio kept.
                    m_ExCanvasBuffer.drawImgRatio(baseIcon, m_KeyRect, true, true, 1, 1);
                } else { // Draw base text and alt text
                    m_ExCanvasBuffer.setFontAlign(TSwipe.Options.FontAlign);

                    int baseHeight;
                    int altHeight;

                    // When both labels are commands or both are icons, the key height is split
                    // 50/50. Otherwise the option percentages apply to this key's own height, not
                    // to the row height used for fitting.
                    if ((key.m_isBaseCommand && key.m_isAltCommand) || ((baseIcon != null) && (altIcon != null))) {
                        baseHeight = (key.m_nHeight * 50) / 100;
                        altHeight = baseHeight;
                    } else {
                        baseHeight = (key.m_nHeight * optionBaseFontSize) / 100;
                        altHeight = (key.m_nHeight * optionAltFontSize) / 100;
                    }

                    // A -108 key whose alt is -110 or -127 gets a 70/30 split. A height of 100
                    // gives base 70 and alt 30.
                    if ((baseCode == -108) && ((altCode == -110) || (altCode == -127))) {
                        // Language key with a symbol or external value below
                        baseHeight = (key.m_nHeight * 70) / 100;
                        altHeight = key.m_nHeight - baseHeight;
                    }

                    int extraPadding = UIMetrics.WidthPerHalfMM;

                    // Draw alt text
                    int left = key.m_x + paddingLeft + extraPadding;
                    // Both labels share these horizontal bounds, inset by a further half
                    // millimetre on each side.
                    int right = key.m_x + key.m_nWidth - paddingRight - extraPadding;
                    int top = key.m_y + paddingTop;
                    int bottom = key.m_y + altHeight;

                    // With no alt text or icon, top stays at the padding, so the base label gets
                    // the full inner height.
                    if ((alt.length() <= 0) && (altIcon == null)) {
                        top = key.m_y + paddingTop;
                    } else {
                        m_KeyRect.set(left, top, right, bottom);

                        // The alt height is capped by the rect, which can be shorter than
                        // altHeight once the top padding is taken off.
                        if (m_KeyRect.height() < altHeight) altHeight = m_KeyRect.height();

                        boolean alignDescent;
                        int alignHorizontal;
                        int alignVertical;

                        // A command alt is centered at its own height with the special colors. A
                        // character alt uses the fitted size, aligns to the descent, sits at
                        // vertical mode 0 and uses the horizontal option.
                        if (isAltCommand) {
                            m_KeyRect.left += UIMetrics.WidthPerHalfMM;
                            m_KeyRect.right -= UIMetrics.WidthPerHalfMM;

                            m_ExCanvasBuffer.setFontSize(altHeight);
                            m_ExCanvasBuffer.setColor1(specialAltCharColor);
                            m_ExCanvasBuffer.setColor2(0);

                            if (specialAltShadow) {
                                m_ExCanvasBuffer.setShadowColor(specialAltShadowColor);
                            } else {
                                m_ExCanvasBuffer.setShadowColor(0);
                            }

                            alignDescent = false;
                            alignHorizontal = 1;
                            alignVertical = 1;
                        } else {
                            m_ExCanvasBuffer.setFontSize(altFontSize);
                            m_ExCanvasBuffer.setColor1(altCharColor);
                            m_ExCanvasBuffer.setColor2(0);

                            if (altShadow) {
                                m_ExCanvasBuffer.setShadowColor(altShadowColor);
                            } else {
                                m_ExCanvasBuffer.setShadowColor(0);
                            }

                            alignDescent = true;
                            alignHorizontal = TSwipe.Options.AltHorizontalAlign;
                            alignVertical = 0;
                        }

                        // An external-value icon (-127) gets an extra half millimetre on the right
                        // and horizontal mode 2. Symbol text (-110) also uses mode 2.
                        if (altIcon != null) {
                            if (altCode == -127) { // External value
                                m_KeyRect.right += UIMetrics.WidthPerHalfMM;
                                m_ExCanvasBuffer.drawImgRatio(altIcon, m_KeyRect, true, true, 2, 1);
                            } else {
                                m_ExCanvasBuffer.drawImgRatio(altIcon, m_KeyRect, true, true, 1, 1);
                            }
                        } else if (altCode == -110) { // Symbol key
                            m_ExCanvasBuffer.drawText(alt, m_KeyRect, alignDescent, 2, alignVertical);
                        } else {
                            m_ExCanvasBuffer.drawText(alt, m_KeyRect, alignDescent, alignHorizontal, alignVertical);
                        }

                        // The base label then takes the bottom baseHeight of the key. Example: key
                        // y 300, height 100, baseHeight 60 gives top 340.
                        top = key.m_y + key.m_nHeight - baseHeight;
                    }

                    // Draw base text
                    bottom = key.m_y + key.m_nHeight - paddingBottom;

                    m_KeyRect.set(left, top, right, bottom);

                    // The base height is capped in the same way as the alt height.
                    if (m_KeyRect.height() < baseHeight) baseHeight = m_KeyRect.height();

                    boolean alignDescent;
                    int alignHorizontal;
                    int alignVertical;

                    // The language key draws at its full base height with the language colors,
                    // centered and inset by a half millimetre.
                    if (baseCode == -108) { // Language switch
                        m_KeyRect.left += UIMetrics.WidthPerHalfMM;
                        m_KeyRect.right -= UIMetrics.WidthPerHalfMM;

                        m_ExCanvasBuffer.setFontSize(baseHeight);
                        m_ExCanvasBuffer.setDraw12(TSwipe.Theme.SpecialBaseCharDraw12);
                        m_ExCanvasBuffer.setColor1(langTextColor1);
                        m_ExCanvasBuffer.setColor2(langTextColor2);

                        if (langShadow) {
                            m_ExCanvasBuffer.setShadowColor(langShadowColor);
                        } else {
                            m_ExCanvasBuffer.setShadowColor(0);
                        }

                        alignDescent = false;
                        alignHorizontal = 1;
                        alignVertical = 1;
                    } else if (!isBaseCommand && (baseChar != '\n')) {
                        int color;

                        if (m_nKeyIndexGesture == keyIndex) { // Swipe color
                            color = TSwipe.Options.SwipeCharColor;
                        } else if ((m_nKeyIndexLast == keyIndex) && TSwipe.Options.TypedCharOn) { // Last typed key
                            color = TSwipe.Options.TypedCharColor;
                        } else { // Normal color
                            color = baseCharColor1;
                        }

                        m_ExCanvasBuffer.setFontSize(baseFontSize);
                        m_ExCanvasBuffer.setDraw12(TSwipe.Theme.BaseCharDraw12);
                        m_ExCanvasBuffer.setColor1(color);
                        m_ExCanvasBuffer.setColor2(baseCharColor2);

                        if (baseShadow) {
                            m_ExCanvasBuffer.setShadowColor(baseShadowColor);
                        } else {
                            m_ExCanvasBuffer.setShadowColor(0);
                        }

                        // A base label alone is centered. Digit words are not aligned to the
                        // descent; other text is. With an alt label present, the base sits at
                        // vertical mode 2 and follows the horizontal option.
                        if ((alt.length() <= 0) && (altIcon == null)) {
                            if (Native.ucIsDigitWord(base)) {
                                alignDescent = false;
                            } else {
                                alignDescent = true;
                            }

                            alignHorizontal = 1;
                            alignVertical = 1;
                        } else {
                            alignDescent = true;
                            alignHorizontal = TSwipe.Options.BaseHorizontalAlign;
                            alignVertical = 2;
                        }
                    } else { // Command or new line key
                        // Commands and the newline char are centered at the full base height with
                        // the special colors.
                        m_KeyRect.left += UIMetrics.WidthPerHalfMM;
                        m_KeyRect.right -= UIMetrics.WidthPerHalfMM;

                        m_ExCanvasBuffer.setFontSize(baseHeight);
                        m_ExCanvasBuffer.setDraw12(TSwipe.Theme.SpecialBaseCharDraw12);
                        m_ExCanvasBuffer.setColor1(specialBaseCharColor1);
                        m_ExCanvasBuffer.setColor2(specialBaseCharColor2);

                        if (specialBaseShadow) {
                            m_ExCanvasBuffer.setShadowColor(specialBaseShadowColor);
                        } else {
                            m_ExCanvasBuffer.setShadowColor(0);
                        }

                        alignDescent = false;
                        alignHorizontal = 1;
                        alignVertical = 1;
                    }

                    // An icon takes precedence over text for the base label.
                    if (baseIcon != null) {
                        m_ExCanvasBuffer.drawImgRatio(baseIcon, m_KeyRect, true, true, 1, 1);
                    } else {
                        m_ExCanvasBuffer.drawText(base, m_KeyRect, alignDescent, alignHorizontal, alignVertical);
                    }
                }

                // Hot key highlight
                m_KeyRect.set(key.m_x, key.m_y, key.m_x + key.m_nWidth, key.m_y + key.m_nHeight);

                // The hot highlights are translucent black drawn over the finished key: 0x1F is
                // about 12 percent and 0x38 about 22 percent.
                if (m_nKeyIndexHot1 == keyIndex) {
                    paint.setColor(0x1F000000);
                    m_CanvasBuffer.drawRect(m_KeyRect, paint);
                } else if (m_nKeyIndexHot2 == keyIndex) {
                    paint.setColor(0x38000000);
                    m_CanvasBuffer.drawRect(m_KeyRect, paint);
                }
            }

            // The wait counter is drawn large in orange over the keyboard. It is centered
            // horizontally by its measured bounds, and the baseline is placed so a box of
            // text-size height is centered vertically.
            if (m_nWaitState == 1) {
                paint.setColor(Color.rgb(255, 100, 0));

                String waitText = Integer.toString(m_nWaitCounter);

                paint.setTextSize(getHeight() / 2);
                paint.getTextBounds(waitText, 0, 1, m_TextRect);

                float xText = (getWidth() - m_TextRect.width()) / 2;

                if (TSwipe.Options.FontAlign) {
                    xText -= (float) m_TextRect.left;
                }

                float yText = (getHeight() - paint.getTextSize()) / 2.0F + (paint.getTextSize() - paint.descent());
                m_CanvasBuffer.drawText(waitText, xText, yText, paint);
            }

            // Copy buffer to canvas ------------------

            if ((m_nKeyIndexRedraw == -1) && (m_nKeyIndexDown == -1)) {
                // The base bitmap is refreshed only by a full repaint with no key held. Pressed
                // looks and single-key changes therefore never enter the cached image that swipe
                // frames and single-key repaints start from.
                canvasBase.drawBitmap(m_BitmapBuffer, 0.0F, 0.0F, null);
            }

            // The composed area of the buffer is copied to the layout position with the same
            // opacity rule used for the resize preview.
            if ((TSwipe.Options.WindowKeyboardOpacity < 100) && m_TSwipe.isWindowMode()) { // Transparency
                paint.setAlpha((TSwipe.Options.WindowKeyboardOpacity * 255) / 100);
                canvas.drawBitmap(m_BitmapBuffer, m_BgRect, m_CanvasBgRect, paint);
            } else { // No transparency
                canvas.drawBitmap(m_BitmapBuffer, m_BgRect, m_CanvasBgRect, null);
            }

            // Cleared only after a key pass, so a forced redraw that arrives during a voice or
            // handwriting frame waits for the next key pass.
            m_blRedrawKey = false;
        } else { // Show drawn base bitmap with the swipe line
            // Gesture frames reuse the cached image instead of repainting keys, so only the trail
            // changes from frame to frame.
            if ((TSwipe.Options.WindowKeyboardOpacity < 100) && m_TSwipe.isWindowMode()) { // Transparency
                paint.setAlpha((TSwipe.Options.WindowKeyboardOpacity * 255) / 100);
                canvas.drawBitmap(m_BitmapBase, m_BgRect, m_CanvasBgRect, paint);
            } else { // No transparency
                canvas.drawBitmap(m_BitmapBase, m_BgRect, m_CanvasBgRect, null);
            }

            if (m_nTouchCount > 1) {
                int color1 = TSwipe.Options.SwipeLineColor1;
                int color2 = TSwipe.Options.SwipeLineColor2;
                int swipeLineStyle = TSwipe.Options.SwipeLineStyle;
                int swipeLineWidth = TSwipe.Options.SwipeLineWidth;
                int maxTouchCount;

                // Length options 1 to 3 keep the last 25, 50 or 100 points, option 4 keeps every
                // point, and any other value keeps 50. Example: 80 points with option 1 start
                // drawing at index 55.
                switch (TSwipe.Options.SwipeLineLength) {
                    case 1: maxTouchCount = 25; break;
                    case 2: maxTouchCount = 50; break;
                    case 3: maxTouchCount = 100; break;
                    case 4: maxTouchCount = 0; break;
                    default: maxTouchCount = 50; break;
                }

                // Only the last points are drawn unless the length is unlimited
                int firstIndex;
                if ((maxTouchCount > 0) && (m_nTouchCount > maxTouchCount)) {
                    firstIndex = m_nTouchCount - maxTouchCount;
                } else {
                    firstIndex = 0;
                }

                paint.setAntiAlias(true);
                paint.setTextSize(8.0F);
                paint.setAlpha(255);

                // Handwriting always uses a thin 0.5 mm stroke and draws every point, whatever the
                // length option.
                if (m_blHandWritingOn) { // Hand writing
                    paint.setStrokeWidth((int) UIMetrics.getWidthPerMM(0.5F));
                    firstIndex = 0;
                } else { // Normal swipe
                    paint.setStrokeWidth(swipeLineWidth);
                }

                paint.setDither(true);
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);

                // The style selects one of five line renderers. An unknown style draws nothing.
                if (firstIndex < m_nTouchCount) {
                    if (swipeLineStyle == 0) { // Smooth line
                        drawSmoothLine(canvas, paint, color1, color2, firstIndex);
                    } else if (swipeLineStyle == 1) { // Straight line
                        drawStraightLine(canvas, paint, color1, color2, firstIndex);
                    } else if (swipeLineStyle == 2) { // Gradient line
                        drawGradientLine(canvas, paint, color1, color2, firstIndex);
                    } else if (swipeLineStyle == 3) { // Dashed line
                        drawDashedLine(canvas, paint, color1, color2, firstIndex);
                    } else if (swipeLineStyle == 4) { // Gradient dashed line
                        drawGradientDashedLine(canvas, paint, color1, color2, firstIndex);
                    }
                }

                // The fill style, no shader and full alpha are restored so later drawing with the
                // shared paint is not stroked or shaded.
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(null);
                paint.setAlpha(255);
            }
        }

        // Popup keys take precedence over shortcuts. Both use the keyboard's canvas rect as
        // reference.
        if ((m_nPopupKeysState > 0) && (m_nKeyIndexPopup != -1)) {
            drawPopupKeys(canvas, paint, keyboardWindow, m_CanvasBgRect);
        } else if (m_nShortcutsState > 0) {
            drawShortcuts(canvas, paint, keyboardWindow, m_CanvasBgRect);
        }

        // The on-screen window overlay is drawn only in state 2.
        if (m_nWindowOSDState == 2) drawWindowOSD(canvas, paint, keyboardWindow);

        // A notification badge is drawn only for a positive new-message count.
        int notificationMessageCount = m_TSwipe.getNotificationNewMessageCount();
        if (notificationMessageCount > 0) {
            drawNotification(canvas, paint, m_CanvasBgRect, notificationMessageCount);
        }

        if (m_blDrawAnimation) { // Database loading progress
            if (m_nAnimationState == 2) {
                m_nAnimationStep = 5;
            } else {
                // Progress picks the frame in 20-percent bands, for example 45 gives frame 2. The
                // failure state always shows frame 5.
                if (m_rAnimationProgress < 20.0F) m_nAnimationStep = 0;
                else if (m_rAnimationProgress < 40.0F) m_nAnimationStep = 1;
                else if (m_rAnimationProgress < 60.0F) m_nAnimationStep = 2;
                else if (m_rAnimationProgress < 80.0F) m_nAnimationStep = 3;
                else m_nAnimationStep = 4;
            }

            Drawable d = m_aAnimationFrame[m_nAnimationStep];

            m_AnimRect.set(m_CanvasBgRect);

            // A translucent white wash covers the keyboard under the loading display.
            paint.setColor(0x50FFFFFF);
            canvas.drawRect(m_AnimRect, paint);

            // borderWidth is reused as a 2 mm unit. The text row is two units tall and the font
            // one and a half. With a unit of 32, that gives 64 and 48.
            borderWidth = (int) UIMetrics.getWidthPerMM(2.0F);
            int iconWidth = d.getIntrinsicWidth();
            int textHeight = borderWidth * 2;
            int fontSize = borderWidth + borderWidth / 2;

            // Icon
            d.setBounds(0, 0, iconWidth, iconWidth);
            // The icon is a square of its intrinsic width, centered horizontally one unit below
            // the keyboard top.
            float x = m_CanvasBgRect.left + (m_CanvasBgRect.width() - iconWidth) / 2;
            float y = m_CanvasBgRect.top + borderWidth;
            m_ExCanvas.drawImg(d, x, y);

            // Progress bar
            m_AnimRect.set(m_CanvasBgRect);
            // The bar sits below the icon and the text row, inset one unit on each side, and is
            // two units tall.
            m_AnimRect.left += borderWidth;
            m_AnimRect.top += (borderWidth + iconWidth + textHeight);
            m_AnimRect.right -= borderWidth;
            m_AnimRect.bottom = m_AnimRect.top + (borderWidth * 2);

            // Text
            paint.setColor(0xFF000000);
            paint.setTextSize(fontSize);
            String text;

            // In the failure state the message depends on AutoBackupRestore. Otherwise it shows
            // the progress truncated to a whole percent.
            if (m_nAnimationState == 2) {
                if (TSwipe.Options.AutoBackupRestore) {
                    text = "Loading failed. Recovering...";
                } else
                    text = "Loading failed.";
            } else {
                text = "Loading database... (" + Integer.toString((int) m_rAnimationProgress) + "%)";
            }

            canvas.drawText(text, m_AnimRect.left, m_AnimRect.top - (borderWidth / 2), paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);

            // The shadow layer is set only for the bar fill and cleared right after, so the
            // outline and later drawing have no shadow.
            paint.setShadowLayer(4.0F, 0.0F, 0.0F, 0xFF000000);
            canvas.drawRect(m_AnimRect, paint);
            paint.setShadowLayer(0.0F, 0.0F, 0.0F, 0);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.rgb(150, 150, 150));
            canvas.drawRect(m_AnimRect, paint);
            paint.setStyle(Paint.Style.FILL);

            // The filled part is the progress share of the bar width, for example 405 of 900 at 45
            // percent. At zero or less, nothing is filled.
            m_AnimRect.right = m_AnimRect.left + (int) ((m_rAnimationProgress * m_AnimRect.width()) / 100.0F);

            if (m_AnimRect.right > m_AnimRect.left) {
                paint.setStyle(Paint.Style.FILL);

                if (m_nAnimationState == 2) {
                    paint.setColor(0xFFFF0000); // Red
                } else {
                    paint.setColor(Color.rgb(80, 80, 80));
                }

                canvas.drawRect(m_AnimRect, paint);
            }

            // Each drawn frame adds 10, 20 in state 1, or a net 2 in state 2. At 100 or more the
            // overlay turns off, so its speed depends on how often the view redraws.
            m_rAnimationProgress += 10.0F;

            if (m_nAnimationState == 1) m_rAnimationProgress += 10.0F;
            else if (m_nAnimationState == 2) m_rAnimationProgress -= 8.0F;

            if (m_rAnimationProgress >= 100.0F) m_blDrawAnimation = false;
        }

        // Debug drawing comes last, on top of every overlay.
        if (TSwipe.Options.DebugOn) drawDebug(canvas, paint, m_CanvasBgRect);

        // The single-key request is cleared so it affects one frame only. The resize preview
        // returns before this line.
        m_nKeyIndexRedraw = -1;
    }
}
