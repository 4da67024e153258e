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

@SuppressLint("HandlerLeak")
public class KeyboardViewEx extends View {
	private TSwipe					m_TSwipe;
	 
	private int						m_nTouchIndex;
	private long					m_nTouchTime;
	
	private boolean					m_blProxUp			= false;
	private boolean					m_blProxDown		= false;
	private boolean					m_blProxLeft		= false;
	private boolean					m_blProxRight		= false;
	 
	private int						m_nDegreeLoop;
	 
	private int						m_nPopupKeyPerLine;
	private int						m_nPopupKeyWidth;
	
	private int						m_nShortcutPerLine;
	private int						m_nShortcutWidth;
	
	private int						m_nHandWritingShortcutIndex	= -1;
	private int						m_nVoiceInputShortcutIndex	= -1;
	private int						m_nLanguageShortcutIndex	= -1;
	 
	private UIGestureDetector		m_UIGestureDetector= new UIGestureDetector();
	
	private boolean					m_blVoiceInputOn = false;
	private Rect					m_VoiceInputLanguageRect = new Rect();
	private Rect					m_VoiceInputCloseRect	 = new Rect();
	
	private boolean					m_blHandWritingOn = false;
	private Rect					m_HandWritingSpaceRect = new Rect();
	private Rect					m_HandWritingDeleteRect = new Rect();
	private Rect					m_HandWritingCloseRect = new Rect();
	private Rect					m_HandWritingOKRect = new Rect();
	private Rect					m_HandWritingPaperRect = new Rect();
	private Rect					m_HandWritingScrollRect = new Rect();
	private Rect					m_HandWritingScrollThumbRect = new Rect();
	private HandWriting				m_HandWriting = new HandWriting();
	private int						m_xHandWritingScroll = -1;
	private int						m_xHandWritingOffset = 0;
	private int						m_nHandWritingWidth = 0;
	 
	private boolean					m_blDrawGesture;
	private boolean					m_blRedrawKey;
	private boolean					m_blAutoSpacePlus;
	
	private KeyView					m_PreviewKey;
	private PopupWindow				m_PreviewKeyPopup;
	 
	private boolean					m_blActivatePress = false;

	private int						m_nShortcutsState;
	private int						m_nShortcutsType;
	
	private int						m_nPopupKeysState;
	
	private int						m_nWindowOSDState;

	private int						m_nWaitState;
	
	private int						m_nMenuState;
	private int						m_nSubMenu;
	
	private Rect					m_MenuCloseRect = new Rect();
	private Rect					m_MenuSettingsRect = new Rect();
	private Rect					m_MenuLicenseRect = new Rect();
	private Rect					m_MenuAboutRect = new Rect();
	private Rect					m_MenuURLRect = new Rect();
	private Rect					m_ButtonActivateRect = new Rect();
	
	private int						m_nWidth;
	
	private RectF					m_ShortcutsRect = new RectF();
	private RectF					m_PopupKeysRect = new RectF();
	
	private int						m_nKeyIndexHot1 = -1;
	private int						m_nKeyIndexHot2 = -1;
	private int[]					m_anMultiKeyIndexDown = 
									new int[10];
	private int						m_nKeyIndexDown = -1;
	private int						m_nKeyIndexPopup = -1;
	private int						m_nKeyIndexMove = -1;
	private int						m_nKeyIndexRepeat = -1;
	private int						m_nKeyIndexGesture = -1;
	private int						m_nKeyIndexLast = -1;
	private long					m_nLastShiftTime;

	private int						m_nPointDistance;
	
	private String					m_LastChar = "";
	private String					m_LastWord = "";
	private String					m_PathText = ""; 
	 

	private String					m_GestureText = ""; 
	private String					m_GestureChar = ""; 
	 

	private String					m_ScoreText = ""; 
	private String					m_LastScoreChar = ""; 
	
	private TouchPoint[]			m_aTouchPoint = 
									new TouchPoint[1024];
	private int						m_nCharIndexFrom = -1;
	private int						m_nCharIndexTo = -1;
	private int						m_nDirFrom = -1;
	private int						m_nDirTo = -1;
	private int 					m_nKeyAutoSpaceWidth;
	
	private MultiTouchPoint[]		m_aMultiTouchPoint = 
									new MultiTouchPoint[2];
	private int						m_nWindowState;
	private double					m_rLastDegree;
	private int						m_LastRawTouchX;
	private int						m_LastRawTouchY;
	private int						m_nLoopCount;
	private int						m_nTouchCount;
	
	private int						m_xTouch;
	private int						m_yTouch;
	
	private boolean					m_blLongPress;
	private boolean					m_blLongPressSpecial;
	private int						m_blLongPressShift;
	private boolean					m_blGesture;
	private boolean					m_blMultiTap;
	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		m_UIGestureDetector.setTrackEvent(false);
		m_UIGestureDetector.trackTouchEvent(me);
			
		// ACTION_MASK strips the pointer index so that ACTION_POINTER_DOWN from a second finger
		// matches its case.
		int iCtl = me.getAction() & MotionEvent.ACTION_MASK;
        int xTouch = (int)me.getX();
        int yTouch = (int)me.getY(); 
        int rxTouch = (int)me.getRawX();
        int ryTouch = (int)me.getRawY();
        long TIMESTAMP = me.getEventTime(); 
		
		int LeftBorderWidth = TSwipe.Options.LeftBorderWidth;
		int RightBorderWidth = TSwipe.Options.RightBorderWidth;
		// Scale factor that maps the area between the side borders onto the full view width. With
		// a width of 1000 and borders of 20 and 30, it is 1000/950. A raw x of 500 becomes 480 and
		// then 505.
		float nRate = (float)getWidth() / (float)(getWidth() - (LeftBorderWidth + RightBorderWidth));
		
		xTouch -= LeftBorderWidth;
		if (xTouch < 0) xTouch = 0;
		xTouch = (int)(xTouch * nRate);
		// Scaling can push x past the right edge, so it is clamped to the last pixel column.
		if (xTouch >= getWidth()) xTouch = getWidth() - 1;

		int x = xTouch - getPaddingLeft();
		int y = yTouch - getPaddingTop();
		
		KeyboardWindow window = getCurrentWindow();
		
        KeyboardLayout keyboardLayout = getCurrentLayout();
        int kx = keyboardLayout.getX();
        int ky = keyboardLayout.getY();
        int kxTouch = xTouch - kx;
        int kyTouch = yTouch - ky;
        	
        int i = -1;
        String keyText = "";
        KeyboardLayout.SectionKey keyLayout = null;
        // The sampling step defaults to 2 mm and becomes half the smaller side of the touched key.
        // An 80x120 key gives 40.
        m_nPointDistance = UIMetrics.WidthPer2MM;
        
        m_xTouch = xTouch;
        m_yTouch = yTouch;
        
        // Key lookup is skipped in handwriting and voice modes, so i stays -1 and every later
        // branch treats the touch as off-key.
        if (m_blHandWritingOn == false && m_blVoiceInputOn == false) {
	        i = getKeyIndex(x, y); 
	        keyText = getKeyString(i);
	        if (i != -1) {
	        	keyLayout = getKeyLayout(i);
	        	if (keyLayout.m_nWidth < keyLayout.m_nHeight) {
	        		m_nPointDistance = keyLayout.m_nWidth / 2;
	        	} else {
	        		m_nPointDistance = keyLayout.m_nHeight / 2;
	        	}
	        }
           	getMultiTouchIndice(me);
        }
        
        switch(iCtl)
		{
		case MotionEvent.ACTION_DOWN:
			boolean blCloseUp = true;
			
			// Window-control buttons consume the down and clear blCloseUp, so the same touch does
			// not also reach the keys.
			if (m_TSwipe.isWindowMode()) {
				if (window.opacityButtonRect.contains(xTouch, yTouch)) {
					if (m_nWindowOSDState == 2) {
						m_nWindowOSDState = 0;
					} else {
						m_nWindowOSDState = 2;
					}
					invalidateAll();
					
					blCloseUp = false;
				} else if (window.resizeButtonRect.contains(xTouch, yTouch)) {
					if (m_TSwipe.isKeyboardWindowResizable()) {
						m_TSwipe.setKeyboardWindowResizable(false);
					} else {
						m_TSwipe.setKeyboardWindowResizable(true);
					}
					
					blCloseUp = false;
				} else if (window.moveButtonRect.contains(xTouch, yTouch)) {
					// The move button cycles the window move mode 0, 1, 2, then back to 0.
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
					}
					
					blCloseUp = false;
				} else if (window.gripRect.contains(xTouch, yTouch)) {
					m_nWindowState = 1;
					m_LastRawTouchX = rxTouch;
					m_LastRawTouchY = ryTouch;
					
					blCloseUp = false;
				}
			}
			
			if (blCloseUp) {
				if (m_nMenuState == 0 && m_nWaitState == 0 && m_nPopupKeysState == 0 && m_nShortcutsState == 0 && m_nWindowOSDState == 0) {
					if (m_blVoiceInputOn) {
						if (m_VoiceInputCloseRect.contains(kxTouch, kyTouch) == false &&
							m_VoiceInputLanguageRect.contains(kxTouch, kyTouch) == false) {
							enableVoiceCommand(true);
						}
					} else if (i != -1) {
						// Base code -100 starts a menu drag. The first four m_aTouchPoint entries
						// hold menu animation state: [0] is the panel edge starting at m_nWidth,
						// [1] is the finger, and [3] is the release threshold at half width. This
						// overwrites any stroke data in them.
						if (keyLayout.m_nBaseCode == -100) {
							m_nMenuState = 1;
							m_aTouchPoint[0].x = m_nWidth;
							m_aTouchPoint[0].y = 0;
							m_aTouchPoint[1].x = kxTouch;
							m_aTouchPoint[1].y = kyTouch;
							m_aTouchPoint[2].x = 0;
							m_aTouchPoint[2].y = 0;
							m_aTouchPoint[3].x = m_nWidth / 2;
							m_aTouchPoint[3].y = 0;
							m_blRedrawKey = true;
						} else {
							m_nTouchTime = me.getEventTime();
							m_nTouchIndex = i;
							
							initKeyDown(me, xTouch, yTouch, i, keyText);
							m_TSwipe.onPress(getKeyLayout(i).m_nBaseCode);
						}
					} else {
						// A handwriting stroke starts only strictly inside the paper's vertical
						// extent.
						if (m_blHandWritingOn && kyTouch > m_HandWritingPaperRect.top && kyTouch < m_HandWritingPaperRect.bottom) {
							m_aTouchPoint[0].x = xTouch;
							m_aTouchPoint[0].y = yTouch;
							m_aTouchPoint[0].degree = -1;
							m_aTouchPoint[0].real = true;
							m_aTouchPoint[0].loop = false;
							m_aTouchPoint[0].time = TIMESTAMP;
							m_aTouchPoint[0].text = "";
							m_aTouchPoint[0].key = null;
							
							m_nTouchCount = 1;
						} else if (m_HandWritingScrollThumbRect.contains(kxTouch, kyTouch)) {
							// Stores where the thumb was grabbed relative to its track, so
							// scrolling does not jump to the finger.
							m_xHandWritingScroll = kxTouch - (m_HandWritingScrollThumbRect.left - m_HandWritingScrollRect.left);
						} else {
							m_nTouchCount = 0;
						}
						
						m_TSwipe.onPress(0);
					}
        		} else {
        			if (m_nMenuState == 4 && m_nWaitState == 0) {
        			if (m_MenuCloseRect.contains(kxTouch, kyTouch)) {
						m_nMenuState = 1;
						m_aTouchPoint[0].x = m_nWidth;
						m_aTouchPoint[0].y = 0;
						m_aTouchPoint[1].x = kxTouch;
						m_aTouchPoint[1].y = kyTouch;
						m_aTouchPoint[2].x = kxTouch;
						m_aTouchPoint[2].y = kyTouch;
						m_aTouchPoint[3].x = m_nWidth / 4;
						m_aTouchPoint[3].y = 0;
						invalidateAll();
					} else {
						// Records the down position in menu state 4, so a later move can detect a
						// horizontal drag of more than 10 px.
						m_aTouchPoint[3].x = kxTouch;
						m_aTouchPoint[3].y = kyTouch;
					}
        			}
        		}
        	}
			
			break;
			  
		case MotionEvent.ACTION_UP: 
			DatabaseManager databaseManager;
			
			window.focusControl = 0;
			
			// The end of a window drag or resize cancels all pending key state, so no key fires
			// from the same gesture.
			if (m_nWindowState != 0) {
				ClearMessages();
				m_PreviewKeyPopup.dismiss();
				m_nKeyIndexGesture = -1;
				m_nKeyIndexDown = m_nKeyIndexPopup = m_nKeyIndexMove = m_nKeyIndexRepeat = m_nKeyIndexGesture = m_nKeyIndexLast = -1;
				for (i = 0; i < 10; i++) {
					m_anMultiKeyIndexDown[i] = -1;
				}
				m_blDrawGesture = false;
				m_TSwipe.saveKeyboardWindowPos();
				invalidateAll();
				m_nWindowState = 0;
			} else if (m_nWindowOSDState == 2) {
				// Opacity is saved only when a slider actually changed during this touch.
				if (window.opacityChanged) {
					window.opacityChanged = false;
					m_TSwipe.saveWindowOpacity(0);
				}
        	} else if (m_nMenuState == 1) {
            	// On release, a panel edge left of the threshold goes to state 2, otherwise to
            	// state 3. Message 14 then drives the animation, starting after 10 ms.
            	if (m_aTouchPoint[0].x < m_aTouchPoint[3].x) m_nMenuState = 2;
            	else						   				 m_nMenuState = 3;
            	m_aTouchPoint[1].x = m_aTouchPoint[0].x;
            	m_aTouchPoint[1].y = m_aTouchPoint[0].y;
            	m_aTouchPoint[2].x = 0;
            	m_aTouchPoint[2].y = 0;
            	m_Handler.removeMessages(14);
            	Message ANIMATE = m_Handler.obtainMessage(14);
            	m_Handler.sendMessageDelayed(ANIMATE, 10);
            } else if (m_nMenuState == 4 && m_nWaitState == 0) {
                if (m_nSubMenu == 1 || m_nSubMenu == 2) {
                	if (m_MenuURLRect.contains(kxTouch, kyTouch)) {
            			m_TSwipe.onSoftwareKey(-129);
            			m_nMenuState = 0;
            			m_nSubMenu = 0;
            			invalidateAll();
            		} else if (m_ButtonActivateRect.contains(kxTouch, kyTouch)) {
            			// Activation is sent once, as message 18 after 1000 ms. The flag ignores
            			// further taps until it is cleared.
            			if (m_blActivatePress == false) {
        	        		Message ACTIVATE = m_Handler.obtainMessage(18);
        	        		m_Handler.sendMessageDelayed(ACTIVATE, 1000);
        	        		m_blActivatePress = true;
        	        		invalidateAll();
            			}
            		} else if (!m_MenuAboutRect.contains(kxTouch, kyTouch)) {
            			m_nSubMenu = 0;
            			invalidateAll();
            		}
                } else if (m_nSubMenu == 3) {
                	if (m_MenuURLRect.contains(kxTouch, kyTouch)) {
            			m_TSwipe.openLicenseWeb();
            			m_nMenuState = 0;
            			m_nSubMenu = 0;
            			invalidateAll();
            		} else if (!m_MenuLicenseRect.contains(kxTouch, kyTouch)) {
            			m_nSubMenu = 0;
            			invalidateAll();
            		}
                } else {
					if (m_MenuSettingsRect.contains(kxTouch, kyTouch)) {
						m_TSwipe.onSoftwareKey(-125);
            			m_nMenuState = 0;
            			m_nSubMenu = 0;
            			invalidateAll();
            		} else if (m_MenuAboutRect.contains(kxTouch, kyTouch)) {
            			if (m_nSubMenu == 1 || m_nSubMenu == 2) {
            				m_nSubMenu = 0;
            			} else {
            				m_nSubMenu = 1;
            			}
            			invalidateAll();
            		} else if (m_MenuLicenseRect.contains(kxTouch, kyTouch)) {
            			if (m_nSubMenu == 3) {
            				m_nSubMenu = 0;
            			} else {
            				m_nSubMenu = 3;
            			}
            			invalidateAll();
            		}
                }
            } else if (m_nMenuState == 0 && m_nWaitState == 0 && m_nWindowOSDState == 0) {
				ClearMessages();
				
				if (m_blHandWritingOn) {
					if (m_nTouchCount > 0) {
						// A negative result from addStroke drops the whole stroke.
						if (m_HandWriting.addStroke() >= 0) {
							int ix = 0;
							int iy = 0;
							for (int j = 0; j < m_nTouchCount; j++) {
								x = m_aTouchPoint[j].x + m_xHandWritingOffset;
								y = m_aTouchPoint[j].y;
								if (j == 0) {
									ix = x;
									iy = y;
									m_HandWriting.addPoint(x, y, m_aTouchPoint[j].degree, 0, m_aTouchPoint[j].time);
								} else {
									m_nPointDistance = UIMetrics.WidthPer1MM;
									double d1 = Native.lineDistance(ix, iy, x, y);
									double d2 = (double)m_nPointDistance;
									// Consecutive stroke points are filled in at 1 mm steps before
									// reaching the recognizer. Note that the distance argument is
									// the value after the step has been added.
									while (d2 < d1) {
										int xx = Native.pointByDistance(ix, x, d1, -d2);
										int yy = Native.pointByDistance(iy, y, d1, -d2);
										
										d2 += (double)m_nPointDistance;

										m_HandWriting.addPoint(xx,
															   yy,
															   m_aTouchPoint[j].degree, 
															   (int)d2,
															   m_aTouchPoint[j].time);
									}
									
									m_HandWriting.addPoint(x, y, m_aTouchPoint[j].degree, (int)d2, m_aTouchPoint[j].time);

									ix = x;
									iy = y;
								}
							}
							
							String word = m_HandWriting.toString();
							
							InputConnectionEx inputConnectionEx = m_TSwipe.getInputConnectionEx();
							// A null recognition result leaves the composing text unchanged here,
							// whereas deleting a stroke clears it.
							if (word != null) inputConnectionEx.setComposingText(word);
						}
					} else if (m_HandWritingCloseRect.contains(kxTouch, kyTouch)) {
						enableHandWriting(false);
					} else if (m_HandWritingOKRect.contains(kxTouch, kyTouch)) {
						m_TSwipe.finishComposingTextWithActions(true, true);
						m_HandWriting.clearStrokes();
						m_nHandWritingWidth = 0;
					} else if (m_HandWritingSpaceRect.contains(kxTouch, kyTouch)) {
						sendKeyCode(32);
						m_HandWriting.clearStrokes();
						m_nHandWritingWidth = 0;
					} else if (m_HandWritingDeleteRect.contains(kxTouch, kyTouch))  {
						if (m_HandWriting.getStrokeCount() > 0) {
							m_HandWriting.deleteStroke();
							m_HandWriting.logStrokes();
							String word = m_HandWriting.toString();
							
							InputConnectionEx inputConnectionEx = m_TSwipe.getInputConnectionEx();
							if (word != null) inputConnectionEx.setComposingText(word);
							else 			  inputConnectionEx.setComposingText("");
						} else {
							sendKeyCode(67);
						}
					}
				} else if (m_blVoiceInputOn) {
					if (m_VoiceInputCloseRect.contains(kxTouch, kyTouch)) {
						enableVoiceInput(false);
						
						m_TSwipe.stopVoiceRecognition();
					} else if (m_VoiceInputLanguageRect.contains(kxTouch, kyTouch)) {
						m_TSwipe.onChangeLayout(-108, 0, null);
						m_TSwipe.restartVoiceRecognition();
					}
	            } else if (m_nPopupKeysState == 2) {
	            	if (m_PopupKeysRect.contains(xTouch, yTouch)) {
	            		// Grid index equals row times keys per line plus column. With 60 px cells
	            		// and 5 per line, an offset of (130, 70) gives row 1, column 2, so index
	            		// 7. The division happens before the multiplication, so the row is
	            		// truncated.
	            		i = ((yTouch - (int)m_PopupKeysRect.top) / m_nPopupKeyWidth * m_nPopupKeyPerLine) +
	            			(xTouch - (int)m_PopupKeysRect.left) / m_nPopupKeyWidth;
	            		
	            		if (m_nKeyIndexPopup != -1) {
	            			keyLayout = getKeyLayout(m_nKeyIndexPopup);
	            			
	            			String s = getPopupKeysText(keyLayout, i);
	            					
	            			if (s.length() == 1) {
	            				int KeyChar = (int)s.charAt(0);
	            				sendKeyChar((char)KeyChar);
	            			} else if (s.length() > 1) {
	            				if (isShifted()) s = Native.ucToUpperCaseWord(s);
	            				sendKeyText(s);
	            			}
	            		}
	            	}
	            	
	            	// Any release while the popup is open closes it, whether or not a cell was
	            	// hit.
	            	m_nPopupKeysState = 0;
	            } else if (m_nPopupKeysState == 1) {
	            	// The release of the finger that opened the popup keeps it open; the next
	            	// release selects.
	            	m_nPopupKeysState = 2;
	            } else if (m_nShortcutsState == 2) {
	            	if (m_ShortcutsRect.contains(xTouch, yTouch)) {
	            		i = ((yTouch - (int)m_ShortcutsRect.top) / m_nShortcutWidth * m_nShortcutPerLine) +
	            			(xTouch - (int)m_ShortcutsRect.left) / m_nShortcutWidth;

            			// Indexes 0 to 16 toggle a setting and leave the panel open. Any other
            			// index closes it.
            			if (m_nShortcutsType == 0) {
            				switch (i) {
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
            				}
            			} else if (m_nShortcutsType == 1) {
            				if (i == m_nHandWritingShortcutIndex) {
            					enableHandWriting(true);
            				} else if (i == m_nVoiceInputShortcutIndex) {
            					m_TSwipe.onSoftwareKey(-127);
            				} else {
            					// Language entries start at m_nLanguageShortcutIndex. Indexes
            					// outside the language list are ignored, but the panel still
            					// closes.
            					i -= m_nLanguageShortcutIndex;
            					
            					if (i >= 0 &&
            						i < m_TSwipe.getKeyboardLanguageCount()) {
            						m_TSwipe.onChangeLayout(-110, m_TSwipe.getKeyboardLanguage(i), null);
            					}
            				}
            				
            				m_nShortcutsState = 0;
            			}
	            	} else {
	            		m_nShortcutsState = 0;
	            	}
	        	} else if (m_nShortcutsState == 1) {
	        		m_nShortcutsState = 2;
	            } else if (m_blLongPressSpecial == false && 
	            		   (m_nKeyIndexRepeat == -1 || m_nKeyIndexRepeat == i)) { 
	            	if (m_blLongPressShift == 1) {
	            		InputConnectionEx inputConnectionEx;
	               		inputConnectionEx = m_TSwipe.getInputConnectionEx();
	            		inputConnectionEx.changeWordCaseAtCursor();
	            	} else if (m_blLongPressShift == 2) {
						m_TSwipe.toggleCapsMode();
					} else {
	            		if (m_blLongPress == false) { 
	            			long swipeDuration = me.getEventTime() - m_nTouchTime;
	            			// A release counts as a swipe only when a gesture was seen and it
	            			// lasted at least SwipePreventDelay. Shorter gestures fall back to a
	            			// tap.
	            			if (m_blGesture && swipeDuration >= TSwipe.Options.SwipePreventDelay) {
	            				// Activate Swipe
            					boolean blNum = true;
            					// A path made only of 'i' characters is composed as "i" directly,
            					// without a dictionary match.
            					for (int j = 0; j < m_PathText.length(); j++) {
            						if (m_PathText.charAt(j) != 'i') {
            							blNum = false;
            							break;
            						}
            					}
            					
            					if (blNum) {
            						String iii = "i";
            						m_TSwipe.onComposingText(iii, false, false, true);
            						m_TSwipe.showFastWord(-1, iii);
            					} else {
            						databaseManager = m_TSwipe.getDatabaseManager();	
            						
            						m_LastChar = traceLastChar(i, m_nPointDistance);
            						
									int LayoutLang = keyboardLayout.getLanguage();
									databaseManager.matchWord(
											LayoutLang,
											TSwipe.Options.ProxLevel, 
											m_blProxUp,
											m_blProxDown,
											m_blProxLeft,
											m_blProxRight,
											m_LastChar,
											m_PathText,
											m_GestureText,
											m_ScoreText);
									
            						// The top word is committed directly only when there are
            						// several candidates, no popular, subset or nearby flag is
            						// set, and the first two words differ in both vector score and
            						// score. Otherwise the candidate list is shown.
            						if (databaseManager.getWordCount() > 1) {
		            					if (databaseManager.isPopular() == false &&
		        							databaseManager.isSubset() == false &&
		        							databaseManager.isNearby() == false &&
        									databaseManager.getWordVectorScore(0) != databaseManager.getWordVectorScore(1) &&
		        							databaseManager.getWordScore(0) != databaseManager.getWordScore(1)) {
		        							m_LastWord = databaseManager.getWord(LayoutLang, 0);
		        							
		        							showWordPreview(m_nKeyIndexMove, m_LastWord, m_xTouch, m_yTouch, 300);
		        							
		            						m_TSwipe.onComposingText(m_LastWord, true, false, true);
		            						m_TSwipe.showFastWord(-1, m_LastWord);
		                					m_blAutoSpacePlus = true;
			            				} else {
					                		List<CharSequence> listWords = new ArrayList<CharSequence>();
					                		if (listWords != null) {
					                			databaseManager.getWords(LayoutLang, listWords);
					                		
					                			// Candidates are re-sorted by fast-word order only
					                			// when the previous swipe set m_blAutoSpacePlus.
					                			if (m_blAutoSpacePlus) { 
					                				m_TSwipe.sortByFastWord(listWords);
					                			}

						                		if (listWords.size() > 0) {
						                			m_LastWord = listWords.get(0).toString();
						                			
													showWordPreview(m_nKeyIndexMove, m_LastWord, m_xTouch, m_yTouch, 300);

													m_TSwipe.getFastWord(-1, m_LastWord);
						            				
						            				m_TSwipe.onComposingText(m_LastWord, true, false, true);
						                			m_TSwipe.showSwipeSuggestions(listWords);
						                			m_blAutoSpacePlus = true;
						                		} else {
						                			m_TSwipe.hideSuggestionsPopup();
						                		}
					                		}
			            				}
		            				} else if (databaseManager.getWordCount() == 1) {
			            				m_LastWord = databaseManager.getWord(LayoutLang, 0);
			            				
										showWordPreview(m_nKeyIndexMove, m_LastWord, m_xTouch, m_yTouch, 300);
										
			            				m_TSwipe.onComposingText(m_LastWord, true, false, true);
			            				m_TSwipe.showFastWord(-1, m_LastWord);
			                			m_blAutoSpacePlus = true;
		            				} else {
		            					m_TSwipe.errorVibrate();
		            				}
	            				
									// The action code from Native.regGetAction is checked after
									// every dictionary match, whatever the match result.
									int action = Native.regGetAction();
			        				if (action == 3) {
		            					m_nMenuState = 2;
		            					m_aTouchPoint[1].x = getWidth();
		            					m_aTouchPoint[1].y = 0;
		            					m_aTouchPoint[2].x = 0;
		            					m_aTouchPoint[2].y = 0;
			            				m_nSubMenu = 2;
			            				
			            				m_Handler.removeMessages(14);
			                        	Message ANIMATE = m_Handler.obtainMessage(14);
			                        	m_Handler.sendMessageDelayed(ANIMATE, 10);
			                        	
										showWait(5);
		            				} else if (action == 4) {
		            					m_TSwipe.TurnOffProMode();
		            				}
            					}
                			
            					m_TSwipe.onSwipeFinish();
	            			} else {
	            				// A too-short swipe commits the key pressed at down, not the key
	            				// under the release point.
	            				if (swipeDuration < TSwipe.Options.SwipePreventDelay) {
	            					i = m_nTouchIndex;
	            				}
	            				
	            				if (keyLayout != null) {
	            					// Two presses of a base code -111 key within 300 ms toggle
	            					// caps mode. A negative difference, when the clock went back,
	            					// is not treated as a double press.
	            					if (keyLayout.m_nBaseCode == -111) {
	            						m_nKeyIndexLast = i;
	            						long currentTime = System.currentTimeMillis();
	            						long diffTime = currentTime - m_nLastShiftTime;
	            						if (diffTime >= 0 && diffTime < 300) {
	            							m_TSwipe.toggleCapsMode();
	            						}
	            						sendKey(i);
	            						m_nLastShiftTime = currentTime;
	            					} else if (m_blMultiTap == false) {
	            						m_nKeyIndexLast = i;
	            						// The first tap on a multi-tap key is held back and
	            						// resolved by message 16 after MultiTapSpeed ms.
	            						if (IsMultiTapKey(i) && TSwipe.Options.MultiTapSpeed > 0) {
	            							Message MULTITAP = m_Handler.obtainMessage(16);
	            							m_Handler.sendMessageDelayed(MULTITAP, TSwipe.Options.MultiTapSpeed);
	            							m_blMultiTap = true;
	            						} else if (i != -1) {
	            							// With auto-space shown, a tap within
	            							// m_nKeyAutoSpaceWidth of the space key's left edge
	            							// sends -200 instead of a space.
	            							if (m_TSwipe.getUseAutoSpace() && TSwipe.Options.TurnOffAutoSpace &&
	            								keyLayout.m_isAutoSpaceShown && keyLayout.m_nBaseChar == ' ' &&
	            								keyLayout.m_x <= kxTouch &&
	            								keyLayout.m_x + m_nKeyAutoSpaceWidth >= kxTouch) {
	            								m_TSwipe.onSoftwareKey(-200);
	            							} else {
	            								sendKey(i);
	            							}
	            						}
	            					} else {
	            						m_Handler.removeMessages(16);
	            						m_blMultiTap = false;
	            						// A second tap on the same multi-tap key is sent with
	            						// m_blLongPress briefly set. A different key first flushes
	            						// the pending one.
	            						if (m_nKeyIndexLast == i) {
	            							m_blLongPress = true;
	            							sendKey(i);
	            							m_blLongPress = false;
	            						} else {
	            							sendKey(m_nKeyIndexLast);
	            							m_nKeyIndexLast = i;
	            							if (IsMultiTapKey(i) && TSwipe.Options.MultiTapSpeed > 0) {
	            								Message MULTITAP = m_Handler.obtainMessage(16);
	            								m_Handler.sendMessageDelayed(MULTITAP, TSwipe.Options.MultiTapSpeed);
	            								m_blMultiTap = true;
	            							} else {
	            								sendKey(i);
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
	            // Per-gesture state is reset after every release in this branch. m_LastWord stays
	            // null until a swipe sets it again.
	            m_nKeyIndexDown = -1;
	            m_nKeyIndexRepeat = -1;
	            
            	m_nKeyIndexHot1 = -1;
            	m_nKeyIndexHot2 = -1;
	            
	            m_nKeyIndexGesture = -1;
	            m_blLongPress = false;
	            m_blLongPressSpecial = false;
	            m_blLongPressShift = 0;
	            m_blGesture = false;
	            
	            m_LastWord = null;
	            
	            m_nTouchCount = 0;
	            m_blDrawGesture = false;
	            
	            enableVoiceCommand(false);
	            
        		m_xHandWritingScroll = -1;

        		invalidateAll();
            }
			 
            break;
			  
		case MotionEvent.ACTION_MOVE:
			// Pointer-indexed MotionEvent methods are reached by reflection. Any failure is
			// swallowed and skips pinch handling only.
			if (Build.VERSION.SDK_INT >= 5 && m_TSwipe.isWindowMode()) {
				try {
					Class<?> CMotionEvent = Class.forName("android.view.MotionEvent");
		    		Method getPointerCount = CMotionEvent.getMethod("getPointerCount");
		    		Method getPointerId = CMotionEvent.getMethod("getPointerId", new Class[] {Integer.TYPE});
		    		Method getX = CMotionEvent.getMethod("getX", new Class[] {Integer.TYPE});
		    		Method getY = CMotionEvent.getMethod("getY", new Class[] {Integer.TYPE});
		    		
		    		int PointCount = (Integer) getPointerCount.invoke(me);
		    		if (PointCount > 1) {
		    			m_blGesture = false;
		    			m_LastWord = null;
		    		}
		    		if (PointCount == 2) {
		    			for (int index = 0; index < PointCount; index++)
		    			{
							int PointId = (Integer) getPointerId.invoke(me, index);
		 
							x = ((Float) getX.invoke(me, index)).intValue();
							y = ((Float) getY.invoke(me, index)).intValue();
							
							int MultiTouchIndex = -1;
							if (m_aMultiTouchPoint[0].id == PointId) {
								MultiTouchIndex = 0;
							} else if (m_aMultiTouchPoint[1].id == PointId) {
								MultiTouchIndex = 1;
							} else {
								continue;
							}
							
							// A pointer idle for more than 200 ms has its baseline moved to its
							// last position. Pinch deltas therefore only cover recent movement,
							// not the whole gesture.
							if (me.getEventTime() - m_aMultiTouchPoint[MultiTouchIndex].timeMove > 200) {
								m_aMultiTouchPoint[MultiTouchIndex].x = m_aMultiTouchPoint[MultiTouchIndex].xMove;
								m_aMultiTouchPoint[MultiTouchIndex].y = m_aMultiTouchPoint[MultiTouchIndex].yMove;
								m_aMultiTouchPoint[MultiTouchIndex].time = m_aMultiTouchPoint[MultiTouchIndex].timeMove;
							}
							
							if (x != m_aMultiTouchPoint[MultiTouchIndex].xMove ||
								y != m_aMultiTouchPoint[MultiTouchIndex].yMove) {
								m_aMultiTouchPoint[MultiTouchIndex].xMove = x;
								m_aMultiTouchPoint[MultiTouchIndex].yMove = y;
								m_aMultiTouchPoint[MultiTouchIndex].timeMove = me.getEventTime();
							}
		    			}
		    			
		    			if (me.getEventTime() - m_aMultiTouchPoint[0].timeMove < 200 &&
						   	me.getEventTime() - m_aMultiTouchPoint[1].timeMove < 200) {
						   	x = m_aMultiTouchPoint[0].xMove - m_aMultiTouchPoint[0].x;
							y = m_aMultiTouchPoint[0].yMove - m_aMultiTouchPoint[0].y;
			    			int x2 = m_aMultiTouchPoint[1].xMove - m_aMultiTouchPoint[1].x;
							int y2 = m_aMultiTouchPoint[1].yMove - m_aMultiTouchPoint[1].y;
							
							int absx = Math.abs(x);
							int absy = Math.abs(y);
							int absx2 = Math.abs(x2);
							int absy2 = Math.abs(y2);
							int signx = signOf(x);
							int signy = signOf(y);
							int signx2 = signOf(x2);
							int signy2 = signOf(y2);
							// Fingers moving in opposite directions on one axis, with either
							// moving more than 10 px, count as a pinch. For example, +15 and -5 on
							// x qualifies.
							if ((signx != signx2 && (absx > 10 || absx2 > 10)) ||
								(signy != signy2 && (absy > 10 || absy2 > 10))) {
								if (m_TSwipe.isKeyboardWindowResizable()) {
									ClearMessages();
									m_PreviewKeyPopup.dismiss();
									for (i = 0; i < 10; i++) {
										m_anMultiKeyIndexDown[i] = -1;
									}
									m_nKeyIndexDown = m_nKeyIndexPopup = m_nKeyIndexMove = m_nKeyIndexRepeat = m_nKeyIndexGesture = m_nKeyIndexLast = -1;
									m_blDrawGesture = false;
								
									m_nWindowState = 2;
								
									// The size change is the change in finger spread. A horizontal
									// spread going from 200 to 230 passes +30 as x.
									x = Math.abs(m_aMultiTouchPoint[0].x - m_aMultiTouchPoint[1].x);
									x2 = Math.abs(m_aMultiTouchPoint[0].xMove - m_aMultiTouchPoint[1].xMove);
									y = Math.abs(m_aMultiTouchPoint[0].y - m_aMultiTouchPoint[1].y);
									y2 = Math.abs(m_aMultiTouchPoint[0].yMove - m_aMultiTouchPoint[1].yMove);
			
									x = x2 - x;
									y = y2 - y;
									
									// Baselines are moved to the current positions so the next
									// resize step is incremental and not cumulative.
									m_aMultiTouchPoint[0].x = m_aMultiTouchPoint[0].xMove;
									m_aMultiTouchPoint[0].y = m_aMultiTouchPoint[0].yMove;
									m_aMultiTouchPoint[0].time = m_aMultiTouchPoint[0].timeMove;
									m_aMultiTouchPoint[1].x = m_aMultiTouchPoint[1].xMove;
									m_aMultiTouchPoint[1].y = m_aMultiTouchPoint[1].yMove;
									m_aMultiTouchPoint[1].time = m_aMultiTouchPoint[1].timeMove;
			
									m_TSwipe.adjustKeyboardWindowSize(x, y);
									invalidateAll();
								}
							}
						}
		    			
		    			// Exactly two pointers ends the move handling here, so a two-finger move
		    			// never reaches the drag, menu or swipe branches below. Reflection
		    			// failures fall through to the single-pointer path.
		    			break;
		    		}
				} catch (Exception e) {
				}
			}
    		
			// Raw screen coordinates are used because the view moves with the window; view-local
			// deltas would not follow the finger.
			if (m_nWindowState == 1) {
				m_TSwipe.offsetKeyboardWindow(rxTouch - m_LastRawTouchX, ryTouch - m_LastRawTouchY);
				m_LastRawTouchX = rxTouch;
				m_LastRawTouchY = ryTouch;
			} else if (m_nWindowState == 2) {
    			invalidateAll();
			} else if (m_nWindowOSDState == 2) {
				int width, value;

				// focusControl locks the move to the slider touched first until release, which
				// resets it to 0.
				if ((window.focusControl == 0 || window.focusControl == 1) &&
					window.opacityKeyboardBoundRect.contains(xTouch, yTouch)) {
					width = window.opacityKeyboardBarRect.width();
					x = xTouch - window.opacityKeyboardBarRect.left;
					// Percentage along the bar, clamped to 0 to 100. A bar 200 px wide touched 50
					// px in gives 25.
					value = x * 100 / width;
					if (value < 0) value = 0;
					else if (value > 100) value = 100;
					
					TSwipe.Options.WindowKeyboardOpacity = value;
					
					window.opacityChanged = true;
					window.focusControl = 1;
				} else if ((window.focusControl == 0 || window.focusControl == 2) &&
						   window.opacityBorderBoundRect.contains(xTouch, yTouch)) {
					width = window.opacityBorderBarRect.width();
					x = xTouch - window.opacityBorderBarRect.left;
					value = x * 100 / width;
					if (value < 0) value = 0;
					else if (value > 100) value = 100;
					
					TSwipe.Options.WindowBorderOpacity = value;
					
					window.opacityChanged = true;
					window.focusControl = 2;
				}

				invalidate();
    		} else if (m_nMenuState == 4 && m_nWaitState == 0) {
        		// A horizontal drag of more than 10 px from the down point in menu state 4 turns
        		// into a closing drag, using a threshold of a quarter width.
        		if (Math.abs(kxTouch - m_aTouchPoint[3].x) > 10) {
    				m_nMenuState = 1;
    				m_aTouchPoint[0].x = m_nWidth;
    				m_aTouchPoint[0].y = 0;
    				m_aTouchPoint[1].x = kxTouch;
    				m_aTouchPoint[1].y = kyTouch;
    				m_aTouchPoint[2].x = kxTouch;
    				m_aTouchPoint[2].y = kyTouch;
    				m_aTouchPoint[3].x = m_nWidth / 4;
    				m_aTouchPoint[3].y = 0;
    				invalidateAll();
            	}
        	} else if (m_nMenuState == 1) {
        		m_aTouchPoint[1].x = kxTouch;
        		m_aTouchPoint[1].y = kyTouch;
        		invalidateAll(); 	
        	} else if (m_nMenuState == 0 && m_nWaitState == 0 &&
        			   m_nPopupKeysState == 0 && m_nShortcutsState == 0 &&
        			   m_nWindowOSDState == 0 && m_blLongPressSpecial == false) {
        		if (m_blHandWritingOn) {
    				// Handwriting points stop being stored at 1024, and a move to the same
    				// position adds nothing.
    				if (m_nTouchCount > 0 &&
    					m_nTouchCount < 1024) {
    					int _KBD_X = m_aTouchPoint[m_nTouchCount - 1].x;
    					int _KBD_Y = m_aTouchPoint[m_nTouchCount - 1].y;
    					
    					m_blDrawGesture = true;
        				
	     				if (_KBD_X != xTouch || _KBD_Y != yTouch) {
						   double d = Native.lineDegree(_KBD_X, _KBD_Y, xTouch, yTouch);
							if (m_nTouchCount < 1024) {
								m_aTouchPoint[m_nTouchCount].x = xTouch;
								m_aTouchPoint[m_nTouchCount].y = yTouch;
								m_aTouchPoint[m_nTouchCount].degree = d;
								m_aTouchPoint[m_nTouchCount].real = true;
								m_aTouchPoint[m_nTouchCount].loop = false;
								m_aTouchPoint[m_nTouchCount].time = TIMESTAMP;
								m_aTouchPoint[m_nTouchCount].text = "";
								m_aTouchPoint[m_nTouchCount].key = null;
								
								m_nTouchCount++;
							}
		     			}
						
    					invalidateAll();
    				} else if (m_xHandWritingScroll >= 0) {
						// Thumb travel as a share of the track, times the content width. With a
						// 400 px track, 100 px of travel and a width of 2000, the offset is 500.
						// The integer division truncates at each step.
						m_xHandWritingOffset = (kxTouch - m_xHandWritingScroll) * 100 / m_HandWritingScrollRect.width() * m_nHandWritingWidth / 100;
						
						invalidateAll();
    				}
    			} else {
        			// Leaving the repeating key cancels the repeat (message 4) and starts a fresh
        			// key down on the new key.
        			if (m_nKeyIndexRepeat != -1) {
        				if (m_nKeyIndexRepeat != i) {
        					m_Handler.removeMessages(4);
        					m_nKeyIndexRepeat = -1;
        					initKeyDown(me, xTouch, yTouch, i, keyText);
        				}
        			} else if (i != -1) {
        				// Moving onto another key without swiping cancels the pending long-press
        				// timers and schedules the one that fits the new key.
        				if (m_blGesture == false && m_nKeyIndexDown != i) {
	                		m_Handler.removeMessages(5);
	                		m_Handler.removeMessages(6);
	                		m_Handler.removeMessages(8);
	                		m_Handler.removeMessages(9);
	                		m_Handler.removeMessages(10);

	                		if (m_nKeyIndexDown != -1) {
								KeyboardLayout.SectionKey keyLayout2 = getKeyLayout(m_nKeyIndexDown);
								if (keyLayout2 != null && keyLayout2.m_nBaseChar < 32) {
									initKeyDown(me, xTouch, yTouch, i, keyText);
								} else if (keyLayout.m_nBaseCode == -111) {
		        					Message LONGPRESS = m_Handler.obtainMessage(8, me);
		        					m_Handler.sendMessageDelayed(LONGPRESS, 500);
							    } else if (TSwipe.Options.SecondLevelDelay > 0) {
							        Message LONGPRESS = m_Handler.obtainMessage(5, me);
						        	m_Handler.sendMessageDelayed(LONGPRESS, TSwipe.Options.SecondLevelDelay);
							    } else if (TSwipe.Options.PopupPadDelay > 0){
							    	Message ACTIVATE = m_Handler.obtainMessage(7, me);
							    	m_Handler.sendMessageDelayed(ACTIVATE, TSwipe.Options.PopupPadDelay);
							    }
	                		}
	        				
	        				m_nKeyIndexDown = i;
		        			if (m_TSwipe.isEnableSwipe() == false) {
				    			m_blLongPress = false;
				    			m_Handler.removeMessages(7);
			    				showKeyPreview(i, xTouch, yTouch, false, false, false, 300);
				    		}
	                		if (TSwipe.Options.DrawButtonOnKeyPress) invalidateKeyIndex(i);
        				}
		        		 
	        			// Swipe tracking runs only over keys whose base char is printable (above
	        			// 31).
	        			if (m_TSwipe.isEnableSwipe() && keyLayout.m_nBaseChar > 31) {
        					if (m_nTouchCount > 0 &&
        						m_nTouchCount < 1024) {
        						int _KBD_X = m_aTouchPoint[m_nTouchCount - 1].x;
            					int _KBD_Y = m_aTouchPoint[m_nTouchCount - 1].y;
            					boolean loop = false;
            					
					 			boolean reg = false;
            					// Entering a different key fills the jump from the last stored
            					// point with synthetic points spaced m_nPointDistance apart. Each
            					// landed-on printable key is appended to the path and gesture
            					// text.
            					if (keyText.compareTo(m_GestureChar) != 0) {
            						
				         			m_nLoopCount = 0;
				         			m_PreviewKey.setCount(0);
				         			m_PreviewKey.setPlus(false);
				         			
				         			if (m_nKeyIndexLast != -1 || m_blGesture == false) {
				         				m_nKeyIndexLast = -1;
				         				m_blRedrawKey = true;
				         			}
			                		m_blGesture = true;
                    				m_blLongPress = false;
                    				
	                    			double d1 = Native.lineDistance(_KBD_X, _KBD_Y, xTouch, yTouch);
	                    			double d2 = (double)m_nPointDistance;
	                    			while (d2 < d1) {
	                    				int xx = Native.pointByDistance(_KBD_X, xTouch, d1, -d2);
	                    				int yy = Native.pointByDistance(_KBD_Y, yTouch, d1, -d2);
                        				
	                    				// d2 is advanced before the continue statements below, so
	                    				// skipped points cannot stall the loop.
	                    				d2 += (double)m_nPointDistance;

	                    				int keyIndex = getKeyIndex(xx - getPaddingLeft(), yy - getPaddingTop());
	        							// Synthetic points off any key, or on keys whose base char
	        							// is a control character, are dropped.
	        							if (keyIndex == -1) continue;
	        							String keyString = getKeyString(keyIndex);
	        							KeyboardLayout.SectionKey key2 = getKeyLayout(keyIndex);
	        							if (key2.m_nBaseChar <= 31) continue;
	        							
	        							// m_aTouchPoint holds 1024 entries; a full buffer stops
	        							// interpolation, and later points are ignored.
	        							if (m_nTouchCount >= 1024) {
	        								break;
	        							}
	        							
	        							m_aTouchPoint[m_nTouchCount].x = xx;
										m_aTouchPoint[m_nTouchCount].y = yy;
										m_aTouchPoint[m_nTouchCount].degree = -1;
										m_aTouchPoint[m_nTouchCount].real = false;
										m_aTouchPoint[m_nTouchCount].loop = false;
										m_aTouchPoint[m_nTouchCount].text = keyString;
										m_aTouchPoint[m_nTouchCount].key = key2;
										
										m_nTouchCount++;
										
                        				m_PathText += keyString;
                        				m_GestureText += keyString;
	                    			}
	                    			
	                    			reg = true;
           						}
           						
   								double d = Native.lineDegree(_KBD_X, _KBD_Y, xTouch, yTouch);
   								if (d >= 0) {
   									// Heading change since the last move, folded only when it
   									// exceeds 330 degrees. For example, 350 and 10 give 340, which
   									// folds to 20.
   									double gap = Math.abs(m_rLastDegree - d);
    								if (gap > 330) {
    									gap = 360 - gap;
    								}
   								
            						// A turn sharper than 30 degrees scores the current key once;
            						// m_LastScoreChar keeps the same key from being scored twice.
            						// Further sharp turns on a key that is already scored count
            						// toward loop detection instead.
            						if (m_nTouchCount > 1 && gap > 30) {
	                					if (m_LastScoreChar.compareTo(m_GestureChar) != 0) {
	                						m_ScoreText += m_GestureChar;
	                						m_LastScoreChar = m_GestureChar;
	                						
	        			         			m_nDegreeLoop = 0;
	                					} else if (TSwipe.Options.SwipeDrawLoop) {
	                						m_nDegreeLoop++;
	                						
	                						// A loop fires on exactly the SwipeLoopSensitive-th
	                						// turn, then on each later count that is a multiple of
	                						// 7. With a sensitivity of 5 it fires at 5, 7, 14, 21
	                						// and so on. Only the first two loops on a key take
	                						// effect, because m_nLoopCount stops at 2.
	                						if ((m_nDegreeLoop == TSwipe.Options.SwipeLoopSensitive) ||
	                							(m_nDegreeLoop > TSwipe.Options.SwipeLoopSensitive && (m_nDegreeLoop % 7) == 0)) {
	                							if (m_nLoopCount < 2) {
	                								if (m_nKeyIndexLast != -1 || m_blGesture == false) {
	                	         						m_nKeyIndexLast = -1;
	                	         						m_blRedrawKey = true;
	                	         					}
					         						m_blGesture = true;
	                								m_TSwipe.finishComposingTextWithActions(false, false);
	                								m_blLongPress = false;
	                								
	                		         				m_ScoreText += m_GestureChar;
	                		         				
	                		         				loop = true;
                					    			showKeyPreview(i, xTouch, yTouch, true, false, true, 800);
		                		   		         	if (m_nLoopCount == 0) {
		                		   		         		m_PreviewKey.setCount(2);
		                		   		         		m_nKeyIndexHot1 = i;
		                		   		         		m_nKeyIndexHot2 = -1;
		                		   		         		m_blRedrawKey = true;
		                		   		         	} else if (m_nLoopCount == 1) {
		                		   		         		m_PreviewKey.setCount(3);
		                		   		         		m_nKeyIndexHot1 = -1;
		                		   		         		m_nKeyIndexHot2 = i;
			                		         			m_blRedrawKey = true;
		                		   		         	}
	                		         				m_nLoopCount++;
	                							}
	                						}
	                					}
   									}
   									
        							// The last heading is kept only for moves with a valid
        							// heading, which are non-negative.
        							m_rLastDegree = d;
				         		} // if d
    							
    							if (m_blLongPress == false) {
    								if (m_blGesture == false && TSwipe.Options.PreviewRange > 0) {
        								showKeyPreview(i, xTouch, yTouch, true, false, false, 300);
    								} else {
    									showKeyPreview(i, xTouch, yTouch, false, false, true, 300);
    								}
    								
    								if (TSwipe.Options.SwipePreviewType == 2 ||
    									TSwipe.Options.SwipePreviewType == 3) {
        								showWordPreview(i, m_LastWord, xTouch, yTouch, 300);
    								}
    							}
					 			
					 			if (m_nTouchCount < 1024) {
	                				m_aTouchPoint[m_nTouchCount].x = xTouch;
	                				m_aTouchPoint[m_nTouchCount].y = yTouch;
	                				m_aTouchPoint[m_nTouchCount].degree = d;
	                				m_aTouchPoint[m_nTouchCount].real = true;
	                				m_aTouchPoint[m_nTouchCount].loop = loop;
	                				m_aTouchPoint[m_nTouchCount].text = keyText;
	                				m_aTouchPoint[m_nTouchCount].key = keyLayout;
	                				
	                				m_nTouchCount++;
					 			}
					 			
					 			// Extra gesture characters come from Native.osGetPossibleChars
					 			// only when both the previous and the new direction codes are
					 			// positive. m_nCharIndexFrom starts at -1, so the first key only
					 			// records its index.
					 			m_nCharIndexTo = Native.osGetCharIndex(keyText.charAt(0));
					 			if (m_nCharIndexTo != m_nCharIndexFrom) {
					 				if (m_nCharIndexFrom >= 0) {
					 					m_nDirTo = Native.osGetDirection(m_nCharIndexFrom, m_nCharIndexTo);
					 					if (m_nDirTo > 0) {
	    					 				if (m_nDirFrom > 0) {
	    					 					String missing = Native.osGetPossibleChars(m_nDirFrom, m_nDirTo, m_nCharIndexFrom);
	    					 					if (missing != null) {
	    					 						m_GestureText += missing;
	    					 					}
	    					 				}
	    					 				
					 						m_nDirFrom = m_nDirTo;
					 					}
					 				}
					 				m_nCharIndexFrom = m_nCharIndexTo;
					 			}
					 			
					 			// A newly entered key is added four extra times here and once more
					 			// below, so each key entry puts five copies into m_GestureText.
					 			// Every further move inside the same key adds one more copy to
					 			// both m_PathText and m_GestureText.
					 			if (reg == true) {
    					 			m_GestureText += keyText;
	                				m_GestureText += keyText;
	                				m_GestureText += keyText;
	                				m_GestureText += keyText;
                    			} 
					 			m_PathText += keyText;
    					 		m_GestureText += keyText;
    				 			m_GestureChar = keyText;
    				 			
    				 			m_blDrawGesture = true;
    				 			m_nKeyIndexMove = i;
    				 			invalidateAll();
    				 			
    				 			// While the current key has not been scored yet, messages 11 to 13
    				 			// are restarted so message 11 fires 500 ms after the finger last
    				 			// reached a new key.
    				 			if (m_LastScoreChar.compareTo(m_GestureChar) != 0) {
	        						m_Handler.removeMessages(11);
                 		    		m_Handler.removeMessages(12);
                 		    		m_Handler.removeMessages(13);
                 		    		Message SWIPE = m_Handler.obtainMessage(11, me);
	    							m_Handler.sendMessageDelayed(SWIPE, 500);
    						    }
    				 			
    				 			if (reg == true) {
    				 				updatePreviewWord();
    				 			}
            				}
            			}

        			} else if (yTouch < 0) {
            			m_blGesture = true;
            			
            			if (m_nTouchCount < 1024) {
            				m_aTouchPoint[m_nTouchCount].x = xTouch;
            				m_aTouchPoint[m_nTouchCount].y = yTouch;
            				m_aTouchPoint[m_nTouchCount].degree = 0;
            				m_aTouchPoint[m_nTouchCount].real = true;
    					 	m_aTouchPoint[m_nTouchCount].loop = false;
    					 	m_aTouchPoint[m_nTouchCount].text = "";
    					 	m_aTouchPoint[m_nTouchCount].key = null;
            				
            				m_nTouchCount++;
					 	}
            			
            			if (yTouch < UIMetrics.getWidthPerMM(5.0f) && keyboardLayout.isLatin() && !isShifted()) {
            				setShifted(true);
            				m_nKeyIndexDown = -1;
            				m_blRedrawKey = true;
    					}
            		}
        		}
        	}
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:
			if (m_nMenuState == 0 && m_nWaitState == 0 && m_nPopupKeysState == 0 && m_nShortcutsState == 0 && m_nWindowOSDState == 0) {
				// A second finger while a key is held and no swipe is in progress commits the held
				// key first, after cancelling its timers. The new pointer is then handled as a
				// fresh key down.
				if (m_blGesture == false && m_nKeyIndexDown != -1 && m_nWindowState == 0) {
					m_Handler.removeMessages(4);
					m_Handler.removeMessages(5);
					m_Handler.removeMessages(6);
					m_Handler.removeMessages(8);
					m_Handler.removeMessages(9);
					m_Handler.removeMessages(10);
					m_Handler.removeMessages(7);
					sendKey(m_nKeyIndexDown);
					
					if (Build.VERSION.SDK_INT >= 5 &&
						m_TSwipe.isRegistered()) {
						try {
							Class<?> CMotionEvent = Class.forName("android.view.MotionEvent");
							Method getPointerCount = CMotionEvent.getMethod("getPointerCount");
							Method getX = CMotionEvent.getMethod("getX", new Class[] {Integer.TYPE});
							Method getY = CMotionEvent.getMethod("getY", new Class[] {Integer.TYPE});
				        	
				        	int pointerCount = (Integer) getPointerCount.invoke(me);
			                // The pointer that went down is taken from the action's index bits,
			                // not from pointer 0.
			                int index2 = (me.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			                if (index2 >= 0 && index2 < pointerCount) {
			                	xTouch = ((Float)getX.invoke(me, index2)).intValue();
			                    yTouch = ((Float)getY.invoke(me, index2)).intValue();
			                    
			                	xTouch -= LeftBorderWidth;
			            		if (xTouch < 0) xTouch = 0;
			            		xTouch = (int)(xTouch * nRate);
			            		if (xTouch >= getWidth()) xTouch = getWidth() - 1;

			            		x = xTouch - getPaddingLeft();
			            		y = yTouch - getPaddingTop();
			            		i = getKeyIndex(x, y);
			                    keyText = getKeyString(i);

			                    m_xTouch = xTouch;
								m_yTouch = yTouch;
								
			                    if (keyLayout.m_nBaseCode == -100) {
									m_nMenuState = 1;
									m_aTouchPoint[0].x = m_nWidth;
									m_aTouchPoint[0].y = 0;
									m_aTouchPoint[1].x = xTouch;
									m_aTouchPoint[1].y = yTouch;
									m_aTouchPoint[2].x = 0;
									m_aTouchPoint[2].y = 0;
									m_aTouchPoint[3].x = m_nWidth / 2;
									m_aTouchPoint[3].y = 0;
									m_blRedrawKey = true;
								} else if (i != -1) {
				        			m_nTouchTime = me.getEventTime();
			    					m_nTouchIndex = i;
			    					
				        			initKeyDown(me, xTouch, yTouch, i, keyText);
				        			m_TSwipe.onPress(getKeyLayout(i).m_nBaseCode);
				        		} else {
				        			m_nTouchCount = 0;
				        			m_TSwipe.onPress(0);
				        		}
				        	}
						} catch (Exception e) {
				        }
					}
				}
				
				if (Build.VERSION.SDK_INT >= 5 && m_TSwipe.isRegistered()) {
		    		try {
						Class<?> CMotionEvent = Class.forName("android.view.MotionEvent");
			    		Method getPointerCount = CMotionEvent.getMethod("getPointerCount");
			    		Method getPointerId = CMotionEvent.getMethod("getPointerId", new Class[] {Integer.TYPE});
			    		Method getX = CMotionEvent.getMethod("getX", new Class[] {Integer.TYPE});
			    		Method getY = CMotionEvent.getMethod("getY", new Class[] {Integer.TYPE});
			    		
			    		int pointerCount = (Integer) getPointerCount.invoke(me);
		    			// Exactly two pointers record pinch baselines. Any other count clears the
		    			// pointer ids so that move events cannot match them.
		    			if (pointerCount == 2) {
							for (i = 0; i < pointerCount; i++) {
								int id = (Integer) getPointerId.invoke(me, i);
		                        x = ((Float)getX.invoke(me, i)).intValue();
		                        y = ((Float)getY.invoke(me, i)).intValue(); 
		                    	m_aMultiTouchPoint[i].id = id;
		                    	m_aMultiTouchPoint[i].x = x;
		                    	m_aMultiTouchPoint[i].y = y;
		                    	m_aMultiTouchPoint[i].time = me.getEventTime();
		                    	
		                    	m_aMultiTouchPoint[i].xMove = x;
		                    	m_aMultiTouchPoint[i].yMove = y;
		                    	m_aMultiTouchPoint[i].timeMove = me.getEventTime();
		                    }
		    			} else {
		    				m_nWindowState = 0;
							m_aMultiTouchPoint[0].id = -1;
							m_aMultiTouchPoint[1].id = -1;
		    			}
		    		} catch (Exception e) {
		    		}
				}
			} else if (m_nMenuState == 1) {
				m_nMenuState = 3;
				m_aTouchPoint[1].x = m_aTouchPoint[0].x;
				m_aTouchPoint[1].y = m_aTouchPoint[0].y;
				m_aTouchPoint[2].x = 0;
				m_aTouchPoint[2].y = 0;
				m_Handler.removeMessages(14);
				Message ANIMATE = m_Handler.obtainMessage(14);
				m_Handler.sendMessageDelayed(ANIMATE, 10);
			}
			 
    		break;
			  
		default:
			break;
		}
		
		return true;
    }
    
}
