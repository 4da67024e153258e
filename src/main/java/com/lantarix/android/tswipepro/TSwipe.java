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

/**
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
	 * BRAND_OTHER shares the value of BRAND_NONE, so code comparing brand values cannot tell an
	 * unknown brand from no brand.
	 */
	public final static int BRAND_OTHER = BRAND_NONE;

	public static final int SAMSUNG_APPS = 0;
		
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

	public static final int LANG_NONE = 0;
	/**
	 * Languages are numbered contiguously from LANG_FIRST to LANG_LAST, and LANG_NONE (0) lies
	 * outside that range. A new language must take the next value, and LANG_LAST must move to it.
	 */
	public static final int LANG_FIRST = 1;
	public static final int LANG_EN = LANG_FIRST + 0;
	public static final int LANG_TH = LANG_FIRST + 1;
	public static final int LANG_JA = LANG_FIRST + 2;
	public static final int LANG_ES = LANG_FIRST + 3;
	public static final int LANG_PL = LANG_FIRST + 4;
	public static final int LANG_ZH = LANG_FIRST + 5;	
	public static final int LANG_LAST = LANG_ZH;
	
	class IInputConnectionListener implements InputConnectionEx.InputConnectionListener
	{
		// Capitalizes a standalone English "i" while composing when auto caps is on
		@Override
		public boolean onProofText(StringBuilder proofText, boolean isComposingText)
		{
			// Returning true means proofText was rewritten in place. Returning false leaves it as
			// typed.
			if ((isComposingText) && 
				(isEnableAutoCaps()) &&
				(getKeyboardLanguage() == LANG_EN) && 
				(proofText.toString().equals("i")))
			{
				// Reads up to 10 characters before the cursor. If fewer than 2 come back, the
				// check below is skipped and the "i" is capitalized.
				String textBefore = m_InputConnectionEx.getTextBeforeCursor(10); 
				
				// If the character second from the end is a letter or digit, the "i" is treated as
				// part of a longer word and is left lowercase.
				if ((textBefore.length() >= 2) &&
					(Native.ucIsAlphabetOrDigit(textBefore.charAt(textBefore.length() - 2))))
				{
					return false;
				}
				
				// The builder is cleared and refilled rather than replaced, so the caller sees the
				// change through the same object.
				proofText.setLength(0);
				proofText.append('I');

				return true;
			}
			
			return false;
		}

		@Override
		public void onComposingTextDeleted()
		{
			m_blSolidComposingText = false;
		}
	};
	
	public static int KeyboardWidth;
	public static int KeyboardHeight;
	
	/**
	 * These codes are only compared in the switch of m_Handler, so each must be distinct.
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
	
	private static final int HW_TYPING_METHOD_SHIFT_ALT = 0;
	private static final int HW_TYPING_METHOD_SEQUENCE = 1;
	private static final int HW_TYPING_METHOD_SHIFT_ALT_SEQUENCE = 2;
	
	private static final String EXTRA_CALLING_PACKAGE = "calling_package";
	private static final String EXTRA_ALTERNATES = "android.speech.extra.ALTERNATES";
	
	private static final int NOTIFICATION_ID = 3589;
	
	/**
	 * Created without an explicit Looper, so it binds to the thread that constructs the service.
	 * Every case below runs on that thread.
	 */
	Handler m_Handler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	int nAnimationScene;
	    	// This is fetched once per message and may be null. Only the cases that use it
	    	// directly check it.
	    	InputConnection inputConnection = getCurrentInputConnection();
	    	
	        switch (msg.what)
	        {
		        case MSG_UPDATE_SUGGESTIONS:
		        	
		        	// The flag is cleared before updating, so a request made during the update can
		        	// queue a new message.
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
					
					m_blResetVolume = false;
					resetVolume();
					break;
				case MSG_SEND_ENTER:
					
					onChar('\n');
					break;
				case MSG_POST_TEXT:
				
					appendText(m_PostText, false);
					break;
				case MSG_SET_TEXT:
					if (inputConnection != null)
					{
						// With the cursor at 0, the delete removes nothing before it and up to
						// 10000 characters after it. Text beyond that count stays in the field.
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
						// Enter is sent only after the new text is in place, so the submitted
						// content is the replaced text.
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
										
					if (m_KeyboardViewEx != null)
					{
						m_KeyboardViewEx.invalidate();
					}
				    
					break;
				case MSG_KEY_SEQUENCE_TIMEOUT:
					
					// When the timeout fires, any pending hardware key sequence ends and its count
					// restarts at zero.
					m_blHardwareSequenceOn = false;
					m_nHardwareSequenceCount = 0;
					hwKeyVibrate();
					
					break;
				case MSG_UPDATE_POS:
				
					updatePos(true);
					m_blWaitingUpdatePos = false;
					break;
				case MSG_SCAN_RESULT:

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
					
					// Scene 0 is passed when initDB succeeds and scene 1 when it fails.
					nAnimationScene = (m_DatabaseManager.initDB(getKeyboardLanguage(), false)) ? 0 : 1;
				    
					if (m_KeyboardViewEx != null)
					{
						m_KeyboardViewEx.stopAnimation(nAnimationScene);
					}
						
					break;
				case MSG_WINDOW_MODE:
				
					// A null window token means the input window is not attached yet. In that case
					// the message is re-posted every 18 ms until it is attached, with no limit on
					// retries.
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
					
					// The border is 0.6 mm on each side, and the grip is taken from the width
					// only. For example, with a window 400 x 300 px, a 4 px border and a 20 px
					// grip, the client area is 400 - (8 + 20) = 372 wide and 300 - 8 = 292 high.
					int borderSize = (int)UIMetrics.getWidthPerMM(0.6f);
					int gripWidth = (int)UIMetrics.getWidthPerMM(Options.WindowGripWidthMM);
					
				    KeyboardLayout keyboardLayout = m_KeyboardLayoutManager.getKeyboardLayout();
				    
				    int width = m_KeyboardWindow.getWidth();
					int height = m_KeyboardWindow.getHeight();
				    int clientWidth = width - (borderSize * 2 + gripWidth);
				    int clientHeight = height - (borderSize * 2);

				    // The layout is offset by one border on the top and left. The grip therefore
				    // sits past the client area on the right.
				    keyboardLayout.move(borderSize, borderSize);
				    keyboardLayout.resize(clientWidth, clientHeight);
				    
				    // The view is measured with the full window size, borders included. The
				    // suggestions view takes the same width with height 0.
				    m_KeyboardViewEx.setMeasure(width, height);
				    m_SuggestionsWindowView.setMeasure(width, 0);

					break;
				case MSG_WIZARD_DIALOG:

					// The wizard opens only once the window is attached and no window-mode switch
					// is still queued. Otherwise it retries every 20 ms, so the mode switch always
					// finishes before the keyboard is hidden.
					if ((getWindowToken() != null) && !m_Handler.hasMessages(MSG_WINDOW_MODE))
					{
						handleHide();
						Intent intent = new Intent();
						intent.setClass(TSwipe.this, MainWizard.class);
						// This flag is needed because the activity is started from a service
						// context.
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

		        	startVoiceRecognition(false);
					break;	
		        case MSG_STOP_VOICE_RECOGNITION:

		        	stopVoiceRecognition();
					break;					
	      	}
	    }
	};
	
	private ContextEx m_ContextEx;
	private KeyboardViewEx m_KeyboardViewEx;
	private EmptyKeyboardView m_EmptyKeyboardView;
	
	EditText m_DialogFreqEdit;
	EditText m_DialogWordEdit;
	EditText m_DialogWordV2Edit;
			
	private EditorInfoEx m_EditorInfoEx;
	private InputConnectionEx m_InputConnectionEx;
	private IInputConnectionListener m_InputConnectionListener;
	
	private boolean m_blWindowMode = false;
	private boolean m_blFloatingWindowMode = false;
	private UIFloatingWindow m_KeyboardWindow = new UIFloatingWindow();
	private Toast m_Toast = null;
	
	private PopupWindow m_SuggestionsPopup;  		
	private PopupWindow m_FastMessagesPopup; 	
	private View m_SuggestionsLayout; 			
	private View m_FastMessagesLayout; 		
	private SuggestionsView m_SuggestionsView;
	private FastMessagesView m_FastMessagesView;
	
	private VoiceIntelligent m_VoiceIntelligent;
	private IVoiceInputListener m_VoiceInputListener;	
	
	private VoiceInput8 m_VoiceInput8 = null;
	
	private LinearLayout m_KeyboardWindowLayout = null;
	private SuggestionsView m_SuggestionsBarView;
	private SuggestionsView m_SuggestionsWindowView = null;
	
	private DatabaseManager m_DatabaseManager;
	
	private String m_Suggestion;
	
	private boolean m_blSuggestionsBarMode = true;
	private boolean m_blPostUpdateSuggestions = false;
	private boolean m_blWaitingUpdatePos = false;
	private int m_nSuggestionState = SUGGESTION_STATE_NONE;
	private String m_NotFoundComposing = "";
	private String m_LastComposing;
	private boolean m_blSolidComposingText = false;
	
	private static final int SUGGESTION_STATE_NONE = 0;
	private static final int SUGGESTION_STATE_PICK = 1;
	private static final int SUGGESTION_STATE_BACK = 2;
	private static final int SUGGESTION_STATE_PASS = 3;
	
	ArrayList<CharSequence> m_FastWordList = new ArrayList<CharSequence>();	
	private String m_FastWordText;
	
	ArrayList<CharSequence> m_VoiceTextList = new ArrayList<CharSequence>();
	
	private int m_nOrientation = Configuration.ORIENTATION_PORTRAIT;
		
	private boolean m_blDisableSelectionSuggestions = false;
	private int m_nSuggestionsMode = SUGGESTION_MODE_NONE;
		
	private AlertDialog m_HardwareLayoutDialog = null;
	private int m_nHardwareKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_UNDEFINED;  
	
	private boolean m_blHardwareKey = false;
	private boolean m_blHardwareSequenceOn = false;
	private int m_nHardwareSequenceCount = 0;
		
	private License m_License;
	private AlertDialog m_LicenseWarningDialog = null;	
	
	private KeyboardLayoutManager m_KeyboardLayoutManager = null;
	private HardwareKeyboardAddon m_HardwareKeyboardAddon = null;
	
	private int m_nImeAction = EditorInfo.IME_ACTION_UNSPECIFIED;
		
	private NotificationManager m_NotificationManager;
    private NotificationClient m_NotificationClient = new NotificationClient();    
    private long m_nNotificationTime = 0;
    
    private String m_ScanResult;
    
    private HttpServer m_HttpServer;    
       
    private Network m_Network;
    private TelephonyManager m_TelephonyManager;
    
    private Timeout m_DeleteByWordTimeout = new Timeout();
    private String m_DeleteWord;
    
    private Timeout m_VerifyTimeout = new Timeout();
    
    private boolean m_blRegistered = false;
    private boolean m_blProMode = true;

	private boolean m_blUseAutoSpace = false;
	private boolean m_blDisableUseAutoSpace = false;
	private boolean m_blDisableCandidateAutoSpace = false;
	private char m_cLastAutoSpaceChar = 0;

	
	private AudioManager m_AudioManager;
	private int m_nOldSoundVolume;
	private boolean m_blResetVolume = false;
	private String m_PostText;
	private String m_WebKeyHTML = "";
	AbstractInputMethodService.AbstractInputMethodSessionImpl m_Session;
	private boolean m_blSelected = false;
	private boolean m_blNavLeft = false;
    private int m_nLastSelStart = -1;
    private int m_nLastSelEnd = -1;
    private TSwipeReceiver m_TSwipeReceiver = null;
    private VoiceReceiver m_VoiceReceiver = null;
    
    ArrayList<Integer> m_VoiceLengthList = new ArrayList<Integer>();
    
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
    	// The session created by the framework is kept so that other code in this class can reach
    	// it.
    	m_Session = super.onCreateInputMethodSessionInterface();
    	return m_Session;
    }   

}
