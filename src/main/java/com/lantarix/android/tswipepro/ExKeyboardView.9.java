/*
 * Turns the touch events of one keyboard view into keyboard actions through a single onTouchEvent
 * that branches on the action type and on a set of integer state fields. A press records the key
 * under the finger and schedules delayed handler messages. Moves either grow a swipe path of
 * sampled points and key letters, or drag, resize and tune the floating keyboard window. A release
 * either asks the database manager for a word that fits the swipe or sends the tapped key. Menu,
 * wait, popup-key, shortcut and window-opacity states are checked before ordinary key handling,
 * and handwriting or voice mode skips the key lookup entirely. Key indices, flags and the point
 * buffer are reset together on release, so the next press starts from an empty path.
 */
package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.lantarix.android.tswipepro.ui.UIGestureDetector;
import com.lantarix.android.tswipepro.ui.UIMetrics;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * View that keeps all per-gesture touch state in fields, because one swipe spans many onTouchEvent
 * calls and the handler messages it posts run later. Integer fields serve as small state machines.
 * Zero means idle for the menu, wait, popup-key, shortcut, window-opacity and window states. Every
 * key-index field uses -1 for "no key", and each comparison in onTouchEvent tests against that
 * value.
 */
@SuppressLint("HandlerLeak")
public class ExKeyboardView extends View {

    /**
     * Owning service object. Key presses, composing text, option toggles and window geometry
     * changes are all forwarded to it.
     */
    private TSwipe m_TSwipe;
    /**
     * The four proximity flags are passed unchanged to matchWord on a swipe release, together with
     * TSwipe.Options.ProxLevel.
     */
    private boolean m_blProxUp;
    private boolean m_blProxDown;
    private boolean m_blProxLeft;
    private boolean m_blProxRight;
    /**
     * Preview popup for keys. It is dismissed whenever a window drag or a two-finger resize takes
     * over the touch, so a stale key preview does not stay on screen.
     */
    private PopupWindow m_PreviewKeyPopup;
    /**
     * Preview key view. Its count and plus marker are cleared each time a swipe enters a new key,
     * and the count is set to 2 or 3 when the first or second loop over one key is detected.
     */
    private KeyView m_PreviewKey;
    private int m_nWidth;
    /**
     * Key index and event time captured on a press. On release, a hold shorter than
     * SwipePreventDelay uses this index instead of the key under the lifted finger. That delay is
     * also the minimum hold time for a swipe to count as a word.
     */
    private int m_nTouchIndex;
    private long m_nTouchTime;
    /**
     * Cells per row and cell size for the shortcut grid. The size divides both the y and the x
     * offset, so cells are treated as square.
     */
    private int m_nShortcutPerLine;
    private int m_nShortcutWidth;
    /**
     * Cells per row and cell size for the popup-key grid. The size is used for both axes, the same
     * way as in the shortcut grid.
     */
    private int m_nPopupKeyPerLine;
    private int m_nPopupKeyWidth;
    /**
     * Cell positions inside the type 1 shortcut grid; -1 means the cell is absent. The language
     * index marks the first language cell, and later cells map to successive keyboard languages.
     */
    private int m_nHandWritingShortcutIndex = -1;
    private int m_nVoiceInputShortcutIndex = -1;
    private int m_nLanguageShortcutIndex = -1;
    /**
     * Detector that is fed every event at the very start of onTouchEvent, before any state branch
     * can break out early.
     */
    private UIGestureDetector m_UIGestureDetector = new UIGestureDetector();
    private boolean m_blVoiceInputOn = false;
    /**
     * Button rectangles for voice and handwriting mode. They are compared against layout-relative
     * coordinates (xLayout, yLayout), not view coordinates.
     */
    private Rect m_VoiceInputCloseRect = new Rect();
    private boolean m_blHandWritingOn = false;
    private Rect m_HandWritingSpaceRect = new Rect();
    private Rect m_HandWritingDeleteRect = new Rect();
    private Rect m_HandWritingCloseRect = new Rect();
    private Rect m_HandWritingOKRect = new Rect();
    private Rect m_HandWritingPaperRect = new Rect();
    private Rect m_HandWritingScrollRect = new Rect();
    private Rect m_HandWritingScrollThumbRect = new Rect();
    /**
     * Stroke collector for handwriting. Points reach it only when a finger is lifted, and they are
     * shifted by m_xHandWritingOffset so they land in paper coordinates.
     */
    private HandWriting m_HandWriting = new HandWriting();
    /**
     * Grab offset of the handwriting scroll thumb, taken on press; -1 means no thumb drag is in
     * progress. Every release resets it to -1.
     */
    private int m_xHandWritingScroll = -1;
    /**
     * Horizontal scroll of the handwriting paper in pixels. It is derived from the thumb position
     * as a whole percentage of the track width.
     */
    private int m_xHandWritingOffset = 0;
    private int m_nHandWritingWidth = 0;
    private boolean m_blDrawGesture = false;
    private boolean m_blRedrawKey = false;
    /**
     * Set after any swipe word has been shown; onTouchEvent only ever sets it to true. While true,
     * a multi-candidate result list is reordered by sortByFastWord before its first entry is
     * taken.
     */
    private boolean m_blAutoSpacePlus = false;
    /**
     * Prevents a second activate tap from posting another delayed message 18 while the first is
     * still pending.
     */
    private boolean m_blActivatePress = false;
    /**
     * Shortcut and popup-key panels use state 1 right after opening. The release that follows
     * moves them to 2, and only in state 2 does a release inside the panel select a cell.
     */
    private int m_nShortcutsState = 0;
    private int m_nShortcutsType = 0;
    private int m_nPopupKeysState = 0;
    /**
     * Set to 2 by the opacity button and back to 0 by a second press. While it is 2, moves drive
     * the two opacity sliders instead of keys.
     */
    private int m_nWindowOSDState = 0;
    private int m_nWaitState = 0;
    /**
     * Menu state: 0 closed, 1 being dragged, 2 or 3 after release (handled by handler message 14),
     * and 4 when taps on the menu rectangles are acted on.
     */
    private int m_nMenuState = 0;
    /**
     * Open submenu: 1 or 2 under the About rectangle, 3 under the License rectangle, 0 none.
     */
    private int m_nSubMenu = 0;
    /**
     * Menu rectangles are in layout coordinates, whereas the shortcut and popup RectF bounds below
     * are compared with raw view x and y.
     */
    private Rect m_MenuCloseRect = new Rect();
    private Rect m_MenuSettingsRect = new Rect();
    private Rect m_MenuLicenseRect = new Rect();
    private Rect m_MenuAboutRect = new Rect();
    private Rect m_MenuURLRect = new Rect();
    private Rect m_ButtonActivateRect = new Rect();
    private RectF m_ShortcutsRect = new RectF();
    private RectF m_PopupKeysRect = new RectF();
    /**
     * Keys highlighted for the first and second detected loop. Only one of the two is set at a
     * time.
     */
    private int m_nKeyIndexHot1 = -1;
    private int m_nKeyIndexHot2 = -1;
    /**
     * Per-pointer down key indices for up to ten pointers. All are reset to -1 when a window drag
     * or a resize takes over.
     */
    private int[] m_anMultiKeyIndexDown = new int[10];
    private int m_nKeyIndexDown = -1;
    private int m_nKeyIndexPopup = -1;
    private int m_nKeyIndexMove = -1;
    private int m_nKeyIndexRepeat = -1;
    private int m_nKeyIndexGesture = -1;
    private int m_nKeyIndexLast = -1;
    /**
     * Wall-clock time of the last shift tap, compared with the next shift tap for the 300 ms
     * double tap.
     */
    private long m_nLastShiftTime = 0;
    /**
     * Spacing in pixels between interpolated points. It defaults to 2 mm, becomes half the shorter
     * side of the touched key, and is set to 1 mm while a handwriting stroke is built.
     */
    private int m_nPointDistance = 0;
    private String m_LastChar = "";
    private String m_LastWord = "";
    /**
     * Swipe text buffers. m_PathText gets one copy of the current key text per move event plus
     * each interpolated key. m_GestureText gets extra weighted copies and direction paths.
     * m_ScoreText collects keys where the path turned.
     */
    private String m_PathText = "";
    private String m_GestureText = "";
    private String m_GestureChar = "";
    private String m_ScoreText = "";
    private String m_LastScoreChar = "";
    /**
     * Fixed buffer of sampled points. Its fields are written directly, so every slot must hold an
     * object before the first touch. While the menu is dragged, slots 0 to 3 hold menu coordinates
     * instead of a path.
     */
    private TouchPoint[] m_aTouchPoint = new TouchPoint[1024];
    /**
     * Native character and direction indices of the last two distinct swipe keys. They are used to
     * ask osGetPossibleChars for the letters lying along a turn.
     */
    private int m_nCharIndexFrom = -1;
    private int m_nCharIndexTo = -1;
    private int m_nDirFrom = -1;
    private int m_nDirTo = -1;
    /**
     * Width in pixels, measured from the left edge of the space key, of the zone that triggers
     * soft key -200 instead of a space.
     */
    private int m_nKeyAutoSpaceWidth = 0;
    /**
     * Two tracked pointers for pinch resizing. x, y and time are the baseline, and xMove, yMove
     * and timeMove are the latest sample.
     */
    private MultiTouchPoint[] m_aMultiTouchPoint = new MultiTouchPoint[2];
    /**
     * Window interaction: 0 none, 1 dragging by the grip, 2 resizing with two fingers.
     */
    private int m_nWindowState = 0;
    /**
     * Last raw screen position during a grip drag. Raw coordinates are used because the window
     * moves under the finger, which would shift view-relative coordinates.
     */
    private int m_LastRawTouchX = 0;
    private int m_LastRawTouchY = 0;
    /**
     * Loop detection counters: number of loops recognised on the current key (capped at two) and
     * the count of sharp turns over that key.
     */
    private int m_nLoopCount = 0;
    private int m_nDegreeLoop;
    private double m_rLastDegree;
    /**
     * Number of valid entries in m_aTouchPoint. Zero means no path or stroke is being recorded.
     */
    private int m_nTouchCount = 0;
    private int m_xTouch = 0;
    private int m_yTouch = 0;
    private boolean m_blLongPress = false;
    /**
     * m_blLongPressSpecial blocks both swipe handling on move and key sending on release.
     */
    private boolean m_blLongPressSpecial = false;
    private int m_nLongPressShift = 0;
    private boolean m_blGesture = false;
    private boolean m_blMultiTap = false;

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // The gesture detector receives every event, including those that a state branch below
        // consumes.
        m_UIGestureDetector.setTrackEvent(false);
        m_UIGestureDetector.trackTouchEvent(me);
        // Masking removes the pointer index bits, so ACTION_POINTER_DOWN matches whichever pointer
        // went down.
        int action = me.getAction() & MotionEvent.ACTION_MASK;
        int x = (int) me.getX();
        int y = (int) me.getY();
        int rawx = (int) me.getRawX();
        int rawy = (int) me.getRawY();
        long eventTime = me.getEventTime();
        int nLeftBorder = TSwipe.Options.LeftBorderWidth;
        int nRightBorder = TSwipe.Options.RightBorderWidth;
        float nWidthFactor = getWidth() - (nLeftBorder + nRightBorder);
        // map the touch from the area between the borders onto the full view width
        x -= nLeftBorder;
        if (x < 0) x = 0;
        // The compound assignment computes in float and truncates. Example: view width 1000 with
        // borders 20 and 30 gives a factor of 950, and a raw x of 500 becomes 480 * 1000 / 950 =
        // 505.
        x *= getWidth() / nWidthFactor;
        // Clamping keeps x inside the view, because scaling a touch on the right border can reach
        // or pass the full width.
        if (x >= getWidth()) x = getWidth() - 1;
        int xTouch = x - getPaddingLeft();
        int yTouch = y - getPaddingTop();
        KeyboardWindow keyboardWindow = getCurrentWindow();
        KeyboardLayout keyboardLayout = getCurrentLayout();
        // Layout-relative coordinates are used for menu, handwriting and voice rectangles. View
        // coordinates x and y are used for window buttons and for the popup and shortcut panels.
        int xLayout = x - keyboardLayout.getX();
        int yLayout = y - keyboardLayout.getY();
        int nKeyIndex = -1;
        String text = "";
        KeyboardLayout.SectionKey sectionKey = null;
        // Default interpolation step, replaced below by half the shorter side of the touched key.
        // Example: a 60 by 80 pixel key gives 30.
        m_nPointDistance = UIMetrics.WidthPer2MM;
        m_xTouch = x;
        m_yTouch = y;
        // In handwriting or voice mode no key lookup happens, so nKeyIndex stays -1 and sectionKey
        // stays null for the whole event.
        if ((!m_blHandWritingOn) && (!m_blVoiceInputOn)) {
            nKeyIndex = getKeyIndex(xTouch, yTouch);
            text = getKeyString(nKeyIndex);
            if (nKeyIndex != -1) {
                sectionKey = getKeyLayout(nKeyIndex);
                if (sectionKey.m_nWidth < sectionKey.m_nHeight) m_nPointDistance = sectionKey.m_nWidth / 2;
                else m_nPointDistance = sectionKey.m_nHeight / 2;
            }
            getMultiTouchIndice(me);
        }

        switch (action) {

            case MotionEvent.ACTION_DOWN: {
                // In window mode the four window buttons take precedence over keys. Each toggles
                // or cycles its setting and leaves the switch, so the press never reaches a key.
                if (m_TSwipe.isWindowMode()) {
                    if (keyboardWindow.opacityButtonRect.contains(x, y)) {
                        if (m_nWindowOSDState == 2) {
                            m_nWindowOSDState = 0;
                        } else {
                            m_nWindowOSDState = 2;
                        }
                        invalidateAll();
                        break;
                    } else if (keyboardWindow.resizeButtonRect.contains(x, y)) {
                        boolean resize = m_TSwipe.isKeyboardWindowResizable();
                        if (resize) {
                            m_TSwipe.setKeyboardWindowResizable(false);
                        } else {
                            m_TSwipe.setKeyboardWindowResizable(true);
                        }
                        break;
                    } else if (keyboardWindow.moveButtonRect.contains(x, y)) {
                        // Each press on the move button cycles the window move setting 0, 1, 2 and
                        // back to 0. Any other value is left unchanged.
                        switch (m_TSwipe.getKeyboardWindowMove()) {
                            case 0:
                                m_TSwipe.setKeyboardWindowMove(1);
                                break;
                            case 1:
                                m_TSwipe.setKeyboardWindowMove(2);
                                break;
                            case 2:
                                m_TSwipe.setKeyboardWindowMove(0);
                                break;
                            default:
                                break;
                        }
                        break;
                    } else if (keyboardWindow.gripRect.contains(x, y)) {
                        // A press on the grip starts a window drag. The raw start point is kept so
                        // each move can apply only the delta since the previous event.
                        m_nWindowState = 1;
                        m_LastRawTouchX = rawx;
                        m_LastRawTouchY = rawy;
                        break;
                    }
                }
                // Key and handwriting presses are handled only when no menu, wait, popup, shortcut
                // or opacity overlay is active.
                if ((m_nMenuState == 0) && (m_nWaitState == 0) && (m_nPopupKeysState == 0) && (m_nShortcutsState == 0) && (m_nWindowOSDState == 0)) {
                    if (nKeyIndex != -1) {
                        // A key with base code -100 starts a menu drag instead of a key press.
                        // Slots 0 to 3 of m_aTouchPoint are seeded with the coordinates used by
                        // the menu state machine.
                        if (sectionKey.m_nBaseCode == -100) {
                            m_nMenuState = 1;
                            m_aTouchPoint[0].x = m_nWidth;
                            m_aTouchPoint[0].y = 0;
                            m_aTouchPoint[1].x = xLayout;
                            m_aTouchPoint[1].y = yLayout;
                            m_aTouchPoint[2].x = 0;
                            m_aTouchPoint[2].y = 0;
                            m_aTouchPoint[3].x = m_nWidth / 2;
                            m_aTouchPoint[3].y = 0;
                            m_blRedrawKey = true;
                        } else {
                            // Time and key are stored before initKeyDown so that the release can
                            // measure the hold and fall back to this key for short taps.
                            m_nTouchTime = me.getEventTime();
                            m_nTouchIndex = nKeyIndex;
                            initKeyDown(me, x, y, nKeyIndex, text);
                            m_TSwipe.onPress(getKeyLayout(nKeyIndex).m_nBaseCode);
                        }
                    } else {
                        // A press strictly between the paper's top and bottom edges starts a new
                        // stroke. The first point has no direction (degree -1) and resets the
                        // count to one.
                        if ((m_blHandWritingOn) && (yLayout > m_HandWritingPaperRect.top) && (yLayout < m_HandWritingPaperRect.bottom)) {
                            m_aTouchPoint[0].x = x;
                            m_aTouchPoint[0].y = y;
                            m_aTouchPoint[0].degree = -1;
                            m_aTouchPoint[0].real = true;
                            m_aTouchPoint[0].loop = false;
                            m_aTouchPoint[0].time = eventTime;
                            m_aTouchPoint[0].text = "";
                            m_aTouchPoint[0].key = null;
                            m_nTouchCount = 1;
                        } else if (m_HandWritingScrollThumbRect.contains(xLayout, yLayout)) {
                            // The grab offset is the touch x minus the thumb's distance from the
                            // track start. Example: track left 10, thumb left 110, touch 130 gives
                            // 30, so later thumb positions are xLayout - 30.
                            m_xHandWritingScroll = xLayout - (m_HandWritingScrollThumbRect.left - m_HandWritingScrollRect.left);
                        } else {
                            m_nTouchCount = 0;
                        }
                        // onPress still receives base code 0 when no key was hit, so a press is
                        // reported for every case in this branch.
                        m_TSwipe.onPress(0);
                    }
                } else if ((m_nMenuState == 4) && (m_nWaitState == 0)) {
                    // With the menu open, pressing the close rectangle restarts the menu drag at
                    // state 1, using a quarter width in slot 3. Any other press only records its
                    // point in slot 3, which the move handler measures drift against.
                    if (m_MenuCloseRect.contains(xLayout, yLayout)) {
                        m_nMenuState = 1;
                        m_aTouchPoint[0].x = m_nWidth;
                        m_aTouchPoint[0].y = 0;
                        m_aTouchPoint[1].x = xLayout;
                        m_aTouchPoint[1].y = yLayout;
                        m_aTouchPoint[2].x = xLayout;
                        m_aTouchPoint[2].y = yLayout;
                        m_aTouchPoint[3].x = m_nWidth / 4;
                        m_aTouchPoint[3].y = 0;
                        invalidateAll();
                    } else {
                        m_aTouchPoint[3].x = xLayout;
                        m_aTouchPoint[3].y = yLayout;
                    }
                }
            }
            break;

            case MotionEvent.ACTION_UP: {
                // Releasing any finger ends the latch on an opacity slider, so the next drag may
                // pick either bar.
                keyboardWindow.focusControl = 0;
                // Ending a window drag or resize clears every key index and pending message, so no
                // key fires from the fingers that moved the window. The new window position is
                // then saved.
                if (m_nWindowState != 0) {
                    ClearMessages();
                    m_PreviewKeyPopup.dismiss();
                    m_nKeyIndexDown = -1;
                    m_nKeyIndexPopup = -1;
                    m_nKeyIndexMove = -1;
                    m_nKeyIndexRepeat = -1;
                    m_nKeyIndexGesture = -1;
                    m_nKeyIndexLast = -1;
                    for (int nPointerIndex = 0; nPointerIndex < 10; nPointerIndex++) {
                        m_anMultiKeyIndexDown[nPointerIndex] = -1;
                    }
                    m_blDrawGesture = false;
                    m_TSwipe.saveKeyboardWindowPos();
                    invalidateAll();
                    m_nWindowState = 0;
                } else if (m_nWindowOSDState == 2) {
                    // Opacity is saved once per release, and only if a slider actually moved.
                    if (keyboardWindow.opacityChanged) {
                        keyboardWindow.opacityChanged = false;
                        m_TSwipe.saveWindowOpacity(0);
                    }
                } else if (m_nMenuState == 1) {
                    // Releasing the menu drag chooses state 2 or 3 by comparing slot 0's x with
                    // the threshold in slot 3. Message 14 is reposted after 10 ms, and removing
                    // any pending copy first keeps only one in the queue.
                    if (m_aTouchPoint[0].x < m_aTouchPoint[3].x) m_nMenuState = 2;
                    else m_nMenuState = 3;
                    m_aTouchPoint[1].x = m_aTouchPoint[0].x;
                    m_aTouchPoint[1].y = m_aTouchPoint[0].y;
                    m_aTouchPoint[2].x = 0;
                    m_aTouchPoint[2].y = 0;
                    m_Handler.removeMessages(14);
                    Message msg = m_Handler.obtainMessage(14);
                    m_Handler.sendMessageDelayed(msg, 10);
                } else if ((m_nMenuState == 4) && (m_nWaitState == 0)) {
                    // In submenus 1 and 2, the link rectangle sends soft key -129 and closes the
                    // menu. The activate button posts message 18 after one second, at most once
                    // per press cycle. A tap anywhere except the About rectangle closes the
                    // submenu.
                    if ((m_nSubMenu == 1) || (m_nSubMenu == 2)) {
                        if (m_MenuURLRect.contains(xLayout, yLayout)) {
                            m_TSwipe.onSoftwareKey(-129);
                            m_nMenuState = 0;
                            m_nSubMenu = 0;
                            invalidateAll();
                        } else if (m_ButtonActivateRect.contains(xLayout, yLayout)) {
                            if (!m_blActivatePress) {
                                Message msg = m_Handler.obtainMessage(18);
                                m_Handler.sendMessageDelayed(msg, 1000);
                                m_blActivatePress = true;
                                invalidateAll();
                            }
                        } else {
                            if (!m_MenuAboutRect.contains(xLayout, yLayout)) {
                                m_nSubMenu = 0;
                                invalidateAll();
                            }
                        }
                    } else if (m_nSubMenu == 3) {
                        if (m_MenuURLRect.contains(xLayout, yLayout)) {
                            m_TSwipe.openLicenseWeb();
                            m_nMenuState = 0;
                            m_nSubMenu = 0;
                            invalidateAll();
                        } else {
                            if (!m_MenuLicenseRect.contains(xLayout, yLayout)) {
                                m_nSubMenu = 0;
                                invalidateAll();
                            }
                        }
                    } else {
                        // With no submenu open, Settings sends soft key -125 and closes the menu,
                        // while About and License toggle their submenus. Taps elsewhere are
                        // ignored.
                        if (m_MenuSettingsRect.contains(xLayout, yLayout)) {
                            m_TSwipe.onSoftwareKey(-125);
                            m_nMenuState = 0;
                            m_nSubMenu = 0;
                            invalidateAll();
                        } else if (m_MenuAboutRect.contains(xLayout, yLayout)) {
                            if ((m_nSubMenu == 1) || (m_nSubMenu == 2)) m_nSubMenu = 0;
                            else m_nSubMenu = 1;
                            invalidateAll();
                        } else if (m_MenuLicenseRect.contains(xLayout, yLayout)) {
                            if (m_nSubMenu == 3) m_nSubMenu = 0;
                            else m_nSubMenu = 3;
                            invalidateAll();
                        }
                    }
                } else if ((m_nMenuState == 0) && (m_nWaitState == 0) && (m_nWindowOSDState == 0)) {
                    // Pending handler messages from the press are cancelled first, so a delayed
                    // long-press or popup message cannot fire after the finger is up.
                    ClearMessages();
                    if (m_blHandWritingOn) {
                        // A recorded stroke is copied into the handwriting collector. Each point
                        // is shifted by the paper's scroll offset, and gaps are filled with points
                        // 1 mm apart.
                        if (m_nTouchCount > 0) {
                            // A negative stroke index means the stroke was not created, and then
                            // none of its points are added.
                            int nStrokeIndex = m_HandWriting.addStroke();
                            if (nStrokeIndex >= 0) {
                                int xpre, ypre, x2, y2, xpre2, ypre2;
                                xpre = 0;
                                ypre = 0;
                                for (int i = 0; i < m_nTouchCount; i++) {
                                    x2 = m_aTouchPoint[i].x + m_xHandWritingOffset;
                                    y2 = m_aTouchPoint[i].y;
                                    if (i != 0) {
                                        m_nPointDistance = UIMetrics.WidthPer1MM;

                                        // fill the gap to the previous point with points 1 mm apart
                                        double rDistance = Native.lineDistance(xpre, ypre, x2, y2);
                                        double offset = m_nPointDistance;
                                        // The loop runs while the running offset is below the
                                        // segment length. Example: a 10 px segment with a 3 px
                                        // step adds fill points at offsets 3, 6 and 9, then the
                                        // endpoint. The fourth argument is the offset value after
                                        // each step.
                                        while (offset < rDistance) {
                                            xpre2 = Native.pointByDistance(xpre, x2, rDistance, -offset);
                                            ypre2 = Native.pointByDistance(ypre, y2, rDistance, -offset);
                                            offset += m_nPointDistance;
                                            m_HandWriting.addPoint(xpre2, ypre2, m_aTouchPoint[i].degree, (int)offset, m_aTouchPoint[i].time);
                                        }
                                        m_HandWriting.addPoint(x2, y2, m_aTouchPoint[i].degree, (int)offset, m_aTouchPoint[i].time);
                                        xpre = x2;
                                        ypre = y2;
                                    } else {
                                        xpre = x2;
                                        ypre = y2;
                                        m_HandWriting.addPoint(x2, y2, m_aTouchPoint[i].degree, 0, m_aTouchPoint[i].time);
                                    }
                                }
                                // The composing text is refreshed only when the collector returns
                                // non-null text.
                                String strokeText = m_HandWriting.toString();
                                if (strokeText != null) {
                                    m_TSwipe.setComposingText(strokeText);
                                }
                            }
                        } else if (m_HandWritingCloseRect.contains(xLayout, yLayout)) {
                            enableHandWriting(false);
                        } else if (m_HandWritingOKRect.contains(xLayout, yLayout)) {
                            m_TSwipe.commitComposingText(true, true);
                            m_HandWriting.clearStrokes();
                            m_nHandWritingWidth = 0;
                        } else if (m_HandWritingSpaceRect.contains(xLayout, yLayout)) {
                            sendKeyCode(32);
                            m_HandWriting.clearStrokes();
                            m_nHandWritingWidth = 0;
                        } else if (m_HandWritingDeleteRect.contains(xLayout, yLayout)) {
                            // Delete removes the last stroke and republishes the remaining text,
                            // or an empty string when none is returned. When there are no strokes
                            // it sends key code 67 instead.
                            if (m_HandWriting.getStrokeCount() > 0) {
                                m_HandWriting.deleteStroke();
                                m_HandWriting.logStrokes();
                                String strokeText = m_HandWriting.toString();
                                if (strokeText != null) {
                                    m_TSwipe.setComposingText(strokeText);
                                } else {
                                    m_TSwipe.setComposingText("");
                                }
                            } else {
                                sendKeyCode(67);
                            }
                        }
                    } else {
                        // In voice mode only the close rectangle reacts, and recognition is
                        // stopped before the mode is turned off.
                        if (m_blVoiceInputOn) {
                            if (m_VoiceInputCloseRect.contains(xLayout, yLayout)) {
                                m_TSwipe.stopVoiceRecognition();
                                enableVoiceInput(false);
                            }
                        } else if (m_nPopupKeysState == 2) {
                            if (m_PopupKeysRect.contains(x, y)) {
                                // The grid cell is the row times cells per row plus the column.
                                // Example: top 100, left 0, size 50, six per row, touch (130, 220)
                                // gives row 2, column 2, cell 14.
                                int yLine = ((y - (int) m_PopupKeysRect.top) / m_nPopupKeyWidth);
                                int nKeyIndex2 = yLine * m_nPopupKeyPerLine + (x - (int) m_PopupKeysRect.left) / m_nPopupKeyWidth;
                                if (m_nKeyIndexPopup != -1) {
                                    sectionKey = getKeyLayout(m_nKeyIndexPopup);
                                    text = getPopupKeysText(sectionKey, nKeyIndex2);
                                    // Single-character popup text goes out as a key char. Longer
                                    // text is uppercased as a whole word when shifted. Empty text
                                    // sends nothing, and the panel closes either way.
                                    if (text.length() == 1) sendKeyChar(text.charAt(0));
                                    else if (text.length() > 1) {
                                        if (isShifted()) {
                                            text = Native.ucToUpperCaseWord(text);
                                        }
                                        sendKeyText(text);
                                    }
                                }
                            }
                            m_nPopupKeysState = 0;
                        } else if (m_nPopupKeysState == 1) {
                            // The release that ends the long press which opened the panel only
                            // arms it. The next release selects a cell.
                            m_nPopupKeysState = 2;
                        } else if (m_nShortcutsState == 2) {
                            if (m_ShortcutsRect.contains(x, y)) {
                                int yLine = ((y - (int) m_ShortcutsRect.top) / m_nShortcutWidth);
                                int nKeyIndex2 = yLine * m_nShortcutPerLine + (x - (int) m_ShortcutsRect.left) / m_nShortcutWidth;
                                // Type 0 maps cells 0 to 16 to option toggles and keeps the panel
                                // open for further toggles. Any other cell index closes the panel.
                                if (m_nShortcutsType == 0) {
                                    switch (nKeyIndex2) {
                                        case 0:
                                            m_TSwipe.toggleSwipe();
                                            break;
                                        case 1:
                                            m_TSwipe.toggleAutoCaps();
                                            break;
                                        case 2:
                                            m_TSwipe.toggleAutoSpace();
                                            break;
                                        case 3:
                                            m_TSwipe.toggleBaseChar();
                                            break;
                                        case 4:
                                            m_TSwipe.toggleSuggestions();
                                            break;
                                        case 5:
                                            m_TSwipe.toggleAutoSelectSuggestion();
                                            break;
                                        case 6:
                                            m_TSwipe.toggleEnterForNewline();
                                            break;
                                        case 7:
                                            m_TSwipe.toggleFastWord();
                                            break;
                                        case 8:
                                            m_TSwipe.toggleEmotion();
                                            break;
                                        case 9:
                                            m_TSwipe.toggleMathSymbol();
                                            break;
                                        case 10:
                                            m_TSwipe.toggleLandscapeFullscreen();
                                            break;
                                        case 11:
                                            m_TSwipe.togglePortraitFullscreen();
                                            break;
                                        case 12:
                                            m_TSwipe.toggleLandscapeWindow();
                                            break;
                                        case 13:
                                            m_TSwipe.togglePortraitWindow();
                                            break;
                                        case 14:
                                            m_TSwipe.toggleNullAsText();
                                            break;
                                        case 15:
                                            m_TSwipe.toggleFixThai();
                                            break;
                                        case 16:
                                            m_TSwipe.toggleWebKey();
                                            break;
                                        default:
                                            m_nShortcutsState = 0;
                                            break;
                                    }
                                } else if (m_nShortcutsType == 1) {
                                    // Type 1 checks the handwriting and voice cells first, then
                                    // treats the rest as languages offset from the first language
                                    // cell. Example: first language cell 2 and cell 4 selects
                                    // language 2 if at least three exist.
                                    if (nKeyIndex2 == m_nHandWritingShortcutIndex) {
                                        enableHandWriting(true);
                                    } else if (nKeyIndex2 == m_nVoiceInputShortcutIndex) {
                                        m_TSwipe.onSoftwareKey(-127);
                                    } else {
                                        nKeyIndex2 -= m_nLanguageShortcutIndex;
                                        if ((nKeyIndex2 >= 0) && (nKeyIndex2 < m_TSwipe.getKeyboardLanguageCount())) {
                                            m_TSwipe.onChangeLayout(-110, m_TSwipe.getKeyboardLanguage(nKeyIndex2), null);
                                        }
                                    }
                                    m_nShortcutsState = 0;
                                }
                            } else {
                                m_nShortcutsState = 0;
                            }
                        } else if (m_nShortcutsState == 1) {
                            m_nShortcutsState = 2;
                        } else {
                            // The key path runs only if no special long press happened, and a
                            // repeating key only counts when released over the same key.
                            if (!m_blLongPressSpecial) {
                                if (((m_nKeyIndexRepeat == -1) || (m_nKeyIndexRepeat == nKeyIndex))) {
                                    // m_nLongPressShift is 1 to change the word case at the
                                    // cursor and 2 to toggle caps mode.
                                    if (m_nLongPressShift == 1) {
                                        m_TSwipe.changeWordCaseAtCursor();
                                    } else if (m_nLongPressShift == 2) {
                                        m_TSwipe.toggleCapsMode();
                                    } else if (!m_blLongPress) {
                                        long touchDownTime = me.getEventTime() - m_nTouchTime;
                                        // A swipe is matched only if the finger moved into gesture
                                        // mode and was held at least SwipePreventDelay. Shorter
                                        // gestures fall through to tap handling.
                                        if (((m_blGesture) && (touchDownTime >= TSwipe.Options.SwipePreventDelay))) {
                                            boolean repeatiOnly = true;
                                            // A path made only of the letter i is composed as "i"
                                            // directly. The loop body never runs for an empty
                                            // path, so an empty path also takes this branch.
                                            for (int i = 0; i < m_PathText.length(); i++) {
                                                char theChar = m_PathText.charAt(i);
                                                if (theChar != 'i') {
                                                    repeatiOnly = false;
                                                    break;
                                                }
                                            }
                                            if (repeatiOnly) {
                                                m_TSwipe.onComposingText("i", false, false, true);
                                                m_TSwipe.showFastWord(-1, "i");
                                            } else {
                                                DatabaseManager databaseManager = m_TSwipe.getDatabaseManager();
                                                // The last character is traced from the release key
                                                // before matching, and the match runs against the
                                                // language of the current layout.
                                                m_LastChar = traceLastChar(nKeyIndex, m_nPointDistance);
                                                int nLanguage = keyboardLayout.getLanguage();
                                                databaseManager.matchWord(nLanguage, TSwipe.Options.ProxLevel, m_blProxUp, m_blProxDown, m_blProxLeft, m_blProxRight, m_LastChar, m_PathText, m_GestureText, m_ScoreText);
                                                if (databaseManager.getWordCount() > 1) {
                                                    // The top candidate is used directly only when the
                                                    // result is not marked popular, subset or nearby,
                                                    // and the first two candidates differ in both vector
                                                    // score and word score. Otherwise the full list is
                                                    // shown as suggestions.
                                                    if ((((!databaseManager.isPopular()) && (!databaseManager.isSubset())) && (!databaseManager.isNearby())) && (databaseManager.getWordVectorScore(0) != databaseManager.getWordVectorScore(1)) && (databaseManager.getWordScore(0) != databaseManager.getWordScore(1))) {
                                                        m_LastWord = databaseManager.getWord(nLanguage, 0);
                                                        showWordPreview(m_nKeyIndexMove, m_LastWord, m_xTouch, m_yTouch, 300);
                                                        m_TSwipe.onComposingText(m_LastWord, true, false, true);
                                                        m_TSwipe.showFastWord(-1, m_LastWord);
                                                        m_blAutoSpacePlus = true;
                                                    } else {
                                                        List<CharSequence> result = new ArrayList<CharSequence>();
                                                        if (result != null) {
                                                            databaseManager.getWords(nLanguage, result);
                                                            if (m_blAutoSpacePlus == true) {
                                                                m_TSwipe.sortByFastWord(result);
                                                            }
                                                            // An empty candidate list hides the suggestion popup
                                                            // instead of composing text.
                                                            if (result.size() > 0) {
                                                                m_LastWord = result.get(0).toString();
                                                                showWordPreview(m_nKeyIndexMove, m_LastWord, m_xTouch, m_yTouch, 300);
                                                                m_TSwipe.getFastWord(-1, m_LastWord);
                                                                m_TSwipe.onComposingText(m_LastWord, true, false, true);
                                                                m_TSwipe.showSwipeSuggestions(result);
                                                                m_blAutoSpacePlus = true;
                                                            } else {
                                                                m_TSwipe.hideSuggestionsPopup();
                                                            }
                                                        }
                                                    }
                                                } else if (databaseManager.getWordCount() == 1) {
                                                    m_LastWord = databaseManager.getWord(nLanguage, 0);
                                                    showWordPreview(m_nKeyIndexMove, m_LastWord, m_xTouch, m_yTouch, 300);
                                                    m_TSwipe.onComposingText(m_LastWord, true, false, true);
                                                    m_TSwipe.showFastWord(-1, m_LastWord);
                                                    m_blAutoSpacePlus = true;
                                                } else {
                                                    m_TSwipe.errorVibrate();
                                                }

                                                // After each swipe match, action 3 opens the menu in
                                                // state 2 with submenu 2 and shows wait state 5.
                                                // Action 4 turns off pro mode and shows the
                                                // expired-license notice.
                                                int nAction = Native.regGetAction();
                                                if (nAction == 3) {
                                                    m_nMenuState = 2;
                                                    m_aTouchPoint[1].x = getWidth();
                                                    m_aTouchPoint[1].y = 0;
                                                    m_aTouchPoint[2].x = 0;
                                                    m_aTouchPoint[2].y = 0;
                                                    m_nSubMenu = 2;
                                                    m_Handler.removeMessages(14);
                                                    Message msg = m_Handler.obtainMessage(14);
                                                    m_Handler.sendMessageDelayed(msg, 10);
                                                    showWait(5);
                                                } else if (nAction == 4) {
                                                    m_TSwipe.TurnOffProMode();
                                                    m_TSwipe.showLicenseExpired();
                                                }
                                            }
                                            m_TSwipe.onSwipeFinish();
                                        } else {
                                            // For a quick tap, the key from the press replaces the
                                            // key under the release point, which tolerates finger
                                            // slip during short taps.
                                            if (touchDownTime < TSwipe.Options.SwipePreventDelay) {
                                                nKeyIndex = m_nTouchIndex;
                                            }
                                            if (sectionKey != null) {
                                                // The shift key, base code -111, always sends
                                                // itself. When it follows the previous shift tap by
                                                // less than 300 ms it also toggles caps, and the
                                                // diffTime >= 0 check ignores a wall clock that went
                                                // backwards.
                                                if (sectionKey.m_nBaseCode == -111) {
                                                    m_nKeyIndexLast = nKeyIndex;
                                                    long curTimer = System.currentTimeMillis();
                                                    long diffTime = curTimer - m_nLastShiftTime;
                                                    // a second shift tap within 300 ms toggles caps lock
                                                    if ((diffTime >= 0) && (diffTime < 300)) {
                                                        m_TSwipe.toggleCapsMode();
                                                    }
                                                    sendKey(nKeyIndex);
                                                    m_nLastShiftTime = curTimer;
                                                } else {
                                                    // A multi-tap key is not sent at once. Message 16 is
                                                    // scheduled after MultiTapSpeed, and the key is held
                                                    // pending in m_nKeyIndexLast.
                                                    if (m_blMultiTap == false) {
                                                        m_nKeyIndexLast = nKeyIndex;
                                                        if (IsMultiTapKey(nKeyIndex) && (TSwipe.Options.MultiTapSpeed > 0)) {
                                                            Message msg = m_Handler.obtainMessage(16);
                                                            m_Handler.sendMessageDelayed(msg, TSwipe.Options.MultiTapSpeed);
                                                            m_blMultiTap = true;
                                                        } else {
                                                            if (nKeyIndex != -1) {
                                                                // With auto space in use, TurnOffAutoSpace set and
                                                                // the marker shown on the space key, a tap inside
                                                                // its left zone sends soft key -200. Example: key at
                                                                // x 200 with zone width 60 reacts for xLayout 200 to
                                                                // 260.
                                                                if (m_TSwipe.getUseAutoSpace() && TSwipe.Options.TurnOffAutoSpace && sectionKey.m_isAutoSpaceShown && sectionKey.m_nBaseChar == ' ') {
                                                                    if (((sectionKey.m_x <= xLayout) && (sectionKey.m_x + m_nKeyAutoSpaceWidth) >= xLayout)) {
                                                                        m_TSwipe.onSoftwareKey(-200);
                                                                    } else {
                                                                        sendKey(nKeyIndex);
                                                                    }
                                                                } else {
                                                                    sendKey(nKeyIndex);
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // A tap while a multi-tap is pending cancels message
                                                        // 16. The same key is sent with m_blLongPress
                                                        // temporarily set. A different key first sends the
                                                        // pending key, then either starts a new pending
                                                        // multi-tap or is sent directly.
                                                        if (m_blMultiTap == true) {
                                                            m_Handler.removeMessages(16);
                                                            m_blMultiTap = false;
                                                            if (m_nKeyIndexLast == nKeyIndex) {
                                                                m_blLongPress = true;
                                                                sendKey(nKeyIndex);
                                                                m_blLongPress = false;
                                                            } else {
                                                                sendKey(m_nKeyIndexLast);
                                                                m_nKeyIndexLast = nKeyIndex;
                                                                if (IsMultiTapKey(nKeyIndex) && (TSwipe.Options.MultiTapSpeed > 0)) {
                                                                    Message msg = m_Handler.obtainMessage(16);
                                                                    m_Handler.sendMessageDelayed(msg, TSwipe.Options.MultiTapSpeed);
                                                                    m_blMultiTap = true;
                                                                } else sendKey(nKeyIndex);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else if (m_nKeyIndexDown != -1) {
                                        m_nKeyIndexLast = m_nKeyIndexDown;
                                        m_Handler.removeMessages(7);
                                        sendKey(m_nKeyIndexDown);
                                    }
                                }
                            }
                        }
                    }
                    // Every release in this state clears key indices, gesture flags, the last word
                    // and the point count. Without this reset the next press would append to the
                    // old path.
                    m_nKeyIndexDown = -1;
                    m_nKeyIndexRepeat = -1;
                    m_nKeyIndexHot1 = -1;
                    m_nKeyIndexHot2 = -1;
                    m_nKeyIndexGesture = -1;
                    m_blLongPress = false;
                    m_blLongPressSpecial = false;
                    m_nLongPressShift = 0;
                    m_blGesture = false;
                    m_LastWord = null;
                    m_nTouchCount = 0;
                    m_blDrawGesture = false;
                    m_xHandWritingScroll = -1;
                    invalidateAll();
                }
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                // Pointer count and positions are read through reflection only in window mode. If
                // any reflection step fails, the exception is ignored and the move continues with
                // single-pointer handling.
                if (Build.VERSION.SDK_INT >= 5) {
                    if (m_TSwipe.isWindowMode()) {
                        try {
                            Class<?> CMotionEvent = Class.forName("android.view.MotionEvent");
                            Class[] parameterTypes = new Class[]{};
                            Method getPointerCount = CMotionEvent.getMethod("getPointerCount", parameterTypes);
                            parameterTypes = new Class[]{int.class};
                            Method getPointerId = CMotionEvent.getMethod("getPointerId", parameterTypes);
                            Method getX = CMotionEvent.getMethod("getX", parameterTypes);
                            Method getY = CMotionEvent.getMethod("getY", parameterTypes);
                            int pointerCount = ((Integer) getPointerCount.invoke(me)).intValue();
                            // A second finger cancels any swipe in progress, so two-finger moves
                            // never produce a word.
                            if (pointerCount > 1) {
                                m_blGesture = false;
                                m_LastWord = null;
                            }
                            if (pointerCount == 2) {
                                for (int pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++) {
                                    int pointerId = ((Integer) getPointerId.invoke(me, pointerIndex)).intValue();
                                    int newX = ((Float) getX.invoke(me, pointerIndex)).intValue();
                                    int newY = ((Float) getY.invoke(me, pointerIndex)).intValue();
                                    for (int i = 0; i < 2; i++) {
                                        if (m_aMultiTouchPoint[i].id == pointerId) {
                                            // A pointer idle for more than 200 ms has its baseline
                                            // moved to its last sample. Slow drifts therefore do
                                            // not add up into a resize.
                                            if ((me.getEventTime() - m_aMultiTouchPoint[i].timeMove) > 200) {
                                                m_aMultiTouchPoint[i].x = m_aMultiTouchPoint[i].xMove;
                                                m_aMultiTouchPoint[i].y = m_aMultiTouchPoint[i].yMove;
                                                m_aMultiTouchPoint[i].time = m_aMultiTouchPoint[i].timeMove;
                                            }
                                            if ((newX != m_aMultiTouchPoint[i].xMove) || (newY != m_aMultiTouchPoint[i].yMove)) {
                                                m_aMultiTouchPoint[i].xMove = newX;
                                                m_aMultiTouchPoint[i].yMove = newY;
                                                m_aMultiTouchPoint[i].timeMove = me.getEventTime();
                                            }
                                            break;
                                        }
                                    }
                                }
                                // Both pointers must have moved within the last 200 ms before
                                // their deltas are compared.
                                if (((me.getEventTime() - m_aMultiTouchPoint[0].timeMove) < 200) && ((me.getEventTime() - m_aMultiTouchPoint[1].timeMove) < 200)) {
                                    int dx0 = m_aMultiTouchPoint[0].xMove - m_aMultiTouchPoint[0].x;
                                    int dy0 = m_aMultiTouchPoint[0].yMove - m_aMultiTouchPoint[0].y;
                                    int dx1 = m_aMultiTouchPoint[1].xMove - m_aMultiTouchPoint[1].x;
                                    int dy1 = m_aMultiTouchPoint[1].yMove - m_aMultiTouchPoint[1].y;
                                    int dx0Abs = Math.abs(dx0);
                                    int dy0Abs = Math.abs(dy0);
                                    int dx1Abs = Math.abs(dx1);
                                    int dy1Abs = Math.abs(dy1);
                                    int dx0Sign = signOf(dx0);
                                    int dy0Sign = signOf(dy0);
                                    int dx1Sign = signOf(dx1);
                                    int dy1Sign = signOf(dy1);
                                    // two fingers moving apart or together resize the window
                                    if ((((dx0Sign != dx1Sign) && ((dx0Abs > 10) || (dx1Abs > 10))) || ((dy0Sign != dy1Sign) && ((dy0Abs > 10) || (dy1Abs > 10)))) && (m_TSwipe.isKeyboardWindowResizable())) {
                                        ClearMessages();
                                        m_PreviewKeyPopup.dismiss();
                                        for (int nPointerIndex = 0; nPointerIndex < 10; nPointerIndex++) {
                                            m_anMultiKeyIndexDown[nPointerIndex] = -1;
                                        }
                                        m_nKeyIndexDown = -1;
                                        m_nKeyIndexPopup = -1;
                                        m_nKeyIndexMove = -1;
                                        m_nKeyIndexRepeat = -1;
                                        m_nKeyIndexGesture = -1;
                                        m_nKeyIndexLast = -1;
                                        m_blDrawGesture = false;
                                        m_nWindowState = 2;
                                        int oldXSpan = m_aMultiTouchPoint[0].x - m_aMultiTouchPoint[1].x;
                                        oldXSpan = Math.abs(oldXSpan);
                                        int newXSpan = m_aMultiTouchPoint[0].xMove - m_aMultiTouchPoint[1].xMove;
                                        newXSpan = Math.abs(newXSpan);
                                        int oldYSpan = m_aMultiTouchPoint[0].y - m_aMultiTouchPoint[1].y;
                                        oldYSpan = Math.abs(oldYSpan);
                                        int newYSpan = m_aMultiTouchPoint[0].yMove - m_aMultiTouchPoint[1].yMove;
                                        newYSpan = Math.abs(newYSpan);
                                        // The size change is the change in finger span. Example:
                                        // an x span growing from 300 to 340 gives dx 40. The
                                        // baselines are then moved to the current samples, so each
                                        // resize step applies only the new delta.
                                        int dx = newXSpan - oldXSpan;
                                        int dy = newYSpan - oldYSpan;
                                        m_aMultiTouchPoint[0].x = m_aMultiTouchPoint[0].xMove;
                                        m_aMultiTouchPoint[0].y = m_aMultiTouchPoint[0].yMove;
                                        m_aMultiTouchPoint[0].time = m_aMultiTouchPoint[0].timeMove;
                                        m_aMultiTouchPoint[1].x = m_aMultiTouchPoint[1].xMove;
                                        m_aMultiTouchPoint[1].y = m_aMultiTouchPoint[1].yMove;
                                        m_aMultiTouchPoint[1].time = m_aMultiTouchPoint[1].timeMove;
                                        m_TSwipe.adjustKeyboardWindowSize(dx, dy);
                                        invalidateAll();
                                    }
                                }
                                // a two-finger move is handled here only
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                // The grip drag moves the window by the raw delta since the last event, then
                // stores the new raw point for the next delta.
                if (m_nWindowState == 1) {
                    m_TSwipe.offsetKeyboardWindow(rawx - m_LastRawTouchX, rawy - m_LastRawTouchY);
                    m_LastRawTouchX = rawx;
                    m_LastRawTouchY = rawy;
                } else if (m_nWindowState == 2) {
                    invalidateAll();
                } else if (m_nWindowOSDState == 2) {
                    // focusControl latches the slider first touched, 1 for keyboard and 2 for
                    // border, so a drag cannot jump bars. The value is the percentage along the
                    // bar, clamped to 0 to 100. Example: bar left 100, width 400, x 300 gives 50.
                    if (((keyboardWindow.focusControl == 0) || (keyboardWindow.focusControl == 1)) && (keyboardWindow.opacityKeyboardBoundRect.contains(x, y))) {
                        int width = keyboardWindow.opacityKeyboardBarRect.width();
                        x -= keyboardWindow.opacityKeyboardBarRect.left;
                        x = (x * 100) / width;
                        if (x < 0) x =  0;
                        else if (x > 100) x =  100;
                        TSwipe.Options.WindowKeyboardOpacity = x;
                        keyboardWindow.opacityChanged = true;
                        keyboardWindow.focusControl = 1;
                    } else if (((keyboardWindow.focusControl == 0) || (keyboardWindow.focusControl == 2)) && (keyboardWindow.opacityBorderBoundRect.contains(x, y))) {
                        int width = keyboardWindow.opacityBorderBarRect.width();
                        x -= keyboardWindow.opacityBorderBarRect.left;
                        x = (x * 100) / width;
                        if (x < 0) x =  0;
                        else if (x > 100) x =  100;
                        TSwipe.Options.WindowBorderOpacity = x;
                        keyboardWindow.opacityChanged = true;
                        keyboardWindow.focusControl = 2;
                    }
                    // Only this view is invalidated while an opacity slider moves, unlike most
                    // branches, which call invalidateAll.
                    invalidate();
                } else if ((m_nMenuState == 4) && (m_nWaitState == 0)) {
                    // With the menu open, a horizontal drift of more than 10 px from the press
                    // point restarts the menu drag at state 1.
                    if (Math.abs(xLayout - m_aTouchPoint[3].x) > 10) {
                        m_nMenuState = 1;
                        m_aTouchPoint[0].x = m_nWidth;
                        m_aTouchPoint[0].y = 0;
                        m_aTouchPoint[1].x = xLayout;
                        m_aTouchPoint[1].y = yLayout;
                        m_aTouchPoint[2].x = xLayout;
                        m_aTouchPoint[2].y = yLayout;
                        m_aTouchPoint[3].x = m_nWidth / 4;
                        m_aTouchPoint[3].y = 0;
                        invalidateAll();
                    }
                } else if (m_nMenuState == 1) {
                    m_aTouchPoint[1].x = xLayout;
                    m_aTouchPoint[1].y = yLayout;
                    invalidateAll();
                } else if ((m_nMenuState == 0) && (m_nWaitState == 0) && (m_nPopupKeysState == 0) && (m_nShortcutsState == 0) && (m_nWindowOSDState == 0) && (!m_blLongPressSpecial)) {
                    if (m_blHandWritingOn) {
                        // While drawing, each move that changes position appends a point with its
                        // direction from the previous point, up to the 1024-point limit.
                        if ((m_nTouchCount > 0) && (m_nTouchCount < 1024)) {
                            int xpre = m_aTouchPoint[m_nTouchCount - 1].x;
                            int ypre = m_aTouchPoint[m_nTouchCount - 1].y;
                            m_blDrawGesture = true;
                            if ((xpre != x) || (ypre != y)) {
                                double rDegree = Native.lineDegree(xpre, ypre, x, y);
                                if (m_nTouchCount < 1024) {
                                    m_aTouchPoint[m_nTouchCount].x = x;
                                    m_aTouchPoint[m_nTouchCount].y = y;
                                    m_aTouchPoint[m_nTouchCount].degree = rDegree;
                                    m_aTouchPoint[m_nTouchCount].real = true;
                                    m_aTouchPoint[m_nTouchCount].loop = false;
                                    m_aTouchPoint[m_nTouchCount].time = eventTime;
                                    m_aTouchPoint[m_nTouchCount].text = "";
                                    m_aTouchPoint[m_nTouchCount].key = null;
                                    m_nTouchCount++;
                                }
                            }
                            invalidateAll();
                        } else if (m_xHandWritingScroll >= 0) {
                            // The scroll offset is the thumb position as a whole percentage of the
                            // track width, scaled to the paper width. Example: grab 30, xLayout
                            // 130, track 400 gives 25 percent, and a width of 2000 gives 500.
                            m_xHandWritingOffset = (xLayout - m_xHandWritingScroll) * 100 / m_HandWritingScrollRect.width();
                            m_xHandWritingOffset = m_xHandWritingOffset * m_nHandWritingWidth / 100;
                            invalidateAll();
                        }
                    } else if (m_nKeyIndexRepeat != -1) {
                        if (m_nKeyIndexRepeat != nKeyIndex) {
                            m_Handler.removeMessages(4);
                            m_nKeyIndexRepeat = -1;
                            initKeyDown(me, x, y, nKeyIndex, text);
                        }
                    } else if (nKeyIndex != -1) {
                        // Entering a different key before any swipe starts cancels that key's
                        // pending messages. One new delayed message is then chosen by the old and
                        // new key.
                        if (((!m_blGesture) && (m_nKeyIndexDown != nKeyIndex))) {
                            m_Handler.removeMessages(5);
                            m_Handler.removeMessages(6);
                            m_Handler.removeMessages(8);
                            m_Handler.removeMessages(9);
                            m_Handler.removeMessages(10);
                            if (m_nKeyIndexDown != -1) {
                                KeyboardLayout.SectionKey sectionKeyDown = getKeyLayout(m_nKeyIndexDown);
                                // If the previous key has a control base char below space, the new
                                // key gets a full press at once. A shift key gets message 8 after
                                // 500 ms. Otherwise SecondLevelDelay, then PopupPadDelay, decides
                                // whether message 5 or 7 is scheduled.
                                if ((sectionKeyDown != null) && (sectionKeyDown.m_nBaseChar < ' ')) {
                                    initKeyDown(me, x, y, nKeyIndex, text);
                                } else if (sectionKey.m_nBaseCode == -111) {
                                    Message msg = m_Handler.obtainMessage(8, me);
                                    m_Handler.sendMessageDelayed(msg, 500);
                                } else if (TSwipe.Options.SecondLevelDelay > 0) {
                                    Message msg = m_Handler.obtainMessage(5, me);
                                    m_Handler.sendMessageDelayed(msg, TSwipe.Options.SecondLevelDelay);
                                } else if (TSwipe.Options.PopupPadDelay > 0) {
                                    Message msg = m_Handler.obtainMessage(7, me);
                                    m_Handler.sendMessageDelayed(msg, TSwipe.Options.PopupPadDelay);
                                }
                            }
                            m_nKeyIndexDown = nKeyIndex;
                            // When swipe is disabled, a slide across keys behaves as a moving tap
                            // that shows each key's preview and drops any long-press state.
                            if (!m_TSwipe.isEnableSwipe()) {
                                m_blLongPress = false;
                                m_Handler.removeMessages(7);
                                showKeyPreview(nKeyIndex, x, y, false, false, false, 300);
                            }
                            if (TSwipe.Options.DrawButtonOnKeyPress) invalidateKeyIndex(nKeyIndex);
                        }
                        // Swipe points are recorded only for printable keys (base char above 31),
                        // and only after a press has put the first point in the buffer.
                        if ((m_TSwipe.isEnableSwipe()) && (sectionKey.m_nBaseChar > 31)) {
                            if (m_nTouchCount > 0) {
                                if (m_nTouchCount < 1024) {
                                    int xpre = m_aTouchPoint[m_nTouchCount - 1].x;
                                    int ypre = m_aTouchPoint[m_nTouchCount - 1].y;
                                    boolean blLoop = false;
                                    boolean blWord = false;
                                    // Entering a new key marks the gesture as started, resets loop
                                    // detection and fills the gap from the previous point with
                                    // sampled keys.
                                    if (text.compareTo(m_GestureChar) != 0) {
                                        m_nLoopCount = 0;
                                        m_PreviewKey.setCount(0);
                                        m_PreviewKey.setPlus(false);
                                        if ((m_nKeyIndexLast != -1) || (!m_blGesture)) {
                                            m_nKeyIndexLast = -1;
                                            m_blRedrawKey = true;
                                        }
                                        m_blGesture = true;
                                        m_blLongPress = false;

                                        // add the keys passed over between the previous and the current point
                                        double rDistance = Native.lineDistance(xpre, ypre, x, y);
                                        double offset = m_nPointDistance;
                                        // Samples are taken every m_nPointDistance pixels. Each
                                        // sample that lands on a printable key adds that key's
                                        // text again, so a key crossed by several samples appears
                                        // several times. Sampled points are stored with real set
                                        // to false.
                                        while (offset < rDistance) {
                                            int xpre2 = Native.pointByDistance(xpre, x, rDistance, -offset);
                                            int ypre2 = Native.pointByDistance(ypre, y, rDistance, -offset);
                                            offset += m_nPointDistance;
                                            int nKeyIndex2 = getKeyIndex(xpre2 - getPaddingLeft(), ypre2 - getPaddingTop());
                                            if (nKeyIndex2 != -1) {
                                                String text2 = getKeyString(nKeyIndex2);
                                                KeyboardLayout.SectionKey sectionKey2 = getKeyLayout(nKeyIndex2);
                                                if (sectionKey2.m_nBaseChar > 31) {
                                                    if (m_nTouchCount < 1024) {
                                                        m_aTouchPoint[m_nTouchCount].x = xpre2;
                                                        m_aTouchPoint[m_nTouchCount].y = ypre2;
                                                        m_aTouchPoint[m_nTouchCount].degree = -1;
                                                        m_aTouchPoint[m_nTouchCount].real = false;
                                                        m_aTouchPoint[m_nTouchCount].loop = false;
                                                        m_aTouchPoint[m_nTouchCount].text = text2;
                                                        m_aTouchPoint[m_nTouchCount].key = sectionKey2;
                                                        m_nTouchCount++;
                                                        m_PathText += text2;
                                                        m_GestureText += text2;
                                                    } else break;
                                                }
                                            }
                                        }
                                        blWord = true;
                                    }
                                    double rDegree = Native.lineDegree(xpre, ypre, x, y);
                                    // A negative degree skips turn detection for this move.
                                    if (rDegree >= 0) {
                                        double rDiff = Math.abs(m_rLastDegree - rDegree);
                                        // Differences above 330 degrees are wrapped. Example: from
                                        // 350 to 10 the raw difference 340 becomes 20, which is
                                        // not counted as a turn.
                                        if (rDiff > 330) rDiff = 360 - rDiff;
                                        // A turn sharper than 30 degrees adds the current key to
                                        // the score text once. Repeated turns over the same key
                                        // count toward a loop.
                                        if ((m_nTouchCount > 1) && (rDiff > 30)) {
                                            if (m_LastScoreChar.compareTo(m_GestureChar) != 0) {
                                                m_ScoreText += m_GestureChar;
                                                m_LastScoreChar = m_GestureChar;
                                                m_nDegreeLoop = 0;
                                            } else {
                                                if (TSwipe.Options.SwipeDrawLoop) {
                                                    m_nDegreeLoop++;
                                                    // A loop is reported when the turn count reaches
                                                    // SwipeLoopSensitive, then at each later multiple of
                                                    // 7, with at most two loops per key. Example:
                                                    // sensitivity 5 reports at turns 5 and 7.
                                                    if (((m_nDegreeLoop == TSwipe.Options.SwipeLoopSensitive) || ((m_nDegreeLoop > TSwipe.Options.SwipeLoopSensitive) && ((m_nDegreeLoop % 7) == 0))) && (m_nLoopCount < 2)) {
                                                        if ((m_nKeyIndexLast != -1) || (!m_blGesture)) {
                                                            m_nKeyIndexLast = -1;
                                                            m_blRedrawKey = true;
                                                        }
                                                        m_blGesture = true;
                                                        // A detected loop commits the composing text and
                                                        // adds the key to the score text again. The first
                                                        // loop highlights the key as hot 1, the second as
                                                        // hot 2.
                                                        m_TSwipe.commitComposingText(false, false);
                                                        m_blLongPress = false;
                                                        m_ScoreText += m_GestureChar;
                                                        blLoop = true;
                                                        showKeyPreview(nKeyIndex, x, y, true, false, true, 800);
                                                        if (m_nLoopCount == 0) {
                                                            m_PreviewKey.setCount(2);
                                                            m_nKeyIndexHot1 = nKeyIndex;
                                                            m_nKeyIndexHot2 = -1;
                                                            m_blRedrawKey = true;
                                                        } else if (m_nLoopCount == 1) {
                                                            m_PreviewKey.setCount(3);
                                                            m_nKeyIndexHot1 = -1;
                                                            m_nKeyIndexHot2 = nKeyIndex;
                                                            m_blRedrawKey = true;
                                                        }
                                                        m_nLoopCount++;
                                                    }
                                                }
                                            }
                                        }
                                        m_rLastDegree = rDegree;
                                    }
                                    // The preview variant depends on whether a swipe has started
                                    // and on PreviewRange. Preview types 2 and 3 also show the
                                    // current word candidate.
                                    if (!m_blLongPress) {
                                        if ((!m_blGesture) && (TSwipe.Options.PreviewRange > 0)) {
                                            showKeyPreview(nKeyIndex, x, y, true, false, false, 300);
                                        } else {
                                            showKeyPreview(nKeyIndex, x, y, false, false, true, 300);
                                        }
                                        if ((TSwipe.Options.SwipePreviewType == 2) || (TSwipe.Options.SwipePreviewType == 3)) {
                                            showWordPreview(nKeyIndex, m_LastWord, x, y, 300);
                                        }
                                    }
                                    // Each move's real point stores the loop flag and key, and is
                                    // dropped once the buffer is full.
                                    if (m_nTouchCount < 1024) {
                                        m_aTouchPoint[m_nTouchCount].x = x;
                                        m_aTouchPoint[m_nTouchCount].y = y;
                                        m_aTouchPoint[m_nTouchCount].degree = rDegree;
                                        m_aTouchPoint[m_nTouchCount].real = true;
                                        m_aTouchPoint[m_nTouchCount].loop = blLoop;
                                        m_aTouchPoint[m_nTouchCount].text = text;
                                        m_aTouchPoint[m_nTouchCount].key = sectionKey;
                                        m_nTouchCount++;
                                    }
                                    // Only the first character of the key text is used for
                                    // direction tracking, so the key text must not be empty here.
                                    m_nCharIndexTo = Native.osGetCharIndex(text.charAt(0));
                                    if (m_nCharIndexTo != m_nCharIndexFrom) {
                                        if (m_nCharIndexFrom >= 0) {
                                            m_nDirTo = Native.osGetDirection(m_nCharIndexFrom, m_nCharIndexTo);
                                            // A direction is accepted only when positive. Possible
                                            // in-between characters are added only when both the
                                            // previous and the current direction are valid.
                                            if (m_nDirTo > 0) {
                                                if (m_nDirFrom > 0) {
                                                    String path = Native.osGetPossibleChars(m_nDirFrom, m_nDirTo, m_nCharIndexFrom);
                                                    if (path != null) {
                                                        m_GestureText += path;
                                                    }
                                                }
                                                m_nDirFrom = m_nDirTo;
                                            }
                                        }
                                        m_nCharIndexFrom = m_nCharIndexTo;
                                    }
                                    // A newly entered key adds four extra copies of its text to
                                    // the gesture text, five in total per entry, while the path
                                    // text gets one.
                                    if (blWord) {
                                        m_GestureText += text;
                                        m_GestureText += text;
                                        m_GestureText += text;
                                        m_GestureText += text;
                                    }
                                    m_PathText += text;
                                    m_GestureText += text;
                                    m_GestureChar = text;
                                    m_blDrawGesture = true;
                                    m_nKeyIndexMove = nKeyIndex;
                                    invalidateAll();
                                    // Scoring message 11 is rescheduled 500 ms ahead each time the
                                    // current key differs from the last scored key. Messages 12
                                    // and 13 are cancelled with it.
                                    if (m_LastScoreChar.compareTo(m_GestureChar) != 0) {
                                        m_Handler.removeMessages(11);
                                        m_Handler.removeMessages(12);
                                        m_Handler.removeMessages(13);
                                        Message msg = m_Handler.obtainMessage(11, me);
                                        m_Handler.sendMessageDelayed(msg, 500);
                                    }
                                    // The preview word is recalculated only when a new key was
                                    // entered during this move.
                                    if (blWord) updatePreviewWord();
                                }
                            }
                        }
                    } else if (y < 0) {
                        m_blGesture = true;
                        if (m_nTouchCount < 1024) {
                            m_aTouchPoint[m_nTouchCount].x = x;
                            m_aTouchPoint[m_nTouchCount].y = y;
                            m_aTouchPoint[m_nTouchCount].degree = 0;
                            m_aTouchPoint[m_nTouchCount].real = true;
                            m_aTouchPoint[m_nTouchCount].loop = false;
                            m_aTouchPoint[m_nTouchCount].text = "";
                            m_aTouchPoint[m_nTouchCount].key = null;
                            m_nTouchCount++;
                        }
                        if ((y < UIMetrics.getWidthPerMM(5.0f)) && (keyboardLayout.isLatin()) && (!isShifted())) {
                            setShifted(true);
                            m_nKeyIndexDown = -1;
                            m_blRedrawKey = true;
                        }
                    }
                }
            }
            break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                if ((m_nMenuState == 0) && (m_nWaitState == 0) && (m_nPopupKeysState == 0) && (m_nShortcutsState == 0) && (m_nWindowOSDState == 0)) {
                    // A second finger while one key is held and no swipe or window operation is
                    // running sends the held key at once. All of its pending messages are
                    // cancelled first.
                    if (((!m_blGesture) && (m_nKeyIndexDown != -1)) && (m_nWindowState == 0)) {
                        m_Handler.removeMessages(4);
                        m_Handler.removeMessages(5);
                        m_Handler.removeMessages(6);
                        m_Handler.removeMessages(8);
                        m_Handler.removeMessages(9);
                        m_Handler.removeMessages(10);
                        m_Handler.removeMessages(7);
                        sendKey(m_nKeyIndexDown);
                        if (Build.VERSION.SDK_INT >= 5) {
                            if (m_TSwipe.isRegistered()) {
                                try {
                                    Class<?> CMotionEvent = Class.forName("android.view.MotionEvent");
                                    Class[] parameterTypes = new Class[]{};
                                    Method getPointerCount = CMotionEvent.getMethod("getPointerCount", parameterTypes);
                                    parameterTypes = new Class[]{int.class};
                                    Method getX = CMotionEvent.getMethod("getX", parameterTypes);
                                    Method getY = CMotionEvent.getMethod("getY", parameterTypes);
                                    int pointerCount = ((Integer) getPointerCount.invoke(me)).intValue();
                                    // The new pointer's index comes from the action bits. Its
                                    // position is converted with the same border mapping as the
                                    // first pointer, and it then goes through the same menu-key or
                                    // press handling.
                                    int pointerIndex = (me.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                                    if ((pointerIndex >= 0) && (pointerIndex < pointerCount)) {
                                        x = ((Float) getX.invoke(me, pointerIndex)).intValue();
                                        y = ((Float) getY.invoke(me, pointerIndex)).intValue();
                                        x -= nLeftBorder;
                                        if (x < 0) x = 0;
                                        x *= getWidth() / nWidthFactor;
                                        if (x >= getWidth()) x = getWidth() - 1;
                                        xTouch = x - getPaddingLeft();
                                        yTouch = y - getPaddingTop();
                                        nKeyIndex = getKeyIndex(xTouch, yTouch);
                                        text = getKeyString(nKeyIndex);
                                        m_xTouch = x;
                                        m_yTouch = y;
                                        // The menu key check uses the key under the new pointer.
                                        if ((nKeyIndex != -1) && (getKeyLayout(nKeyIndex).m_nBaseCode == -100)) {
                                            m_nMenuState = 1;
                                            m_aTouchPoint[0].x = m_nWidth;
                                            m_aTouchPoint[0].y = 0;
                                            m_aTouchPoint[1].x = x;
                                            m_aTouchPoint[1].y = y;
                                            m_aTouchPoint[2].x = 0;
                                            m_aTouchPoint[2].y = 0;
                                            m_aTouchPoint[3].x = m_nWidth / 2;
                                            m_aTouchPoint[3].y = 0;
                                            m_blRedrawKey = true;
                                        } else {
                                            if (nKeyIndex != -1) {
                                                m_nTouchTime = me.getEventTime();
                                                m_nTouchIndex = nKeyIndex;
                                                initKeyDown(me, x, y, nKeyIndex, text);
                                                m_TSwipe.onPress(getKeyLayout(nKeyIndex).m_nBaseCode);
                                            } else {
                                                m_nTouchCount = 0;
                                                m_TSwipe.onPress(0);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    if (Build.VERSION.SDK_INT >= 5) {
                        if (m_TSwipe.isRegistered()) {
                            try {
                                Class<?> CMotionEvent = Class.forName("android.view.MotionEvent");
                                Class[] parameterTypes = new Class[]{};
                                Method getPointerCount = CMotionEvent.getMethod("getPointerCount", parameterTypes);
                                parameterTypes = new Class[]{int.class};
                                Method getPointerId = CMotionEvent.getMethod("getPointerId", parameterTypes);
                                Method getX = CMotionEvent.getMethod("getX", parameterTypes);
                                Method getY = CMotionEvent.getMethod("getY", parameterTypes);
                                int pointerCount = ((Integer) getPointerCount.invoke(me)).intValue();
                                // Exactly two pointers seed both resize slots, each with identical
                                // baseline and latest samples. Any other count ends a window
                                // resize and clears both ids, so the move handler matches no
                                // pointer.
                                if (pointerCount == 2) {
                                    for (int pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++) {
                                        int pointerId = ((Integer) getPointerId.invoke(me, pointerIndex)).intValue();
                                        int newX = ((Float) getX.invoke(me, pointerIndex)).intValue();
                                        int newY = ((Float) getY.invoke(me, pointerIndex)).intValue();
                                        m_aMultiTouchPoint[pointerIndex].id = pointerId;
                                        m_aMultiTouchPoint[pointerIndex].x = newX;
                                        m_aMultiTouchPoint[pointerIndex].y = newY;
                                        m_aMultiTouchPoint[pointerIndex].time = me.getEventTime();
                                        m_aMultiTouchPoint[pointerIndex].xMove = newX;
                                        m_aMultiTouchPoint[pointerIndex].yMove = newY;
                                        m_aMultiTouchPoint[pointerIndex].timeMove = me.getEventTime();
                                    }
                                } else {
                                    m_nWindowState = 0;
                                    m_aMultiTouchPoint[0].id = -1;
                                    m_aMultiTouchPoint[1].id = -1;
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                } else if (m_nMenuState == 1) {
                    m_nMenuState = 3;
                    m_aTouchPoint[1].x = m_aTouchPoint[0].x;
                    m_aTouchPoint[1].y = m_aTouchPoint[0].y;
                    m_aTouchPoint[2].x = 0;
                    m_aTouchPoint[2].y = 0;
                    m_Handler.removeMessages(14);
                    Message msg = m_Handler.obtainMessage(14);
                    m_Handler.sendMessageDelayed(msg, 10);
                }
            }
            break;

            default:
                break;
        }
        // The event is always reported as consumed, so no other handler receives touches on this
        // view.
        return true;
    }
}
