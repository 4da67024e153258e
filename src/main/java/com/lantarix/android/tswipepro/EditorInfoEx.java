/*
 * Translates the EditorInfo of the field an input method is serving into a smaller set of
 * app-level input classes plus a web sub-class, and keeps them for later queries. update must run
 * before the getters and tests describe a field; with no argument it reads the service's current
 * editor, and until the first call everything reports the NULL class. getClassString turns the
 * stored class and sub-class into a readable label.
 */
package com.lantarix.android.tswipepro;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.EditorInfo;

class EditorInfoEx {

	// Constants
	static final String TAG = "com.lantarix.android.tswipepro.License";

	/**
	 * App-level codes compared against m_nInputClass; they are not the platform's input type
	 * values.
	 */
	public static final int INPUT_CLASS_NULL		= 0;
	public static final int INPUT_CLASS_DATETIME	= 1;
	public static final int INPUT_CLASS_DATE		= 2;
	public static final int INPUT_CLASS_TIME		= 3;
	public static final int INPUT_CLASS_NUMBER		= 4;
	public static final int INPUT_CLASS_PHONE		= 5;
	public static final int INPUT_CLASS_TEXT		= 6;
	public static final int INPUT_CLASS_EMAIL		= 7;
	public static final int INPUT_CLASS_PASSWORD	= 8;
	public static final int INPUT_CLASS_URI			= 9;

	public static final int INPUT_SUB_CLASS_NULL	= 0;
	public static final int INPUT_SUB_CLASS_WEB		= 1;
	
	// Member variables
	private InputMethodService m_InputMethodService	= null;
	/**
	 * Raw masked values from the last update; only m_nAction is exposed, through getAction.
	 */
	private int m_nAction = 0;
	private int m_nTypeClass = 0;
	private int m_nTypeVariation = 0;
	private int m_nInputClass = INPUT_CLASS_NULL;
	private int m_nInputSubClass = INPUT_SUB_CLASS_NULL;
	/**
	 * Changes only what isNullClass reports, never the stored class.
	 */
	private boolean m_blNullAsText = false;
	
	public EditorInfoEx(InputMethodService inputMethodService){
		m_InputMethodService = inputMethodService;
	}
	
	/**
	 * Reads the EditorInfo of the editor the service is currently attached to.
	 */
	public void update(){
		update(m_InputMethodService.getCurrentInputEditorInfo());
	}
	
	public void update(EditorInfo editorInfo){

		// Keeps the IME action id and the no-enter-action flag from imeOptions and drops every
		// other option bit.
		m_nAction 			= editorInfo.imeOptions		&  (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		m_nTypeClass 		= editorInfo.inputType		&  EditorInfo.TYPE_MASK_CLASS;
		m_nTypeVariation 	= editorInfo.inputType		&  EditorInfo.TYPE_MASK_VARIATION;
		// Reset on every update so a web sub-class from a previous field does not carry over.
		m_nInputSubClass	= INPUT_SUB_CLASS_NULL;

		switch( m_nTypeClass ){
			case EditorInfo.TYPE_NULL :
				m_nInputClass = INPUT_CLASS_NULL;
				break;
			case EditorInfo.TYPE_CLASS_NUMBER :
				m_nInputClass = INPUT_CLASS_NUMBER;
				break;
			case EditorInfo.TYPE_CLASS_PHONE :
				m_nInputClass = INPUT_CLASS_PHONE;
				break;
			case EditorInfo.TYPE_CLASS_DATETIME :
				m_nInputClass = INPUT_CLASS_DATETIME;
				break;
			case EditorInfo.TYPE_CLASS_TEXT :
				// Both hidden and visible passwords map to the same PASSWORD class.
				if( m_nTypeVariation == EditorInfo.TYPE_TEXT_VARIATION_PASSWORD 
					|| m_nTypeVariation == EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ){
					m_nInputClass = INPUT_CLASS_PASSWORD;
				}
				else if( m_nTypeVariation == EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ){
					m_nInputClass = INPUT_CLASS_EMAIL;
				}
				else if( m_nTypeVariation == EditorInfo.TYPE_TEXT_VARIATION_URI ){
					m_nInputClass = INPUT_CLASS_URI;
				}
				else if( m_nTypeVariation == EditorInfo.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT ){
					// Web variations set the WEB sub-class alongside their class, e.g. a web email
					// field gives EMAIL plus WEB.
					m_nInputSubClass = INPUT_SUB_CLASS_WEB;
					m_nInputClass = INPUT_CLASS_TEXT;
				}
				else if( m_nTypeVariation == EditorInfo.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS ){
					m_nInputSubClass = INPUT_SUB_CLASS_WEB;
					m_nInputClass = INPUT_CLASS_EMAIL;
				}
				else if( m_nTypeVariation == EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD ){
					m_nInputSubClass = INPUT_SUB_CLASS_WEB;
					m_nInputClass = INPUT_CLASS_PASSWORD;
				}
				else {
					m_nInputClass = INPUT_CLASS_TEXT;
				}
				break;
			// Any class value not listed above is treated as plain TEXT.
			default:
				m_nInputClass = INPUT_CLASS_TEXT;
				break;
		}
	}
	
	public int getAction(){
		return m_nAction;
	}
	
	public int getInputClass(){
		return m_nInputClass;
	}
	
	public int getInputSubClass(){
		return m_nInputSubClass;
	}

	public void setNullAsText(boolean blAsText){
		m_blNullAsText = blAsText;
	}
	
	public boolean isNullClass(){
		// After setNullAsText(true) a NULL field no longer counts as null here, though
		// getInputClass still returns INPUT_CLASS_NULL.
		return ((m_nInputClass == INPUT_CLASS_NULL) && (m_blNullAsText == false));
	}
	
	public boolean isDateTimeClass(){
		return (m_nInputClass == INPUT_CLASS_DATETIME);
	}
	
	public boolean isDateClass(){
		return (m_nInputClass == INPUT_CLASS_DATE);
	}
	
	public boolean isTimeClass(){
		return (m_nInputClass == INPUT_CLASS_TIME);
	}
	
	public boolean isNumberClass(){
		return (m_nInputClass == INPUT_CLASS_NUMBER);
	}
	
	public boolean isTextClass(){
		return (m_nInputClass == INPUT_CLASS_TEXT);
	}
	
	public boolean isEmailClass(){
		return (m_nInputClass == INPUT_CLASS_EMAIL);
	}

	public boolean isPasswordClass(){
		return (m_nInputClass == INPUT_CLASS_PASSWORD);
	}
	
	public boolean isUriClass(){
		return (m_nInputClass == INPUT_CLASS_URI);
	}
	
	public boolean isWebSubClass(){
		return (m_nInputSubClass == INPUT_SUB_CLASS_WEB);
	}
	
	/**
	 * Builds a label from the class and adds a suffix for the web sub-class, e.g. EMAIL plus WEB
	 * gives "EMAIL ADDRESS (WEB)".
	 */
	public String getClassString(){
		String strClass = "";
		
		switch( m_nInputClass ){
			case INPUT_CLASS_NULL 		: strClass = "NULL"; 			break;
			case INPUT_CLASS_DATETIME 	: strClass = "DATETIME"; 		break;
			case INPUT_CLASS_DATE 		: strClass = "DATE"; 			break;
			case INPUT_CLASS_TIME 		: strClass = "TIME"; 			break;
			case INPUT_CLASS_NUMBER 	: strClass = "NUMBER"; 			break;
			case INPUT_CLASS_PHONE 		: strClass = "PHONE"; 			break;
			case INPUT_CLASS_TEXT 		: strClass = "TEXT"; 			break;
			case INPUT_CLASS_EMAIL 		: strClass = "EMAIL ADDRESS"; 	break;
			case INPUT_CLASS_PASSWORD 	: strClass = "PASSWORD"; 		break;
			case INPUT_CLASS_URI 		: strClass = "URI"; 			break;
			default 					: strClass = "UNKNOWN";		 	break;
		}

		// Only the web sub-class adds a suffix; the NULL sub-class leaves the label as is.
		switch( m_nInputSubClass ){
			case INPUT_SUB_CLASS_WEB 	: strClass += " (WEB)"; 		break;
			default 					: 								break;
		}

		return strClass;
	}
}
