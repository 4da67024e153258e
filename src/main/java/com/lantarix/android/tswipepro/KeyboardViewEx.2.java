package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;
import com.lantarix.android.tswipepro.ui.UIMetrics;

@SuppressLint("HandlerLeak")
public class KeyboardViewEx extends View {

	// Numeric status for Menu Animation
	//	2 --> sliding left, becomes 4 when done
	//	3 --> sliding right, becomes 0 when done
	private int m_nMenuState = 0;
	
	private int m_xMenuMin = 0;
	private int m_xMenuMax = 0;
	
	// Variables for show gesture path
	private boolean m_blDrawGesture = false;
	private boolean m_blRedrawKey = false;
	private boolean m_blAutoSpacePlus = false;
	
	private boolean m_blActivatePress = false;
	
	/**
	 * One recorded gesture sample; -1 in x, y and degree means not yet set.
	 */
	class TouchPoint
	{
		public int x = -1;
		public int y = -1;
		public double degree = -1;
		public boolean real = false;
		public boolean loop = false;
		public long time = 0;
		public String text;
		public KeyboardLayout.SectionKey key = null;
	}
	
	// Numeric status of the Popup pad or Keyboard layout
	//	0 --> Keyboard layout
	//	1 --> Popup pad
	private int m_nPopupKeysState = 0;
	
	// Numeric status of the waiting label
	private int m_nWaitCounter = 0;
	private int m_nWaitState = 0;
	
	// Index for current Keyboard Key (Gesture)
	private int m_nKeyIndexHot1 = -1;
	private int m_nKeyIndexHot2 = -1;
	
	// Index for current key User Pressed, Moved and Repeat
	private int m_nKeyIndexDown = -1;
	private int m_nKeyIndexPopup = -1;
	private int m_nKeyIndexMove = -1;
	private int m_nKeyIndexRepeat = -1;
	private int m_nKeyIndexLast = -1;

	// Gesture score text
	private String m_GestureChar = "";
	private String m_ScoreText = "";
	private String m_LastScoreChar = "";
	
	private TouchPoint[] m_aTouchPoint = new TouchPoint[1024];
	private int m_nLoopCount = 0;
	private int m_nTouchCount = 0;
	
	// Width and Height of this View
	private int m_nWidth, m_nHeight;
	
	// Current Pressed X and Y pixels
	private int m_xTouch = 0;
	private int m_yTouch = 0;
	
	// Status of the User Action
	private boolean m_blLongPress = false;
	private boolean m_blLongPressSpecial = false;
	/**
	 * 0 = no shift popup, 1 = first capital stage (message 8), 2 = second stage (message 9).
	 */
	private int m_blLongPressShift = 0;
	private boolean m_blGesture = false;
	private boolean m_blMultiTap = false;
	private boolean m_blDrawAnimation = false;
	
	private TSwipe m_TSwipe;
	private PopupWindow m_PreviewKeyPopup;
	private PopupWindow m_PreviewWordPopup;
	private KeyView m_PreviewKey;
	
	Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				// Long Key Press Message: show preview, then schedule the popup pad
				if (!m_blGesture) {
					m_blLongPress = true;
					m_blLongPressSpecial = false;
					m_blLongPressShift = 0;
					m_blAutoSpacePlus = false;
					
					m_PreviewKey.setCount(0);
					m_PreviewKey.setPlus(false);
					showKeyPreview(m_nKeyIndexDown, m_xTouch, m_yTouch, true,
							true, false, 300);
					m_TSwipe.keyVibrate2ndLevel();
					
					// A PopupPadDelay of zero or less never opens the popup pad from a long press.
					if (TSwipe.Options.PopupPadDelay > 0) {
						Message msgRepeat = Message.obtain(this, 7);
						sendMessageDelayed(msgRepeat, TSwipe.Options.PopupPadDelay);
					}
				}
				break;
			case 6:
				// Special long press: send the pressed key at once
				if (!m_blGesture) {
					m_blLongPress = true;
					m_blLongPressSpecial = true;
					m_blLongPressShift = 0;
					m_blAutoSpacePlus = false;
					
					m_TSwipe.keyVibrate2ndLevel();
					// m_nKeyIndexDown is reset to -1 after sending, so a queued message 7 finds no
					// key and only dismisses the preview.
					m_nKeyIndexLast = m_nKeyIndexDown;
					sendKey(m_nKeyIndexDown);
					m_nKeyIndexDown = -1;
				}
				break;
			case 7:
				// Start Popup pad (Special Character) message
				if (!m_blGesture) {
					m_blLongPress = false;
					m_blAutoSpacePlus = false;
					if (m_nKeyIndexDown != -1
							&& getKeyLayout(m_nKeyIndexDown).m_Popup != null) {
						m_nKeyIndexPopup = m_nKeyIndexDown;
						m_nPopupKeysState = 1;
						m_blDrawGesture = false;
						invalidateAll();
					}
					m_PreviewKeyPopup.dismiss();
				}
				break;
			case 8:
				// Long Key Very Very Press Message to start capital character popup
				if (!m_blGesture) {
					m_blLongPress = false;
					m_blLongPressSpecial = false;
					m_blLongPressShift = 1;
					m_blAutoSpacePlus = false;
					
					m_PreviewKey.setCount(0);
					m_PreviewKey.setPlus(false);
					showKeyPreview(m_nKeyIndexDown, m_xTouch, m_yTouch, true,
							true, false, 300);
					m_TSwipe.keyVibrate2ndLevel();
					
					// Shift level goes 1 here, then 2 after a further 500 ms in message 9.
					Message msgRepeat = Message.obtain(this, 9);
					sendMessageDelayed(msgRepeat, 500);
				}
				break;
			case 9:
				// Start capital character popup message
				if (!m_blGesture) {
					m_blLongPress = false;
					m_blLongPressSpecial = false;
					m_blLongPressShift = 2;
					m_blAutoSpacePlus = false;
					
					m_PreviewKey.setCount(0);
					m_PreviewKey.setPlus(false);
					showKeyPreview(m_nKeyIndexDown, m_xTouch, m_yTouch, true,
							true, false, 300);
					m_TSwipe.keyVibrate2ndLevel();
				}
				break;
			case 10:
				if (!m_blGesture) {
					m_blLongPress = false;
					m_blLongPressSpecial = false;
					m_blLongPressShift = 0;
					m_blAutoSpacePlus = false;
				}
				break;
			case 3:
				// Keep the key preview while a key is held, otherwise dismiss it
				if (TSwipe.Options.SwipePreviewType == 0 && m_nKeyIndexDown != -1 && (!m_blDrawGesture || TSwipe.Options.SwipePreviewType != 0)) {
					Message msgRepeat = Message.obtain(this, 3);
					sendMessageDelayed(msgRepeat, 300);
					break;
				}
				// Dismiss the key preview popup pad
				try {
					m_PreviewKeyPopup.dismiss();
				} catch(Exception e) {
				}
				break;
			case 4:
				// Delay some time to send the first "key sending event"
				// All the next "key sending event" is repeatly called, if user press the key for a while
				sendKey(m_nKeyIndexRepeat);
				// Repeats every 50 ms with no stop of its own; only removeMessages(4), as in
				// ClearMessages, ends it.
				Message msgRepeat = Message.obtain(this, 4);
				sendMessageDelayed(msgRepeat, 50);
				break;
			case 2:
				// Keep the word preview while a key is held, otherwise dismiss it
				if (m_nKeyIndexDown != -1 && (!m_blDrawGesture || TSwipe.Options.SwipePreviewRange != 0)) {
					msgRepeat = Message.obtain(this, 2);
					sendMessageDelayed(msgRepeat, 300);
					break;
				}
				try {
					m_PreviewWordPopup.dismiss();
				} catch(Exception e) {
				}
				break;
			case 11:
				// Append the gesture character to the score and show it
				m_ScoreText += m_GestureChar;
				m_LastScoreChar = m_GestureChar;
				updatePreviewWord();
				showKeyPreview(m_nKeyIndexMove, m_xTouch,
						m_yTouch, true, false, true, 800);
				m_PreviewKey.setPlus(true);
				// Copies the newest touch point into the next slot so the repeated character has a
				// point of its own, marked real and loop; time is not copied. The check keeps the
				// write inside the 1024 slots, and the read needs at least one recorded point,
				// because m_nTouchCount - 1 must not be -1.
				if (m_nTouchCount < 1024) {
					TouchPoint touchPoint = m_aTouchPoint[m_nTouchCount - 1];
					m_aTouchPoint[m_nTouchCount].x = touchPoint.x;
					m_aTouchPoint[m_nTouchCount].y = touchPoint.y;
					m_aTouchPoint[m_nTouchCount].degree = touchPoint.degree;
					m_aTouchPoint[m_nTouchCount].real = true;
					m_aTouchPoint[m_nTouchCount].loop = true;
					m_aTouchPoint[m_nTouchCount].text = touchPoint.text;
					m_aTouchPoint[m_nTouchCount].key = touchPoint.key;
					m_nTouchCount++;
				}
				msgRepeat = Message.obtain(this, 12);
				sendMessageDelayed(msgRepeat, 500);
				break;
			case 12:
				// m_nLoopCount lets each step run only once and only in order: 11 adds the second
				// copy, 12 the third (count 2), 13 the fourth (count 3), each 500 ms apart.
				if (m_nLoopCount == 0) {
					m_nLoopCount++;
					// Append the gesture character to the score and show it
					m_ScoreText += m_GestureChar;
					m_LastScoreChar = m_GestureChar;
					updatePreviewWord();
					showKeyPreview(m_nKeyIndexMove, m_xTouch,
							m_yTouch, true, false, true, 800);
					m_PreviewKey.setCount(2);
					if (m_nTouchCount < 1024) {
						TouchPoint touchPoint = m_aTouchPoint[m_nTouchCount - 1];
						m_aTouchPoint[m_nTouchCount].x = touchPoint.x;
						m_aTouchPoint[m_nTouchCount].y = touchPoint.y;
						m_aTouchPoint[m_nTouchCount].degree = touchPoint.degree;
						m_aTouchPoint[m_nTouchCount].real = true;
						m_aTouchPoint[m_nTouchCount].loop = true;
						m_aTouchPoint[m_nTouchCount].text = touchPoint.text;
						m_aTouchPoint[m_nTouchCount].key = touchPoint.key;
						m_nTouchCount++;
					}
					m_nKeyIndexHot1 = m_nKeyIndexMove;
					m_nKeyIndexHot2 = -1;
					m_blRedrawKey = true;
					invalidateAll();
				}
				msgRepeat = Message.obtain(this, 13);
				sendMessageDelayed(msgRepeat, 500);
				break;
			case 13:
				if (m_nLoopCount == 1) {
					m_nLoopCount++;
					// Append the gesture character to the score and show it
					m_ScoreText += m_GestureChar;
					m_LastScoreChar = m_GestureChar;
					updatePreviewWord();
					showKeyPreview(m_nKeyIndexMove, m_xTouch,
							m_yTouch, true, false, true, 300);
					m_PreviewKey.setCount(3);
					if (m_nTouchCount < 1024) {
						TouchPoint touchPoint = m_aTouchPoint[m_nTouchCount - 1];
						m_aTouchPoint[m_nTouchCount].x = touchPoint.x;
						m_aTouchPoint[m_nTouchCount].y = touchPoint.y;
						m_aTouchPoint[m_nTouchCount].degree = touchPoint.degree;
						m_aTouchPoint[m_nTouchCount].real = true;
						m_aTouchPoint[m_nTouchCount].loop = true;
						m_aTouchPoint[m_nTouchCount].text = touchPoint.text;
						m_aTouchPoint[m_nTouchCount].key = touchPoint.key;
						m_nTouchCount++;
					}
					m_nKeyIndexHot1 = -1;
					m_nKeyIndexHot2 = m_nKeyIndexMove;
					m_blRedrawKey = true;
					invalidateAll();
				}
				break;
			case 14:
				if (m_nMenuState == 2) {
					// m_aTouchPoint[1].x holds the menu position while it slides.
					if (m_aTouchPoint[1].x > m_xMenuMin) {
						// Left slide moves 20 px every 10 ms and is clamped to m_xMenuMin.
						m_aTouchPoint[1].x = m_aTouchPoint[1].x - 20;
						if (m_aTouchPoint[1].x < m_xMenuMin) {
							m_aTouchPoint[1].x = m_xMenuMin;
						}
						msgRepeat = Message.obtain(this, 14);
						sendMessageDelayed(msgRepeat, 10);
					} else {
						m_nMenuState = 4;
					}
					invalidateAll();
				} else if (m_nMenuState == 3) {
					if (m_aTouchPoint[1].x < m_xMenuMax) {
						// Right slide moves a tenth of the screen width per 10 ms tick, e.g. 108
						// px on a 1080 px screen, and is clamped to m_xMenuMax.
						m_aTouchPoint[1].x = m_aTouchPoint[1].x + UIMetrics.ScreenWidth / 10;
						if (m_aTouchPoint[1].x > m_xMenuMax) {
							m_aTouchPoint[1].x = m_xMenuMax;
						}
						msgRepeat = Message.obtain(this, 14);
						sendMessageDelayed(msgRepeat, 10);
					} else {
						m_nMenuState = 0;
					}
					invalidateAll();
				}
				break;
			case 15:
				m_nWaitCounter--;
				// Counts down once per second; e.g. a counter of 3 posts two more ticks and clears
				// m_nWaitState on the third.
				if (m_nWaitCounter <= 0) {
					m_nWaitState = 0;
				} else {
					msgRepeat = Message.obtain(this, 15);
					sendMessageDelayed(msgRepeat, 1000);
				}
				invalidateAll();
				break;
			case 16:
				sendKey(m_nKeyIndexLast);
				m_blMultiTap = false;
				break;
			case 18:
				License license = m_TSwipe.getLicense();
				license.activate();
				m_blActivatePress = false;
				invalidateAll();
				break;
			case 19:
				invalidate();
				// Redraws every 50 ms for as long as m_blDrawAnimation stays true.
				if (m_blDrawAnimation) {
					msgRepeat = Message.obtain(this, 19);
					sendMessageDelayed(msgRepeat, 50);
				}
				break;
			case 20:
				invalidateAll();
				break;
			default:
				break;
			}
		}
	};
	
	public KeyboardViewEx(Context context) {
		super(context);
		InitKeyboardView(context);
	}
	
	public KeyboardViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitKeyboardView(context);
	}
	
	public KeyboardViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InitKeyboardView(context);
	}
	
	/**
	 * Cancels the long press, repeat and loop chains. Messages 2, 3, 14, 15, 16, 18, 19 and 20
	 * stay queued, so previews still dismiss themselves and the menu slide, wait countdown and
	 * animation keep going.
	 */
	public void ClearMessages() {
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
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Always reports m_nWidth by m_nHeight and ignores the parent's measure specs.
		setMeasuredDimension(m_nWidth, m_nHeight);
	}
}
