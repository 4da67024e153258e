package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.view.View;
import android.widget.PopupWindow;

import com.lantarix.android.tswipepro.ui.UIGestureDetector;

/**
 * Lint flags non-static inner Handler classes because they keep a reference to the enclosing view;
 * this annotation silences that check for the whole class.
 */
@SuppressLint("HandlerLeak")
public class KeyboardViewEx extends View
{
	/**
	 * Keeps the compiler quiet while TAG is not referenced.
	 */
	@SuppressWarnings("unused")
	static final String TAG = "com.lantarix.android.tswipepro.ExKeyboardView";
	
	/**
	 * Each MSG_ code must stay distinct from every other MSG_ code, since the code value is what
	 * tells one queued message from another.
	 */
	private final static int MSG_SHOW_PREVIEW = 1;
	private final static int MSG_REMOVE_WORD_PREVIEW = 2;
	private final static int MSG_REMOVE_KEY_PREVIEW = 3;
	private final static int MSG_REPEAT = 4;
	private final static int MSG_LONGPRESS = 5;
	private final static int MSG_LONGPRESS_SPECIAL = 6;
	private final static int MSG_POPUP_KEYS = 7;
	private final static int MSG_LONGPRESS_SHIFT_1 = 8;
	private final static int MSG_LONGPRESS_SHIFT_2 = 9;	
	private final static int MSG_LONGPRESS_SHIFT_0 = 10;
	private final static int MSG_ADD_CHAR = 11;
	private final static int MSG_DOUBLE_CHAR = 12;
	private final static int MSG_TRIPLE_CHAR = 13;
	private final static int MSG_ANIM_MENU = 14;
	private final static int MSG_WAIT_COUNT = 15;
	private final static int MSG_WAIT_MULTI_TAP = 16;
	private final static int MSG_ACTIVATE = 18;
	private final static int MSG_ANIMATION = 19;
	private final static int MSG_INVALIDATE = 20;
	
	/**
	 * -1 can never be a valid array index, so it marks "no key" in every key-index field below,
	 * all of which start with it.
	 */
	private final static int NOT_A_KEY = -1;

	/**
	 * All three multi-character intervals share the same value of 500.
	 */
	private final static int DOUBLE_CHAR_INTERVAL = 500;
	private final static int TRIPLE_CHAR_INTERVAL = 500;
	private final static int ADD_CHAR_INTERVAL = 500;
		
	/**
	 * The first repeat waits ten times as long as the gap between later repeats (500 against 50).
	 */
	private final static int REPEAT_START_DELAY = 500;
	private final static int REPEAT_INTERVAL = 50;
	private final static int MSG_LONGPRESS_SPECIAL_DELAY = 300;
	private final static int REMOVE_PREVIEW_DELAY = 300;
	private final static int ANIM_MENU_INTERVAL = 10;
	private final static int WAIT_COUNT_INTERVAL = 1000;
	private final static int ACTIVATE_DELAY = 1000;
		
	/**
	 * Keep this equal to the number of SHORTCUT_ ids: they run from 0 to 16, which is 17 entries.
	 */
	private final static int MAX_SHORTCUTS = 17;
	private final static int SHORTCUTS_TYPE_FAST_MENU = 0;
	private final static int SHORTCUTS_TYPE_LANGUAGE = 1;
	private final static int SHORTCUTS_STATE_NONE = 0;
	private final static int SHORTCUTS_STATE_WAITING_SHOW = 1;
	private final static int SHORTCUTS_STATE_SHOW = 2;

	private final static int SHORTCUT_SWIPE = 0;
	private final static int SHORTCUT_AUTO_CAPS = 1;
	private final static int SHORTCUT_AUTO_SPACE = 2;
	private final static int SHORTCUT_BASE_CHAR = 3;
	private final static int SHORTCUT_SUGGESTIONS = 4;
	private final static int SHORTCUT_AUTO_SELECT_SUGGESTION = 5;
	private final static int SHORTCUT_ENTER_FOR_NEWLINE = 6;
	private final static int SHORTCUT_FAST_WORD = 7;
	private final static int SHORTCUT_EMOTION = 8;
	private final static int SHORTCUT_MATH_SYMBOL = 9;
	private final static int SHORTCUT_LAND_FULL = 10;
	private final static int SHORTCUT_PORT_FULL = 11;
	private final static int SHORTCUT_LAND_WIN = 12;
	private final static int SHORTCUT_PORT_WIN = 13;
	private final static int SHORTCUT_NULL_TEXT = 14;
	
	private final static int SHORTCUT_FIX_THAI = 15;
	private final static int SHORTCUT_WEB_KEY = 16;
	
	/**
	 * Sizes m_aKeyboardWindow, so valid window indices are 0 to 4.
	 */
	private final static int MAX_KEYBOARD_WINDOWS = 5;
	private final static int WINDOW_STATE_NONE = 0;
	private final static int WINDOW_STATE_MOVE = 1;
	private final static int WINDOW_STATE_SIZE = 2;
	private final static int WINDOW_OSD_STATE_NONE = 0;
    private final static int WINDOW_OSD_STATE_SHOW = 2;
    private final static int FOCUS_NONE = 0;
    private final static int FOCUS_KEYBOARD_OPACITY = 1;
    private final static int FOCUS_BORDER_OPACITY = 2;
   
	/**
	 * Sizes m_aMultiTouchPoint, so only indices 0 and 1 exist.
	 */
	private final static int MAX_MULTI_TOUCH_POINTS = 2;
	
	private final static int MENU_STATE_NONE = 0;
	private final static int MENU_STATE_DRAG = 1;
	private final static int MENU_STATE_ANIM_SHOW = 2;
	private final static int MENU_STATE_ANIM_HIDE = 3;
	private final static int MENU_STATE_SHOW = 4;
	
	private final static int WAIT_STATE_NONE = 0;
	private final static int WAIT_STATE_COUNT = 1;

	private final static int POPUP_KEYS_STATE_NONE = 0;
	private final static int POPUP_KEYS_STATE_WAITING_SHOW = 1;
	private final static int POPUP_KEYS_STATE_SHOW = 2;
	
	private final static int SUBMENU_NONE = 0;
	private final static int SUBMENU_ABOUT = 1;
	private final static int SUBMENU_DEMO = 2;
	private final static int SUBMENU_LICENSE = 3;

	private final static int ANIMATION_STOP = 1;
	private final static int ANIMATION_ERROR = 2;

	/**
	 * Sizes m_anMultiKeyIndexDown, so valid slots are 0 to 9.
	 */
	private final static int MAX_MULTI_KEYS = 10;
	
	private final static int MAX_ANIMATION_FRAMES = 6;
	
	/**
	 * Sizes m_aTouchPoint, so m_nTouchIndex must stay in 0 to 1023; index 1024 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final static int MAX_TOUCH_POINTS = 1024;
		
	private Drawable m_HandWritingHScrollBg;
	private Drawable m_HandWritingHScrollThumbBg;
	
	class MultiTouchPoint
	{
		public long time = 0l;
		public int x = 0;
		public int y = 0;
		public int xMove = 0;
		public int yMove = 0;
		public long timeMove = 0l;
		public int id = -1;

		public MultiTouchPoint() {}
	}
	
	class KeyboardWindow
	{
		public KeyboardLayout layout;
		public Rect rect = new Rect();
		public Rect clientRect = new Rect();
		public Rect gripRect = new Rect();
		public Rect resizeButtonRect = new Rect();
		public Rect opacityButtonRect = new Rect();
		public Rect moveButtonRect = new Rect();
		public boolean resizable;
		public int focusControl = FOCUS_NONE;
		public Rect opacityKeyboardBoundRect = new Rect();
		public Rect opacityKeyboardBarRect = new Rect();
		public Rect opacityBorderBoundRect = new Rect();
		public Rect opacityBorderBarRect = new Rect();
		public boolean opacityChanged = false;
		public int move = 0;

		public KeyboardWindow() {}
	}
	
	class TouchPoint
	{
		public String text;
		/**
		 * Coordinates and degree start at -1 rather than 0, so an unfilled point is distinct from
		 * one at the origin or at zero degrees.
		 */
		public int x = -1;
		public int y = -1;
		public double degree = -1d;
		public boolean real = false;
		public boolean loop = false;
		public long time = 0l;
		public KeyboardLayout.SectionKey key = null;

		public TouchPoint() {}
	}
	
    private TSwipe m_TSwipe;
    private Context m_Context;

	private Rect m_Padding = new Rect();
	
	private int m_nWidth;
	private int m_nHeight;

    private Paint m_Paint;
    
    /**
     * Both bitmaps and their canvases are null, and the base size is 0 by 0, until they are first
     * assigned.
     */
    private Bitmap m_BitmapBase = null;
    private Canvas m_CanvasBase = null;
    private int m_nBitmapBaseWidth = 0;
    private int m_nBitmapBaseHeight = 0;
    private Bitmap m_BitmapBuffer = null;
    private Canvas m_CanvasBuffer = null;

    private Drawable m_BackgroundImage;
    private boolean m_blBackgroundKeepAspectRatio;
    private boolean m_blBackgroundResize;
    private Drawable m_OverlayImage;
    private boolean m_blOverlayKeepAspectRatio;
    private boolean m_blOverlayResize;
    private Drawable m_WindowWallpaperImage;
    private boolean m_blWindowWallpaperKeepAspectRatio;
    private boolean m_blWindowWallpaperResize;
    private Drawable m_MenuIconAbout;
    private Drawable m_MenuIconLicenseLogo;
    private Drawable m_MenuIconSettings;
    private Drawable m_VoiceInput;
    
    private KeyView m_PreviewKey;
    private PopupWindow m_PreviewKeyPopup;
    private View m_PreviewKeyLayout;
    private WordView m_PreviewWord;
    private PopupWindow m_PreviewWordPopup;
    private View m_PreviewWordLayout;
	private int m_xPopupPreview = 0;
	private int m_yPopupPreview = 0;
	    
    private int m_nShortcutWidth;
    private int m_nShortcutPerLine;
    private int m_nShortcutCount;
    private int m_nHandWritingShortcutIndex = -1;
    private int m_nVoiceInputShortcutIndex = -1;
    private int m_nLanguageShortcutIndex = -1;

    private UIGestureDetector m_UIGestureDetector = new UIGestureDetector();
    private boolean m_blVoiceInputOn = false;
    private boolean m_blVoiceCommandOn = false;
    private float m_rVoiceRms = 0.0f;
    
    private Rect m_VoiceInputLanguageRect = new Rect();
    private Rect m_VoiceInputCloseRect = new Rect();
    
    private boolean m_blHandWritingOn = false;
    private Rect m_HandWritingLangRect = new Rect();
    private Rect m_HandWritingSpaceRect = new Rect();
    private Rect m_HandWritingDeleteRect = new Rect();
    private Rect m_HandWritingCloseRect = new Rect();
    private Rect m_HandWritingOKRect = new Rect();
    private Rect m_HandWritingPaperRect = new Rect();
    private Rect m_HandWritingScrollRect = new Rect();
    private Rect m_HandWritingScrollThumbRect = new Rect();
    private HandWriting m_HandWriting = new HandWriting();
    private int m_xHandWritingScroll = -1;
    private int m_xHandWritingOffset = 0;
    private int m_nHandWritingWidth = 0;
    private int m_nPopupKeyWidth;
    private int m_nPopupKeyPerLine;
    private int m_nPreviewAltFontSize;
    private int m_nPreviewBaseFontSize;
    
    private boolean m_blDrawResize = false;
    private boolean m_blDrawGesture = false;
    private boolean m_blRedrawKey = false;
    private boolean m_blAutoSpacePlus = false;
    private boolean m_blActivatePress = false;
    
    private int m_nShortcutsState = SHORTCUTS_STATE_NONE;
	private int m_nShortcutsType = SHORTCUTS_TYPE_FAST_MENU;
	private int m_nPopupKeysState = POPUP_KEYS_STATE_NONE;
    private int m_nWindowOSDState = WINDOW_OSD_STATE_NONE;
	private int m_nWaitCounter = 0;
	private int m_nWaitState = WAIT_STATE_NONE;
	
	private int m_nMenuState = MENU_STATE_NONE;
	private int m_nSubMenu = SUBMENU_NONE;

	private int m_xMenuMin = 0;
	private int m_xMenuMax = 0;
	
    private Rect m_MenuCloseRect = new Rect();
    private Rect m_MenuSettingsRect = new Rect();
    private Rect m_MenuLicenseRect = new Rect();
    private Rect m_MenuAboutRect = new Rect();
    private Rect m_MenuURLRect = new Rect();
    private Rect m_ButtonActivateRect = new Rect();
    
    
    private double m_rLastDegree;
    private int m_nDegreeLoop;
    
	private RectF m_ShortcutsRect = new RectF();
	private RectF m_PopupKeysRect = new RectF();
		
	private CanvasEx m_CanvasExBuffer = new CanvasEx();
    private CanvasEx m_CanvasEx = new CanvasEx();
    
    private RectF m_RectF = new RectF();
    private Rect m_Rect = new Rect();
    
    private Rect m_BgRect = new Rect();
    private Rect m_CanvasBgRect = new Rect();
    
    private Rect m_PaperRect = new Rect();

	private Rect m_KeyRect = new Rect();
    private Rect m_AnimRect = new Rect();
    private Rect m_TextRect = new Rect();
     
    private Path m_Path = new Path();

    
    private Debug.MemoryInfo m_MemoryInfo = new Debug.MemoryInfo();
    
	private int m_nKeyIndexHot1 = NOT_A_KEY;
    private int m_nKeyIndexHot2 = NOT_A_KEY;
    private int m_nKeyIndexRedraw = NOT_A_KEY;
    /**
     * Java fills a new int array with 0, not NOT_A_KEY, so these slots read as index 0 until they
     * are written.
     */
    private int[] m_anMultiKeyIndexDown = new int[MAX_MULTI_KEYS];
    private int m_nKeyIndexDown = NOT_A_KEY;
    private int m_nKeyIndexPopup = NOT_A_KEY;
    private int m_nKeyIndexMove = NOT_A_KEY;
    private int m_nKeyIndexRepeat = NOT_A_KEY;
    private int m_nKeyIndexGesture = NOT_A_KEY;
    private int m_nKeyIndexLast = NOT_A_KEY;
        
    private long m_nLastShiftTime = 0l;
	
	private int m_nPointDistance = 0;
	/**
	 * The text fields start as empty strings rather than null, so they can be read before anything
	 * is assigned to them.
	 */
	private String m_LastChar = "";
	private String m_LastWord = "";
	private String m_PathText = "";
	private String m_GestureText = "";
	private String m_GestureChar = "";
	private String m_ScoreText = "";
	private String m_LastScoreChar = "";
    
    private long m_nTouchTime;
    /**
     * Only the array is allocated here; every element is null until a TouchPoint is stored in it.
     */
    private TouchPoint[] m_aTouchPoint = new TouchPoint[MAX_TOUCH_POINTS];
    private int m_nTouchIndex;
    private int m_nCharIndexFrom = -1;
    private int m_nCharIndexTo = -1;
    private int m_nDirFrom = -1;
    private int m_nDirTo = -1;
    
    private int m_nKeyAutoSpaceWidth = 0;
    
    private boolean m_blProxLeft, m_blProxRight, m_blProxUp, m_blProxDown;
    
    /**
     * Every element is null until a MultiTouchPoint is stored in it.
     */
    private MultiTouchPoint[] m_aMultiTouchPoint = new MultiTouchPoint[MAX_MULTI_TOUCH_POINTS];
    
    /**
     * Every element is null until a KeyboardWindow is stored in it.
     */
    private KeyboardWindow[] m_aKeyboardWindow = new KeyboardWindow[MAX_KEYBOARD_WINDOWS];
        
    private int m_nWindowState = WINDOW_STATE_NONE;

    private int m_LastRawTouchX = 0;
    private int m_LastRawTouchY = 0;

    private UpdatePreviewTask m_UpdatePreviewTask = null;
    private boolean m_blPreviewTaskRunning = false;
    private boolean m_blUpdatePreviewWord = false;

    private int m_nLoopCount = 0;
    private int m_nTouchCount = 0;
    private int m_xTouch = 0;
    private int m_yTouch = 0;

    private boolean m_blLongPress = false;
    private boolean m_blLongPressSpecial = false;
    private int m_blLongPressShift = 0;
    private boolean m_blGesture = false;
    private boolean m_blMultiTap = false;

    private boolean m_blDrawAnimation = false;
    private Drawable[] m_aAnimationFrame = new Drawable[MAX_ANIMATION_FRAMES];
    private int m_nAnimationStep = 0;
    private float m_rAnimationProgress = 0.0f;
    private int m_nAnimationState = 0;
}
