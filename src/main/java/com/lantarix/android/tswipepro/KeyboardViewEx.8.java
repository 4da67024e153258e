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
public class KeyboardViewEx extends View {
    private boolean m_blAutoSpacePlus = false;

    // Shortcuts
    private int m_nShortcutsState = 0;
    private int m_nShortcutsType = 0;

    // Preview
    private KeyView m_PreviewKey;
    private int m_nWaitCounter = 0;
    private int m_nWaitState = 0;

    private Path m_Path = new Path();

    private TSwipe m_TSwipe;

    // Touching
    private int[] m_anMultiKeyIndexDown = new int[10];
    /**
     * Key indices use -1 for no key.
     */
    private int m_nKeyIndexDown = -1;
    private int m_nKeyIndexMove = -1;
    private int m_nKeyIndexRepeat = -1;
    private int m_nKeyIndexGesture = -1;
    private int m_nPointDistance = 0;
    private String m_LastChar = "";
    private String m_LastWord = "";

    private String m_PathText = "";
    private String m_GestureText = "";
    private String m_GestureChar = "";
    private String m_ScoreText = "";
    private String m_LastScoreChar = "";

    /**
     * Slots are written in place, so every element must exist before the first touch. A path holds
     * at most 1024 points.
     */
    private TouchPoint[] m_aTouchPoint = new TouchPoint[1024];

    private int m_nCharIndexFrom = -1;
    private int m_nCharIndexTo = -1;
    private int m_nDirFrom = -1;
    private int m_nDirTo = -1;

    // Update Preview Task
    private UpdatePreviewTask m_UpdatePreviewTask = null;
    private boolean m_blPreviewTaskRunning = false;

    // Fields
    private double m_rLastDegree;
    private int m_nDegreeLoop;
    private boolean m_blProxUp;
    private boolean m_blProxDown;
    private boolean m_blProxLeft;
    private boolean m_blProxRight;
    private int m_nLoopCount = 0;
    private int m_nTouchCount = 0;

    private int m_xTouch = 0;
    private int m_yTouch = 0;

    private boolean m_blLongPress = false;

    // Draw Gradient
    private void drawGradientDashedLine(Canvas canvas, Paint paint, int nColorBegin, int nColorEnd, int nFirst) {
        // Get points
        int x1 = m_aTouchPoint[nFirst].x;
        int y1 = m_aTouchPoint[nFirst].y;
        int x2 = m_aTouchPoint[m_nTouchCount - 1].x;
        int y2 = m_aTouchPoint[m_nTouchCount - 1].y;

        // Set gradient color
        if (nColorBegin == nColorEnd) {
            paint.setColor(nColorBegin);
        } else {
            Shader shader = new LinearGradient(x1, y1, x2, y2, nColorBegin, nColorEnd, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }

        // Draw
        int xLast = x1;
        int yLast = y1;
        for (int i = nFirst + 1; i < m_nTouchCount; i++) {
            // Get next point
            int x = 0;
            int y = 0;
            x = m_aTouchPoint[i].x;
            y = m_aTouchPoint[i].y;

            // Add line to path
            m_Path.reset();
            m_Path.moveTo(xLast, yLast);
            // Each segment runs only to the midpoint of the two samples, which leaves the gaps of
            // the dashed line.
            m_Path.lineTo((x + xLast) / 2, (y + yLast) / 2);

            // Glow line
            if (TSwipe.Options.SwipeLineGlowRadius > 0) {
                // Set mask
                paint.setMaskFilter(TSwipe.Options.SwipeLineGlowMaskFilter);

                // Calc opacity
                int nOpacity = i - nFirst;
                // Segments fade in toward the newest point: with nFirst 0, 11 points and
                // SwipeLineGlowOpacity 200, segment 10 gets 255*10/11 - 55 = 176 and segment 1
                // gets 23 - 55, clamped to 0. The divisor is never zero because i < m_nTouchCount.
                nOpacity = 255 * nOpacity / (m_nTouchCount - nFirst);
                nOpacity -= 255 - TSwipe.Options.SwipeLineGlowOpacity;
                if (nOpacity < 0) nOpacity = 0;
                else if (nOpacity > 255) nOpacity = 255;

                // Draw path
                paint.setAlpha(nOpacity);
                canvas.drawPath(m_Path, paint);

                // Unset mask
                paint.setMaskFilter(null);
            }

            // Calc opacity
            int nOpacity = i - nFirst;
            nOpacity = 255 * nOpacity / (m_nTouchCount - nFirst);
            nOpacity -= 255 - TSwipe.Options.SwipeLineOpacity;
            if (nOpacity < 0) nOpacity = 0;
            else if (nOpacity > 255) nOpacity = 255;

            // Draw path
            paint.setAlpha(nOpacity);
            canvas.drawPath(m_Path, paint);

            // Assign last point
            xLast = x;
            yLast = y;
        }
    }

    // Get key index
    private int getKeyIndex(int x, int y) {
        KeyboardLayout keyboardLayout = getCurrentLayout();

        KeyboardLayout.SectionKey key = keyboardLayout.getNearestKey(x, y);
        // -1 when the layout finds no key near the point.
        return (key != null) ? key.m_nIndex : -1;
    }

    // Key operation methods
    private void sendKeyChar(char nCode) {
        // A letter typed right after an auto space stays in the composing text instead of being
        // committed. The flag is consumed after one key either way.
        if (m_TSwipe.isEnableSwipe() && m_blAutoSpacePlus && Native.ucIsAlphabet(nCode)) {
            m_TSwipe.onComposingText(Character.toString(nCode), false, true, true);
            m_blAutoSpacePlus = false;
        } else {
            // A pending auto-space composition is finished before a non-letter is sent as press
            // and release.
            if (m_blAutoSpacePlus) {
                m_TSwipe.finishComposingTextWithActions(false, true);
                m_blAutoSpacePlus = false;
            }
            m_TSwipe.onChar(nCode);
            m_TSwipe.onRelease(nCode);
        }
    }
    private void sendKeyCode(int nCode) {
        // Delete after an auto space first removes the composing text. A plain delete is sent only
        // when nothing is composing.
        if (m_blAutoSpacePlus && nCode == KeyEvent.KEYCODE_DEL) {
            InputConnectionEx inputConnectionEx = m_TSwipe.getInputConnectionEx();
            if (inputConnectionEx.hasComposingText()) {
                inputConnectionEx.deleteComposingText();
            } else {
                m_TSwipe.onSoftwareKey(nCode);
                m_TSwipe.onRelease(nCode);
            }
            m_TSwipe.hideTempSuggestions();
            m_blAutoSpacePlus = false;
        } else {
            // Negative preset codes neither finish the composition nor clear the flag.
            if (m_blAutoSpacePlus && nCode > 0) {
                m_TSwipe.finishComposingTextWithActions(true, true);
                m_blAutoSpacePlus = false;
            }
            m_TSwipe.onSoftwareKey(nCode);
            m_TSwipe.onRelease(nCode);
        }
    }
    private void sendKeyText(String strText) {
        m_TSwipe.appendText(strText, false);
    }

    // Send a key
    private void sendKey(int nIndex) {
        // -1 means no key and sends nothing.
        if (nIndex == -1) {
            return;
        }

        KeyboardLayout keyboardLayout = getCurrentLayout();

        // Get char code
        KeyboardLayout.SectionKey key = keyboardLayout.getKey(nIndex);
        if (key == null) {
            return;
        }

        // Get alt mode
        int nKeyCode = KeyEvent.KEYCODE_UNKNOWN;
        boolean blSend = true;
        boolean blUpperCase = false;
        boolean blReverseCase = false;
        // When shifted, a non-Latin key with shifted-swap sends its alt char if it has both chars.
        // Any other key gets upper case.
        if (keyboardLayout.isShifted()) {
            if (!Native.ucIsLatinAlphabet(key.m_nBaseChar) && keyboardLayout.isShiftedSwap()) {
                if (key.m_nBaseChar != '\0' && key.m_nAltChar != '\0') {
                    blSend = false;
                }
            } else {
                blSend = true;
                blUpperCase = true;
            }
        }
        boolean blHasAlt = key.hasAlt();
        // Latin letters then always send their base and lose the alt.
        if (TSwipe.Options.LatinNoAltChar) {
            if (Native.ucIsLatinAlphabet(key.m_nBaseChar)) {
                blSend = true;
                blHasAlt = false;
            }
        }
        // Long press swaps base and alt on keys that have an alt. On Latin keys without one it
        // inverts case, so shift plus long press on 'a' yields 'a' again.
        if (m_blLongPress) {
            if (blHasAlt) {
                blSend = !blSend;
            } else {
                if (Native.ucIsLatinAlphabet(key.m_nBaseChar)) {
                    blReverseCase = true;
                }
            }
        }

        // Get alt chars
        char nBaseChar = '\0';
        if (blSend) {
            if (key.m_nBaseChar != '\0') {
                nBaseChar = key.m_nBaseChar;
            } else if (key.m_nBaseCode != 0) {
                nKeyCode = key.m_nBaseCode;
            } else  {
                // A key with no char and no code sends its string as text. nKeyCode stays
                // KEYCODE_UNKNOWN (0) and nBaseChar stays '\0', so nothing below sends again.
                if (blUpperCase) {
                    sendKeyText(Native.ucToUpperCaseWord(key.getBase()));
                } else {
                    sendKeyText(key.getBase());
                }
            }
        } else {
            if (key.m_nAltChar != '\0') {
                nBaseChar = key.m_nAltChar;
            } else if (key.m_nAltCode != 0) {
                nKeyCode = key.m_nAltCode;
            } else  {
                if (blUpperCase) {
                    sendKeyText(Native.ucToUpperCaseWord(key.getAlt()));
                } else {
                    sendKeyText(key.getAlt());
                }
            }
        }

        // Send key code
        if (nKeyCode == -150) {
            if (key.m_aBaseParams != null) {
                String strParam = null;
                if (blSend) {
                    if (key.m_aBaseParams.length > 1) {
                        strParam = key.m_aBaseParams[1];
                    }
                } else {
                    if (key.m_aAltParams.length > 1) {
                        strParam = key.m_aAltParams[1];
                    }
                }
                if (strParam != null) {
                    nBaseChar = (char) Global.getIntValue(strParam, 0);
                    sendKeyChar(nBaseChar);
                }
            } else {
                if (blSend) {
                    sendKeyText(key.getBase());
                } else {
                    sendKeyText(key.getAlt());
                }
            }
        } else {
            // Send a char
            if (nBaseChar != '\0') {
                char nChar = nBaseChar;
                if (blUpperCase) {
                    nChar = Native.ucToUpperCase(nChar);
                }
                if (blReverseCase) {
                    if (Character.isUpperCase(nChar)) {
                        nChar = Native.ucToLowerCase(nChar);
                    } else if (Character.isLowerCase(nChar)) {
                        nChar = Native.ucToUpperCase(nChar);
                    }
                }
                sendKeyChar(nChar);
            } else if (nKeyCode != 0) {
                // Key preset
                switch (nKeyCode) {
                    case -110:
                        // A shortcuts request only opens from state 0, so repeated presses leave
                        // the chosen type unchanged.
                        if (m_nShortcutsState == 0) {
                            m_nShortcutsState = 1;
                            m_nShortcutsType = 1;
                            invalidateAll();
                        }
                        break;
                    case -102:
                        if (m_nShortcutsState == 0) {
                            m_nShortcutsState = 1;
                            m_nShortcutsType = 0;
                            invalidateAll();
                        }
                        break;
                    case -109:
                    case -108:
                    case -107:
                    case -105:
                    case 63:
                    case 78:
                        // The layout change gets the key's second parameter, or "" if there is
                        // none.
                        String strParam = "";
                        if (blSend) {
                            if (key.m_aBaseParams.length > 1) {
                                strParam = key.m_aBaseParams[1];
                            }
                        } else {
                            if (key.m_aAltParams.length > 1) {
                                strParam = key.m_aAltParams[1];
                            }
                        }
                        m_TSwipe.onChangeLayout(nKeyCode, 0, strParam);
                        break;
                    default:
                        sendKeyCode(nKeyCode);
                        break;
                }
            }
        }
    }

    // Multitap
    private boolean IsMultiTapKey (int nIndex) {
        KeyboardLayout keyboardLayout = getCurrentLayout();

        boolean blIsMultiTap = false;
        // An index past the key count counts as not multi-tap, as does -1.
        if (nIndex != -1 && nIndex < keyboardLayout.getKeyCount()) {
            KeyboardLayout.SectionKey key = getKeyLayout(nIndex);
            blIsMultiTap = key.hasAlt();
        }
        return blIsMultiTap;
    }
    /**
     * Keys with base and alt give base+alt. Keys with only a base give it twice, e.g. "aa". Other
     * keys give "".
     */
    private String getKeyString(int nIndex) {
        String strText = "";
        if (nIndex != -1) {
            KeyboardLayout.SectionKey key = getKeyLayout(nIndex);
            if (key.m_nBaseChar != '\0' && key.m_nAltChar != '\0') {
                strText = String.valueOf(key.m_nBaseChar) + String.valueOf(key.m_nAltChar);
            } else if (key.m_nBaseChar != '\0') {
                strText = String.valueOf(key.m_nBaseChar) + String.valueOf(key.m_nBaseChar);
            }
        }
        return strText;
    }

    // Process wait state and sequence
    private void showWait(int nCount) {
        // Assign from param
        m_nWaitCounter = nCount;
        // Start timer
        m_nWaitState = 1;
        // Removing the queued message first keeps a single pending tick, sent after 1000 ms.
        m_Handler.removeMessages(15);
        Message msg = m_Handler.obtainMessage(15);
        m_Handler.sendMessageDelayed(msg, 1000);
    }

    // Init key down
    private void initKeyDown(MotionEvent me, int x, int y, int nIndex, String strText) {
        // ForTablet
        int yNoPad = y - getPaddingTop();

        int nPointerCount = 1;
        // The pointer count is read by reflection. Any failure leaves it at 1, so the press is
        // handled as a single touch.
        if (Build.VERSION.SDK_INT >= 5) {
            try {
                Class<?> CMotionEvent = Class.forName("android.view.MotionEvent");
                Method getPointerCount = CMotionEvent.getMethod("getPointerCount");
                nPointerCount = (Integer) getPointerCount.invoke(me);
            } catch (Exception e) {
                // do nothing
            }
        }

        if (nIndex != -1) {
            KeyboardLayout.SectionKey key = getKeyLayout(nIndex);
            // Gesture tracking starts only for a single pointer on a key with a printable char
            // (code above 31). strText must be non-empty here.
            if (nPointerCount == 1 && (key.m_nBaseChar > 31 || key.m_nAltChar > 31)) {
                // Stamp char index for gesture
                m_nCharIndexFrom = Native.osGetCharIndex(strText.charAt(0));
                m_nCharIndexTo = -1;
                m_nDirFrom = 0;
                m_nDirTo = 0;

                // Assign start key
                m_nKeyIndexGesture = nIndex;
                // Init touch points
                m_aTouchPoint[0].x = x;
                m_aTouchPoint[0].y = y;
                m_aTouchPoint[0].degree = -1.0;
                m_aTouchPoint[0].real = true;
                m_aTouchPoint[0].loop = false;
                m_aTouchPoint[0].text = strText;
                m_aTouchPoint[0].key = key;
                // Init touch count
                m_nTouchCount = 1;
                // Init proximity checks
                int nPadding = (int) UIMetrics.getHeightPerMM(2.0F);
                if (yNoPad <= key.m_y + nPadding) {
                    m_blProxUp = true;
                } else {
                    m_blProxUp = false;
                }
                if (yNoPad >= key.m_y + key.m_nHeight - nPadding) {
                    m_blProxDown = true;
                } else {
                    m_blProxDown = false;
                }
                m_blProxLeft = true;
                m_blProxRight = true;
                m_PathText = strText;
                m_GestureText = strText;
                m_GestureChar = strText;
                m_ScoreText = strText;
                m_LastScoreChar = strText;
                m_nDegreeLoop = 0;
                m_rLastDegree = 0.0;
                // Init loop count
                m_nLoopCount = 0;

                m_PreviewKey.setCount(0);
                m_PreviewKey.setPlus(false);

                showKeyPreview(nIndex, x, y, false, false, false, 300);
            } else {
                if (key.m_nBaseCode == -111) {
                    showKeyPreview(nIndex, x, y, false, false, false, 300);
                }
                // A touch count of 0 means no swipe path is tracked for this press.
                m_nTouchCount = 0;
            }

            // Check repeatable key
            if (key.m_isRepeatable) {
                m_nKeyIndexRepeat = nIndex;
                m_Handler.removeMessages(4);
                Message msg = m_Handler.obtainMessage(4);
                m_Handler.sendMessageDelayed(msg, 500);
            } else {
                // Pending long-press messages from an earlier press are cancelled before new ones
                // are queued.
                m_nKeyIndexDown = nIndex;
                m_Handler.removeMessages(5);
                m_Handler.removeMessages(6);
                m_Handler.removeMessages(8);
                m_Handler.removeMessages(9);
                m_Handler.removeMessages(10);
                // Check second level
                if (key.m_nBaseCode == -111) {
                    Message msg = m_Handler.obtainMessage(8, me);
                    m_Handler.sendMessageDelayed(msg, 500);
                } else {
                    if (key.m_nBaseCode != KeyEvent.KEYCODE_UNKNOWN) {
                        Message msg = m_Handler.obtainMessage(6, me);
                        m_Handler.sendMessageDelayed(msg, 300);
                    } else {
                        // If both SecondLevelDelay and PopupPadDelay are 0, no delayed message is
                        // queued.
                        if (TSwipe.Options.SecondLevelDelay > 0) {
                            // Delay to show second level
                            Message msg = m_Handler.obtainMessage(5, me);
                            m_Handler.sendMessageDelayed(msg, TSwipe.Options.SecondLevelDelay);
                        } else {
                            // Delay to show popup pad
                            if (TSwipe.Options.PopupPadDelay > 0) {
                                Message msg = m_Handler.obtainMessage(7, me);
                                m_Handler.sendMessageDelayed(msg, TSwipe.Options.PopupPadDelay);
                            }
                        }
                    }
                }
            }

            // Check do something on key press
            if (TSwipe.Options.DrawButtonOnKeyPress) {
                invalidateKeyIndex(nIndex);
            }
        }
    }

    public void ShowShortToast(String msg) {
        Toast.makeText(this.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    // Convert multi-touch
    private void getMultiTouchIndice(MotionEvent me) {
        if (Build.VERSION.SDK_INT >= 5) {
            if (m_TSwipe.isRegistered()) {
                try {
                    // Settings
                    int nLeftBorder = TSwipe.Options.LeftBorderWidth;
                    int nRightBorder = TSwipe.Options.RightBorderWidth;
                    float fWidth = this.getWidth() - (nLeftBorder + nRightBorder);

                    // Get action
                    int nAction = me.getAction();
                    int nActionCode = nAction & MotionEvent.ACTION_MASK;

                    // Get pointer count
                    Class<?> CMotionEvent = Class.forName("android.view.MotionEvent");
                    Method getPointerCount = CMotionEvent.getMethod("getPointerCount");
                    Method getPointerId = CMotionEvent.getMethod("getPointerId", int.class);
                    Method getX = CMotionEvent.getMethod("getX", int.class);
                    Method getY = CMotionEvent.getMethod("getY", int.class);
                    int nPointerCount = (Integer) getPointerCount.invoke(me);

                    // Reset
                    for (int i = 0; i < 10; i++) {
                        m_anMultiKeyIndexDown[i] = -1;
                    }

                    // Build key indice from pointing indice
                    if (!(nActionCode == MotionEvent.ACTION_UP && nPointerCount <= 1)) {
                        for (int i = 0; i < nPointerCount; i++) {
                            // Get pointer id, some device report bad id, so skip incorrect id.
                            int nId = (Integer) getPointerId.invoke(me, i);
                            // Ids outside 0..9 would overflow m_anMultiKeyIndexDown and are
                            // skipped.
                            if (nId < 0 || nId >= 10) {
                                continue;
                            }

                            // Get pointer position
                            int x = ((Float) getX.invoke(me, i)).intValue();
                            int y = ((Float) getY.invoke(me, i)).intValue();
                            x -= nLeftBorder;
                            if (x < 0) x = 0;
                            // The area between the side borders is stretched to full width: width
                            // 1000 and borders 50 give fWidth 900, so raw x 500 maps to
                            // 450*1000/900 = 500. Raw x 960 maps to 1011 and is clamped to 999.
                            x = (int) (x * (this.getWidth() / fWidth));
                            if (x >= this.getWidth()) x = this.getWidth() - 1;

                            // For tablet
                            x -= getPaddingLeft();
                            y -= getPaddingTop();
                            // Get key by point
                            int nIndex = getKeyIndex(x, y);
                            // Assign key index
                            m_anMultiKeyIndexDown[nId] = nIndex;
                        }
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    private int signOf(int n) {
        return (n < 0) ? -1 : (n > 0) ? +1 : 0;
    }

    /**
     * Walks along the line through the last two distinct touch points, moving nDistance further
     * per step, and returns the two-char string of the first other key reached. Returns "" with
     * fewer than three points, when all earlier points equal the last one, or when a step lands
     * outside every key. nDistance must be positive, or a point on nIndex repeats forever.
     */
    private String traceLastChar(int nIndex, int nDistance) {
        String strText = "";
        if (nIndex != -1 && m_nTouchCount > 2) {
            int x1 = m_aTouchPoint[m_nTouchCount - 1].x;
            int y1 = m_aTouchPoint[m_nTouchCount - 1].y;
            int i = m_nTouchCount - 2;
            int x2 = m_aTouchPoint[i].x;
            int y2 = m_aTouchPoint[i].y;
            // Steps back over repeated samples so the direction comes from two different points;
            // stops at index 0.
            while (x2 == x1 && y2 == y1 && i > 0) {
                i--;
                x2 = m_aTouchPoint[i].x;
                y2 = m_aTouchPoint[i].y;
            }
            if (!(x2 == x1 && y2 == y1)) {
                double rDistance = Native.lineDistance(x2, y2, x1, y1);
                double rCount = rDistance;
                while (true) {
                    int x3 = Native.pointByDistance(x2, x1, rDistance, -rCount);
                    int y3 = Native.pointByDistance(y2, y1, rDistance, -rCount);
                    // Increase distance
                    rCount += nDistance;
                    // Get index
                    int nNewIndex = getKeyIndex(x3 - getPaddingLeft(), y3 - getPaddingTop());
                    if (nNewIndex != -1) {
                        if (nNewIndex == nIndex) {
                            continue;
                        } else {
                            strText = getKeyString(nNewIndex);
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        return strText;
    }

    // Stop preview
    private void stopPreviewWord() {
        // Stop update task
        m_blPreviewTaskRunning = false;
        // Stop engine
        DatabaseManager databaseManager = m_TSwipe.getDatabaseManager();
        if (databaseManager.isMatchingWord()) {
            databaseManager.stopMatchingWord();
        }
        // Wait task stop
        while (m_UpdatePreviewTask != null) {
            // Wait
        }
    }

    // Update preview
    private void updatePreviewWord() {
        // Check swipe available
        if (TSwipe.Options.SwipePreviewType == 2 || TSwipe.Options.SwipePreviewType == 3) {
            // Matching
            DatabaseManager databaseManager = m_TSwipe.getDatabaseManager();
            KeyboardLayout keyboardLayout = getCurrentLayout();
            int nLangCode = keyboardLayout.getLanguage();
            // Get last char
            m_LastChar = traceLastChar(m_nKeyIndexMove, m_nPointDistance);
            // Query preview word
            databaseManager.matchWord(nLangCode, TSwipe.Options.ProxLevel, m_blProxUp, m_blProxDown, m_blProxLeft, m_blProxRight, m_LastChar, m_PathText, m_GestureText, m_ScoreText);
            // Notify candidate preview word if found
            if (databaseManager.getWordCount() > 0) {
                m_LastWord = databaseManager.getWord(nLangCode, 0);
                // Show word preview
                showWordPreview(m_nKeyIndexMove, m_LastWord, m_xTouch, m_yTouch, 300);
            }
        }
    }
}
