package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.lantarix.android.tswipepro.ui.UIMetrics;

@SuppressLint("HandlerLeak")
public class TSwipe extends InputMethodService 
	implements SharedPreferences.OnSharedPreferenceChangeListener,
	InAppManager.OnInAppListener, License.LicenseListener
{
	// VARIABLES
	public static int KeyboardHeight = 0;
	public static int KeyboardWidth = 0;
	public static TSwipeOptions Options = new TSwipeOptions();
	public static TSwipeTheme Theme = new TSwipeTheme();

	private ContextEx m_ContextEx;
    private TelephonyManager m_TelephonyManager;
    private AudioManager m_AudioManager;
    private NotificationManager m_NotificationManager;
	private EditorInfoEx m_EditorInfoEx;
	private InputConnectionEx m_InputConnectionEx;
	private EmptyKeyboardView m_EmptyKeyboardView;
	private boolean m_blWindowMode = false;
    private boolean m_blFloatingWindowMode = false;
	private Toast m_Toast = null;
	private SuggestionsView m_SuggestionsBarView;
	private boolean m_blSuggestionsBarMode = true;
	private KeyboardViewEx m_KeyboardViewEx;
	private DatabaseManager m_DatabaseManager;
	private HttpServer m_HttpServer;
	private Network m_Network;
	private License m_License;
	private InAppManager m_InAppManager;
	private int m_nOrientation = Configuration.ORIENTATION_PORTRAIT;
	private int m_nHardwareKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_UNDEFINED;
	private KeyboardLayoutManager m_KeyboardLayoutManager = null;
    private HardwareKeyboardAddon m_HardwareKeyboardAddon = null;
    private View m_SuggestionsLayout;
    private PopupWindow m_SuggestionsPopup;
    private SuggestionsView m_SuggestionsView;
    private View m_FastMessagesLayout;
    private PopupWindow m_FastMessagesPopup;
    private FastMessagesView m_FastMessagesView;
    private int m_nImeAction = EditorInfo.IME_ACTION_UNSPECIFIED;
	private boolean m_blSelected = false;
	private int m_nLastSelStart = -1;
	private int m_nLastSelEnd = -1;
	private TSwipeReceiver m_TSwipeReceiver = null;
	private VoiceReceiver m_VoiceReceiver = null;
    private IInputConnectionListener m_InputConnectionListener;
    private IVoiceInputListener m_VoiceInputListener;
	private VoiceIntelligent m_VoiceIntelligent;
	private String m_ScanResult;

	// EVENTS
	class IInputConnectionListener implements InputConnectionEx.InputConnectionListener {
		@Override
		public boolean onProofText(StringBuilder sb, boolean blComposingText) {
			// CAPITALIZE A STANDALONE ENGLISH "i"
			if(blComposingText && 
			isEnableAutoCaps() && 
			TSwipe.this.getKeyboardLanguage() == 1) {
				final String szText = sb.toString();
				if(szText.equals("i") == true) {
					String szBeforeText = TSwipe.this.m_InputConnectionEx.getTextBeforeCursor(10);
					if(szBeforeText.length() < 2 || 
					Native.ucIsAlphabetOrDigit(szBeforeText.charAt(szBeforeText.length() - 2)) == false) {
						sb.setLength(0);
						sb.append('I');
						return(true);
					}
				}
			}
			return(false);
		}
		
		@Override
		public void onComposingTextDeleted() {
			TSwipe.this.m_blSolidComposingText = false;
		}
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
		Options.SetContext(AppContext);
		m_KeyboardLayoutManager = new KeyboardLayoutManager(this);
		m_HardwareKeyboardAddon = new HardwareKeyboardAddon(AppContext);
		m_Toast = Toast.makeText(getBaseContext(), "", Toast.LENGTH_SHORT);
		// CREATE DIRECTORIES
        final String szSDCardPath = Environment.getExternalStorageDirectory().getPath();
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
		m_InputConnectionEx = new InputConnectionEx(this, m_EditorInfoEx, m_InputConnectionListener);
		m_Network = new Network(getBaseContext());
		m_DatabaseManager = new DatabaseManager(getApplicationContext());
		m_DatabaseManager.setOnInitDB(new DatabaseManager.OnInitDB() {
			@Override
			public void OnInit(int Lang) {
				if(m_KeyboardViewEx != null) {
					m_KeyboardViewEx.startAnimation();
				}
				
				m_Handler.sendMessageDelayed(m_Handler.obtainMessage(17), 10);
			}
		});
		
		m_HttpServer = new HttpServer(this);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.registerOnSharedPreferenceChangeListener(this);
		
		initWindowMetrics();
		
		// WINDOW CONFIG
		m_nOrientation = getResources().getConfiguration().orientation;
		m_nHardwareKeyboardHidden = getResources().getConfiguration().hardKeyboardHidden;
		
		LayoutInflater inflate = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// FAST MESSAGES
		m_FastMessagesPopup = new PopupWindow(getBaseContext());
		m_FastMessagesLayout = inflate.inflate(R.layout.fast_messages, null);
		m_FastMessagesView = (FastMessagesView)m_FastMessagesLayout.findViewById(R.id.fast_messages_view);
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
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			intentFilter.addAction("com.lantarix.android.tswipepro.ScanBarcode");
            m_TSwipeReceiver = new TSwipeReceiver();
            m_TSwipeReceiver.setService(this);
            registerReceiver(m_TSwipeReceiver, intentFilter);
        } catch(Exception ex) {
		}
		
		m_VoiceInputListener = new IVoiceInputListener();
		
		m_VoiceIntelligent = new VoiceIntelligent(m_InputConnectionEx, m_DatabaseManager);
		
		// VOICE RECEIVER
        try {
            IntentFilter voiceFilter = new IntentFilter("com.lantarix.android.tswipepro.VoiceReceiver");
            m_VoiceReceiver = new VoiceReceiver(m_VoiceInputListener);
            registerReceiver(m_VoiceReceiver, voiceFilter);
        } catch(Exception ex) {
		}
        
        // LICENSE
        m_License = new License(this, null, null, this);
        
		// PURCHASE
		m_InAppManager = new InAppManager(this);
		m_InAppManager.setOnInAppListener(this);
		m_InAppManager.bind();
	}
	
	public void onScanBarcode(String szBarCode) {
		if(szBarCode != null) {
			m_ScanResult = szBarCode;
			m_Handler.removeMessages(14);
			m_Handler.sendMessageDelayed(m_Handler.obtainMessage(14), 100);
		}
	}

	public void onScreenOn() {
	}

	public void onScreenOff() {
        // RELEASE DATABASE
        if(m_KeyboardLayoutManager.isEnableLanguage(1) == false)
			Native.dbRelease(1);
        if(m_KeyboardLayoutManager.isEnableLanguage(2) == false)
			Native.dbRelease(2);
        if(m_KeyboardLayoutManager.isEnableLanguage(3) == false)
			Native.dbRelease(3);
        if(m_KeyboardLayoutManager.isEnableLanguage(4) == false)
			Native.dbRelease(4);
        if(m_KeyboardLayoutManager.isEnableLanguage(5) == false)
			Native.dbRelease(5);
        if(m_KeyboardLayoutManager.isEnableLanguage(6) == false)
			Native.dbRelease(6);
	}

	@Override
	public void onDestroy() {
		if(m_VoiceReceiver != null) {
			unregisterReceiver(m_VoiceReceiver);
		}
		
        if(m_TSwipeReceiver != null) {
            unregisterReceiver(m_TSwipeReceiver);
		}
        
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.unregisterOnSharedPreferenceChangeListener(this);
		
		if(TSwipe.Options.SoundVolume > 0) {
			m_AudioManager.unloadSoundEffects();
		}
		
        // NOTIFICATION
        m_NotificationManager.cancel(3589);
        
		// RELEASE DATABASES
		m_DatabaseManager.releaseDBs();
		// RELEASE SQLITE
		m_DatabaseManager.releaseSQLite();
		
		super.onDestroy();
	}
	
	private void showNotification() {
        if(m_HardwareKeyboardAddon != null && 
        m_HardwareKeyboardAddon.hasLayout() == true && 
        m_nHardwareKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            Notification notification;
            String message = "";
            int iImage = 0;
            switch(getKeyboardLanguage()) {
                case 1:
                    message = "English Keyboard";
                    iImage = R.drawable.indicator_en;
                    break;
                case 2:
                    message = "Thai Keyboard";
                    iImage = R.drawable.indicator_th;
                    break;
                case 3:
                    message = "Japanese Keyboard";
                    iImage = R.drawable.indicator_ja;
                    break;
                case 4:
                    message = "Spanish Keyboard";
                    iImage = R.drawable.indicator_es;
                    break;
                case 5:
                    message = "Polish Keyboard";
                    iImage = R.drawable.indicator_pl;
                    break;
                case 6:
                    message = "Chinese Keyboard";
                    iImage = R.drawable.indicator_pl;
                    break;
            }
            notification = new Notification(iImage, 
                null, 
                System.currentTimeMillis());
            Intent notificationIntent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notification.setLatestEventInfo(this, "TSwipe-Pro", message, contentIntent);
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
        
		if((m_blWindowMode == false || m_blFloatingWindowMode == false) &&
		m_KeyboardViewEx != null) {
			m_KeyboardViewEx.setMeasure(TSwipe.KeyboardWidth, TSwipe.KeyboardHeight);
		}
        m_KeyboardLayoutManager.loadKeyboardLayouts(TSwipe.KeyboardHeight, 
            TSwipe.KeyboardWidth, 
            blLandscape, 
            TSwipe.Options.VoiceRecognitionOn);
	}

	@Override
	public View onCreateInputView() {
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
		updateShift(false);
		// CREATE EMPTY INPUT VIEW
		m_EmptyKeyboardView = (EmptyKeyboardView)getLayoutInflater().inflate(R.layout.empty_input, null);
		// WINDOW MODE
		clearWindowMode();
		// RETURN VIEW
		return(isEnterWindowMode() && isEnterFloatingWindowMode() ? 
				m_EmptyKeyboardView : m_KeyboardViewEx);
	}

	@Override
	public boolean onEvaluateFullscreenMode() {
		return(m_nOrientation == Configuration.ORIENTATION_LANDSCAPE ? 
			Options.LandscapeFullscreen : 
			Options.PortraitFullscreen);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// HARD KEYBOARD CHANGED
		int nHardKeyboardHidden = newConfig.hardKeyboardHidden;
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
			m_nOrientation = newConfig.orientation;
            updateFullscreenMode();
		}
	}

    @Override
    public void onConfigureWindow(Window win, boolean isFullscreen, boolean isCandidatesOnly) {
        super.onConfigureWindow(win, isFullscreen, isCandidatesOnly);

        initWindowMetrics();
        final int nStatusBarHeight = (UIMetrics.ScreenDensityDpi / 160) * 25;
        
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
		m_SuggestionsBarView = new SuggestionsView(this);
		m_SuggestionsBarView.setFont(Options.getTypeFace());
		m_SuggestionsBarView.initView(this, UIMetrics.ScreenWidth, 0);
		setSuggestionsBarShown(false);
		return(m_SuggestionsBarView);
	}
	
	@Override
	public void onComputeInsets(Insets outInsets) {
		super.onComputeInsets(outInsets);
		if(isFullscreenMode() == false) {
			outInsets.contentTopInsets = outInsets.visibleTopInsets;
		}
	}

	@Override
	public void onStartInput(EditorInfo editorInfo, boolean restarting) {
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
			m_nImeAction = m_EditorInfoEx.getAction();
			break;
		default:
			m_nImeAction = EditorInfo.IME_ACTION_UNSPECIFIED;
		}
        // KEYBOARD
        m_KeyboardLayoutManager.setImeOptions(editorInfo.imeOptions);
		// KEYBOARD TYPE
		int nKeyboardType = 1;
		switch(m_EditorInfoEx.getInputClass()) {
		case 1:
		case 4:
		case 5:
			nKeyboardType = 4;
			break;
		default:
			break;
		}
        // SET KEYBOARD TYPE
		if(restarting == false) {
        	m_KeyboardLayoutManager.setKeyboardType(nKeyboardType);
		}
        // SHIFT
		if(m_KeyboardViewEx != null) {
            boolean blShift = false;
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
			m_Handler.removeMessages(18);
			m_Handler.sendMessageDelayed(m_Handler.obtainMessage(18), 100);
		}
	}
}
