package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import com.lantarix.android.tswipepro.ui.UIMetrics;

/**
 * Key and word previews live in popup windows. Each show reschedules a hide message on m_Handler,
 * so a popup closes by itself `delay` ms after the last update.
 */
@SuppressLint("HandlerLeak")
public class KeyboardViewEx extends View
{
    private static final int MSG_HIDE_WORD_PREVIEW = 2;
    private static final int MSG_HIDE_KEY_PREVIEW = 3;

    private static final int ANIM_START = 0;
    private static final int ANIM_COMPLETED = 1;
    private static final int ANIM_STOPED = 2;

    private TSwipe m_TSwipe;
    
    private Context m_Context;

    private KeyView m_PreviewKey;
    private PopupWindow m_PreviewKeyPopup;
    private WordView m_PreviewWord;
    private PopupWindow m_PreviewWordPopup;
    private View m_PreviewKeyLayout;
    private View m_PreviewWordLayout;

    private boolean m_blProxUp;
    private boolean m_blProxDown;
    private boolean m_blProxLeft;
    private boolean m_blProxRight;
    
    private boolean m_blVoiceInputOn =false;
    private boolean m_blVoiceCommandOn = false;
    private Drawable m_VoiceInput;
    private float m_rVoiceRms = 0;

    private boolean m_blHandWritingOn = false;
    private HandWriting  m_HandWriting =  new HandWriting();

    private int m_xPopupPreview;
    private int m_yPopupPreview;
    
    private int m_nSubMenu = 0;

    private int m_nKeyIndexMove = -1;
    private int m_nPointDistance = 0;
    private String m_LastChar = "";
    private String m_LastWord = "";
    private String m_PathText = "";
    private String m_GestureText = "";
    private String m_ScoreText = "";

    private UpdatePreviewTask m_UpdatePreviewTask = null;
    private boolean m_blPreviewTaskRunning =false;
    private boolean m_blUpdatePreviewWord = false;

    private int m_xTouch = 0;
    private int m_yTouch = 0;

    private int m_blLongPressShift = 0;
    
    private float m_rAnimationProgress = 0.0f;
    private int m_nAnimationState = ANIM_START;
    
    private int m_nPreviewBaseFontSize;
    private int m_nPreviewAltFontSize;

    @SuppressWarnings("deprecation")
    private void showWordPreview(int keyIndex, String text, int x, int y, int delay)
    {
        try
        {
            EditorInfoEx editorInfoEx = m_TSwipe.getEditorInfoEx();
            if ((text == null) ||(this == null) || (text.length() <= 0) || (!TSwipe.Options.PreviewOnPassword && editorInfoEx.isPasswordClass()))
            {
                return;
            }

            // Type 2 shows the matched word in this view's own popup, and type 3 hands it to
            // TSwipe. Any other type shows no word preview.
            if (TSwipe.Options.SwipePreviewType == 2)
            {
                int delta = TSwipe.Options.SwipePreviewRange;
                PopupWindow popup = m_PreviewWordPopup;

                m_PreviewWord.setSize(TSwipe.Options.SwipePreviewWordHeight);
                m_PreviewWord.setWord(text);

                m_PreviewWordLayout.measure(MeasureSpec.makeMeasureSpec(0,
                        MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
                        MeasureSpec.UNSPECIFIED));
                int popupWidth = m_PreviewWordLayout.getMeasuredWidth();
                int popupHeight = m_PreviewWordLayout.getMeasuredHeight();
                // The popup is centred on the touch and lifted above it, e.g. x=200, width=120
                // gives left 140; y=500, height=80, delta=40 gives top 380.
                m_xPopupPreview = x - popupWidth / 2;
                m_yPopupPreview = y - m_PreviewWordLayout.getMeasuredHeight() - (delta > 0 ? delta : 30);

                // Remove the pending hide before queuing a new one, so an earlier timer cannot
                // close a preview that was just refreshed.
                m_Handler.removeMessages(MSG_HIDE_WORD_PREVIEW);
                Message msg = m_Handler.obtainMessage(MSG_HIDE_WORD_PREVIEW);
                m_Handler.sendMessageDelayed(msg, delay);

                int[] offset = new int[2];
                getLocationInWindow(offset);
                // A popup that is already showing is moved and resized rather than shown again.
                if (popup.isShowing())
                {
                    m_TSwipe.updatePreviewKey(popup, m_xPopupPreview, m_yPopupPreview, popupWidth, popupHeight);
                }
                else
                {
                    m_TSwipe.showPreviewKey(popup, m_xPopupPreview, m_yPopupPreview, popupWidth, popupHeight);
                }
            }
            else if (TSwipe.Options.SwipePreviewType == 3)
            {
                m_TSwipe.showSwipePreview(text);
            }
        }
        catch (Exception e)
        {
        }
    }

    @SuppressWarnings("deprecation")
    private void showKeyPreview(int keyIndex, int x, int y, boolean forceShow, boolean blLongPress, boolean isGesture, int delay)
    {
        try
        {
            EditorInfoEx editorInfoEx = m_TSwipe.getEditorInfoEx();
            
            // Unless forceShow is set, gesture key previews are dropped when SwipePreviewType is 2
            // or 3, because the word preview covers gestures then.
            if (!forceShow && ((this == null) || (keyIndex == -1) || (((TSwipe.Options.SwipePreviewType == 2) || (TSwipe.Options.SwipePreviewType == 3)) && isGesture) || (!TSwipe.Options.PreviewOnPassword && editorInfoEx.isPasswordClass())))
            {
                return;
            }

            int delta;
            if (isGesture)
            {
                delta = TSwipe.Options.SwipePreviewRange;
            }
            else
            {
                delta = TSwipe.Options.PreviewRange;
            }

            // A range of zero or less turns key previews off for this kind of touch.
            if (delta > 0)
            {
                PopupWindow popup = m_PreviewKeyPopup;

                KeyboardLayout layout = getCurrentLayout();
                KeyboardLayout.SectionKey key = layout.getKey(keyIndex);
                // Only keys whose base char is printable (at least a space), or whose base code is
                // -111, get a preview. Others return before the hide timer is touched.
                if (key.m_nBaseChar >= ' ' || key.m_nBaseCode == -111)
                {
                    m_PreviewKey.setSize(m_nPreviewAltFontSize, m_nPreviewBaseFontSize, layout.getAverageKeyWidth());
                    m_PreviewKey.setKey(key, layout, blLongPress, m_blLongPressShift);

                    // The caller's x and y are replaced by the key centre. With key top 300, delta
                    // 40 and height 90, y becomes 340 and the popup top is 340-90-40 = 210, so its
                    // bottom sits on the key's top edge.
                    x = key.m_x + (key.m_nWidth / 2);
                    y = key.m_y + delta;
                }
                else
                {
                    return;
                }
                m_PreviewKeyLayout.measure(MeasureSpec.makeMeasureSpec(0,
                        MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
                        MeasureSpec.UNSPECIFIED));
                int popupWidth = m_PreviewKeyLayout.getMeasuredWidth();
                int popupHeight = m_PreviewKeyLayout.getMeasuredHeight();
                m_xPopupPreview = x - popupWidth / 2;
                m_yPopupPreview = y - m_PreviewKeyLayout.getMeasuredHeight() - (delta > 0 ? delta : 30);
                
                m_Handler.removeMessages(MSG_HIDE_KEY_PREVIEW);
                Message msg = m_Handler.obtainMessage(MSG_HIDE_KEY_PREVIEW);
                m_Handler.sendMessageDelayed(msg, delay);

                int[] offset = new int[2];
                getLocationInWindow(offset);
                
                if (popup.isShowing())
                {
                    m_TSwipe.updatePreviewKey(popup, m_xPopupPreview, m_yPopupPreview, popupWidth, popupHeight);
                }
                else
                {
                    m_TSwipe.showPreviewKey(popup, m_xPopupPreview, m_yPopupPreview, popupWidth, popupHeight);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    public void setWindowResizeable(boolean resizable)
    {
        KeyboardWindow window = getCurrentWindow();
        window.resizable = resizable;
    }

    public boolean isWindowResizable()
    {
        KeyboardWindow window = getCurrentWindow();
        return window.resizable;
    }

    public void setWindowMove(int win)
    {
        KeyboardWindow window = getCurrentWindow();
        window.move = win;
    }

    public int getWindowMove()
    {
        KeyboardWindow window = getCurrentWindow();
        return window.move;
    }

    public void saveWindowPos()
    {
        KeyboardLayout layout = getCurrentLayout();

        m_TSwipe.saveWindowPos(1, layout.getX(), layout.getY(), layout.getWidth(), layout.getHeight());
    }

    /**
     * Clamps the floating keyboard to the screen. Size is fixed first, so the position checks
     * below use the final width and height. Minimums are 30 x 20 mm, both measured with the
     * horizontal mm scale. If the keyboard is too small for them, the maximum checks after them
     * win.
     */
    private void adjustWindow()
    {
        KeyboardLayout layout = getCurrentLayout();

        int nX = layout.getX();
        int nY = layout.getY();
        int nWidth = layout.getWidth();
        int nHeight = layout.getHeight();

        int nPadding = (int)UIMetrics.getWidthPerMM(0.6f);
        int nGripWidth = (int)UIMetrics.getWidthPerMM(TSwipe.Options.WindowGripWidthMM);
        int nMinX = nPadding + nGripWidth;
        int nMinY = nPadding;
        int nMaxX = nPadding + nGripWidth;
        int nMaxY = nPadding;

        if (nWidth < (int)UIMetrics.getWidthPerMM(30))
        {
            nWidth = (int)UIMetrics.getWidthPerMM(30);
        }
        if (nHeight < (int)UIMetrics.getWidthPerMM(20))
        {
            nHeight = (int)UIMetrics.getWidthPerMM(20);
        }
        // The widest window leaves padding on both sides plus the grip. With width 1080, padding
        // 10 and grip 50, the limit is 1080-10-60 = 1010.
        if (nWidth + nPadding + nMinX > TSwipe.KeyboardWidth)
        {
            nWidth = TSwipe.KeyboardWidth - nPadding - nMinX;
        }
        if (nHeight + nPadding + nMinY > TSwipe.KeyboardHeight)
        {
            nHeight = TSwipe.KeyboardHeight - nPadding - nMinY;
        }
        layout.resize(nWidth, nHeight);

        // With the grip on the left, the left edge keeps room for padding plus grip. Otherwise
        // that room is kept on the right side.
        if (TSwipe.Options.WindowGripLeft)
        {
            if (nX < nMinX)
            {
                nX = nMinX;
            }
            if (nY < nMinY)
            {
                nY = nMinY;
            }
            if (layout.getWidth() + nX + nPadding >= TSwipe.KeyboardWidth)
            {
                nX = TSwipe.KeyboardWidth - layout.getWidth() - nPadding;
            }
            if (layout.getHeight() + nY + nPadding >= TSwipe.KeyboardHeight)
            {
                nY = TSwipe.KeyboardHeight - layout.getHeight() - nPadding;
            }

        }
        else
        {
            if (nX < nMinX - nGripWidth)
            {
                nX = nMinX - nGripWidth;
            }
            if (nY < nMinY)
            {
                nY = nMinY;
            }
            if (layout.getWidth() + nX + nMaxX >= TSwipe.KeyboardWidth)
            {
                nX = TSwipe.KeyboardWidth - layout.getWidth() - nMaxX;
            }

            if (layout.getHeight() + nY + nMaxY >= TSwipe.KeyboardHeight)
            {
                nY = TSwipe.KeyboardHeight - layout.getHeight() - nMaxY;
            }
        }
        layout.move(nX, nY);
    }

    public void offsetWindow(int nOffsetX, int nOffsetY)
    {
        KeyboardWindow window = getCurrentWindow();
        KeyboardLayout layout = window.layout;

        // A move mode of 1 allows only horizontal drags, and 2 allows only vertical ones.
        if (window.move == 1)
        {
            nOffsetY = 0;
        }
        if (window.move == 2)
        {
            nOffsetX = 0;
        }

        layout.offset(nOffsetX, nOffsetY);

        // Re-clamp after every drag or resize so the window cannot leave the keyboard area.
        adjustWindow();
        invalidate();
    }

    public void adjustWindowSize(int nOffsetX, int nOffsetY)
    {
        KeyboardLayout layout = getCurrentLayout();
        layout.adjustSize(nOffsetX, nOffsetY);

        adjustWindow();
        invalidate();
    }

    public void enableWindowMode()
    {
        KeyboardLayout layout = getCurrentLayout();

        int x = m_TSwipe.loadWindowPos(1, "_x");
        int y = m_TSwipe.loadWindowPos(1, "_y");
        int w = m_TSwipe.loadWindowPos(1, "_width");
        int h = m_TSwipe.loadWindowPos(1, "_height");

        // A zero width or height means no saved position. The default is 80% of the keyboard width
        // at full height, e.g. 1080 gives 864. The adjustWindow call below then trims it for
        // padding.
        if (w == 0 || h == 0)
        {
            w = TSwipe.KeyboardWidth * 80 / 100;
            h = TSwipe.KeyboardHeight;
            x = 0;
            y = 0;
        }
        layout.move(x, y);
        layout.resize(w, h);

        adjustWindow();
        invalidateAll();
    }

    public void disableWindowMode()
    {
        KeyboardLayout layout = getCurrentLayout();
        // Leaving window mode restores the full keyboard at the origin with no padding clamp.
        layout.move(0, 0);
        layout.resize(TSwipe.KeyboardWidth, TSwipe.KeyboardHeight);

        invalidateAll();
    }

    public void startAnimation()
    {
    }

    public void stopAnimation(int nResult)
    {
        // A result of 0 marks the animation complete. Any other result marks it stopped and raises
        // progress to at least 80.
        if (nResult == 0)
        {
            m_nAnimationState = ANIM_COMPLETED;
        }
        else
        {
            if (m_rAnimationProgress < 80.0f)
            {
                m_rAnimationProgress = 80.0f;
            }
            m_nAnimationState = ANIM_STOPED;
        }
    }

    public void enableHandWriting(boolean blEnable)
    {
        m_HandWriting.clearStrokes();
        m_blHandWritingOn = blEnable;

        invalidateAll();
    }

    public void enableVoiceInput(boolean blEnable)
    {
        if (blEnable)
        {
            m_VoiceInput = m_Context.getResources().getDrawable(R.drawable.voice_input);
            // The screen is kept on only while voice input is active.
            setKeepScreenOn(true);
        }
        else
        {
            m_VoiceInput = null;
            setKeepScreenOn(false);
        }
        m_blVoiceInputOn = blEnable;
        invalidateAll();
    }
    
    public boolean isVoiceInputEnabled()
    {
        return m_blVoiceInputOn;
    }

    public void enableVoiceCommand(boolean blEnable)
    {
        // Voice commands can be turned on only when UseVoiceTouchCommand is set. Otherwise the
        // flag is forced off without a redraw.
        if (TSwipe.Options.UseVoiceTouchCommand)
        {
            m_blVoiceCommandOn = blEnable;
            invalidateAll();
        }
        else
        {
            m_blVoiceCommandOn = false;
        }
    }
    
    public boolean isVoiceCommandEnabled()
    {
        return m_blVoiceCommandOn;
    }
    
    public void setVoiceRms(float rmsdB)
    {
        m_rVoiceRms = rmsdB;
        invalidateAll();
    }

    public void onRegistered(){
        m_nSubMenu = 1;
    }

    /**
     * Background loop that runs one word match each time m_blUpdatePreviewWord is raised, then
     * clears the flag. It runs until m_blPreviewTaskRunning is cleared.
     */
    private class UpdatePreviewTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... params)
        {
            m_blPreviewTaskRunning = true;
            while (m_blPreviewTaskRunning)
            {
                if (m_blUpdatePreviewWord)
                {
                    DatabaseManager dbm = m_TSwipe.getDatabaseManager();
                    // A running match is stopped and awaited first, so the database manager never
                    // runs two matches at once.
                    if (dbm.isMatchingWord())
                    {
                        dbm.stopMatchingWord();
                        // Wait until the running match has stopped
                        while (dbm.isMatchingWord()) ;
                    }
                    KeyboardLayout layout = getCurrentLayout();
                    final int lang = layout.getLanguage();
                    
                    // The last char is traced from the current move state just before matching, so
                    // the match uses the latest key and distance.
                    m_LastChar = traceLastChar(m_nKeyIndexMove, m_nPointDistance);
                    dbm.matchWord(lang, TSwipe.Options.ProxLevel, m_blProxUp, m_blProxDown, m_blProxLeft, m_blProxRight,
                            m_LastChar, m_PathText, m_GestureText, m_ScoreText);

                    // The preview is published only when a match was found. With no words, the
                    // previous preview stays until its hide timer fires.
                    if (dbm.getWordCount() > 0)
                    {
                        m_LastWord = dbm.getWord(lang, 0);
                        publishProgress();
                    }
                    m_blUpdatePreviewWord = false;
                }
            }
            
            m_UpdatePreviewTask = null;
            
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            // Runs on the UI thread and shows the top match at the last touch point, hiding it 300
            // ms later unless refreshed.
            showWordPreview(m_nKeyIndexMove, m_LastWord, m_xTouch, m_yTouch, 300);
        }
    }
    
    class MultiTouchPoint
    {
        public int id = -1;
        public int x;
        public int y;
        public int xMove;
        public int yMove;
        public long time;
        public long timeMove;

        public MultiTouchPoint()
        {
        }
    };
    
    class TouchPoint
    {
        public int x = -1;
        public int y = -1;
        public double degree = -1.0;
        public boolean real = false;
        public boolean loop = false;
        public long time = 0;
        public String text;
        public KeyboardLayout.SectionKey key = null;

        public TouchPoint()
        {
        }
    };

    class KeyboardWindow
    {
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

        public KeyboardWindow()
        {
        }
    }
}
