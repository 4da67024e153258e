/*
 * Implements an input method service that turns soft key presses, hardware key events, barcode
 * scans, voice results and remote text requests into edits of the focused field. Typed characters
 * go through onChar and handleCharacter into composing text or straight commits via
 * InputConnectionEx, and DatabaseManager lookups fill the suggestion views. Deferred work runs on
 * one Handler, where callers usually remove a pending message of the same id before posting it
 * again, so a burst of calls collapses into one run. Settings live in the static Options and Theme
 * objects, which loadSettings refills on creation and on most preference changes. Instance flags
 * track window mode, auto space, suggestion mode and the auto-select state, and most edits end
 * with updatePos so shift and auto space follow the text.
 */
package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.inputmethodservice.AbstractInputMethodService;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.lantarix.android.tswipepro.ui.UIFloatingWindow;
import com.lantarix.android.tswipepro.ui.UIMetrics;
import java.util.ArrayList;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.IntentFilter;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;
import java.util.List;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.speech.RecognizerIntent;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import android.speech.SpeechRecognizer;
import com.lantarix.android.tswipepro.iab.Inventory;
import com.lantarix.android.tswipepro.iab.Purchase;
import java.util.Date;

/**
 * Input method service that handles the keyboard's own negative key codes next to the standard
 * KeyEvent codes, switches layouts, and manages composing text, auto space and suggestions.
 * It also listens for preference, in-app purchase and license changes.
 * The Handler below is an inner class that holds a reference to this service; this annotation only
 * silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class TSwipe extends InputMethodService
	implements SharedPreferences.OnSharedPreferenceChangeListener, InAppManager.OnInAppListener, License.LicenseListener
{	
	static final String TAG = "com.lantarix.android.tswipepro.TSwipe";
	
	public final static int BRAND_NONE = 0;
	public final static int BRAND_SAMSUNG = 1;
	public final static int BRAND_HTC = 2;
	public final static int BRAND_MOTOROLA = 3;
	public final static int BRAND_ASUS = 4;
	public final static int BRAND_LG = 5;
	public final static int BRAND_ACER = 6;
	public final static int BRAND_DELL = 7;
	public final static int BRAND_SONY_ERICSSON = 8;
	
	/**
	 * BRAND_OTHER has the same value 0 as BRAND_NONE, so a stored brand id cannot tell "no brand"
	 * from "other brand".
	 */
	public final static int BRAND_OTHER = BRAND_NONE;

	public static final int SAMSUNG_APPS = 0;
		
	/**
	 * Values kept in m_nSuggestionsMode. They decide how pickSuggestionManually commits a tapped
	 * entry and whether hideSuggestionsPopup may close the list or must show it again.
	 */
	private final static int SUGGESTION_MODE_NONE = 0;
	private final static int SUGGESTION_MODE_NORMAL = 1;
	private final static int SUGGESTION_MODE_FAST_WORD = 2;
	private final static int SUGGESTION_MODE_EMOTION = 3;
	private final static int SUGGESTION_MODE_SYMBOL = 4;
	private final static int SUGGESTION_MODE_MATH_SYMBOL = 5;
	private final static int SUGGESTION_MODE_SELECTION = 6;
	
	public static final int SCREEN_LESS_THAN_4_INCHES = 0;
	public static final int SCREEN_4_6_INCHES = 1;
	public static final int SCREEN_7_8_INCHES = 2;
	public static final int SCREEN_9_10_INCHES = 3;
	
	/**
	 * These static fields are shared by every user of the class in the process, so every instance
	 * of the service reads and writes the same objects.
	 */
	public static TSwipeTheme Theme = new TSwipeTheme();
	public static TSwipeOptions Options = new TSwipeOptions();
	
	public static final int GRAVITY_TOP = 0;
	public static final int GRAVITY_LEFT = 1;
	public static final int GRAVITY_RIGHT = 2;
	public static final int GRAVITY_BOTTOM = 3;
	public static final int GRAVITY_CENTER = 4;
	public static final int GRAVITY_TOP_LEFT = 5;
	public static final int GRAVITY_TOP_RIGHT = 6;
	public static final int GRAVITY_BOTTOM_LEFT = 7;
	public static final int GRAVITY_BOTTOM_RIGHT = 8;
	
	public static final int SWIPE_LINE_STYLE_SMOOTH = 0;
	public static final int SWIPE_LINE_STYLE_STRAIGHT = 1;
	public static final int SWIPE_LINE_STYLE_GRADIENT = 2;
	public static final int SWIPE_LINE_STYLE_DASHED = 3;
	public static final int SWIPE_LINE_STYLE_GRADIENT_DASHED = 4;
	
	public static final int SWIPE_PREVIEW_TYPE_NONE = 0;
	public static final int SWIPE_PREVIEW_TYPE_CHARACTER = 1;
	public static final int SWIPE_PREVIEW_TYPE_WORD = 2;
	public static final int SWIPE_PREVIEW_TYPE_WORD_ON_BAR = 3;	

	/**
	 * Language ids are contiguous from LANG_FIRST to LANG_LAST. loadSettings passes the literals 1
	 * to 6 to setKeyboardOptions in this same order, and onScreenOff, showNotification and
	 * getLanguageVoiceName each list every language by hand, so adding a language means updating
	 * all of those places.
	 */
	public static final int LANG_NONE = 0;
	public static final int LANG_FIRST = 1;
	public static final int LANG_EN = LANG_FIRST + 0;
	public static final int LANG_TH = LANG_FIRST + 1;
	public static final int LANG_JA = LANG_FIRST + 2;
	public static final int LANG_ES = LANG_FIRST + 3;
	public static final int LANG_PL = LANG_FIRST + 4;
	public static final int LANG_ZH = LANG_FIRST + 5;	
	public static final int LANG_LAST = LANG_ZH;
	
	/**
	 * Listener handed to InputConnectionEx in onCreate. It can rewrite text before it reaches the
	 * editor, and it hears when composing text is removed.
	 */
	class IInputConnectionListener implements InputConnectionEx.InputConnectionListener
	{
		// Capitalizes a standalone English "i" while composing when auto caps is on
		@Override
		public boolean onProofText(StringBuilder proofText, boolean isComposingText)
		{
			// Every condition must hold: composing text, auto caps allowed in this field, the
			// English keyboard, and a proofed text of exactly "i". Any other input returns false
			// and leaves proofText untouched.
			if ((isComposingText) && 
				(isEnableAutoCaps()) &&
				(getKeyboardLanguage() == LANG_EN) && 
				(proofText.toString().equals("i")))
			{
				// If the character two places before the cursor is a letter or digit, the "i"
				// counts as part of a longer word and stays lowercase. Text shorter than two
				// characters skips this test, so an "i" at the start of the field is always
				// capitalized.
				String textBefore = m_InputConnectionEx.getTextBeforeCursor(10); 
				
				if ((textBefore.length() >= 2) &&
					(Native.ucIsAlphabetOrDigit(textBefore.charAt(textBefore.length() - 2))))
				{
					return false;
				}
				
				// The builder is rewritten in place, and the true return value reports that its
				// contents changed.
				proofText.setLength(0);
				proofText.append('I');

				return true;
			}
			
			return false;
		}

		@Override
		public void onComposingTextDeleted()
		{
			// Deleted composing text must not stay "solid", or onKey and handleDelete would treat
			// new composing text as a committed transform word.
			m_blSolidComposingText = false;
		}
	};
	
	/**
	 * Docked keyboard size in pixels, set only by onInitializeInterface from the screen size and
	 * the portrait or landscape size options. The window modes derive their default size from 80
	 * percent of these values.
	 */
	public static int KeyboardWidth;
	public static int KeyboardHeight;
	
	/**
	 * Message ids dispatched by m_Handler. Senders mostly call removeMessages and then
	 * sendMessageDelayed with the same id, so the latest request wins and rapid repeats run once.
	 */
	private final static int MSG_UPDATE_SUGGESTIONS = 1;
	private final static int MSG_UPDATE_SELECTION_SUGGESTIONS = 2;
	private final static int MSG_HIDE_SUGGESTIONS = 3;
	private final static int MSG_RESET_VOLUME = 4;
	private final static int MSG_SEND_ENTER = 6;
	private final static int MSG_POST_TEXT = 7;
	private final static int MSG_SET_TEXT = 8;
	private final static int MSG_SET_TEXT_SEND_ENTER = 9;
	private final static int MSG_CLEAR_TEXT = 10;
	private final static int MSG_INPUTVIEW_INVALIDATE = 11;
	private final static int MSG_KEY_SEQUENCE_TIMEOUT = 12;
	private final static int MSG_UPDATE_POS = 13;
	private final static int MSG_SCAN_RESULT = 14;		
	private final static int MSG_VOICE = 15;
	private final static int MSG_VOICE_TEXT_LIST = 16;
	private final static int MSG_INIT_DB = 17;
	private final static int MSG_WINDOW_MODE = 18;
	private final static int MSG_WINDOW_RESIZE = 19;
	private final static int MSG_WIZARD_DIALOG = 20;
	private final static int MSG_RESET_KEY = 21;
	private final static int MSG_UPDATE_TIME = 22;
	private final static int MSG_START_VOICE_RECOGNITION = 23;
	private final static int MSG_STOP_VOICE_RECOGNITION = 24;
	
	/**
	 * Values of Options.HwTypingMethod. SEQUENCE cycles through a key's sequence characters on
	 * every press and ignores shift and alt. SHIFT_ALT uses only the shift and alt states.
	 * SHIFT_ALT_SEQUENCE honours shift and alt first and cycles only when neither is down.
	 */
	private static final int HW_TYPING_METHOD_SHIFT_ALT = 0;
	private static final int HW_TYPING_METHOD_SEQUENCE = 1;
	private static final int HW_TYPING_METHOD_SHIFT_ALT_SEQUENCE = 2;
	
	private static final String EXTRA_CALLING_PACKAGE = "calling_package";
	private static final String EXTRA_ALTERNATES = "android.speech.extra.ALTERNATES";
	
	/**
	 * The same number is passed as a literal to notify and cancel in showNotification and
	 * onDestroy, so posting and removing both address one notification slot.
	 */
	private static final int NOTIFICATION_ID = 3589;
	
	/**
	 * Created without an explicit Looper, the handler runs on the thread that constructed the
	 * service, so every deferred editor and view update is serialized with the framework's input
	 * callbacks.
	 */
	Handler m_Handler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	int nAnimationScene;
	    	// Read once per message. The cases that replace the whole field do nothing when no
	    	// editor is connected at the time the message arrives.
	    	InputConnection inputConnection = getCurrentInputConnection();
	    	
	        switch (msg.what)
	        {
		        case MSG_UPDATE_SUGGESTIONS:
		        	
		        	// The flag is cleared before the update runs, so onChar can tell a pending
		        	// update from one that already happened.
		        	m_blPostUpdateSuggestions = false;
	    			updateSuggestions();
		        	break;
		        case MSG_UPDATE_SELECTION_SUGGESTIONS:
		            updateSelectionSuggestions();
		        	break;
	        	case MSG_HIDE_SUGGESTIONS:
	        		hideSuggestionsPopup();
	        		break;
				case MSG_RESET_VOLUME:
					
					// Clearing the flag first makes the next keySound read the system volume
					// again, instead of keeping the value saved before this burst of key sounds.
					m_blResetVolume = false;
					resetVolume();
					break;
				case MSG_SEND_ENTER:
					
					// Sent through onChar so the newline follows the same separator, IME action
					// and EnterForNewline rules as a typed Enter.
					onChar('\n');
					break;
				case MSG_POST_TEXT:
				
					// m_PostText holds only the latest text given to postText, setText or
					// setTextSendEnter; the value is read here when the message runs, not when it
					// was posted.
					appendText(m_PostText, false);
					break;
				case MSG_SET_TEXT:
					if (inputConnection != null)
					{
						// Putting the cursor at 0 and deleting 10000 characters on each side
						// empties fields up to that size before appendText inserts the new text.
						inputConnection.setSelection(0, 0);
						inputConnection.deleteSurroundingText(10000, 10000);
						appendText(m_PostText, false);
					}
										
					break;
				case MSG_SET_TEXT_SEND_ENTER:
					if (inputConnection != null)
					{
						inputConnection.setSelection(0, 0);						
						inputConnection.deleteSurroundingText(10000, 10000);
						appendText(m_PostText, false);
						// Enter is sent after the new text, so a form action sees the replaced
						// content.
						onChar('\n');
					}
					
					break;
				case MSG_CLEAR_TEXT:
					
					if (inputConnection != null)
					{
						inputConnection.setSelection(0, 0);
						inputConnection.deleteSurroundingText(10000, 10000);
					}
					
					break;
				case MSG_INPUTVIEW_INVALIDATE:
										
					// The view may not exist yet, or may have been replaced by a window mode
					// switch, when the delayed invalidate arrives.
					if (m_KeyboardViewEx != null)
					{
						m_KeyboardViewEx.invalidate();
					}
				    
					break;
				case MSG_KEY_SEQUENCE_TIMEOUT:
					
					// Ends the multi-tap sequence started in onKeyDown. The count returns to 0, so
					// the next press of any key begins with its first sequence character, and
					// handleCharacter appends instead of replacing. A short vibration signals that
					// the sequence has ended.
					m_blHardwareSequenceOn = false;
					m_nHardwareSequenceCount = 0;
					hwKeyVibrate();
					
					break;
				case MSG_UPDATE_POS:
				
					// Forces a shift refresh, then clears the flag that handleDelete set together
					// with this message, so onUpdateSelection does not run the same update again.
					updatePos(true);
					m_blWaitingUpdatePos = false;
					break;
				case MSG_SCAN_RESULT:

					// Scanning starts an activity after hiding the keyboard, so the scanned text
					// is committed first and the keyboard is then shown again.
					appendText(m_ScanResult, false);
					handleShow();
					break;
				case MSG_VOICE:
					
					msgVoiceHandle();
					break;
				case MSG_VOICE_TEXT_LIST:

					msgVoiceTextListHandle();
					break;
				case MSG_INIT_DB:
					
					// A true result from initDB selects animation scene 0 and false selects scene
					// 1; the scene id is only handed on to stopAnimation.
					nAnimationScene = (m_DatabaseManager.initDB(getKeyboardLanguage(), false)) ? 0 : 1;
				    
					if (m_KeyboardViewEx != null)
					{
						m_KeyboardViewEx.stopAnimation(nAnimationScene);
					}
						
					break;
				case MSG_WINDOW_MODE:
				
					// Switching window mode needs an attached view with a window token. Until one
					// exists the message reposts itself every 18 ms.
					if (getWindowToken() != null)
					{
						switchWindowMode();
					}
					else
					{
						Message wmmsg = Message.obtain(this, MSG_WINDOW_MODE);
						this.sendMessageDelayed(wmmsg, 18); 	
					}
					
					break;
				case MSG_WINDOW_RESIZE:
					
					// The border is 0.6 mm on each side and the grip width comes from the options.
					// For example, a 600x400 px window with a 4 px border and a 36 px grip leaves
					// a 556x392 px client area for the layout.
					int borderSize = (int)UIMetrics.getWidthPerMM(0.6f);
					int gripWidth = (int)UIMetrics.getWidthPerMM(Options.WindowGripWidthMM);
					
				    KeyboardLayout keyboardLayout = m_KeyboardLayoutManager.getKeyboardLayout();
				    
				    int width = m_KeyboardWindow.getWidth();
					int height = m_KeyboardWindow.getHeight();
				    int clientWidth = width - (borderSize * 2 + gripWidth);
				    int clientHeight = height - (borderSize * 2);

				    // The layout is offset by one border on the top and left, plus the grip when
				    // it sits on the left. Otherwise the grip sits past the client area on the right.
				    if(Options.WindowGripLeft)
				        keyboardLayout.move(borderSize + gripWidth, borderSize);
				    else
				        keyboardLayout.move(borderSize, borderSize);
				    keyboardLayout.resize(clientWidth, clientHeight);
				    
				    // The view covers the whole window, border and grip included, while the layout
				    // above fills only the client area inside them.
				    m_KeyboardViewEx.setMeasure(width, height);
				    // Only the width of the window's suggestion strip follows the window; height 0
				    // is passed as in the other suggestion initializations.
				    m_SuggestionsWindowView.setMeasure(width, 0);

					break;
				case MSG_WIZARD_DIALOG:

					// Waits until a window token exists and no window mode switch is still queued,
					// retrying every 20 ms. The keyboard is then hidden and MainWizard is started
					// as a new task, since a service has no task of its own.
					if ((getWindowToken() != null) && !m_Handler.hasMessages(MSG_WINDOW_MODE))
					{
						handleHide();
						Intent intent = new Intent();
						intent.setClass(TSwipe.this, MainWizard.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						startActivity(intent);
					}
					else
					{
						Message wmmsg = Message.obtain(this, MSG_WIZARD_DIALOG);
						this.sendMessageDelayed(wmmsg, 20); 	
					}
					
					break;
				case MSG_RESET_KEY:

		        	resetKey();
					break;
		        case MSG_UPDATE_TIME:

					updateTime();
					break;
		        case MSG_START_VOICE_RECOGNITION:

		        	// Passing false skips m_VoiceIntelligent.init, so a delayed restart continues
		        	// the current voice session instead of starting a new one.
		        	startVoiceRecognition(false);
					break;	
		        case MSG_STOP_VOICE_RECOGNITION:

		        	stopVoiceRecognition();
					break;					
	      	}
	    }
	};
	
	private ContextEx m_ContextEx;
	/**
	 * Replaced by enableWindowMode, disableWindowMode and onCreateInputView. Code that keeps a
	 * reference to it across those calls ends up with a view that is no longer shown.
	 */
	private KeyboardViewEx m_KeyboardViewEx;
	/**
	 * Empty input view installed while the floating window holds the real keyboard. getWindowToken
	 * prefers it, and popups anchor to it in floating mode.
	 */
	private EmptyKeyboardView m_EmptyKeyboardView;
	
	EditText m_DialogFreqEdit;
	EditText m_DialogWordEdit;
	EditText m_DialogWordV2Edit;
			
	private EditorInfoEx m_EditorInfoEx;
	private InputConnectionEx m_InputConnectionEx;
	private IInputConnectionListener m_InputConnectionListener;
	
	/**
	 * m_blWindowMode is true in both window modes, and m_blFloatingWindowMode tells which one is
	 * active. disableWindowMode and clearWindowMode leave the floating flag as last set, so it is
	 * only meaningful while m_blWindowMode is true.
	 */
	private boolean m_blWindowMode = false;
	private boolean m_blFloatingWindowMode = false;
	/**
	 * The window object exists from the start. m_KeyboardWindowLayout and m_SuggestionsWindowView
	 * start null and are only dereferenced in loadSettings when both window mode flags are set.
	 */
	private UIFloatingWindow m_KeyboardWindow = new UIFloatingWindow();
	/**
	 * One Toast is reused for every message, so a new message replaces the text of the one on
	 * screen instead of queueing behind it.
	 */
	private Toast m_Toast = null;
	
	private PopupWindow m_SuggestionsPopup;  		
	private PopupWindow m_FastMessagesPopup; 	
	private View m_SuggestionsLayout; 			
	private View m_FastMessagesLayout; 		
	/**
	 * Three suggestion views receive the same lists through setSuggestionsWords and
	 * setPreviewWord. m_SuggestionsView sits in the popup, m_SuggestionsBarView is the framework
	 * candidates view, and m_SuggestionsWindowView docks to the floating window and exists only in
	 * floating mode.
	 */
	private SuggestionsView m_SuggestionsView;
	private FastMessagesView m_FastMessagesView;
	
	private VoiceIntelligent m_VoiceIntelligent;
	private IVoiceInputListener m_VoiceInputListener;	
	
	/**
	 * Created on first use by startVoiceRecognition and reused afterwards; stopVoiceRecognition
	 * only acts once it exists.
	 */
	private VoiceInput8 m_VoiceInput8 = null;
	
	private LinearLayout m_KeyboardWindowLayout = null;
	private SuggestionsView m_SuggestionsBarView;
	private SuggestionsView m_SuggestionsWindowView = null;
	
	private DatabaseManager m_DatabaseManager;
	
	/**
	 * Best suggestion for the current composing text, taken from list entry 1 because entry 0 is
	 * the typed word. While the state is SUGGESTION_STATE_PICK, onChar commits it when a separator
	 * is typed.
	 */
	private String m_Suggestion;
	
	/**
	 * True while suggestions use the candidates bar, false after adjustSuggestionsHeight moves
	 * them into the popup over the keyboard. onStartInput sets it back to true.
	 */
	private boolean m_blSuggestionsBarMode = true;
	private boolean m_blPostUpdateSuggestions = false;
	private boolean m_blWaitingUpdatePos = false;
	/**
	 * Auto-select cycle: updateSuggestions sets PICK when the composing text has suggestions, a
	 * separator in onChar then commits m_Suggestion and sets BACK, and a delete while BACK
	 * restores m_LastComposing as composing text. onKey and most of onChar reset the state to
	 * NONE.
	 */
	private int m_nSuggestionState = SUGGESTION_STATE_NONE;
	/**
	 * Composing text whose lookup found no candidates. While newer composing text starts with it,
	 * ignoring case, updateSuggestions skips the lookup. For example, after "xq" found nothing,
	 * "xqz" is not looked up, but "xa" is.
	 */
	private String m_NotFoundComposing = "";
	/**
	 * Composing text as of the last suggestion update. It is restored when a delete follows an
	 * auto-selected suggestion, and used in place of an empty suggestion.
	 */
	private String m_LastComposing;
	private boolean m_blSolidComposingText = false;	// true: finish composing text before handling a key
	
	private static final int SUGGESTION_STATE_NONE = 0;
	private static final int SUGGESTION_STATE_PICK = 1;
	private static final int SUGGESTION_STATE_BACK = 2;
	private static final int SUGGESTION_STATE_PASS = 3;
	
	/**
	 * Fast words from the last getFastWord call. sortByFastWord compares other candidate lists
	 * against them.
	 */
	ArrayList<CharSequence> m_FastWordList = new ArrayList<CharSequence>();	
	/**
	 * Lowercased text the fast words were fetched for. In SUGGESTION_MODE_FAST_WORD,
	 * formatSendWord removes it from the start of a picked word because that part is already in
	 * the editor; for example, prefix "he" and the pick "hello" commit "llo".
	 */
	private String m_FastWordText;
	
	//Voice input
	ArrayList<CharSequence> m_VoiceTextList = new ArrayList<CharSequence>();
	
	private int m_nOrientation = Configuration.ORIENTATION_PORTRAIT;
		
	/**
	 * Set when a fast word list is shown, so the next updateSelectionSuggestions run after a
	 * cursor move shows nothing and does not replace it. Each run of that method clears the flag
	 * again.
	 */
	private boolean m_blDisableSelectionSuggestions = false;
	/**
	 * 0 after new composing input, 1 when a reset shows temporary suggestions or for swipe and
	 * transform lists, 2 for fast words (formatSendWord then strips the m_FastWordText prefix),
	 * 3 for emotions, 5 for math symbols. Values 4 and 6 are only read, in pickSuggestionManually.
	 */
	private int m_nSuggestionsMode = SUGGESTION_MODE_NONE;
		
	/**
	 * Non-null exactly while the hardware layout preview is open. onKeyDown uses it to toggle the
	 * preview, and onChangeLayout reopens it so it shows the new layout.
	 */
	private AlertDialog m_HardwareLayoutDialog = null;
	/**
	 * Last seen hardKeyboardHidden value. onConfigurationChanged reacts only when the new
	 * configuration differs from it, and showNotification reads it to decide whether the language
	 * indicator is shown.
	 */
	private int m_nHardwareKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_UNDEFINED;  
	
	/**
	 * Set by onHardwareChar and onHardwareKey and cleared by onSoftwareKey. updateSuggestions then
	 * chooses the hardware candidate lookup, and handleCharacter honours HwSuggestionsOn.
	 */
	private boolean m_blHardwareKey = false;
	/**
	 * Multi-tap state. While it is on, each press of the same key replaces the last composed
	 * character with the key's next sequence character. The count is the number of presses since
	 * the sequence started and picks that character by modulo.
	 */
	private boolean m_blHardwareSequenceOn = false;
	private int m_nHardwareSequenceCount = 0;
		
	private License m_License;
	private AlertDialog m_LicenseWarningDialog = null;	
	
	private KeyboardLayoutManager m_KeyboardLayoutManager = null;
	private HardwareKeyboardAddon m_HardwareKeyboardAddon = null;
	
	/**
	 * Only GO, SEARCH and NEXT are kept; anything else becomes IME_ACTION_UNSPECIFIED, which is 0.
	 * onChar compares against 0 to decide whether Enter may stay a plain newline when
	 * EnterForNewline is on.
	 */
	private int m_nImeAction = EditorInfo.IME_ACTION_UNSPECIFIED;
		
	private NotificationManager m_NotificationManager;
    private NotificationClient m_NotificationClient = new NotificationClient();    
    /**
     * Time of the last notification request; requestNotification asks the server again only when
     * more than an hour has passed since then.
     */
    private long m_nNotificationTime = 0;
    
    private String m_ScanResult;
    
    private HttpServer m_HttpServer;    
       
    private Network m_Network;
    private TelephonyManager m_TelephonyManager;
    
    /**
     * Rate limit for word-wise delete: handleDelete ignores delete presses until 200 ms have
     * passed since the last word or space run was removed.
     */
    private Timeout m_DeleteByWordTimeout = new Timeout();
    private String m_DeleteWord;
    
    /**
     * Limits how often onAlreadyRegistered may re-verify the license.
     */
    private Timeout m_VerifyTimeout = new Timeout();
    
    /**
     * Set only by onRegistered. It gates window modes, emotions, math symbols, fast messages, the
     * web key and the voice touch command state.
     */
    private boolean m_blRegistered = false;
    /**
     * Cleared by TurnOffProMode and set again by onRegistered; isEnableSwipe requires it.
     */
    private boolean m_blProMode = true;

	/**
	 * Auto-space state last computed by isUseAutoSpace. updatePos compares against it and
	 * invalidates the keyboard view only when the state actually changes.
	 */
	private boolean m_blUseAutoSpace = false;
	/**
	 * Reset by updatePos, onWindowShown and onChangeLayout, so a skip requested with key -200
	 * lasts only until the next edit or layout change.
	 */
	private boolean m_blDisableUseAutoSpace = false;	// skip auto space once
	/**
	 * Carries a pending skip through composing: onComposingText copies m_blDisableUseAutoSpace
	 * into it, and pickSuggestionManually turns it back into a skip when the candidate is
	 * committed, even though updatePos cleared the original flag in between.
	 */
	private boolean m_blDisableCandidateAutoSpace = false;
	/**
	 * Character that made isUseAutoSpace return true, or '\0' when it returned false.
	 * formatSendWord checks it for '.' or '?' to decide on a double space.
	 */
	private char m_cLastAutoSpaceChar = '\0';

	
	private AudioManager m_AudioManager;
	/**
	 * System volume saved before the first key sound of a burst. m_blResetVolume stays true until
	 * MSG_RESET_VOLUME restores that value, one second after the last key sound.
	 */
	private int m_nOldSoundVolume;
	private boolean m_blResetVolume = false;
	private String m_PostText;
	/**
	 * Contents of webkey.htm, loaded on first use by getWebKeyHTML and kept for later calls. It
	 * stays empty if loading fails, so the next call tries again.
	 */
	private String m_WebKeyHTML = "";
	/**
	 * Session created by the base class and kept so that toggleInput and handleShow can call
	 * toggleSoftInput on it later.
	 */
	AbstractInputMethodService.AbstractInputMethodSessionImpl m_Session;
	/**
	 * True while the editor is in the text selection mode started through
	 * performContextMenuAction. Arrow keys then move the selection end instead of the cursor, and
	 * copy or cut leave the mode.
	 */
	private boolean m_blSelected = false;
	/**
	 * Set by moveCursorLeft when Options.FixThai is on. onUpdateSelection then steps over marks to
	 * the left instead of to the right, and clears the flag once no mark is next to the cursor.
	 */
	private boolean m_blNavLeft = false;
    /**
     * Selection last reported to onUpdateSelection, -1 until the first report after onStartInput.
     * The cursor helpers compute absolute offsets from these values, and cut checks them for a
     * non-empty selection.
     */
    private int m_nLastSelStart = -1;
    private int m_nLastSelEnd = -1;
    private TSwipeReceiver m_TSwipeReceiver = null;
    private VoiceReceiver m_VoiceReceiver = null;
    
    ArrayList<Integer> m_VoiceLengthList = new ArrayList<Integer>();
    
    /**
     * Symbols listed by the hardware symbol shortcut. They are shown as suggestion type 5 in
     * SUGGESTION_MODE_SYMBOL, so a tap commits the symbol without formatting.
     */
    private String[] mSymList = {"(", ")", "<", ">", "[", "]", "{", "}", "\u00ab", "\u00bb", "~", "@", "#", "&", "^",
            ",", "|", "_", "!", "\u00a1", "?", "\u00bf", ":", ";", ".", "\u00b0", "\u2022", "'", "\"", "`", "\u00b4",
            "\\", "+", "-", "*", "/", "%", "\u00b1", "\u00d7", "\u00f7", "=", "\u00a9", "\u00ae", "\u2122", "$",
            "\u20ac", "\u00a5", "\u00a3", "\u0e3f", "\u00a2"};
    
    private InAppManager m_InAppManager;    
	
    @Override
    public Context getApplicationContext()
    {
    	return super.getApplicationContext();
    }
    
    @Override
    public AbstractInputMethodService.AbstractInputMethodSessionImpl onCreateInputMethodSessionInterface()
    {
    	// The base class still creates the session; it is only captured here for toggleSoftInput
    	// calls later.
    	m_Session = super.onCreateInputMethodSessionInterface();
    	return m_Session;
    }   


	@SuppressLint("ShowToast")
	@Override
	public void onCreate() {
		super.onCreate();
		final Context AppContext = getBaseContext();
		// INITIALIZE VARIABLES
        m_TelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        m_AudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        m_NotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Options receives the application context before any manager is built or loadSettings
		// fills it below.
		Options.SetContext(AppContext);
		m_KeyboardLayoutManager = new KeyboardLayoutManager(this);
		m_HardwareKeyboardAddon = new HardwareKeyboardAddon(AppContext);
		m_Toast = Toast.makeText(getBaseContext(), "", Toast.LENGTH_SHORT);
		// CREATE DIRECTORIES
        final String szSDCardPath = Environment.getExternalStorageDirectory().getPath();
        // Private directories are created under a fixed package data path, and the public ones
        // under the external storage root. makeDirs is called on every service creation.
        FileManager.makeDirs("/data/data/com.lantarix.android.tswipepro/purchases/");
        FileManager.makeDirs("/data/data/com.lantarix.android.tswipepro/addons/");
        FileManager.makeDirs("/data/data/com.lantarix.android.tswipepro/layouts/");
		FileManager.makeDirs(szSDCardPath + "/lantarix/addons/");
		FileManager.makeDirs(szSDCardPath + "/lantarix/backup/");
		FileManager.makeDirs(szSDCardPath + "/lantarix/fonts/");
		FileManager.makeDirs(szSDCardPath + "/lantarix/layouts/");
		FileManager.makeDirs(szSDCardPath + "/lantarix/themes/");
		// INITIALIZE VARIABLES
		m_ContextEx = new ContextEx(getBaseContext());
		m_EditorInfoEx = new EditorInfoEx(this);
		m_InputConnectionListener = new IInputConnectionListener();
		// InputConnectionEx keeps the editor info and the listener. Both exist before it, and all
		// later text access goes through this wrapper.
		m_InputConnectionEx = new InputConnectionEx(this, m_EditorInfoEx, m_InputConnectionListener);
		m_Network = new Network(getBaseContext());
		m_DatabaseManager = new DatabaseManager(getApplicationContext());
		// When a language database starts loading, the keyboard plays an animation. MSG_INIT_DB
		// then finishes loading on the handler 10 ms later and stops the animation with the scene
		// chosen by the result.
		m_DatabaseManager.setOnInitDB(new DatabaseManager.OnInitDB() {
			@Override
			public void OnInit(int Lang) {
				if(m_KeyboardViewEx != null) {
					m_KeyboardViewEx.startAnimation();
				}
				
				m_Handler.sendMessageDelayed(m_Handler.obtainMessage(MSG_INIT_DB), 10);
			}
		});
		
		m_HttpServer = new HttpServer(this);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// From now on every preference change calls onSharedPreferenceChanged, which reloads all
		// settings except for the window geometry, opacity and time keys this service writes
		// itself.
		sp.registerOnSharedPreferenceChangeListener(this);
		
		initWindowMetrics();
		
		// WINDOW CONFIG
		m_nOrientation = getResources().getConfiguration().orientation;
		// Orientation and hardware keyboard state are recorded at creation, so the first
		// onConfigurationChanged compares against real values. UIMetrics was initialized just
		// before because loadSettings converts millimetre options to pixels with it.
		m_nHardwareKeyboardHidden = getResources().getConfiguration().hardKeyboardHidden;
		
		LayoutInflater inflate = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// FAST MESSAGES
		m_FastMessagesPopup = new PopupWindow(getBaseContext());
		m_FastMessagesLayout = inflate.inflate(R.layout.fast_messages, null);
		m_FastMessagesView = (FastMessagesView)m_FastMessagesLayout.findViewById(R.id.fast_messages_view);
		// Both popups wrap their content and have no background drawable; their size is measured
		// again each time they are shown.
		m_FastMessagesPopup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		m_FastMessagesPopup.setContentView(m_FastMessagesLayout);
		m_FastMessagesPopup.setBackgroundDrawable(null);
		m_FastMessagesPopup.setTouchable(true);
		// SUGGESTIONS
		m_SuggestionsPopup = new PopupWindow(getBaseContext());
		m_SuggestionsLayout = inflate.inflate(R.layout.suggestions, null);
		m_SuggestionsView = (SuggestionsView)m_SuggestionsLayout.findViewById(R.id.suggestions_view);
		m_SuggestionsPopup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		m_SuggestionsPopup.setContentView(m_SuggestionsLayout);
		m_SuggestionsPopup.setBackgroundDrawable(null);
		m_SuggestionsPopup.setTouchable(true);
		
		// THEME
		Theme.setContext(getBaseContext());
		
		// LOAD SETTINGS
		loadSettings("");
		
		// BROADCAST
        try {
            // The receiver accepts broadcasts only from senders holding the package's BROADCAST
            // permission. Any registration exception is swallowed, and onDestroy still tries to
            // unregister.
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction("com.lantarix.android.tswipepro.ScanBarcode");
            m_TSwipeReceiver = new TSwipeReceiver();
            m_TSwipeReceiver.setService(this);
            registerReceiver(m_TSwipeReceiver, intentFilter, "com.lantarix.android.tswipepro.permission.BROADCAST", null);
        } catch(Exception ex) {
		}
		
		// The voice listener must exist before VoiceReceiver is built, because the receiver
		// forwards results to it.
		m_VoiceInputListener = new IVoiceInputListener();
		
		// VoiceIntelligent edits through the same InputConnectionEx and reads the same
		// DatabaseManager as typed input does.
		m_VoiceIntelligent = new VoiceIntelligent(m_InputConnectionEx, m_DatabaseManager);
		
		// VOICE RECEIVER
        try {
            IntentFilter voiceFilter = new IntentFilter("com.lantarix.android.tswipepro.VoiceReceiver");
            m_VoiceReceiver = new VoiceReceiver(m_VoiceInputListener);
            registerReceiver(m_VoiceReceiver, voiceFilter, "com.lantarix.android.tswipepro.permission.BROADCAST", null);
        } catch(Exception ex) {
		}
        
        // LICENSE
        m_License = new License(this, null, null, this);
        
		// PURCHASE
		m_InAppManager = new InAppManager(this);
		// bind is asynchronous. onInAppBound then checks the inventory, and
		// onInAppCheckInventoryFinished unbinds, so the purchase check runs once per service
		// creation.
		m_InAppManager.setOnInAppListener(this);
		m_InAppManager.bind();
	}

	
	public void onScanBarcode(String szBarCode) {
		if(szBarCode != null) {
			// The latest code is stored and the handler commits it 100 ms later; a second scan
			// inside that time replaces the first. A null code is ignored.
			m_ScanResult = szBarCode;
			m_Handler.removeMessages(MSG_SCAN_RESULT);
			m_Handler.sendMessageDelayed(m_Handler.obtainMessage(MSG_SCAN_RESULT), 100);
		}
	}


	public void onScreenOn() {
	}


	/**
	 * Frees the native dictionary of each language that is not enabled, checking every language
	 * separately. Dictionaries of enabled languages stay loaded.
	 */
	public void onScreenOff() {
        // RELEASE DATABASE
        if(m_KeyboardLayoutManager.isEnableLanguage(LANG_EN) == false)
			Native.dbRelease(LANG_EN);
        if(m_KeyboardLayoutManager.isEnableLanguage(LANG_TH) == false)
			Native.dbRelease(LANG_TH);
        if(m_KeyboardLayoutManager.isEnableLanguage(LANG_JA) == false)
			Native.dbRelease(LANG_JA);
        if(m_KeyboardLayoutManager.isEnableLanguage(LANG_ES) == false)
			Native.dbRelease(LANG_ES);
        if(m_KeyboardLayoutManager.isEnableLanguage(LANG_PL) == false)
			Native.dbRelease(LANG_PL);
        if(m_KeyboardLayoutManager.isEnableLanguage(LANG_ZH) == false)
			Native.dbRelease(LANG_ZH);
	}


	@Override
	public void onDestroy() {
		// Receivers are unregistered in the reverse order of their registration in onCreate, then
		// the preference listener is removed.
		if(m_VoiceReceiver != null) {
			unregisterReceiver(m_VoiceReceiver);
		}
		
        if(m_TSwipeReceiver != null) {
            unregisterReceiver(m_TSwipeReceiver);
		}
        
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.unregisterOnSharedPreferenceChangeListener(this);
		
		// Sound effects are loaded only while the volume option is positive, so they are unloaded
		// under the same condition.
		if(TSwipe.Options.SoundVolume > 0) {
			m_AudioManager.unloadSoundEffects();
		}
		
        // NOTIFICATION
        m_NotificationManager.cancel(3589);
        
		// RELEASE DATABASES
		m_DatabaseManager.releaseDBs();
		// RELEASE SQLITE
		m_DatabaseManager.releaseSQLite();
		
		// The web key server is stopped only if toggleWebKey left it listening.
		if(m_HttpServer != null && m_HttpServer.isEnable()) {
			m_HttpServer.stopListening();
		}
		
		super.onDestroy();
	}

	
	/**
	 * Posts a permanent language indicator only while a hardware keyboard layout is loaded and the
	 * hardware keyboard is exposed; in every other case the indicator is removed.
	 */
	private void showNotification() {
        if(m_HardwareKeyboardAddon != null && 
        m_HardwareKeyboardAddon.hasLayout() == true && 
        m_nHardwareKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            Notification notification;
            String message = "";
            int iImage = 0;
            // A language outside LANG_EN to LANG_ZH leaves an empty message and icon 0.
            switch(getKeyboardLanguage()) {
                case LANG_EN:
                    message = "English Keyboard";
                    iImage = R.drawable.indicator_en;
                    break;
                case LANG_TH:
                    message = "Thai Keyboard";
                    iImage = R.drawable.indicator_th;
                    break;
                case LANG_JA:
                    message = "Japanese Keyboard";
                    iImage = R.drawable.indicator_ja;
                    break;
                case LANG_ES:
                    message = "Spanish Keyboard";
                    iImage = R.drawable.indicator_es;
                    break;
                case LANG_PL:
                    message = "Polish Keyboard";
                    iImage = R.drawable.indicator_pl;
                    break;
                case LANG_ZH:
                    message = "Chinese Keyboard";
                    iImage = R.drawable.indicator_zh;
                    break;
            }
            // The ticker text is null, so the indicator appears without scrolling text.
            notification = new Notification(iImage, 
                null, 
                System.currentTimeMillis());
            Intent notificationIntent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notification.setLatestEventInfo(this, "TSwipe-Pro", message, contentIntent);
            // FLAG_NO_CLEAR keeps the indicator through "clear all"; only a cancel with the same
            // id removes it.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            m_NotificationManager.notify(3589, notification);
        } else {
            m_NotificationManager.cancel(3589);
        }
	}

	
	/**
	 * Initialize window metric
	 */
	private void initWindowMetrics() {
        // The default display is read again on each call so a rotation is picked up;
        // Options.onSetDisplayMetrics runs after UIMetrics.init and therefore sees the new values.
        DisplayMetrics newMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(newMetrics);
		UIMetrics.init(newMetrics);
		// DISPLAY
		Options.onSetDisplayMetrics();
	}

	
	@Override
	public void onInitializeInterface() {
		initWindowMetrics();
        
		boolean blLandscape = false;
		int nKeyboardWidth = 0;
		int nKeyboardHeight = 0;
		// Orientation is decided by comparing the screen sides. For example, a 720x1280 screen
		// with PortraitHeight 45 gives a keyboard 1280*45/100 = 576 px high. The width is the
		// screen width minus the portrait shorten width converted from millimetres.
		if(UIMetrics.ScreenWidth <= UIMetrics.ScreenHeight) {
			// PORTRAIT MODE
			nKeyboardWidth = UIMetrics.ScreenWidth - (int)UIMetrics.getWidthPerMM(Options.PortraitShortenWidth);
			nKeyboardHeight = UIMetrics.ScreenHeight * Options.PortraitHeight / 100;
			blLandscape = false;
		} else {
			// LANDSCAPE MODE
			nKeyboardWidth = UIMetrics.ScreenWidth - (int)UIMetrics.getWidthPerMM(Options.LandscapeShortenWidth);
			nKeyboardHeight = UIMetrics.ScreenHeight * Options.LandscapeHeight / 100;
			blLandscape = true;
		}
        // INIT
		TSwipe.KeyboardWidth = nKeyboardWidth;
		TSwipe.KeyboardHeight = nKeyboardHeight;
        
		// The docked view takes the new size only outside floating mode, where the floating window
		// sets the view size itself.
		if((m_blWindowMode == false || m_blFloatingWindowMode == false) &&
		m_KeyboardViewEx != null) {
			m_KeyboardViewEx.setMeasure(TSwipe.KeyboardWidth, TSwipe.KeyboardHeight);
		}
        // Layouts are rebuilt for the new size and orientation, and are told whether voice
        // recognition is available.
        m_KeyboardLayoutManager.loadKeyboardLayouts(TSwipe.KeyboardHeight, 
            TSwipe.KeyboardWidth, 
            blLandscape, 
            TSwipe.Options.VoiceRecognitionOn);
	}


	@Override
	public View onCreateInputView() {
		// Pending messages of the old view are cleared before a freshly inflated view replaces it.
		if(m_KeyboardViewEx != null) {
            m_KeyboardViewEx.ClearMessages();
        }
        // CREATE VIEW
        m_KeyboardViewEx = (KeyboardViewEx)getLayoutInflater().inflate(R.layout.input, null);
		// SERVICE
		m_KeyboardViewEx.setService(this);
		// SHIFT
		m_KeyboardViewEx.setShifted(false);
		// MEASURE
		m_KeyboardViewEx.setMeasure(TSwipe.KeyboardWidth, TSwipe.KeyboardHeight);
        // LICENSE
        m_License.setView(m_KeyboardViewEx);
        // SET KEYBOARD
		setKeyboard(m_KeyboardLayoutManager.getKeyboardLayout());
		// The layout is applied and shift reset first. After that, any window mode is dropped and
		// the layout goes back to docked size; onStartInputView re-enters window mode through
		// MSG_WINDOW_MODE. The empty placeholder is returned only when the service is registered
		// and both the Window and FloatingWindow options are on, because the floating window then
		// holds the real keyboard.
		updateShift(false);
		// CREATE EMPTY INPUT VIEW
		m_EmptyKeyboardView = (EmptyKeyboardView)getLayoutInflater().inflate(R.layout.empty_input, null);
		// WINDOW MODE
		clearWindowMode();
		// RETURN VIEW
		return(m_blRegistered && isEnterWindowMode() && isEnterFloatingWindowMode() ? 
				m_EmptyKeyboardView : m_KeyboardViewEx);
	}


	@Override
	public boolean onEvaluateFullscreenMode() {
		// Uses the orientation stored by onConfigurationChanged, which calls updateFullscreenMode
		// so the framework asks again after a rotation.
		return(m_nOrientation == Configuration.ORIENTATION_LANDSCAPE ? 
			Options.LandscapeFullscreen : 
			Options.PortraitFullscreen);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// HARD KEYBOARD CHANGED
		int nHardKeyboardHidden = newConfig.hardKeyboardHidden;
		// Only a change of hardKeyboardHidden acts. Exposing a hardware keyboard hides the soft
		// one, hiding it closes the layout preview, and either change updates the notification.
		if(nHardKeyboardHidden != m_nHardwareKeyboardHidden) {
			// KEYBOARD CHANGED
			if(nHardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
				// DISABLE SOFT KEYBOARD IN DELAY
				handleHide();
			} else {
				// HIDE LAYOUT DIALOG
				hideHwLayoutDialog();
			}
			m_nHardwareKeyboardHidden = nHardKeyboardHidden;
			// SHOW NOTIFICATION
			showNotification();
		}
		// ORIENTATION CHANGED
		if(m_nOrientation != newConfig.orientation) {
			// updateFullscreenMode makes the framework query onEvaluateFullscreenMode again with
			// the new orientation.
			m_nOrientation = newConfig.orientation;
            updateFullscreenMode();
		}
	}


    @Override
    public void onConfigureWindow(Window win, boolean isFullscreen, boolean isCandidatesOnly) {
        super.onConfigureWindow(win, isFullscreen, isCandidatesOnly);

        initWindowMetrics();
        // The status bar height is estimated as 25 dp; at 320 dpi that is 320*25/160 = 50 px.
        final int nStatusBarHeight = (int) (UIMetrics.ScreenDensityDpi * 25 / 160f);
        
        // Only fullscreen windows are shortened, and only when the shorten option for the current
        // orientation is positive. The window height becomes the screen height minus the status
        // bar and the shortening in millimetres; otherwise the framework layout stays.
        if(isFullscreen == true) {
            // PORTRAIT FULLSCREEN
            if(UIMetrics.ScreenWidth <= UIMetrics.ScreenHeight &&
            Options.PortraitFullscreenShortenHeight > 0) {
                int nShorten = (int)UIMetrics.getHeightPerMM(Options.PortraitFullscreenShortenHeight);
                win.setLayout(UIMetrics.ScreenWidth, 
                    UIMetrics.ScreenHeight - nStatusBarHeight - nShorten);
            } else 
            // LANDSCAPE FULLSCREEN
            if(UIMetrics.ScreenWidth > UIMetrics.ScreenHeight &&
            Options.LandscapeFullscreenShortenHeight > 0) {
                int nShorten = (int)UIMetrics.getHeightPerMM(Options.LandscapeFullscreenShortenHeight);
                win.setLayout(UIMetrics.ScreenWidth - 0,
                    UIMetrics.ScreenHeight - nStatusBarHeight - nShorten);
            }
        }
	}


	@Override
	public View onCreateCandidatesView() {
		// The bar is created hidden with height 0 passed to initView. setSuggestionsBarShown
		// decides later whether the framework shows it, and loadSettings builds a new bar when the
		// bar height option changes.
		m_SuggestionsBarView = new SuggestionsView(this);
		m_SuggestionsBarView.setFont(Options.getTypeFace());
		m_SuggestionsBarView.initView(this, UIMetrics.ScreenWidth, 0);
		setSuggestionsBarShown(false);
		return(m_SuggestionsBarView);
	}

	
	@Override
	public void onComputeInsets(Insets outInsets) {
		super.onComputeInsets(outInsets);
		// Outside fullscreen, the content inset starts at the visible top, so the application
		// resizes around the candidates bar as well as the keyboard.
		if(isFullscreenMode() == false) {
			outInsets.contentTopInsets = outInsets.visibleTopInsets;
		}
	}


	@Override
	public void onStartInput(EditorInfo editorInfo, boolean restarting) {
		// Any composing text from the previous field is committed before the new EditorInfo is
		// read, so it is not carried into the new field.
		super.onStartInput(editorInfo, restarting);
		// FINISH COMPOSING
		finishComposingTextWithActions(false, true);
		// EDITOR INFO
		m_EditorInfoEx.update(editorInfo);
		// SUGGESTIONS BAR
		m_blSuggestionsBarMode = true;
		m_nLastSelStart = -1;
		m_nLastSelEnd = -1;
		m_blSelected = false;
		// IME ACTION
		switch(m_EditorInfoEx.getAction()) {
		case EditorInfo.IME_ACTION_GO:
		case EditorInfo.IME_ACTION_SEARCH:
		case EditorInfo.IME_ACTION_NEXT:
			// Only GO, SEARCH and NEXT are kept here; onStartInputView computes the action again
			// from imeOptions when the view starts.
			m_nImeAction = m_EditorInfoEx.getAction();
			break;
		default:
			m_nImeAction = EditorInfo.IME_ACTION_UNSPECIFIED;
		}
        // KEYBOARD
        m_KeyboardLayoutManager.setImeOptions(editorInfo.imeOptions);
		// KEYBOARD TYPE
		int nKeyboardType = KeyboardLayoutManager.KEYBOARD_TYPE_ALPHABET;
		switch(m_EditorInfoEx.getInputClass()) {
		case EditorInfoEx.INPUT_CLASS_DATETIME:
		case EditorInfoEx.INPUT_CLASS_NUMBER:
		case EditorInfoEx.INPUT_CLASS_PHONE:
			nKeyboardType = KeyboardLayoutManager.KEYBOARD_TYPE_NUMBER;
			break;
		default:
			break;
		}
        // SET KEYBOARD TYPE
		if(restarting == false) {
        	// A restart in the same field keeps the keyboard type the user switched to. A fresh
        	// start picks the number keyboard for date-time, number and phone fields and the
        	// alphabet keyboard for everything else.
        	m_KeyboardLayoutManager.setKeyboardType(nKeyboardType);
		}
        // SHIFT
		if(m_KeyboardViewEx != null) {
            boolean blShift = false;
            // Shift starts on only for text-class fields with auto caps allowed in a Latin layout;
            // otherwise it starts off.
            if(m_EditorInfoEx.isTextClass() == true && 
            isEnableAutoCaps() == true &&
            isKeyboardLatin() == true) {
                // SET SHIFT
                blShift = true;
            }
            m_KeyboardViewEx.setShifted(blShift);
            m_KeyboardViewEx.invalidateAll();
        }
        // SHOW NOTIFICATION
        showNotification();
        // HIDE ALL POPUP
        hideSuggestionsPopup();
        // INIT COMPOSING
        m_InputConnectionEx.init();
	}


	@Override
	public void onFinishInput() {
		super.onFinishInput();
		m_InputConnectionEx.finishComposingText();
		// Composing text was just finished, so this hides a NORMAL-mode list and leaves other
		// modes alone.
		updateSuggestions();
		// HIDE ALL POPUP
		hideSuggestionsPopup();
	}

	
	@Override
	public void onStartInputView(EditorInfo attribute, boolean restarting) {
		super.onStartInputView(attribute, restarting);
		// IME ACTION
		final int nImeAction = attribute.imeOptions & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		switch(nImeAction) {
		case EditorInfo.IME_ACTION_GO:
		case EditorInfo.IME_ACTION_SEARCH:
		case EditorInfo.IME_ACTION_NEXT:
			m_nImeAction = nImeAction;
			break;
		default:
			m_nImeAction = EditorInfo.IME_ACTION_UNSPECIFIED;
		}
        // KEYBOARD
        m_KeyboardLayoutManager.setImeOptions(attribute.imeOptions);
        setKeyboard(m_KeyboardLayoutManager.getKeyboardLayout());
		// WINDOW MODE
		if(isEnterWindowMode() == true) {
			// Window mode waits 100 ms so the view can get a window token; MSG_WINDOW_MODE keeps
			// retrying until one exists.
			m_Handler.removeMessages(MSG_WINDOW_MODE);
			m_Handler.sendMessageDelayed(m_Handler.obtainMessage(MSG_WINDOW_MODE), 100);
		}
		// WIZARD (never applied)
		if(Options.VersionCode == 0) {
			m_Handler.removeMessages(MSG_WIZARD_DIALOG);
			m_Handler.sendMessageDelayed(m_Handler.obtainMessage(MSG_WIZARD_DIALOG), 100);
		}
	}


    /**
     * Runs the network request off the main thread, and stores the results in the database only
     * when the request reports success.
     */
    private class requestNotificationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if (m_NotificationClient.request()) {
                m_NotificationClient.saveDatabase(m_DatabaseManager);
            }
            return null;
        }
    }


    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        int count;
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);

        if (Options.FixThai) {
            // keep the cursor from landing between a Thai character and its trailing vowel marks
            count = m_InputConnectionEx.countThaiSaraRight();
            // count is the number of marks right of the new cursor. Moving right, the cursor jumps
            // past them; for example, a cursor at 10 with two marks after it ends at 12. Moving
            // left, a collapsed cursor goes one further left and then past the marks found to its
            // left. setSelection triggers another onUpdateSelection, and when that call finds no
            // marks the left flag is cleared.
            if (count > 0) {
                InputConnection ic = getCurrentInputConnection();
                if (ic != null) {
                    // For a selection, a leftward move trims the moving end by one and a rightward
                    // move pushes it past the marks; which end moves depends on whether start is
                    // greater than end.
                    if (m_blNavLeft) {
                        if (newSelStart == newSelEnd) {
                            count = m_InputConnectionEx.countThaiSaraLeft();
                            ic.setSelection(newSelStart - 1 - count, newSelStart - 1 - count);
                        } else if (newSelStart > newSelEnd) {
                            ic.setSelection(newSelEnd, newSelStart - 1);
                        } else {
                            ic.setSelection(newSelStart, newSelEnd - 1);
                        }
                    } else {
                        if (newSelStart == newSelEnd) {
                            newSelStart += count;
                            newSelEnd += count;
                            ic.setSelection(newSelStart, newSelEnd);
                        } else if (newSelStart > newSelEnd) {
                            newSelStart += count;
                            ic.setSelection(newSelEnd, newSelStart);
                        } else {
                            newSelEnd += count;
                            ic.setSelection(newSelStart, newSelEnd);
                        }
                    }
                }
            } else
                m_blNavLeft = false;
        } else
            m_blNavLeft = false;

        // The cursor left the composing region, so the composing word is committed as it stands.
        // With no composing text and a plain cursor, suggestions for the word at the cursor follow
        // when both suggestion options are on.
        if (newSelStart != candidatesEnd || newSelEnd != candidatesEnd) {
            if (m_InputConnectionEx.hasComposingText()) {
                m_InputConnectionEx.finishComposingText();
                updateSuggestions();

                if (m_KeyboardViewEx != null)
                    m_KeyboardViewEx.onUpdateCursor();

            } else if (Options.SuggestionsOn && Options.SuggestWordsAtCursor && newSelStart == newSelEnd) {
                // This is a debounce. Rapid cursor moves leave only one pending MSG_UPDATE_SELECTION_SUGGESTIONS, sent
                // 200 ms after the last move.
                m_Handler.removeMessages(MSG_UPDATE_SELECTION_SUGGESTIONS);
                m_Handler.sendMessageDelayed(m_Handler.obtainMessage(MSG_UPDATE_SELECTION_SUGGESTIONS), 200);
            }
        }

        // A pending position update forces a shift refresh whatever AutoCapsOnTyping says. It also
        // cancels the delayed MSG_UPDATE_POS so the update does not run twice.
        if (m_blWaitingUpdatePos) {
            m_Handler.removeMessages(MSG_UPDATE_POS);
            m_blWaitingUpdatePos = false;
            updatePos(true);
        } else {
            if (m_KeyboardViewEx == null || !m_KeyboardViewEx.isDrawGesture())
                updatePos(Options.AutoCapsOnTyping);
        }

        // Stored after the adjustments above; the cursor helpers, cut and InputConnectionEx all
        // work from these positions.
        m_nLastSelStart = newSelStart;
        m_nLastSelEnd = newSelEnd;
        m_InputConnectionEx.updateSelection(newSelStart, newSelEnd);
    }


    /**
     * Runs after most edits. It refreshes shift when asked, recomputes auto space, and ends a
     * one-time skip.
     */
    private void updatePos(boolean updateShiftKey) {
        if (updateShiftKey)
            updateShift(false);

        boolean useAutoSpace = isUseAutoSpace();

        // MSG_INPUTVIEW_INVALIDATE is sent only when the auto-space state actually changes, and it is debounced
        // by 200 ms.
        if (m_blUseAutoSpace != useAutoSpace) {
            m_blUseAutoSpace = useAutoSpace;
            m_Handler.removeMessages(MSG_INPUTVIEW_INVALIDATE);
            m_Handler.sendMessageDelayed(m_Handler.obtainMessage(MSG_INPUTVIEW_INVALIDATE), 200);
        }

        // A skip requested with key -200 applies only to the next word formatted before this
        // point, since almost every edit ends here.
        m_blDisableUseAutoSpace = false;
    }


    @Override
    public void onDisplayCompletions(CompletionInfo[] completions) {
    }


    /**
     * Matches a configured shortcut. When a modifier is set it must be down and the key's base
     * code must equal keyCode. A shortcut without a modifier also matches through the key's
     * current alt, shift or base code. A shortcut whose modifier and key are both 0 would match
     * every key, which is why loadSettings replaces that case with a fallback.
     */
    private boolean isSpecialKeyDown(KeyboardLayout.SectionKey sectionKey, int modifierKeyCode, int keyCode) {

        boolean add = true;
        if (modifierKeyCode != 0) {
            if (!m_HardwareKeyboardAddon.isModifierDown(modifierKeyCode)) {
                add = false;
            }
        }

        if (add && keyCode != 0) {
            if (!Key.compareKeyCode(sectionKey.m_nKeyCode, keyCode)) {
                add = false;
            }
        }

        // without a modifier, the key may also match through its current shift/alt code
        if (!add) {
            int addedKeyCode;
            if (m_HardwareKeyboardAddon.isAltDown()) {
                addedKeyCode = sectionKey.m_nAltCode;
            } else if (m_HardwareKeyboardAddon.isShiftDown()) {
                addedKeyCode = sectionKey.m_nShiftCode;
            } else {
                addedKeyCode = sectionKey.m_nKeyCode;
            }

            if (modifierKeyCode == 0
                    && Key.compareKeyCode(addedKeyCode, keyCode)) {
                add = true;
            } else {
                add = false;
            }
        }

        return (add);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        InputConnection ic = getCurrentInputConnection();
        boolean eat = true;
        int scanCode = event.getScanCode();

        char ch;

        // Debug option that shows the raw scan code and key code of each press.
        if (Options.HwShowKeyCode){
            String text = "scanCode=" + scanCode + ", " + "keyCode=" + keyCode;
            showShortToast(text);

        }

        // The hardware layout handles the key only with a connected editor and a loaded layout.
        // Shift typing mode 1 also needs a verified license. Otherwise the framework's default
        // handling runs.
        if (ic != null && m_HardwareKeyboardAddon != null && m_HardwareKeyboardAddon.hasLayout()
                && (m_HardwareKeyboardAddon.getShiftTyping() != 1 || m_License.verifyKey())) {
            // getKeyDown maps the event to a key of the loaded layout; null means the layout does
            // not cover it, and the event goes to the framework.
            KeyboardLayout.SectionKey sectionKey = m_HardwareKeyboardAddon.getKeyDown(ic, scanCode, keyCode, event);
            if (sectionKey != null) {

                // Shortcuts are checked before anything else, in the order language, preview,
                // symbol. Their key states are marked for clearing so that onKeyUp swallows the
                // matching key-ups.
                if (isSpecialKeyDown(sectionKey, Options.HwLanguageModifierKeyCode, Options.HwLanguageKeyCode)) {
                    m_HardwareKeyboardAddon.setClearState(Options.HwLanguageModifierKeyCode);
                    m_HardwareKeyboardAddon.setClearState(Options.HwLanguageKeyCode);
                    // -108 is the next-language code handled by onChangeLayout.
                    onChangeLayout(-108, 0, null);
                } else if (isSpecialKeyDown(sectionKey, Options.HwPreviewModifierKeyCode, Options.HwPreviewKeyCode)) {
                    m_HardwareKeyboardAddon.setClearState(Options.HwPreviewModifierKeyCode);
                    m_HardwareKeyboardAddon.setClearState(Options.HwPreviewKeyCode);
                    if (m_HardwareLayoutDialog == null)
                        showHwLayoutDialog();
                    else
                        hideHwLayoutDialog();
                } else if (isSpecialKeyDown(sectionKey, Options.HwSymbolModifierKeyCode, Options.HwSymbolKeyCode)) {
                    m_HardwareKeyboardAddon.setClearState(Options.HwSymbolModifierKeyCode);
                    m_HardwareKeyboardAddon.setClearState(Options.HwSymbolKeyCode);
                    showHwSymbolDialog();
                } else if (Options.HwLeftKeyDeleteOn && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    onHardwareKey(KeyEvent.KEYCODE_DEL);
                } else if (m_HardwareKeyboardAddon.isAltDown() && sectionKey.m_isAltCommand) {
                    if (!onKeySupported(sectionKey.m_nAltCode)) {
                        if (keyCode == sectionKey.m_nAltCode)
                            eat = super.onKeyDown(keyCode, event);
                        else
                            m_InputConnectionEx.keyDownUp(sectionKey.m_nAltCode);
                    } else {
                        // Repeatable commands act on key down so auto-repeat works; non-repeatable
                        // ones act once, on key up in onKeyUp.
                        if (sectionKey.m_isRepeatable) {
                            onHardwareKey(sectionKey.m_nAltCode);
                            m_HardwareKeyboardAddon.clearAltState(ic);
                        }
                    }
                } else if (m_HardwareKeyboardAddon.isShiftDown() && sectionKey.m_isShiftCommand) {
                    if (!onKeySupported(sectionKey.m_nShiftCode)) {
                        if (keyCode == sectionKey.m_nShiftCode)
                            eat = super.onKeyDown(keyCode, event);
                        else
                            m_InputConnectionEx.keyDownUp(sectionKey.m_nShiftCode);
                    } else {
                        if (sectionKey.m_isRepeatable) {
                            onHardwareKey(sectionKey.m_nShiftCode);
                            m_HardwareKeyboardAddon.clearShiftState(ic);
                        }
                    }
                } else if (sectionKey.m_isBaseCommand) {
                    if (!onKeySupported(sectionKey.m_nBaseCode)) {
                        if (keyCode == sectionKey.m_nBaseCode)
                            eat = super.onKeyDown(keyCode, event);
                        else
                            m_InputConnectionEx.keyDownUp(sectionKey.m_nBaseCode);
                    } else {

                        if (sectionKey.m_isRepeatable) {
                            // toggle selection mode when shift state and selection state disagree on arrow keys
                            if (m_HardwareKeyboardAddon.getShiftTyping() == 1  && (sectionKey.m_nBaseCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                                    sectionKey.m_nBaseCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                                    sectionKey.m_nBaseCode == KeyEvent.KEYCODE_DPAD_UP ||
                                    sectionKey.m_nBaseCode == KeyEvent.KEYCODE_DPAD_DOWN  ) ) {
                                if (m_HardwareKeyboardAddon.isShiftDown() && ! m_blSelected) {
                                    onHardwareKey(-135);
                                } else if (! m_HardwareKeyboardAddon.isShiftDown() && m_blSelected) {
                                    onHardwareKey(-135);
                                }
                            }

                            onHardwareKey(sectionKey.m_nBaseCode);
                        }

                    }

                } else if (m_HardwareKeyboardAddon.isCtrlDown() && keyCode == KeyEvent.KEYCODE_A) {
                    // Ctrl with A, C, X or V maps to the service's select all, copy, cut and paste
                    // codes.
                    onHardwareKey(-134);
                } else if (m_HardwareKeyboardAddon.isCtrlDown() && keyCode == KeyEvent.KEYCODE_C) {
                    onHardwareKey(-141);
                } else if (m_HardwareKeyboardAddon.isCtrlDown() && keyCode == KeyEvent.KEYCODE_X) {
                    onHardwareKey(-140);
                } else if (m_HardwareKeyboardAddon.isCtrlDown() && keyCode == KeyEvent.KEYCODE_V) {
                    onHardwareKey(-142);
                } else {
                    // Shift typing mode 1: shift inverts the case of a Latin base character, other
                    // keys give their shift character, and shift is released after one key. Alt
                    // gives the alt character and then releases alt.
                    if (m_HardwareKeyboardAddon.getShiftTyping() == 1) {
                        if (m_HardwareKeyboardAddon.isShiftDown()) {
                            ch = sectionKey.m_nBaseChar;

                            if (Native.ucIsLatinAlphabet(ch)) {
                                ch = Native.ucToInvertCase(ch);
                            } else
                                ch = sectionKey.m_nShiftChar;

                            m_HardwareKeyboardAddon.setClearState(-111); // always clear after shift
                        } else if (m_HardwareKeyboardAddon.isAltDown()) {
                            ch = sectionKey.m_nAltChar;
                            m_HardwareKeyboardAddon.clearAltState(ic);
                        } else
                            ch = sectionKey.m_nBaseChar;
                    } else if (Options.HwTypingMethod == HW_TYPING_METHOD_SEQUENCE) {
                        // Multi-tap: a different key restarts the count. For example, with three
                        // sequence characters the presses give indexes 0, 1, 2 and then 3 % 3 = 0,
                        // so the fourth press wraps to the first character.
                        if (sectionKey != m_HardwareKeyboardAddon.getLastSectionKey()) {
                            m_nHardwareSequenceCount = 0;
                        }

                        int count1 = sectionKey.getSequenceCount();
                        int mod = m_nHardwareSequenceCount % count1;
                        ch = sectionKey.getSequenceChar(mod);

                        m_blHardwareSequenceOn = true;
                        m_nHardwareSequenceCount++;
                        // Each press reschedules MSG_KEY_SEQUENCE_TIMEOUT, so the sequence stays open until
                        // HwSequenceTimeout passes with no press.
                        m_Handler.removeMessages(MSG_KEY_SEQUENCE_TIMEOUT);
                        m_Handler.sendMessageDelayed(m_Handler.obtainMessage(MSG_KEY_SEQUENCE_TIMEOUT),
                                Options.HwSequenceTimeout);
                    } else {
                        if (m_HardwareKeyboardAddon.isShiftDown()) {
                            ch = sectionKey.m_nBaseChar;

                            if (Native.ucIsLatinAlphabet(ch)) {
                                ch = Native.ucToInvertCase(ch);
                            } else
                                ch = sectionKey.m_nShiftChar;

                            m_HardwareKeyboardAddon.clearShiftStateOne(ic); // clear shift, but not caps
                        } else if (m_HardwareKeyboardAddon.isAltDown()) {
                            ch = sectionKey.m_nAltChar;
                            m_HardwareKeyboardAddon.clearAltState(ic);
                        } else if (Options.HwTypingMethod == HW_TYPING_METHOD_SHIFT_ALT_SEQUENCE) {
                            if (sectionKey != m_HardwareKeyboardAddon.getLastSectionKey()) {
                                m_nHardwareSequenceCount = 0;
                            }

                            int count1 = sectionKey.getSequenceCount();
                            int mod = m_nHardwareSequenceCount % count1;
                            ch = sectionKey.getSequenceChar(mod);

                            m_blHardwareSequenceOn = true;
                            m_nHardwareSequenceCount++;
                            m_Handler.removeMessages(MSG_KEY_SEQUENCE_TIMEOUT);
                            m_Handler.sendMessageDelayed(m_Handler.obtainMessage(MSG_KEY_SEQUENCE_TIMEOUT),
                                    Options.HwSequenceTimeout);
                        } else {
                            ch = sectionKey.m_nBaseChar;
                        }
                    }

                    // A zero character means the key types nothing in the current state.
                    if (ch > 0) {
                        onHardwareChar(ch);
                    }

                }

            } else {
                eat = super.onKeyDown(keyCode, event);
            }
        } else {
            eat = super.onKeyDown(keyCode, event);
        }

        return (eat);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        InputConnection ic = getCurrentInputConnection();
        boolean eat = true;
        int scanCode = event.getScanCode();

        if (ic != null && m_HardwareKeyboardAddon != null && m_HardwareKeyboardAddon.hasLayout()) {
            KeyboardLayout.SectionKey sectionKey = m_HardwareKeyboardAddon.getKeyUp(ic, scanCode, keyCode, event);
            if (sectionKey != null) {

                // Key-ups of shortcut keys already handled on key down are swallowed here, so they
                // never reach the editor.
                if (m_HardwareKeyboardAddon.doClearState(ic, keyCode)) {
                    // consumed by clearing the pending key state
                } else if (m_HardwareKeyboardAddon.isAltDown() && sectionKey.m_isAltCommand) {
                    if (!onKeySupported(sectionKey.m_nAltCode))
                        eat = super.onKeyUp(keyCode, event);
                    else if (!sectionKey.m_isRepeatable) {
                        onHardwareKey(sectionKey.m_nAltCode);
                        m_HardwareKeyboardAddon.clearAltState(ic);
                    }
                } else if (m_HardwareKeyboardAddon.isShiftDown() && sectionKey.m_isShiftCommand) {
                    if (!onKeySupported(sectionKey.m_nShiftCode))
                        eat = super.onKeyUp(keyCode, event);
                    else if (!sectionKey.m_isRepeatable) {
                        onHardwareKey(sectionKey.m_nShiftCode);
                        m_HardwareKeyboardAddon.clearShiftState(ic);
                    }
                } else if (sectionKey.m_isBaseCommand) {
                    if (!onKeySupported(sectionKey.m_nBaseCode))
                        eat = super.onKeyUp(keyCode, event);
                    else if (!sectionKey.m_isRepeatable) {
                        onHardwareKey(sectionKey.m_nBaseCode);
                    }
                }

            } else {
                eat = super.onKeyUp(keyCode, event);
            }
        } else {
            eat = super.onKeyUp(keyCode, event);
        }

        return (eat);
    }


    private void requestNotification() {
        // at most once an hour
        if (Global.millisecondsFrom(m_nNotificationTime) > 3600000L) {
            m_nNotificationTime = System.currentTimeMillis();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The stored minNotificationDT, or 0 when it was never stored, is passed to the client
            // before the background request starts.
            long minNotificationDT = prefs.getLong("minNotificationDT", 0);
            m_NotificationClient.setMinBeginDT(minNotificationDT);

            new requestNotificationTask().execute();
        }
    }


    public int getNotificationNewMessageCount() {
        return (m_NotificationClient.getNewMessageCount());
    }


    @Override
    public void onWindowShown() {
        super.onWindowShown();

        setHardwareAcceleration();

        // With AlwaysShowSuggestions on, the bar is shown as soon as the window appears, even
        // before there are words in it.
        if (Options.AlwaysShowSuggestions) {
            setSuggestionsBarShown(true);
        }

        Theme.setTheme(true);

        // The SQLite databases are checked and opened each time the keyboard appears, and the
        // notification request and license check run in the same place.
        m_DatabaseManager.checkDBsSQLite();
        m_DatabaseManager.initSQLite();
        requestNotification();
        m_License.verifyKey();

        updateShift(false);

        // The auto-space state is resynced without sending MSG_INPUTVIEW_INVALIDATE. That message is sent only
        // by updatePos when the state changes afterwards.
        m_blUseAutoSpace = isUseAutoSpace();
        m_blDisableUseAutoSpace = false;

        // KEYBOARD_TYPE_SYMBOL reopens the symbol keyboard and KEYBOARD_TYPE_NUMBER the number keyboard. Other types keep the
        // current keyboard.
        switch (m_KeyboardLayoutManager.getKeyboardType()) {
            case KeyboardLayoutManager.KEYBOARD_TYPE_SYMBOL:
                onEnterSYM();
                break;
            case KeyboardLayoutManager.KEYBOARD_TYPE_NUMBER:
                onEnterNUM();
                break;
        }

        if (m_KeyboardViewEx != null)
            m_KeyboardViewEx.clearKeyboard();

        // Shows the floating window again, or rebuilds window mode when the floating option
        // changed while the keyboard was hidden.
        showWindowMode();

        // Paired with dbFreeSkipWords in onWindowHidden, so the native skip list exists only while
        // the keyboard is visible.
        Native.dbAllocSkipWords();
    }


    @Override
    public void onWindowHidden() {
        // Suggestions, popups, the license dialog and voice input are all closed before the base
        // class hides the window.
        clearSuggestions();
        hideSuggestionsPopup();
        hideFastMessagesPopup(false);

        if (m_LicenseWarningDialog != null) {
            m_LicenseWarningDialog.dismiss();
            m_LicenseWarningDialog = null;
        }

        stopVoiceRecognition();

        if (m_KeyboardViewEx != null)
            m_KeyboardViewEx.onHidden();

        // Only the floating window is hidden; window mode itself stays on for the next show.
        hideWindowMode();

        Native.dbFreeSkipWords();

        super.onWindowHidden();
    }


    /**
     * Converts key-relative coordinates to positions for the popup. Floating mode adds the
     * window's real origin; docked and in-view modes add the keyboard view's position in its
     * window.
     */
    public void updatePreviewKey(PopupWindow popupWindow, int x, int y, int width, int height) {
        int xParent, yParent;
        int[] location = new int[2];

        if (m_blWindowMode && m_blFloatingWindowMode) {
            popupWindow.update(m_KeyboardWindow.getRealX() + x, m_KeyboardWindow.getRealY() + y, width, height);
        } else {
            m_KeyboardViewEx.getLocationInWindow(location);
            xParent = location[0];
            yParent = location[1];
            popupWindow.update(x + xParent, y + yParent, width, height);
        }
    }


    /**
     * Uses the same offset rules as updatePreviewKey. In floating mode the placeholder view only
     * supplies the window token for showAtLocation.
     */
    public void showPreviewKey(PopupWindow popupWindow, int x, int y, int width, int height) {
        int xParent, yParent;
        int[] location = new int[2];

        popupWindow.setWidth(width);
        popupWindow.setHeight(height);
        if (m_blWindowMode && m_blFloatingWindowMode) {
            popupWindow.showAtLocation(m_EmptyKeyboardView, Gravity.NO_GRAVITY, m_KeyboardWindow.getRealX() + x,
                    m_KeyboardWindow.getRealY() + y);
        } else {
            m_KeyboardViewEx.getLocationInWindow(location);
            xParent = location[0];
            yParent = location[1];
            popupWindow.showAtLocation(m_KeyboardViewEx, Gravity.NO_GRAVITY, x + xParent,
                    y + yParent);
        }
    }


    /**
     * Prefers the placeholder view, which is the attached input view in floating mode, then the
     * keyboard view; returns null until either is attached.
     */
    private IBinder getWindowToken() {
        if (m_EmptyKeyboardView != null && m_EmptyKeyboardView.getWindowToken() != null)
            return (m_EmptyKeyboardView.getWindowToken());
        else if (m_KeyboardViewEx != null && m_KeyboardViewEx.getWindowToken() != null)
            return (m_KeyboardViewEx.getWindowToken());
        else
            return (null);
    }


    /**
     * The floating window and its view resize at once while the layout relayout waits for
     * MSG_WINDOW_RESIZE. Outside floating mode the keyboard view resizes its in-view window
     * itself.
     */
    public void adjustKeyboardWindowSize(int dx, int dy) {
        if (m_blFloatingWindowMode) {
            if (m_KeyboardWindow.isEnable()) {
                // MSG_WINDOW_RESIZE is debounced so only one is sent, 100 ms after the last resize step.
                m_Handler.removeMessages(MSG_WINDOW_RESIZE);
                m_Handler.sendMessageDelayed(m_Handler.obtainMessage(MSG_WINDOW_RESIZE), 100);

                m_KeyboardWindow.adjustSize(dx, dy);
                m_KeyboardViewEx.setMeasure(m_KeyboardWindow.getWidth(), m_KeyboardWindow.getHeight());
                m_KeyboardViewEx.invalidateResize();

                m_SuggestionsWindowView.setMeasure(m_KeyboardWindow.getWidth(), 0);
            }
        } else {
            m_KeyboardViewEx.adjustWindowSize(dx, dy);
        }
    }


    public void offsetKeyboardWindow(int dx, int dy) {
        if (m_blFloatingWindowMode) {
            if (m_KeyboardWindow.isEnable()) {
                m_KeyboardWindow.offset(dx, dy);
            }
        } else {
            m_KeyboardViewEx.offsetWindow(dx, dy);
        }
    }


    public void setKeyboardWindowResizable(boolean resizable) {
        if (m_blFloatingWindowMode) {
            if (m_KeyboardWindow.isEnable()) {
                m_KeyboardWindow.setResizable(resizable);
            }
        } else {
            m_KeyboardViewEx.setWindowResizeable(resizable);
        }
    }


    /**
     * Reports true when floating mode is set but the floating window is not enabled.
     */
    public boolean isKeyboardWindowResizable() {
        boolean resizable = true;

        if (m_blFloatingWindowMode) {
            if (m_KeyboardWindow.isEnable()) {
                resizable = m_KeyboardWindow.isResizable();
            }
        } else {
            resizable = m_KeyboardViewEx.isWindowResizable();
        }

        return (resizable);
    }


    public void setKeyboardWindowMove(int value) {
        if (m_blFloatingWindowMode) {
            if (m_KeyboardWindow.isEnable()) {
                m_KeyboardWindow.setMoveDirection(value);
            }
        } else {
            m_KeyboardViewEx.setWindowMove(value);
        }
    }

	
	/**
	 * Returns -1 when floating mode is set but the floating window is not enabled.
	 */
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
		
		return -1;
	}

	
	/**
	 * Floating geometry is stored as window 0 for the current orientation; the in-view window
	 * saves its own geometry through the keyboard view.
	 */
	public void saveKeyboardWindowPos()
	{
		if(m_blFloatingWindowMode)
			saveWindowPos(0, m_KeyboardWindow.getX(), m_KeyboardWindow.getY(), m_KeyboardWindow.getWidth(), m_KeyboardWindow.getHeight());
		else
			m_KeyboardViewEx.saveWindowPos();
	}

	
	/**
	 * Window 0 holds the floating window size and window 1 the in-view window size, each stored
	 * per orientation. A missing value reads as 0, which selects the defaults below.
	 */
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
				// A saved width under 30 mm becomes 30 mm, and one wider than the screen drops to
				// 80 percent of KeyboardWidth. Heights use 20 mm and 80 percent of KeyboardHeight.
				// Both limits use the horizontal millimetre scale; at 10 px per mm a saved width
				// of 250 px becomes 300 px.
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
				// Defaults use a 4:3 shape. A portrait keyboard 720 px wide gives a 576x432
				// window; a landscape keyboard 400 px high gives 320 px of height and 320*4/3 =
				// 426 px of width.
				height = KeyboardHeight * 80 / 100;
				width = height * 4 / 3;
			}
			else
			{
				width = KeyboardWidth * 80 / 100;
				height = width * 3 / 4;
			}
						
			// Floating mode reserves a 0.6 mm border on every side plus the grip on one side, the
			// same rule MSG_WINDOW_RESIZE applies when the window is resized.
			if(m_blFloatingWindowMode)
			{	
				int left = (int)UIMetrics.getWidthPerMM(0.6f);
				int grip = (int)UIMetrics.getWidthPerMM(Options.WindowGripWidthMM);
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
			// Docked layouts fill the whole keyboard area from the origin.
			keyboardLayout.move(0, 0);
			keyboardLayout.resize(KeyboardWidth, KeyboardHeight);	
		}		
	}

	
	/**
	 * Does nothing when window mode is already on or the service is unregistered. Floating mode
	 * also needs a window token; without one nothing changes and the flags stay off.
	 */
	private void enableWindowMode()
	{
		if(!m_blWindowMode && m_blRegistered)
		{
			if(isEnterFloatingWindowMode())
			{
				if(getWindowToken() != null)
				{
					// A fresh placeholder becomes the input view, and the floating window is
					// destroyed and recreated around it, so no stale window is left behind.
					m_EmptyKeyboardView = (EmptyKeyboardView)getLayoutInflater().inflate(R.layout.empty_input, null);
					setInputView(m_EmptyKeyboardView);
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
						
						// Without a saved position, the window is centred horizontally and placed
						// at the bottom of the screen, two borders up. For example, a 576x432
						// window on a 720x1280 screen with a 4 px border lands at x 72, y
						// 1280-432-8 = 840.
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
					// The floating keyboard view is built in code rather than inflated, and it
					// replaces the field, so the previously docked view is no longer used.
					m_KeyboardViewEx = new KeyboardViewEx(this);
					m_KeyboardViewEx.setService(this);	
					m_KeyboardViewEx.setShifted(false);
					m_KeyboardViewEx.setMeasure(width, height);
					
					m_SuggestionsWindowView = new SuggestionsView(this);
					m_SuggestionsWindowView.initView(this, width, 0);
					m_SuggestionsWindowView.setFont(Options.getTypeFace());
					m_KeyboardWindowLayout = new LinearLayout(this);
					m_KeyboardWindowLayout.setOrientation(LinearLayout.VERTICAL);				
			
					// Suggestions sit above the keyboard in a vertical layout. When not docked
					// they are GONE and take no space; when docked they start INVISIBLE, which
					// keeps their space until suggestions appear.
					m_KeyboardWindowLayout.addView(m_SuggestionsWindowView);
					m_KeyboardWindowLayout.addView(m_KeyboardViewEx);
					
					if(!Options.SuggestionsBarDockToWindow)		
						m_SuggestionsWindowView.setVisibility(View.GONE);	
					else
						m_SuggestionsWindowView.setVisibility(View.INVISIBLE);
					
					m_KeyboardWindow.setContentView(m_KeyboardWindowLayout);
					m_KeyboardWindow.show(x, y, width, height);					
					m_blWindowMode = true;
					m_blFloatingWindowMode = true;
					// setKeyboard runs after both flags are set, so adjustKeyboardLayout applies
					// the floating size rules.
					setKeyboard(m_KeyboardLayoutManager.getKeyboardLayout());	
					setHardwareAcceleration();
				}
			}
			else
			{
				// In-view window mode keeps the current input view and lets the view draw its
				// window itself.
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
				// The layout returns to full keyboard size before a freshly inflated docked view
				// becomes the input view again.
				KeyboardLayout keyboardLayout = m_KeyboardLayoutManager.getKeyboardLayout();
				keyboardLayout.move(0, 0);
				keyboardLayout.resize(KeyboardWidth, KeyboardHeight);
				m_KeyboardWindow.destroy();
				m_KeyboardViewEx = (KeyboardViewEx)getLayoutInflater().inflate(R.layout.input, null);
				m_KeyboardViewEx.setService(this);
				m_KeyboardViewEx.setShifted(false);
				m_KeyboardViewEx.setMeasure(KeyboardWidth, KeyboardHeight);				
				// m_blWindowMode is cleared before setKeyboard, so adjustKeyboardLayout sizes the
				// layout for docked mode.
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

	
	/**
	 * Unlike disableWindowMode, this keeps the current views and only resets the layout and
	 * destroys the floating window; it is used while onCreateInputView builds new views.
	 */
	private void clearWindowMode()
	{
		if(m_blWindowMode)
		{
			KeyboardLayout keyboardLayout = m_KeyboardLayoutManager.getKeyboardLayout();
			keyboardLayout.move(0, 0);
			keyboardLayout.resize(KeyboardWidth, KeyboardHeight);
			
			if(m_blFloatingWindowMode)
				m_KeyboardWindow.destroy();
				
			m_blWindowMode = false;			
		}		
	}


	private void showWindowMode()
	{
		if(m_blWindowMode)
		{		
			// A floating option that changed while the keyboard was hidden requires tearing window
			// mode down and building it again.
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


	/**
	 * Picks the window option of the current orientation, with orientation taken from the screen
	 * sides.
	 */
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
		text = text.toLowerCase();
		
		if(text.indexOf("http") == 0 || text.indexOf("ftp") == 0 || text.indexOf("www") == 0)
			return true;
			
		return false;		
	}

	
	/**
	 * With change true, shift starts from its current state; with false it starts off. The rules
	 * below may then turn it on. With auto caps off, or on a non-Latin layout, nothing changes.
	 */
	public void updateShift(boolean change)
	{
		if(m_KeyboardViewEx != null)
		{
			if(isEnableAutoCaps())
			{
				boolean bShift = false;
							
				if(change)
				{
					bShift = m_KeyboardViewEx.isShifted();
				}

				if(isKeyboardLatin())
				{
					String text = m_InputConnectionEx.getTextBeforeCursor(100);
					int len = text.length();
					char c;
					
					// Looks at up to 100 characters before the cursor. An empty field turns shift
					// on. When the text ends in spaces, text of only spaces also turns it on, and
					// so does a last non-space character that is not a letter and that
					// isNoCapsAfterChar allows. For example, "Hi " keeps the starting state
					// because the character before the space is a letter.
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
							// After a URL-special character, the word back to the last space
							// decides. Inside something that starts like a URL shift stays off;
							// elsewhere it turns on unless the character is '.' or forbids caps.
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
					
					// Shift is set only on Latin layouts; other layouts keep whatever shift state
					// they had.
					m_KeyboardViewEx.setShifted(bShift);
				}
			}
		}
	}

		
	/**
	 * A newline goes through sendKeyChar so the editor's own Enter handling applies. Digits are
	 * sent as key events, for example '7' as KEYCODE_0 + 7; every other character is committed as
	 * text.
	 */
	private void sendKey(int code)
	{
		switch(code)
		{
			case '\n':
				sendKeyChar((char)code);
				break;
			default:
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

	
	/**
	 * Applies a layout. The hardware addon follows its language, the layout is sized for the
	 * current mode, and background, overlay and wallpaper follow the orientation. Nothing happens
	 * while the view or the layout is null.
	 */
	private void setKeyboard(KeyboardLayout keyboardLayout)
	{
		if(m_KeyboardViewEx != null && keyboardLayout != null)
		{
			if(m_HardwareKeyboardAddon != null)
				m_HardwareKeyboardAddon.setLanguage(keyboardLayout.getLanguage());
			
			adjustKeyboardLayout(keyboardLayout);
			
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
				// With the orientation's floating window option on, the window wallpaper is
				// cleared instead of being applied.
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
						
			// After the new layout is set, the in-view window is enabled again when non-floating
			// window mode is active.
			if(m_blWindowMode)
			{
				if(!m_blFloatingWindowMode)
					m_KeyboardViewEx.enableWindowMode();
			}	
				
			// Show an animation while the language database is being initialized.
			if(m_DatabaseManager.shouldInitDB(keyboardLayout.getLanguage()))
			{
				m_KeyboardViewEx.startAnimation();
				Message msg = m_Handler.obtainMessage(MSG_INIT_DB);
				m_Handler.sendMessageDelayed(msg, 10);
			}
		}
	}

	
	public void onHardwareChar(char code)
	{
		m_blHardwareKey = true;
		onChar(code);
	}
		
	
	/**
	 * The hardware flag must be set before onKey runs, because updateSuggestions reads it to
	 * choose the hardware candidate lookup.
	 */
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

		
	/**
	 * A swipe ends any auto-select cycle and clears the native skip list.
	 */
	public void onSwipeFinish()
	{
		m_nSuggestionState = SUGGESTION_STATE_NONE;
		Native.dbClearSkipWords();		
	}

		
	public void onChar(char code)
	{	
		// Auto-select needs a live connection. A suggestion update still pending is run at once,
		// so a separator typed quickly still sees suggestions for the current composing text.
		if(m_InputConnectionEx.updateInputConnection())
		{
			if(isEnableAutoSelectSuggestion())
			{
				if(Native.isSeparatorChar(code) && m_blPostUpdateSuggestions)
				{
					m_Handler.removeMessages(MSG_UPDATE_SUGGESTIONS);
					updateSuggestions();			
				}		
				
				// While state is SUGGESTION_STATE_PICK, a separator commits the current suggestion instead of the
				// composing text. An empty suggestion falls back to the last composing text.
				if(Native.isSeparatorChar(code) && m_InputConnectionEx.hasComposingText() && m_nSuggestionState == SUGGESTION_STATE_PICK)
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
					// a space. Either way it is appended to m_Suggestion, so a following delete
					// removes word and separator together.
					if(Native.dbIsLatinWord(s) || ((Native.dbIsAsianWord(s) && code != ' ')))
					{
						m_Suggestion += code;	
						m_InputConnectionEx.commitText(Character.toString(code), 1);
					}
					
					// BACK lets an immediate delete undo the pick through onKey, which restores
					// m_LastComposing as composing text.
					m_nSuggestionState = SUGGESTION_STATE_BACK;
					return;
				}
			}
		}
						
		m_nSuggestionState = SUGGESTION_STATE_NONE;						

		if(Native.isSeparatorChar(code))
		{
			// With EnterForNewline on and no IME action, Enter goes to handleCharacter like an
			// ordinary character instead of finishing the word.
			if(!Options.EnterForNewline || code != '\n' || m_nImeAction != 0)	
			{									
				finishComposingTextWithActions(false, true);

				KeyboardLayout keyboardLayout = m_KeyboardLayoutManager.getKeyboardLayout();
				
				// Double space to period: a space typed after a letter followed by a space
				// replaces that space with a period. For example, "ok " plus a space becomes "ok.
				// ", because the old space is deleted, "." committed, and the new space sent after
				// it.
				if(Options.DoubleSpaceToPeriod && code == ' ')
				{
					if(keyboardLayout != null)
					{
						if(keyboardLayout.isLatin())
						{
							CharSequence text = m_InputConnectionEx.getTextBeforeCursor(2);
							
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

				// Only a space leaves the shift refresh to AutoCapsOnTyping; every other separator
				// refreshes it.
				if(code == ' ')
					updatePos(Options.AutoCapsOnTyping);
				else
					updatePos(true);

				// Fast words are then offered for the separator just typed, with mode -1.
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

	
	/**
	 * m_blSelected follows the editor only when the context menu action is accepted, so a refused
	 * request leaves the arrow keys moving the cursor.
	 */
	private void startSelectingText()
	{
		InputConnection ic = getCurrentInputConnection();
		
		if(ic != null)
		{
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

	
	/**
	 * Codes listed here are run by onKey. onKeyDown and onKeyUp forward any other command code to
	 * the framework or the editor as a key press.
	 */
	public boolean onKeySupported(int code)
	{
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
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_EXPLORER:
			case KeyEvent.KEYCODE_ENVELOPE:
			case KeyEvent.KEYCODE_DEL:
			case KeyEvent.KEYCODE_MUTE:
			case KeyEvent.KEYCODE_PAGE_UP:
			case KeyEvent.KEYCODE_PAGE_DOWN:
			case KeyEvent.KEYCODE_FORWARD_DEL:
			case KeyEvent.KEYCODE_MOVE_HOME:
			case KeyEvent.KEYCODE_MOVE_END:
			case KeyEvent.KEYCODE_SETTINGS:
			case KeyEvent.KEYCODE_CONTACTS:
			case KeyEvent.KEYCODE_CALENDAR:
			case KeyEvent.KEYCODE_MUSIC:
			case KeyEvent.KEYCODE_CALCULATOR:
				return true;				
		}
			
		return false;
	}

    
    public boolean onKey(int keyCode)
    {
    	boolean blHandled = false;
    	
    	// Without an editor connection nothing runs and false is returned.
    	if ( m_InputConnectionEx.updateInputConnection() ) {
    		blHandled = true;
    	} else {
    		return false;
    	}

    	// Solid composing text is committed before any key except delete, which removes it as a
    	// whole in handleDelete.
    	if ( keyCode != KeyEvent.KEYCODE_DEL && m_blSolidComposingText && m_InputConnectionEx.hasComposingText() ) {
    		m_InputConnectionEx.finishComposingText();
    	}
    	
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
            	
            // Brightness goes up or down by 50 and is clamped to 0..255; for example 230 becomes
            // 255. The system setting is written and the same value is passed to
            // m_ContextEx.setBrightness.
            case -120:	// brightness up
                {
                	ContentResolver resolver = getContentResolver();
                	int nValue = android.provider.Settings.System.getInt(resolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, 0 );
                	nValue += 50;
                	if ( nValue > 255 ) {
                		nValue = 255;
                	}
                	android.provider.Settings.System.putInt(resolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, nValue );
                	m_ContextEx.setBrightness(nValue);
                }
                break;
                
            case -119:	// brightness down
                {
                	ContentResolver resolver = getContentResolver();
                	int nValue = android.provider.Settings.System.getInt(resolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, 0 );
                	nValue -= 50;
                	if ( nValue < 0 ) {
                		nValue = 0;
                	}
                	android.provider.Settings.System.putInt(resolver, android.provider.Settings.System.SCREEN_BRIGHTNESS, nValue );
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
            	showShortToast("Copy selected text");
        		break;
        		
            case -140:	// cut
            	// Cut acts only on a non-empty selection as last reported by onUpdateSelection,
            	// and leaves selection mode when it succeeds.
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
	            	// The three AudioManager ringer modes, silent, vibrate and normal, are 0 to 2,
	            	// so incrementing and wrapping above 2 steps silent to vibrate to normal and
	            	// back to silent.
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
            	// A skip is recorded only while auto space is enabled and would currently apply.
            	if ( isEnableAutoSpace() && m_blUseAutoSpace && !m_blDisableUseAutoSpace ) {
            		m_blDisableUseAutoSpace = true;
            	}
            	break;
            	
            case KeyEvent.KEYCODE_DEL:
            	// Right after an auto-selected suggestion, delete removes the suggestion and its
            	// separator and restores the typed word as composing text.
            	if ( isEnableAutoSelectSuggestion() && m_nSuggestionState == SUGGESTION_STATE_BACK ) {
            		// delete suggestion
            		m_InputConnectionEx.beginBatchEdit();
            		m_InputConnectionEx.deleteBefore(m_Suggestion.length());
            		m_InputConnectionEx.appendComposingText(m_LastComposing);
            		m_InputConnectionEx.endBatchEdit();
            		updateSuggestions();
            		m_nSuggestionState = SUGGESTION_STATE_PASS;
            	} else {
            		handleDelete();
            	}
            	break;
            	
            default:
            	blHandled = false;
            	break;
		}
        	
        // Any key ends the auto-select cycle, including the delete above once it has restored the
        // word.
        m_nSuggestionState = SUGGESTION_STATE_NONE;
        
        // keyboard type 2: symbols, 4: numbers
        int nKeyboardType = m_KeyboardLayoutManager.getKeyboardType();
        // Leave handlers run before enter handlers. Types KEYBOARD_TYPE_SYMBOL and KEYBOARD_TYPE_NUMBER are
        // exclusive, so at most one leave handler runs.
        if ( nOldKeyboardType == KeyboardLayoutManager.KEYBOARD_TYPE_SYMBOL && nKeyboardType != KeyboardLayoutManager.KEYBOARD_TYPE_SYMBOL ) {
        	onLeaveSYM();
        } else if ( nOldKeyboardType == KeyboardLayoutManager.KEYBOARD_TYPE_NUMBER && nKeyboardType != KeyboardLayoutManager.KEYBOARD_TYPE_NUMBER ) {
        	onLeaveNUM();
        }
        if ( nOldKeyboardType != KeyboardLayoutManager.KEYBOARD_TYPE_SYMBOL && nKeyboardType == KeyboardLayoutManager.KEYBOARD_TYPE_SYMBOL ) {
        	onEnterSYM();
        }
        if ( nOldKeyboardType != KeyboardLayoutManager.KEYBOARD_TYPE_NUMBER && nKeyboardType == KeyboardLayoutManager.KEYBOARD_TYPE_NUMBER ) {
        	onEnterNUM();
        }
        
        // True for codes the switch handles; false for unknown codes and when no editor is
        // connected.
        return blHandled;
    }

    
    /**
     * Switches layout for the change codes and then redoes everything a layout change affects: the
     * keyboard view, unused databases, the notification, selection mode, shift, auto space and the
     * preview dialog. Unknown codes only redo those steps.
     */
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
        
        setKeyboard( m_KeyboardLayoutManager.getKeyboardLayout() );
        m_KeyboardLayoutManager.releaseUnusedDatabase();
        showNotification();
        
		if ( m_blSelected ) {
			stopSelectingText();
		}
        updateShift(false);
        
        m_blUseAutoSpace = isUseAutoSpace();
		m_blDisableUseAutoSpace = false;
		
        // An open hardware preview is closed and opened again so it shows the new layout.
        if ( m_HardwareLayoutDialog != null ) {
        	hideHwLayoutDialog();
        	showHwLayoutDialog();
        }
                
        // The same leave-then-enter rules as in onKey, so emotions or math symbols follow the new
        // keyboard type.
        int nKeyboardType = m_KeyboardLayoutManager.getKeyboardType();
        if ( nOldKeyboardType == KeyboardLayoutManager.KEYBOARD_TYPE_SYMBOL && nKeyboardType != KeyboardLayoutManager.KEYBOARD_TYPE_SYMBOL ) {
        	onLeaveSYM();
        } else if ( nOldKeyboardType == KeyboardLayoutManager.KEYBOARD_TYPE_NUMBER && nKeyboardType != KeyboardLayoutManager.KEYBOARD_TYPE_NUMBER ) {
        	onLeaveNUM();
        }
        if ( nOldKeyboardType != KeyboardLayoutManager.KEYBOARD_TYPE_SYMBOL && nKeyboardType == KeyboardLayoutManager.KEYBOARD_TYPE_SYMBOL ) {
        	onEnterSYM();
        }
        if ( nOldKeyboardType != KeyboardLayoutManager.KEYBOARD_TYPE_NUMBER && nKeyboardType == KeyboardLayoutManager.KEYBOARD_TYPE_NUMBER ) {
        	onEnterNUM();
        }
    }

    
	/**
	 * Returns the cached auto-space state, or false while auto space is disabled or skipped once.
	 */
	public boolean getUseAutoSpace()
	{
		return ( isEnableAutoSpace() && !m_blDisableUseAutoSpace ? m_blUseAutoSpace : false );
	}

    
    /**
     * Control characters, the space and the non-breaking space all count as space.
     */
    private boolean isSpaceChar(char ch)
    {
    	return (ch <= ' '|| ch == '\u00a0');
    }

    
    /**
     * Decides from the last character before the cursor whether the next word needs a leading
     * space, and records that character for formatSendWord.
     */
    private boolean isUseAutoSpace()
    {
    	char ch;
    	String strText = m_InputConnectionEx.getTextBeforeCursor(100);
    	int nLen = strText.length();
		boolean blUseAutoSpace = false;
 		
    	int nLang = getKeyboardLanguage();
    	// An empty field or language 0 returns false without changing m_cLastAutoSpaceChar.
    	// English, Spanish and Polish add a space after letters and after characters that allow
    	// one; Thai, Japanese and Chinese follow the rule in the comment below.
    	if ( isEnableAutoSpace() && nLen > 0 && nLang != 0 ) {
    		ch = strText.charAt(nLen-1);
    		// A space never asks for another; a period does only when AutoSpaceAfterPeriod is on.
    		if ( !isSpaceChar(ch) && (Options.AutoSpaceAfterPeriod || ch != '.') ) {
    			if ( Native.isURLSpecialChar(ch) ) {
	    			int i = 0;
	    			for ( i = nLen - 2; i >= 0; i-- ) {
	    				if ( isSpaceChar(strText.charAt(i)) ) {
	    					break;
	    				}
	    			}
	    			String strWord = strText.substring( i + 1 );
	    			if ( strWord.length() > 0 ) {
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
    			} else if ( (nLang == LANG_EN || nLang == LANG_ES || nLang == LANG_PL)
    					&& (Native.ucIsAlphabet(ch) || !Native.isNoSpaceAfterChar(ch)) ) {
    				blUseAutoSpace = true;
    			} else if ( nLang == LANG_TH || nLang == LANG_JA || nLang == LANG_ZH ) {
    				// In LANG_TH, LANG_JA and LANG_ZH, a space follows digits, or characters that are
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

	
    /**
     * Applies shift and auto space to a word before it is sent. With ignoreLength true, an empty
     * string can come back as just the pending space, which callers commit before the word.
     * Without a keyboard view the text is returned unchanged.
     */
    public String formatSendWord( String strText, boolean ignoreLength, boolean ignoreAutoSpace )
    {
    	int nLang;
    	if ( m_KeyboardViewEx != null && (ignoreLength || strText.length() > 0) ) {
    		nLang = getKeyboardLanguage();

    		// Shift with auto caps or shift mode capitalizes the first letter, and shift mode then
    		// returns shift to CapsMode; in any other case the whole word is uppercased.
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
    	    	// A picked fast word loses the prefix already in the editor. A word that does not
    	    	// start with that prefix gets normal auto space instead.
    	    	if ( m_nSuggestionsMode == SUGGESTION_MODE_FAST_WORD && strText.toLowerCase().indexOf(m_FastWordText) == 0 ) {
    	    		return strText.substring(m_FastWordText.length());
    	    	} else {
    		    	if ( isUseAutoSpace() && !m_blDisableUseAutoSpace && !ignoreAutoSpace ) {
    		        		// After '.' or '?', two spaces precede the word when
    		        		// DoubleSpaceOnNewSentence is on; otherwise one.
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

    
    /**
     * Sent 100 ms later through the handler; a second call inside that time replaces the first, so
     * only one Enter is sent.
     */
    public void sendEnter()
    {
		m_Handler.removeMessages( MSG_SEND_ENTER );
		m_Handler.sendMessageDelayed( m_Handler.obtainMessage( MSG_SEND_ENTER ), 100 );
    }

    
    /**
     * m_PostText is shared with setText and setTextSendEnter, so mixing these calls inside 100 ms
     * makes every message that runs use the last text given.
     */
    public void postText( String strText )
    {
    	m_PostText = strText;
		m_Handler.removeMessages( MSG_POST_TEXT );
		m_Handler.sendMessageDelayed( m_Handler.obtainMessage( MSG_POST_TEXT ), 100 );
    }

    
    public void setText( String strText )
    {
    	m_PostText = strText;
		m_Handler.removeMessages( MSG_SET_TEXT );
		m_Handler.sendMessageDelayed( m_Handler.obtainMessage( MSG_SET_TEXT ), 100 );
    }

    
    public void setTextSendEnter( String strText )
    {
    	m_PostText = strText;
		m_Handler.removeMessages( MSG_SET_TEXT_SEND_ENTER );
		m_Handler.sendMessageDelayed( m_Handler.obtainMessage( MSG_SET_TEXT_SEND_ENTER ), 100 );
    }

    
    /**
     * Joins up to 5000 characters on each side of the cursor.
     */
    public String getText()
    {
        return m_InputConnectionEx.getTextBeforeCursor(5000) + m_InputConnectionEx.getTextAfterCursor(5000);
    }

    
    public void clearText()
    {
		m_Handler.removeMessages( MSG_CLEAR_TEXT );
		m_Handler.sendMessageDelayed( m_Handler.obtainMessage( MSG_CLEAR_TEXT ), 100 );
    }

    
    /**
     * The batch edit groups committing the old composing word, formatting, and committing the new
     * text into one editor update.
     */
    public void appendText( String strText, boolean blFormat )
    {
		if ( isTempSuggestions() ) {
			hideSuggestionsPopup();
		}
		m_InputConnectionEx.beginBatchEdit();
		if ( m_InputConnectionEx.hasComposingText() ) {
			finishComposingTextWithActions( false, true );
		}
		if ( blFormat ) {
			strText = formatSendWord( strText.toString(), false, false );
		}
		m_InputConnectionEx.commitText(strText, 1);
		m_InputConnectionEx.endBatchEdit();
        updatePos( Options.AutoCapsOnTyping );
    }

    
    /**
     * In commit mode any word is finished and a pending auto space committed, then the text is
     * composed, committed or dropped. Without commit mode the text is only appended to the
     * composing text. Nothing happens without a connection.
     */
    public void onComposingText(String strText, boolean blUpdateShiftKey, boolean blUpdateSuggestions, boolean blCommitText)
    {
        if ( !m_InputConnectionEx.updateInputConnection() ) {
	    	return;
        }
        
    	if ( Options.BaseCharOn ) {
    		strText = Native.ucToBaseWord(strText);
    	}
    	
    	m_nSuggestionsMode = SUGGESTION_MODE_NONE;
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
        		// A lone character from the isTHTopBottomSara set never starts composing text. It
        		// is committed only when isCorrectSequence accepts it after the character before
        		// the cursor, and dropped otherwise.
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
		        	// A single separator is committed directly instead of composed.
		        	if ( Native.isSeparatorChar(ch) ) {
		            	blComposing = false;
	        		}
		        	blCommit = true;
        		}
	        }

	        if ( blComposing ) {
	    		String strWord = formatSendWord(strText, false, blIgnoreAutoSpace);
	    		
	            // Web fields take the composing text in one call; other fields receive it one
	            // character at a time.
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
              // Without commit mode the text goes onto the end of the current composing text as it
              // is, with no auto space or shift formatting.
              m_InputConnectionEx.appendComposingText(strText);
        }
        
        if ( blUpdateSuggestions ) {
        	postUpdateSuggestions( false );
        }
        
		if ( m_KeyboardViewEx != null ) {
	    	// A single character typed in shift mode returns shift to CapsMode.
	    	if ( strText.length() == 1 && isEnableShiftMode() ) {
	            m_KeyboardViewEx.setShifted(Options.CapsMode);
	    	}
		}
		
        if ( blUpdateShiftKey ) {
            updateShift(false);
        }
        
        updatePos( blUpdateShiftKey );
    }

    
    /**
     * Delays the suggestion update by 200 ms after the last call and marks it pending so onChar
     * can run it early. A reset also returns temporary suggestion modes to NORMAL and clears the
     * candidate auto-space skip.
     */
    private void postUpdateSuggestions( boolean blReset )
    {
    	if ( blReset ) {
        	if ( isTempSuggestions() ) {
        		m_nSuggestionsMode = SUGGESTION_MODE_NORMAL;
        	}
        	m_blDisableCandidateAutoSpace = false;
    	}
    	
    	m_Handler.removeMessages( MSG_UPDATE_SUGGESTIONS );
		m_Handler.sendMessageDelayed( m_Handler.obtainMessage( MSG_UPDATE_SUGGESTIONS ), 200 );
		m_blPostUpdateSuggestions = true;
    }

    
	/**
	 * Version 1 databases take the word directly and report success or failure in a toast. Version
	 * 2 opens DatabaseEditor with the action, language and word after hiding the keyboard. Other
	 * versions do nothing.
	 */
	public void suggestionAddWord(String strWord)
	{
		int nLang = getKeyboardLanguage();
		
		int nVersion = Native.dbGetVersion(nLang);
		Resources res = getResources();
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


	/**
	 * Version 1 deletes ask for confirmation only while the keyboard has a window token; without
	 * one the word is deleted at once. m_DeleteWord keeps the word for the dialog callback.
	 */
	public void suggestionDeleteWord(String strWord)
	{
		int nLang = getKeyboardLanguage();

		int nVersion = Native.dbGetVersion(nLang);
		Resources res = getResources();
		if ( nVersion == 1 ) {
			m_DeleteWord = strWord;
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
				// The dialog uses the keyboard's window token and the attached dialog type because
				// the service has no activity window to host it.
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
        	// Version 2 deletes pass the base form of the word from getBaseWord.
        	intent.putExtra("word", m_DatabaseManager.getBaseWord(strWord));
        	startActivity(intent);
		}
	}

	
	/**
	 * Shown only when the addon can draw a bitmap of its layout; otherwise m_HardwareLayoutDialog
	 * stays null.
	 */
	private void showHwLayoutDialog()
	{
		if (m_HardwareLayoutDialog == null)
		{
			Bitmap bitmap;
			bitmap = m_HardwareKeyboardAddon.createBitmap();
			if (bitmap != null)
			{
				LayoutInflater inflater;
				View View;
				
				inflater = (LayoutInflater)getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View = inflater.inflate(R.layout.hw_layout, null);
				
				ImageView iv = (ImageView) View.findViewById(R.id.layout_image);
				iv.setImageBitmap(bitmap);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				m_HardwareLayoutDialog = builder.create();
				m_HardwareLayoutDialog.setView(View);
				
				Window window = m_HardwareLayoutDialog.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.token = null;
				// TYPE_TOAST with no token lets the service show the dialog without the keyboard
				// window. Gravity and width are applied after show, once the window exists.
				lp.type = WindowManager.LayoutParams.TYPE_TOAST;
				window.setAttributes(lp);
				window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				m_HardwareLayoutDialog.show();
				
				window.setGravity(TSwipeOptions.getGravity(Options.HwPreviewGravity));
				// The width is a fraction of the screen width; for example 0.5 on a 720 px screen
				// gives 360 px.
				window.setLayout((int) (UIMetrics.ScreenWidth * Options.HwPreviewWidth), WindowManager.LayoutParams.WRAP_CONTENT);
			}
		}
	}

	
	private void hideHwLayoutDialog()
	{
		if (m_HardwareLayoutDialog != null)
		{
			m_HardwareLayoutDialog.dismiss();
			m_HardwareLayoutDialog = null;
		}
	}

	
	private void setSuggestionsWords(List<CharSequence> list, boolean typedWordValid, int suggestionsType)
	{
		// Fast word suggestions suppress the next selection suggestions
		if (suggestionsType == 2)
			m_blDisableSelectionSuggestions = true;
		
		// Type codes used with this method: 0 for normal lists, 1 for swipe, 2 for fast words, 3
		// for transform words after a pick, 4 for emotions, 5 for symbols and 6 for math symbols.
		m_SuggestionsView.setWords(list, typedWordValid, suggestionsType);
		if (m_SuggestionsBarView != null)
			m_SuggestionsBarView.setWords(list, typedWordValid, suggestionsType);
		if (m_SuggestionsWindowView != null)
			m_SuggestionsWindowView.setWords(list, typedWordValid, suggestionsType);
	}

	
	private void setPreviewWord(String word)
	{
		m_SuggestionsView.setPreviewWord(word);
		if (m_SuggestionsBarView != null)
			m_SuggestionsBarView.setPreviewWord(word);
		if (m_SuggestionsWindowView != null)
			m_SuggestionsWindowView.setPreviewWord(word);
	}


	private void showHwSymbolDialog()
	{
		// Symbol mode makes pickSuggestionManually commit the tapped symbol unformatted.
		m_nSuggestionsMode = SUGGESTION_MODE_SYMBOL;

		ArrayList<CharSequence> wordList = new ArrayList<CharSequence>();
		for (int i = 0; i < mSymList.length; ++i)
			wordList.add(mSymList[i]);

		showSuggestionsPopup();
		setSuggestionsWords(wordList, false, 5);
	}

	
	private void hideHwSymbolDialog()
	{
		hideSuggestionsPopup();
	}



	/**
	 * Opens only with a window token and when not already showing. A null list loads the saved
	 * fast messages; otherwise the given list is shown with POSTION and the continuous voice
	 * option.
	 */
	private void showFastMessagesPopup(List<CharSequence> FastMessages,	int POSTION)
	{
		if (getWindowToken() != null && !m_FastMessagesPopup.isShowing())
		{
			// Set suggestion view settings
			m_FastMessagesView.initView(this, UIMetrics.ScreenWidth, KeyboardHeight);
			
			if (FastMessages == null)
			{
				List<CharSequence> Messages = new ArrayList<CharSequence>();
				m_DatabaseManager.getFastMessage(Messages);
				m_FastMessagesView.setMessages(Messages, 0, false);
			}
			else m_FastMessagesView.setMessages(FastMessages, POSTION, Options.ContinuousVoiceInput);
			
			m_FastMessagesLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			
			int width = m_FastMessagesLayout.getMeasuredWidth();
			int height = m_FastMessagesLayout.getMeasuredHeight();
			
			m_FastMessagesPopup.setWidth(width);
			m_FastMessagesPopup.setHeight(height);	
			
			
			int[] location = new int[2];
			int lx, ly;
			if (m_blWindowMode && m_blFloatingWindowMode)
			{
				m_EmptyKeyboardView.getLocationInWindow(location);
				lx = 0;
				// In floating mode the popup sits just above the placeholder view; otherwise it is
				// placed at the keyboard view's top.
				ly = location[1] - height;
				m_FastMessagesPopup.showAtLocation(m_EmptyKeyboardView, Gravity.NO_GRAVITY, lx, ly);
			}
			else 
			{
				m_KeyboardViewEx.getLocationInWindow(location);
				lx = 0;
				ly = location[1];
				m_FastMessagesPopup.showAtLocation(m_KeyboardViewEx, Gravity.NO_GRAVITY, lx, ly);
			}
		}
	}


	private void clearFastMessages()
	{
		m_FastMessagesView.setMessages(null, 0, false);
	}

	
	/**
	 * Passing true restarts voice recognition without resetting VoiceIntelligent.
	 */
	public void hideFastMessagesPopup(boolean startVoice)
	{
		// Dismiss popup
		m_FastMessagesPopup.dismiss();
		clearFastMessages();
		if(startVoice==true){
			startVoiceRecognition(false);
		}
	}

	
	/**
	 * Entering the symbol keyboard shows emotions and entering the number keyboard shows math
	 * symbols, each when enabled. Leaving either keyboard clears and hides the suggestions.
	 */
	private void onEnterSYM()
	{
		if (isEnableEmotion())
			showEmotion();	
	}

	
	private void onLeaveSYM()
	{
		clearSuggestions();
		hideSuggestionsPopup();
	}

	
	private void onEnterNUM()
	{
		if (isEnableMathSymbol())
			showMathSymbol();
	}

	
	private void onLeaveNUM()
	{
		clearSuggestions();
		hideSuggestionsPopup();
	}

	
	public void closeFloatSuggestions()
	{
		hideHwSymbolDialog();
	}

	
	/**
	 * Toggles the suggestions between the candidates bar and a popup over the keyboard. The popup
	 * opens only while the input view is visible; going back always shows the bar.
	 */
	public void adjustSuggestionsHeight()
	{
		if (m_KeyboardViewEx != null)
		{
			if (m_blSuggestionsBarMode)
			{
				if (isInputViewShown())
				{
					m_SuggestionsBarView.setEnabled(false);
					if (m_blWindowMode && m_blFloatingWindowMode && Options.SuggestionsBarDockToWindow)
						m_SuggestionsWindowView.setVisibility(View.INVISIBLE);
					m_SuggestionsPopup.dismiss();
					
					m_SuggestionsView.initView(this, UIMetrics.ScreenWidth, 0);
					m_SuggestionsLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					
					int width = m_SuggestionsLayout.getMeasuredWidth();
					int height = m_SuggestionsLayout.getMeasuredHeight();
					
					m_SuggestionsPopup.setWidth(width);
					m_SuggestionsPopup.setHeight(height);					
					
					int[] location = new int[2];
					int lx, ly;
					if (m_blWindowMode && m_blFloatingWindowMode)
					{
						m_EmptyKeyboardView.getLocationInWindow(location);
						lx = 0;
						ly = location[1] - height;
						m_SuggestionsPopup.showAtLocation(m_EmptyKeyboardView, Gravity.NO_GRAVITY, lx, ly);
					}
					else 
					{
						m_KeyboardViewEx.getLocationInWindow(location);
						lx = 0;
						ly = location[1];
						m_SuggestionsPopup.showAtLocation(m_KeyboardViewEx, Gravity.NO_GRAVITY, lx, ly);
					}
					m_blSuggestionsBarMode = false;
				}
			}
			else
			{
				m_SuggestionsPopup.dismiss();
				setSuggestionsBarShown(true);
				m_blSuggestionsBarMode = true;
			}
		}
	}

	
	private boolean isTempSuggestions()
	{
		// Modes NORMAL, FAST_WORD, SYMBOL and SELECTION are the ones hideTempSuggestions may close.
		return (m_nSuggestionsMode == SUGGESTION_MODE_NORMAL || m_nSuggestionsMode == SUGGESTION_MODE_FAST_WORD
				|| m_nSuggestionsMode == SUGGESTION_MODE_SYMBOL ||m_nSuggestionsMode == SUGGESTION_MODE_SELECTION);
	}

	
	/**
	 * Static lists are not hidden: an emotion or math symbol list, or any list while on the symbol
	 * or number keyboard with that feature enabled.
	 */
	private boolean isStaticSuggestions()
	{
		if (m_nSuggestionsMode != SUGGESTION_MODE_NONE)
		{
			int keyboardType = m_KeyboardLayoutManager.getKeyboardType();
			if ((isEnableEmotion() && (m_nSuggestionsMode == SUGGESTION_MODE_EMOTION || keyboardType == KeyboardLayoutManager.KEYBOARD_TYPE_SYMBOL))
					|| (isEnableMathSymbol() && (m_nSuggestionsMode == SUGGESTION_MODE_MATH_SYMBOL || keyboardType == KeyboardLayoutManager.KEYBOARD_TYPE_NUMBER)))
				return true;
		}
		return false;
	}


	private boolean isCommitOnSuggestions()
	{
		// Modes FAST_WORD and SYMBOL, and modes EMOTION and MATH_SYMBOL while the view holds emotions or math symbols, commit
		// on selection.
		return (m_nSuggestionsMode == SUGGESTION_MODE_FAST_WORD ||
				m_nSuggestionsMode == SUGGESTION_MODE_SYMBOL ||
				(m_nSuggestionsMode == SUGGESTION_MODE_EMOTION && m_SuggestionsView.isEmotion()) ||
				(m_nSuggestionsMode == SUGGESTION_MODE_MATH_SYMBOL && m_SuggestionsView.isMathSymbol()));
	}

	
	/**
	 * Nothing is cleared until a bar or window view exists. After that the mode returns to NONE
	 * and all views are emptied.
	 */
	private void clearSuggestions()
	{
		if (m_SuggestionsBarView != null || m_SuggestionsWindowView != null)
		{
			m_nSuggestionsMode = SUGGESTION_MODE_NONE;
			setSuggestionsWords(null, false, 0);
		}
	}

	
	/**
	 * Docked suggestions in floating mode toggle the window's strip and keep the framework
	 * candidates view hidden. In every other case the framework candidates view is shown or
	 * hidden.
	 */
	private void setSuggestionsBarShown(boolean shown)
	{
		if (Options.SuggestionsBarDockToWindow)
		{
			if (m_blWindowMode && m_blFloatingWindowMode)
			{
				if (shown)
				{
					if (m_SuggestionsWindowView != null)
						m_SuggestionsWindowView.setVisibility(View.VISIBLE);
				}
				else 
				{
					if (m_SuggestionsWindowView != null)
						m_SuggestionsWindowView.setVisibility(View.INVISIBLE);
				}
				setCandidatesViewShown(false);
			}
			else
			{
				if (m_SuggestionsBarView != null)
					m_SuggestionsBarView.setEnabled(true);
				setCandidatesViewShown(shown);
			}
		}
		else
		{
			if (m_blWindowMode && m_blFloatingWindowMode && m_SuggestionsWindowView != null)
				m_SuggestionsWindowView.setVisibility(View.GONE);
			if (m_SuggestionsBarView != null)
				m_SuggestionsBarView.setEnabled(true);
			setCandidatesViewShown(shown);
		}
	}


	private void showSuggestionsPopup()
	{
		// Password fields never show suggestions; the posted message hides them after 500 ms.
		if (m_EditorInfoEx.isPasswordClass())
		{
			// Retry later through the handler MSG_HIDE_SUGGESTIONS
			m_Handler.removeMessages(MSG_HIDE_SUGGESTIONS);
			m_Handler.sendMessageDelayed(m_Handler.obtainMessage(MSG_HIDE_SUGGESTIONS), 500);
		}
		else if (m_blSuggestionsBarMode)
		{
			if (m_SuggestionsBarView != null)
				m_SuggestionsBarView.initView(this, UIMetrics.ScreenWidth, 0);
			setSuggestionsBarShown(true);
		}
	}

	
	public void hideTempSuggestions()
	{
		if (isTempSuggestions())
			hideSuggestionsPopup();
	}

	
	/**
	 * Static lists are shown again instead of being hidden. Any other list is cleared, and the bar
	 * is also hidden unless AlwaysShowSuggestions keeps it on a visible, non-password input.
	 */
	public void hideSuggestionsPopup()
	{
		if (!isStaticSuggestions())
		{
			if (!Options.AlwaysShowSuggestions || !isInputViewShown() || m_EditorInfoEx.isPasswordClass())
			{
				setSuggestionsBarShown(false);
				m_SuggestionsPopup.dismiss();
			}
			clearSuggestions();
		}
		else
		{
			int keyboardType = m_KeyboardLayoutManager.getKeyboardType();
			if (keyboardType == KeyboardLayoutManager.KEYBOARD_TYPE_SYMBOL)
				showEmotion();
			else if (keyboardType == KeyboardLayoutManager.KEYBOARD_TYPE_NUMBER)
				showMathSymbol();
		}
	}

	
	/**
	 * Entry 0 of the list is always the composed typed word, and lookups append candidates after
	 * it, so entry 1 is the best suggestion. With no composing text, only a NORMAL-mode list is
	 * hidden.
	 */
	private void updateSuggestions()
	{
		if (isEnableSuggestions())
		{
			String composingText = m_InputConnectionEx.getComposingText();
			int composingLen = composingText.length();
			if (m_InputConnectionEx.hasComposingText())
			{
				m_nSuggestionState = SUGGESTION_STATE_NONE;

				ArrayList<CharSequence> list = new ArrayList<CharSequence>();
				String mainText = Native.ucCompositeWord(composingText);
				list.add(mainText);

				// Two or more characters query the dictionary, with hardware input using its own
				// lookup.
				if (composingLen > 1)
				{
					String partialComposing = "";
					if (m_NotFoundComposing.length() > 0 && m_NotFoundComposing.length() <= composingLen)
						partialComposing = composingText.substring(0, m_NotFoundComposing.length());

					// Skip the lookup while the composing text still starts with a prefix that had no candidates
					int suggestionsCount;
					if (!(m_NotFoundComposing.length() > 0 && m_NotFoundComposing.length() <= composingLen
							&& 0 == m_NotFoundComposing.compareToIgnoreCase(partialComposing)))
					{
						if (m_blHardwareKey)
							suggestionsCount = m_DatabaseManager.getHwCandidate(getKeyboardLanguage(), list, composingText);
						else
							suggestionsCount = m_DatabaseManager.getCandidate(getKeyboardLanguage(), list, composingText, null);

						// Records the prefix that found nothing, so typing more letters after it
						// skips lookups that cannot succeed.
						if (suggestionsCount == 0)
							m_NotFoundComposing = composingText;
						else
							m_NotFoundComposing = "";
					}

					if (list.size() > 1)
						m_Suggestion = list.get(1).toString();
					else
						m_Suggestion = "";

					m_LastComposing = composingText;
					m_nSuggestionState = SUGGESTION_STATE_PICK;
					m_nSuggestionsMode = SUGGESTION_MODE_NORMAL;
				}
				else if (composingLen > 0)
				{
					// A single character first tries character mappings. Only when none exist does
					// it fall back to fast words, which switches to SUGGESTION_MODE_FAST_WORD.
					m_DatabaseManager.getMapChar(getKeyboardLanguage(), composingText.charAt(0), list);
					if (list.size() > 1)
					{
						m_Suggestion = list.get(1).toString();
						m_nSuggestionState = SUGGESTION_STATE_PICK;
						m_nSuggestionsMode = SUGGESTION_MODE_NORMAL;
					}
					else
					{
						m_Suggestion = "";
						m_DatabaseManager.getFastWord(getKeyboardLanguage(), list, -1, composingText);
						if (list.size() > 1)
						{
							m_nSuggestionsMode = SUGGESTION_MODE_FAST_WORD;
							m_FastWordText = composingText.toLowerCase();
						}
					}
					m_LastComposing = composingText;
				}

				// Fast word lists get type 2 so the views show them as fast words; all other lists
				// get type 0.
				showSuggestionsPopup();				
				if (m_nSuggestionsMode == SUGGESTION_MODE_FAST_WORD)
					setSuggestionsWords(list, true, 2);
				else
					setSuggestionsWords(list, true, 0);
			}
			else if (m_nSuggestionsMode == SUGGESTION_MODE_NORMAL)
			{
				hideSuggestionsPopup();
			}
		}
		else
		{
			if (m_nSuggestionsMode == SUGGESTION_MODE_NORMAL)
				hideSuggestionsPopup();
		}
	}

	
	/**
	 * Suggests replacements for the word at the cursor, and shows them only when the input view is
	 * visible and no fast word list asked to be kept.
	 */
	private void updateSelectionSuggestions()
	{
		if (isInputViewShown() && !m_blDisableSelectionSuggestions)
		{
			String prefix, suffix;
			String word = m_InputConnectionEx.getWordAtCursor();
			if (word != null)
			{
				int wordLen = word.length();
				if (wordLen > 1)
				{
					word = Native.ucToLowerCaseWord(word);
					
					// The lookup prefix drops the last 3 characters of words longer than 6, keeps
					// 4 of words with 5 or 6 characters, and uses shorter words whole. For example
					// "keyboard" looks up "keybo" and "house" looks up "hous".
					if (wordLen > 6)
						prefix = word.substring(0, wordLen - 3);
					else if (wordLen > 4)
						prefix = word.substring(0, 4);
					else
						prefix = word;
					suffix = word;
					
					ArrayList<CharSequence> list = new ArrayList<CharSequence>();
					int suggestionsCount = m_DatabaseManager.getCandidate(getKeyboardLanguage(), list, prefix, suffix);
					if (suggestionsCount > 0)
					{
						m_nSuggestionsMode = SUGGESTION_MODE_SELECTION;
						showSuggestionsPopup();
						setSuggestionsWords(list, false, 0);
					}
					else
						hideSuggestionsPopup();
				}
				else
					hideSuggestionsPopup();
			}
		}
		
		// The suppression set by a fast word list lasts for one run only.
		m_blDisableSelectionSuggestions = false;
	}

	
	/**
	 * Solid composing text is deleted at once. Longer composing text loses one character, and a
	 * single character clears it. With no composing text, text before the cursor is deleted.
	 */
	private void handleDelete()
	{
		if (m_InputConnectionEx.updateInputConnection())
		{
			String composingText = m_InputConnectionEx.getComposingText();
			int composingLen = composingText.length();
			if (m_blSolidComposingText)
			{
				m_InputConnectionEx.deleteComposingText();
			}
			else if (composingLen > 1)
			{
				m_InputConnectionEx.deleteComposingText(1);
				postUpdateSuggestions(true);
				updatePos(true);
			}
			else if (composingLen > 0)
			{
				m_nSuggestionsMode = SUGGESTION_MODE_NORMAL;
				m_InputConnectionEx.deleteComposingText();
				updateSuggestions();
				updatePos(true);
			}
			else 
			{
				postUpdateSuggestions(true);
				if (Options.DeleteByWord)
				{
					// Delete by word: presses inside 200 ms of the last word or space deletion do
					// nothing. Otherwise a word, then a run of spaces, then one character is tried
					// in turn.
					if (m_DeleteByWordTimeout.isTimeout(200L))
					{			
						if (m_InputConnectionEx.deleteWordAtCursor(1))
							m_DeleteByWordTimeout.update();
						else if (m_InputConnectionEx.deleteSpaceAtCursor(1))
							m_DeleteByWordTimeout.update();
						else 
							m_InputConnectionEx.keyDownUp(KeyEvent.KEYCODE_DEL);
					}
				}
				else
					m_InputConnectionEx.keyDownUp(KeyEvent.KEYCODE_DEL);
				
				// Delayed handler MSG_UPDATE_POS after the deletion
				m_Handler.removeMessages(MSG_UPDATE_POS);
				m_Handler.sendMessageDelayed(m_Handler.obtainMessage(MSG_UPDATE_POS), 200);
				// Set together with the delayed MSG_UPDATE_POS, which is sent 200 ms after any
				// deletion without composing text.
				m_blWaitingUpdatePos = true;
			}
		}
	}


	/**
	 * With ShiftToCaps, presses go off, then shift, then caps lock, then off; without it shift
	 * simply toggles.
	 */
	private void handleShift()
	{
		if (m_KeyboardViewEx != null)
		{
			if (Options.ShiftToCaps)
			{
				if (m_KeyboardViewEx.isShifted())
				{
					if (Options.CapsMode)
					{
						Options.CapsMode = false;
						m_KeyboardViewEx.setShifted(false);
					}
					else
					{
						Options.CapsMode = true;
					}
				}
				else
				{
					m_KeyboardViewEx.setShifted(true);
				}
			}
			else
			{
				m_KeyboardViewEx.setShifted(m_KeyboardViewEx.isShifted() ? false : true);
			}			
		}
	}

	
	/**
	 * 0xe00 to 0xe7f is the Unicode Thai block. Inside it the checks decide whether second may
	 * follow first; after a character outside the block, a Thai character is rejected when
	 * Native.isFirstChar refuses it.
	 */
	private boolean isCorrectSequence(char first, char second)
	{
		if (first >= 0xe00 && first <= 0xe7f)
		{
			if (second >= 0xe48 && second <= 0xe4b)
				return (!(first >= 0xe2f && first <= 0xe30) && !(first >= 0xe32 && first <= 0xe33) && !(first >= 0xe3a && first <= 0xe7f));
			else if (second == 0xe4c)
				return (!(first >= 0xe2f && first <= 0xe33) && !(first >= 0xe35 && first <= 0xe37) && !(first >= 0xe39 && first <= 0xe7f));
			else if (second >= 0xe2f && second <= 0xe7f && first >= 0xe2f && first <= 0xe7f)
				return false;
			else
				return true;
		}
		else if (second >= 0xe00 && second <= 0xe7f && !Native.isFirstChar(second))
			return false;
		
		return true;
	}

	
	/**
	 * The fixed set of characters that onComposingText and handleCharacter refuse to start
	 * composing text with.
	 */
	private boolean isTHTopBottomSara(char key)
	{
		return (key == 0xe34 || key == 0xe35 || key == 0xe36 || key == 0xe37 || key == 0xe38 || key == 0xe39
				|| key == 0xe48 || key == 0xe49 || key == 0xe4a || key == 0xe4b || key == 0xe47 || key == 0xe4d
				|| key == 0xe4c || key == 0xe3a || key == 0xe31);
	}


    /**
     * A typed character returns a one-shot shift to CapsMode, then extends the composing text or
     * is committed directly. updatePos always follows.
     */
    private void handleCharacter(char c) {
        if(null!=m_KeyboardViewEx) {
            if (m_KeyboardViewEx.isShifted())
                m_KeyboardViewEx.setShifted(Options.CapsMode);
        }
        if (m_InputConnectionEx.updateInputConnection()) {
            StringBuilder sb = new StringBuilder();
            sb.append(m_InputConnectionEx.getComposingText());
            // During a multi-tap sequence, each press after the first replaces the last composed
            // character. For example, a second press of a key whose sequence is "abc" turns "a"
            // into "b".
            if (m_blHardwareSequenceOn && isEnableComposing()) {
                if (m_nHardwareSequenceCount > 1 && sb.length() > 0)
                    sb.deleteCharAt(sb.length() - 1);
                // For LANG_EN with auto caps on, a lone composed "i" followed by an
                // apostrophe becomes "I", so "i" plus '\'' gives "I'". The same rule is repeated
                // in each branch.
                if (isEnableAutoCaps() && getKeyboardLanguage() == LANG_EN && sb.length() == 1 && sb.charAt(0) == 'i' && c == '\'')
                    sb.setCharAt(0, 'I');
                sb.append(c);
                m_InputConnectionEx.setComposingText(sb.toString());
                if (isEnableSuggestions() && Options.HwSuggestionsOn)
                    postUpdateSuggestions(true);
            } else if ((!isEnableSuggestions() || (m_blHardwareKey && !Options.HwSuggestionsOn)) || !Native.ucIsAlphabet(c)) {
                if (sb.length() > 0) {
                    if (isEnableAutoCaps() && getKeyboardLanguage() == LANG_EN && sb.length() == 1 && sb.charAt(0) == 'i' && c == '\'')
                        sb.setCharAt(0, 'I');
                    sb.append(c);
                    m_InputConnectionEx.setComposingText(sb.toString());
                } else
                    m_InputConnectionEx.commitText(String.valueOf(c), 1);
            } else {
                // A digit with no composing text is committed directly instead of starting a word.
                if (Native.ucIsDigit(c) && sb.length() <= 0)
                    m_InputConnectionEx.commitText(String.valueOf(c), 1);
                else {
                    boolean blAllowComposing = true;
                    boolean blAllowCommit = true;
                    // A mark that cannot start a word is committed only when it may follow the
                    // previous character, and dropped otherwise.
                    if (sb.length() <= 0 && isTHTopBottomSara(c)) {
                        blAllowComposing = false;
                        String s = m_InputConnectionEx.getTextBeforeCursor(1);
                        if (s.length() > 0)
                            blAllowCommit = isCorrectSequence(s.charAt(0), c);
                    }
                    if (blAllowComposing) {
                        if (isEnableAutoCaps() && getKeyboardLanguage() == LANG_EN && sb.length() == 1 && sb.charAt(0) == 'i' && c == '\'')
                            sb.setCharAt(0, 'I');
                        sb.append(c);
                        m_InputConnectionEx.setComposingText(sb.toString());
                    } else {
                        if (blAllowCommit)
                            m_InputConnectionEx.commitText(String.valueOf(c), 1);
                    }
                }
                postUpdateSuggestions(true);
            }
        }
        updatePos(Options.AutoCapsOnTyping);
    }


    /**
     * Exceptions thrown by the session call are swallowed, so a missing session leaves the
     * keyboard as it is.
     */
    private void toggleInput() {
        try {
            m_Session.toggleSoftInput(0, 0);
        } catch (Exception e) {
        }
    }


    private void handleShow() {
        try {
            if (!isInputViewShown())
                m_Session.toggleSoftInput(0, 0);
        } catch (Exception e) {
        }
    }


    /**
     * Composing text is committed before hiding, so no word is left half entered.
     */
    private void handleHide() {
        finishComposingTextWithActions(false, true);
        requestHideSelf(0);
    }


    /**
     * Index 0 with an empty suggestion, using the normal commit path.
     */
    public void pickDefaultCandidate() {
        pickSuggestionManually(0, "", 0, false);
    }


    /**
     * Raises the word's frequency with the suggestion as given, before base character conversion.
     * The case handling and commit path then depend on the suggestion mode.
     */
    public void pickSuggestionManually(int nIndex, String suggestion, int keyFunc, boolean isUseTransformWord) {
        if (Options.IncreaseWordFrequency > 0)
            m_DatabaseManager.setWordFreq(getKeyboardLanguage(), suggestion, Options.IncreaseWordFrequency, true);
        if (Options.BaseCharOn)
            suggestion = Native.ucToBaseWord(suggestion);
        boolean blUseTransformWord = isUseTransformWord;
        ArrayList<CharSequence> transformWordList = new ArrayList<CharSequence>();
        // SUGGESTION_MODE_SELECTION rewrites the word at the cursor in place, matching its case; for example, "hello"
        // at the cursor turns "World" into "world". keyFunc 8 skips this and takes the normal
        // commit path.
        if (keyFunc != 8 && m_nSuggestionsMode == SUGGESTION_MODE_SELECTION) {
            // Keep the case style of the word at the cursor.
            String s = m_InputConnectionEx.getWordAtCursor();
            if (s != null) {
                if (Native.ucIsLowerCaseWord(s))
                    suggestion = Native.ucToLowerCaseWord(suggestion);
                else if (Native.ucIsUpperCaseWord(s))
                    suggestion = Native.ucToUpperCaseWord(suggestion);
                else if (Native.ucIsCapitalizeWord(s))
                    suggestion = Native.ucToCapitalizeWord(suggestion);
            }
            m_InputConnectionEx.replaceWordAtCursor(suggestion);
        } else {
            // keyFunc 1 looks up transform words. When any exist, the suggestion is left as
            // composing text and the transform list is shown in its place.
            if (keyFunc == 1) {
                m_DatabaseManager.getTransformWord(getKeyboardLanguage(), transformWordList, suggestion);
                if (transformWordList.size() > 0)
                    blUseTransformWord = true;
            }
            if (m_InputConnectionEx.updateInputConnection()) {
                boolean blCapsState = false;
                m_InputConnectionEx.beginBatchEdit();
                if (null != m_KeyboardViewEx)
                    blCapsState = m_KeyboardViewEx.isShifted();
                // Modes EMOTION, SYMBOL and MATH_SYMBOL commit the suggestion unformatted, after closing any composing
                // text.
                if (m_nSuggestionsMode == SUGGESTION_MODE_SYMBOL || m_nSuggestionsMode == SUGGESTION_MODE_EMOTION || m_nSuggestionsMode == SUGGESTION_MODE_MATH_SYMBOL) {
                    m_nSuggestionState = SUGGESTION_STATE_NONE;
                    m_InputConnectionEx.finishComposingText();
                    if (null != m_KeyboardViewEx)
                        m_KeyboardViewEx.setShifted(blCapsState);
                    m_InputConnectionEx.commitText(suggestion, 1);
                } else {
                    // Common candidate.
                    if (isCommitOnSuggestions()) {
                        m_nSuggestionState = SUGGESTION_STATE_NONE;
                        m_InputConnectionEx.finishComposingText();
                    } else {
                        // An ordinary candidate replaces the composing text, and the case of its
                        // first letter sets shift, so formatSendWord capitalizes or uppercases the
                        // candidate to match.
                        if (m_InputConnectionEx.hasComposingText())
                            blCapsState = Character.isUpperCase(m_InputConnectionEx.getComposingCharAt(0));
                        else {
                            // With no composing text, a non-negative index turns shift off; index
                            // -1, which voice input passes, keeps the current shift.
                            if (nIndex >= 0)
                                blCapsState = false;
                        }
                        m_InputConnectionEx.deleteComposingText();
                    }
                    if (m_blDisableCandidateAutoSpace)
                        m_blDisableUseAutoSpace = true;
                    if (null != m_KeyboardViewEx)
                        m_KeyboardViewEx.setShifted(blCapsState);
                    if (blUseTransformWord) {
                        finishComposingTextWithActions(false, true);
                        String s = formatSendWord("", true, false);
                        if (s.length() > 0)
                            m_InputConnectionEx.commitText(s, 1);
                        m_InputConnectionEx.appendComposingText(formatSendWord(suggestion, false, false));
                    } else
                        m_InputConnectionEx.commitText(formatSendWord(suggestion, false, false), 1);
                }
                m_InputConnectionEx.endBatchEdit();
                m_blDisableCandidateAutoSpace = false;
            }
            if (transformWordList.size() > 0) {
                m_nSuggestionsMode = SUGGESTION_MODE_NORMAL;
                showSuggestionsPopup();
                setSuggestionsWords(transformWordList, false, 3);
            } else
                showFastWord(nIndex, suggestion);
        }
        updateShift(false);
        // A transform word leaves solid composing text, so the next key other than delete commits
        // it first.
        m_blSolidComposingText = blUseTransformWord;
        if (null != m_KeyboardViewEx)
            m_KeyboardViewEx.setAutoSpacePlus(true);
    }


    /**
     * Swipe results are shown as type 1 in NORMAL mode, so hideTempSuggestions may close them.
     */
    public void showSwipeSuggestions(List<CharSequence> wordList) {
        m_nSuggestionsMode = SUGGESTION_MODE_NORMAL;
        showSuggestionsPopup();
        setSuggestionsWords(wordList, true, 1);
    }


    public void showSwipePreview(String text) {
        m_nSuggestionsMode = SUGGESTION_MODE_NORMAL;
        showSuggestionsPopup();
        setPreviewWord(text);
    }


    /**
     * Looks only at entries 1 and 2. A fast word that matches one of them, ignoring case, is
     * swapped into entry 0. Fast words are scanned from last to first, so a match found later in
     * the scan wins the front slot.
     */
    public boolean sortByFastWord(List<CharSequence> wordList) {
        boolean blIsSort = false;
        if (m_FastWordList.size() > 0) {
            int nMaxSortIndex = wordList.size();
            if (nMaxSortIndex > 3)
                nMaxSortIndex = 3;
            for (int i = m_FastWordList.size() - 1; i >= 0; i--) {
                String s = m_FastWordList.get(i).toString();
                for (int j = 1; j < nMaxSortIndex; j++) {
                    CharSequence word = wordList.get(j);
                    if (s.compareToIgnoreCase(word.toString()) == 0) {
                        CharSequence tempWord = wordList.get(0);
                        wordList.set(0, word);
                        wordList.set(j, tempWord);
                        blIsSort = true;
                        break;
                    }
                }
            }
        }
        return blIsSort;
    }


    public void getFastWord(int nMode, String s) {
        m_FastWordList.clear();
        m_DatabaseManager.getFastWord(getKeyboardLanguage(), m_FastWordList, nMode, s);
    }


    public boolean showTransformWord(String word) {
        m_blDisableCandidateAutoSpace = false;
        boolean blShow = false;
        ArrayList<CharSequence> transformWordList = new ArrayList<CharSequence>();
        m_DatabaseManager.getTransformWord(getKeyboardLanguage(), transformWordList, word);
        if (transformWordList.size() > 0) {
            m_nSuggestionsMode = SUGGESTION_MODE_NORMAL;
            showSuggestionsPopup();
            setSuggestionsWords(transformWordList, false, 0);
            blShow = true;
        } else
            hideSuggestionsPopup();
        return blShow;
    }


    /**
     * Fetches fast words following s. A non-empty list becomes FAST_WORD mode with s as the prefix
     * to strip; an empty list hides the suggestions. Nothing happens while fast words are
     * disabled.
     */
    public boolean showFastWord(int nMode, String s) {
        boolean blShow = false;
        if (isEnableFastWord()) {
            m_blDisableCandidateAutoSpace = false;
            getFastWord(nMode, s);
            if (m_FastWordList.size() > 0) {
                m_nSuggestionsMode = SUGGESTION_MODE_FAST_WORD;
                m_FastWordText = s.toLowerCase();
                showSuggestionsPopup();
                setSuggestionsWords(m_FastWordList, false, 2);
                blShow = true;
            } else {
                hideSuggestionsPopup();
            }
        }
        return blShow;
    }


    /**
     * Skips when the view already shows emotions, so repeated calls do not reload the list. An
     * empty database list shows nothing.
     */
    public void showEmotion() {
        if (m_blRegistered && !m_SuggestionsView.isEmotion()) {
            m_nSuggestionsMode = SUGGESTION_MODE_EMOTION;
            List<CharSequence> emotionList = new ArrayList<CharSequence>();
            m_DatabaseManager.getEmotion(emotionList);
            if (emotionList.size() > 0) {
                showSuggestionsPopup();
                setSuggestionsWords(emotionList, false, 4);
            }
        }
    }


    /**
     * Same rules as showEmotion, with SUGGESTION_MODE_MATH_SYMBOL.
     */
    public void showMathSymbol() {
        if (m_blRegistered && !m_SuggestionsView.isMathSymbol()) {
            m_nSuggestionsMode = SUGGESTION_MODE_MATH_SYMBOL;
            List<CharSequence> symbolList = new ArrayList<CharSequence>();
            m_DatabaseManager.getMathSymbol(symbolList);
            if (symbolList.size() > 0) {
                showSuggestionsPopup();
                setSuggestionsWords(symbolList, false, 6);
            }
        }
    }


    public void swipeRight() {
    }


    public void swipeLeft() {
    }


    public void swipeDown() {
    }


    public void swipeUp() {
    }


    public void onPress(int code) {
        keyVibrate();
        keySound(code);
    }


    public void onRelease(int code) {
    }


    /**
     * For example, "Swipe" with true gives "Swipe On".
     */
    private String formatOnOff(String s, boolean value) {
        if (value)
            s += " On";
        else
            s += " Off";
        return s;
    }


    /**
     * Each toggle flips the option in memory only and shows its new state; nothing is written to
     * the preferences, so the next loadSettings restores the saved value.
     */
    public boolean toggleSwipe() {
        if (!Options.SwipeOn)
            Options.SwipeOn = true;
        else
            Options.SwipeOn = false;
        showShortToast(formatOnOff("Swipe", Options.SwipeOn));
        return Options.SwipeOn;
    }


    public boolean toggleAutoCaps() {
        if (!Options.AutoCaps)
            Options.AutoCaps = true;
        else
            Options.AutoCaps = false;
        showShortToast(formatOnOff("Auto Caps", Options.AutoCaps));
        return Options.AutoCaps;
    }


    public boolean toggleAutoSpace() {
        if (!Options.AutoSpace)
            Options.AutoSpace = true;
        else
            Options.AutoSpace = false;
        showShortToast(formatOnOff("Auto Space", Options.AutoSpace));
        return Options.AutoSpace;
    }


    public boolean toggleBaseChar() {
        if (!Options.BaseCharOn)
            Options.BaseCharOn = true;
        else
            Options.BaseCharOn = false;
        showShortToast(formatOnOff("Base Char", Options.BaseCharOn));
        return Options.BaseCharOn;
    }


    public boolean toggleSuggestions() {
        if (!Options.SuggestionsOn)
            Options.SuggestionsOn = true;
        else
            Options.SuggestionsOn = false;
        showShortToast(formatOnOff("Suggestions", Options.SuggestionsOn));
        return Options.SuggestionsOn;
    }


    public boolean toggleAutoSelectSuggestion() {
        if (!Options.AutoSelectSuggestion)
            Options.AutoSelectSuggestion = true;
        else
            Options.AutoSelectSuggestion = false;
        showShortToast(formatOnOff("Auto Select Suggestion", Options.AutoSelectSuggestion));
        return Options.AutoSelectSuggestion;
    }


    public boolean toggleEnterForNewline() {
        if (!Options.EnterForNewline)
            Options.EnterForNewline = true;
        else
            Options.EnterForNewline = false;
        showShortToast(formatOnOff("Enter for newline", Options.EnterForNewline));
        return Options.EnterForNewline;
    }


    public boolean toggleFastWord() {
        if (!Options.FastWordOn)
            Options.FastWordOn = true;
        else
            Options.FastWordOn = false;
        showShortToast(formatOnOff("Fast Word", Options.FastWordOn));
        return Options.FastWordOn;
    }


    public boolean toggleEmotion() {
        if (m_blRegistered) {
            if (!Options.EmotionOn) {
                Options.EmotionOn = true;
                if (isEnableEmotion()) {
                    // Emotions appear at once only on KEYBOARD_TYPE_SYMBOL. Turning the option off
                    // hides the popup only if it is showing emotions.
                    if (m_KeyboardLayoutManager.getKeyboardType() == KeyboardLayoutManager.KEYBOARD_TYPE_SYMBOL)
                        showEmotion();
                }
            } else {
                Options.EmotionOn = false;
                if (m_nSuggestionsMode == SUGGESTION_MODE_EMOTION)
                    hideSuggestionsPopup();
            }
            showShortToast(formatOnOff("Emotion", Options.EmotionOn));
        } else
            showShortToast("Registered version only!");
        return Options.EmotionOn;
    }


    /**
     * Same rules as toggleEmotion, with KEYBOARD_TYPE_NUMBER and SUGGESTION_MODE_MATH_SYMBOL.
     */
    public boolean toggleMathSymbol() {
        if (m_blRegistered) {
            if (!Options.MathSymbolOn) {
                Options.MathSymbolOn = true;
                if (isEnableMathSymbol()) {
                    if (m_KeyboardLayoutManager.getKeyboardType() == KeyboardLayoutManager.KEYBOARD_TYPE_NUMBER)
                        showMathSymbol();
                }
            } else {
                Options.MathSymbolOn = false;
                if (m_nSuggestionsMode == SUGGESTION_MODE_MATH_SYMBOL)
                    hideSuggestionsPopup();
            }
            showShortToast(formatOnOff("Math Symbol", Options.MathSymbolOn));
        } else
            showShortToast("Registered version only!");
        return Options.MathSymbolOn;
    }


    public boolean toggleLandscapeFullscreen() {
        if (!Options.LandscapeFullscreen)
            Options.LandscapeFullscreen = true;
        else
            Options.LandscapeFullscreen = false;
        showShortToast(formatOnOff("Landscape Full-screen", Options.LandscapeFullscreen) + "\nHide keyboard to take effect");
        return Options.LandscapeFullscreen;
    }


    public boolean togglePortraitFullscreen() {
        if (!Options.PortraitFullscreen)
            Options.PortraitFullscreen = true;
        else
            Options.PortraitFullscreen = false;
        showShortToast(formatOnOff("Portrait Full-screen", Options.PortraitFullscreen) + "\nHide keyboard to take effect");
        return Options.PortraitFullscreen;
    }


    /**
     * Window mode changes at once only when the toggled orientation is the current one.
     */
    public boolean toggleLandscapeWindow() {
        if (m_blRegistered) {
            if (!Options.LandscapeWindow)
                Options.LandscapeWindow = true;
            else
                Options.LandscapeWindow = false;
            if (isLandscape()) {
                if (Options.LandscapeWindow)
                    enableWindowMode();
                else
                    disableWindowMode();
            }
        } else
            showShortToast("Registered version only!");
        return Options.LandscapeWindow;
    }


    public boolean togglePortraitWindow() {
        if (m_blRegistered) {
            if (!Options.PortraitWindow)
                Options.PortraitWindow = true;
            else
                Options.PortraitWindow = false;
            if (!isLandscape()) {
                if (Options.PortraitWindow)
                    enableWindowMode();
                else
                    disableWindowMode();
            }
        } else
            showShortToast("Registered version only!");
        return Options.PortraitWindow;
    }


    public boolean toggleNullAsText() {
        if (!Options.InputClassNullAsText)
            Options.InputClassNullAsText = true;
        else
            Options.InputClassNullAsText = false;
        showShortToast(formatOnOff("Class NULL as TEXT", Options.InputClassNullAsText));
        m_EditorInfoEx.setNullAsText(Options.InputClassNullAsText);
        updateShift(false);
        return Options.InputClassNullAsText;
    }


    public boolean toggleFixThai() {
        if (!Options.FixThai)
            Options.FixThai = true;
        else
            Options.FixThai = false;
        showShortToast(formatOnOff("Fix Thai", Options.FixThai));
        return Options.FixThai;
    }


    /**
     * The local server listens on port 9000, the same port getWebKeyHTML puts into the page URL.
     */
    public boolean toggleWebKey() {
        if (m_blRegistered) {
            if (!m_HttpServer.isEnable())
                m_HttpServer.startListening(9000);
            else
                m_HttpServer.stopListening();
            showShortToast(formatOnOff("Web Key", m_HttpServer.isEnable()));
        } else
            showShortToast("Registered version only!");
        return m_HttpServer.isEnable();
    }


    /**
     * Shift mode is off in caps lock and in null, email and URI fields.
     */
    public boolean isEnableShiftMode() {
        return !Options.CapsMode && !m_EditorInfoEx.isNullClass() && !m_EditorInfoEx.isEmailClass() && !m_EditorInfoEx.isUriClass();
    }


    /**
     * Auto caps and auto space are both excluded from null, password, email and URI fields.
     */
    public boolean isEnableAutoCaps() {
        return Options.AutoCaps && !m_EditorInfoEx.isNullClass() && !m_EditorInfoEx.isPasswordClass() && !m_EditorInfoEx.isEmailClass() && !m_EditorInfoEx.isUriClass();
    }


    public boolean isEnableAutoSpace() {
        return Options.AutoSpace && !m_EditorInfoEx.isNullClass() && !m_EditorInfoEx.isPasswordClass() && !m_EditorInfoEx.isEmailClass() && !m_EditorInfoEx.isUriClass();
    }


    public boolean isEnableComposing() {
        return !m_EditorInfoEx.isNullClass();
    }


    /**
     * Evaluates to Options.BaseCharOn.
     */
    public boolean isEnableBaseChar() {
        return !Options.BaseCharOn ? false : Options.BaseCharOn;
    }


    /**
     * The ternary yields SuggestionsOn only when it is already true, so the result is just the
     * combined conditions; the same holds for the methods below.
     */
    public boolean isEnableSuggestions() {
        return Options.SuggestionsOn && !m_EditorInfoEx.isNullClass() && !m_EditorInfoEx.isPasswordClass() ? Options.SuggestionsOn : false;
    }


    public boolean isEnableAutoSelectSuggestion() {
        return Options.AutoSelectSuggestion && !m_EditorInfoEx.isNullClass() && !m_EditorInfoEx.isPasswordClass() ? Options.AutoSelectSuggestion : false;
    }


    public boolean isEnableEnterForNewline() {
        return Options.EnterForNewline;
    }


    public boolean isEnableFastWord() {
        return Options.FastWordOn && !m_EditorInfoEx.isNullClass() && !m_EditorInfoEx.isPasswordClass() ? Options.FastWordOn : false;
    }


    public boolean isEnableEmotion() {
        return m_blRegistered && Options.EmotionOn && !m_EditorInfoEx.isNullClass() && !m_EditorInfoEx.isPasswordClass() ? Options.EmotionOn : false;
    }


    public boolean isEnableMathSymbol() {
        return m_blRegistered && Options.MathSymbolOn && !m_EditorInfoEx.isNullClass() && !m_EditorInfoEx.isPasswordClass() ? Options.MathSymbolOn : false;
    }


    /**
     * Password fields allow swipe only when SwipeUseWithPassword is on.
     */
    public boolean isEnableSwipe() {
        return (getKeyboardType() == 1 && Options.SwipeOn && Options.SwipeAxisOn && m_blProMode && !m_EditorInfoEx.isNullClass() && (!m_EditorInfoEx.isPasswordClass() || Options.SwipeUseWithPassword));
    }


    public boolean isLandscapeFullscreen() {
        return Options.LandscapeFullscreen;
    }


    public boolean isPortraitFullscreen() {
        return Options.PortraitFullscreen;
    }


    public boolean isLandscapeWindow() {
        return Options.LandscapeWindow;
    }


    public boolean isPortraitWindow() {
        return Options.PortraitWindow;
    }


    public boolean isEnableNullAsText() {
        return Options.InputClassNullAsText;
    }


    public boolean isEnableFixThai() {
        return Options.FixThai;
    }


    public boolean isEnableWebKey() {
        return m_HttpServer.isEnable();
    }


    public boolean isCapsMode() {
        return Options.CapsMode;
    }


    public boolean toggleCapsMode() {
        if (!Options.CapsMode)
            Options.CapsMode = true;
        else
            Options.CapsMode = false;
        return Options.CapsMode;
    }


    /**
     * Reads every preference into the static Options and reapplies whatever depends on them. It
     * runs from onCreate and for each preference change except the keys onSharedPreferenceChanged
     * skips.
     */
    private void loadSettings(String sPref) {
        // Load the default values on the first run
        PreferenceManager.setDefaultValues(this, R.xml.prefs, false);

        // Defaults from prefs.xml fill only keys that were never set, so the reads below see
        // stored or default values. A stored versionCode of 0 later makes onStartInputView post
        // the wizard.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        PackageManager pkg = getPackageManager();

        // Stored version code
        Options.VersionCode = prefs.getInt("versionCode", 0);

        // Theme
        Options.ThemeName = prefs.getString("theme", "darkplate");
        Options.GoThemesKeyPaddingMM = TSwipeOptions.getStringFloat(prefs, "go_themes_key_padding", 0.5f);
        Options.GoThemesKeyPadding = (int) UIMetrics.getHeightPerMM(Options.GoThemesKeyPaddingMM);

        // Apply the theme
        Theme.setTheme(Options.ThemeName);

        // Keyboard layouts
        m_KeyboardLayoutManager.setKeyboardOptions(1, prefs.getBoolean("en_enable", false), prefs.getInt("en_rank", -1), prefs.getString("portrait_en_layout", ""), prefs.getString("landscape_en_layout", ""));
        // Together with the call above, ids 1 to 6 follow LANG_EN to LANG_ZH. Rank -1 and empty
        // layout names are the values used when nothing is stored.
        m_KeyboardLayoutManager.setKeyboardOptions(2, prefs.getBoolean("th_enable", false), prefs.getInt("th_rank", -1), prefs.getString("portrait_th_layout", ""), prefs.getString("landscape_th_layout", ""));
        m_KeyboardLayoutManager.setKeyboardOptions(3, prefs.getBoolean("ja_enable", false), prefs.getInt("ja_rank", -1), prefs.getString("portrait_ja_layout", ""), prefs.getString("landscape_ja_layout", ""));
        m_KeyboardLayoutManager.setKeyboardOptions(4, prefs.getBoolean("es_enable", false), prefs.getInt("es_rank", -1), prefs.getString("portrait_es_layout", ""), prefs.getString("landscape_es_layout", ""));
        m_KeyboardLayoutManager.setKeyboardOptions(5, prefs.getBoolean("pl_enable", false), prefs.getInt("pl_rank", -1), prefs.getString("portrait_pl_layout", ""), prefs.getString("landscape_pl_layout", ""));
        m_KeyboardLayoutManager.setKeyboardOptions(6, prefs.getBoolean("zh_enable", false), prefs.getInt("zh_rank", -1), prefs.getString("portrait_zh_layout", ""), prefs.getString("landscape_zh_layout", ""));
        m_KeyboardLayoutManager.setSymKeyboardOptions(prefs.getString("portrait_sym_layout", ""), prefs.getString("landscape_sym_layout", ""));
        m_KeyboardLayoutManager.setNumKeyboardOptions(prefs.getString("portrait_num_layout", ""), prefs.getString("landscape_num_layout", ""));
        m_KeyboardLayoutManager.setNavKeyboardOptions(prefs.getString("portrait_nav_layout", ""), prefs.getString("landscape_nav_layout", ""));

        // Voice input and Thai handwriting recognition
        Options.VoiceInputOn = prefs.getBoolean("voice_input_on", true);
        Options.UseInternalVoiceInput = prefs.getBoolean("use_internal_voice_input", true);
        Options.ContinuousVoiceInput = prefs.getBoolean("continuous_voice_input", true);
        Options.VoiceIntelligentOn = prefs.getBoolean("voice_intelligent_on", true);
        Options.UseVoiceTouchCommand = prefs.getBoolean("use_voice_touch_command", false);
        // Voice recognition counts as available only when some activity handles
        // ACTION_RECOGNIZE_SPEECH and voice input is enabled.
        List<ResolveInfo> vList = pkg.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (vList.size() == 0) {
            Options.VoiceRecognitionOn = false;
        } else {
            Options.VoiceRecognitionOn = true;
        }
        if (!Options.VoiceInputOn) Options.VoiceRecognitionOn = false;
        Options.ThaiHandwritingRecognitionOn = prefs.getBoolean("th_handwriting_recognition", false);

        // Reload the keyboard layouts
        m_KeyboardLayoutManager.reloadKeyboardLayouts(Options.VoiceRecognitionOn);

        // Font
        Options.Font = prefs.getString("font", "TH Sarabun.ttf");
        // Font sizes are stored as strings and read through getStringInt with these defaults.
        Options.LatinBaseFontSize = TSwipeOptions.getStringInt(prefs, "latin_base_font_size", 60);
        Options.LatinAltFontSize = TSwipeOptions.getStringInt(prefs, "latin_alt_font_size", 40);
        Options.TH_BaseFontSize = TSwipeOptions.getStringInt(prefs, "th_base_font_size", 65);
        Options.TH_AltFontSize = TSwipeOptions.getStringInt(prefs, "th_alt_font_size", 40);
        Options.JA_KO_ZH_BaseFontSize = TSwipeOptions.getStringInt(prefs, "ja_ko_zh_base_font_size", 60);
        Options.JA_KO_ZH_AltFontSize = TSwipeOptions.getStringInt(prefs, "ja_ko_zh_alt_font_size", 40);
        Options.BaseHorizontalAlign = TSwipeOptions.getAlign(prefs.getString("base_horizontal_align", "CENTER"));
        Options.AltHorizontalAlign = TSwipeOptions.getAlign(prefs.getString("alt_horizontal_align", "CENTER"));
        Options.FontAlign = prefs.getBoolean("font_align", true);

        // Key preview
        Options.PreviewFilter = prefs.getBoolean("preview_filter", false);
        Options.PreviewFilterColor = prefs.getInt("preview_filter_color", Color.rgb(149, 207, 255));
        Options.PreviewTextColor = prefs.getInt("preview_text_color", Color.BLACK);

        // Apply the preview color filter
        if (Options.PreviewFilter) {
            // The preview background of the theme is multiplied by the chosen filter color.
            if (Theme.KeyPreviewBg != null) {
                Theme.KeyPreviewBg.setColorFilter(Options.PreviewFilterColor, PorterDuff.Mode.MULTIPLY);
            }
        }

        // Typed character
        Options.TypedCharOn = prefs.getBoolean("typed_char_on", true);
        Options.TypedCharColor = prefs.getInt("typed_char_color", Color.rgb(100, 190, 15));

        // Drawing
        Options.DrawGradientBackground = prefs.getBoolean("draw_gradient_background", true);
        Options.DrawButtonOnKeyPress = prefs.getBoolean("draw_button_on_key_press", true);

        // Keyboard size, color and fonts
        boolean blrequestReinitInterface = false;
        Options.PortraitENNoAltChar = prefs.getBoolean("portrait_latin_no_alt_char", false);
        // Options that change the keyboard area set blrequestReinitInterface, so
        // onInitializeInterface recomputes sizes once, after all options are read.
        int nTemp = TSwipeOptions.getStringInt(prefs, "portrait_height", 45);
        if (nTemp != Options.PortraitHeight) {
            Options.PortraitHeight = nTemp;
            blrequestReinitInterface = true;
        }

        nTemp = TSwipeOptions.getStringInt(prefs, "portrait_shorten_width", 0);
        if (nTemp != Options.PortraitShortenWidth) {
            Options.PortraitShortenWidth = nTemp;
            blrequestReinitInterface = true;
        }

        Options.PortraitFullscreen = prefs.getBoolean("portrait_fullscreen", false);
        Options.PortraitFullscreenShortenHeight = TSwipeOptions.getStringInt(prefs, "portrait_fullscreen_shorten_height", 0);
        Options.PortraitCustomColor = prefs.getBoolean("portrait_custom_color", false);
        Options.PortraitBgColor1 = prefs.getInt("portrait_bg_color1", Color.WHITE);
        Options.PortraitBgColor2 = prefs.getInt("portrait_bg_color2", Color.WHITE);
        Options.PortraitBgOrientation = TSwipeOptions.getGradientOrientation(prefs.getString("portrait_bg_orientation", ""));
        Options.PortraitLangTextColor1 = prefs.getInt("portrait_lang_text_color1", Color.rgb(140, 220, 255));
        Options.PortraitLangTextColor2 = prefs.getInt("portrait_lang_text_color2", Color.BLACK);
        Options.PortraitLangShadow = prefs.getBoolean("portrait_lang_shadow", true);
        Options.PortraitLangShadowColor = prefs.getInt("portrait_lang_shadow_color", Color.rgb(0, 190, 255));
        Options.PortraitAltCharColor = prefs.getInt("portrait_alt_char_color", Color.BLACK);
        Options.PortraitAltCharShadow = prefs.getBoolean("portrait_alt_char_shadow", false);
        Options.PortraitAltCharShadowColor = prefs.getInt("portrait_alt_char_shadow_color", Color.BLACK);
        Options.PortraitBaseCharColor1 = prefs.getInt("portrait_base_char_color1", Color.BLACK);
        Options.PortraitBaseCharColor2 = prefs.getInt("portrait_base_char_color2", Color.WHITE);
        Options.PortraitBaseCharShadow = prefs.getBoolean("portrait_base_char_shadow", false);
        Options.PortraitBaseCharShadowColor = prefs.getInt("portrait_base_char_shadow_color", Color.BLACK);
        Options.PortraitSpecialAltCharColor = prefs.getInt("portrait_special_alt_char_color", Color.BLACK);
        Options.PortraitSpecialAltCharShadow = prefs.getBoolean("portrait_special_alt_char_shadow", false);
        Options.PortraitSpecialAltCharShadowColor = prefs.getInt("portrait_special_alt_char_shadow_color", Color.BLACK);
        Options.PortraitSpecialBaseCharColor1 = prefs.getInt("portrait_special_base_char_color1", Color.WHITE);
        Options.PortraitSpecialBaseCharColor2 = prefs.getInt("portrait_special_base_char_color2", Color.BLACK);
        Options.PortraitSpecialBaseCharShadow = prefs.getBoolean("portrait_special_base_char_shadow", false);
        Options.PortraitSpecialBaseCharShadowColor = prefs.getInt("portrait_special_base_char_shadow_color", Color.BLACK);

        Options.PortraitBackground = prefs.getBoolean("portrait_background", false);
        Options.PortraitBackgroundResize = prefs.getBoolean("portrait_background_resize", true);
        Options.PortraitBackgroundKeepAspectRatio = prefs.getBoolean("portrait_background_keep_aspect_ratio", true);
        Options.PortraitBackgroundImage = prefs.getString("portrait_background_image", "");
        Options.PortraitOverlay = prefs.getBoolean("portrait_overlay", false);
        Options.PortraitOverlayResize = prefs.getBoolean("portrait_overlay_resize", true);
        Options.PortraitOverlayKeepAspectRatio = prefs.getBoolean("portrait_overlay_keep_aspect_ratio", true);
        Options.PortraitOverlayImage = prefs.getString("portrait_overlay_image", "");

        Options.PortraitWindowBgColor1 = prefs.getInt("portrait_window_bg_color1", Color.WHITE);
        Options.PortraitWindowBgColor2 = prefs.getInt("portrait_window_bg_color2", Color.WHITE);
        Options.PortraitWindowBgOrientation = TSwipeOptions.getGradientOrientation(prefs.getString("portrait_window_bg_orientation", ""));
        Options.PortraitWindowWallpaper = prefs.getBoolean("portrait_window_wallpaper", false);
        Options.PortraitWindowWallpaperResize = prefs.getBoolean("portrait_window_wallpaper_resize", true);
        Options.PortraitWindowWallpaperKeepAspectRatio = prefs.getBoolean("portrait_window_wallpaper_keep_aspect_ratio", true);
        Options.PortraitWindowWallpaperImage = prefs.getString("portrait_window_wallpaper_image", "");

        Options.PortraitWindow = prefs.getBoolean("portrait_window", false);
        Options.PortraitFloatingWindow = prefs.getBoolean("portrait_floating_window", true);

        Options.LandscapeENNoAltChar = prefs.getBoolean("landscape_latin_no_alt_char", false);
        nTemp = TSwipeOptions.getStringInt(prefs, "landscape_height", 65);
        if (nTemp != Options.LandscapeHeight) {
            Options.LandscapeHeight = nTemp;
            blrequestReinitInterface = true;
        }

        nTemp = TSwipeOptions.getStringInt(prefs, "landscape_shorten_width", 0);
        if (nTemp != Options.LandscapeShortenWidth) {
            Options.LandscapeShortenWidth = nTemp;
            blrequestReinitInterface = true;
        }

        Options.LandscapeFullscreen = prefs.getBoolean("landscape_fullscreen", true);
        Options.LandscapeFullscreenShortenHeight = TSwipeOptions.getStringInt(prefs, "landscape_fullscreen_shorten_height", 0);
        Options.LandscapeCustomColor = prefs.getBoolean("landscape_custom_color", false);
        Options.LandscapeBgColor1 = prefs.getInt("landscape_bg_color1", Color.WHITE);
        Options.LandscapeBgColor2 = prefs.getInt("landscape_bg_color2", Color.WHITE);
        Options.LandscapeBgOrientation = TSwipeOptions.getGradientOrientation(prefs.getString("landscape_bg_orientation", ""));
        Options.LandscapeLangTextColor1 = prefs.getInt("landscape_lang_text_color1", Color.rgb(140, 220, 255));
        Options.LandscapeLangTextColor2 = prefs.getInt("landscape_lang_text_color2", Color.BLACK);
        Options.LandscapeLangShadow = prefs.getBoolean("landscape_lang_shadow", true);
        Options.LandscapeLangShadowColor = prefs.getInt("landscape_lang_shadow_color", Color.rgb(0, 190, 255));
        Options.LandscapeAltCharColor = prefs.getInt("landscape_alt_char_color", Color.BLACK);
        Options.LandscapeAltCharShadow = prefs.getBoolean("landscape_alt_char_shadow", false);
        Options.LandscapeAltCharShadowColor = prefs.getInt("landscape_alt_char_shadow_color", Color.BLACK);
        Options.LandscapeBaseCharColor1 = prefs.getInt("landscape_base_char_color1", Color.BLACK);
        Options.LandscapeBaseCharColor2 = prefs.getInt("landscape_base_char_color2", Color.WHITE);
        Options.LandscapeBaseCharShadow = prefs.getBoolean("landscape_base_char_shadow", false);
        Options.LandscapeBaseCharShadowColor = prefs.getInt("landscape_base_char_shadow_color", Color.BLACK);
        Options.LandscapeSpecialAltCharColor = prefs.getInt("landscape_special_alt_char_color", Color.BLACK);
        Options.LandscapeSpecialAltCharShadow = prefs.getBoolean("landscape_special_alt_char_shadow", false);
        Options.LandscapeSpecialAltCharShadowColor = prefs.getInt("landscape_special_alt_char_shadow_color", Color.BLACK);
        Options.LandscapeSpecialBaseCharColor1 = prefs.getInt("landscape_special_base_char_color1", Color.WHITE);
        Options.LandscapeSpecialBaseCharColor2 = prefs.getInt("landscape_special_base_char_color2", Color.BLACK);
        Options.LandscapeSpecialBaseCharShadow = prefs.getBoolean("landscape_special_base_char_shadow", false);
        Options.LandscapeSpecialBaseCharShadowColor = prefs.getInt("landscape_special_base_char_shadow_color", Color.BLACK);

        Options.LandscapeBackground = prefs.getBoolean("landscape_background", false);
        Options.LandscapeBackgroundResize = prefs.getBoolean("landscape_background_resize", true);
        Options.LandscapeBackgroundKeepAspectRatio = prefs.getBoolean("landscape_background_keep_aspect_ratio", true);
        Options.LandscapeBackgroundImage = prefs.getString("landscape_background_image", "");
        Options.LandscapeOverlay = prefs.getBoolean("landscape_overlay", false);
        Options.LandscapeOverlayResize = prefs.getBoolean("landscape_overlay_resize", true);
        Options.LandscapeOverlayKeepAspectRatio = prefs.getBoolean("landscape_overlay_keep_aspect_ratio", true);
        Options.LandscapeOverlayImage = prefs.getString("landscape_overlay_image", "");

        Options.LandscapeWindowBgColor1 = prefs.getInt("landscape_window_bg_color1", Color.WHITE);
        Options.LandscapeWindowBgColor2 = prefs.getInt("landscape_window_bg_color2", Color.WHITE);
        Options.LandscapeWindowBgOrientation = TSwipeOptions.getGradientOrientation(prefs.getString("landscape_window_bg_orientation", ""));
        Options.LandscapeWindowWallpaper = prefs.getBoolean("landscape_window_wallpaper", false);
        Options.LandscapeWindowWallpaperResize = prefs.getBoolean("landscape_window_wallpaper_resize", true);
        Options.LandscapeWindowWallpaperKeepAspectRatio = prefs.getBoolean("landscape_window_wallpaper_keep_aspect_ratio", true);
        Options.LandscapeWindowWallpaperImage = prefs.getString("landscape_window_wallpaper_image", "");

        Options.LandscapeWindow = prefs.getBoolean("landscape_window", false);
        Options.LandscapeFloatingWindow = prefs.getBoolean("landscape_floating_window", true);

        // Suggestions
        float fTemp = TSwipeOptions.getStringFloat(prefs, "suggestions_bar_height", 6.5f);
        // A new bar height rebuilds the candidates bar and, in floating mode, the window's
        // suggestion strip, which is put back above the keyboard view.
        if (fTemp != Options.SuggestionsBarHeight) {
            Options.SuggestionsBarHeight = fTemp;
            // Recreate the suggestions bar
            m_SuggestionsBarView = new SuggestionsView(this);
            m_SuggestionsBarView.initView(this, UIMetrics.ScreenWidth, 0);
            setCandidatesView(m_SuggestionsBarView);
            if (m_blWindowMode && m_blFloatingWindowMode) {
                // Recreate the suggestions window
                m_SuggestionsWindowView = new SuggestionsView(this);
                m_SuggestionsWindowView.initView(this, m_KeyboardWindow.getWidth(), 0);
                m_SuggestionsWindowView.setFont(Options.getTypeFace());
                m_SuggestionsWindowView.setVisibility(View.INVISIBLE);

                // Add the suggestions view to the window layout again
                m_KeyboardWindowLayout.removeAllViews();
                m_KeyboardWindowLayout.addView(m_SuggestionsWindowView);
                m_KeyboardWindowLayout.addView(m_KeyboardViewEx);
            }
        }

        // A change of the dock option applies at once only in floating mode; elsewhere it takes
        // effect when window mode is next built.
        boolean blTemp = prefs.getBoolean("suggestions_bar_dock_to_window", true);
        if (blTemp != Options.SuggestionsBarDockToWindow) {
            Options.SuggestionsBarDockToWindow = blTemp;
            // Show/Hide the suggestions window
            if (m_blWindowMode && m_blFloatingWindowMode) {
                if (Options.SuggestionsBarDockToWindow) {
                    m_SuggestionsWindowView.setVisibility(View.VISIBLE);
                } else {
                    m_SuggestionsWindowView.setVisibility(View.GONE);
                }
            }
        }

        Options.SuggestionsBarBgColor = prefs.getInt("suggestions_bar_bg_color", Color.BLACK);
        Options.SuggestionsBarTypingColor = prefs.getInt("suggestions_bar_typing_color", Color.rgb(255, 170, 0));
        Options.SuggestionsBarTextColor = prefs.getInt("suggestions_bar_text_color", Color.WHITE);
        Options.SuggestionsBarFastWordColor = prefs.getInt("suggestions_bar_fast_word_color", Color.rgb(0, 200, 255));
        Options.SuggestionsBarTransformWordColor = prefs.getInt("suggestions_bar_transform_word_color", Color.rgb(147, 213, 0));
        Options.SuggestionsBarEmotionColor = prefs.getInt("suggestions_bar_emotion_color", Color.rgb(255, 220, 0));
        Options.SuggestionsBarSymbolColor = prefs.getInt("suggestions_bar_symbol_color", Color.rgb(255, 220, 0));
        Options.SuggestionsBarMathSymbolColor = prefs.getInt("suggestions_bar_math_symbol_color", Color.rgb(255, 220, 0));

        // Fast messages
        Options.FastMessageLineHeight = TSwipeOptions.getStringFloat(prefs, "fast_message_line_height", 6.0f);
        Options.FastMessageBgColor = prefs.getInt("fast_message_bg_color", Color.BLACK);
        Options.FastMessageBulletColor = prefs.getInt("fast_message_bullet_color", Color.rgb(255, 170, 0));
        Options.FastMessageTextColor = prefs.getInt("fast_message_text_color", Color.WHITE);

        // Miscellaneous
        Options.WindowBorderColor = prefs.getInt("window_border_color", Color.BLACK);
        Options.WindowGripLeft = prefs.getBoolean("window_grip_left", false);
        Options.WindowGripLineColor = prefs.getInt("window_grip_line_color", Color.rgb(100, 100, 100));
        Options.WindowGripWidthMM = TSwipeOptions.getStringFloat(prefs, "window_grip_width", 6.0f);
        Options.MultiTapSpeed = TSwipeOptions.getStringInt(prefs, "multi_tap_speed", 0);
        Options.PreviewRangeMM = TSwipeOptions.getStringFloat(prefs, "preview_on_key_press_range", 4.0f);
        Options.PreviewRange = (int) (UIMetrics.getHeightPerMM(Options.PreviewRangeMM));
        Options.PreviewOnPassword = prefs.getBoolean("preview_on_password", true);
        Options.SecondLevelDelay = TSwipeOptions.getStringInt(prefs, "second_level_delay", 500);
        Options.PopupPadDelay = TSwipeOptions.getStringInt(prefs, "popup_pad_delay", 700);
        Options.VibrationDuration = TSwipeOptions.getStringInt(prefs, "vibrate_on_key_press_duration", 0);
        Options.Vibration2ndLevelDuration = TSwipeOptions.getStringInt(prefs, "vibrate_on_second_level_duration", 0);
        // Reset to default if the value > 10
        if (Options.PreviewRangeMM > 10f) { Options.PreviewRangeMM = 4f; Options.PreviewRange = (int) (UIMetrics.getHeightPerMM(Options.PreviewRangeMM)); }

        // Load the sound effects if the volume > 0, unload them otherwise
        nTemp = TSwipeOptions.getStringInt(prefs, "sound_on_key_press_volume", 0);
        // Sound effects are loaded or unloaded only when the volume changes. A loading failure
        // stores volume 0, which turns key sounds off.
        if (nTemp != Options.SoundVolume) {
            try {
                if (nTemp > 0) {
                    m_AudioManager.loadSoundEffects();
                } else {
                    m_AudioManager.unloadSoundEffects();
                }
            } catch (Exception e) {
                // Loading the sound effects has failed
                nTemp = 0;
            }
            Options.SoundVolume = nTemp;
        }

        Options.EnterForNewline = prefs.getBoolean("enter_for_newline", false);
        Options.DeleteByWord = prefs.getBoolean("delete_by_word", false);
        Options.CapsMode = prefs.getBoolean("caps_mode", false);
        Options.ShiftToCaps = prefs.getBoolean("shift_to_caps", true);
        Options.AutoCaps = prefs.getBoolean("auto_caps", true);
        Options.AutoCapsOnTyping = prefs.getBoolean("auto_caps_on_typing", false);
        Options.AutoSpace = prefs.getBoolean("auto_space", true);
        Options.AutoSpaceAfterPeriod = prefs.getBoolean("auto_space_after_period", true);
        Options.TurnOffAutoSpace = prefs.getBoolean("turn_off_auto_space", true);
        Options.DoubleSpaceOnNewSentence = prefs.getBoolean("double_space_on_new_sentence", false);
        Options.DoubleSpaceToPeriod = prefs.getBoolean("double_space_to_period", true);
        Options.BaseCharOn = prefs.getBoolean("base_char_on", false);
        Options.SuggestionsOn = prefs.getBoolean("suggestions_on", true);
        Options.SuggestWordsAtCursor = prefs.getBoolean("suggest_words_at_cursor", false);
        Options.AutoSelectSuggestion = prefs.getBoolean("auto_select_suggestion", false);
        Options.AlwaysShowSuggestions = prefs.getBoolean("always_show_suggestions", true);
        Options.IncreaseWordFrequency = TSwipeOptions.getStringInt(prefs, "increase_word_frequency", 1000);
        Options.OpenWnnOn = prefs.getBoolean("openwnn_on", true);
        Options.ShowNextLanguage = prefs.getBoolean("show_next_language", false);
        Options.FastWordOn = prefs.getBoolean("fastword_on", true);
        Options.EmotionOn = prefs.getBoolean("emotion_on", true);
        Options.MathSymbolOn = prefs.getBoolean("math_symbol_on", false);

        // Swipe
        Options.SwipeOn = prefs.getBoolean("swipe_on", true);
        Options.SwipePortraitOn = prefs.getBoolean("swipe_portrait_on", true);
        Options.SwipeLandscapeOn = prefs.getBoolean("swipe_landscape_on", true);
        Options.SwipeBaseOnFrequency = prefs.getBoolean("swipe_base_on_frequency", true);
        Options.SwipeUseWithPassword = prefs.getBoolean("swipe_use_with_password", false);
        Options.SwipeLoadContacts = prefs.getBoolean("swipe_load_contacts", false);

        Options.SwipePreviewType = TSwipeOptions.getSwipePreviewType(prefs.getString("swipe_preview_type", "none"));
        Options.SwipePreviewRangeMM = TSwipeOptions.getStringFloat(prefs, "swipe_preview_range", 0.0f);
        Options.SwipePreviewRange = (int) (UIMetrics.getHeightPerMM(Options.SwipePreviewRangeMM));
        Options.SwipePreviewWordHeightMM = TSwipeOptions.getStringFloat(prefs, "swipe_preview_word_height", 6.0f);
        Options.SwipePreviewWordHeight = (int) (UIMetrics.getHeightPerMM(Options.SwipePreviewWordHeightMM));
        Options.SwipePreviewWordColor = prefs.getInt("swipe_preview_word_color", Color.WHITE);

        Options.SwipeCharColor = prefs.getInt("swipe_char_color", Color.RED);
        Options.SwipeLineColor1 = prefs.getInt("swipe_line_color1", Color.argb(255, 255, 140, 0));
        Options.SwipeLineColor2 = prefs.getInt("swipe_line_color2", Color.RED);
        Options.SwipeLineOpacity = TSwipeOptions.getStringInt(prefs, "swipe_line_opacity", 255);
        Options.SwipeLineStyle = TSwipeOptions.getSwipeLineStyle(prefs.getString("swipe_line_style", "smooth"));
        Options.SwipeLineGlowRadiusMM = TSwipeOptions.getStringFloat(prefs, "swipe_line_glow_radius", 0.5f);
        Options.SwipeLineGlowRadius = (int) UIMetrics.getWidthPerMM(Options.SwipeLineGlowRadiusMM);
        Options.SwipeLineGlowOpacity = TSwipeOptions.getStringInt(prefs, "swipe_line_glow_opacity", 255);
        Options.SwipeLineWeight = TSwipeOptions.getStringFloat(prefs, "swipe_line_weight", 0.7f);
        Options.SwipeLineWidth = (int) UIMetrics.getWidthPerMM(Options.SwipeLineWeight);
        // At least 2 pixels
        if (Options.SwipeLineWidth < 2) Options.SwipeLineWidth = 2;

        Options.SwipeLineLength = TSwipeOptions.getStringInt(prefs, "swipe_line_length", 2);

        // Init loading contacts
        m_DatabaseManager.initLoadContacts(Options.SwipeLoadContacts);

        Options.SwipePreventDelay = TSwipeOptions.getStringInt(prefs, "swipe_prevent_delay", 200);
        Options.SwipeDrawLoop = prefs.getBoolean("swipe_draw_loop", true);
        Options.SwipeLoopSensitive = TSwipeOptions.getStringInt(prefs, "loop_sensitive", 14);
        Options.ProxLevel = TSwipeOptions.getStringInt(prefs, "proximity_level", 3);

        // Hardware keyboard
        Options.HwLayout = prefs.getString("hw_keyboard_layout", "");
        Options.HwTypingMethod = TSwipeOptions.getStringInt(prefs, "hw_keyboard_typing_method", 0);
        Options.HwSequenceTimeout = TSwipeOptions.getStringInt(prefs, "hw_sequence_timeout", 1000);
        Options.HwVibrationDuration = TSwipeOptions.getStringInt(prefs, "hw_vibrate_after_sequence_finished_duration", 30);

        // Each shortcut string yields a modifier code and a key code. When both parse as 0, a
        // built-in fallback replaces them, so no shortcut is left matching every key.
        String sHwModifierKey = prefs.getString("hw_keyboard_language_key", "ALT+SPACE");
        Options.HwLanguageModifierKeyCode = TSwipeOptions.getModifierKey(sHwModifierKey);
        Options.HwLanguageKeyCode = TSwipeOptions.getKey(sHwModifierKey);
        if ((Options.HwLanguageModifierKeyCode == 0) && (Options.HwLanguageKeyCode == 0)) {
            Options.HwLanguageModifierKeyCode = -112;
            Options.HwLanguageKeyCode = KeyEvent.KEYCODE_SPACE;
        }

        sHwModifierKey = prefs.getString("hw_keyboard_preview_key", "ALT+SHIFT");
        Options.HwPreviewModifierKeyCode = TSwipeOptions.getModifierKey(sHwModifierKey);
        Options.HwPreviewKeyCode = TSwipeOptions.getKey(sHwModifierKey);
        if ((Options.HwPreviewModifierKeyCode == 0) && (Options.HwPreviewKeyCode == 0)) {
            Options.HwPreviewModifierKeyCode = -112;
            Options.HwPreviewKeyCode = -111;
        }

        sHwModifierKey = prefs.getString("hw_keyboard_symbol_key", "DISABLE+SYMBOL");
        Options.HwSymbolModifierKeyCode = TSwipeOptions.getModifierKey(sHwModifierKey);
        Options.HwSymbolKeyCode = TSwipeOptions.getKey(sHwModifierKey);
        if ((Options.HwSymbolModifierKeyCode == 0) && (Options.HwSymbolKeyCode == 0)) {
            Options.HwSymbolModifierKeyCode = 0;
            Options.HwSymbolKeyCode = KeyEvent.KEYCODE_SYM;
        }

        Options.HwPreviewWidth = TSwipeOptions.getStringFloat(prefs, "hw_keyboard_preview_width", 0.5f);
        Options.HwPreviewGravity = TSwipeOptions.getStringInt(prefs, "hw_keyboard_preview_gravity", 8);
        Options.HwSuggestionsOn = prefs.getBoolean("hw_suggestions_on", true);
        Options.HwLeftKeyDeleteOn = prefs.getBoolean("hw_left_key_delete_on", false);
        Options.HwShowKeyCode = prefs.getBoolean("hw_keyboard_show_key_code", false);

        // The hardware layout is loaded after all hardware options are set.
        m_HardwareKeyboardAddon.loadLayout(Options.HwLayout);

        // Applications
        Options.AppCalculator = prefs.getString("app_calculator", "");
        Options.AppCalendar = prefs.getString("app_calendar", "");
        Options.AppCamera = prefs.getString("app_camera", "");
        Options.AppContacts = prefs.getString("app_contacts", "");
        Options.AppEnvelope = prefs.getString("app_envelope", "");
        Options.AppExplorer = prefs.getString("app_explorer", "");
        Options.AppGallery = prefs.getString("app_gallery", "");
        Options.AppMusic = prefs.getString("app_music", "");
        Options.AppVideo = prefs.getString("app_video", "");

        // Left/Right border
        Options.LeftBorderWidthMM = TSwipeOptions.getStringFloat(prefs, "left_border_width", 0.0f);
        Options.RightBorderWidthMM = TSwipeOptions.getStringFloat(prefs, "right_border_width", 0.0f);
        Options.LeftBorderWidth = (int) UIMetrics.getWidthPerMM(Options.LeftBorderWidthMM);
        Options.RightBorderWidth = (int) UIMetrics.getWidthPerMM(Options.RightBorderWidthMM);

        // Debug
        Options.InputClassNullAsText = prefs.getBoolean("input_class_null_as_text", false);
        Options.DebugOn = prefs.getBoolean("debug_on", false);
        Options.HwAccelerationOn = prefs.getBoolean("hw_acceleration_on", false);
        Options.FixThai = prefs.getBoolean("fix_thai", false);
        Options.DbInternalStorage = prefs.getBoolean("db_internal_storage", false);
        Options.AutoBackupRestore = prefs.getBoolean("auto_backup_restore", false);

        // Update the options
        Options.onInitInterface();

        m_EditorInfoEx.setNullAsText(Options.InputClassNullAsText);

        // Reinit all the views to apply the changes
        if (blrequestReinitInterface) {
            // Reinitializes the interface at most once, after all size options are read.
            onInitializeInterface();
        }

        // Apply DB storage
        Native.dbSetStorage(Options.DbInternalStorage);
        // The storage choice is applied to the native dictionaries and the database manager.
        m_DatabaseManager.setStorage();

        // Update the suggestions and fast messages view
        if (m_SuggestionsView != null) m_SuggestionsView.setFont(Options.getTypeFace());
        if (m_SuggestionsBarView != null) m_SuggestionsBarView.setFont(Options.getTypeFace());
        if (m_SuggestionsWindowView != null) m_SuggestionsWindowView.setFont(Options.getTypeFace());
        if (m_FastMessagesView != null) m_FastMessagesView.setFont(Options.getTypeFace());

        // The layout is applied again so new colors, images and sizes take effect.
        setKeyboard(m_KeyboardLayoutManager.getKeyboardLayout());

        // Window mode is refreshed only while the keyboard is shown; otherwise the Window option
        // takes effect when onStartInputView runs.
        if (isEnterWindowMode()) {
            if (isInputViewShown()) {
                // Refresh the window mode
                enableWindowMode();
            }
        } else {
            disableWindowMode();
        }

        // Apply the window opacity
        loadWindowOpacity(0);
    }


	public int getHeight()
	{
		return KeyboardHeight; 
	}


	public boolean isSelected()
	{
		return m_blSelected;
	}


	public boolean isRegistered()
	{
		return m_blRegistered;
	}


	/**
	 * Clears m_blProMode, which turns swipe off through isEnableSwipe, and shows the license
	 * expiry notice.
	 */
	public void TurnOffProMode()
	{
		m_blProMode = false;
		m_License.showLicenseExpired();
	}


	public void errorVibrate()
	{
		Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(100);
	}


	public void hwKeyVibrate()
	{
		if (Options.HwVibrationDuration > 0)
		{
			Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(Options.HwVibrationDuration);
		}
	}


	public void keyVibrate()
	{
		if (Options.VibrationDuration > 0)
		{
			Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(Options.VibrationDuration);
		}
	}


	public void keyVibrate2ndLevel()
	{
		if (Options.Vibration2ndLevelDuration > 0)
		{
			Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(Options.Vibration2ndLevelDuration);
		}
	}


	private void resetVolume()
	{
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_SYSTEM, m_nOldSoundVolume, 0);
	}


	/**
	 * Plays only with a positive volume and the normal ringer mode. The system stream is set to
	 * SoundVolume percent of its maximum, for example 50 percent of 15 gives 7, and is restored
	 * one second after the last key.
	 */
	public void keySound(int key)
	{
		if (Options.SoundVolume > 0)
		{
			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
			{
				int fx;

				switch (key)
				{
				case KeyEvent.KEYCODE_DEL:
					fx = AudioManager.FX_KEYPRESS_DELETE;
					break;
				case KeyEvent.KEYCODE_ENTER:
					fx = AudioManager.FX_KEYPRESS_RETURN;
					break;
				case KeyEvent.KEYCODE_SPACE:
					fx = AudioManager.FX_KEYPRESS_SPACEBAR;
					break;
				default:
					fx = AudioManager.FX_KEYPRESS_STANDARD;
					break;
				}

				if (!m_blResetVolume)
				{
					m_nOldSoundVolume = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
				}
				m_blResetVolume = true;
				// MSG_RESET_VOLUME restores the saved system volume
				m_Handler.removeMessages(MSG_RESET_VOLUME);
				m_Handler.sendMessageDelayed(m_Handler.obtainMessage(MSG_RESET_VOLUME), 1000);

				// The saved volume is set through MSG_RESET_VOLUME before the new level is
				// applied, so the restore always has a value to return to.
				int v = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM) * Options.SoundVolume / 100;
				am.setStreamVolume(AudioManager.STREAM_SYSTEM, v, 0);
				am.playSoundEffect(fx, Options.SoundVolume/100.0f);

			}
		}
	}


	/**
	 * With Options.FixThai the cursor moves by setSelection, and the move is marked leftward for
	 * onUpdateSelection. In selection mode the selection end shrinks by one as long as it is above
	 * 0.
	 */
	public void moveCursorLeft()
	{
		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
		{
			if (Options.FixThai)
			{
				m_blNavLeft = true;
				if (m_blSelected)
				{
					if (m_nLastSelEnd > 0)
					{
						ic.setSelection(m_nLastSelStart, m_nLastSelEnd-1);
					}
				}
				else
				{
					if (m_nLastSelStart > 0)
					{
						ic.setSelection(m_nLastSelStart-1, m_nLastSelStart-1);
					}
				}
			}
			else
			{
				if (m_blSelected)
				{
					if (m_nLastSelEnd > 0)
					{
						ic.setSelection(m_nLastSelStart, m_nLastSelEnd-1);
					}
				}
				else m_InputConnectionEx.keyDownUp(KeyEvent.KEYCODE_DPAD_LEFT);
			}
		}
	}


	/**
	 * Selection mode extends the selection end by one. With Options.FixThai a plain cursor jumps
	 * to one past the last selection end, and onUpdateSelection then steps over any marks.
	 */
	public void moveCursorRight()
	{
		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
		{
			if (Options.FixThai)
			{
				if (m_blSelected)
				{
					ic.setSelection(m_nLastSelStart, m_nLastSelEnd+1);
				}
				else ic.setSelection(m_nLastSelEnd+1, m_nLastSelEnd+1);
			}
			else
			{
				if (m_blSelected)
				{
					ic.setSelection(m_nLastSelStart, m_nLastSelEnd+1);
				}
				else m_InputConnectionEx.keyDownUp(KeyEvent.KEYCODE_DPAD_RIGHT);
			}
		}
	}


	/**
	 * In selection mode the selection end moves up one line, keeping the column when the line
	 * above is long enough. For example, in "abcd\nxy" with the end at 7 (column 2), the step is 5
	 * and the end lands at 2, column 2 of "abcd".
	 */
	public void moveCursorUp()
	{
		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
		{
			if (m_blSelected)
			{
				String sAhead = m_InputConnectionEx.getTextBeforeCursor(1000);
				int nAheadLength = sAhead.length();
				int nSelStartLen = -1;
				int nSelEndLen = 1;
				int i;

				// column of the cursor on the current line
				for (i = nAheadLength-1; i >= 0; i--)
				{
					char ch = sAhead.charAt(i);
					if (ch <= 0 || ch == '\n')
					{
						nSelStartLen = nAheadLength - i - 1;
						break;
					}
				}

				if (nSelStartLen < 0) nSelStartLen = nAheadLength;

				// length of the previous line
				for (i = i-1; i >= 0; i--)
				{
					char ch = sAhead.charAt(i);
					if (ch <= 0 || ch == '\n') break;
					nSelEndLen++;
				}

				// When the line above is shorter than the column, the step grows to reach that
				// line's end; for example, in "a\nvwxyz" with the end at 7, the end lands at 1,
				// just after "a".
				if (nSelEndLen < nSelStartLen)
				{
					nSelEndLen += nSelStartLen - nSelEndLen + 1;
				}

				if (m_nLastSelEnd > 0)
				{
					ic.setSelection(m_nLastSelStart, m_nLastSelEnd-nSelEndLen);
				}
			}
			else m_InputConnectionEx.keyDownUp(KeyEvent.KEYCODE_DPAD_UP);
		}
	}


	/**
	 * In selection mode the selection end moves down one line. For example, in "ab\ncdef" with the
	 * end at 1 (column 1), the step is 3 and the end lands at 4, column 1 of "cdef".
	 */
	public void moveCursorDown()
	{
		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
		{
			if (m_blSelected)
			{
				String sAhead = m_InputConnectionEx.getTextBeforeCursor(1000);
				int nAheadLength = sAhead.length();
				int nSelStartLen = -1;
				int nSelEndLen = 1;
				int nAheadLineLen = 1;

				// column of the cursor on the current line
				for (int i = nAheadLength-1; i >= 0; i--)
				{
					char ch = sAhead.charAt(i);
					if (ch <= 0 || ch == '\n')
					{
						nSelStartLen = nAheadLength - i - 1;
						break;
					}
				}

				if (nSelStartLen < 0) nSelStartLen = nAheadLength;

				String sAfter = m_InputConnectionEx.getTextAfterCursor(1000);
				int nAfterLength = sAfter.length();
				int j;

				// rest of the current line
				for (j = 0; j < nAfterLength; j++)
				{
					char ch = sAfter.charAt(j);
					if (ch <= 0 || ch == '\n') break;
					nSelEndLen++;
				}

				// length of the next line
				for (j = j+1; j < nAfterLength; j++)
				{
					char ch = sAfter.charAt(j);
					if (ch <= 0 || ch == '\n') break;
					nAheadLineLen++;
				}

				// When the next line is not longer than the column, only the rest of the current
				// line and the line break are added, so the end lands at the start of the next
				// line.
				if (nAheadLineLen > nSelStartLen)
				{
					nSelEndLen += nSelStartLen;
				}

				ic.setSelection(m_nLastSelStart, m_nLastSelEnd+nSelEndLen);
			}
			else m_InputConnectionEx.keyDownUp(KeyEvent.KEYCODE_DPAD_DOWN);
		}
	}


	/**
	 * Counts up to five line breaks or NUL characters in the last 1000 characters and sends that
	 * many up-arrow presses, so one page is at most five lines.
	 */
	public void moveCursorPageUp()
	{
		InputConnection ic = getCurrentInputConnection();
		int nLineCount = 0;
		if (ic != null)
		{
			String sAhead = m_InputConnectionEx.getTextBeforeCursor(1000);
			int nAheadLen = sAhead.length();
			if (nAheadLen > 0)
			{
				for (int j = nAheadLen-1; j >= 0; j--)
				{
					char ch = sAhead.charAt(j);
					if (ch <= 0 || ch == '\n')
					{
						nLineCount++;
						if (nLineCount >= 5) break;
					}
				}
			}
		}

		for (int i = 0; i < nLineCount; i++)
		{
			m_InputConnectionEx.keyDownUp(KeyEvent.KEYCODE_DPAD_UP);
		}
	}


	/**
	 * Same five-line rule as moveCursorPageUp, scanning the text after the cursor and sending
	 * down-arrow presses.
	 */
	public void moveCursorPageDown()
	{
		InputConnection ic = getCurrentInputConnection();
		int nLineCount = 0;
		if (ic != null)
		{
			String sAfter = m_InputConnectionEx.getTextAfterCursor(1000);
			int nAfterLen = sAfter.length();
			if (nAfterLen > 0)
			{
				for (int j = 0; j < nAfterLen; j++)
				{
					char ch = sAfter.charAt(j);
					if (ch <= 0 || ch == '\n')
					{
						nLineCount++;
						if (nLineCount >= 5) break;
					}
				}
			}
		}

		for (int i = 0; i < nLineCount; i++)
		{
			m_InputConnectionEx.keyDownUp(KeyEvent.KEYCODE_DPAD_DOWN);
		}
	}


	/**
	 * Moves to just after the last line break before the cursor. When none lies within the 1000
	 * characters read, the cursor goes to offset 0.
	 */
	public void moveCursorHome()
	{
		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
		{
			String sAhead = m_InputConnectionEx.getTextBeforeCursor(1000);
			int nAheadLen = sAhead.length();
			if (nAheadLen > 0)
			{
				int j;
				for (j = nAheadLen-1; j >= 0; j--)
				{
					char ch = sAhead.charAt(j);
					if (ch <= 0 || ch == '\n')
					{
						int nLen = m_nLastSelStart - (nAheadLen-j-1);
						if (nLen >= 0) ic.setSelection(nLen, nLen);
						break;
					}
				}

				if (j < 0) ic.setSelection(0, 0);
			}
		}
	}


	/**
	 * Moves to the first line break after the cursor; when there is none, to the end of the text
	 * read.
	 */
	public void moveCursorEnd()
	{
		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
		{
			String sAhead = m_InputConnectionEx.getTextAfterCursor(1000);
			int nAheadLen = sAhead.length();
			if (nAheadLen > 0)
			{
				int j;
				for (j = 0; j < nAheadLen; j++)
				{
					char ch = sAhead.charAt(j);
					if (ch <= 0 || ch == '\n')
					{
						int nLen = m_nLastSelEnd + j;
						ic.setSelection(nLen, nLen);
						break;
					}
				}

				if (j >= nAheadLen) ic.setSelection(m_nLastSelEnd+nAheadLen, m_nLastSelEnd+nAheadLen);
			}
		}
	}


	public void openSettings()
	{
		handleHide();

		Intent i = new Intent();		
		i.setClass(this, Settings.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}


	/**
	 * Hides the keyboard before opening the site in a browser as a new task.
	 */
	public void openWeb()
	{
		handleHide();

		String url = "http://www.keyboard-home.example";

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);		
	}


	public void openLicenseWeb()
	{
		handleHide();
	}


	public boolean isLandscape()
	{
		return UIMetrics.ScreenWidth > UIMetrics.ScreenHeight;
	}


	/**
	 * Keys look like "p_win0_width" or "l_win1_x" for portrait and landscape. A missing key reads
	 * 0, which callers take as no saved geometry.
	 */
	public int loadWindowPos(int winno, String var)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.registerOnSharedPreferenceChangeListener(this);

		String winstr = "win" + Integer.toString(winno);

		if (isLandscape())
		{
			winstr = "l_" + winstr;
		}
		else winstr = "p_" + winstr;
		
		return pref.getInt(winstr + var, 0);
	}


	/**
	 * commit writes the values synchronously. onSharedPreferenceChanged ignores keys containing
	 * "l_win" or "p_win", so saving the geometry does not reload all settings.
	 */
	public void saveWindowPos(int winno, int left, int top, int width, int height)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.registerOnSharedPreferenceChangeListener(this);
		SharedPreferences.Editor editor = pref.edit();

		String winstr = "win" + Integer.toString(winno);

		if (isLandscape())
		{
			winstr = "l_" + winstr;
		}
		else winstr = "p_" + winstr;
		
		editor.putInt(winstr + "_x", left);
		editor.putInt(winstr + "_y", top);
		editor.putInt(winstr + "_width", width);
		editor.putInt(winstr + "_height", height);
		editor.commit();
	}


	/**
	 * Opacity keys carry no orientation prefix, for example "win0_keyboard_opacity", and default
	 * to 100 for the keyboard and 80 for the border.
	 */
	public void loadWindowOpacity(int winno)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.registerOnSharedPreferenceChangeListener(this);

		String winstr = "win" + Integer.toString(winno);

		Options.WindowKeyboardOpacity = pref.getInt(winstr + "_keyboard_opacity", 100);
		Options.WindowBorderOpacity = pref.getInt(winstr + "_border_opacity", 80);
	}


	public void saveWindowOpacity(int winno)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.registerOnSharedPreferenceChangeListener(this);
		SharedPreferences.Editor editor = pref.edit();

		String winstr = "win" + Integer.toString(winno);

		editor.putInt(winstr + "_keyboard_opacity", Options.WindowKeyboardOpacity);
		editor.putInt(winstr + "_border_opacity", Options.WindowBorderOpacity);
		editor.commit();
	}


	/**
	 * Asks the input method manager to show this keyboard, using the token of the service's own
	 * window.
	 */
	public void showInputView()
	{
		Dialog d = this.getWindow();
        Window w = d.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();

		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInputFromInputMethod(lp.token, InputMethodManager.SHOW_IMPLICIT);
	}


	public void showShortToast(String msg)
	{
		m_Toast.setText(msg);
		m_Toast.setDuration(Toast.LENGTH_SHORT);
		m_Toast.show();
	}


	public void showLongToast(String msg)
	{
		m_Toast.setText(msg);
		m_Toast.setDuration(Toast.LENGTH_LONG);
		m_Toast.show();
	}


	/**
	 * The template is read from the assets once. The placeholders %URL%, %TEXT%, %SYNC% and
	 * %ENTER_FOR_NEWLINE% are filled on every call, and the URL uses port 9000.
	 */
	public String getWebKeyHTML(String text, boolean sync, boolean enter)
	{
		String sHTML;

		byte[] buffer = new byte[1024]; 

		if (m_WebKeyHTML.length() == 0)
		{
			try
			{
				InputStream input = getBaseContext().getAssets().open("webkey.htm"); 
				int size;

				ByteArrayOutputStream output = new ByteArrayOutputStream();
				while ((size = input.read(buffer)) > 0)
				{
					output.write(buffer, 0, size);
				}
				// Bytes are decoded as UTF-8 only after the whole file is read. A read failure is
				// logged and leaves the cache empty, so the next call tries again.
				m_WebKeyHTML += new String(output.toByteArray(), "UTF-8");

				input.close();
			}
			catch (IOException e)
			{
				Log.e("com.lantarix.android.tswipepro.TSwipe",  e.getMessage());
			}
		}

		sHTML = m_WebKeyHTML.replace("%URL%", m_Network.getURL(9000)).replace("%TEXT%", text);
		
		if (sync) sHTML = sHTML.replace("%SYNC%", "true");
		else sHTML = sHTML.replace("%SYNC%", "false");

		if (enter) sHTML = sHTML.replace("%ENTER_FOR_NEWLINE%", "true");
		else sHTML = sHTML.replace("%ENTER_FOR_NEWLINE%", "false");

		return sHTML;
	}


	public String getDeviceID()
	{

		String deviceId = m_TelephonyManager.getDeviceId();

		if (deviceId !=null)
		{
			return "Device ID: " + deviceId;
		}
		else return "Device ID: Not found";
	}


	/**
	 * Applies only from API 11. With the option on, the window gets the hardware-accelerated flag
	 * and the keyboard view a hardware layer; with it off the view gets a software layer.
	 */
	private void setHardwareAcceleration()
	{
		if (Build.VERSION.SDK_INT >= 11)
		{
			if (Options.HwAccelerationOn)
			{
				Dialog d = this.getWindow();
				Window w = d.getWindow();
				w.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
				TSwipe.setViewLayerHardware(m_KeyboardViewEx);
			}
			else
			{
				TSwipe.setViewLayerSoftware(m_KeyboardViewEx);
			}
		}
	}


	/**
	 * Reflection keeps this class loadable on APIs without the method. Any failure counts as not
	 * accelerated.
	 */
	@SuppressWarnings("rawtypes")
	public static boolean isCanvasHardwareAccelerated(Canvas canvas)
	{
		if (Build.VERSION.SDK_INT >= 11)
		{
			try
			{
				@SuppressWarnings("unchecked")
				Class c = Class.forName("android.graphics.Canvas");

				// looked up by reflection, available from API 11
				Method m = c.getMethod("isHardwareAccelerated");

				return (Boolean)m.invoke(canvas);
			}
			catch (Exception e)
			{
				return false;
			}
		}
		else return false;
	}


	/**
	 * Failures are swallowed and leave the layer type unchanged.
	 */
	@SuppressWarnings("rawtypes")
	public static void setViewLayerSoftware(View view)
	{
		if (Build.VERSION.SDK_INT >= 11)
		{
			try
			{
				@SuppressWarnings("unchecked")
				Class c = Class.forName("android.view.View");

				// looked up by reflection, available from API 11
				Method m = c.getMethod("setLayerType", new Class[] {int.class, Paint.class});

				m.invoke(view, new Object[] {View.LAYER_TYPE_SOFTWARE, null});
			}
			catch (Exception e)
			{
			}
		}
	}


	@SuppressWarnings("rawtypes")
	public static void setViewLayerHardware(View view)
	{
		if (Build.VERSION.SDK_INT >= 11)
		{
			try
			{
				@SuppressWarnings("unchecked")
				Class c = Class.forName("android.view.View");

				// looked up by reflection, available from API 11
				Method m = c.getMethod("setLayerType", new Class[] {int.class, Paint.class});

				m.invoke(view, new Object[] {View.LAYER_TYPE_HARDWARE, null});
			}
			catch (Exception e)
			{
			}
		}
	}


	public EditorInfoEx getEditorInfoEx()
	{
		return m_EditorInfoEx;
	}


	public InputConnectionEx getInputConnectionEx()
	{
		return m_InputConnectionEx;
	}


	public Network getNetwork()
	{
		return m_Network;
	}


	public License getLicense()
	{
		return m_License;
	}


	public DatabaseManager getDatabaseManager()
	{
		return m_DatabaseManager;
	}


	/**
	 * Suggestions are updated after finishing, so they see no composing text; the shift refresh
	 * runs only when asked for.
	 */
	public void finishComposingTextWithActions(boolean blCheckCapsSpace, boolean blUpdateSugg)
	{
		m_InputConnectionEx.finishComposingText();

		if (blUpdateSugg)
		{
			updateSuggestions();
		}

		if (blCheckCapsSpace)
		{
			updateShift(false);
		}
	}


	/**
	 * Clears the stored key, then switches to the first enabled input method from another package.
	 * When this is the only enabled input method, nothing switches.
	 */
	private void resetKey()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("key", "");
		editor.commit();

		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		List<InputMethodInfo> imiList = imm.getEnabledInputMethodList();

		// switch to the first enabled input method from another package
		for (int i = 0; i < imiList.size(); i++)
		{
			InputMethodInfo imi = imiList.get(i);

			if (!imi.getPackageName().equalsIgnoreCase("com.lantarix.android.tswipepro"))
			{
				switchInputMethod(imi.getId());
				break;
			}
		}	
	}


	/**
	 * Stores the current time as "time", which onAlreadyRegistered reads; the preference listener
	 * ignores this key, so the write does not reload settings.
	 */
	private void updateTime()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("time", System.currentTimeMillis());
		editor.commit();
	}


	/**
	 * Unknown language ids fall back to "en".
	 */
	public String getLanguageVoiceName(int lang)
	{
		String sLanguage;

		switch (lang)
		{
		case LANG_EN:
			sLanguage = "en";
			break;
		case LANG_TH:
			sLanguage = "th";
			break;
		case LANG_JA:
			sLanguage = "ja";
			break;
		case LANG_ES:
			sLanguage = "es";
			break;
		case LANG_PL:
			sLanguage = "pl";
			break;
		case LANG_ZH:
			sLanguage = "zh";
			break;
		default:
			sLanguage = "en";
			break;
		}

		return sLanguage;
	}


	/**
	 * On API 8 and later with internal voice input, VoiceInput8 listens in the keyboard language.
	 * Otherwise a recognizer activity is started, and its results come back as a broadcast to
	 * VoiceReceiver through the pending intent.
	 */
	public void startVoiceRecognition(boolean blStart)
	{
		if (blStart) m_VoiceIntelligent.init();

		if (Build.VERSION.SDK_INT >= 8 && Options.UseInternalVoiceInput)
		{
			if (m_VoiceInput8 == null)
			{
				m_VoiceInput8 = new VoiceInput8(getBaseContext(), m_VoiceInputListener);
			}
			m_VoiceInput8.start(getLanguageVoiceName(getKeyboardLanguage()));
		}
		else
		{
			Intent intent = new Intent("com.lantarix.android.tswipepro.VoiceReceiver");

			// Request code 1000 with FLAG_UPDATE_CURRENT reuses one pending intent across calls
			// instead of creating a new one each time.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			if (Build.VERSION.SDK_INT >= 8)
			{
				i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "");
				i.putExtra("calling_package", this.getClass().getPackage().getName());
				i.putExtra("android.speech.extra.ALTERNATES", true);
			}
			else
			{
				i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			}

			i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getLanguageVoiceName(getKeyboardLanguage()));
			i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Please speak slowly and clearly for the best results");

			i.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, pendingIntent);
			i.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT_BUNDLE, new Bundle());

			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(i);
		}
	}


	/**
	 * Also drops any queued restart, so a pending MSG_START_VOICE_RECOGNITION cannot reopen voice
	 * input after this call.
	 */
	public void stopVoiceRecognition()
	{
		// MSG_START_VOICE_RECOGNITION restarts voice input
		m_Handler.removeMessages(MSG_START_VOICE_RECOGNITION);

		if (Build.VERSION.SDK_INT >= 8 && m_VoiceInput8 != null)
		{
			m_VoiceInput8.stop();
		}
	}


	/**
	 * Stops at once and starts again one second later through the handler.
	 */
	public void restartVoiceRecognition()
	{
		m_Handler.removeMessages(MSG_START_VOICE_RECOGNITION);

		if (Build.VERSION.SDK_INT >= 8 && m_VoiceInput8 != null)
		{
			m_VoiceInput8.stop();
		}

		m_Handler.sendMessageDelayed(m_Handler.obtainMessage(MSG_START_VOICE_RECOGNITION), 1000);
	}

	
	/**
	 * Handles the results stored by onVoiceResults, either through VoiceIntelligent or by typing
	 * them directly. Nothing happens without a connection.
	 */
	private void msgVoiceHandle()
	{
		if(!m_InputConnectionEx.updateInputConnection()) return;
		
		if(Options.VoiceIntelligentOn)
		{
			if(m_VoiceTextList.size() > 0)
			{
				String voice_text = m_VoiceTextList.get(0).toString();
				// State passed to VoiceIntelligent: 1 when unregistered, or when touch commands
				// are on but disabled in the view; 2 when they are on and enabled; 0 when
				// registered without touch commands.
				int state = 1;
				if(m_blRegistered)
				{
					if(Options.UseVoiceTouchCommand)
					{
						if(m_KeyboardViewEx.isVoiceCommandEnabled())
							state = 2;
					}
					else
						state = 0;
				}
				m_VoiceIntelligent.process(voice_text, getKeyboardLanguage(), state, 0);
			}
			
			// Continuous input starts listening again at once; otherwise the keyboard is shown and
			// voice input ends.
			if(Options.ContinuousVoiceInput)
			{
				startVoiceRecognition(false);
			}
			else
			{
				Dialog d = getWindow();
				Window w = d.getWindow();
				WindowManager.LayoutParams lp = w.getAttributes();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInputFromInputMethod(lp.token, InputMethodManager.SHOW_IMPLICIT);
				// Drops any pending MSG_START_VOICE_RECOGNITION so a queued voice restart cannot reopen input after
				// it has ended.
				m_Handler.removeMessages(MSG_START_VOICE_RECOGNITION);
				m_KeyboardViewEx.enableVoiceInput(false);
			}
		}
		else
		{
			m_InputConnectionEx.finishComposingText();
			// One result is typed directly, as a key press if it is a single character; several
			// results open a choice popup via MSG_VOICE_TEXT_LIST; none ends voice input.
			if(m_VoiceTextList.size() == 1)
			{
				String voice_text = m_VoiceTextList.get(0).toString();
				
				updateShift(false);
				// A single character goes through onChar so the separator rules apply. Longer text
				// is picked with index -1 and keyFunc 8 as a transform word, which leaves it as
				// solid composing text and keeps the current shift.
				if(voice_text.length() == 1)
					onChar(voice_text.charAt(0));
				else
					pickSuggestionManually(-1, voice_text, 8, true);
				
				if(Options.ContinuousVoiceInput)
				{
					startVoiceRecognition(false);
				}
				else
				{
					Dialog d = getWindow();
					Window w = d.getWindow();
					WindowManager.LayoutParams lp = w.getAttributes();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInputFromInputMethod(lp.token, InputMethodManager.SHOW_IMPLICIT);
					m_KeyboardViewEx.invalidate();
				}
			}
			else if(m_VoiceTextList.size() > 1)
			{
				handleShow();
				m_KeyboardViewEx.invalidate();
				
				// Removing before sending keeps at most one MSG_VOICE_TEXT_LIST queued.
				m_Handler.removeMessages(MSG_VOICE_TEXT_LIST);
				m_Handler.sendMessageDelayed(m_Handler.obtainMessage(MSG_VOICE_TEXT_LIST), 100);
			}
			else
			{
				m_Handler.removeMessages(MSG_START_VOICE_RECOGNITION);
				m_KeyboardViewEx.enableVoiceInput(false);
			}
		}
	}

	
	/**
	 * Polls every 16 ms until the input view is visible, then shows the voice results in the fast
	 * messages popup with POSTION 1.
	 */
	private void msgVoiceTextListHandle()
	{
		if(isInputViewShown())
		{
			showFastMessagesPopup(m_VoiceTextList, 1);
		}
		else
		{
			m_Handler.sendMessageDelayed(m_Handler.obtainMessage(MSG_VOICE_TEXT_LIST), 16);
		}
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key)
	{
		// Window geometry, opacity and time keys are written by this service itself and are
		// skipped; any other key reloads all settings.
		if((key.indexOf("l_win") >= 0) || (key.indexOf("p_win") >= 0) || (key.indexOf("win0_") >= 0) || key.equals("time"))
			return;

		loadSettings(key);
	}


	@Override
	public void onInAppBound()
	{
		m_InAppManager.checkInventory();
	}


	@Override
	public void onInAppOwned(Purchase purchase)
	{//not use
	}


	@Override
	public void onInAppCheckInventoryFinished(Inventory inventory)
	{
		// A missing or unverified purchase leads to m_License.purchaseProduct with the current
		// date. Unbinding afterwards means the inventory check runs once per service creation.
		Purchase purchase = inventory.getPurchase(License.SKU_LICENSE_EMAIL);
		if((purchase == null) || !m_InAppManager.verifyDeveloperPayload(purchase))
			m_License.purchaseProduct("google_play", License.SKU_LICENSE_EMAIL, 0, new Date(), "transaction.init");
		
		m_InAppManager.unbind();
	}


	@Override
	public void onInAppConsumed(Purchase purchase)
	{
	}


	@Override
	public void onInAppPurchased(Purchase purchase)
	{//not use
	}


	@Override
	public void onRegistered()
	{
		// Registration enables the gated features and the view's registered state, then applies
		// the layout again.
		m_blRegistered = true;
		m_blProMode = true;
		Options.onRegistered();
		if(m_KeyboardViewEx != null)
		m_KeyboardViewEx.onRegistered();
		setKeyboard(m_KeyboardLayoutManager.getKeyboardLayout());
	}


	@Override
	public void onAlreadyRegistered()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		long time = sp.getLong("time", 0);
		
		// Re-verification is rate limited by m_VerifyTimeout. Without a stored key, the key is
		// reset and another input method is selected.
		if(m_VerifyTimeout.isTimeout(60.0, 2))
		{
			// Verify again only after three days since the last verification
			if(Global.millisecondsFrom(time) <= 259200000L) return;

			m_VerifyTimeout.update();
			String key = sp.getString("key", "");
			if(key.length() > 0)
			{
				m_License.verifyActivation();
			}
			else
			{
				resetKey();
			}
		}
	}


	@Override
	public void onTrial()
	{
	}


	@Override
	public void onVerifySuccessful()
	{
		updateTime();
	}


	@Override
	public void onVerifyFailed()
	{
		// A failed verification clears the key and switches to another input method.
		resetKey();
	}

	
	/**
	 * Receives events from VoiceInput8. Results are stored and posted to the handler instead of
	 * being handled inside the callback.
	 */
	class IVoiceInputListener implements VoiceInput8.VoiceInputListener
	{
		@Override
		public void onStartVoiceInput()
		{
			m_KeyboardViewEx.enableVoiceInput(true);
		}

		@Override
		public void onStopVoiceInput(int error)
		{
			m_Handler.removeMessages(MSG_START_VOICE_RECOGNITION);

			// No match or a speech timeout restarts listening after 500 ms, but only with
			// continuous input and voice input still enabled in the view. Any other error shows
			// the recognizer's message and stops.
			if((error == SpeechRecognizer.ERROR_NO_MATCH) || (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT))
			{
				if(!Options.ContinuousVoiceInput || !m_KeyboardViewEx.isVoiceInputEnabled())
				{
					m_KeyboardViewEx.enableVoiceInput(false);
				}
				else
				{
					m_Handler.sendMessageDelayed(m_Handler.obtainMessage(MSG_START_VOICE_RECOGNITION), 500);
				}
			}
			else
			{
				showShortToast(m_VoiceInput8.getErrorMessage(error));
				m_KeyboardViewEx.enableVoiceInput(false);
			}
		}

		@Override
		public void onVoiceResults(ArrayList<String> voiceTextList)
		{
			m_VoiceTextList.clear();

			if(voiceTextList != null)
			{
				for(int i = 0; i < voiceTextList.size(); i++)
				{
					String voice_text = voiceTextList.get(i).trim();
					if(voice_text.length() > 0)
						m_VoiceTextList.add(formatSentence(voice_text));
				}
			}

			m_Handler.removeMessages(MSG_VOICE);

			// Internal recognition posts after 100 ms. The external path waits one second when
			// there is a single result or VoiceIntelligent is on, and 100 ms otherwise.
			if((Build.VERSION.SDK_INT >= 8) && Options.UseInternalVoiceInput)
			{
				m_Handler.sendMessageDelayed(m_Handler.obtainMessage(MSG_VOICE), 100);
			}
			else
			{
				if((m_VoiceTextList.size() == 1) || Options.VoiceIntelligentOn)
					m_Handler.sendMessageDelayed(m_Handler.obtainMessage(MSG_VOICE), 1000);
				else
					m_Handler.sendMessageDelayed(m_Handler.obtainMessage(MSG_VOICE), 100);
			}
		}

		@Override
		public void onUpdateVoiceInput(float rmsdB)
		{
			m_KeyboardViewEx.setVoiceRms(rmsdB);
		}
	}
}
