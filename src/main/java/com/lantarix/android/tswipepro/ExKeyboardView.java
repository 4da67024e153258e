/*
 * Declares the state of a custom Android keyboard View: Handler message codes and their delays,
 * state constants for the menu, shortcuts, popup keys, waiting and window editing, bitmaps and
 * drawables for drawing, and nested holders for touch points and keyboard windows. The code here
 * is fields and constants only, so it enforces no call order itself. Most constant groups share a
 * prefix with an int field, for example MENU_STATE_* with m_nMenuState, and that field's default
 * or initial value is the group's 0 entry.
 */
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
import android.view.View;
import android.widget.PopupWindow;

import com.lantarix.android.tswipepro.ui.UIGestureDetector;

/**
 * The annotation turns off Android lint's HandlerLeak check for the whole class; that check flags
 * Handler subclasses declared as non-static inner classes.
 */
@SuppressLint("HandlerLeak")
public class ExKeyboardView extends View {

	/**
	 * Holds the fully qualified class name as a package-private constant, so other classes in the
	 * package can also read it.
	 */
	static final String TAG = "com.lantarix.android.tswipepro.ExKeyboardView";

	// Constants
	static private final int NOT_A_KEY = -1;

	// Handler Messages
	private static final int MSG_SHOW_PREVIEW = 1;
	/**
	 * The message codes only need to be distinct ints; the list jumps from 16 to 18, so 17 is not
	 * assigned to any name.
	 */
	private static final int MSG_REMOVE_WORD_PREVIEW = 2;
	private static final int MSG_REMOVE_KEY_PREVIEW = 3;
	private static final int MSG_REPEAT = 4;
	private static final int MSG_LONGPRESS = 5;
	private static final int MSG_LONGPRESS_SPECIAL = 6;
	private static final int MSG_POPUP_KEYS = 7;
	private static final int MSG_LONGPRESS_SHIFT_1 = 8;
	private static final int MSG_LONGPRESS_SHIFT_2 = 9;
	private static final int MSG_LONGPRESS_SHIFT_0 = 10;
	private static final int MSG_ADD_CHAR = 11;
	private static final int MSG_DOUBLE_CHAR = 12;
	private static final int MSG_TRIPLE_CHAR = 13;
	private static final int MSG_ANIM_MENU = 14;
	private static final int MSG_WAIT_COUNT = 15;
	private static final int MSG_WAIT_MULTI_TAP = 16;
	private static final int MSG_ACTIVATE = 18;
	private static final int MSG_ANIMATION = 19;
	private static final int MSG_INVALIDATE = 20;

	// Handler Delays and Intervals
	private static final int MSG_LONGPRESS_SPECIAL_DELAY = 300;
	/**
	 * REPEAT_START_DELAY is ten times REPEAT_INTERVAL (500 against 50); the three character
	 * intervals below share the same 500 value.
	 */
	private static final int REMOVE_PREVIEW_DELAY = 300;
	private static final int REPEAT_INTERVAL = 50;
	private static final int REPEAT_START_DELAY = 500;
	private static final int ADD_CHAR_INTERVAL = 500;
	private static final int DOUBLE_CHAR_INTERVAL = 500;
	private static final int TRIPLE_CHAR_INTERVAL = 500;

	// Resource Reference
	private Context m_Context;
	private TSwipe m_TSwipe;

	private Paint m_Paint;

	/**
	 * Stays 0 until assigned, since no initializer is given.
	 */
	private int m_nWidth, m_nHeight;

	// Static Background Bitmap
	private Bitmap m_BitmapBase, m_BitmapBuffer;
	/**
	 * Each Canvas is paired with the Bitmap of the same name above, Base with Base and Buffer with
	 * Buffer.
	 */
	private Canvas m_CanvasBase, m_CanvasBuffer;
	private int m_nBitmapBaseWidth, m_nBitmapBaseHeight;

	// Animation Drawable
	private Drawable[] m_aAnimationFrame = new Drawable[MAX_ANIMATION_FRAMES];

	/**
	 * Declaring this after the array field that uses it is legal, because a static final int
	 * constant is resolved at compile time, before any instance field is initialized.
	 */
	private static final int MAX_ANIMATION_FRAMES = 6;
	/**
	 * No constant here is named for 0, which is the starting value of m_nAnimationState.
	 */
	private static final int ANIMATION_STOP = 1;
	private static final int ANIMATION_ERROR = 2;
	private int m_nAnimationStep = 0;
	private float m_rAnimationProgress = 0.0f;
	private int m_nAnimationState = 0;

	// Resized Drawable
	private Drawable m_BackgroundImage;
	private boolean m_blBackgroundKeepAspectRatio;
	private boolean m_blBackgroundResize;

	private Drawable m_OverlayImage;
	private boolean m_blOverlayKeepAspectRatio;
	private boolean m_blOverlayResize;

	private Drawable m_HandWritingHScrollBg, m_HandWritingHScrollThumbBg, m_VoiceInput;

	private Drawable m_MenuIconSettings, m_MenuIconAbout, m_MenuIconLicense, m_MenuIconLicenseLogo;

	private Drawable m_WindowWallpaperImage;
	private boolean m_blWindowWallpaperKeepAspectRatio;
	private boolean m_blWindowWallpaperResize;

	// Shortcut constants
	private static final int SHORTCUT_SWIPE = 0;
	private static final int SHORTCUT_AUTO_CAPS = 1;
	private static final int SHORTCUT_AUTO_SPACE = 2;
	private static final int SHORTCUT_BASE_CHAR = 3;
	private static final int SHORTCUT_SUGGESTIONS = 4;
	private static final int SHORTCUT_AUTO_SELECT_SUGGESTION = 5;
	private static final int SHORTCUT_ENTER_FOR_NEWLINE = 6;
	private static final int SHORTCUT_FAST_WORD = 7;
	private static final int SHORTCUT_EMOTION = 8;
	private static final int SHORTCUT_MATH_SYMBOL = 9;
	private static final int SHORTCUT_LAND_FULL = 10;
	private static final int SHORTCUT_PORT_FULL = 11;
	private static final int SHORTCUT_LAND_WIN = 12;
	private static final int SHORTCUT_PORT_WIN = 13;
	private static final int SHORTCUT_NULL_TEXT = 14;
	private static final int SHORTCUT_FIX_THAI = 15;
	private static final int SHORTCUT_WEB_KEY = 16;	
	/**
	 * Equals the number of SHORTCUT_* indices, 0 through 16, so it can size arrays indexed by
	 * those constants.
	 */
	private static final int MAX_SHORTCUTS = 17;
	/**
	 * FAST_MENU is 0, the same value m_nShortcutsType starts with.
	 */
	private static final int SHORTCUTS_TYPE_FAST_MENU = 0;
	private static final int SHORTCUTS_TYPE_LANGUAGE = 1;
	/**
	 * The shortcut and popup-key states use the same 0, 1, 2 ladder: none, waiting to show, shown.
	 */
	private static final int SHORTCUTS_STATE_NONE = 0;
	private static final int SHORTCUTS_STATE_WAITING_SHOW = 1;
	private static final int SHORTCUTS_STATE_SHOW = 2;
	private static final int POPUP_KEYS_STATE_NONE = 0;
	private static final int POPUP_KEYS_STATE_WAITING_SHOW = 1;
	private static final int POPUP_KEYS_STATE_SHOW = 2;
	
	// Custom Shortcut
	private int m_nShortcutPerLine;
	private int m_nShortcutCount;
	private int m_nShortcutWidth;

	// Popup Keys
	private int m_nPopupKeyPerLine;
	private int m_nPopupKeyWidth;

	private int m_xPopupPreview, m_yPopupPreview;
	private int m_nPreviewBaseFontSize, m_nPreviewAltFontSize;
	
	// Keyboard Window Constants
	private static final int WINDOW_OSD_STATE_NONE = 0;
	/**
	 * No state 1 is declared, so the only named values are 0 and 2.
	 */
	private static final int WINDOW_OSD_STATE_SHOW = 2;
	
	// Activate Constants
	private int m_nWaitCounter;
	/**
	 * Starts at 0, which matches WAIT_STATE_NONE.
	 */
	private int m_nWaitState = 0;
	
	private static final int WAIT_STATE_NONE = 0;
	private static final int WAIT_STATE_COUNT = 1;
		
	// Menu Constants
	private static final int MENU_STATE_NONE = 0;
	private static final int MENU_STATE_DRAG = 1;
	private static final int MENU_STATE_ANIM_SHOW = 2;
	private static final int MENU_STATE_ANIM_HIDE = 3;
	private static final int MENU_STATE_SHOW = 4;
	/**
	 * Has no initializer, so it defaults to 0, which is MENU_STATE_NONE; m_nSubMenu likewise
	 * starts at SUBMENU_NONE and m_nWindowOSDState at WINDOW_OSD_STATE_NONE.
	 */
	private int m_nMenuState;

	private static final int SUBMENU_NONE = 0;
	private static final int SUBMENU_ABOUT = 1;
	private static final int SUBMENU_DEMO = 2;
	private static final int SUBMENU_LICENSE = 3;
	private int m_nSubMenu;
	
	private int m_xMenuMin, m_xMenuMax;
	/**
	 * These five rectangles are allocated once with the view and start empty at 0,0,0,0.
	 */
	private Rect m_MenuCloseRect = new Rect(), m_MenuSettingsRect = new Rect(), m_MenuLicenseRect = new Rect(), m_MenuAboutRect = new Rect(), m_MenuURLRect = new Rect();
	
	// Score Constants
	private double m_rLastDegree;
	private int m_nDegreeLoop;
	
	private UIGestureDetector m_UIGestureDetector = new UIGestureDetector();

	// Voice Input
	private int m_nVoiceInputShortcutIndex = -1;
	private boolean m_blVoiceInputOn = false;
	private float m_rVoiceRms = 0f;
	private Rect m_VoiceInputCloseRect = new Rect();

	// Hand Writing
	private int m_nHandWritingShortcutIndex = -1;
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
	/**
	 * -1 is set apart from the offset and width fields below, which start at 0.
	 */
	private int m_xHandWritingScroll = -1;
	private int m_xHandWritingOffset = 0;
	private int m_nHandWritingWidth = 0;
	
	// Language Short Cut
	private int m_nLanguageShortcutIndex = -1;
	
	// Preview
	private PopupWindow m_PreviewKeyPopup;
	private View m_PreviewKeyLayout;
	private KeyView m_PreviewKey;

	private PopupWindow m_PreviewWordPopup;
	private View m_PreviewWordLayout;
	private WordView m_PreviewWord;

	// Redraw Flags
	private boolean m_blDrawResize = false;
	private boolean m_blDrawGesture = false;
	private boolean m_blRedrawKey = false;

	// Touch States
	private boolean m_blAutoSpacePlus = false;
	private boolean m_blActivatePress = false;
	private boolean m_blProxUp, m_blProxRight, m_blProxDown, m_blProxLeft;	 

	// Shortcut States
	private int m_nShortcutsState = 0;
	private int m_nShortcutsType = 0;
	private int m_nPopupKeysState = 0;
	private int m_nWindowOSDState;

	// Animation States
	private static final int ANIM_MENU_INTERVAL = 10;
	/**
	 * ACTIVATE_DELAY and WAIT_COUNT_INTERVAL are both 1000, while ANIM_MENU_INTERVAL is one
	 * hundredth of that.
	 */
	private static final int ACTIVATE_DELAY = 1000;	
	private static final int WAIT_COUNT_INTERVAL = 1000;

	private static final int WINDOW_STATE_NONE = 0;
	private static final int WINDOW_STATE_MOVE = 1;
	private static final int WINDOW_STATE_SIZE = 2;

	// Activate/Shortcut Rectangles (Touch Region)
	private RectF m_ShortcutsRect = new RectF();
	private RectF m_PopupKeysRect = new RectF();
	private Rect m_ButtonActivateRect = new Rect();

	// Canvas Buffer
	private ExCanvas m_ExCanvasBuffer = new ExCanvas();
	private ExCanvas m_ExCanvas = new ExCanvas();

	// Reusable Resources
	private Rect m_Padding = new Rect();
	/**
	 * These shared geometry objects are created once per view instance, so a caller that uses one
	 * must finish with it before another call overwrites its contents.
	 */
	private RectF m_RectF = new RectF();
	private Rect m_Rect = new Rect();
	private Rect m_BgRect = new Rect();
	private Rect m_CanvasBgRect = new Rect();
	private Rect m_PaperRect = new Rect();
	private Rect m_KeyRect = new Rect();
	private Rect m_AnimRect = new Rect();
	private Rect m_TextRect = new Rect();
	private Path m_Path = new Path();

	// Informational Memory
	private android.os.Debug.MemoryInfo m_MemoryInfo = new android.os.Debug.MemoryInfo();

	/* Touch Input Handler ------------------------------ */
	private static final int MAX_MULTI_TOUCH_POINTS = 2;

	/**
	 * id starts at -1 while the coordinates and times default to 0, so id is the only field that
	 * marks a slot as holding no pointer.
	 */
	class MultiTouchPoint {
		public int id = -1, x, y, xMove, yMove;

		public long time, timeMove;
	}

	private static final int MAX_MULTI_KEYS = 10;

	private int m_nKeyIndexHot1 = -1;
	private int m_nKeyIndexHot2 = -1;
	private int m_nKeyIndexRedraw = -1;

	/**
	 * Creating the array only sets aside MAX_MULTI_TOUCH_POINTS (2) references, and each one is
	 * null until a MultiTouchPoint is stored in it; the same holds for m_aTouchPoint and
	 * m_aKeyboardWindow.
	 */
	private MultiTouchPoint[] m_aMultiTouchPoint = new MultiTouchPoint[MAX_MULTI_TOUCH_POINTS];

	/**
	 * An int array is zero-filled, so its ten entries start at 0 rather than NOT_A_KEY (-1),
	 * unlike the single key-index fields around it.
	 */
	private int[] m_anMultiKeyIndexDown = new int[MAX_MULTI_KEYS];

	private int m_nKeyIndexDown = -1;
	private int m_nKeyIndexPopup = -1;
	private int m_nKeyIndexMove = -1;
	private int m_nKeyIndexRepeat = -1;
	private int m_nKeyIndexGesture = -1;
	private int m_nKeyIndexLast = -1;

	private long m_nTouchTime;
	private long m_nLastShiftTime = 0;

	private int m_nTouchIndex;
	private int m_nPointDistance = 0;

	private String m_LastChar = "";
	private String m_LastWord = "";

	private String m_PathText = "";
	private String m_GestureText = "";
	private String m_GestureChar = "";
	
	private String m_ScoreText = "";
	private String m_LastScoreChar = "";

	/* Gesture States */
	static private final int MAX_TOUCH_POINTS = 1024;

	/**
	 * x, y and degree start at -1, key starts null and text is null, so a fresh point carries no
	 * position, angle or key.
	 */
	class TouchPoint {
		public int x = -1, y = -1;

		public double degree = -1.0d;

		public boolean real = false;
		public boolean loop = false;

		public long time = 0;

		public KeyboardLayout.SectionKey key = null;

		public String text;
	}

	/**
	 * Can hold at most MAX_TOUCH_POINTS (1024) slots; any index from 1024 up throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private TouchPoint[] m_aTouchPoint = new TouchPoint[MAX_TOUCH_POINTS];

	private int m_nCharIndexFrom = -1;
	private int m_nCharIndexTo = -1;
	private int m_nDirFrom = -1;
	private int m_nDirTo = -1;

	private int m_nKeyAutoSpaceWidth = 0;

	// Multiple Keyboard Windows
	private static final int MAX_KEYBOARD_WINDOWS = 5;
	private static final int FOCUS_NONE = 0;
	private static final int FOCUS_KEYBOARD_OPACITY = 1;
	private static final int FOCUS_BORDER_OPACITY = 2;

	/**
	 * Every Rect is allocated with its window object, so the fields are never null but start
	 * empty; layout stays null until it is assigned.
	 */
	class KeyboardWindow {
		public boolean resizable;
		public KeyboardLayout layout;
		public Rect rect = new Rect();
		public Rect clientRect = new Rect();

		public Rect gripRect = new Rect();
		public Rect resizeButtonRect = new Rect();
		public Rect opacityButtonRect = new Rect();
		public Rect moveButtonRect = new Rect();

		/**
		 * Starts at FOCUS_NONE; the other two values, 1 and 2, name the keyboard and border
		 * opacity controls that go with the bound and bar rectangles below.
		 */
		public int focusControl = FOCUS_NONE;
		public Rect opacityKeyboardBoundRect = new Rect();
		public Rect opacityKeyboardBarRect = new Rect();
		public Rect opacityBorderBoundRect = new Rect();
		public Rect opacityBorderBarRect = new Rect();

		public boolean opacityChanged = false;

		public int move = 0;
	}

	/**
	 * Starts at WINDOW_STATE_NONE; MOVE is 1 and SIZE is 2.
	 */
	private KeyboardWindow[] m_aKeyboardWindow = new KeyboardWindow[MAX_KEYBOARD_WINDOWS];
	private int m_nWindowState = WINDOW_STATE_NONE;

	// Raw Touch Event
	private int m_LastRawTouchX = 0;
	private int m_LastRawTouchY = 0;

	/**
	 * The task reference starts null, and the running flag and the preview-word flag start false.
	 */
	private UpdatePreviewTask m_UpdatePreviewTask = null;
	private boolean m_blPreviewTaskRunning = false;
	private boolean m_blUpdatePreviewWord = false;

	private int m_nLoopCount = 0;
	private int m_nTouchCount = 0;
	private int m_xTouch = 0;
	private int m_yTouch = 0;
	private boolean m_blLongPress = false;
	private boolean m_blLongPressSpecial = false;
	/**
	 * Starts at 0, a value that matches the suffix of MSG_LONGPRESS_SHIFT_0, just as 1 and 2 match
	 * the other two shift messages.
	 */
	private int m_nLongPressShift = 0;
	private boolean m_blGesture = false;
	private boolean m_blMultiTap = false;	
	private boolean m_blDrawAnimation = false;
		
}
