/*
 * Implements a custom Android keyboard View whose timed behaviour runs through one Handler keyed
 * by integer message codes. Touch handling elsewhere posts these codes, and most handlers re-post
 * themselves to form loops: menu slides, the wait countdown, key repeat, animation ticks and
 * preview polling. Long-press levels and repeated-character swiping are chained the same way. All
 * of them read and write the view's shared fields (key indices, long-press flags, the touch-point
 * buffer and score text), so these loops only stay consistent while they run on the Handler's
 * thread.
 */
package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;
import com.lantarix.android.tswipepro.ui.UIMetrics;

/**
 * The lint suppression covers the anonymous Handler below, an inner class that keeps a reference
 * to this view for as long as its delayed messages are queued.
 */
@SuppressLint("HandlerLeak")
public class ExKeyboardView extends View 
{
	private boolean m_blAutoSpacePlus = false;
	
	private KeyView m_PreviewKey					= null;
	private PopupWindow m_PreviewKeyPopup		= null;
	private PopupWindow m_PreviewWordPopup		= null;
	
	private int m_nWidth = 0;
	private int m_nHeight = 0;

	private boolean m_blDrawAnimation = false;
	
	private boolean m_blActivatePress = false;

	private boolean m_blMultiTap = false;
	
	private int m_nMenuState = 0;
	private int m_nSubMenu = 0;
	
	private int m_xMenuMin = 0;
	private int m_xMenuMax = 0;
	
	private int m_nWaitState = 0;
	private int m_nWaitCounter = 0;
	
	// Keys state
	private int m_nKeyIndexHot1 = -1;
	private int m_nKeyIndexHot2 = -1;
	private int m_nKeyIndexDown = -1;
	private int m_nKeyIndexPopup = -1;
	private int m_nKeyIndexMove = -1;
	private int m_nKeyIndexRepeat = -1;
	private int m_nKeyIndexLast = -1;

	private int m_nPopupKeysState = 0;
	
	private boolean m_blLongPress = false;
	private boolean m_blLongPressSpecial = false;
	/**
	 * Long-press shift level, set to 0, 1 or 2 by cases 5 through 10.
	 */
	private int m_nLongPressShift = 0;

	private boolean m_blGesture = false;

	private TSwipe m_TSwipe = null;

	class TouchPoint
	{
		public int x = -1;
		public int y = -1;
		public double degree = -1;
		public boolean real = false;
		public boolean loop = false;

		public String text;
		public long time = 0;
		public KeyboardLayout.SectionKey key = null;
		
		public TouchPoint()
		{
		}
	}
	
	private String m_GestureChar = "";
	private boolean m_blRedrawKey = false;
	
	private int m_nLoopCount = 0;
	private boolean m_blDrawGesture = false;
	private int m_nTouchCount = 0;
	/**
	 * Holds up to 1024 touch-point references, all null at construction; the handler writes into
	 * m_aTouchPoint[m_nTouchCount], so that slot must already hold a TouchPoint.
	 */
	private TouchPoint[] m_aTouchPoint = new TouchPoint[1024];
	private int m_xTouch = 0;
	private int m_yTouch = 0;
	
	private String m_ScoreText = "";
	private String m_LastScoreChar = "";
	
	Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 14: // menu slide animation
					if (m_nMenuState == 2)
					{
						// Slide-in: state 2 moves touch point 1 left by 20 px every 10 ms, clamped
						// at m_xMenuMin, and then switches to state 4. Touch point 1 must hold a
						// TouchPoint before this runs.
						if (m_aTouchPoint[1].x > m_xMenuMin)
						{
							m_aTouchPoint[1].x -= 20;
							
							if (m_aTouchPoint[1].x < m_xMenuMin)
								m_aTouchPoint[1].x = m_xMenuMin;
						
							msg = Message.obtain(this, 14);
							sendMessageDelayed(msg, 10);
						}
						else
							m_nMenuState = 4;
						
						invalidateAll();
					}
					else
					if (m_nMenuState == 3)
					{
						if (m_aTouchPoint[1].x < m_xMenuMax)
						{
							// Slide-out moves by a tenth of the screen width per tick, so on a
							// 1080 px screen it moves 108 px every 10 ms. Going from 0 to 540
							// takes 5 ticks; the sixth sees x == m_xMenuMax and sets state 0.
							m_aTouchPoint[1].x += UIMetrics.ScreenWidth / 10;
							
							if (m_aTouchPoint[1].x > m_xMenuMax)
								m_aTouchPoint[1].x = m_xMenuMax;
						
							msg = Message.obtain(this, 14);
							sendMessageDelayed(msg, 10);
						}
						else
							m_nMenuState = 0;
						
						invalidateAll();
					}
					break;
				case 15: // wait countdown animation
					// Counts down once per second. With m_nWaitCounter at 3, the third message
					// brings it to 0, clears m_nWaitState and stops re-posting about 2 s after the
					// first message.
					--m_nWaitCounter;
					
					if (m_nWaitCounter <= 0)
					{
						m_nWaitState = 0;
					}
					else
					{
						msg = Message.obtain(this, 15);
						sendMessageDelayed(msg, 1000);
					}
					
					invalidateAll();
					
					break;
				case 16: // multi-tap timeout
					sendKey(m_nKeyIndexLast);
					m_blMultiTap = false;
					break;
				// After activate(false), a registered instance switches the menu to submenu 1.
				case 18: // deactivate after activate press
					m_TSwipe.activate(false);
					
					if (m_TSwipe.isRegistered())
						m_nSubMenu = 1;
					
					m_blActivatePress = false;
					invalidateAll();
					break;
				case 19: // draw animation tick
					invalidate();
					
					// The tick loop runs at 50 ms while m_blDrawAnimation is set; clearing the
					// flag stops it after one more invalidate.
					if (m_blDrawAnimation)
					{
						msg = Message.obtain(this, 19);
						sendMessageDelayed(msg, 50);
					}
					
					break;
				case 2: // hide word preview once the key is released
					// Polls every 300 ms until the key is released, or a gesture is drawn with
					// preview range 0. Exceptions from dismiss are caught and ignored.
					if ((m_nKeyIndexDown == -1) ||
						(m_blDrawGesture && (TSwipe.Options.SwipePreviewRange == 0)))
					{
						try
						{
							m_PreviewWordPopup.dismiss();
						}
						catch (Exception e)
						{
						}
					}
					else
					{
						msg = Message.obtain(this, 2);
						sendMessageDelayed(msg, 300);
					}
					break;
				case 3: // hide key preview once the key is released
					// Dismisses at once whenever the preview type is non-zero; otherwise it waits,
					// like case 2, for the release or a gesture.
					if ((TSwipe.Options.SwipePreviewType != 0) || (m_nKeyIndexDown == -1) ||
						(m_blDrawGesture && (TSwipe.Options.SwipePreviewType == 0)))
					{
						try
						{
							m_PreviewKeyPopup.dismiss();
						}
						catch (Exception e)
						{
						}
					}
					else
					{
						msg = Message.obtain(this, 3);
						sendMessageDelayed(msg, 300);
					}
					break;
				case 20: // redraw
					invalidateAll();
					break;
				case 4: // key repeat
					// Re-posts itself every 50 ms, about 20 keys per second, and stops only when
					// ClearMessages removes code 4.
					sendKey(m_nKeyIndexRepeat);
					msg = Message.obtain(this, 4);
					sendMessageDelayed(msg, 50); // 50 ms repeat
					break;
				case 5: // long press, level 1
					// Each long-press stage ignores its message once a gesture has started, so a
					// swipe that begins after the timer was posted cancels that stage.
					if (m_blGesture)
						break;
					
					m_blLongPress = true;
					m_blLongPressSpecial = false;
					m_nLongPressShift = 0;
					m_blAutoSpacePlus = false;
					m_PreviewKey.setCount(0);
					m_PreviewKey.setPlus(false);
					showKeyPreview(m_nKeyIndexDown, m_xTouch, m_yTouch, true, true, false, 300);
					m_TSwipe.keyVibrate2ndLevel();
					
					// The popup stage (code 7) is scheduled only for a positive delay; with a
					// delay of 0 or less this path never opens the popup keys.
					if (TSwipe.Options.PopupPadDelay > 0)
					{
						msg = Message.obtain(this, 7);
						sendMessageDelayed(msg, TSwipe.Options.PopupPadDelay);
					}
					break;
				case 6: // special long press, sends the key at once
					if (m_blGesture)
						break;
					
					m_blLongPress = true;
					m_blLongPressSpecial = true;
					m_nLongPressShift = 0;
					m_blAutoSpacePlus = false;
	
					m_TSwipe.keyVibrate2ndLevel();

					// Sends the key immediately and clears m_nKeyIndexDown to -1, which the
					// preview polls in cases 2 and 3 read as released.
					m_nKeyIndexLast = m_nKeyIndexDown;
					sendKey(m_nKeyIndexDown);
					m_nKeyIndexDown = -1;
					break;
				case 7: // long press, level 2: open the popup keys
					if (m_blGesture)
						break;
					
					m_blLongPress = false;
					m_blAutoSpacePlus = false;
					
					// Opens popup keys only when a key is still down and its layout has a popup.
					// The key preview is dismissed either way.
					if (m_nKeyIndexDown != -1)
					{
						if (getKeyLayout(m_nKeyIndexDown).m_Popup != null)
						{
							m_nKeyIndexPopup = m_nKeyIndexDown;
							m_nPopupKeysState = 1;
							m_blDrawGesture = false;
							invalidateAll();
						}
					}
					
					m_PreviewKeyPopup.dismiss();
					break;
				case 8: // long press with first shift level
					if (m_blGesture)
						break;
					
					m_blLongPress = false;
					m_blLongPressSpecial = false;
					m_nLongPressShift = 1;
					m_blAutoSpacePlus = false;
					m_PreviewKey.setCount(0);
					m_PreviewKey.setPlus(false);
					showKeyPreview(m_nKeyIndexDown, m_xTouch, m_yTouch, true, true, false, 300);
					m_TSwipe.keyVibrate2ndLevel();

					// Holding through shift level 1 for another 500 ms raises the level to 2
					// through case 9.
					msg = Message.obtain(this, 9);
					sendMessageDelayed(msg, 500);
					break;
				case 9: // long press with second shift level
					if (m_blGesture)
						break;
					
					m_blLongPress = false;
					m_blLongPressSpecial = false;
					m_nLongPressShift = 2;
					m_blAutoSpacePlus = false;
					m_PreviewKey.setCount(0);
					m_PreviewKey.setPlus(false);
					showKeyPreview(m_nKeyIndexDown, m_xTouch, m_yTouch, true, true, false, 300);
					m_TSwipe.keyVibrate2ndLevel();
					break;
				case 10: // reset long press state
					if (m_blGesture)
						break;
					
					m_blLongPress = false;
					m_blLongPressSpecial = false;
					m_nLongPressShift = 0;
					m_blAutoSpacePlus = false;
					break;
				case 11: // holding on a key while swiping repeats its character
				{
					// Case 11 starts a chain at 500 ms steps (11, then 12, then 13) that appends
					// the gesture character up to three times. m_nLoopCount guards cases 12 and 13
					// so each repeat happens once. A code 12 or 13 arriving with a non-matching
					// count still re-posts the next code (12 only), but adds nothing.
					m_ScoreText += m_GestureChar;
					
					m_LastScoreChar = m_GestureChar;
					
					updatePreviewWord();
					
					showKeyPreview(m_nKeyIndexMove, m_xTouch, m_yTouch, true, false, true, 800);
					m_PreviewKey.setPlus(true);
					
					// Duplicates the last touch point, marked real and loop, so the recorded path
					// keeps the repeat. This reads index m_nTouchCount - 1 and so needs at least
					// one recorded point; the 1024 bound keeps the write inside the array.
					if (m_nTouchCount < 1024)
					{
						TouchPoint pointLast = m_aTouchPoint[m_nTouchCount - 1];

						m_aTouchPoint[m_nTouchCount].x = pointLast.x;
						m_aTouchPoint[m_nTouchCount].y = pointLast.y;
						m_aTouchPoint[m_nTouchCount].degree = pointLast.degree;
						m_aTouchPoint[m_nTouchCount].real = true;
						m_aTouchPoint[m_nTouchCount].loop = true;
						m_aTouchPoint[m_nTouchCount].text = pointLast.text;
						m_aTouchPoint[m_nTouchCount].key = pointLast.key;
						
						++m_nTouchCount;
					}
					
					msg = Message.obtain(this, 12);
					sendMessageDelayed(msg, 500);
					break;
				}
				case 12: // second repetition
					if (m_nLoopCount == 0)
					{
						++m_nLoopCount;
					
						m_ScoreText += m_GestureChar;
						
						m_LastScoreChar = m_GestureChar;
						
						updatePreviewWord();
						
						showKeyPreview(m_nKeyIndexMove, m_xTouch, m_yTouch, true, false, true, 800);
						
						m_PreviewKey.setCount(2);
						
						if (m_nTouchCount < 1024)
						{
							TouchPoint pointLast = m_aTouchPoint[m_nTouchCount - 1];

							m_aTouchPoint[m_nTouchCount].x = pointLast.x;
							m_aTouchPoint[m_nTouchCount].y = pointLast.y;
							m_aTouchPoint[m_nTouchCount].degree = pointLast.degree;
							m_aTouchPoint[m_nTouchCount].real = true;
							m_aTouchPoint[m_nTouchCount].loop = true;
							m_aTouchPoint[m_nTouchCount].text = pointLast.text;
							m_aTouchPoint[m_nTouchCount].key = pointLast.key;
							
							++m_nTouchCount;
						}
						
						// The second repeat highlights the key as hot 1 and the third as hot 2,
						// each time clearing the other.
						m_nKeyIndexHot1 = m_nKeyIndexMove;
						m_nKeyIndexHot2 = -1;
						m_blRedrawKey = true;
						invalidateAll();
					}
					
					msg = Message.obtain(this, 13);
					sendMessageDelayed(msg, 500);
					break;
				case 13: // third repetition
					if (m_nLoopCount == 1)
					{
						++m_nLoopCount;
					
						m_ScoreText += m_GestureChar;
						
						m_LastScoreChar = m_GestureChar;
						
						updatePreviewWord();
						
						showKeyPreview(m_nKeyIndexMove, m_xTouch, m_yTouch, true, false, true, 300);
						
						m_PreviewKey.setCount(3);
						
						if (m_nTouchCount < 1024)
						{
							TouchPoint pointLast = m_aTouchPoint[m_nTouchCount - 1];

							m_aTouchPoint[m_nTouchCount].x = pointLast.x;
							m_aTouchPoint[m_nTouchCount].y = pointLast.y;
							m_aTouchPoint[m_nTouchCount].degree = pointLast.degree;
							m_aTouchPoint[m_nTouchCount].real = true;
							m_aTouchPoint[m_nTouchCount].loop = true;
							m_aTouchPoint[m_nTouchCount].text = pointLast.text;
							m_aTouchPoint[m_nTouchCount].key = pointLast.key;
							
							++m_nTouchCount;
						}
						
						m_nKeyIndexHot1 = -1;
						m_nKeyIndexHot2 = m_nKeyIndexMove;
						m_blRedrawKey = true;
						invalidateAll();
					}
			}
		}
	};

	/**
	 * Removes only codes 1 and 4 through 13, covering key repeat, long press and swipe repeats.
	 * The menu slide, countdown, multi-tap, deactivate, animation, redraw and preview-dismiss
	 * loops keep running.
	 */
	public void ClearMessages()
	{
		m_Handler.removeMessages(1);
		m_Handler.removeMessages(4);
		m_Handler.removeMessages(5);
		m_Handler.removeMessages(6);
		m_Handler.removeMessages(7);
		m_Handler.removeMessages(8);
		m_Handler.removeMessages(9);
		m_Handler.removeMessages(10);
		m_Handler.removeMessages(11);
		m_Handler.removeMessages(12);
		m_Handler.removeMessages(13);
	}

    /**
     * Each of the three constructors passes its arguments to View and then runs the same
     * InitKeyboardView setup.
     */
    public ExKeyboardView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        InitKeyboardView(context);
    }

    public ExKeyboardView(Context context) 
    {
        super(context);

        InitKeyboardView(context);
    }

    public ExKeyboardView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);

        InitKeyboardView(context);
    }
    
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
        // Ignores the parent's measure specs and reports the stored size. Both fields start at 0,
        // so the view measures 0 by 0 until they are assigned.
        setMeasuredDimension(m_nWidth, m_nHeight);
	}
}
