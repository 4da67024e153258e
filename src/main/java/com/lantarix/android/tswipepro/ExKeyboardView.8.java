/*
 * Turns touches on the keyboard view into key output and swipe state. sendKey resolves a layout
 * key into a character, a key code or text, applying the shift, long-press and alternate-character
 * rules. It passes the result through sendKeyChar, sendKeyCode or sendKeyText to TSwipe, and
 * m_blAutoSpacePlus decides whether pending composing text is extended, cleared or committed
 * first. initKeyDown seeds the touch-point buffer and the path, gesture and proximity fields that
 * updatePreviewWord later hands to the database matcher, and it schedules delayed handler
 * messages. drawGradientDashedLine renders the buffered trail, and getMultiTouchIndice maps each
 * pointer to a key index.
 */
package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import com.lantarix.android.tswipepro.ui.UIMetrics;
import java.lang.reflect.Method;

@SuppressLint("HandlerLeak")
public class ExKeyboardView extends View {
    private KeyView m_PreviewKey;
    private TSwipe m_TSwipe;


    /**
     * Set from 0 to 1 by key codes -110 and -102 in sendKey, and only while it is still 0, so a
     * repeated press does not reset m_nShortcutsType.
     */
    private int m_nShortcutsState = 0;

    private int m_nShortcutsType = 0;

    private int m_nWaitCounter = 0;
    private int m_nWaitState = 0;

    private Path m_Path = new Path();

    /**
     * Key index per pointer id, so only pointer ids 0 to 9 are recorded; -1 marks a pointer with
     * no key.
     */
    private int[] m_anMultiKeyIndexDown = new int[10];

    private int m_nKeyIndexDown = -1;
    private int m_nKeyIndexMove = -1;
    private int m_nKeyIndexRepeat = -1;
    private int m_nKeyIndexGesture = -1;

    /**
     * Swipe trail buffer; m_nTouchCount says how many leading entries are valid. The array starts
     * filled with null, so entries must hold TouchPoint objects before initKeyDown writes into
     * entry 0.
     */
    private TouchPoint[] m_aTouchPoint = new TouchPoint[1024];

    private int m_nCharIndexFrom = -1;
    private int m_nCharIndexTo = -1;
    private int m_nDirFrom = -1;
    private int m_nDirTo = -1;

    private UpdatePreviewTask m_UpdatePreviewTask = null;

    private int m_nLoopCount = 0;
    private int m_nTouchCount = 0;
    private int m_xTouch = 0;
    private int m_yTouch = 0;

    private boolean m_blLongPress = false;

    /*
     * Draws the swipe trail from point nIndex to the last touch point,
     * one segment per point, fading in towards the end of the trail.
     */
    private void drawGradientDashedLine(Canvas canvas, Paint paint, int colorFrom, int colorTo, int nIndex)
    {
        // Start of the trail; x2 and y2 first hold the last point only so that the gradient spans
        // the whole trail, then they are reused as the running previous point.
        int x1 = m_aTouchPoint[nIndex].x;
        int y1 = m_aTouchPoint[nIndex].y;

        int x2 = m_aTouchPoint[m_nTouchCount - 1].x;
        int y2 = m_aTouchPoint[m_nTouchCount - 1].y;


        if (colorFrom == colorTo) {
            paint.setColor(colorFrom);
        } else {
            // Create the shader
            Shader shader = new LinearGradient(x1, y1, x2, y2, colorFrom, colorTo, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }

        int xNext, yNext;
        x2 = x1;
        y2 = y1;

        // Each segment runs from the previous point only to the midpoint between it and the next
        // point, so half of every gap is left undrawn and the line appears dashed.
        for (int i = nIndex + 1; i < m_nTouchCount; i++) {
            xNext = m_aTouchPoint[i].x;
            yNext = m_aTouchPoint[i].y;

            m_Path.reset();
            m_Path.moveTo(x2, y2);
            m_Path.lineTo((xNext + x2)/2, (yNext + y2)/2);


            int opacity;
            if (TSwipe.Options.SwipeLineGlowRadius > 0) {
                paint.setMaskFilter(TSwipe.Options.SwipeLineGlowMaskFilter);

                // Opacity grows linearly along the trail and is then lowered by the configured
                // opacity's shortfall from 255. Example: nIndex 0, m_nTouchCount 10, i 5 gives
                // 5*255/10 = 127; with a glow opacity of 200 this becomes 127-55 = 72.
                opacity = (i - nIndex) * 255 / (m_nTouchCount - nIndex) ;
                opacity -= (255 - TSwipe.Options.SwipeLineGlowOpacity);

                // Clamping keeps early segments, which can go negative after the subtraction,
                // inside the 0 to 255 alpha range.
                if (opacity < 0) {
                    opacity = 0;
                }
                else if (opacity > 255) {
                    opacity = 255;
                }
                paint.setAlpha(opacity);

                /* Later segments are drawn more opaque */
                canvas.drawPath(m_Path, paint);

                // Clear mask filter
                paint.setMaskFilter(null);
            }

            // The plain line uses the same ramp as the glow but with SwipeLineOpacity. Because the
            // divisor is m_nTouchCount - nIndex and i stops one short of it, even the last segment
            // stays slightly below full ramp.
            opacity = (i - nIndex) * 255 / (m_nTouchCount - nIndex) ;
            opacity -= (255 - TSwipe.Options.SwipeLineOpacity);

            if (opacity < 0) {
                opacity = 0;
            }
            else if (opacity > 255) {
                opacity = 255;
            }
            paint.setAlpha(opacity);

            /* Later segments are drawn more opaque */
            canvas.drawPath(m_Path, paint);

            x2 = xNext;
            y2 = yNext;
        }
    }

    /**
     * Returns the index of the layout key nearest to the point, or -1 when the layout reports no
     * key.
     */
    private int getKeyIndex(int nX, int nY) {
        KeyboardLayout layout = getCurrentLayout();
        KeyboardLayout.SectionKey key = layout.getNearestKey(nX, nY);
        return key != null ? key.m_nIndex : -1;
    }

    /**
     * When set, the next key decides what happens to pending composing text; sendKeyChar and
     * sendKeyCode clear it once they act on it.
     */
    private boolean m_blAutoSpacePlus = false;

    private void sendKeyChar(char charCode) {
        // With swipe enabled, an alphabetic character typed after auto-space-plus is added to the
        // composing text instead of being committed.
        if (m_TSwipe.isEnableSwipe() && m_blAutoSpacePlus && Native.ucIsAlphabet(charCode)) {

            m_TSwipe.onComposingText(Character.toString(charCode), false, true, true);

            m_blAutoSpacePlus = false;
        }
        else {
            // Any other character first commits the pending composing text, so the new character
            // lands after it.
            if (m_blAutoSpacePlus) {
                m_TSwipe.commitComposingText(false, true);

                m_blAutoSpacePlus = false;
            }

            m_TSwipe.onChar(charCode);
            m_TSwipe.onRelease(charCode);
        }
    }
    private void sendKeyCode(int keyCode) {
        // Delete after auto-space-plus removes the composing text first; only when
        // clearComposingText returns false is a real delete key sent.
        if (m_blAutoSpacePlus && (keyCode == KeyEvent.KEYCODE_DEL)) {
            if (!m_TSwipe.clearComposingText()) {
                m_TSwipe.onSoftwareKey(keyCode);
                m_TSwipe.onRelease(keyCode);
            }
            m_TSwipe.hideTempSuggestions();

            m_blAutoSpacePlus = false;
        }
        else {
            // Only positive key codes commit the composing text and clear the flag; zero and
            // negative codes pass straight to onSoftwareKey and leave m_blAutoSpacePlus set.
            if (m_blAutoSpacePlus && keyCode > 0) {
                m_TSwipe.commitComposingText(true, true);

                m_blAutoSpacePlus = false;
            }


            m_TSwipe.onSoftwareKey(keyCode);
            m_TSwipe.onRelease(keyCode);
        }
    }

    private void sendKeyText(String keyText) {
        m_TSwipe.onComposingText(keyText, true, false, true);
    }

    /**
     * Resolves which of the key's two sides to use (base or alt), then sends it as a character, a
     * key code or a text string. An index of -1 or a null key sends nothing.
     */
    private void sendKey(int nKeyIndex) {
        if (nKeyIndex != -1) {
            KeyboardLayout layout = getCurrentLayout();
            KeyboardLayout.SectionKey key = layout.getKey(nKeyIndex);
            char charCode = (char)0;
            int keyCode = 0;
            boolean blUseBase = true;
            boolean blUpperCase = false;
            boolean blToggleCase = false;

            if (key != null) {
                // Under shift, a non-Latin key on a swapping layout uses its alternate character
                // when it has both characters; every other key keeps its base and is upper-cased.
                if (layout.isShifted()) {
                    if (!Native.ucIsLatinAlphabet(key.m_nBaseChar) && layout.isShiftedSwap()) {
                        /* Shift selects the alternate character of a non-Latin key */
                        if (key.m_nBaseChar != (char)0 && key.m_nAltChar != (char)0) {
                            blUseBase = false;
                        }
                    }
                    else {
                        blUseBase = true;
                        blUpperCase = true;
                    }
                }

                boolean blHasAlt = key.hasAlt();
                // With LatinNoAltChar, Latin letters ignore their alternate side, so a long press
                // on them toggles case instead.
                if (TSwipe.Options.LatinNoAltChar && Native.ucIsLatinAlphabet(key.m_nBaseChar)) {
                    blUseBase = true;
                    blHasAlt = false;
                }

                /* Long press switches to the other character, or toggles the case of a Latin letter */
                if (m_blLongPress) {
                    if (blHasAlt) {
                        if (blUseBase) {
                            blUseBase = false;
                        }
                        else {
                            blUseBase = true;
                        }
                    }
                    else if (Native.ucIsLatinAlphabet(key.m_nBaseChar)) {
                        blToggleCase = true;
                    }
                }

                // On each side, a character takes priority over a key code, and text is sent
                // directly only when both are zero; text sent here leaves charCode and keyCode at
                // zero, so nothing further happens below.
                if (blUseBase) {
                    if (key.m_nBaseChar != (char)0) {
                        charCode = key.m_nBaseChar;
                    }
                    else if (key.m_nBaseCode != 0) {
                        keyCode = key.m_nBaseCode;
                    }
                    else if (blUpperCase) {
                        sendKeyText(Native.ucToUpperCaseWord(key.getBase()));
                    }
                    else {
                        sendKeyText(key.getBase());
                    }
                }
                else if (key.m_nAltChar != (char)0) {
                    charCode = key.m_nAltChar;
                }
                else if (key.m_nAltCode != 0) {
                    keyCode = key.m_nAltCode;
                }
                else if (blUpperCase) {
                    sendKeyText(Native.ucToUpperCaseWord(key.getAlt()));
                }
                else {
                    sendKeyText(key.getAlt());
                }

                // Code -150 sends the character whose numeric code is the second parameter of the
                // chosen side. Shift and long-press case changes are not applied to it, and a key
                // with fewer than two parameters sends nothing.
                if (keyCode == -150) {
                    /* The character code is given as the second key parameter */
                    String strCharCode = null;
                    if (blUseBase) {
                        if (key.m_aBaseParams.length > 1) {
                            strCharCode = key.m_aBaseParams[1];
                        }
                    }
                    else if (key.m_aAltParams.length > 1) {
                        strCharCode = key.m_aAltParams[1];
                    }

                    if (strCharCode != null) {
                        charCode = (char) Global.getIntValue(strCharCode, 0);
                        sendKeyChar(charCode);
                    }
                }
                else if (charCode != (char)0) {
                    // Long-press toggling runs after shift upper-casing, so a shifted long press
                    // on a letter ends up lower-case.
                    if (blUpperCase) {
                        charCode = Native.ucToUpperCase(charCode);
                    }
                    if (blToggleCase) {
                        if (Character.isUpperCase(charCode)) {
                            charCode = Native.ucToLowerCase(charCode);
                        }
                        else if (Character.isLowerCase(charCode)) {
                            charCode = Native.ucToUpperCase(charCode);
                        }
                    }
                    sendKeyChar(charCode);
                }
                else if (keyCode != 0) {
                    switch (keyCode) {
                        case -110:
                            if (m_nShortcutsState == 0) {
                                m_nShortcutsState = 1;
                                m_nShortcutsType = 1;
                                invalidateAll();
                            }
                            break;
                        case -109:
                        case -108:
                        case -107:
                        case -105:
                        case 63:
                        case 78: {
                            /* The layout file name is given as the second key parameter */
                            String strFileName = "";
                            // A missing second parameter leaves the file name empty, and
                            // onChangeLayout still receives the code.
                            if (blUseBase) {
                                if (key.m_aBaseParams.length > 1) {
                                    strFileName = key.m_aBaseParams[1];
                                }
                            }
                            else if (key.m_aAltParams.length > 1) {
                                strFileName = key.m_aAltParams[1];
                            }
                            m_TSwipe.onChangeLayout(keyCode, 0, strFileName);
                            break;
                        }
                        case -102:
                            if (m_nShortcutsState == 0) {
                                m_nShortcutsState = 1;
                                m_nShortcutsType = 0;
                                invalidateAll();
                            }
                            break;
                        default:
                            sendKeyCode(keyCode);
                            break;
                    }
                }
            }
        }
    }

    /**
     * True only when the index is inside the current layout and that key has an alternate side.
     */
    private boolean IsMultiTapKey(int nKeyIndex) {
        KeyboardLayout layout = getCurrentLayout();
        boolean blContains = false;
        if (nKeyIndex != -1 && nKeyIndex < layout.getKeyCount()) {
            KeyboardLayout.SectionKey key = getKeyLayout(nKeyIndex);
            blContains = key.hasAlt();
        }
        return blContains;
    }

    /**
     * Builds a two-character string of base and alternate characters. A key without an alternate
     * repeats its base, so base 'a' gives "aa". A key without a base character, or index -1, gives
     * an empty string.
     */
    private String getKeyString(int nKeyIndex) {
        String strKey = "";
        if (nKeyIndex != -1) {
            KeyboardLayout.SectionKey key = getKeyLayout(nKeyIndex);
            if (key.m_nBaseChar != (char)0 && key.m_nAltChar != (char)0) {
                strKey = String.valueOf(key.m_nBaseChar) +	String.valueOf(key.m_nAltChar);
            }
            else if (key.m_nBaseChar != (char)0) {
                strKey = String.valueOf(key.m_nBaseChar) + String.valueOf(key.m_nBaseChar);
            }
        }
        return strKey;
    }

    /**
     * Restarts the countdown: any pending message 15 is dropped and a new one is posted one second
     * later, so repeated calls never stack ticks.
     */
    private void showWait(int nSec) {
        m_nWaitCounter = nSec;
        m_nWaitState = 1;

        m_Handler.removeMessages(15);
        Message message = m_Handler.obtainMessage(15);
        m_Handler.sendMessageDelayed(message, 1000);
    }


    private void initKeyDown(MotionEvent me, int nX, int nY, int nPrimaryKey, String strKey) {

        // Vertical position relative to the content area, used only for the proximity checks
        // below; the touch point itself stores the raw nY.
        int y= nY - getPaddingTop();
        int PointerCount = 1;

        // Pointer count is read through reflection; if the lookup or call throws, it stays 1 and
        // the press is treated as single-touch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            try {
                Class<?> CMotionEvent = Class.forName("android.view.MotionEvent");
                Method cGetPointerCount = CMotionEvent.getMethod("getPointerCount");

                PointerCount = (Integer) cGetPointerCount.invoke(me);
            } catch (Exception exception) {
            }
        }

        if (nPrimaryKey != -1) {
            KeyboardLayout.SectionKey key = getKeyLayout(nPrimaryKey);
            // A swipe trail starts only for a single pointer on a key whose base or alternate is a
            // printable character above code 31. strKey must then be non-empty, since its first
            // character is read.
            if ((PointerCount == 1) && (key.m_nBaseChar > 31 || key.m_nAltChar > 31))  {
                m_nCharIndexFrom = Native.osGetCharIndex(strKey.charAt(0));
                m_nCharIndexTo = -1;
                m_nDirFrom = 0;
                m_nDirTo = 0;

                m_nKeyIndexGesture = nPrimaryKey;
                m_aTouchPoint[0].x = nX;
                m_aTouchPoint[0].y = nY;
                // Degree -1 marks the first point as having no direction yet.
                m_aTouchPoint[0].degree = -1;
                m_aTouchPoint[0].real = true;
                m_aTouchPoint[0].loop = false;
                m_aTouchPoint[0].text = strKey;
                m_aTouchPoint[0].key = key;
                m_nTouchCount = 1;


                // A press within 2 mm of the key's top or bottom edge sets the matching proximity
                // flag. Example: m_y 100, height 60 and 12 px per 2 mm give up for y up to 112 and
                // down for y from 148.
                int distanceup = (int) UIMetrics.getHeightPerMM(2.0f);
                if (y <= key.m_y+distanceup) {
                    m_blProxUp = true;
                } else {
                    m_blProxUp = false;
                }
                if (y >= key.m_y+key.m_nHeight-distanceup) {
                    m_blProxDown = true;
                } else {
                    m_blProxDown = false;
                }
                // Horizontal proximity is always reported as true, whatever the touch position.
                m_blProxLeft = true;
                m_blProxRight = true;

                // Every path, gesture and score string restarts from the pressed key's string, so
                // matching begins from this key.
                m_PathText = strKey;
                m_GestureText = strKey;
                m_GestureChar = strKey;
                m_ScoreText =strKey;
                m_LastScoreChar =strKey;


                m_nDegreeLoop = 0;
                m_rLastDegree = 0.0;

                m_nLoopCount = 0;

                m_PreviewKey.setCount(0);
                m_PreviewKey.setPlus(false);

                showKeyPreview(nPrimaryKey, nX, nY, false, false, false, 300);
            }
            else {
                if (key.m_nBaseCode == -111) {
                    showKeyPreview(nPrimaryKey, nX, nY, false, false, false, 300);
                }

                // A zero touch count means no trail is drawn or traced for this press.
                m_nTouchCount = 0;
            }



            // A repeatable key schedules message 4 after 500 ms. Other keys cancel pending
            // messages 5, 6, 7, 8, 9 and 10, then schedule at most one of 8, 6, 5 or 7. The
            // second-level delay takes precedence over the popup pad delay, and when both are 0
            // nothing is scheduled.
            if (key.m_isRepeatable) {
                // Only one of m_nKeyIndexRepeat and m_nKeyIndexDown is updated per press; the
                // other keeps its earlier value.
                m_nKeyIndexRepeat = nPrimaryKey;

                m_Handler.removeMessages(4);
                Message mesRepeat = m_Handler.obtainMessage(4);
                m_Handler.sendMessageDelayed(mesRepeat, 500);
            }
            else {
                m_nKeyIndexDown = nPrimaryKey;

                m_Handler.removeMessages(5);
                m_Handler.removeMessages(6);
                m_Handler.removeMessages(7);
                m_Handler.removeMessages(8);
                m_Handler.removeMessages(9);
                m_Handler.removeMessages(10);

                if (key.m_nBaseCode == -111) {
                    // The MotionEvent is attached to the delayed message, so the handler receives
                    // this event object when the message fires.
                    Message msg = m_Handler.obtainMessage(8, me);
                    m_Handler.sendMessageDelayed(msg, 500);
                }
                else if (key.m_nBaseCode != 0) {
                    Message msg = m_Handler.obtainMessage(6, me);
                    m_Handler.sendMessageDelayed(msg, 300);
                }
                else if (TSwipe.Options.SecondLevelDelay > 0) {
                    Message msg = m_Handler.obtainMessage(5, me);
                    m_Handler.sendMessageDelayed(msg, TSwipe.Options.SecondLevelDelay);
                }
                else if (TSwipe.Options.PopupPadDelay > 0) {
                    Message msg = m_Handler.obtainMessage(7, me);
                    m_Handler.sendMessageDelayed(msg, TSwipe.Options.PopupPadDelay);
                }
            }

            if (TSwipe.Options.DrawButtonOnKeyPress) {
                invalidateKeyIndex(nPrimaryKey);
            }
        }
    }


    public void ShowShortToast(String text){
        Toast.makeText(this.getContext(), text, Toast.LENGTH_SHORT).show();
    }


    /**
     * Fills m_anMultiKeyIndexDown with the key under each pointer. If the service is not
     * registered, the array keeps its previous contents; any reflection failure leaves it partly
     * filled.
     */
    private void getMultiTouchIndice(MotionEvent me) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            boolean blRegistered = m_TSwipe.isRegistered();
            if (!blRegistered) {
                return;
            }

            try {
                int nLeftWidth = TSwipe.Options.LeftBorderWidth;
                int nRightWidth = TSwipe.Options.RightBorderWidth;

                int nRegWidth = getWidth() - (nLeftWidth + nRightWidth);

                int action = me.getAction();
                action &= MotionEvent.ACTION_MASK;

                Class<?> CMotionEvent = Class.forName("android.view.MotionEvent");
                Method cGetPointerCount = CMotionEvent.getMethod("getPointerCount");
                Method cGetPointerId = CMotionEvent.getMethod("getPointerId", int.class);
                Method cGetX = CMotionEvent.getMethod("getX", int.class);
                Method cGetY = CMotionEvent.getMethod("getY", int.class);

                int PointerCount;
                PointerCount = (Integer) cGetPointerCount.invoke(me);

                // Clearing all ten slots before reading pointers ensures that lifted pointers do
                // not keep stale key indices.
                for (int loop = 0; loop < 10; loop++) {
                    m_anMultiKeyIndexDown[loop] = -1;
                }

                // The final single-pointer release leaves every slot at -1.
                if (action == MotionEvent.ACTION_UP && PointerCount <= 1) {
                    return;
                }

                for (int loop = 0; loop < PointerCount; loop++) {
                    int nPointerId;
                    nPointerId = (Integer) cGetPointerId.invoke(me, loop);
                    if (nPointerId >= 0 && nPointerId < 10) {
                        int nX = ((Float) cGetX.invoke(me, loop)).intValue();
                        int nY = ((Float) cGetY.invoke(me, loop)).intValue();

                        // Maps the x position from the region between the side borders back onto
                        // the full view width. Example: width 1000 and borders of 50 each give a
                        // region of 900, so x 500 becomes (500-50)*1000/900 = 500.
                        nX = nX - nLeftWidth;
                        if (nX < 0) {
                            nX = 0;
                        }
                        nX = (int)(nX * ((float)getWidth()/nRegWidth));
                        if (nX >= getWidth()) {
                            nX = getWidth() - 1;
                        }

                        nX = nX - getPaddingLeft();
                        nY = nY - getPaddingTop();

                        int nKeyIndex = getKeyIndex(nX, nY);
                        m_anMultiKeyIndexDown[nPointerId] = nKeyIndex;
                    }
                }
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Returns -1, 0 or 1 for negative, zero or positive values.
     */
    private int signOf(int value) {
        return (value < 0 ? -1 : (value > 0 ? 1 : 0));
    }

    /**
     * Looks for the key the trail came from before entering nKeyIndex, and returns its
     * getKeyString pair. It returns an empty string when fewer than three points exist, when no
     * earlier point differs from the last one, or when a probe leaves every key.
     */
    private String traceLastChar(int nKeyIndex, int nPoint) {
        String strKey = "";
        if (nKeyIndex != -1 && m_nTouchCount > 2) {
            int xP = m_aTouchPoint[m_nTouchCount - 1].x;
            int yP = m_aTouchPoint[m_nTouchCount - 1].y;

            int nChkIndex = m_nTouchCount - 2;
            int xC = m_aTouchPoint[nChkIndex].x;
            int yC = m_aTouchPoint[nChkIndex].y;

            // Skips trailing duplicates of the last point so that the direction is taken from a
            // point that actually differs from it.
            while ((xC == xP && yC == yP) && nChkIndex > 0) {
                nChkIndex--;
                xC = m_aTouchPoint[nChkIndex].x;
                yC = m_aTouchPoint[nChkIndex].y;
            }


            if ((xC == xP && yC == yP)) {
                return strKey;
            }

            double dDistance = Native.lineDistance(xC, yC, xP, yP);
            double varDistance = dDistance;

            // Each pass probes a point that Native.pointByDistance derives from the C–P line at a
            // growing offset, which rises by nPoint per pass. The loop stops at the first probe
            // with no key or with a key other than nKeyIndex.
            while (true) {
                int x = Native.pointByDistance(xC, xP, dDistance, -varDistance);
                int y = Native.pointByDistance(yC, yP, dDistance, -varDistance);

                varDistance = varDistance + nPoint;

                int nKeyChk = getKeyIndex(x - getPaddingLeft(), y - getPaddingTop());
                if (nKeyChk == -1) {
                    break;
                }

                if (nKeyChk != nKeyIndex) {
                    strKey = getKeyString(nKeyChk);
                    break;
                }
            }
        }
        return strKey;
    }


    /* if updatePreviewWord in background process */
    private boolean m_blPreviewTaskRunning = false ;

    private int m_nPointDistance = 0;

    private String m_LastChar = "";

    private String m_LastWord = "";
    private String m_PathText = "";
    private String m_GestureText = "";
    private String m_GestureChar = "";
    private String m_ScoreText = "";
    private String m_LastScoreChar = "";
    private boolean m_blProxDown;
    private boolean m_blProxUp;
    private boolean m_blProxLeft;
    private boolean m_blProxRight;
    private int m_nDegreeLoop;
    private double m_rLastDegree;

    /**
     * Stops any running database word match, then spins in an empty loop until m_UpdatePreviewTask
     * is null. It returns at once when the task field is already null.
     */
    private void stopPreviewWord() {
        m_blPreviewTaskRunning = false;
        DatabaseManager db = m_TSwipe.getDatabaseManager();
        if (db.isMatchingWord()) {
            db.stopMatchingWord();
        }

        while(m_UpdatePreviewTask != null) {
        }
    }


    /**
     * Runs only for preview types 2 and 3. It refreshes m_LastChar from the trail, matches against
     * the swipe state gathered since initKeyDown, and previews the first match at the last touch
     * position.
     */
    private void updatePreviewWord() {

        if (TSwipe.Options.SwipePreviewType == 2 ||  TSwipe.Options.SwipePreviewType == 3) {

            DatabaseManager db = m_TSwipe.getDatabaseManager();
            KeyboardLayout layout = getCurrentLayout();
            int nLanguage = layout.getLanguage();
            m_LastChar = traceLastChar(m_nKeyIndexMove, m_nPointDistance);

            db.matchWord(nLanguage, TSwipe.Options.ProxLevel, m_blProxUp,
                    m_blProxDown, m_blProxLeft, m_blProxRight,m_LastChar
                    ,m_PathText,m_GestureText,m_ScoreText);


            // With no matches, m_LastWord keeps its earlier value and no preview is shown.
            if (db.getWordCount() > 0) {
                m_LastWord = db.getWord(nLanguage, 0);
                showWordPreview(m_nKeyIndexMove, m_LastWord, m_xTouch, m_yTouch, 300);
            }

        }
    }



}
