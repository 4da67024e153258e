package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * Input method service that handles the keyboard's own negative key codes next to the standard
 * KeyEvent codes, switches layouts, and manages composing text, auto space and suggestions.
 */
@SuppressLint("HandlerLeak")
public class TSwipe extends InputMethodService
	implements SharedPreferences.OnSharedPreferenceChangeListener, InAppManager.OnInAppListener, License.LicenseListener {
    
    private AudioManager       m_AudioManager;
    private EditorInfoEx       m_EditorInfoEx;
    private ContextEx          m_ContextEx;
    private InputConnectionEx  m_InputConnectionEx;
    private KeyboardViewEx     m_KeyboardViewEx;
	private DatabaseManager    m_DatabaseManager;
    private License            m_License;
	public static TSwipeOptions Options = new TSwipeOptions();
    
	private String m_FastWordText;
	private String m_PostText;
	
	private String  m_LastComposing;
	private String  m_Suggestion;
	private boolean m_blPostUpdateSuggestions = false;
	/**
	 * 2 means an auto-selected suggestion has replaced the composing text, so the next DEL can
	 * undo it. onKey resets this to 0 after every key.
	 */
	private int m_nSuggestionState = 0;
	private boolean m_blSolidComposingText = false;	// true: finish composing text before handling a key
	/**
	 * 0 after new composing input, 1 when a reset shows temporary suggestions, 2 when
	 * formatSendWord strips the m_FastWordText prefix.
	 */
	private int m_nSuggestionsMode = 0;
	
	private AlertDialog           m_HardwareLayoutDialog = null;
    private KeyboardLayoutManager m_KeyboardLayoutManager = null;
    
    private boolean m_blRegistered = false;
    
    private boolean  m_blUseAutoSpace = false;
    private boolean  m_blDisableUseAutoSpace = false;	// skip auto space once
    private boolean  m_blDisableCandidateAutoSpace = false;
    /**
     * The character that triggered the last auto space, or '\0' when none did. formatSendWord uses
     * it to decide between one space and two.
     */
    private char     m_cLastAutoSpaceChar = '\0';

    private boolean m_blSelected = false;
    private int m_nLastSelStart = -1;
    private int m_nLastSelEnd = -1;
    
    private String m_DeleteWord;
    
    public boolean onKey(int keyCode)
    {
    	boolean blHandled = false;
    	
    	// Returning false here, with no side effects, lets the caller treat the key as unhandled
    	// when there is no input connection.
    	if ( m_InputConnectionEx.updateInputConnection() ) {
    		blHandled = true;
    	} else {
    		return false;
    	}

    	// DEL is excluded so backspace can still edit inside the composing text. Every other key
    	// first fixes the composing text when solid composing is on.
    	if ( keyCode != KeyEvent.KEYCODE_DEL && m_blSolidComposingText && m_InputConnectionEx.hasComposingText() ) {
    		m_InputConnectionEx.finishComposingText();
    	}
    	
    	// Captured before the switch so that symbol and number keyboard transitions caused by the
    	// key can be detected afterwards.
    	int nOldKeyboardType = m_KeyboardLayoutManager.getKeyboardType();
    	
        switch ( keyCode ) {

            case -111:	// toggle shift
            	handleShift();
                break;
                
            case KeyEvent.KEYCODE_CAMERA:
            	m_ContextEx.runMIMEIntent( Options.AppCamera, "" );
                break;

            case KeyEvent.KEYCODE_EXPLORER:
            	m_ContextEx.runMIMEIntent( Options.AppExplorer, "" );
                break;

            case -127:	// voice input
            	startVoiceRecognition(true);
                break;
                
            case -125:	// settings
                openSettings();
            	break;
            	
            case -129:	// web
            	openWeb();
            	break;
            	
            case KeyEvent.KEYCODE_ENVELOPE:
            	m_ContextEx.runMIMEIntent( Options.AppEnvelope, "" );
            	break;
            	
            case KeyEvent.KEYCODE_CALENDAR:
            	m_ContextEx.runMIMEIntent( Options.AppCalendar, "" );
            	break;
            	
            case KeyEvent.KEYCODE_CONTACTS:
            	m_ContextEx.runMIMEIntent( Options.AppContacts, "" );
            	break;
            	
            case KeyEvent.KEYCODE_CALCULATOR:
            	m_ContextEx.runMIMEIntent( Options.AppCalculator, "" );
            	break;
            	
            case -132:	// gallery
            	m_ContextEx.runMIMEIntent( Options.AppGallery, "image/*" );
            	break;
            	
            case -131:	// video
            	m_ContextEx.runMIMEIntent( Options.AppVideo, "video/*" );
            	break;
            	
            case KeyEvent.KEYCODE_MUSIC:
            	m_ContextEx.runMIMEIntent( Options.AppMusic, "audio/*" );
            	break;

            case -101:	// hide keyboard
                handleHide();
                break;

            case -103:	// fast messages
                if ( m_blRegistered ) {
                	showFastMessagesPopup(null, 0);
    	        }
            	break;
            	
            case -120:	// brightness up
                {
                	ContentResolver resolver = getContentResolver();
                	// Steps by 50 within 0..255, reading 0 if the setting is absent. For example,
                	// 230 becomes 255 rather than 280.
                	int nValue = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0 );
                	nValue += 50;
                	if ( nValue > 255 ) {
                		nValue = 255;
                	}
                	Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, nValue );
                	m_ContextEx.setBrightness(nValue);
                }
                break;
                
            case -119:	// brightness down
                {
                	ContentResolver resolver = getContentResolver();
                	int nValue = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 0 );
                	nValue -= 50;
                	if ( nValue < 0 ) {
                		nValue = 0;
                	}
                	Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, nValue );
                	m_ContextEx.setBrightness(nValue);
                }
            	break;
            	
            case -118:	// toggle input
            	toggleInput();
            	break;
            	
            case -141:	// copy
        		if ( m_InputConnectionEx.performContextMenuAction( android.R.id.copy ) ) {
        			if ( m_blSelected ) {
        				stopSelectingText();
        			}
        		}
            	// Shown whether or not the copy action succeeded.
            	showShortToast("Copy selected text");
        		break;
        		
            case -140:	// cut
            	// Cut runs only when the last known selection is non-empty.
            	if ( m_nLastSelStart != m_nLastSelEnd ) {
	        		if ( m_InputConnectionEx.performContextMenuAction( android.R.id.cut ) ) {
	        			if ( m_blSelected ) {
	        				stopSelectingText();
	        			}
	        		}
            	}
        		break;
        		
            case -142:	// paste
        		m_InputConnectionEx.performContextMenuAction( android.R.id.paste );
        		break;
        		
            case -134:	// select all
        		m_InputConnectionEx.performContextMenuAction( android.R.id.selectAll );
        		break;
        		
            case -135:	// toggle text selection
            	if ( m_blSelected ) {
            		stopSelectingText();
            	} else {
            		startSelectingText();
            	}
            	break;
            	
            case -133:	// scan barcode
            	// Scanning needs a verified license. The keyboard is hidden first, and
            	// FLAG_ACTIVITY_NEW_TASK is required because a service has no activity task to
            	// start into.
            	if ( m_License.verifyKey() ) {
            		handleHide();
	            	Intent intent = new Intent();
	        		intent.setClass(this, ScanBarcode.class );
	            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            	this.startActivity(intent);
            	}
            	break;
            	
            case KeyEvent.KEYCODE_MUTE:
            	{
	            	// cycle through the ringer modes
	            	int nState = m_AudioManager.getRingerMode();
	            	// Ringer modes 0..2 (silent, vibrate, normal) wrap around, so normal goes back
	            	// to silent.
	            	nState++;
	            	if ( nState > 2 ) {
	            		nState = 0;
	            	}
	            	m_AudioManager.setRingerMode( nState );
            	}
            	break;
            	
            case -121:	// power key
        		m_InputConnectionEx.keyDownUp( KeyEvent.KEYCODE_POWER );
            	break;

            case KeyEvent.KEYCODE_DPAD_UP:
            	moveCursorUp();
            	break;
            	
            case KeyEvent.KEYCODE_DPAD_DOWN:
            	moveCursorDown();
            	break;
            	
            case KeyEvent.KEYCODE_DPAD_LEFT:
                moveCursorLeft();
                break;
                
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                moveCursorRight();
                break;
            	
            case KeyEvent.KEYCODE_PAGE_UP:
            	moveCursorPageUp();
            	break;
            	
            case KeyEvent.KEYCODE_PAGE_DOWN:
            	moveCursorPageDown();
            	break;
            	
            case KeyEvent.KEYCODE_FORWARD_DEL:
            	m_InputConnectionEx.deleteAfter(1);
            	break;
            	
            case KeyEvent.KEYCODE_MOVE_HOME:
            	moveCursorHome();
            	break;

            case KeyEvent.KEYCODE_MOVE_END:
            	moveCursorEnd();
            	break;
                
            case KeyEvent.KEYCODE_SETTINGS:
            	{
	            	Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
	        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		startActivity( intent );
            	}
            	break;
            	
            case -200:	// skip the next auto space
            	// A one-shot flag, set only while an auto space is pending. onChangeLayout clears
            	// it again.
            	if ( isEnableAutoSpace() && m_blUseAutoSpace && !m_blDisableUseAutoSpace ) {
            		m_blDisableUseAutoSpace = true;
            	}
            	break;
            	
            case KeyEvent.KEYCODE_DEL:
            	// Removes the auto-selected suggestion and restores the text that was being
            	// composed before it.
            	if ( isEnableAutoSelectSuggestion() && m_nSuggestionState == 2 ) {
            		// delete suggestion
            		m_InputConnectionEx.beginBatchEdit();
            		m_InputConnectionEx.deleteBefore(m_Suggestion.length());
            		m_InputConnectionEx.appendComposingText(m_LastComposing);
            		m_InputConnectionEx.endBatchEdit();
            		updateSuggestions();
            		m_nSuggestionState = 3;
            	} else {
            		handleDelete();
            	}
            	break;
            	
            default:
            	blHandled = false;
            	break;
		}
        	
        // Any key clears the suggestion state, so a state set elsewhere affects only the very next
        // key.
        m_nSuggestionState = 0;
        
        // keyboard type 2: symbols, 4: numbers
        int nKeyboardType = m_KeyboardLayoutManager.getKeyboardType();
        // Leave handlers run before enter handlers. Types 2 (symbols) and 4 (numbers) are
        // exclusive, so at most one leave handler runs.
        if ( nOldKeyboardType == 2 && nKeyboardType != 2 ) {
        	onLeaveSYM();
        } else if ( nOldKeyboardType == 4 && nKeyboardType != 4 ) {
        	onLeaveNUM();
        }
        if ( nOldKeyboardType != 2 && nKeyboardType == 2 ) {
        	onEnterSYM();
        }
        if ( nOldKeyboardType != 4 && nKeyboardType == 4 ) {
        	onEnterNUM();
        }
        
        return blHandled;
    }
    
    public void onChangeLayout(int keyCode, int mode, String file)
    {
		int nOldKeyboardType = m_KeyboardLayoutManager.getKeyboardType();
        
        switch ( keyCode) {
        	case KeyEvent.KEYCODE_NUM:
        		m_KeyboardLayoutManager.nextNumber();
        		break;
        		
        	case KeyEvent.KEYCODE_SYM:
        		m_KeyboardLayoutManager.nextSymbol();
        		break;
        		
        	case -107:	// change layout
        		m_KeyboardLayoutManager.nextLayout(file);
        		break;
        		
        	case -105:	// toggle navigator layout
        		m_KeyboardLayoutManager.nextNavigator();
        		break;
        		
        	case -108:	// next language
        		m_KeyboardLayoutManager.nextLanguage();
        		break;
        		
        	case -109:	// next mode of the current language
        		m_KeyboardLayoutManager.nextCurrentLanguage();
        		break;
        		
        	case -110:	// change to the given language
        		m_KeyboardLayoutManager.nextLanguage(mode);
        		break;
        		
        	default:
        		break;
        }
        
        // The new layout is applied first, so that databases no longer used by it can be released.
        setKeyboard( m_KeyboardLayoutManager.getKeyboardLayout() );
        m_KeyboardLayoutManager.releaseUnusedDatabase();
        showNotification();
        
		if ( m_blSelected ) {
			stopSelectingText();
		}
        updateShift(false);
        
        // Auto space is recomputed for the new language, and any skip request from before the
        // switch is dropped.
        m_blUseAutoSpace = isUseAutoSpace();
		m_blDisableUseAutoSpace = false;
		
        // Reopened so the hardware layout dialog reflects the layout just selected.
        if ( m_HardwareLayoutDialog != null ) {
        	hideHwLayoutDialog();
        	showHwLayoutDialog();
        }
                
        int nKeyboardType = m_KeyboardLayoutManager.getKeyboardType();
        if ( nOldKeyboardType == 2 && nKeyboardType != 2 ) {
        	onLeaveSYM();
        } else if ( nOldKeyboardType == 4 && nKeyboardType != 4 ) {
        	onLeaveNUM();
        }
        if ( nOldKeyboardType != 2 && nKeyboardType == 2 ) {
        	onEnterSYM();
        }
        if ( nOldKeyboardType != 4 && nKeyboardType == 4 ) {
        	onEnterNUM();
        }
    }
    
	public boolean getUseAutoSpace()
	{
		// The pending auto space counts only while auto space is enabled and not skipped once.
		return ( isEnableAutoSpace() && !m_blDisableUseAutoSpace ? m_blUseAutoSpace : false );
	}
    
    private boolean isSpaceChar(char ch)
    {
    	// Treats control characters, the plain space and the no-break space U+00A0 as whitespace.
    	return (ch <= ' '|| ch == '\u00a0');
    }
    
    /**
     * Decides from up to 100 characters before the cursor whether the next word needs a leading
     * space. Language 0 never gets one. A trailing '.' counts only when AutoSpaceAfterPeriod is
     * set.
     */
    private boolean isUseAutoSpace()
    {
    	char ch;
    	String strText = m_InputConnectionEx.getTextBeforeCursor(100);
    	int nLen = strText.length();
		boolean blUseAutoSpace = false;
 		
    	int nLang = getKeyboardLanguage();
    	if ( isEnableAutoSpace() && nLen > 0 && nLang != 0 ) {
    		ch = strText.charAt(nLen-1);
    		if ( !isSpaceChar(ch) && (Options.AutoSpaceAfterPeriod || ch != '.') ) {
    			if ( Native.isURLSpecialChar(ch) ) {
	    			int i = 0;
	    			// Scans back to the previous whitespace to isolate the last word. If none is
	    			// found, i ends at -1 and the word is the whole text.
	    			for ( i = nLen - 2; i >= 0; i-- ) {
	    				if ( isSpaceChar(strText.charAt(i)) ) {
	    					break;
	    				}
	    			}
	    			String strWord = strText.substring( i + 1 );
	    			if ( strWord.length() > 0 ) {
	    				// No space is added after a word that looks like a URL, so typing can
	    				// continue inside it.
	    				if ( !isURL(strWord) ) {
	    					if ( !Native.isNoSpaceAfterChar(ch)  ) {
	    						blUseAutoSpace = true;
	    					}
	    				}
	    			} else {
	    				if ( !Native.isNoSpaceAfterChar(ch)  ) {
							blUseAutoSpace = true;
						}
	    			}
    			} else if ( (nLang == 1 || nLang == 4 || nLang == 5)
    					&& (Native.ucIsAlphabet(ch) || !Native.isNoSpaceAfterChar(ch)) ) {
    				blUseAutoSpace = true;
    			} else if ( nLang == 2 || nLang == 3 || nLang == 6 ) {
    				// In languages 2, 3 and 6, a space follows digits, or characters that are
    				// neither Thai, Japanese nor Chinese and allow a space after them.
    				if ( Native.ucIsDigit(ch) || (!Native.dbIsTH(ch) && !Native.dbIsJA(ch) && !Native.dbIsZH(ch) && !Native.isNoSpaceAfterChar(ch)) ) {
    					blUseAutoSpace = true;
    				}
    			}
    		}
			if ( blUseAutoSpace ) {
				m_cLastAutoSpaceChar = ch;
			} else {
				m_cLastAutoSpaceChar = '\0';
			}
    	}
    	
		return blUseAutoSpace;
    }
    
	public String formatSentence( String strText )
	{
	    char c, cPrev = ' ', cNext;
	    int nLen = strText.length();
	    for ( int i = 0; i < nLen; i++ ) {
	        c = strText.charAt(i);
	        if ( i < nLen - 1 ) {
	            cNext = strText.charAt(i+1);
	        } else {
	            cNext = ' ';
	        }
	            
	        if ( cPrev == ' ' && c == 'i' && (cNext == ' ' || cNext == '\'') ) {
	            strText = strText.substring(0,i) + "I" + strText.substring(i+1);
	        }
	        
	        cPrev = c;
	    }
	    return strText;
	}
	
    public String formatSendWord( String strText, boolean ignoreLength, boolean ignoreAutoSpace )
    {
    	int nLang;
    	if ( m_KeyboardViewEx != null && (ignoreLength || strText.length() > 0) ) {
    		nLang = getKeyboardLanguage();

    		// Auto caps and one-shot shift capitalise the first letter, and one-shot shift then
    		// falls back to CapsMode. Otherwise shift acts as caps lock and upper-cases the whole
    		// word.
    		if ( isKeyboardLatin() && strText.length() > 0 && m_KeyboardViewEx.isShifted() ) {
    			if ( isEnableAutoCaps() ) {
    				strText = Native.ucToCapitalizeWord(strText);
    			} else if ( isEnableShiftMode() ) {
    				strText = Native.ucToCapitalizeWord(strText);
                    m_KeyboardViewEx.setShifted(Options.CapsMode);
    			} else {
    				strText = strText.toUpperCase();
    			}
    		}

    		if ( nLang != 0 ) {
    	    	// Returns only the untyped rest of the fast word. For example, with m_FastWordText
    	    	// "hel", "Hello" yields "lo".
    	    	if ( m_nSuggestionsMode == 2 && strText.toLowerCase().indexOf(m_FastWordText) == 0 ) {
    	    		return strText.substring(m_FastWordText.length());
    	    	} else {
    		    	if ( isUseAutoSpace() && !m_blDisableUseAutoSpace && !ignoreAutoSpace ) {
    		        		// After '.' or '?', DoubleSpaceOnNewSentence prepends two spaces
    		        		// instead of one.
    		        		if ( Options.DoubleSpaceOnNewSentence && (m_cLastAutoSpaceChar == '.' || m_cLastAutoSpaceChar == '?') ) {
        			    		strText = "  " + strText;			        		
    		        		} else {
	    		        		strText = " " + strText;
    		        		}
		    		}
    	    	}
    		}
    	}
    	return strText;
    }
    
    public void sendEnter()
    {
		// The delay of 100 ms, with earlier identical messages removed first, collapses repeated
		// calls into one. m_PostText holds the latest text.
		m_Handler.removeMessages( 6 );
		m_Handler.sendMessageDelayed( m_Handler.obtainMessage( 6 ), 100 );
    }
    
    public void postText( String strText )
    {
    	m_PostText = strText;
		m_Handler.removeMessages( 7 );
		m_Handler.sendMessageDelayed( m_Handler.obtainMessage( 7 ), 100 );
    }
    
    public void setText( String strText )
    {
    	m_PostText = strText;
		m_Handler.removeMessages( 8 );
		m_Handler.sendMessageDelayed( m_Handler.obtainMessage( 8 ), 100 );
    }
    
    public void setTextSendEnter( String strText )
    {
    	m_PostText = strText;
		m_Handler.removeMessages( 8 );
		m_Handler.sendMessageDelayed( m_Handler.obtainMessage( 9 ), 100 );
    }
    
    public String getText()
    {
        // Returns at most 5000 characters on each side of the cursor.
        return m_InputConnectionEx.getTextBeforeCursor(5000) + m_InputConnectionEx.getTextAfterCursor(5000);
    }
    
    public void clearText()
    {
		m_Handler.removeMessages( 10 );
		m_Handler.sendMessageDelayed( m_Handler.obtainMessage( 10 ), 100 );
    }
    
    public void appendText( String strText, boolean blFormat )
    {
		if ( isTempSuggestions() ) {
			hideSuggestionsPopup();
		}
		m_InputConnectionEx.beginBatchEdit();
		if ( m_InputConnectionEx.hasComposingText() ) {
			// Composing text is finished first, so the formatted text is not merged into the
			// composing region.
			finishComposingTextWithActions( false, true );
		}
		if ( blFormat ) {
			strText = formatSendWord( strText.toString(), false, false );
		}
		m_InputConnectionEx.commitText(strText, 0);
		m_InputConnectionEx.endBatchEdit();
        updatePos( Options.AutoCapsOnTyping );
    }
    
    public void onComposingText(String strText, boolean blUpdateShiftKey, boolean blUpdateSuggestions, boolean blCommitText)
    {
        if ( !m_InputConnectionEx.updateInputConnection() ) {
	    	return;
        }
        
    	if ( Options.BaseCharOn ) {
    		strText = Native.ucToBaseWord(strText);
    	}
    	
    	m_nSuggestionsMode = 0;
    	// Keeps the one-shot skip state for the candidates built from this input.
    	m_blDisableCandidateAutoSpace = m_blDisableUseAutoSpace;

		if ( blCommitText ) {
			boolean blIgnoreAutoSpace = false;
			char ch;
			
	        m_InputConnectionEx.beginBatchEdit();
        	finishComposingTextWithActions( false, true );

	        // Commit a pending auto space
	        String strPreText = formatSendWord("", true, false);
	    	if ( strPreText.length() > 0 ) {
		        m_InputConnectionEx.commitText(strPreText, 1);
	    		updateShift(true);
	    	}
	    	
	        boolean blComposing = true;
	        boolean blCommit = true;
	        
	        if ( strText.length() == 1 ) {
        		ch = strText.charAt(0);
        		// These characters are never composed. They are committed only when
        		// isCorrectSequence accepts the character to their left, or when there is no
        		// character to the left.
        		if ( isTHTopBottomSara(ch) ) {
	            	blComposing = false;

	            	String strLeftText = m_InputConnectionEx.getTextBeforeCursor(1);
	            	if ( strLeftText.length() > 0 ) {
	            		char chLeft = strLeftText.charAt(0);
	            		if ( isCorrectSequence(chLeft, ch) ) {
	            			blCommit = true;
	            		} else {
	            			blCommit = false;
	            		}
	            	}
        		} else {
		        	if ( Native.isSeparatorChar(ch) ) {
		            	blComposing = false;
	        		}
		        	blCommit = true;
        		}
	        }

	        if ( blComposing ) {
	    		String strWord = formatSendWord(strText, false, blIgnoreAutoSpace);
	    		
	            // Web editors get the whole word in one call. Other editors get it one character
	            // at a time.
	            if ( m_EditorInfoEx.isWebSubClass() ) {
	            	m_InputConnectionEx.appendComposingText(strWord);
	            } else {
	            	for ( int i = 0; i < strWord.length(); i++ ) {
	                    m_InputConnectionEx.appendComposingText(strWord.charAt(i));
	            	}
	            }
	        } else if ( blCommit ) {
		        m_InputConnectionEx.commitText(formatSendWord(strText, false, blIgnoreAutoSpace), 1);
	        }
	        
	        m_InputConnectionEx.endBatchEdit();
        } else {
              // Without commit, the raw text is appended with no formatting and no auto space.
              m_InputConnectionEx.appendComposingText(strText);
        }
        
        if ( blUpdateSuggestions ) {
        	postUpdateSuggestions( false );
        }
        
		if ( m_KeyboardViewEx != null ) {
	    	// Typing a single character ends a one-shot shift.
	    	if ( strText.length() == 1 && isEnableShiftMode() ) {
	            m_KeyboardViewEx.setShifted(Options.CapsMode);
	    	}
		}
		
        if ( blUpdateShiftKey ) {
            updateShift(false);
        }
        
        updatePos( blUpdateShiftKey );
    }
    
    private void postUpdateSuggestions( boolean blReset )
    {
    	if ( blReset ) {
        	if ( isTempSuggestions() ) {
        		m_nSuggestionsMode = 1;
        	}
        	m_blDisableCandidateAutoSpace = false;
    	}
    	
    	// Suggestions are refreshed 200 ms after the last call, so fast typing triggers only one
    	// update.
    	m_Handler.removeMessages( 1 );
		m_Handler.sendMessageDelayed( m_Handler.obtainMessage( 1 ), 200 );
		m_blPostUpdateSuggestions = true;
    }
    
	public void suggestionAddWord(String strWord)
	{
		int nLang = getKeyboardLanguage();
		
		int nVersion = Native.dbGetVersion(nLang);
		Resources res = getResources();
		// Version 1 databases are edited in place, and version 2 through the editor activity. Any
		// other version is ignored.
		if ( nVersion == 1 ) {
			if ( m_DatabaseManager.addUserWord(nLang, strWord, "", 0)) {
				showShortToast(res.getString(R.string.added_word, strWord));
			} else {
				showShortToast(res.getString(R.string.added_word_failed, strWord));
			}
		} else if ( nVersion == 2 ) {
    		handleHide();
        	Intent intent = new Intent();
    		intent.setClass(this, DatabaseEditor.class );
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	intent.putExtra("action", "add_word" );
        	intent.putExtra("lang", nLang );
        	intent.putExtra("word", strWord);
        	startActivity(intent);
		}
	}

	public void suggestionDeleteWord(String strWord)
	{
		int nLang = getKeyboardLanguage();

		int nVersion = Native.dbGetVersion(nLang);
		Resources res = getResources();
		if ( nVersion == 1 ) {
			// Kept in a field so the confirm listener deletes the same word.
			m_DeleteWord = strWord;
			// Without a window token no dialog can be attached, so the word is deleted without
			// asking.
			if ( getWindowToken() == null ) {
				if ( m_DatabaseManager.deleteWord(getKeyboardLanguage(), m_DeleteWord, "") ) {
					showShortToast(res.getString(R.string.deleted_word, m_DeleteWord));
				} else {
					showShortToast(res.getString(R.string.deleted_word_failed, m_DeleteWord));
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.db);
				builder.setTitle(getResources().getString(R.string.db_delete_question, m_DeleteWord));
				builder.setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							if ( m_DatabaseManager.deleteWord(getKeyboardLanguage(), m_DeleteWord, "") ) {
								showShortToast(res.getString(R.string.deleted_word, m_DeleteWord));
							} else {
								showShortToast(res.getString(R.string.deleted_word_failed, m_DeleteWord));
							}
							dialog.dismiss();
						}
				} );
				builder.setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
				} );
				
				AlertDialog d = builder.create();
				Window window = d.getWindow();
				
				WindowManager.LayoutParams lp = window.getAttributes();
				// The dialog is attached to the keyboard's window, because a service has no
				// activity window to own it.
				lp.token = TSwipe.this.getWindowToken();
				lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
				window.setAttributes(lp);
				window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				d.show();
			}
		} else if ( nVersion == 2 ) {
    		handleHide();
        	Intent intent = new Intent();
    		intent.setClass(this, DatabaseEditor.class );
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	intent.putExtra("action", "delete_word" );
        	intent.putExtra("lang", nLang );
        	// The editor is given the base form of the word.
        	intent.putExtra("word", m_DatabaseManager.getBaseWord(strWord));
        	startActivity(intent);
		}
	}
}
