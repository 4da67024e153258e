package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import com.lantarix.android.tswipepro.ui.UIFloatingWindow;
import com.lantarix.android.tswipepro.ui.UIMetrics;

@SuppressLint("HandlerLeak")
public class TSwipe extends InputMethodService implements SharedPreferences.OnSharedPreferenceChangeListener, 
    																										  InAppManager.OnInAppListener, 
    																										  License.LicenseListener
{
	public static TSwipeOptions Options = new TSwipeOptions();	
  public static int KeyboardWidth;
	public static int KeyboardHeight;
	private KeyboardViewEx m_KeyboardViewEx;	
	private EmptyKeyboardView m_EmptyKeyboardView;
	private InputConnectionEx m_InputConnectionEx;
	private String m_LastComposing;
	private DatabaseManager m_DatabaseManager;
	private String m_Suggestion;
	private boolean m_blWindowMode = false;
	private boolean m_blFloatingWindowMode = false;
	private UIFloatingWindow m_KeyboardWindow = new UIFloatingWindow();
	private LinearLayout m_KeyboardWindowLayout = null;
	private SuggestionsView m_SuggestionsWindowView = null;
	private boolean m_blPostUpdateSuggestions = false;
	private int m_nSuggestionState = 0;
	private boolean m_blHardwareKey = false;
	private KeyboardLayoutManager m_KeyboardLayoutManager = null;
	private HardwareKeyboardAddon m_HardwareKeyboardAddon = null;	
	private int m_nImeAction = 0;	
	private boolean m_blRegistered = false;
	private boolean m_blDisableCandidateAutoSpace = false;
	private boolean m_blSelected = false;
	
	public int getKeyboardWindowMove()
	{
		if(m_blFloatingWindowMode)
		{
			if(m_KeyboardWindow.isEnable())
			{
				return m_KeyboardWindow.getMoveDirection();
			}
		}
		else
		{
			return m_KeyboardViewEx.getWindowMove();
		}
		
		// Returned when the floating window exists but is not enabled.
		return -1;
	}
	
	public void saveKeyboardWindowPos()
	{
		if(m_blFloatingWindowMode)
			saveWindowPos(0, m_KeyboardWindow.getX(), m_KeyboardWindow.getY(), m_KeyboardWindow.getWidth(), m_KeyboardWindow.getHeight());
		else
			m_KeyboardViewEx.saveWindowPos();
	}
	
	private void adjustKeyboardLayout(KeyboardLayout keyboardLayout)
	{	
		if(m_blWindowMode)
		{
			int width, height;
			
			if(m_blFloatingWindowMode)
			{
				width = loadWindowPos(0, "_width");
				height = loadWindowPos(0, "_height");
			}
			else
			{
				width = loadWindowPos(1, "_width");
				height = loadWindowPos(1, "_height");
			}
			
			// Check limit.			
			if(width != 0 && height != 0)
			{
				// The pixels per millimetre are truncated to int before multiplying. At 6.3 px/mm
				// the minimum width is 30 * 6 = 180, not 189. An oversized value falls back to 80%
				// of the keyboard size, not to the screen size.
				if(width < (30 * (int)UIMetrics.getWidthPerMM(1)))
					width = (30 * (int)UIMetrics.getWidthPerMM(1));
				else if(width > UIMetrics.ScreenWidth)
					width = KeyboardWidth * 80 / 100;
				
				if(height < (20 * (int)UIMetrics.getWidthPerMM(1)))
					height = (20 * (int)UIMetrics.getWidthPerMM(1));
				else if(height > UIMetrics.ScreenHeight)
					height = KeyboardHeight * 80 / 100;
			} 			
			// No saved size: use an orientation specific default.
			else if(isLandscape())
			{
				// For example, KeyboardHeight 400 gives height 320 and width 320 * 4 / 3 = 426,
				// since integer division drops the fraction.
				height = KeyboardHeight * 80 / 100;
				width = height * 4 / 3;
			}
			else
			{
				// For example, KeyboardWidth 720 gives width 576 and height 432, a 4:3 window.
				width = KeyboardWidth * 80 / 100;
				height = width * 3 / 4;
			}
						
			if(m_blFloatingWindowMode)
			{	
				int left = (int)UIMetrics.getWidthPerMM(0.6f);
				int grip = (int)UIMetrics.getWidthPerMM(Options.WindowGripWidthMM);
				// The client area loses a 0.6 mm border on each side plus the grip strip. With
				// left 4 and grip 30, a 576-wide window leaves 538 for the keys.
				int clientwidth = width - (left * 2 + grip);
				int clientheight = height - (left * 2);
				
				if(Options.WindowGripLeft)				
					keyboardLayout.move(left + grip, left);					
				else
					keyboardLayout.move(left, left);				
				
				keyboardLayout.resize(clientwidth, clientheight);	
			}
			else
			{
				keyboardLayout.resize(width, height);
			}			
		}
		else
		{
			keyboardLayout.move(0, 0);
			keyboardLayout.resize(KeyboardWidth, KeyboardHeight);	
		}		
	}
	
	private void enableWindowMode()
	{
		if(!m_blWindowMode && m_blRegistered)
		{
			if(isEnterFloatingWindowMode())
			{
				// Without a window token the floating window is not created, and m_blWindowMode
				// stays false, so a later call retries.
				if(getWindowToken() != null)
				{
					m_EmptyKeyboardView = (EmptyKeyboardView)getLayoutInflater().inflate(R.layout.empty_input, null);
					// The service's own input view becomes an empty placeholder; the real keyboard
					// view lives inside the floating window.
					setInputView(m_EmptyKeyboardView);
					// Any earlier floating window is torn down before a new one is created.
					m_KeyboardWindow.destroy();
					m_KeyboardWindow.create(getBaseContext(), m_EmptyKeyboardView);					
					int x, y, width, height;
					x = loadWindowPos(0, "_x");
					y = loadWindowPos(0, "_y");
					width = loadWindowPos(0, "_width");
					height = loadWindowPos(0, "_height");
					int left = (int)UIMetrics.getWidthPerMM(0.6f);
					int grip = (int)UIMetrics.getWidthPerMM(Options.WindowGripWidthMM);
					
					// Check limit.			
					if(width != 0 && height != 0)
					{
						if(width < (30 * (int)UIMetrics.getWidthPerMM(1)))
							width = (30 * (int)UIMetrics.getWidthPerMM(1));
						else if(width > UIMetrics.ScreenWidth)
							width = KeyboardWidth * 80 / 100;
							
						if(height < (20 * (int)UIMetrics.getWidthPerMM(1)))
							height = (20 * (int)UIMetrics.getWidthPerMM(1));
						else if(height > UIMetrics.ScreenHeight)
							height = KeyboardHeight * 80 / 100;
					}
					else
					{
						// No saved position: default size, centered at the bottom of the screen.
						if(isLandscape())
						{
							height = KeyboardHeight * 80 / 100;
							width = height * 4 / 3;
						}
						else
						{					
							width = KeyboardWidth * 80 / 100;
							height = width * 3 / 4;
						}
						
						// The default position is centred horizontally and sits two border widths
						// above the bottom edge. On a 1080-wide screen, a 864-wide window gets x =
						// 108.
						x = (UIMetrics.ScreenWidth - width) / 2;
						y = UIMetrics.ScreenHeight - height - (left * 2);
					}
					
					KeyboardLayout keyboardLayout = m_KeyboardLayoutManager.getKeyboardLayout();								
					int clientwidth = width - (left * 2 + grip);
					int clientheight = height - (left * 2);
					
					if(Options.WindowGripLeft)		
						keyboardLayout.move(left + grip, left);					
					else
						keyboardLayout.move(left, left);
					
					keyboardLayout.resize(clientwidth, clientheight);
					m_KeyboardViewEx = new KeyboardViewEx(this);
					m_KeyboardViewEx.setService(this);	
					m_KeyboardViewEx.setShifted(false);
					m_KeyboardViewEx.setMeasure(width, height);
					
					m_SuggestionsWindowView = new SuggestionsView(this);
					m_SuggestionsWindowView.initView(this, width, 0);
					m_SuggestionsWindowView.setFont(Options.getTypeFace());
					m_KeyboardWindowLayout = new LinearLayout(this);
					m_KeyboardWindowLayout.setOrientation(LinearLayout.VERTICAL);				
			
					m_KeyboardWindowLayout.addView(m_SuggestionsWindowView);
					m_KeyboardWindowLayout.addView(m_KeyboardViewEx);
					
					// GONE removes the suggestions bar from the vertical layout. INVISIBLE keeps
					// its space reserved, so the keys do not shift when it appears.
					if(!Options.SuggestionsBarDockToWindow)		
						m_SuggestionsWindowView.setVisibility(View.GONE);	
					else
						m_SuggestionsWindowView.setVisibility(View.INVISIBLE);
					
					m_KeyboardWindow.setContentView(m_KeyboardWindowLayout);
					m_KeyboardWindow.show(x, y, width, height);					
					// Both mode flags are set before setKeyboard, because adjustKeyboardLayout
					// branches on them. Set in this order, the layout gets the floating client
					// size and offsets instead of full keyboard size.
					m_blWindowMode = true;
					m_blFloatingWindowMode = true;
					setKeyboard(m_KeyboardLayoutManager.getKeyboardLayout());	
					setHardwareAcceleration();
				}
			}
			else
			{
				m_KeyboardViewEx.enableWindowMode();										
				m_blWindowMode = true;
				m_blFloatingWindowMode = false;
			}
		}
	}
	
	private void disableWindowMode()
	{
		if(m_blWindowMode)
		{		
			if(m_blFloatingWindowMode)
			{
				KeyboardLayout keyboardLayout = m_KeyboardLayoutManager.getKeyboardLayout();
				keyboardLayout.move(0, 0);
				keyboardLayout.resize(KeyboardWidth, KeyboardHeight);
				m_KeyboardWindow.destroy();
				m_KeyboardViewEx = (KeyboardViewEx)getLayoutInflater().inflate(R.layout.input, null);
				m_KeyboardViewEx.setService(this);
				m_KeyboardViewEx.setShifted(false);
				m_KeyboardViewEx.setMeasure(KeyboardWidth, KeyboardHeight);				
				// Window mode is cleared before setKeyboard, so adjustKeyboardLayout takes its
				// full-size branch and places the layout at 0,0 with KeyboardWidth by
				// KeyboardHeight.
				m_blWindowMode = false;
				setKeyboard(m_KeyboardLayoutManager.getKeyboardLayout());
				setInputView(m_KeyboardViewEx);	
				m_KeyboardWindowLayout = null;
				m_SuggestionsWindowView = null;
				setHardwareAcceleration();
			}
			else
			{
				m_blWindowMode = false;
				m_KeyboardViewEx.disableWindowMode();				
			}				
		}
	}
	
	private void clearWindowMode()
	{
		if(m_blWindowMode)
		{
			KeyboardLayout keyboardLayout = m_KeyboardLayoutManager.getKeyboardLayout();
			keyboardLayout.move(0, 0);
			keyboardLayout.resize(KeyboardWidth, KeyboardHeight);
			
			if(m_blFloatingWindowMode)
				m_KeyboardWindow.destroy();
				
			// Only the window-mode flag is cleared here; m_blFloatingWindowMode keeps its last
			// value and no view is recreated.
			m_blWindowMode = false;			
		}		
	}

	private void showWindowMode()
	{
		if(m_blWindowMode)
		{		
			// If the floating setting changed while hidden, the window is rebuilt in the other
			// mode. The rebuild still needs m_blRegistered and a window token to succeed.
			if(m_blFloatingWindowMode != isEnterFloatingWindowMode())
			{			
				disableWindowMode();
				enableWindowMode();		
			}
			else
			{			
				if(m_blFloatingWindowMode)
				{
					if(getWindowToken() != null)
						m_KeyboardWindow.show();	
				}
			}
		}		
	}

	private void hideWindowMode()
	{
		if(m_blWindowMode)
		{
			if(m_blFloatingWindowMode)
				m_KeyboardWindow.hide();	
		}
	}

	private void switchWindowMode()
	{
		if(isLandscape())
		{
			if(Options.LandscapeWindow)
				enableWindowMode();
			else
				disableWindowMode();
		}
		else
		{
			if(Options.PortraitWindow)
				enableWindowMode();
			else
				disableWindowMode();			
		}
	}
	
	private boolean isEnterWindowMode()
	{
		return Options.Window;
	}
	
	private boolean isEnterFloatingWindowMode()
	{
		return Options.FloatingWindow;	
	}
	
	public boolean isFloatingWindow()
	{
		return m_blFloatingWindowMode;
	}
			
	public boolean isWindowMode()
	{
		return m_blWindowMode;
	}
	
	private boolean isURL(String text)
	{
		// The prefix test ignores case, so "WWW" and "Http" match.
		text = text.toLowerCase();
		
		if(text.indexOf("http") == 0 || text.indexOf("ftp") == 0 || text.indexOf("www") == 0)
			return true;
			
		return false;		
	}
	
	public void updateShift(boolean change)
	{
		if(m_KeyboardViewEx != null)
		{
			if(isEnableAutoCaps())
			{
				boolean bShift = false;
							
				// With change false the shift state starts off. With change true the current state
				// is kept unless a rule below sets it.
				if(change)
				{
					bShift = m_KeyboardViewEx.isShifted();
				}

				// Non-Latin layouts never have their shift state changed here.
				if(isKeyboardLatin())
				{
					// Only the last 100 characters are examined. An empty field or only spaces
					// before the cursor means shift.
					String text = m_InputConnectionEx.getTextBeforeCursor(100);
					int len = text.length();
					char c;
					
					if(len > 0)
					{
						c = text.charAt(len - 1);
						
						if(isSpaceChar(c))
						{
							int i = len - 2;
							
							while(i >= 0)
							{
								c = text.charAt(i);
								
								if(!isSpaceChar(c))
									break;
									
								i--;
							}
							
							if(i < 0)
							{
								bShift = true;
							}
							else if(!Native.ucIsAlphabet(c) && !Native.isNoCapsAfterChar(c))
							{
								bShift = true;
							}
						}
						else if(Native.isURLSpecialChar(c))
						{
							// This scans back to the last space to isolate the current token. A
							// token starting with http, ftp or www keeps lowercase after its
							// punctuation.
							int i = len - 2;
							
							while(i >= 0)
							{			
								if(isSpaceChar(text.charAt(i)))
									break;
									
								i--;
							}
							
							String s = text.substring(i + 1);
							
							if(s.length() > 0)
							{
								if(isURL(s))
								{
									bShift = false;										
								}
								else
								{									
									if(!Native.isNoCapsAfterChar(c) && c != '.')
										bShift = true;									
								}
							}
							else
							{
								if(!Native.isNoCapsAfterChar(c) && c != '.')
									bShift = true;
							}
						}
						else if(!Native.ucIsAlphabet(c) && !Native.isNoCapsAfterChar(c))
						{
							bShift = true;
						}
					}
					else
					{
						bShift = true;		
					}			
					
					m_KeyboardViewEx.setShifted(bShift);
				}
			}
		}
	}
		
	private void sendKey(int code)
	{
		switch(code)
		{
			case '\n':
				sendKeyChar((char)code);
				break;
			default:
				// Digits are sent as key events, for example '7' becomes KEYCODE_0 + 7. Other
				// characters are committed as text.
				if(code >= '0' && code <= '9')
					m_InputConnectionEx.keyDownUp(code - '0' + KeyEvent.KEYCODE_0);
				else
					m_InputConnectionEx.commitText(String.valueOf((char)code), 1);
				
				break;
		}
	}
	
	public int getKeyboardLanguage()
	{
		return m_KeyboardLayoutManager.getKeyboardLanguage(-1);	
	}
	
	public int getKeyboardLanguage(int keyboardContext)
	{
		return m_KeyboardLayoutManager.getKeyboardLanguage(keyboardContext);
	}
	
	public int getKeyboardLanguageCount()
	{
		return m_KeyboardLayoutManager.getKeyboardLanguageCount();
	}
	
	public boolean isKeyboardLatin()
	{
		return m_KeyboardLayoutManager.getKeyboardLayout().isLatin();
	}
	
	public int getKeyboardNextLanguage()
	{
		return m_KeyboardLayoutManager.getKeyboardNextLanguage();
	}
	
	public int getKeyboardType()
	{
		return m_KeyboardLayoutManager.getKeyboardType();
	}
	
	private void setKeyboard(KeyboardLayout keyboardLayout)
	{
		if(m_KeyboardViewEx != null && keyboardLayout != null)
		{
			if(m_HardwareKeyboardAddon != null)
				m_HardwareKeyboardAddon.setLanguage(keyboardLayout.getLanguage());
			
			adjustKeyboardLayout(keyboardLayout);
			
			// A square screen counts as portrait.
			if(UIMetrics.ScreenWidth <= UIMetrics.ScreenHeight)
			{
				m_KeyboardViewEx.setBackground(Options.PortraitBackground,
																			 Options.PortraitBackgroundResize,
																			 Options.PortraitBackgroundKeepAspectRatio,
																		 	 Options.PortraitBackgroundImage);
				m_KeyboardViewEx.setOverlay(Options.PortraitOverlay,
					  													  Options.PortraitOverlayResize,
					  														Options.PortraitOverlayKeepAspectRatio,
					  														Options.PortraitOverlayImage);
				// A floating window gets no window wallpaper in the keyboard view.
				if(Options.PortraitFloatingWindow)
					m_KeyboardViewEx.setWindowWallpaper(false, false, false, "");
				else
					m_KeyboardViewEx.setWindowWallpaper(Options.PortraitWindowWallpaper,
																							Options.PortraitWindowWallpaperResize,
																						  Options.PortraitWindowWallpaperKeepAspectRatio,
																						  Options.PortraitWindowWallpaperImage);				
			}
			else
			{
				m_KeyboardViewEx.setBackground(Options.LandscapeBackground,
																			 Options.LandscapeBackgroundResize,
																			 Options.LandscapeBackgroundKeepAspectRatio,
																		 	 Options.LandscapeBackgroundImage);
				m_KeyboardViewEx.setOverlay(Options.LandscapeOverlay,
					  													  Options.LandscapeOverlayResize,
					  														Options.LandscapeOverlayKeepAspectRatio,
					  														Options.LandscapeOverlayImage);
				if(Options.LandscapeFloatingWindow)
					m_KeyboardViewEx.setWindowWallpaper(false, false, false, "");
				else
					m_KeyboardViewEx.setWindowWallpaper(Options.LandscapeWindowWallpaper,
																							Options.LandscapeWindowWallpaperResize,
																						  Options.LandscapeWindowWallpaperKeepAspectRatio,
																						  Options.LandscapeWindowWallpaperImage);				
			}
								
			m_KeyboardViewEx.setKeyboard(keyboardLayout);
						
			// The docked window mode is applied again after every layout change.
			if(m_blWindowMode)
			{
				if(!m_blFloatingWindowMode)
					m_KeyboardViewEx.enableWindowMode();
			}	
				
			// Show an animation while the language database is being initialized.
			if(m_DatabaseManager.shouldInitDB(keyboardLayout.getLanguage()))
			{
				m_KeyboardViewEx.startAnimation();
				Message msg = m_Handler.obtainMessage(17);
				m_Handler.sendMessageDelayed(msg, 10);
			}
		}
	}
	
	public void onHardwareChar(char code)
	{
		// The source flag is set before dispatch, so the shared handlers can tell hardware input
		// from software input.
		m_blHardwareKey = true;
		onChar(code);
	}		
	
	public boolean onHardwareKey(int code)
	{
		m_blHardwareKey = true;
		return onKey(code);
	}
	
	public boolean onSoftwareKey(int code)
	{
		m_blHardwareKey = false;
		return onKey(code);
	}
		
	public void onSwipeFinish()
	{
		m_nSuggestionState = 0;
		Native.dbClearSkipWords();		
	}
		
	public void onChar(char code)
	{	
		if(m_InputConnectionEx.updateInputConnection())
		{
			if(isEnableAutoSelectSuggestion())
			{
				if(Native.isSeparatorChar(code) && m_blPostUpdateSuggestions)
				{
					// A pending suggestion update is cancelled and run now, so m_Suggestion is
					// current before it is picked.
					m_Handler.removeMessages(1);
					updateSuggestions();			
				}		
				
				// While state is 1, a separator commits the current suggestion instead of the
				// composing text. An empty suggestion falls back to the last composing text.
				if(Native.isSeparatorChar(code) && m_InputConnectionEx.hasComposingText() && m_nSuggestionState == 1)
				{
					String s;
					
					if(m_Suggestion.length() == 0)
					{
						m_Suggestion = m_LastComposing;
						s = m_LastComposing;	
					}
					else
					{
						s = m_Suggestion;
					}			
	
					m_blDisableCandidateAutoSpace = true;
					pickSuggestionManually(0, s, 0, false);
					
					// The separator is kept after Latin words, and after Asian words unless it is
					// a space. A space typed after an Asian word is therefore dropped.
					if(Native.dbIsLatinWord(s) || ((Native.dbIsAsianWord(s) && code != ' ')))
					{
						m_Suggestion += code;	
						m_InputConnectionEx.commitText(Character.toString(code), 1);
					}
					
					m_nSuggestionState = 2;
					return;
				}
			}
		}
						
		m_nSuggestionState = 0;						

		if(Native.isSeparatorChar(code))
		{
			// Enter goes to handleCharacter, not through the separator path, only when
			// EnterForNewline is on and the editor has no IME action.
			if(!Options.EnterForNewline || code != '\n' || m_nImeAction != 0)	
			{									
				// Composing text is committed first, so the text read before the cursor below
				// includes it.
				finishComposingTextWithActions(false, true);

				KeyboardLayout keyboardLayout = m_KeyboardLayoutManager.getKeyboardLayout();
				
				if(Options.DoubleSpaceToPeriod && code == ' ')
				{
					if(keyboardLayout != null)
					{
						if(keyboardLayout.isLatin())
						{
							CharSequence text = m_InputConnectionEx.getTextBeforeCursor(2);
							
							// A space typed after "word " turns it into "word." before the space
							// itself is sent, giving "word. ". The batch makes the delete and the
							// commit apply as one edit.
							if(text.length() == 2)
							{
								if(text.charAt(1) == ' ' && Native.ucIsAlphabet(text.charAt(0)))	
								{
									m_InputConnectionEx.beginBatchEdit();
									m_InputConnectionEx.deleteBefore(1);
									m_InputConnectionEx.commitText(".", 1);
									m_InputConnectionEx.endBatchEdit();
								}
							}
						}
					}
				}		
				
				if(m_KeyboardViewEx != null)
					m_KeyboardViewEx.setAutoSpacePlus(true);									
				
				sendKey(code);			
				updateShift(false);

				if(code == ' ')
					updatePos(Options.AutoCapsOnTyping);
				else
					updatePos(true);

				showFastWord(-1, Character.toString(code));
			}
			else
			{
				handleCharacter(code);
			}
		}
		else
		{
			handleCharacter(code);
		}
	}
	
	private void startSelectingText()
	{
		InputConnection ic = getCurrentInputConnection();
		
		if(ic != null)
		{
			// m_blSelected changes only when the editor accepts the context-menu action.
			if(ic.performContextMenuAction(android.R.id.startSelectingText))
			{
				m_blSelected = true;
			}			
		}
	}
	
	private void stopSelectingText()
	{
		InputConnection ic = getCurrentInputConnection();
		
		if(ic != null)
		{	
			if(ic.performContextMenuAction(android.R.id.stopSelectingText))
			{
				m_blSelected = false;			
			}	
		}
	}
	
	public boolean onKeySupported(int code)
	{
		// Only the listed codes report true; every other code returns false.
		switch(code)
		{
			case -200:
			case -142:
			case -141:
			case -140:
			case -135:
			case -134:
			case -133:
			case -132:
			case -131:
			case -129:
			case -128:
			case -127:
			case -125:
			case -121:
			case -120:
			case -119:
			case -118:
			case -111:
			case -103:
			case -101:
			case 19:
			case 20:
			case 21:
			case 22:
			case 27:
			case 64:
			case 65:
			case 67:
			case 91:
			case 92:
			case 93:
			case 112:
			case 122:
			case 123:
			case 176:
			case 207:
			case 208:
			case 209:
			case 210:
				return true;				
		}
			
		return false;
	}
					
}
