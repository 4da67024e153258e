/*
 * Draws a soft keyboard, optionally inside a movable, resizable window frame, and turns touches
 * into taps, long presses, multi-taps, swipe gestures, pop-up pads, shortcut grids, a sliding
 * menu, and handwriting and voice screens. onTouchEvent updates shared state (key indices, the
 * touch-point array, the swipe strings and the many state fields) and posts delayed messages to
 * m_Handler, whose cases run the long-press, repeat, loop, preview and animation steps and then
 * invalidate. onDraw passes everything to DrawKeyboard, which composes keys in an off-screen
 * buffer, caches a copy in a layout-sized base bitmap and draws overlays on top. Characters, codes
 * and text reach the input service through sendKey and its helpers, and word matching goes through
 * the service's database manager. setService must run before the first draw or touch, because
 * nearly every path calls the service object without a null check.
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
import android.os.Debug;
import android.view.View;
import android.widget.PopupWindow;

import com.lantarix.android.tswipepro.ui.UIGestureDetector;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import com.lantarix.android.tswipepro.ui.UIMetrics;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.ViewGroup.LayoutParams;
import java.io.File;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import android.os.AsyncTask;

/**
 * Lint's handler-leak warning is suppressed because m_Handler is an anonymous inner Handler that
 * holds a reference to this view while its delayed messages sit in the queue.
 */
@SuppressLint("HandlerLeak")
public class KeyboardViewEx extends View
{
	@SuppressWarnings("unused")
	static final String TAG = "com.lantarix.android.tswipepro.ExKeyboardView";
	
	/**
	 * Message kinds for m_Handler. MSG_REMOVE_WORD_PREVIEW and MSG_REMOVE_KEY_PREVIEW have the
	 * values 2 and 3, the same as MSG_HIDE_WORD_PREVIEW and MSG_HIDE_KEY_PREVIEW declared near the
	 * end of the class. The hide messages posted by the preview methods are therefore handled by
	 * these removal cases.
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
	/**
	 * The handler case and the Activate tap in onTouchEvent both use the literal 18, which equals
	 * this value, so all three must change together.
	 */
	private final static int MSG_ACTIVATE = 18;
	private final static int MSG_ANIMATION = 19;
	private final static int MSG_INVALIDATE = 20;
	
	/**
	 * Marks "no key" in every key-index field. It equals the -1 that getKeyIndex returns when the
	 * layout gives no nearest key, and the -1 written into m_anMultiKeyIndexDown slots.
	 */
	private final static int NOT_A_KEY = -1;

	/**
	 * Spacing of the swipe hold chain MSG_ADD_CHAR, MSG_DOUBLE_CHAR and MSG_TRIPLE_CHAR. A finger
	 * resting on a key it has just reached adds that key's character again after 500 ms, again at
	 * 1000 ms and again at 1500 ms, so up to three extra copies land in the score text.
	 */
	private final static int DOUBLE_CHAR_INTERVAL = 500;
	private final static int TRIPLE_CHAR_INTERVAL = 500;
	private final static int ADD_CHAR_INTERVAL = 500;
		
	/**
	 * A repeatable key first fires 500 ms after the press and then every 50 ms. Holding it for one
	 * second sends it 11 times: at 500, 550 and so on up to 1000 ms.
	 */
	private final static int REPEAT_START_DELAY = 500;
	private final static int REPEAT_INTERVAL = 50;
	/**
	 * Delay after which a held key with a non-zero base code is sent by MSG_LONGPRESS_SPECIAL
	 * while the finger is still down.
	 */
	private final static int MSG_LONGPRESS_SPECIAL_DELAY = 300;
	/**
	 * Interval at which the preview-removal cases check again whether a key is still held before
	 * they dismiss a popup.
	 */
	private final static int REMOVE_PREVIEW_DELAY = 300;
	/**
	 * Step time of the menu slide. Showing moves the panel edge 20 px per step, so a 400 px travel
	 * takes 20 steps, about 200 ms.
	 */
	private final static int ANIM_MENU_INTERVAL = 10;
	/**
	 * Length of one count of the wait overlay. showWait(5) displays 5, then 4, 3, 2 and 1, and
	 * clears WAIT_STATE_COUNT on the fifth 1 s tick.
	 */
	private final static int WAIT_COUNT_INTERVAL = 1000;
	/**
	 * Equals the literal 1000 ms used when the Activate button posts message 18.
	 */
	private final static int ACTIVATE_DELAY = 1000;
		
	/**
	 * Matches the 17 fast-menu icons. drawShortcuts sets m_nShortcutCount to the literal 17 and
	 * sizes its drawable array from it.
	 */
	private final static int MAX_SHORTCUTS = 17;
	/**
	 * Selects which grid drawShortcuts shows: the settings toggles, or the input-method and
	 * language picker.
	 */
	private final static int SHORTCUTS_TYPE_FAST_MENU = 0;
	private final static int SHORTCUTS_TYPE_LANGUAGE = 1;
	/**
	 * Shortcut grid life cycle. A key press sets WAITING_SHOW, the release of that press turns it
	 * into SHOW, and the next release either acts on a cell or closes the grid.
	 */
	private final static int SHORTCUTS_STATE_NONE = 0;
	private final static int SHORTCUTS_STATE_WAITING_SHOW = 1;
	private final static int SHORTCUTS_STATE_SHOW = 2;

	/**
	 * Cell indices of the fast-menu grid. The same numbers pick the icon in drawShortcuts, the
	 * on/off test in isShortcutEnable and the toggle in the ACTION_UP switch, so all three must
	 * keep the same order.
	 */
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
	 * Size of m_aKeyboardWindow. getCurrentWindow, getCurrentLayout and onDraw all use only slot
	 * 0.
	 */
	private final static int MAX_KEYBOARD_WINDOWS = 5;
	/**
	 * WINDOW_STATE_MOVE is set by pressing the grip and WINDOW_STATE_SIZE by a two-finger pinch.
	 * ACTION_UP returns the state to NONE and saves the window position.
	 */
	private final static int WINDOW_STATE_NONE = 0;
	private final static int WINDOW_STATE_MOVE = 1;
	private final static int WINDOW_STATE_SIZE = 2;
	/**
	 * The opacity panel is toggled by the opacity button. Only NONE and SHOW (value 2) are used.
	 */
	private final static int WINDOW_OSD_STATE_NONE = 0;
    private final static int WINDOW_OSD_STATE_SHOW = 2;
    /**
     * Binds a drag to one opacity slider, so sliding off one bar onto the other keeps changing the
     * first slider until release.
     */
    private final static int FOCUS_NONE = 0;
    private final static int FOCUS_KEYBOARD_OPACITY = 1;
    private final static int FOCUS_BORDER_OPACITY = 2;
   
	/**
	 * Two slots hold the pointers of a pinch. ACTION_MOVE ignores any pointer whose id matches
	 * neither slot.
	 */
	private final static int MAX_MULTI_TOUCH_POINTS = 2;
	
	/**
	 * States of the sliding menu drawn over the key whose base code is -100.
	 */
	private final static int MENU_STATE_NONE = 0;
	private final static int MENU_STATE_DRAG = 1;
	private final static int MENU_STATE_ANIM_SHOW = 2;
	private final static int MENU_STATE_ANIM_HIDE = 3;
	private final static int MENU_STATE_SHOW = 4;
	
	/**
	 * While WAIT_STATE_COUNT is set, normal typing is blocked and the countdown from showWait is
	 * drawn, ticking through MSG_WAIT_COUNT.
	 */
	private final static int WAIT_STATE_NONE = 0;
	private final static int WAIT_STATE_COUNT = 1;

	/**
	 * Pop-up pad life cycle. MSG_POPUP_KEYS sets WAITING_SHOW. The ACTION_UP that ends that press
	 * only promotes it to SHOW, so lifting the finger does not close the pad. The next ACTION_UP
	 * picks a cell or just closes the pad.
	 */
	private final static int POPUP_KEYS_STATE_NONE = 0;
	private final static int POPUP_KEYS_STATE_WAITING_SHOW = 1;
	private final static int POPUP_KEYS_STATE_SHOW = 2;
	
	/**
	 * Selects the bubble shown above the menu. SUBMENU_ABOUT and SUBMENU_DEMO share one layout and
	 * differ in text and colour. The touch and draw code compare against the literal 3 rather than
	 * SUBMENU_LICENSE.
	 */
	private final static int SUBMENU_NONE = 0;
	private final static int SUBMENU_ABOUT = 1;
	private final static int SUBMENU_DEMO = 2;
	private final static int SUBMENU_LICENSE = 3;

	private final static int ANIMATION_STOP = 1;
	private final static int ANIMATION_ERROR = 2;

	/**
	 * Slots of m_anMultiKeyIndexDown, indexed by pointer id. getMultiTouchIndice skips ids outside
	 * 0..9.
	 */
	private final static int MAX_MULTI_KEYS = 10;
	
	/**
	 * Frames of the loading animation. DrawKeyboard picks index 0 to 5 from the progress and the
	 * state.
	 */
	private final static int MAX_ANIMATION_FRAMES = 6;
	
	/**
	 * Capacity of m_aTouchPoint. Every append checks m_nTouchCount < 1024 and drops points beyond
	 * that.
	 */
	private final static int MAX_TOUCH_POINTS = 1024;
		
	/**
	 * Background and thumb of the handwriting scrollbar. drawHandWriting stretches them to
	 * m_HandWritingScrollRect and m_HandWritingScrollThumbRect.
	 */
	private Drawable m_HandWritingHScrollBg;
	private Drawable m_HandWritingHScrollThumbBg;
	
	/**
	 * One finger of a two-finger pinch. x, y and time are the baseline the separation change is
	 * measured from. xMove, yMove and timeMove hold the latest sample. id is the pointer id the
	 * slot follows, or -1 when the slot is unused.
	 */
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
	
	/**
	 * Geometry of the floating keyboard window. DrawKeyboard recomputes it on every frame, and
	 * onTouchEvent uses it to hit-test the grip, buttons and opacity sliders. All rects are in
	 * view coordinates. Outside window mode, DrawKeyboard empties the client, grip, resize and
	 * move rects, and onTouchEvent only tests them in window mode.
	 */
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
		/**
		 * Slider lock for the opacity panel, set by ACTION_MOVE and reset to FOCUS_NONE by
		 * ACTION_UP.
		 */
		public int focusControl = FOCUS_NONE;
		public Rect opacityKeyboardBoundRect = new Rect();
		public Rect opacityKeyboardBarRect = new Rect();
		public Rect opacityBorderBoundRect = new Rect();
		public Rect opacityBorderBarRect = new Rect();
		/**
		 * Set when a slider moved. The release then saves the opacity once and clears the flag.
		 */
		public boolean opacityChanged = false;
		/**
		 * Move restriction read by offsetWindow: 1 drops vertical movement, 2 drops horizontal
		 * movement, and any other value allows both.
		 */
		public int move = 0;

		public KeyboardWindow() {}
	}
	
	/**
	 * One sample of the current swipe or handwriting stroke. real is false for points interpolated
	 * between samples, which the smooth and straight line styles skip. loop marks points recorded
	 * during a detected loop. text and key name the key under the point.
	 */
	class TouchPoint
	{
		public String text;
		public int x = -1;
		public int y = -1;
		public double degree = -1d;
		public boolean real = false;
		public boolean loop = false;
		public long time = 0l;
		public KeyboardLayout.SectionKey key = null;

		public TouchPoint() {}
	}
	
    /**
     * Input service object. It is set by setService and used by the drawing and touch code without
     * null checks, so it must be set before the view draws or receives touches.
     */
    private TSwipe m_TSwipe;
    private Context m_Context;

	/**
	 * Scratch rect for drawable padding, filled by getPadding for each key background.
	 */
	private Rect m_Padding = new Rect();
	
	/**
	 * Size reported by onMeasure and used for the view-sized buffer bitmap. It is set by
	 * setMeasure.
	 */
	private int m_nWidth;
	private int m_nHeight;

    private Paint m_Paint;
    
    /**
     * Layout-sized cache of the last fully drawn keyboard. It backs single-key redraws, the
     * swipe-line frames and the resize frames. It is rebuilt whenever it is null or the layout
     * size changes.
     */
    private Bitmap m_BitmapBase = null;
    private Canvas m_CanvasBase = null;
    private int m_nBitmapBaseWidth = 0;
    private int m_nBitmapBaseHeight = 0;
    /**
     * View-sized scratch bitmap in which the keyboard is composed before being copied to the
     * screen. setMeasure and onHidden drop it, and DrawKeyboard recreates it when needed.
     */
    private Bitmap m_BitmapBuffer = null;
    private Canvas m_CanvasBuffer = null;

    /**
     * User-chosen images and their scaling flags. The background and overlay are drawn only when
     * the service reports registration.
     */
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
    
    /**
     * Key and word preview popups, inflated once in InitKeyboardView. m_xPopupPreview and
     * m_yPopupPreview keep the last computed top-left corner.
     */
    private KeyView m_PreviewKey;
    private PopupWindow m_PreviewKeyPopup;
    private View m_PreviewKeyLayout;
    private WordView m_PreviewWord;
    private PopupWindow m_PreviewWordPopup;
    private View m_PreviewWordLayout;
	private int m_xPopupPreview = 0;
	private int m_yPopupPreview = 0;
	    
    /**
     * Grid metrics written by drawShortcuts and read back by ACTION_UP to turn a tap into a cell
     * index. A tap can only be mapped after the grid has been drawn at least once.
     */
    private int m_nShortcutWidth;
    private int m_nShortcutPerLine;
    private int m_nShortcutCount;
    /**
     * Cell indices in the language grid, set by drawShortcuts. A value of -1 means that entry is
     * not shown.
     */
    private int m_nHandWritingShortcutIndex = -1;
    private int m_nVoiceInputShortcutIndex = -1;
    private int m_nLanguageShortcutIndex = -1;

    /**
     * Receives every touch event first. Tracking is switched off before each call.
     */
    private UIGestureDetector m_UIGestureDetector = new UIGestureDetector();
    /**
     * Voice screen flags, plus the latest speech level from setVoiceRms, which sets the size of
     * the outer ring.
     */
    private boolean m_blVoiceInputOn = false;
    private boolean m_blVoiceCommandOn = false;
    private float m_rVoiceRms = 0.0f;
    
    /**
     * Hit targets of the voice screen, in layout coordinates. drawVoiceInput draws into the base
     * bitmap, whose origin is the layout's top-left corner, so ACTION_DOWN and ACTION_UP test
     * these rects with kxTouch and kyTouch.
     */
    private Rect m_VoiceInputLanguageRect = new Rect();
    private Rect m_VoiceInputCloseRect = new Rect();
    
    private boolean m_blHandWritingOn = false;
    /**
     * Hit targets of the handwriting screen, also in layout coordinates for the same reason.
     */
    private Rect m_HandWritingLangRect = new Rect();
    private Rect m_HandWritingSpaceRect = new Rect();
    private Rect m_HandWritingDeleteRect = new Rect();
    private Rect m_HandWritingCloseRect = new Rect();
    private Rect m_HandWritingOKRect = new Rect();
    private Rect m_HandWritingPaperRect = new Rect();
    private Rect m_HandWritingScrollRect = new Rect();
    private Rect m_HandWritingScrollThumbRect = new Rect();
    /**
     * Holds the handwriting strokes. Points are added in paper coordinates, with the scroll offset
     * added to x.
     */
    private HandWriting m_HandWriting = new HandWriting();
    /**
     * A value of -1 means the scroll thumb is not being dragged. Otherwise it holds the finger's
     * grab offset from ACTION_DOWN.
     */
    private int m_xHandWritingScroll = -1;
    private int m_xHandWritingOffset = 0;
    /**
     * Width of the scrollable paper. A value of 0 means reset: the next drawHandWriting sets it to
     * three view widths and zeroes the offset.
     */
    private int m_nHandWritingWidth = 0;
    /**
     * Pop-up pad cell size and cells per row from drawPopupKeys, used to map a tap to a pad entry.
     */
    private int m_nPopupKeyWidth;
    private int m_nPopupKeyPerLine;
    /**
     * Shared font sizes worked out in DrawKeyboard's fit pass. They are handed to the key preview
     * so the preview matches the keys.
     */
    private int m_nPreviewAltFontSize;
    private int m_nPreviewBaseFontSize;
    
    /**
     * Draw requests. m_blDrawResize asks for the quick resize frame. m_blDrawGesture asks for the
     * swipe-line frame over the cached bitmap. m_blRedrawKey forces a full key redraw, even during
     * a gesture.
     */
    private boolean m_blDrawResize = false;
    private boolean m_blDrawGesture = false;
    private boolean m_blRedrawKey = false;
    /**
     * True after a swiped word has been entered as composing text. The next key decides whether
     * that word is extended or finished.
     */
    private boolean m_blAutoSpacePlus = false;
    /**
     * The Activate button shows its pressed look while message 18 is pending.
     */
    private boolean m_blActivatePress = false;
    
    private int m_nShortcutsState = SHORTCUTS_STATE_NONE;
	private int m_nShortcutsType = SHORTCUTS_TYPE_FAST_MENU;
	private int m_nPopupKeysState = POPUP_KEYS_STATE_NONE;
    private int m_nWindowOSDState = WINDOW_OSD_STATE_NONE;
	/**
	 * Remaining count of the wait overlay, decremented by MSG_WAIT_COUNT.
	 */
	private int m_nWaitCounter = 0;
	private int m_nWaitState = WAIT_STATE_NONE;
	
	// Numeric status for Menu Animation
	//	2 --> sliding left, becomes 4 when done
	//	3 --> sliding right, becomes 0 when done
	private int m_nMenuState = MENU_STATE_NONE;
	/**
	 * Which bubble the menu shows; see the SUBMENU values.
	 */
	private int m_nSubMenu = SUBMENU_NONE;

	/**
	 * Range the menu panel edge may take. drawTSwipeMenu sets these to 0 and to the menu key's x,
	 * and MSG_ANIM_MENU slides the edge toward one of them.
	 */
	private int m_xMenuMin = 0;
	private int m_xMenuMax = 0;
	
    /**
     * Menu hit targets set by drawTSwipeMenu in buffer coordinates, which share the layout origin,
     * and tested with kxTouch and kyTouch.
     */
    private Rect m_MenuCloseRect = new Rect();
    private Rect m_MenuSettingsRect = new Rect();
    private Rect m_MenuLicenseRect = new Rect();
    private Rect m_MenuAboutRect = new Rect();
    private Rect m_MenuURLRect = new Rect();
    /**
     * Activate button rect. It is set to all zeros when registered, so contains never matches.
     */
    private Rect m_ButtonActivateRect = new Rect();
    
    
    /**
     * Angle of the last swipe segment, and the number of sharp turns made while staying on one
     * already scored key. Together they detect loops.
     */
    private double m_rLastDegree;
    private int m_nDegreeLoop;
    
	/**
	 * Last drawn bounds of the shortcut grid and of the pop-up pad, in view coordinates. They are
	 * tested with xTouch and yTouch.
	 */
	private RectF m_ShortcutsRect = new RectF();
	private RectF m_PopupKeysRect = new RectF();
		
	/**
	 * m_CanvasExBuffer draws into the buffer bitmap. m_CanvasEx draws into whichever canvas was
	 * set on it last, and several draw helpers retarget it.
	 */
	private CanvasEx m_CanvasExBuffer = new CanvasEx();
    private CanvasEx m_CanvasEx = new CanvasEx();
    
    /**
     * Scratch geometry reused across draw calls so drawing does not allocate new objects.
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

    
    /**
     * Reused by drawDebug for the memory figures.
     */
    private Debug.MemoryInfo m_MemoryInfo = new Debug.MemoryInfo();
    
	/**
	 * Keys tinted during a held-key loop: Hot1 gets a light tint after the second copy, Hot2 a
	 * darker tint after the third. ACTION_UP clears both.
	 */
	private int m_nKeyIndexHot1 = NOT_A_KEY;
    private int m_nKeyIndexHot2 = NOT_A_KEY;
    /**
     * The single key to repaint on the next frame, or NOT_A_KEY for a full redraw. DrawKeyboard
     * resets it after each frame.
     */
    private int m_nKeyIndexRedraw = NOT_A_KEY;
    /**
     * Key under each pointer id, filled by getMultiTouchIndice. isKeyIndexDown reads it so every
     * pressed key is drawn pressed.
     */
    private int[] m_anMultiKeyIndexDown = new int[MAX_MULTI_KEYS];
    /**
     * m_nKeyIndexDown is the held non-repeating key, m_nKeyIndexPopup the key whose pad is open,
     * m_nKeyIndexMove the key a swipe last crossed, m_nKeyIndexRepeat the held repeating key,
     * m_nKeyIndexGesture the key a swipe started on, and m_nKeyIndexLast the last sent or pending
     * key.
     */
    private int m_nKeyIndexDown = NOT_A_KEY;
    private int m_nKeyIndexPopup = NOT_A_KEY;
    private int m_nKeyIndexMove = NOT_A_KEY;
    private int m_nKeyIndexRepeat = NOT_A_KEY;
    private int m_nKeyIndexGesture = NOT_A_KEY;
    private int m_nKeyIndexLast = NOT_A_KEY;
        
    /**
     * Wall-clock time of the last shift tap. A second tap within 300 ms toggles caps mode.
     */
    private long m_nLastShiftTime = 0l;
	
	/**
	 * Spacing for interpolated swipe points: half the shorter side of the key under the finger, or
	 * 2 mm when the finger is on no key.
	 */
	private int m_nPointDistance = 0;
	/**
	 * Swipe strings passed to the matcher. m_PathText collects key strings along the path.
	 * m_GestureText holds the same with extra copies and direction-derived characters. m_ScoreText
	 * holds characters scored at turns and rests. m_GestureChar is the key text under the finger,
	 * and m_LastScoreChar the last scored one.
	 */
	private String m_LastChar = "";
	private String m_LastWord = "";
	private String m_PathText = "";
	private String m_GestureText = "";
	private String m_GestureChar = "";
	private String m_ScoreText = "";
	private String m_LastScoreChar = "";
    
    /**
     * Event time of ACTION_DOWN. The release compares the press duration with SwipePreventDelay.
     */
    private long m_nTouchTime;
    /**
     * Slots are written in place, so every element must exist before the first touch: all 1024
     * entries are created in InitKeyboardView, so none is null after init. drawTSwipeMenu reads
     * entries 1 and 2 and writes entry 0.
     */
    private TouchPoint[] m_aTouchPoint = new TouchPoint[MAX_TOUCH_POINTS];
    /**
     * Key pressed at ACTION_DOWN. A release sooner than SwipePreventDelay uses this key instead of
     * the key under the finger.
     */
    private int m_nTouchIndex;
    /**
     * Native character indices and directions of the last swipe steps. A direction change lets
     * Native.osGetPossibleChars add characters to m_GestureText.
     */
    private int m_nCharIndexFrom = -1;
    private int m_nCharIndexTo = -1;
    private int m_nDirFrom = -1;
    private int m_nDirTo = -1;
    
    /**
     * Width of the auto-space strip on the space key, computed while drawing. ACTION_UP uses it to
     * send -200 for a tap inside that strip.
     */
    private int m_nKeyAutoSpaceWidth = 0;
    
    /**
     * Proximity hints passed to the matcher. Up or down is set when the swipe starts within 2 mm
     * of the key's top or bottom edge. Left and right always start as true.
     */
    private boolean m_blProxLeft, m_blProxRight, m_blProxUp, m_blProxDown;
    
    /**
     * Every slot of both arrays is created in InitKeyboardView, so the touch code writes into
     * existing objects.
     */
    private MultiTouchPoint[] m_aMultiTouchPoint = new MultiTouchPoint[MAX_MULTI_TOUCH_POINTS];
    
    private KeyboardWindow[] m_aKeyboardWindow = new KeyboardWindow[MAX_KEYBOARD_WINDOWS];
        
    private int m_nWindowState = WINDOW_STATE_NONE;

    /**
     * Last raw screen position during a grip drag. Each move passes the raw delta to
     * offsetKeyboardWindow.
     */
    private int m_LastRawTouchX = 0;
    private int m_LastRawTouchY = 0;

    /**
     * Background preview task and its control flags. m_blPreviewTaskRunning keeps its loop alive,
     * and m_blUpdatePreviewWord requests one match.
     */
    private UpdatePreviewTask m_UpdatePreviewTask = null;
    private boolean m_blPreviewTaskRunning = false;
    private boolean m_blUpdatePreviewWord = false;

    /**
     * m_nLoopCount counts extra copies added on one key (0 to 2) and gates the hold chain.
     * m_nTouchCount is the number of valid entries in m_aTouchPoint. m_xTouch and m_yTouch are the
     * last scaled touch position, which the handler's previews use.
     */
    private int m_nLoopCount = 0;
    private int m_nTouchCount = 0;
    private int m_xTouch = 0;
    private int m_yTouch = 0;

    /**
     * m_blLongPress makes sendKey choose the alternate side. m_blLongPressSpecial marks a key
     * already sent by MSG_LONGPRESS_SPECIAL, so the release does not send it again.
     */
    private boolean m_blLongPress = false;
    private boolean m_blLongPressSpecial = false;
	/**
	 * 0 = no shift popup, 1 = first capital stage (MSG_LONGPRESS_SHIFT_1), 2 = second stage
	 * (MSG_LONGPRESS_SHIFT_2).
	 */
    private int m_nLongPressShift = 0;
    /**
     * m_blGesture becomes true once a move enters a new key. m_blMultiTap means a first multi-tap
     * press is waiting for MSG_WAIT_MULTI_TAP.
     */
    private boolean m_blGesture = false;
    private boolean m_blMultiTap = false;

    /**
     * Loading animation. The step is the frame index, the progress runs from 0 to 100, and the
     * state is one of the ANIM values, set by stopAnimation.
     */
    private boolean m_blDrawAnimation = false;
    private Drawable[] m_aAnimationFrame = new Drawable[MAX_ANIMATION_FRAMES];
    private int m_nAnimationStep = 0;
    private float m_rAnimationProgress = 0.0f;
    private int m_nAnimationState = ANIM_START;

	
	/**
	 * Runs every timed step: long-press stages, key repeat, the swipe hold chain, preview
	 * dismissal, the menu slide, the wait countdown, the multi-tap timeout, activation and the
	 * loading animation. Cases that read m_nKeyIndexDown, m_nKeyIndexMove or m_xTouch see whatever
	 * onTouchEvent stored last. They act on the current touch, not on the MotionEvent attached
	 * when the message was posted.
	 */
	Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LONGPRESS:
				// Long Key Press Message: show preview, then schedule the popup pad
				if (!m_blGesture) {
					// The !m_blGesture guard drops long presses that arrive after a swipe has
					// begun. Setting m_blLongPress makes the release send the key's alternate side
					// through sendKey.
					m_blLongPress = true;
					m_blLongPressSpecial = false;
					m_nLongPressShift = 0;
					m_blAutoSpacePlus = false;
					
					m_PreviewKey.setCount(0);
					m_PreviewKey.setPlus(false);
					// forceShow and blLongPress are true, so the preview appears even where
					// settings would hide it, and it shows the long-press content.
					showKeyPreview(m_nKeyIndexDown, m_xTouch, m_yTouch, true,
							true, false, 300);
					m_TSwipe.keyVibrate2ndLevel();
					
					// When PopupPadDelay is positive, the pad follows after that further delay.
					// MSG_POPUP_KEYS then clears m_blLongPress, so the release only promotes the
					// pad instead of sending the alternate.
					if (TSwipe.Options.PopupPadDelay > 0) {
						Message msgRepeat = Message.obtain(this, MSG_POPUP_KEYS);
						sendMessageDelayed(msgRepeat, TSwipe.Options.PopupPadDelay);
					}
				}
				break;
			case MSG_LONGPRESS_SPECIAL:
				// Special long press: send the pressed key at once
				if (!m_blGesture) {
					m_blLongPress = true;
					m_blLongPressSpecial = true;
					m_nLongPressShift = 0;
					m_blAutoSpacePlus = false;
					
					m_TSwipe.keyVibrate2ndLevel();
					// m_nKeyIndexDown is reset to -1 after sending, so a queued MSG_POPUP_KEYS
					// finds no key and only dismisses the preview.
					m_nKeyIndexLast = m_nKeyIndexDown;
					sendKey(m_nKeyIndexDown);
					m_nKeyIndexDown = NOT_A_KEY;
				}
				break;
			case MSG_POPUP_KEYS:
				// Start Popup pad (Special Character) message
				if (!m_blGesture) {
					m_blLongPress = false;
					m_blAutoSpacePlus = false;
					// The pad opens only for a key that is still held and has popup text. In
					// either case the key preview is dismissed.
					if (m_nKeyIndexDown != NOT_A_KEY
							&& getKeyLayout(m_nKeyIndexDown).m_Popup != null) {
						m_nKeyIndexPopup = m_nKeyIndexDown;
						m_nPopupKeysState = POPUP_KEYS_STATE_WAITING_SHOW;
						m_blDrawGesture = false;
						invalidateAll();
					}
					m_PreviewKeyPopup.dismiss();
				}
				break;
			case MSG_LONGPRESS_SHIFT_1:
				// Long Key Very Very Press Message to start capital character popup
				if (!m_blGesture) {
					m_blLongPress = false;
					m_blLongPressSpecial = false;
					// Level 1 makes the release change the case of the word at the cursor. Level 2
					// (set 500 ms later) makes the release toggle caps mode instead.
					m_nLongPressShift = 1;
					m_blAutoSpacePlus = false;
					
					m_PreviewKey.setCount(0);
					m_PreviewKey.setPlus(false);
					showKeyPreview(m_nKeyIndexDown, m_xTouch, m_yTouch, true,
							true, false, 300);
					m_TSwipe.keyVibrate2ndLevel();
					
					// Shift level goes 1 here, then 2 after a further 500 ms in
					// MSG_LONGPRESS_SHIFT_2.
					Message msgRepeat = Message.obtain(this, MSG_LONGPRESS_SHIFT_2);
					sendMessageDelayed(msgRepeat, 500);
				}
				break;
			case MSG_LONGPRESS_SHIFT_2:
				// Start capital character popup message
				if (!m_blGesture) {
					m_blLongPress = false;
					m_blLongPressSpecial = false;
					m_nLongPressShift = 2;
					m_blAutoSpacePlus = false;
					
					m_PreviewKey.setCount(0);
					m_PreviewKey.setPlus(false);
					showKeyPreview(m_nKeyIndexDown, m_xTouch, m_yTouch, true,
							true, false, 300);
					m_TSwipe.keyVibrate2ndLevel();
				}
				break;
			case MSG_LONGPRESS_SHIFT_0:
				if (!m_blGesture) {
					m_blLongPress = false;
					m_blLongPressSpecial = false;
					m_nLongPressShift = 0;
					m_blAutoSpacePlus = false;
				}
				break;
			case MSG_REMOVE_KEY_PREVIEW:
				// Keep the key preview while a key is held, otherwise dismiss it
				if (TSwipe.Options.SwipePreviewType == TSwipe.SWIPE_PREVIEW_TYPE_NONE && m_nKeyIndexDown != NOT_A_KEY && (!m_blDrawGesture || TSwipe.Options.SwipePreviewType != TSwipe.SWIPE_PREVIEW_TYPE_NONE)) {
					Message msgRepeat = Message.obtain(this, MSG_REMOVE_KEY_PREVIEW);
					sendMessageDelayed(msgRepeat, REMOVE_PREVIEW_DELAY);
					break;
				}
				// Dismiss the key preview popup pad
				try {
					// Any exception from dismiss is ignored, so a failed dismissal does not stop
					// message handling.
					m_PreviewKeyPopup.dismiss();
				} catch(Exception e) {
				}
				break;
			case MSG_REPEAT:
				// Delay some time to send the first "key sending event"
				// All the next "key sending event" is repeatly called, if user press the key for a while
				sendKey(m_nKeyIndexRepeat);
				// Repeats every 50 ms with no stop of its own; only removeMessages(MSG_REPEAT), as
				// in ClearMessages, ends it.
				Message msgRepeat = Message.obtain(this, MSG_REPEAT);
				sendMessageDelayed(msgRepeat, REPEAT_INTERVAL);
				break;
			case MSG_REMOVE_WORD_PREVIEW:
				// Keep the word preview while a key is held, otherwise dismiss it
				if (m_nKeyIndexDown != NOT_A_KEY && (!m_blDrawGesture || TSwipe.Options.SwipePreviewRange != 0)) {
					msgRepeat = Message.obtain(this, MSG_REMOVE_WORD_PREVIEW);
					sendMessageDelayed(msgRepeat, REMOVE_PREVIEW_DELAY);
					break;
				}
				try {
					m_PreviewWordPopup.dismiss();
				} catch(Exception e) {
				}
				break;
			case MSG_ADD_CHAR:
				// Append the gesture character to the score and show it
				m_ScoreText += m_GestureChar;
				m_LastScoreChar = m_GestureChar;
				updatePreviewWord();
				showKeyPreview(m_nKeyIndexMove, m_xTouch,
						m_yTouch, true, false, true, 800);
				m_PreviewKey.setPlus(true);
				// Duplicates the last touch point as a real loop point, so drawing and matching
				// see the extra character. The copy is skipped once the array is full.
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
				// Chains to MSG_DOUBLE_CHAR. ClearMessages, or the swipe reaching a new key,
				// cancels all three steps together.
				msgRepeat = Message.obtain(this, MSG_DOUBLE_CHAR);
				sendMessageDelayed(msgRepeat, DOUBLE_CHAR_INTERVAL);
				break;
			case MSG_DOUBLE_CHAR:
				// m_nLoopCount lets each step run only once and only in order: MSG_ADD_CHAR adds
				// the second copy, MSG_DOUBLE_CHAR the third (count 2), MSG_TRIPLE_CHAR the fourth
				// (count 3), each 500 ms apart.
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
					m_nKeyIndexHot2 = NOT_A_KEY;
					m_blRedrawKey = true;
					invalidateAll();
				}
				// Posted even when the count check fails. MSG_TRIPLE_CHAR still runs then, but it
				// does nothing unless the count is 1.
				msgRepeat = Message.obtain(this, MSG_TRIPLE_CHAR);
				sendMessageDelayed(msgRepeat, TRIPLE_CHAR_INTERVAL);
				break;
			case MSG_TRIPLE_CHAR:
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
					m_nKeyIndexHot1 = NOT_A_KEY;
					m_nKeyIndexHot2 = m_nKeyIndexMove;
					m_blRedrawKey = true;
					invalidateAll();
				}
				break;
			case MSG_ANIM_MENU:
				if (m_nMenuState == MENU_STATE_ANIM_SHOW) {
					// During the slide, m_aTouchPoint[1].x holds the panel edge and
					// m_aTouchPoint[2].x is 0, so drawTSwipeMenu draws the edge at exactly this x.
					// Example: from 300 with a minimum of 0, fifteen steps of 20 px reach 0, and
					// the next tick sets MENU_STATE_SHOW.
					if (m_aTouchPoint[1].x > m_xMenuMin) {
						m_aTouchPoint[1].x = m_aTouchPoint[1].x - 20;
						if (m_aTouchPoint[1].x < m_xMenuMin) {
							m_aTouchPoint[1].x = m_xMenuMin;
						}
						msgRepeat = Message.obtain(this, MSG_ANIM_MENU);
						sendMessageDelayed(msgRepeat, ANIM_MENU_INTERVAL);
					} else {
						m_nMenuState = MENU_STATE_SHOW;
					}
					invalidateAll();
				} else if (m_nMenuState == MENU_STATE_ANIM_HIDE) {
					if (m_aTouchPoint[1].x < m_xMenuMax) {
						// Hiding moves a tenth of the screen width per step, faster than showing.
						// On a 1080 px wide screen that is 108 px per 10 ms.
						m_aTouchPoint[1].x = m_aTouchPoint[1].x + UIMetrics.ScreenWidth / 10;
						if (m_aTouchPoint[1].x > m_xMenuMax) {
							m_aTouchPoint[1].x = m_xMenuMax;
						}
						msgRepeat = Message.obtain(this, MSG_ANIM_MENU);
						sendMessageDelayed(msgRepeat, ANIM_MENU_INTERVAL);
					} else {
						m_nMenuState = MENU_STATE_NONE;
					}
					invalidateAll();
				}
				break;
			case MSG_WAIT_COUNT:
				// Each tick decrements the count and posts again until it reaches 0. The redraw
				// shows the new number.
				m_nWaitCounter--;
				if (m_nWaitCounter <= 0) {
					m_nWaitState = WAIT_STATE_NONE;
				} else {
					msgRepeat = Message.obtain(this, MSG_WAIT_COUNT);
					sendMessageDelayed(msgRepeat, WAIT_COUNT_INTERVAL);
				}
				invalidateAll();
				break;
			case MSG_WAIT_MULTI_TAP:
				// Multi-tap timeout: no second tap came in time, so the first key is sent with its
				// base side.
				sendKey(m_nKeyIndexLast);
				m_blMultiTap = false;
				break;
			// Activation runs 1 s after the Activate tap, then the button's pressed look is
			// cleared.
			case 18:
				License license = m_TSwipe.getLicense();
				license.activate();
				m_blActivatePress = false;
				invalidateAll();
				break;
			case MSG_ANIMATION:
				// Repeats every 50 ms while m_blDrawAnimation is set. DrawKeyboard clears that
				// flag when the progress reaches 100, which ends the chain.
				invalidate();
				if (m_blDrawAnimation) {
					msgRepeat = Message.obtain(this, MSG_ANIMATION);
					sendMessageDelayed(msgRepeat, 50);
				}
				break;
			case MSG_INVALIDATE:
				invalidateAll();
				break;
			default:
				break;
			}
		}
	};

	
	/**
	 * All three constructors share InitKeyboardView.
	 */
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
	 * Cancels the long press, repeat and loop chains. MSG_REMOVE_WORD_PREVIEW,
	 * MSG_REMOVE_KEY_PREVIEW, MSG_ANIM_MENU, MSG_WAIT_COUNT, MSG_WAIT_MULTI_TAP, MSG_ACTIVATE,
	 * MSG_ANIMATION and MSG_INVALIDATE stay queued, so previews still dismiss themselves and the
	 * menu slide, wait countdown and animation keep going.
	 */
	public void ClearMessages() {
		m_Handler.removeMessages(MSG_SHOW_PREVIEW);
		m_Handler.removeMessages(MSG_REPEAT);
		m_Handler.removeMessages(MSG_LONGPRESS);
		m_Handler.removeMessages(MSG_LONGPRESS_SPECIAL);
		m_Handler.removeMessages(MSG_POPUP_KEYS);
		m_Handler.removeMessages(MSG_LONGPRESS_SHIFT_1);
		m_Handler.removeMessages(MSG_LONGPRESS_SHIFT_2);
		m_Handler.removeMessages(MSG_LONGPRESS_SHIFT_0);
		m_Handler.removeMessages(MSG_ADD_CHAR);
		m_Handler.removeMessages(MSG_DOUBLE_CHAR);
		m_Handler.removeMessages(MSG_TRIPLE_CHAR);
	}

	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Reports the size given to setMeasure and ignores the parent's measure specs. Before
		// setMeasure is called, the size is 0 by 0.
		setMeasuredDimension(m_nWidth, m_nHeight);
	}


	/**
	 * Loads fixed drawables and fills the touch, pointer and window arrays so their slots can be
	 * written in place. It also builds the two non-touchable preview popups.
	 */
	private void InitKeyboardView(Context context) {
		m_Context = context;
		m_Paint = new Paint();
		m_Paint.setAntiAlias(true);
		m_Paint.setTextSize(16);
		m_Paint.setTextAlign(Paint.Align.CENTER);
		m_Paint.setTypeface(Typeface.DEFAULT);
		Resources resources = m_Context.getResources();
		m_MenuIconSettings = resources.getDrawable(R.drawable.menu_settings);
		m_MenuIconAbout = resources.getDrawable(R.drawable.menu_about);
		m_HandWritingHScrollBg = resources.getDrawable(R.drawable.h_scroll_bg);
		m_HandWritingHScrollThumbBg = resources.getDrawable(R.drawable.h_scroll_thumb_bg);
		m_aAnimationFrame[0] = resources.getDrawable(R.drawable.fire_step1);
		m_aAnimationFrame[1] = resources.getDrawable(R.drawable.fire_step2);
		m_aAnimationFrame[2] = resources.getDrawable(R.drawable.fire_step3);
		m_aAnimationFrame[3] = resources.getDrawable(R.drawable.fire_step4);
		m_aAnimationFrame[4] = resources.getDrawable(R.drawable.fire_step5);
		m_aAnimationFrame[5] = resources.getDrawable(R.drawable.fire_step6);
		
		m_BitmapBase = null;
		// All 1024 touch slots are created here, because the touch code writes fields of existing
		// entries.
		for (int n = 0; n < 1024; n++)
			m_aTouchPoint[n] = new TouchPoint();
		for (int n = 0; n < 2; n++)
			m_aMultiTouchPoint[n] = new MultiTouchPoint();
		for (int n = 0; n < 5; n++)
			m_aKeyboardWindow[n] = new KeyboardWindow();

		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//Word Preview
		m_PreviewWordPopup = new PopupWindow(context);
		m_PreviewWordLayout = inflate.inflate(R.layout.swipe_preview, null);
		m_PreviewWord = (WordView) m_PreviewWordLayout.findViewById(R.id.word_view);
		// Both popups size to their content and are not touchable, so a preview over the keys does
		// not capture touches.
		m_PreviewWordPopup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		m_PreviewWordPopup.setContentView(m_PreviewWordLayout);
		m_PreviewWordPopup.setBackgroundDrawable(null);
		m_PreviewWordPopup.setTouchable(false);

		//Key Preview
		m_PreviewKeyPopup = new PopupWindow(context);
		m_PreviewKeyLayout = inflate.inflate(R.layout.key_preview, null);
		m_PreviewKey = (KeyView) m_PreviewKeyLayout.findViewById(R.id.key_view);
		m_PreviewKeyPopup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		m_PreviewKeyPopup.setContentView(m_PreviewKeyLayout);
		m_PreviewKeyPopup.setBackgroundDrawable(null);
		m_PreviewKeyPopup.setTouchable(false);
	}


	public void setService(TSwipe TSwipe) {
		m_TSwipe = TSwipe;
		// The key preview's stroke width is 0.7 mm converted to pixels.
		m_PreviewKey.setStokeWidth( (int)UIMetrics.getWidthPerMM(0.7f) );
	}


	/**
	 * Drops the view-sized buffer so the next draw recreates it at the new size, then requests a
	 * full redraw.
	 */
	public void setMeasure(int nWidth, int nHeight) {
		m_nWidth = nWidth;
		m_nHeight = nHeight;
		if (m_BitmapBuffer != null) {
			m_BitmapBuffer.recycle();
			m_BitmapBuffer = null;
			m_CanvasBuffer = null;
		}
		invalidateAll();
	}


	/**
	 * Loads a custom background only when it is enabled and the path names an existing file. A
	 * missing file, a load exception or an out-of-memory error leaves the image null, and the
	 * theme or colour background is drawn instead. The scaling flags change only when the image is
	 * enabled.
	 */
	public void setBackground(boolean blBackgroundImage, boolean blBackgroundResize, boolean blBackgroundKeepAspectRatio, String strBackgroundPath) {
		boolean blInternalImage = false;
		if (blBackgroundImage == true) {
			m_blBackgroundResize = blBackgroundResize;
			m_blBackgroundKeepAspectRatio = blBackgroundKeepAspectRatio;
			if (strBackgroundPath.length() > 0) {
				try {
					File file = new File(strBackgroundPath);
					if (file.isFile()) {
						m_BackgroundImage = Drawable.createFromPath(strBackgroundPath);
						blInternalImage = true;
					}
				} catch (OutOfMemoryError e) {
					blInternalImage = false;
				} catch (Exception e) {
					blInternalImage = false;
				}
			}
		}
		if (blInternalImage == false) {
			m_BackgroundImage = null;
		}
	}


	/**
	 * Same rules as setBackground, for the image drawn over the keys.
	 */
	public void setOverlay(boolean blOverlayImage, boolean blOverlayResize, boolean blOverlayKeepAspectRatio, String strOverlayPath){
		boolean blInternalImage = false;
		if (blOverlayImage == true) {
			m_blOverlayResize = blOverlayResize;
			m_blOverlayKeepAspectRatio = blOverlayKeepAspectRatio;
			if (strOverlayPath.length() > 0) {
				try {
					File file = new File(strOverlayPath);
					if (file.isFile()){
						m_OverlayImage = Drawable.createFromPath(strOverlayPath);
						blInternalImage = true;
					}
				} catch (OutOfMemoryError e) {
					blInternalImage = false;
				} catch (Exception e) {
					blInternalImage = false;
				}
			}
		}
		if (blInternalImage == false) {
			m_OverlayImage = null;
		}
	}


	/**
	 * Unlike the background, an empty, missing or unreadable wallpaper path falls back to the
	 * built-in overlay drawable. Only a disabled wallpaper clears it.
	 */
	public void setWindowWallpaper(boolean blWindowWallpaperImage, boolean blWindowWallpaperResize, boolean blWindowWallpaperKeepAspectRatio, String strWindowWallpaperPath){
		if (blWindowWallpaperImage == true) {
			m_blWindowWallpaperResize = blWindowWallpaperResize;
			m_blWindowWallpaperKeepAspectRatio = blWindowWallpaperKeepAspectRatio;
			Resources resources = getContext().getResources();
			if (strWindowWallpaperPath.length() > 0) {
				try {
					File file = new File(strWindowWallpaperPath);
					if (file.isFile())
						m_WindowWallpaperImage = Drawable.createFromPath(strWindowWallpaperPath);
					else
						m_WindowWallpaperImage = resources.getDrawable(R.drawable.overlay);
				} catch (Exception e) {
					m_WindowWallpaperImage = resources.getDrawable(R.drawable.overlay);
				}
			} else
				m_WindowWallpaperImage = resources.getDrawable(R.drawable.overlay);
		} else {
			m_WindowWallpaperImage = null;
		}
	}


	/**
	 * Clears the long-press and auto-space flags. Key indices and queued messages are left
	 * untouched.
	 */
	public void clearKeyboard() {
		m_blLongPress = false;
		m_blLongPressSpecial = false;
		m_blAutoSpacePlus = false;
	}


	/**
	 * Returns null when no layout is set.
	 */
	public KeyboardLayout.SectionKey getKeyLayout(int nIndex) {
		KeyboardLayout layout = getCurrentLayout();
		return (layout != null) ? layout.getKey(nIndex) : null;
	}


	/**
	 * Only window slot 0 is in use.
	 */
	public KeyboardWindow getCurrentWindow() {
		return m_aKeyboardWindow[0];
	}


	public KeyboardLayout getCurrentLayout() {
		return m_aKeyboardWindow[0].layout;
	}


	/**
	 * Does nothing for the same layout. Otherwise it drops the base bitmap so DrawKeyboard
	 * rebuilds it at the new layout's size. It also clears the gesture, last-key and multi-pointer
	 * indices, which would point into the old key list.
	 */
	public void setKeyboard(KeyboardLayout layout) {
		if (m_aKeyboardWindow[0].layout == layout)
			return;
		m_aKeyboardWindow[0].layout = layout;

		if (m_BitmapBase != null) {
			m_BitmapBase.recycle();
		}
		m_BitmapBase = null;
		m_CanvasBase = null;
		m_nKeyIndexGesture = NOT_A_KEY;
		m_nKeyIndexLast = NOT_A_KEY;
		for (int n = 0; n < 10; n++) {
			m_anMultiKeyIndexDown[n] = -1;
		}
		requestLayout();

		invalidateAll();
	}


	/**
	 * Redraws only when the shift state actually changes. Returns the state the layout ends up in,
	 * which the layout may not set exactly as requested. Without a layout it returns false.
	 */
	public boolean setShifted(boolean blShifted) {
		boolean blInvalidate = false;
		boolean blReturn = false;
		KeyboardLayout layout = getCurrentLayout();
		if (layout != null) {
			if (blShifted != layout.isShifted()) {
				blInvalidate = true;
			}
			layout.setShifted(blShifted);
			if (blInvalidate) {
				invalidateAll();
			}
			blReturn = layout.isShifted();
		}
		return blReturn;
	}


	public boolean isShifted() {
		boolean blShift = false;
		KeyboardLayout layout = getCurrentLayout();
		if (layout != null) {
			blShift = layout.isShifted();
		}
		return blShift;
	}


	public void setAutoSpacePlus(boolean blAutoSpacePlus) {
		m_blAutoSpacePlus = blAutoSpacePlus;
		invalidateAll();
	}


	public boolean isDrawGesture() {
		return m_blDrawGesture;
	}


	/**
	 * Exceptions and out-of-memory errors, for example while creating bitmaps, are swallowed. The
	 * frame is simply skipped, and the next invalidate draws again.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		try {
			DrawKeyboard(canvas, m_aKeyboardWindow[0]);
		}
		catch (OutOfMemoryError e) {
		}
		catch (Exception e) {
		}
	}


	/**
	 * A cursor move ends the auto-space-plus state.
	 */
	public void onUpdateCursor() {
		m_blAutoSpacePlus = false;
		invalidateAll();
	}


	/**
	 * While hidden, the buffer bitmap is freed, voice input is turned off and the background
	 * preview task is stopped.
	 */
	public void onHidden() {
		if (m_PreviewKeyPopup.isShowing()) {
			m_PreviewKeyPopup.dismiss();
		}
		if (m_BitmapBuffer != null) {
			m_BitmapBuffer.recycle();
			m_BitmapBuffer = null;
			m_CanvasBuffer = null;
		}
		enableVoiceInput(false);
		stopPreviewWord();
	}


	/**
	 * Resets the single-key target so the next frame redraws every key.
	 */
	public void invalidateAll() {
		m_nKeyIndexRedraw = NOT_A_KEY;
		invalidate();
	}


	/**
	 * Requests the quick frame that only stretches the cached base bitmap into the window rect.
	 */
	public void invalidateResize() {
		m_blDrawResize = true;
		invalidate();
	}


	/**
	 * Only this key is repainted on the next frame, on top of a copy of the cached base bitmap.
	 */
	private void invalidateKeyIndex(int nKeyIndex) {
		m_nKeyIndexRedraw = nKeyIndex;
		invalidate();
	}


	/**
	 * Returns the position of the first ".." in the popup string. Each single character before it
	 * is one pad entry, so this also equals the pad position of the first multi-character entry.
	 * Example: "ab..xy,z" gives 2, and entries 2 and 3 ("xy" and "z") are drawn green.
	 */
	private int getPopupKeysSpecialIndex(KeyboardLayout.SectionKey key) {
		if (key.m_Popup != null) {
			int nTotal = key.m_Popup.length();
			for (int n = 0; n < nTotal; n++) {
				char ch = key.m_Popup.charAt(n);
				if (ch == '.'
						&& n < nTotal-1
						&& key.m_Popup.charAt(n+1) == '.') {
					return n;
				}
			}
		}
		return -1;
	}


	// Single characters come first; after "..", entries are comma-separated strings.
	private String getPopupKeysText(KeyboardLayout.SectionKey key, int nPopupKeysPos) {
		// Returns pad entry nPopupKeysPos, or "" past the end. Example with "ab..xy,z": 0 gives
		// "a" and 1 gives "b". At ".." both dots are skipped; entry 2 then collects "x" and "y"
		// and is returned as "xy" at the comma. Entry 3 returns "z" at the last character. A
		// trailing comma ends an entry without starting another.
		if (key.m_Popup != null) {
			String popup = "";
			boolean blPopupKeysSpecial = false;
			int nTotal = key.m_Popup.length();
			for (int n = 0; n < nTotal; n++) {
				char ch = key.m_Popup.charAt(n);
				if (blPopupKeysSpecial) {
					if (ch == ',') {
						if (nPopupKeysPos == 0) return popup;
						nPopupKeysPos--;
						popup = "";
					} else {
						popup += Character.toString(ch);
						if (n >= nTotal-1) {
							if (nPopupKeysPos == 0) return popup;
						}
					}
					continue;
				}
				if (ch == '.'
						&& n < nTotal-1
						&& key.m_Popup.charAt(n+1) == '.') {
					blPopupKeysSpecial = true;
					popup = "";
					// Skips the second dot. From here on, the string is read as comma-separated
					// entries, and only the commas and the end advance the position.
					n++;
				} else {
					popup = Character.toString(ch);
				}
				if (!blPopupKeysSpecial) {
					if (nPopupKeysPos == 0) return popup;
					nPopupKeysPos--;
				}
			}
		}
		return "";
	}


	/**
	 * Reads the current on/off state behind each fast-menu cell, so drawShortcuts can dim the
	 * cells that are off. Ids outside 0..16 count as off.
	 */
	private boolean isShortcutEnable(int nShortcutId) {
		boolean blShortcutEnable;
		switch (nShortcutId) {
		case 0:
			blShortcutEnable = m_TSwipe.isEnableSwipe();
			break;
		case 1:
			blShortcutEnable = m_TSwipe.isEnableAutoCaps();
			break;
		case 2:
			blShortcutEnable = m_TSwipe.isEnableAutoSpace();
			break;
		case 3:
			blShortcutEnable = m_TSwipe.isEnableBaseChar();
			break;
		case 4:
			blShortcutEnable = m_TSwipe.isEnableSuggestions();
			break;
		case 5:
			blShortcutEnable = m_TSwipe.isEnableAutoSelectSuggestion();
			break;
		case 6:
			blShortcutEnable = m_TSwipe.isEnableEnterForNewline();
			break;
		case 7:
			blShortcutEnable = m_TSwipe.isEnableFastWord();
			break;
		case 8:
			blShortcutEnable = m_TSwipe.isEnableEmotion();
			break;
		case 9:
			blShortcutEnable = m_TSwipe.isEnableMathSymbol();
			break;
		case 10:
			blShortcutEnable = m_TSwipe.isLandscapeFullscreen();
			break;
		case 11:
			blShortcutEnable = m_TSwipe.isPortraitFullscreen();
			break;
		case 12:
			blShortcutEnable = m_TSwipe.isLandscapeWindow();
			break;
		case 13:
			blShortcutEnable = m_TSwipe.isPortraitWindow();
			break;
		case 14:
			blShortcutEnable = m_TSwipe.isEnableNullAsText();
			break;
		case 15:
			blShortcutEnable = m_TSwipe.isEnableFixThai();
			break;
		case 16:
			blShortcutEnable = m_TSwipe.isEnableWebKey();
			break;
		default:
			blShortcutEnable = false;
			break;
		}
		return blShortcutEnable;
	}


	/**
	 * A key counts as pressed if it is the held key, the repeating key, or the key under any
	 * tracked pointer.
	 */
	private boolean isKeyIndexDown(int nKeyIndex) {
		if (m_nKeyIndexDown == nKeyIndex || m_nKeyIndexRepeat == nKeyIndex) return true;
		for (int n = 0; n < 10; n++) {
			if (m_anMultiKeyIndexDown[n] == nKeyIndex) return true;
		}
		return false;
	}

	
	/**
	 * Draws the keyboard, its window frame and its overlays onto the canvas.
	 */
	private void DrawKeyboard(Canvas canvas, KeyboardWindow keyboardWindow)
	{
		// Set when the base bitmap is recreated. The quick resize frame is then skipped in favour
		// of a full redraw that fills the new cache.
		boolean blNewBuffer = false;
		
		if (keyboardWindow == null) return;
		
		KeyboardLayout keyboardLayout = keyboardWindow.layout;
		
		// A change of layout size, from a window resize or a new layout, recreates the base cache
		// and forces every key to redraw.
		if ((m_BitmapBase == null) || (m_nBitmapBaseWidth != keyboardLayout.getWidth()) || (m_nBitmapBaseHeight != keyboardLayout.getHeight()))
		{
			m_nBitmapBaseWidth = keyboardLayout.getWidth();
			m_nBitmapBaseHeight = keyboardLayout.getHeight();
			
			if (m_BitmapBase != null) m_BitmapBase.recycle();
			// RGB_565 uses two bytes per pixel and stores no alpha channel.
			m_BitmapBase = Bitmap.createBitmap(m_nBitmapBaseWidth, m_nBitmapBaseHeight, Bitmap.Config.RGB_565);
			m_CanvasBase = new Canvas(m_BitmapBase);
			
			blNewBuffer = true;
			m_blRedrawKey = true;
		}
		// The buffer matches the view size from setMeasure.
		if (m_BitmapBuffer == null)
		{
			m_BitmapBuffer = Bitmap.createBitmap(m_nWidth, m_nHeight, Bitmap.Config.RGB_565);
			m_CanvasBuffer = new Canvas(m_BitmapBuffer);
		}
		Canvas canvasBase = m_CanvasBase;
		Paint paint = m_Paint;
		// The chosen typeface is applied to the shared paint and to both CanvasEx wrappers on
		// every frame, so a typeface change shows on the next draw.
		paint.setTypeface(TSwipe.Options.getTypeFace());
		
		m_CanvasEx.setCanvas(canvas);
		m_CanvasEx.setTypeface(TSwipe.Options.getTypeFace());
		m_CanvasExBuffer.setCanvas(m_CanvasBuffer);
		m_CanvasExBuffer.setTypeface(TSwipe.Options.getTypeFace());
		
		int nWindowDistance = (int)UIMetrics.getWidthPerMM(0.6f);
		
		// m_BgRect is the layout in its own coordinates, with origin 0,0. m_CanvasBgRect is the
		// same rect placed at the layout's position in the view.
		m_BgRect.set(0, 0, keyboardLayout.getWidth(), keyboardLayout.getHeight());
		m_CanvasBgRect.set(m_BgRect);
		m_CanvasBgRect.offset(keyboardLayout.getX(), keyboardLayout.getY());
		
		int nWindowBorderSize = nWindowDistance;
		int nGripWidth = (int)UIMetrics.getWidthPerMM(TSwipe.Options.WindowGripWidthMM);
		
		// The window rect is the layout grown by the border on all sides, plus the grip on one
		// side. Example: border 10, grip 60, layout at (100,50)-(500,250) with the grip on the
		// right gives (90,40)-(570,260).
		keyboardWindow.rect.set(m_CanvasBgRect);
		keyboardWindow.rect.left -= nWindowBorderSize;
		keyboardWindow.rect.top -= nWindowBorderSize;
		keyboardWindow.rect.bottom += nWindowBorderSize;
		keyboardWindow.rect.right += nWindowBorderSize;

		if (TSwipe.Options.WindowGripLeft) // Right ->  Left Side
		{
			keyboardWindow.rect.left -= nGripWidth;
		}
		else // Left -> Right Side
		{
			keyboardWindow.rect.right += nGripWidth;
		}
		if (m_TSwipe.isWindowMode())
		{
			// The window background is not drawn while the window is floating
			if(!m_TSwipe.isFloatingWindow())
			{
				// Fills the whole view behind the window with the gradient when the two colours
				// differ, or with a flat colour otherwise. The wallpaper image, if set, is drawn
				// over it.
				m_Rect.set(0, 0, m_nWidth, m_nHeight);
				if (TSwipe.Options.WindowBgColor1 != TSwipe.Options.WindowBgColor2)
				{
					TSwipe.Options.WindowBgGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
					TSwipe.Options.WindowBgGradient.setGradientRadius(m_CanvasBuffer.getWidth() * 2);
					TSwipe.Options.WindowBgGradient.setDither(true);
					TSwipe.Options.WindowBgGradient.setBounds(m_Rect);
					TSwipe.Options.WindowBgGradient.draw(canvas);
				}
				else
				{
					paint.setColor(TSwipe.Options.WindowBgColor1);
					canvas.drawRect(m_Rect, paint);
				}

				if (Native.isObject(m_WindowWallpaperImage))
				{
					m_CanvasEx.drawImgRatio(m_WindowWallpaperImage, m_Rect, m_blWindowWallpaperResize, m_blWindowWallpaperKeepAspectRatio);
				}
			}
			
			// The client area is the window rect shrunk by the border and by the grip on its side.
			// In the example above, it comes back to (100,50)-(500,250), exactly the layout.
			keyboardWindow.clientRect.set(keyboardWindow.rect);
			keyboardWindow.clientRect.left += nWindowBorderSize;
			keyboardWindow.clientRect.right -= nWindowBorderSize;
			keyboardWindow.clientRect.top += nWindowBorderSize;
			keyboardWindow.clientRect.bottom -= nWindowBorderSize;
			
			keyboardWindow.gripRect.set(keyboardWindow.rect);
			int lineX1;
			int lineX2;
			// lineX1 and lineX2 bound the grip's inner strip, used for the grip lines and the
			// label. The grip rect runs from the window's outer edge to that strip. Right-grip
			// example: 510 to 560.
			if (TSwipe.Options.WindowGripLeft) // Right ->  Left Side
			{
				keyboardWindow.clientRect.left += nGripWidth;
				lineX1 = keyboardWindow.rect.left + nWindowBorderSize;
				lineX2 = keyboardWindow.clientRect.left - nWindowBorderSize;
				keyboardWindow.gripRect.right = lineX2;
			}
			else // Left -> Right Side
			{
				keyboardWindow.clientRect.right -= nGripWidth;
				lineX1 = keyboardWindow.clientRect.right + nWindowBorderSize;
				lineX2 = keyboardWindow.rect.right - nWindowBorderSize;
				keyboardWindow.gripRect.left = lineX1;
			}
	
			// The move, resize and opacity buttons are squares stacked in the grip from the bottom
			// up. Each sits one button height plus two borders above the previous one.
			keyboardWindow.moveButtonRect.set(keyboardWindow.gripRect);
			if (TSwipe.Options.WindowGripLeft) // Right ->  Left Side
			{
				keyboardWindow.moveButtonRect.left += (nWindowBorderSize * 2);
				keyboardWindow.moveButtonRect.right -= nWindowBorderSize;
			}
			else // Left -> Right Side
			{
				keyboardWindow.moveButtonRect.left += (nWindowBorderSize);
				keyboardWindow.moveButtonRect.right -= (nWindowBorderSize * 2);
			}
			keyboardWindow.moveButtonRect.bottom -= (nWindowBorderSize * 2);
			// Setting the top to the bottom minus the width makes the move button square.
			keyboardWindow.moveButtonRect.top = keyboardWindow.moveButtonRect.bottom - keyboardWindow.moveButtonRect.width();
			
			keyboardWindow.resizeButtonRect.set(keyboardWindow.moveButtonRect);
			keyboardWindow.resizeButtonRect.offset(0, -(keyboardWindow.moveButtonRect.height() + (nWindowBorderSize * 2)));
	
			keyboardWindow.opacityButtonRect.set(keyboardWindow.resizeButtonRect);
			keyboardWindow.opacityButtonRect.offset(0, -(keyboardWindow.resizeButtonRect.height() + (nWindowBorderSize * 2)));
			
			// Border alpha is the opacity percentage scaled to 0..255 and placed in the top byte
			// above the colour's RGB. Example: 50% gives 127, so the top byte is 0x7F.
			paint.setColor((((255 * TSwipe.Options.WindowBorderOpacity / 100) << 24) | (TSwipe.Options.WindowBorderColor & 0x00FFFFFF)));
	
			// The frame is painted as four strips around the client rect: left (including a left
			// grip) at full height, then top and bottom, then right (including a right grip).
			m_Rect.set(keyboardWindow.rect);
			m_Rect.right = keyboardWindow.clientRect.left;
			canvas.drawRect(m_Rect, paint);
	
			m_Rect.set(keyboardWindow.rect);
			m_Rect.left = keyboardWindow.clientRect.left;
			m_Rect.bottom = keyboardWindow.clientRect.top;
			canvas.drawRect(m_Rect, paint);
	
			m_Rect.set(keyboardWindow.rect);
			m_Rect.left = keyboardWindow.clientRect.left;
			m_Rect.top = keyboardWindow.clientRect.bottom;
			canvas.drawRect(m_Rect, paint);
	
			m_Rect.set(keyboardWindow.clientRect);
			m_Rect.left = keyboardWindow.clientRect.right;
			m_Rect.right = keyboardWindow.rect.right;
			canvas.drawRect(m_Rect, paint);
	
			// Grip
			
			paint.setStrokeWidth((float)(nWindowBorderSize / 2));
			
			// Three grip lines spaced 1.2 mm apart (twice the 0.6 mm spacing), followed by a gap
			// before the rotated label.
			paint.setColor(TSwipe.Options.WindowGripLineColor);
			paint.setAlpha(0xFF);
			
			float fLineY = (float)(keyboardWindow.gripRect.top);
			fLineY += (float)(nWindowDistance * 2);
			canvas.drawLine(lineX1, fLineY, lineX2, fLineY, paint);
			fLineY += (float)(nWindowDistance * 2);
			canvas.drawLine(lineX1, fLineY, lineX2, fLineY, paint);
			fLineY += (float)(nWindowDistance * 2);
			canvas.drawLine(lineX1, fLineY, lineX2, fLineY, paint);
			fLineY += (float)(nWindowDistance * 4);
	
			// Text
			String szText = "TSWIPE-PRO";
	
			// The label text size is half the width of the inner grip strip, and the label is
			// centred across that strip.
			float fTextSize = ((float)((lineX2 - lineX1))) / 2;
			paint.setTextSize((int)fTextSize);
			paint.getTextBounds(szText, 0, szText.length(), m_TextRect);
			float fPos = (float)lineX1 + (((lineX2 - lineX1) - m_TextRect.height()) / (float)2);
	
			m_Path.reset();
			// The label is drawn along a vertical path: upward for a left grip, downward for a
			// right grip.
			if (TSwipe.Options.WindowGripLeft) // Right ->  Left Side
			{
				m_Path.moveTo(fPos + m_TextRect.height(), fLineY + m_TextRect.width());
				m_Path.lineTo(fPos + m_TextRect.height(), fLineY);
			}
			else // Left -> Right Side
			{
				m_Path.moveTo(fPos, fLineY);
				m_Path.lineTo(fPos, fLineY + m_TextRect.width());
			}
			canvas.drawTextOnPath(szText, m_Path, 0, 0, paint);

			// Only the opacity icon is drawn inside the window-mode branch. The resize and move
			// icons are drawn below in both modes, into rects that are empty outside window mode.
			m_CanvasEx.drawImgRatio(TSwipe.Theme.WindowIconOpacity, keyboardWindow.opacityButtonRect, true, true);
		}
		else
		{
			keyboardWindow.clientRect.setEmpty();
			keyboardWindow.gripRect.setEmpty();
			keyboardWindow.resizeButtonRect.setEmpty();
			keyboardWindow.moveButtonRect.setEmpty();
		}
		if (m_TSwipe.isKeyboardWindowResizable())
		{
			m_CanvasEx.drawImgRatio(TSwipe.Theme.WindowIconResizable, keyboardWindow.resizeButtonRect, true, true);
		}
		else
		{
			m_CanvasEx.drawImgRatio(TSwipe.Theme.WindowIconUnresizable, keyboardWindow.resizeButtonRect, true, true);
		}
		switch(m_TSwipe.getKeyboardWindowMove())
		{
		case 0: // XY
			m_CanvasEx.drawImgRatio(TSwipe.Theme.WindowIconMoveXY, keyboardWindow.moveButtonRect, true, true);
			break;
		case 1: // X
			m_CanvasEx.drawImgRatio(TSwipe.Theme.WindowIconMoveX, keyboardWindow.moveButtonRect, true, true);
			break;
		case 2: // Y
			m_CanvasEx.drawImgRatio(TSwipe.Theme.WindowIconMoveY, keyboardWindow.moveButtonRect, true, true);
			break;
		}
		
		// Resize frame: while the window is resized, the cached base bitmap is scaled into the new
		// rect instead of redrawing the keys. It is skipped when the cache was just recreated,
		// because that cache is still blank.
		if (m_blDrawResize && ! blNewBuffer)
		{
			m_Rect.set(keyboardWindow.rect);
			m_Rect.offset(keyboardLayout.getX(), keyboardLayout.getY());
			m_Rect.right -= (nWindowBorderSize + nGripWidth);
			m_Rect.bottom -= nWindowBorderSize;
			
			// Keyboard opacity applies only in window mode. Example: 60% gives alpha 255*60/100 =
			// 153.
			if ((TSwipe.Options.WindowKeyboardOpacity < 100) && m_TSwipe.isWindowMode())
			{
				paint.setAlpha(255 * TSwipe.Options.WindowKeyboardOpacity / 100);
				canvas.drawBitmap(m_BitmapBase, m_BgRect, m_Rect, paint);
			}
			else
			{
				canvas.drawBitmap(m_BitmapBase, m_BgRect, m_Rect, null);
			}
			
			m_blDrawResize = false;
		}
		else
		{
			m_blDrawResize = false;
			
			// The voice and handwriting screens replace the keys. They are drawn straight into the
			// base bitmap and copied to the screen, bypassing the buffer.
			if (m_blVoiceInputOn)
			{
				drawVoiceInput(canvasBase, paint, m_BgRect);
				canvas.drawBitmap(m_BitmapBase, m_BgRect, m_CanvasBgRect, null);
			}
			else if (m_blHandWritingOn && ! m_blDrawGesture)
			{
				drawHandWriting(canvasBase, paint, m_BgRect);
				canvas.drawBitmap(m_BitmapBase, m_BgRect, m_CanvasBgRect, null);
			}
			else if ((! m_blHandWritingOn) && ((! m_blDrawGesture) || m_blRedrawKey))
			{
				// Full key-redraw path, taken when no swipe line is shown or a redraw is forced.
				// m_blRedrawKey also cancels any single-key target.
				if (m_blRedrawKey)
				{
					m_nKeyIndexRedraw = NOT_A_KEY;
				}
				int x, y, xEnd, yEnd;
	
				Drawable drawable = TSwipe.Theme.KeyBgNormal;
	
				paint.setAlpha(255);
	
				paint.setColor(0xFF000000);
	
				// Clears the buffer to transparent before the background is painted.
				m_CanvasBuffer.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
				
				// Draw Background
				
				int nBgColor1, nBgColor2, nBgColor;
				int nLangTextColor1, nLangTextColor2, nLangShadowColor;
				int nAltCharColor, nAltCharShadowColor;
				int nBaseCharColor1, nBaseCharColor2, nBaseCharShadowColor;
				int nSpecialAltCharColor, nSpecialAltCharShadowColor;
				int nSpecialBaseCharColor1, nSpecialBaseCharColor2, nSpecialBaseCharShadowColor;
				boolean blLangShadow, blAltCharShadow, blBaseCharShadow;
				boolean blSpecialAltCharShadow, blSpecialBaseCharShadow;
				GradientDrawable bgGradientDrawable;
				
				// Custom colours from the options replace the theme's whole colour set, never part
				// of it.
				if (TSwipe.Options.CustomColor)
				{
					nBgColor1 = TSwipe.Options.BgColor1;
					nBgColor2 = TSwipe.Options.BgColor2;
					nLangTextColor1 = TSwipe.Options.LangTextColor1;
					nLangTextColor2 = TSwipe.Options.LangTextColor2;
					blLangShadow = TSwipe.Options.LangShadow;
					nLangShadowColor = TSwipe.Options.LangShadowColor;
					
					nAltCharColor = TSwipe.Options.AltCharColor;
					blAltCharShadow = TSwipe.Options.AltCharShadow;
					nAltCharShadowColor = TSwipe.Options.AltCharShadowColor;
					nBaseCharColor1 = TSwipe.Options.BaseCharColor1;
					nBaseCharColor2 = TSwipe.Options.BaseCharColor2;
					blBaseCharShadow = TSwipe.Options.BaseCharShadow;
					nBaseCharShadowColor = TSwipe.Options.BaseCharShadowColor;
	
					nSpecialAltCharColor = TSwipe.Options.SpecialAltCharColor;
					blSpecialAltCharShadow = TSwipe.Options.SpecialAltCharShadow;
					nSpecialAltCharShadowColor = TSwipe.Options.SpecialAltCharShadowColor;
					nSpecialBaseCharColor1 = TSwipe.Options.SpecialBaseCharColor1;
					nSpecialBaseCharColor2 = TSwipe.Options.SpecialBaseCharColor2;
					blSpecialBaseCharShadow = TSwipe.Options.SpecialBaseCharShadow;
					nSpecialBaseCharShadowColor = TSwipe.Options.SpecialBaseCharShadowColor;
					
					nBgColor = nBgColor1;
					bgGradientDrawable = TSwipe.Options.BgGradient;
				}
				else
				{
					nBgColor1 = TSwipe.Theme.BgColor1;
					nBgColor2 = TSwipe.Theme.BgColor2;
					nLangTextColor1 = TSwipe.Theme.LangTextColor1;
					nLangTextColor2 = TSwipe.Theme.LangTextColor2;
					blLangShadow = TSwipe.Theme.LangShadow;
					nLangShadowColor = TSwipe.Theme.LangShadowColor;
					
					nAltCharColor = TSwipe.Theme.AltCharColor;
					blAltCharShadow = TSwipe.Theme.AltCharShadow;
					nAltCharShadowColor = TSwipe.Theme.AltCharShadowColor;
					nBaseCharColor1 = TSwipe.Theme.BaseCharColor1;
					nBaseCharColor2 = TSwipe.Theme.BaseCharColor2;
					blBaseCharShadow = TSwipe.Theme.BaseCharShadow;
					nBaseCharShadowColor = TSwipe.Theme.BaseCharShadowColor;
										
					nSpecialAltCharColor = TSwipe.Theme.SpecialAltCharColor;
					blSpecialAltCharShadow = TSwipe.Theme.SpecialAltCharShadow;
					nSpecialAltCharShadowColor = TSwipe.Theme.SpecialAltCharShadowColor;
					nSpecialBaseCharColor1 = TSwipe.Theme.SpecialBaseCharColor1;
					nSpecialBaseCharColor2 = TSwipe.Theme.SpecialBaseCharColor2;
					blSpecialBaseCharShadow = TSwipe.Theme.SpecialBaseCharShadow;
					nSpecialBaseCharShadowColor = TSwipe.Theme.SpecialBaseCharShadowColor;
	
					nBgColor = TSwipe.Theme.BgColor;
					bgGradientDrawable = TSwipe.Theme.BgGradient;
				}
				
				// Background priority: the registered user image, then the theme bitmap, then a
				// gradient when enabled and the colours differ, and finally a flat colour.
				if (m_TSwipe.isRegistered() && Native.isObject(m_BackgroundImage))
				{
					m_CanvasExBuffer.drawImgRatio(m_BackgroundImage, m_BgRect, m_blBackgroundResize, m_blBackgroundKeepAspectRatio);
				}
				else if (TSwipe.Theme.KeyboardBg != null)
				{
					TSwipe.Theme.KeyboardBg.setBounds(m_BgRect);
					TSwipe.Theme.KeyboardBg.draw(m_CanvasBuffer);
				}
				else if (TSwipe.Options.DrawGradientBackground && (nBgColor1 != nBgColor2))
				{
					bgGradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
					bgGradientDrawable.setGradientRadius(m_CanvasBuffer.getWidth() * 2);
					bgGradientDrawable.setDither(true);
					bgGradientDrawable.setBounds(m_BgRect);
					bgGradientDrawable.draw(m_CanvasBuffer);
				}
				else
				{
					paint.setColor(nBgColor);
					m_CanvasBuffer.drawRect(m_BgRect, paint);
				}

				paint.setTextAlign(Paint.Align.LEFT);
				
				int nKeyCount = keyboardLayout.getKeyCount();
				
				// Single-key redraw: the buffer is overwritten with the cached base image, so only
				// the target key is repainted on top of it.
				if (m_nKeyIndexRedraw != NOT_A_KEY)
				{
					m_CanvasBuffer.drawBitmap(m_BitmapBase, 0, 0, null);
				}
				
				boolean blDrawButtonOnKeyPress = TSwipe.Options.DrawButtonOnKeyPress;
				boolean blDrawKeyOn;
				
				for (int i = 0; i < nKeyCount; i++)
				{
					// When a redraw target is set, every other key is skipped.
					if ((m_nKeyIndexRedraw != NOT_A_KEY) && (m_nKeyIndexRedraw != i)) continue;
					
					KeyboardLayout.SectionKey key = keyboardLayout.getKey(i);
					
					// Cleared before the key is examined; the font-fit and label passes below read
					// m_Background to decide padding.
					key.m_Background = null;
					
					if (key.m_nWidth == 0) continue;
					
					// A blank theme draws only the key with base code -100.
					if(TSwipe.Theme.Blank && key.m_nBaseCode != -100)
						continue;
					
					// Held keys get the pressed look only when DrawButtonOnKeyPress is on and no
					// swipe is in progress. Keys -111 and -135 also stay lit while the layout is
					// shifted or a selection is active.
					if (! m_blGesture && isKeyIndexDown(i))
					{
						blDrawKeyOn = blDrawButtonOnKeyPress;
					}
					else if (((key.m_nBaseCode == -111) && keyboardLayout.isShifted()) || ((key.m_nBaseCode == -135) && m_TSwipe.isSelected()))
					{
						blDrawKeyOn = true;
					}
					else
					{
						blDrawKeyOn = false;
					}
					
					// Pressed and idle backgrounds by key type. The dark and darker types share
					// one pressed look, except keys -111 and -135, which use the fixed variant.
					if (blDrawKeyOn)
					{
						switch (key.m_nBackgroundType)
						{
							case KeyboardLayout.KEY_BACKGROUND_TYPE_NORMAL:
							case KeyboardLayout.KEY_BACKGROUND_TYPE_DIGIT:
								drawable = TSwipe.Theme.KeyBgNormalDown;
								break;
							case KeyboardLayout.KEY_BACKGROUND_TYPE_DARK:
							case KeyboardLayout.KEY_BACKGROUND_TYPE_DARKER:
								if ((key.m_nBaseCode == -111) || (key.m_nBaseCode == -135))
								{
									drawable = TSwipe.Theme.KeyBgDarkFixDown;
								}
								else
								{
									drawable = TSwipe.Theme.KeyBgDarkDown;
								}
								break;
							case KeyboardLayout.KEY_BACKGROUND_TYPE_TSWIPE:
								drawable = TSwipe.Theme.KeyBgTSwipe;
								break;
							case KeyboardLayout.KEY_BACKGROUND_TYPE_ACTION:
								drawable = TSwipe.Theme.KeyBgActionDown;
								break;
							default:
								drawable = null;
								break;
						}
					}
					else
					{
						switch (key.m_nBackgroundType)
						{
							case KeyboardLayout.KEY_BACKGROUND_TYPE_NORMAL:
								drawable = TSwipe.Theme.KeyBgNormal;
								break;
							case KeyboardLayout.KEY_BACKGROUND_TYPE_DIGIT:
								drawable = TSwipe.Theme.KeyBgDigit;
								break;
							case KeyboardLayout.KEY_BACKGROUND_TYPE_DARK:
								drawable = TSwipe.Theme.KeyBgDark;
								break;
							case KeyboardLayout.KEY_BACKGROUND_TYPE_DARKER:
								drawable = TSwipe.Theme.KeyBgDarker;
								break;
							case KeyboardLayout.KEY_BACKGROUND_TYPE_TSWIPE:
								drawable = TSwipe.Theme.KeyBgTSwipe;
								break;
							case KeyboardLayout.KEY_BACKGROUND_TYPE_ACTION:
								drawable = TSwipe.Theme.KeyBgAction;
								break;
							default:
								drawable = null;
								break;
						}
					}
					
					key.m_Background = drawable;
					
					// With auto-space active and TurnOffAutoSpace on, a space key showing the
					// auto-space strip is drawn in two parts: the strip on its left and the normal
					// or pressed space face for the rest.
					if (key.m_nBaseCode == KeyEvent.KEYCODE_SPACE) // Space
					{
						if (m_TSwipe.getUseAutoSpace())
						{
							if (TSwipe.Options.TurnOffAutoSpace)
							{
								if (key.m_isAutoSpaceShown)
								{
									// The strip is half the key width, capped at one layout key
									// width. Example: a 400 px space bar with 90 px keys gives 90.
									m_nKeyAutoSpaceWidth = key.m_nWidth / 2;
									
									if (m_nKeyAutoSpaceWidth > keyboardLayout.getKeyWidth())
									{
										m_nKeyAutoSpaceWidth = keyboardLayout.getKeyWidth();
									}
									TSwipe.Theme.KeyBgDarkFixDown.setBounds(0, 0, m_nKeyAutoSpaceWidth, key.m_nHeight);
									TSwipe.Theme.KeyBgNormalDown.setBounds(0, 0, key.m_nWidth - m_nKeyAutoSpaceWidth, key.m_nHeight);
									TSwipe.Theme.KeyBgSpace.setBounds(0, 0, key.m_nWidth - m_nKeyAutoSpaceWidth, key.m_nHeight);
									
									// Draws at the key's origin, shifts by the strip width for the
									// second part, and undoes both shifts before continue, so the
									// canvas is back at the origin for the next key.
									m_CanvasBuffer.translate(key.m_x, key.m_y);
									
									TSwipe.Theme.KeyBgDarkFixDown.draw(m_CanvasBuffer);
									
									m_CanvasBuffer.translate(m_nKeyAutoSpaceWidth, 0);
									
									if (! m_blGesture && ((m_nKeyIndexDown == i) || (m_nKeyIndexRepeat == i)))
									{
										TSwipe.Theme.KeyBgNormalDown.draw(m_CanvasBuffer);
									}
									else
									{
										TSwipe.Theme.KeyBgSpace.draw(m_CanvasBuffer);
									}
									m_CanvasBuffer.translate(-m_nKeyAutoSpaceWidth, 0);
									
									m_CanvasBuffer.translate(-key.m_x, -key.m_y);
									
									continue;
								}
							}
						}
					}
					
					// Backgrounds are sized in key coordinates and drawn after translating the
					// canvas to the key.
					drawable.setBounds(0, 0, key.m_nWidth, key.m_nHeight);
					m_CanvasBuffer.translate(key.m_x, key.m_y);
					drawable.draw(m_CanvasBuffer);
					m_CanvasBuffer.translate(-key.m_x, -key.m_y);
				}
				
				// The overlay is drawn only on full redraws. Single-key repaints keep the overlay
				// already in the cached image.
				if ((m_nKeyIndexRedraw == -1) && m_TSwipe.isRegistered() && Native.isObject(m_OverlayImage))
				{
					m_CanvasExBuffer.drawImgRatio(m_OverlayImage, m_BgRect, m_blOverlayResize, m_blOverlayKeepAspectRatio);
				}
				
				int nOptionBaseFontSize, nOptionAltFontSize;
				int nFontSize;
				
				// Base and alternate font percentages depend on the layout's language group: value
				// 2, value 3, or any other value.
				switch (keyboardLayout.getLayoutLanguage())
				{
					case 2: // Thai
						nOptionBaseFontSize = TSwipe.Options.TH_BaseFontSize;
						nOptionAltFontSize = TSwipe.Options.TH_AltFontSize;
						break;
					case 3: // Japanese/Korean/Chinese
						nOptionBaseFontSize = TSwipe.Options.JA_KO_ZH_BaseFontSize;
						nOptionAltFontSize = TSwipe.Options.JA_KO_ZH_AltFontSize;
						break;
					default: // Latin
						nOptionBaseFontSize = TSwipe.Options.LatinBaseFontSize;
						nOptionAltFontSize = TSwipe.Options.LatinAltFontSize;
						break;
				}
				// Starting sizes are a percentage of the row height minus 1 mm. Example: row 100
				// px, 1 mm = 16 px, 50% base gives (100-16)*50/100 = 42 px.
				int nAltCharOffset = UIMetrics.WidthPer1MM;
				int nBaseFontSize = ((keyboardLayout.getRowHeight() - nAltCharOffset) * nOptionBaseFontSize / 100);
				int nAltFontSize = ((keyboardLayout.getRowHeight() - nAltCharOffset) * nOptionAltFontSize / 100);
					
				m_CanvasExBuffer.setFontAlign(TSwipe.Options.FontAlign);

				// Check Font Size
				
				for (int i = 0; i < nKeyCount; i++)
				{
					// Fit pass: shrinks the shared base and alternate sizes to the largest that
					// fits every key's text, so all keys use one size. The available width also
					// deducts the padding and another 1 mm.
					KeyboardLayout.SectionKey key = keyboardLayout.getKey(i);
				
					if (key.m_Background != null)
					{
						key.m_Background.setBounds(0, 0, key.m_nWidth, key.m_nHeight);
						key.m_Background.getPadding(m_Padding);
						
						x = m_Padding.left;
						y = m_Padding.top;
						
						xEnd = m_Padding.right;
						yEnd = m_Padding.bottom;
						
						if (TSwipe.Theme.UseThemePadding)
						{
							x = TSwipe.Theme.PaddingLeft;
							xEnd = TSwipe.Theme.PaddingRight;
						}
					}
					else
					{
						x = 0;
						y = 0;
						
						xEnd = 0;
						yEnd = 0;
					}
					x += TSwipe.Theme.KeyPadding;
					y += TSwipe.Theme.KeyPadding;
					xEnd += TSwipe.Theme.KeyPadding;
					yEnd += TSwipe.Theme.KeyPadding;
					
					int nWidth = key.m_nWidth - (x + xEnd) - UIMetrics.WidthPer1MM;
					
					String szBase = key.getBase();
					String szAlt = key.getAlt();
					
					// Text is measured in the same case it will be drawn in.
					if (keyboardLayout.isShifted())
					{
						if (Native.ucIsLatinAlphabet(key.m_nBaseChar) || (! keyboardLayout.isShiftedSwap()))
						{
							szBase = Native.ucToInvertCaseWord(szBase);
							szAlt = Native.ucToInvertCaseWord(szAlt);
						}
					}
					
					// Only text keys take part in fitting: code -150, or code 0 with a character.
					// Icon and command keys do not shrink the shared size.
					if (key.m_nAltCode == -150 || (key.m_nAltCode == 0 && key.m_nAltChar != 0))
					{
						m_CanvasExBuffer.setFontSize(nAltFontSize);
						nFontSize = m_CanvasExBuffer.adjustFontSizeByWidth(szAlt, nWidth);
						if (nFontSize < nAltFontSize)
						{
							nAltFontSize = nFontSize;
						}
					}
					if (key.m_nBaseCode == -150 || (key.m_nBaseCode == 0 && key.m_nBaseChar != 0))
					{
						m_CanvasExBuffer.setFontSize(nBaseFontSize);
						nFontSize = m_CanvasExBuffer.adjustFontSizeByWidth(szBase, nWidth);
						if (nFontSize < nBaseFontSize)
						{
							nBaseFontSize = nFontSize;
						}
					}
				}
				// Stored for the key preview popup.
				m_nPreviewAltFontSize = nAltFontSize;
				m_nPreviewBaseFontSize = nBaseFontSize;

				// Drawing pass for labels, icons and loop tints.
				for (int i = 0; i < nKeyCount; i++)
				{
					if ((m_nKeyIndexRedraw != NOT_A_KEY) && (m_nKeyIndexRedraw != i)) continue;
					
					KeyboardLayout.SectionKey key = keyboardLayout.getKey(i);
					
					if (key.m_nWidth == 0) continue;
					
					if (key.m_Background != null)
					{
						key.m_Background.setBounds(0, 0, key.m_nWidth, key.m_nHeight);
						
						key.m_Background.getPadding(m_Padding);
						
						x = m_Padding.left;
						y = m_Padding.top;
						
						xEnd = m_Padding.right;
						yEnd = m_Padding.bottom;

						if (TSwipe.Theme.UseThemePadding)
						{
							x = TSwipe.Theme.PaddingLeft;
							xEnd = TSwipe.Theme.PaddingRight;
						}
					}
					else
					{
						x = 0;
						y = 0;
						
						xEnd = 0;
						yEnd = 0;
					}
					x += TSwipe.Theme.KeyPadding;
					y += TSwipe.Theme.KeyPadding;
					xEnd += TSwipe.Theme.KeyPadding;
					yEnd += TSwipe.Theme.KeyPadding;
					
					
					// Inner key box after padding. Its height limits the font of the selection and
					// navigation keys.
					int nKeyHeight = key.m_nHeight - (y + yEnd); 
					int nWidth = key.m_nWidth - (x + xEnd); 

					String szBase = key.getBase();
					String szAlt = key.getAlt();
					Drawable drawableBaseIcon = key.m_BaseIcon;
					Drawable drawableAltIcon = key.m_AltIcon;
					int nBaseCode = key.m_nBaseCode;
					int nAltCode = key.m_nAltCode;
					char chBaseChar = key.m_nBaseChar;
					char chAltChar = key.m_nAltChar;
					boolean blBaseCommand = key.m_isBaseCommand;
					boolean blAltCommand = key.m_isAltCommand;
					// Command keys get live labels: -109 shows the language symbol, and -108 shows
					// the short name of the current or next language in upper case.
					if (blBaseCommand)
					{
						switch (nBaseCode)
						{
							case -109:
								szBase = Global.getLanguageSymbol(m_TSwipe.getKeyboardLanguage());
								break;
							case -108:
								if (TSwipe.Options.ShowNextLanguage)
								{
									szBase = Global.getLanguageShortName(m_TSwipe.getKeyboardNextLanguage());
								}
								else
								{
									szBase = Global.getLanguageShortName(m_TSwipe.getKeyboardLanguage());
								}
								szBase = Native.ucToUpperCaseWord(szBase);
								break;
						}
					}
					else if (keyboardLayout.isShifted())
					{
						if (Native.ucIsLatinAlphabet(chBaseChar) || (! keyboardLayout.isShiftedSwap()))
						{
							if (nBaseCode != KeyEvent.KEYCODE_ENTER) // Enter
							{
								szBase = Native.ucToInvertCaseWord(szBase);
								szAlt = Native.ucToInvertCaseWord(szAlt);
							}
						}
						else
						{
							// On a swap layout with a non-Latin base, shift makes the alternate
							// the main label. Base and alternate text, icons and codes are
							// swapped, but only for keys that have both characters.
							if ((chBaseChar != 0) && (chAltChar != 0))
							{
								String szTemp;
								
								szTemp = szBase;
								szBase = szAlt;
								szAlt = szTemp;
								
								Drawable drawableTemp;
								
								drawableTemp = drawableBaseIcon;
								drawableBaseIcon = drawableAltIcon;
								drawableAltIcon = drawableTemp;
								
								int nTemp;
								
								nTemp = nBaseCode;
								nBaseCode = nAltCode;
								nAltCode = nTemp;
								
								chBaseChar = chAltChar;
							}
						}
					}
					// LatinNoAltChar hides the alternate label on Latin letter keys.
					if (TSwipe.Options.LatinNoAltChar && Native.ucIsLatinAlphabet(chBaseChar))
					{
						szAlt = "";
					}

					// Same strip width as in the background pass, recomputed for each key.
					int nKeyAutoSpaceWidth = key.m_nWidth / 2;
					if (nKeyAutoSpaceWidth > keyboardLayout.getKeyWidth())
					{
						nKeyAutoSpaceWidth = keyboardLayout.getKeyWidth();
					}
					
					// While the menu is active, the menu key is replaced by the whole menu panel.
					if ((m_nMenuState > 0) && (nBaseCode == -100))
					{
						drawTSwipeMenu(m_CanvasBuffer, paint, keyboardLayout, key);
						continue;
					}
					else if (nBaseCode == -111) // Shift
					{
						Drawable drawableSym;
						
						if (m_TSwipe.isCapsMode())
						{
							drawableSym = TSwipe.Theme.KeySymCaps;
						}
						else
						{
							drawableSym = TSwipe.Theme.KeySymShift;
						}
						// The filter is cleared first because the shared drawable keeps its filter
						// between frames. With auto-caps on, it is tinted with the language text
						// colour.
						drawableSym.clearColorFilter();
						if (m_TSwipe.isEnableAutoCaps())
							drawableSym.setColorFilter(nLangTextColor1, PorterDuff.Mode.MULTIPLY);
						
						int nKeyX = key.m_x + x;
						int nKeyEndX = key.m_x + key.m_nWidth - xEnd;
						int nKeyY = key.m_y + y;
						int nKeyEndY = key.m_y + key.m_nHeight - yEnd;
						m_KeyRect.set(nKeyX, nKeyY, nKeyEndX, nKeyEndY);
						// The shift symbol is fitted into the padded key box, keeping its ratio.
						m_CanvasExBuffer.drawImgRatio(drawableSym, m_KeyRect, true, true, 1, 1);
					}
					else if ((nBaseCode == -134) || (nBaseCode == -135) || (nBaseCode == KeyEvent.KEYCODE_PAGE_UP) || (nBaseCode == KeyEvent.KEYCODE_PAGE_DOWN) || (nBaseCode == KeyEvent.KEYCODE_MOVE_HOME) || (nBaseCode == KeyEvent.KEYCODE_MOVE_END))
					{
						// Selection and navigation keys
						int nBorderSize = UIMetrics.WidthPerHalfMM;
						
						int nKeyX = key.m_x + x;
						int nKeyEndX = key.m_x + key.m_nWidth - xEnd;
						int nKeyY = key.m_y + y;
						int nKeyEndY = key.m_y + key.m_nHeight - yEnd;
						m_KeyRect.set(nKeyX, nKeyY, nKeyEndX, nKeyEndY);
						
						// The two-line labels of the selection and navigation keys use at most
						// half the key height. The size is then fitted so "Select" fits the
						// narrowest such key, less padding and border.
						if ((nBaseFontSize * 2) > nKeyHeight)
						{
							nFontSize = nKeyHeight / 2;
						}
						else
						{
							nFontSize = nBaseFontSize;
						}
						m_CanvasExBuffer.setFontSize(nFontSize);
						
						m_CanvasExBuffer.adjustFontSizeByWidth("Select", keyboardLayout.getMinNavKeyWidth() - (x + xEnd) - nBorderSize * 2);

						m_CanvasExBuffer.setDraw12(TSwipe.Theme.SpecialBaseCharDraw12);
						m_CanvasExBuffer.setColor1(nSpecialBaseCharColor1);
						m_CanvasExBuffer.setColor2(nSpecialBaseCharColor2);
						if (blSpecialBaseCharShadow)
						{
							m_CanvasExBuffer.setShadowColor(nSpecialBaseCharShadowColor);
						}
						else
						{
							m_CanvasExBuffer.setShadowColor(0x00000000);
						}
						switch (nBaseCode)
						{
							case -135:
								szBase = "Select\nText";
								break;
							case -134:
								szBase = "Select\nAll";
								break;
							case KeyEvent.KEYCODE_PAGE_UP:
								szBase = "Page\nUp";
								break;
							case KeyEvent.KEYCODE_PAGE_DOWN:
								szBase = "Page\nDown";
								break;
							case KeyEvent.KEYCODE_MOVE_HOME:
								szBase = "Home";
								break;
							case KeyEvent.KEYCODE_MOVE_END:
								szBase = "End";
								break;
							default:
								break;
						}
						m_CanvasExBuffer.drawText(szBase, m_KeyRect, false, 1, 1);
					}
					else if (nBaseCode == KeyEvent.KEYCODE_SPACE) // Space
					{
						int nKeyX;
						int nKeyEndX;
						int nKeyY;
						int nKeyEndY;
						
						// Space key with the auto-space strip: draws "A", or "A+" in the plus
						// state, inside the strip and the space icon in the remainder. The font is
						// fitted to "A+" so its size does not change when the plus appears.
						if (TSwipe.Options.TurnOffAutoSpace && key.m_isAutoSpaceShown && m_TSwipe.getUseAutoSpace())
						{
							m_CanvasExBuffer.setFontAlign(TSwipe.Options.FontAlign);

							int nBorderSize = UIMetrics.WidthPerHalfMM;
							
							nKeyX = key.m_x + x + nBorderSize;
							nKeyEndX = key.m_x + nKeyAutoSpaceWidth - xEnd - nBorderSize;
							nKeyY = key.m_y + y;
							nKeyEndY = key.m_y + key.m_nHeight - yEnd;
							m_KeyRect.set(nKeyX, nKeyY, nKeyEndX, nKeyEndY);
							szBase = "A";
							
							if (m_blAutoSpacePlus)
							{
								szBase += "+";
							}
							
							m_CanvasExBuffer.setFontSize(nBaseFontSize);
							m_CanvasExBuffer.adjustFontSizeByWidth("A+", m_KeyRect.width());
							
							m_CanvasExBuffer.setDraw12(TSwipe.Theme.SpecialBaseCharDraw12);
							m_CanvasExBuffer.setColor1(nSpecialBaseCharColor1);
							m_CanvasExBuffer.setColor2(nSpecialBaseCharColor2);
							
							if (blSpecialBaseCharShadow)
							{
								m_CanvasExBuffer.setShadowColor(nSpecialBaseCharShadowColor);
							}
							else
							{
								m_CanvasExBuffer.setShadowColor(0x00000000);
							}
							
							m_CanvasExBuffer.drawText(szBase, m_KeyRect, false, 1, 1);
							
							// The remainder of the space key starts after the strip.
							nKeyX = key.m_x + nKeyAutoSpaceWidth + x;
							nKeyEndX = key.m_x + key.m_nWidth - xEnd;
						}
						else
						{
							nKeyX = key.m_x + x;
							nKeyEndX = key.m_x + key.m_nWidth - xEnd;
						}
						nKeyY = key.m_y + y;
						nKeyEndY = key.m_y + key.m_nHeight - yEnd;
						
						m_KeyRect.set(nKeyX, nKeyY, nKeyEndX, nKeyEndY);
						
						m_CanvasExBuffer.drawImgRatio(drawableBaseIcon, m_KeyRect, true, true, 1, 1);
					}
					else
					{
						m_CanvasExBuffer.setFontAlign(TSwipe.Options.FontAlign);

						int nFontSizeBase, nFontSizeAlt;
					
						// Keys with two commands or two icons split the key evenly at 50% of its
						// height for each. Other keys use the option percentages.
						if ((blBaseCommand && blAltCommand) || (drawableBaseIcon != null && drawableAltIcon != null))
						{
							nFontSizeBase = (key.m_nHeight * 50 / 100);
							nFontSizeAlt = nFontSizeBase;
						}
						else
						{
							nFontSizeBase = (key.m_nHeight * nOptionBaseFontSize / 100);
							nFontSizeAlt = (key.m_nHeight * nOptionAltFontSize / 100);
						}
						// Key -108 with alternate -110 or -127 uses 60% of the height for the base
						// label and the remaining 40% for the alternate.
						if (nBaseCode == -108)
						{
							if ((nAltCode == -110) || (nAltCode == -127))
							{
								nFontSizeBase = key.m_nHeight * 60 / 100;
								nFontSizeAlt = key.m_nHeight - nFontSizeBase;
							}
						}
						
						int nBorderSize = UIMetrics.WidthPerHalfMM;
						
						int nKeyX = key.m_x + x + nBorderSize;
						int nKeyEndX = key.m_x + key.m_nWidth - xEnd - nBorderSize;
						int nKeyY = key.m_y + y;
						int nKeyEndY;
						
						boolean blAlignDescent;
						int nHorizontalAlign;
						int nVerticalAlign;
						
						// The alternate label takes a band at the top of the key, as tall as the
						// alternate font, clamped to the box.
						if ((szAlt.length() > 0) || (drawableAltIcon != null))
						{
							nKeyEndY = key.m_y + nFontSizeAlt;
							m_KeyRect.set(nKeyX, nKeyY, nKeyEndX, nKeyEndY);

							if (m_KeyRect.height() < nFontSizeAlt)
							{
								nFontSizeAlt = m_KeyRect.height();
							}
							
							if (blAltCommand)
							{
								m_KeyRect.left += (UIMetrics.WidthPerHalfMM);
								m_KeyRect.right -= (UIMetrics.WidthPerHalfMM);

								m_CanvasExBuffer.setFontSize(nFontSizeAlt);
								m_CanvasExBuffer.setColor1(nSpecialAltCharColor);
								m_CanvasExBuffer.setColor2(0);
								if (blSpecialAltCharShadow)
								{
									m_CanvasExBuffer.setShadowColor(nSpecialAltCharShadowColor);
								}
								else
								{
									m_CanvasExBuffer.setShadowColor(0x00000000);
								}
								blAlignDescent = false;
								nHorizontalAlign = 1;
								nVerticalAlign = 1;
							}
							else
							{
								m_CanvasExBuffer.setFontSize(nAltFontSize);
								m_CanvasExBuffer.setColor1(nAltCharColor);
								m_CanvasExBuffer.setColor2(0);
								if (blAltCharShadow)
								{
									m_CanvasExBuffer.setShadowColor(nAltCharShadowColor);
								}
								else
								{
									m_CanvasExBuffer.setShadowColor(0x00000000);
								}
								blAlignDescent = true;
								nHorizontalAlign = TSwipe.Options.AltHorizontalAlign;
								nVerticalAlign = 0;
							}
							
							// Icon -127 is widened by half a millimetre on the right. Both it and
							// the text of -110 use horizontal mode 2.
							if (drawableAltIcon != null)
							{
								if (nAltCode == -127)
								{
									m_KeyRect.right += UIMetrics.WidthPerHalfMM;
									
									m_CanvasExBuffer.drawImgRatio(drawableAltIcon, m_KeyRect, true, true, 2, 1);
								}
								else
								{
									m_CanvasExBuffer.drawImgRatio(drawableAltIcon, m_KeyRect, true, true, 1, 1);
								}
							}
							else if (nAltCode == -110)
							{
								m_CanvasExBuffer.drawText(szAlt, m_KeyRect, blAlignDescent, 2, nVerticalAlign);
							}
							else
							{
								m_CanvasExBuffer.drawText(szAlt, m_KeyRect, blAlignDescent, nHorizontalAlign, nVerticalAlign);
							}
							// The base label band is moved to the bottom nFontSizeBase pixels of
							// the key, below the alternate band.
							nKeyY = key.m_y + key.m_nHeight - nFontSizeBase;
						}
						// The base band ends at the padded bottom of the key, and its font is
						// clamped to the band height.
						nKeyEndY = key.m_y + key.m_nHeight - yEnd;
						m_KeyRect.set(nKeyX, nKeyY, nKeyEndX, nKeyEndY);
						
						if (m_KeyRect.height() < nFontSizeBase)
						{
							nFontSizeBase = m_KeyRect.height();
						}
						
						// Language key -108: centred text in the language colours, inset by half a
						// millimetre.
						if (nBaseCode == -108)
						{
							m_KeyRect.left += (UIMetrics.WidthPerHalfMM);
							m_KeyRect.right -= (UIMetrics.WidthPerHalfMM);

							m_CanvasExBuffer.setFontSize(nFontSizeBase);
							m_CanvasExBuffer.setDraw12(TSwipe.Theme.SpecialBaseCharDraw12);
							m_CanvasExBuffer.setColor1(nLangTextColor1);
							m_CanvasExBuffer.setColor2(nLangTextColor2);
							if (blLangShadow)
							{
								m_CanvasExBuffer.setShadowColor(nLangShadowColor);
							}
							else
							{
								m_CanvasExBuffer.setShadowColor(0x00000000);
							}
							blAlignDescent = false;
							nHorizontalAlign = 1;
							nVerticalAlign = 1;
						}
						else if ((! blBaseCommand) && (chBaseChar != '\n'))
						{
							int nColor;
							
							// Base character colour: the swipe's start key first, then the last
							// typed key when TypedCharOn is set, otherwise the normal colour.
							if (m_nKeyIndexGesture == i)
							{
								nColor = TSwipe.Options.SwipeCharColor;
							}
							else if (m_nKeyIndexLast == i && TSwipe.Options.TypedCharOn)
							{
								nColor = TSwipe.Options.TypedCharColor;
							}
							else
							{
								nColor = nBaseCharColor1;
							}
							
							m_CanvasExBuffer.setFontSize(nBaseFontSize);
							m_CanvasExBuffer.setDraw12(TSwipe.Theme.BaseCharDraw12);
							m_CanvasExBuffer.setColor1(nColor);
							m_CanvasExBuffer.setColor2(nBaseCharColor2);
							
							if (blBaseCharShadow)
							{
								m_CanvasExBuffer.setShadowColor(nBaseCharShadowColor);
							}
							else
							{
								m_CanvasExBuffer.setShadowColor(0x00000000);
							}
							
							// A lone base character is centred, and digits are not aligned on the
							// descent. When an alternate sits above, the base uses the option
							// alignment and vertical mode 2.
							if ((szAlt.length() <= 0) && (drawableAltIcon == null))
							{
								blAlignDescent = ! Native.ucIsDigitWord(szBase);
								nHorizontalAlign = 1;
								nVerticalAlign = 1;
							}
							else
							{
								blAlignDescent = true;
								nHorizontalAlign = TSwipe.Options.BaseHorizontalAlign;
								nVerticalAlign = 2;
							}
						}
						else
						{
							m_KeyRect.left += UIMetrics.WidthPerHalfMM;
							m_KeyRect.right -= UIMetrics.WidthPerHalfMM;

							m_CanvasExBuffer.setFontSize(nFontSizeBase);
							m_CanvasExBuffer.setDraw12(TSwipe.Theme.SpecialBaseCharDraw12);
							m_CanvasExBuffer.setColor1(nSpecialBaseCharColor1);
							m_CanvasExBuffer.setColor2(nSpecialBaseCharColor2);
							
							if (blSpecialBaseCharShadow)
							{
								m_CanvasExBuffer.setShadowColor(nSpecialBaseCharShadowColor);
							}
							else
							{
								m_CanvasExBuffer.setShadowColor(0x00000000);
							}
							blAlignDescent = false;
							nHorizontalAlign = 1;
							nVerticalAlign = 1;
						}
						if (drawableBaseIcon != null)
						{
							m_CanvasExBuffer.drawImgRatio(drawableBaseIcon, m_KeyRect, true, true, 1, 1);
						}
						else
						{
							m_CanvasExBuffer.drawText(szBase, m_KeyRect, blAlignDescent, nHorizontalAlign, nVerticalAlign);
						}
					}
					
					// The loop tints cover the full key rect.
					x = key.m_x;
					xEnd = key.m_x + key.m_nWidth;
					y = key.m_y;
					yEnd = key.m_y + key.m_nHeight;

					m_KeyRect.set(x, y, xEnd, yEnd);
			
					if (m_nKeyIndexHot1 == i)
					{
						paint.setColor(0x1F000000);
						m_CanvasBuffer.drawRect(m_KeyRect, paint);
					}
					else if (m_nKeyIndexHot2 == i)
					{
						paint.setColor(0x38000000);
						m_CanvasBuffer.drawRect(m_KeyRect, paint);
					}
				}

				// Wait overlay: the remaining count is drawn in orange, half the view height tall
				// and centred.
				if ((m_nWaitState == WAIT_STATE_COUNT))
				{
					float fX, fY;
					paint.setColor(Color.rgb(0xFF, 100, 0));
					
					String szText = Integer.toString(m_nWaitCounter);
					paint.setTextSize((int)(getHeight() / 2));
					paint.getTextBounds(szText, 0, 1, m_TextRect);
					fX =  ((getWidth() - m_TextRect.width()) / 2);
					if (TSwipe.Options.FontAlign)
					{
						fX -= m_TextRect.left;
					}
					fY = ((getHeight() - paint.getTextSize()) / 2);
					fY += (paint.getTextSize() - paint.descent());
					
					m_CanvasBuffer.drawText(szText, fX, fY, paint);
				}
				
				// The finished buffer is copied into the base cache only after a full redraw with
				// no key held. Pressed looks and partial repaints therefore never enter the cache
				// used by later single-key and swipe frames.
				if (m_nKeyIndexRedraw == NOT_A_KEY && m_nKeyIndexDown == NOT_A_KEY)
					canvasBase.drawBitmap(m_BitmapBuffer, 0, 0, null);
				
				// The composed buffer goes to the screen at the layout position, with keyboard
				// opacity applied in window mode.
				if ((TSwipe.Options.WindowKeyboardOpacity < 100) && m_TSwipe.isWindowMode())
				{
					paint.setAlpha((255 * TSwipe.Options.WindowKeyboardOpacity) / 100);
					canvas.drawBitmap(m_BitmapBuffer, m_BgRect, m_CanvasBgRect, paint);
				}
				else
				{
					canvas.drawBitmap(m_BitmapBuffer, m_BgRect, m_CanvasBgRect, null);
				}
				
				m_blRedrawKey = false;
			}
			else
			{
				// Swipe frame: the cached keyboard is drawn and the swipe line is drawn over it,
				// without repainting any keys.
				if ((TSwipe.Options.WindowKeyboardOpacity < 100) && m_TSwipe.isWindowMode())
				{
					paint.setAlpha((255 * TSwipe.Options.WindowKeyboardOpacity) / 100);
					canvas.drawBitmap(m_BitmapBase, m_BgRect, m_CanvasBgRect, paint);
				}
				else
				{
					canvas.drawBitmap(m_BitmapBase, m_BgRect, m_CanvasBgRect, null);
				}
				
				if (m_nTouchCount > 1)
				{
					int nSwipeLineColor1 = TSwipe.Options.SwipeLineColor1;
					int nSwipeLineColor2 = TSwipe.Options.SwipeLineColor2;
					int nSwipeLineStyle = TSwipe.Options.SwipeLineStyle;
					int nSwipeLineWidth = TSwipe.Options.SwipeLineWidth;
					
					int nSmoothLineMaxCount;
					
					// SwipeLineLength picks how many recent points are drawn: 25, 50, 100, or all
					// (0). Any other value means 50.
					switch (TSwipe.Options.SwipeLineLength)
					{
					case 1: // 25
						nSmoothLineMaxCount = 25;
						break;
					case 2: // 50
						nSmoothLineMaxCount = 50;
						break;
					case 3: // 100
						nSmoothLineMaxCount = 100;
						break;
					case 4: // 0 (Unlimited)
						nSmoothLineMaxCount = 0;
						break;
					default:
						nSmoothLineMaxCount = 50;
						break;
					}
					
					int nIndex1 = 0;
					
					// Only the tail of the path is drawn. Example: 80 points with a limit of 50
					// start at index 30.
					if ((nSmoothLineMaxCount > 0) && (m_nTouchCount > nSmoothLineMaxCount))
					{
						nIndex1 = m_nTouchCount - nSmoothLineMaxCount;
					}
					
					paint.setAntiAlias(true);
					
					paint.setTextSize(8);
					paint.setAlpha(255);
					
					// Handwriting strokes are always drawn whole, with a 0.5 mm pen.
					if (m_blHandWritingOn)
					{
						nIndex1 = 0;
						paint.setStrokeWidth((int)UIMetrics.getWidthPerMM(0.5f));
					}
					else
					{
						paint.setStrokeWidth(nSwipeLineWidth);
					}
					paint.setDither(true);
					paint.setAntiAlias(true);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeJoin(Paint.Join.ROUND);
					paint.setStrokeCap(Paint.Cap.ROUND);
					
					// Dispatches on the line style. An unknown style draws nothing.
					if (nIndex1 < m_nTouchCount)
					{
						if (nSwipeLineStyle == TSwipe.SWIPE_LINE_STYLE_SMOOTH) // Smooth
						{
							drawSmoothLine(canvas, paint, nSwipeLineColor1, nSwipeLineColor2, nIndex1);
						}
						else if (nSwipeLineStyle == TSwipe.SWIPE_LINE_STYLE_STRAIGHT) // Straight
						{
							drawStraightLine(canvas, paint, nSwipeLineColor1, nSwipeLineColor2, nIndex1);
						}
						else if (nSwipeLineStyle == TSwipe.SWIPE_LINE_STYLE_GRADIENT) // Gradient
						{
							drawGradientLine(canvas, paint, nSwipeLineColor1, nSwipeLineColor2, nIndex1);
						}
						else if (nSwipeLineStyle == TSwipe.SWIPE_LINE_STYLE_DASHED) // Dashed
						{
							drawDashedLine(canvas, paint, nSwipeLineColor1, nSwipeLineColor2, nIndex1);
						}
						else if (nSwipeLineStyle == TSwipe.SWIPE_LINE_STYLE_GRADIENT_DASHED) // Gradient Dashed
						{
							drawGradientDashedLine(canvas, paint, nSwipeLineColor1, nSwipeLineColor2, nIndex1);
						}
					}
					// Resets the paint style, shader and alpha changed for the line, so later
					// overlays are not stroked or shaded.
					paint.setStyle(Paint.Style.FILL);
					
					paint.setShader(null);
					
					paint.setAlpha(255);
				}
			}

			// The pad or the shortcut grid, then the opacity panel, then the new-message corner
			// badge are layered on top.
			if ((m_nPopupKeysState > 0) && (m_nKeyIndexPopup != NOT_A_KEY))
			{
				drawPopupKeys(canvas, paint, keyboardWindow, m_CanvasBgRect);
			}
			else if (m_nShortcutsState > 0)
			{
				drawShortcuts(canvas, paint, keyboardWindow, m_CanvasBgRect);
			}

			if (m_nWindowOSDState == WINDOW_OSD_STATE_SHOW)
			{
				drawWindowOSD(canvas, paint, keyboardWindow);
			}
			
			int nNewMessage = m_TSwipe.getNotificationNewMessageCount();
			if (nNewMessage > 0)
			{
				drawNotification(canvas, paint, m_CanvasBgRect, nNewMessage);
			}
			
			if (m_blDrawAnimation)
			{
				// ANIM_STOPED shows frame 5. Otherwise frames 0-4 follow progress in 20% steps, for
				// example 45 gives frame 2. The frame array must hold six entries.
				if (m_nAnimationState == ANIM_STOPED) m_nAnimationStep = 5;
				else if (m_rAnimationProgress < 20f)
				{
					m_nAnimationStep = 0;
				}
				else if (m_rAnimationProgress < 40f)
				{
					m_nAnimationStep = 1;
				}
				else if (m_rAnimationProgress < 60f)
				{
					m_nAnimationStep = 2;
				}
				else if (m_rAnimationProgress < 80f)
				{
					m_nAnimationStep = 3;
				}
				else
				{
					m_nAnimationStep = 4;
				}
				
				Drawable animation = m_aAnimationFrame[m_nAnimationStep];
				
				m_AnimRect.set(m_CanvasBgRect);
				
				paint.setColor(0x50FFFFFF);
				canvas.drawRect(m_AnimRect, paint);

				// Layout of the loading panel: a 2 mm border, the frame image centred at the top,
				// the message text, then a 4 mm progress bar.
				int nBorderSize = (int)UIMetrics.getWidthPerMM(2);

				int nAnimationIconSize = animation.getIntrinsicWidth();

				int nAnimationMsgAreaHeight = nBorderSize * 2;
				int nAnimationProgressAreaHeight = nBorderSize + nBorderSize / 2;
				
				animation.setBounds(0, 0, nAnimationIconSize, nAnimationIconSize);
				
				float fX = m_CanvasBgRect.left + (m_CanvasBgRect.width() - nAnimationIconSize) / 2;
				float fY = m_CanvasBgRect.top + nBorderSize;
				
				m_CanvasEx.drawImg(animation, fX, fY);
				
				m_AnimRect.set(m_CanvasBgRect);
				m_AnimRect.left += nBorderSize;
				m_AnimRect.top += (nBorderSize + nAnimationIconSize + nAnimationMsgAreaHeight);
				m_AnimRect.right -= nBorderSize;
				m_AnimRect.bottom = m_AnimRect.top + nBorderSize * 2;

				paint.setColor(0xFF000000);
				paint.setTextSize(nAnimationProgressAreaHeight);

				String szMessage;
				
				if (m_nAnimationState == ANIM_STOPED)
				{
					if (TSwipe.Options.AutoBackupRestore)
					{
						szMessage = "Loading failed. Recovering...";
					}
					else
					{
						szMessage = "Loading failed.";
					}
				}
				else
				{
					szMessage = "Loading database... (" + Integer.toString((int)m_rAnimationProgress) + "%)";
				}
				canvas.drawText(szMessage, m_AnimRect.left, m_AnimRect.top - nBorderSize / 2, paint);

				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xFFFFFFFF);
				paint.setShadowLayer(4.0f, 0f, 0f, 0xFF000000);
				canvas.drawRect(m_AnimRect, paint);
				paint.setShadowLayer(0f, 0f, 0f, 0);
				
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.rgb(150, 150, 150));
				canvas.drawRect(m_AnimRect, paint);
				
				paint.setStyle(Paint.Style.FILL);
				
				// The bar fill is the progress percentage of the bar width. It is red once loading
				// has failed.
				m_AnimRect.right = m_AnimRect.left + (int)(m_rAnimationProgress * m_AnimRect.width() / 100);

				if (m_AnimRect.right > m_AnimRect.left)
				{
					paint.setStyle(Paint.Style.FILL);
					
					if (m_nAnimationState == ANIM_STOPED)
					{
						paint.setColor(0xFFFF0000);
					}
					else
					{
						paint.setColor(Color.rgb(80, 80, 80));
					}
					canvas.drawRect(m_AnimRect, paint);
				}
				
				// Each draw advances progress by 10, by 20 in ANIM_COMPLETED, and by only 2 in
				// ANIM_STOPED. Reaching 100 stops the animation.
				m_rAnimationProgress += 10f;
				if (m_nAnimationState == ANIM_COMPLETED)
				{
					m_rAnimationProgress += 10f;
				}
				else if (m_nAnimationState == ANIM_STOPED)
				{
					m_rAnimationProgress -= 8f;
				}
				
				if (m_rAnimationProgress >= 100f)
				{
					m_blDrawAnimation = false;
				}
			}

			// The debug panel is drawn last, so it sits above everything.
			if (TSwipe.Options.DebugOn)
			{
				drawDebug(canvas, paint, m_CanvasBgRect);
			}
			
			// Clears the single-key target after any frame that reached this branch.
			m_nKeyIndexRedraw = NOT_A_KEY;
		}
	}


	/**
	 * Draws the sliding menu over the menu key's row: a dark band from the panel edge to the
	 * view's right edge, the key face at the edge, and the Settings and About icons. When a
	 * submenu is chosen, it also draws a speech bubble. The rects stored here are the touch
	 * targets for ACTION_UP.
	 */
	private void drawTSwipeMenu(Canvas canvas, Paint paint,
			KeyboardLayout keyboard, KeyboardLayout.SectionKey key) {
		CanvasEx canvasEx = m_CanvasEx;
		int x;
		int y;

		canvasEx.setCanvas(canvas);

		canvasEx.setTypeface(TSwipe.Options.getTypeFace());

		int txtgap = (int) UIMetrics.getWidthPerMM(0.6f);

		// The edge x is m_aTouchPoint[1].x minus m_aTouchPoint[2].x, clamped to 0..key x. Example:
		// menu key at 600, finger at 250 with anchor 0 gives 250. The result is written to
		// m_aTouchPoint[0].x for the release test.
		m_xMenuMin = 0;
		m_xMenuMax = key.m_x;
		int xsep = m_aTouchPoint[1].x - m_aTouchPoint[2].x;

		if (xsep < m_xMenuMin)
			xsep = m_xMenuMin;
		else if (xsep > m_xMenuMax)
			xsep = m_xMenuMax;
		m_aTouchPoint[0].x = xsep;
		paint.setColor(0x9C000000);
		canvas.drawRect(xsep, key.m_y, getWidth(), key.m_y + key.m_nHeight,
				paint);

		TSwipe.Theme.KeyBgTSwipe.setBounds(0, 0, key.m_nWidth, key.m_nHeight);
		canvasEx.drawImg(TSwipe.Theme.KeyBgTSwipe, xsep, key.m_y);

		// The About icon's size sets the size of both icons. An icon taller than the key height
		// less two gaps is scaled down, keeping its ratio, and both sides are rounded down to even
		// numbers so the centring offsets are whole.
		int iconWidthSP = m_MenuIconAbout.getIntrinsicWidth();
		int iconHeightSP = m_MenuIconAbout.getIntrinsicHeight();

		if (iconHeightSP > key.m_nHeight - (txtgap * 2)) {
			float ratio = iconWidthSP / (float) iconHeightSP;
			iconHeightSP = key.m_nHeight - (txtgap * 2);
			iconWidthSP = (int) (iconHeightSP * ratio);

			if (iconWidthSP % 2 != 0)
				iconWidthSP--;
			if (iconHeightSP % 2 != 0)
				iconHeightSP--;
		}

		// -------------------------------------------
		// Menu Close
		// -------------------------------------------
		m_MenuCloseRect.set(xsep, key.m_y, xsep + key.m_nWidth, key.m_y
				+ key.m_nHeight);

		// -------------------------------------------
		// Menu Settings
		// -------------------------------------------
		m_MenuSettingsRect.set(m_MenuCloseRect.right + 10, key.m_y,
				m_MenuCloseRect.right + 10 + key.m_nHeight,
				m_MenuCloseRect.bottom);

		// ----------------------------------------------
		// Menu About
		// ----------------------------------------------
		m_MenuAboutRect.set(keyboard.getWidth() + xsep - key.m_nHeight, key.m_y,
				keyboard.getWidth() + xsep, m_MenuCloseRect.bottom);

		m_MenuIconSettings.setBounds(0, 0, iconWidthSP, iconHeightSP);
		m_MenuIconAbout.setBounds(0, 0, iconWidthSP, iconHeightSP);

		// The offsets centre each icon in a square of key height.
		int x_off = (key.m_nHeight - iconWidthSP) / 2;
		int y_off = (key.m_nHeight - iconHeightSP) / 2;

		canvasEx.drawImg(m_MenuIconSettings, m_MenuSettingsRect.left + x_off,
				m_MenuSettingsRect.top + y_off);
		canvasEx.drawImg(m_MenuIconAbout, m_MenuAboutRect.left + x_off,
				m_MenuAboutRect.top + y_off);

		// The license rect is kept empty.
		m_MenuLicenseRect.setEmpty();

		String txt;
		String website;
		int padding;
		int icon_h_max;
		int shadow_size;
		int title_size;
		int title_gap;
		int txt_size;
		int dlg_h;
		int flags;
		float txt_width;

		switch (m_nSubMenu) {
		case SUBMENU_ABOUT:
		case SUBMENU_DEMO:
			if (m_nSubMenu == SUBMENU_ABOUT) {
				txt = "Copyright " + Character.toString('©') + " 2010 Alex Sample";
				paint.setColor(0xD8000000);
			} else {
				txt = "To register, please visit the web site.";
				paint.setColor(0xD8300000);
			}

			String title = "TSwipe-Pro";

			if (TSwipe.isCanvasHardwareAccelerated(canvas))
				title += " [HW]";

			website = "www.app-site.example";
			String device = m_TSwipe.getDeviceID();

			// shrink the font until the text fits into the keyboard width
			icon_h_max = keyboard.getHeight();
			// Lowers the text height in 0.6 mm steps until the message fits the keyboard width
			// less four paddings. Example: height 200 gives padding (200/4)*45/100/2 = 11 and
			// title size (50*45/100)/4*3 = 15.
			do {
				title_size = (icon_h_max / 4) * 45 / 100 / 4 * 3;
				padding = (icon_h_max / 4) * 45 / 100 / 2;

				paint.setTextSize(padding);
				txt_width = paint.measureText(txt);

				icon_h_max -= txtgap;
			} while (txt_width > keyboard.getWidth() - (padding * 4));

			shadow_size = padding;
			title_gap = shadow_size / 2;
			txt_size = padding;

			// The bubble height holds the title, three text lines, padding and gaps. The bubble
			// sits above the About icon, with its right edge near the keyboard's right edge.
			dlg_h = (txt_size * 3 + title_size + (padding * 2) + padding
					+ title_gap * 2);

			m_RectF.set(keyboard.getWidth() + xsep - txt_width
					- (padding * 2 + padding), m_MenuAboutRect.top - dlg_h,
					keyboard.getWidth() + xsep - padding, m_MenuAboutRect.top
							- padding);

			// bubble tails
			x = m_MenuAboutRect.left + key.m_nHeight / 2;

			m_Path.reset();
			// The tail and the rounded rect are drawn as one path in the bubble colour.
			m_Path.moveTo(x, m_MenuAboutRect.top - shadow_size);
			m_Path.lineTo(x, m_MenuAboutRect.top + shadow_size);
			m_Path.lineTo(x - shadow_size * 2, m_MenuAboutRect.top
					- shadow_size);
			m_Path.addRoundRect(m_RectF, 4, 4, Path.Direction.CW);
			canvas.drawPath(m_Path, paint);

			x = (int) m_RectF.left + padding;
			y = (int) m_RectF.top + padding;

			paint.setTextSize(title_size);
			paint.setColor(Color.WHITE);
			canvas.drawText(title, x, y + title_size - paint.descent(), paint);

			paint.setTextSize(txt_size);
			paint.setColor(Color.rgb(200, 200, 200));
			y = y + title_size + title_gap + txt_size;
			canvas.drawText(txt, x, y, paint);

			paint.setColor(Color.rgb(0, 160, 220));
			flags = paint.getFlags();
			paint.setFlags(flags | Paint.UNDERLINE_TEXT_FLAG);
			y += txt_size;
			canvas.drawText(website, x, y, paint);

			// The link text's rect, widened by 2 px above and below, is the tap target for opening
			// the site.
			m_MenuURLRect.set(x, y - txt_size - 2,
					(int) (x + paint.measureText(website)), y + 2);
			paint.setColor(Color.WHITE);
			paint.setFlags(flags);
			y = y + txt_size + title_gap;
			canvas.drawText(device, x, y, paint);

			paint.setTextSize(txt_size);

			// When unregistered, a red label is shown and an Activate button two key heights wide
			// is placed left of About. When registered, a green label is shown and the button rect
			// is zeroed.
			if (m_TSwipe.isRegistered() == false) {
				paint.setColor(Color.RED);
				txt = "Unregistered";
				paint.getTextBounds(txt, 0, txt.length(), m_TextRect);
				x = (int) (m_RectF.right - m_TextRect.width() - padding);
				y = (int) (m_RectF.top + padding + paint.getTextSize() - paint
						.descent());
				canvas.drawText(txt, x, y, paint);

				m_ButtonActivateRect.set(m_MenuAboutRect.left
						- (key.m_nHeight * 2), m_MenuAboutRect.top + 5,
						m_MenuAboutRect.left, m_MenuAboutRect.bottom - 5);

				if (m_blActivatePress)
					paint.setColor(0xD8000000);
				else
					paint.setColor(0xD8FFFFFF);

				m_RectF.set(m_ButtonActivateRect);
				canvas.drawRoundRect(m_RectF, 4, 4, paint);

				paint.setTextSize(m_ButtonActivateRect.height() / 2);
				if (m_blActivatePress)
					paint.setColor(Color.WHITE);
				else
					paint.setColor(Color.BLACK);
				txt = "Activate";
				paint.getTextBounds(txt, 0, txt.length(), m_TextRect);
				x = m_ButtonActivateRect.left
						+ ((m_ButtonActivateRect.width() - m_TextRect.width()) / 2);
				y = (int) (m_ButtonActivateRect.top
						+ ((m_ButtonActivateRect.height() - m_TextRect
								.height()) / 2) + paint.getTextSize() - paint
						.descent());
				canvas.drawText(txt, x, y, paint);

			} else {
				m_ButtonActivateRect.set(0, 0, 0, 0);
				paint.setColor(Color.rgb(130, 245, 15));
				txt = "Registered";
				paint.getTextBounds(txt, 0, txt.length(), m_TextRect);
				x = (int) (m_RectF.right - m_TextRect.width() - padding);
				y = (int) (m_RectF.top + padding + paint.getTextSize() - paint
						.descent());
				canvas.drawText(txt, x, y, paint);
			}

			break;

		case 3:
			paint.setColor(0xD8000000);

			// The logo is loaded on first use and kept afterwards.
			if (m_MenuIconLicenseLogo == null) {
				Resources res = getContext().getResources();
				m_MenuIconLicenseLogo = res.getDrawable(R.drawable.emotion);
			}

			txt = "Licensed to: Personal";
			website = "www.app-site-th.example";

			// shrink the font until the text fits into the keyboard width
			icon_h_max = keyboard.getHeight();
			do {
				title_size = (icon_h_max / 4) * 45 / 100 / 4 * 3;
				padding = (icon_h_max / 4) * 45 / 100 / 2;

				paint.setTextSize(padding);
				txt_width = paint.measureText(txt);

				icon_h_max -= txtgap;
			} while (txt_width > keyboard.getWidth() - (padding * 4));

			iconWidthSP = m_MenuIconLicenseLogo.getIntrinsicWidth();
			iconHeightSP = m_MenuIconLicenseLogo.getIntrinsicHeight();

			icon_h_max = title_size + padding;
			// The logo is scaled to the title height plus padding, keeping its aspect ratio.
			iconWidthSP = icon_h_max * iconWidthSP / iconHeightSP;
			iconHeightSP = icon_h_max;

			m_MenuIconLicenseLogo.setBounds(0, 0, iconWidthSP, iconHeightSP);

			shadow_size = padding;
			title_gap = shadow_size / 2;
			txt_size = padding;

			dlg_h = (txt_size * 3 + title_size + (padding * 2) + padding
					+ title_gap * 2);

			m_RectF.set(keyboard.getWidth() + xsep - txt_width
					- (padding * 2 + padding), m_MenuAboutRect.top - dlg_h,
					keyboard.getWidth() + xsep - padding, m_MenuAboutRect.top
							- padding);

			// bubble tails
			x = m_MenuLicenseRect.left + key.m_nHeight / 2;

			m_Path.reset();
			m_Path.moveTo(x, m_MenuLicenseRect.top - shadow_size);
			m_Path.lineTo(x, m_MenuLicenseRect.top + shadow_size);
			m_Path.lineTo(x - shadow_size * 2, m_MenuLicenseRect.top
					- shadow_size);
			m_Path.addRoundRect(m_RectF, 4, 4, Path.Direction.CW);
			canvas.drawPath(m_Path, paint);

			x = (int) (m_RectF.left + padding);
			y = (int) (m_RectF.top + padding);

			paint.setTextSize(title_size);
			paint.setColor(Color.WHITE);

			// The logo is drawn at the bubble's inner corner by translating the canvas there and
			// back.
			canvas.translate(x, y);
			m_MenuIconLicenseLogo.draw(canvas);
			canvas.translate(-x, -y);

			paint.setTextSize(txt_size);
			paint.setColor(Color.rgb(200, 200, 200));
			y = y + iconHeightSP + title_gap + txt_size;
			canvas.drawText(txt, x, y, paint);

			paint.setColor(Color.rgb(0, 160, 220));
			flags = paint.getFlags();
			paint.setFlags(flags | Paint.UNDERLINE_TEXT_FLAG);
			y += txt_size;
			canvas.drawText(website, x, y, paint);

			m_MenuURLRect.set(x, y - txt_size - 2,
					(int) (x + paint.measureText(website)), y + 2);

			paint.setColor(Color.WHITE);
			paint.setFlags(flags);
			break;
		}
	}


	/**
	 * Debug panel: the editor's input class, native heap use, and a table of PSS and dirty memory
	 * from Debug.getMemoryInfo with native, Dalvik, other and total columns, all in 2 mm text.
	 */
	private void drawDebug(Canvas canvas, Paint paint, Rect r) {
		long allocNative = Debug.getNativeHeapAllocatedSize();
		long sizeNative = Debug.getNativeHeapSize();

		Debug.getMemoryInfo(m_MemoryInfo);

		int dirtyPrivateTotal = m_MemoryInfo.dalvikPrivateDirty
				+ m_MemoryInfo.nativePrivateDirty
				+ m_MemoryInfo.otherPrivateDirty;

		int pssTotal = m_MemoryInfo.dalvikPss + m_MemoryInfo.nativePss
				+ m_MemoryInfo.otherPss;

		int dirtySharedTotal = m_MemoryInfo.dalvikSharedDirty
				+ m_MemoryInfo.nativeSharedDirty + m_MemoryInfo.otherSharedDirty;

		int ox = (int) UIMetrics.getWidthPerMM(2);
		int oy = ox;

		paint.setTextSize(ox);
		paint.getTextBounds("Private dirty", 0, "Private dirty".length(),
				m_TextRect);

		int ow = m_TextRect.width() + ox;

		paint.getTextBounds("000000000", 0, "000000000".length(), m_TextRect);

		int tw = m_TextRect.width();

		int px = ox;
		int py = oy;

		EditorInfoEx edt = m_TSwipe.getEditorInfoEx();

		String csInput;

		csInput = edt.getClassString();

		// Column widths come from the measured row label and a nine-digit number. The panel height
		// fits the rows at 2 mm spacing.
		m_Rect.set(0, 0, ox + ow + (tw * 4) + ox, oy + (ox * 9) + oy);
		paint.setColor(0x78000000);
		canvas.drawRect(m_Rect, paint);
		paint.setColor(Color.WHITE);
		py += ox;
		canvas.drawText("Input class:", px, py, paint);
		canvas.drawText(csInput, px + ow, py, paint);

		py += ox * 2;
		canvas.drawText("Native Heap:", px, py, paint);
		canvas.drawText(allocNative + " / " + sizeNative, px + ow, py, paint);

		py += ox * 2;
		canvas.drawText("Native", px + ow, py, paint);
		canvas.drawText("Dalvik", px + ow + tw, py, paint);
		canvas.drawText("Other", px + ow + tw * 2, py, paint);
		canvas.drawText("Total", px + ow + tw * 3, py, paint);

		py += ox;
		canvas.drawText("PSS", px, py, paint);
		canvas.drawText(Integer.toString(m_MemoryInfo.nativePss), px + ow, py,
				paint);
		canvas.drawText(Integer.toString(m_MemoryInfo.dalvikPss), px + ow + tw,
				py, paint);
		canvas.drawText(Integer.toString(m_MemoryInfo.otherPss), px + ow + tw
				* 2, py, paint);
		canvas.drawText(Integer.toString(pssTotal), px + ow + tw * 3, py, paint);

		py += ox;
		canvas.drawText("Shared dirty", px, py, paint);
		canvas.drawText(Integer.toString(m_MemoryInfo.nativeSharedDirty), px
				+ ow, py, paint);
		canvas.drawText(Integer.toString(m_MemoryInfo.dalvikSharedDirty), px
				+ ow + tw, py, paint);
		canvas.drawText(Integer.toString(m_MemoryInfo.otherSharedDirty), px
				+ ow + tw * 2, py, paint);
		canvas.drawText(Integer.toString(dirtySharedTotal), px + ow + tw * 3,
				py, paint);

		py += ox;
		canvas.drawText("Private dirty", px, py, paint);
		canvas.drawText(Integer.toString(m_MemoryInfo.nativePrivateDirty),
				px + ow, py, paint);
		canvas.drawText(Integer.toString(m_MemoryInfo.dalvikPrivateDirty), px
				+ ow + tw, py, paint);
		canvas.drawText(Integer.toString(m_MemoryInfo.otherPrivateDirty), px
				+ ow + tw * 2, py, paint);
		canvas.drawText(Integer.toString(dirtyPrivateTotal), px + ow + tw * 3,
				py, paint);
	}


	/**
	 * Draws the handwriting screen into the base bitmap: black bars of 7 mm at the top and bottom,
	 * ruled paper between them, a horizontal scrollbar, the strokes shifted by the scroll offset,
	 * and the language, space, delete, close and OK targets.
	 */
	private void drawHandWriting(Canvas canvas, Paint paint, Rect rBG) {
		m_CanvasEx.setCanvas(canvas);
		m_CanvasEx.setTypeface(TSwipe.Options.getTypeFace());

		int markHeight, borderWidth;

		markHeight = (int) UIMetrics.getHeightPerMM(7);
		borderWidth = (int) UIMetrics.getHeightPerMM(2);

		int nWidth = rBG.width();
		int nFontSize = markHeight - borderWidth * 2;

		paint.setColor(Color.BLACK);
		canvas.drawRect(rBG, paint);

		m_PaperRect.set(rBG);
		m_PaperRect.top = m_PaperRect.top + markHeight + 0;
		m_PaperRect.bottom = m_PaperRect.bottom - markHeight;

		int nPaperLineHeight = borderWidth;

		int nLineGap = nPaperLineHeight;
		int nLine = m_PaperRect.height() / nLineGap;
		int nLineRed1 = (nLine / 8) * 3;
		int nLineRed2 = (nLine / 8) * 6;

		m_HandWritingPaperRect.set(m_PaperRect);

		paint.setColor(Color.rgb(245, 240, 235));
		canvas.drawRect(m_PaperRect, paint);

		m_HandWritingScrollRect.left = m_PaperRect.left + nPaperLineHeight;
		m_HandWritingScrollRect.top = m_PaperRect.bottom + nPaperLineHeight;
		m_HandWritingScrollRect.right = m_HandWritingScrollRect.left + m_PaperRect.width() * 2 / 3;
		m_HandWritingScrollRect.bottom = rBG.bottom - nPaperLineHeight;

		// The paper is three view widths wide, and the offset is clamped to the range
		// 0..paperWidth-viewWidth.
		if (m_nHandWritingWidth == 0) {
			m_xHandWritingOffset = 0;
			m_nHandWritingWidth = nWidth * 3;
		}
		if (m_xHandWritingOffset < 0) {
			m_xHandWritingOffset = 0;
		} else if (m_xHandWritingOffset > m_nHandWritingWidth - nWidth) {
			m_xHandWritingOffset = m_nHandWritingWidth - nWidth;
		}
		int rScrollWidth, rScrollThumbWidth;
		int hScrollWidth = m_HandWritingScrollRect.width();
		double hScrollWidth100 = ((double) hScrollWidth) / 100.0;
		// The thumb's position and width are the offset and the view width as shares of the paper
		// width, scaled to the bar. Example: view 480, paper 1440, bar 320, offset 480 gives
		// position 106 and width 106. At the far end, the thumb is stretched to end flush with the
		// bar.
		rScrollWidth = (int) (((m_xHandWritingOffset * 100.0) / m_nHandWritingWidth) * hScrollWidth100);
		rScrollThumbWidth = (int) (((nWidth * 100.0) / m_nHandWritingWidth) * hScrollWidth100);
		if (m_xHandWritingOffset == m_nHandWritingWidth - nWidth) {
			rScrollThumbWidth = hScrollWidth - rScrollWidth;
		}
		m_HandWritingHScrollBg.setBounds(0, 0, m_HandWritingScrollRect.width(), m_HandWritingScrollRect.height());
		m_CanvasEx.drawImg(m_HandWritingHScrollBg, m_HandWritingScrollRect.left, m_HandWritingScrollRect.top);
		m_HandWritingScrollThumbRect.set(m_HandWritingScrollRect);
		m_HandWritingScrollThumbRect.left += rScrollWidth;
		m_HandWritingScrollThumbRect.right = m_HandWritingScrollThumbRect.left + rScrollThumbWidth;
		m_HandWritingHScrollThumbBg.setBounds(0, 0, m_HandWritingScrollThumbRect.width(), m_HandWritingScrollThumbRect.height());
		m_CanvasEx.drawImg(m_HandWritingHScrollThumbBg, m_HandWritingScrollThumbRect.left, m_HandWritingScrollThumbRect.top);

		paint.setStrokeWidth((int) UIMetrics.getWidthPerMM(0.5f));
		// Strokes are drawn shifted left by the scroll offset.
		m_HandWriting.drawStrokes(canvas, paint, -m_xHandWritingOffset);

		int v = rBG.top + markHeight + nPaperLineHeight;
		paint.setStrokeWidth(0);
		paint.setColor(0xFFFFFFFF);
		canvas.drawLine(rBG.left, rBG.top + markHeight, rBG.right, rBG.top + markHeight, paint);

		// Ruled paper lines, two of them highlighted as writing guides
		int count = 0, y = v;
		while (y <= m_PaperRect.bottom - nPaperLineHeight) {
			count++;
			if ((count == nLineRed1) || (count == nLineRed2)) {
				paint.setColor(Color.rgb(0, 180, 230));
			} else {
				paint.setColor(Color.rgb(210, 205, 200));
			}
			canvas.drawLine(m_PaperRect.left, y, m_PaperRect.right, y, paint);
			y += nLineGap;
		}

		// Top bar: language and space on the left, delete three marks from the right, close at the
		// far right. OK sits on the right of the bottom bar.
		m_Rect.left = rBG.left;
		m_Rect.top = rBG.top;
		m_Rect.right = m_Rect.left + markHeight;
		m_Rect.bottom = rBG.top + markHeight;
		m_HandWritingLangRect.set(m_Rect);

		String lang = "TH";
		m_CanvasEx.setFontSize(nFontSize);
		m_CanvasEx.setColor1(0xFFFFFFFF);
		m_CanvasEx.setColor2(0);
		m_CanvasEx.drawText(lang, m_Rect, false, 1, 1);

		m_Rect.left = rBG.left + markHeight;
		m_Rect.top = rBG.top;
		m_Rect.right = m_Rect.left + markHeight;
		m_Rect.bottom = rBG.top + markHeight;
		m_HandWritingSpaceRect.set(m_Rect);

		m_CanvasEx.drawImgRatio(TSwipe.Theme.KeySymSpace, m_Rect, true, true);

		m_Rect.left = rBG.right - markHeight * 3;
		m_Rect.top = rBG.top;
		m_Rect.right = m_Rect.left + markHeight;
		m_Rect.bottom = rBG.top + markHeight;
		m_HandWritingDeleteRect.set(m_Rect);
		m_CanvasEx.drawImgRatio(TSwipe.Theme.KeySymDelete, m_Rect, true, true);

		m_Rect.left = rBG.right - markHeight;
		m_Rect.top = rBG.top;
		m_Rect.right = m_Rect.left + markHeight;
		m_Rect.bottom = rBG.top + markHeight;
		m_HandWritingCloseRect.set(m_Rect);
		// Close is an X drawn inside the target, inset by the border.
		m_Rect.inset(borderWidth, borderWidth);
		paint.setStrokeWidth((int)UIMetrics.getWidthPerMM(0.5f));
		canvas.drawLine(m_Rect.left, m_Rect.top, m_Rect.right, m_Rect.bottom, paint);
		canvas.drawLine(m_Rect.right, m_Rect.top, m_Rect.left, m_Rect.bottom, paint);

		m_Rect.left = rBG.right - markHeight;
		m_Rect.top = m_PaperRect.bottom;
		m_Rect.right = m_Rect.left + markHeight;
		m_Rect.bottom = rBG.bottom;
		m_HandWritingOKRect.set(m_Rect);
		m_CanvasEx.setFontSize(nFontSize);
		m_CanvasEx.setColor1(0xFFFFFFFF);
		m_CanvasEx.setColor2(0);
		m_CanvasEx.drawText("OK", m_Rect, false, 1, 1);

		paint.setStrokeWidth(0);
		paint.setStyle(Paint.Style.FILL);
	}


	/**
	 * Draws the voice screen into the base bitmap: a coloured background, a ring sized by the
	 * speech level, the microphone in a white disc, a dashed outer ring, the language label at the
	 * bottom left and a close X at the top right. The colours switch while voice touch commands
	 * are on.
	 */
	private void drawVoiceInput(Canvas canvas, Paint paint, Rect rBG) {
		m_CanvasEx.setCanvas(canvas);
		m_CanvasEx.setTypeface(TSwipe.Options.getTypeFace());
		int color, colorRound;
		if (m_blVoiceCommandOn) {
			color = Color.rgb(190, 210, 0);
			colorRound = Color.rgb(210, 230, 0);
			paint.setColor(Color.rgb(150, 170, 0));
		} else {
			color = Color.rgb(0, 190, 255);
			colorRound = Color.LTGRAY;
			paint.setColor(Color.BLACK);
		}
		canvas.drawRect(rBG, paint);

		int mic, x, y, border, nFontSize;
		border = (int) UIMetrics.getHeightPerMM(2);
		mic = (int)UIMetrics.getHeightPerMM(7);
		x = rBG.centerX();
		y = rBG.centerY();

		int width = rBG.width(), height = rBG.height();
		// wh is 90% of half the shorter side, and the main disc is 48% of wh.
		int wh = width > height ? height / 2 : width / 2;
		wh = wh * 90 / 100;
		int whMain = wh * 48 / 100;
		// Outer circle grows with the speech level
		int nRmsPct = (int) (m_rVoiceRms * 10.0 / 2.0);
		// The speech level times 5, clamped to 0..50, sets the ring radius to 50%..100% of wh.
		// Example: level 6 gives 30, so the radius is 80% of wh.
		if (nRmsPct < 0) {
			nRmsPct = 0;
		} else if (nRmsPct > 50) {
			nRmsPct = 50;
		}
		int rWH = (nRmsPct + 50) * wh / 100;

		m_Rect.left = x - whMain;
		m_Rect.top = y - whMain;
		m_Rect.right = x + whMain;
		m_Rect.bottom = y + whMain;
		// The glow is set on m_Paint, the same paint object DrawKeyboard passes in, and it is
		// reset right after the ring.
		m_Paint.setShadowLayer(5.0f, 0.0f, 0.0f, color);
		paint.setColor(color);
		canvas.drawCircle(x, y, rWH, paint);
		m_Paint.setShadowLayer(0, 0, 0, 0);
		paint.setColor(0xFF000000);
		canvas.drawCircle(x, y, whMain, paint);
		paint.setColor(0xFFFFFFFF);
		canvas.drawCircle(x, y, whMain * 83 / 100, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(colorRound);
		paint.setStrokeWidth(1);
        // The outer ring uses 20 px dashes and gaps. The path effect is cleared straight after.
        paint.setPathEffect(new DashPathEffect(new float[] { 20, 20 }, 0));
		canvas.drawCircle(x, y, wh, paint);
		paint.setPathEffect(null);
		paint.setStyle(Paint.Style.FILL);

		m_VoiceInput.clearColorFilter();
		m_VoiceInput.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		if (m_VoiceInput != null) {
			m_CanvasEx.drawImgRatio(m_VoiceInput, m_Rect, true, true, 1, 1);
		}

		// Language target: a 7 mm square placed 2 mm in from the bottom-left corner. A tap on it
		// switches the language.
		m_Rect.left = rBG.left + border;
		m_Rect.top = rBG.bottom - mic - border;
		m_Rect.right = m_Rect.left + mic;
		m_Rect.bottom = m_Rect.top + mic;
		m_VoiceInputLanguageRect.set(m_Rect);

		nFontSize = mic - (int) UIMetrics.getHeightPerMM(2);
		int languageColor1;
		int languageColor2;
		boolean languageShadow;
		int languageShadowColor;
		if (TSwipe.Options.CustomColor) {
			languageColor1 = TSwipe.Options.LangTextColor1;
			languageColor2 = TSwipe.Options.LangTextColor2;
			languageShadow = TSwipe.Options.LangShadow;
			languageShadowColor = TSwipe.Options.LangShadowColor;
		} else {
			languageColor1 = TSwipe.Theme.LangTextColor1;
			languageColor2 = TSwipe.Theme.LangTextColor2;
			languageShadow = TSwipe.Theme.LangShadow;
			languageShadowColor = TSwipe.Theme.LangShadowColor;
		}
		String language;
		if (TSwipe.Options.ShowNextLanguage) {
			language = Global.getLanguageShortName(m_TSwipe.getKeyboardNextLanguage());
		} else {
			language = Global.getLanguageShortName(m_TSwipe.getKeyboardLanguage());
		}
		language = Native.ucToUpperCaseWord(language);
		m_CanvasEx.setFontSize(nFontSize);
		m_CanvasEx.setDraw12(TSwipe.Theme.SpecialBaseCharDraw12);
		m_CanvasEx.setColor1(languageColor1);
		m_CanvasEx.setColor2(languageColor2);

		if (languageShadow) {
			m_CanvasEx.setShadowColor(languageShadowColor);
		} else {
			m_CanvasEx.setShadowColor(0);
		}
		m_CanvasEx.drawText(language, m_Rect, false, 1, 1);

		// Close target: a 7 mm square in the top-right corner, with the X inset by 2 mm.
		m_Rect.left = rBG.right - mic;
		m_Rect.top = rBG.top;
		m_Rect.right = m_Rect.left + mic;
		m_Rect.bottom = m_Rect.top + mic;
		m_VoiceInputCloseRect.set(m_Rect);
		m_Rect.inset(border, border);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth((int)UIMetrics.getWidthPerMM(0.5f));
        canvas.drawLine(m_Rect.left, m_Rect.top, m_Rect.right, m_Rect.bottom, paint);
        canvas.drawLine(m_Rect.right, m_Rect.top, m_Rect.left, m_Rect.bottom, paint);

	}


	/**
	 * Corner badge: an orange triangle with 6 mm sides at the bottom right of the layout, with the
	 * count drawn in the 3 mm square at the corner.
	 */
	private void drawNotification(Canvas canvas, Paint paint, Rect rBG, int newMessage) {
		m_Path.reset();
		m_Path.moveTo(rBG.right, rBG.bottom);
		m_Path.lineTo(rBG.right - UIMetrics.WidthPer6MM, rBG.bottom);
		m_Path.lineTo(rBG.right, rBG.bottom - UIMetrics.WidthPer6MM);
        paint.setColor(Color.argb(255, 250, 190, 10));
        paint.setShadowLayer(5.0f, 0.0f, 0.0f, 0xFF000000);
		canvas.drawPath(m_Path, paint);
		paint.setShadowLayer(0.0f, 0.0f, 0.0f, 0);

		m_Rect.set(rBG.right - UIMetrics.WidthPer3MM, rBG.bottom - UIMetrics.WidthPer3MM, rBG.right, rBG.bottom);
		m_CanvasEx.setCanvas(canvas);
		m_CanvasEx.setTypeface(TSwipe.Options.getTypeFace());
		m_CanvasEx.setFontSize(m_Rect.height());
		m_CanvasEx.setColor1(0xFF000000);
		m_CanvasEx.setColor2(0);
		m_CanvasEx.drawText(Integer.toString(newMessage), m_Rect, false, 1, 1);
	}


	/**
	 * Draws the pop-up pad as a grid over the keyboard and stores its rect and cell metrics for
	 * ACTION_UP. A key without popup text closes the pad instead.
	 */
	private void drawPopupKeys(Canvas canvas, Paint paint, KeyboardWindow keyboardWindow, Rect rBG) {
		KeyboardLayout layout = keyboardWindow.layout;
		KeyboardLayout.SectionKey section = layout.getKey(m_nKeyIndexPopup);

		KeyboardLayout.SectionKey defaultSection;
		defaultSection = layout.getKey(0);
		if ((section.m_Popup == null) || (section.m_Popup.length() <= 0)) {
			m_nPopupKeysState = POPUP_KEYS_STATE_NONE;
			return;
		}
		m_RectF.set(rBG.left + 10, rBG.top + 10, rBG.right - 10, rBG.bottom - 10);
		int keywidth, keyperline, height, width;
		// The grid fits inside the pad less 20 px. Cells per row start at 6 and grow until three
		// rows of square cells fit. Example: 600 by 150 gives 12 cells of 50 px.
		width = (int) m_RectF.width() - 20;
		height = (int) m_RectF.height() - 20;
		keyperline = 6;
		keywidth = width / keyperline;
		int fontheight2 = defaultSection.m_nHeight * 28 / 44;

		paint.setColor(0xEC000000);
		canvas.drawRoundRect(m_RectF, 4, 4, paint);

		// Add keys per line until three rows of square keys fit
		while (keywidth * 3 > height) {
			keyperline++;
			keywidth = width / keyperline;
		}
		// Rect and metrics stored for tap mapping: cell = row * perLine + column, measured from
		// the pad's top-left corner.
		m_PopupKeysRect.set(m_RectF);
		m_nPopupKeyWidth = keywidth;
		m_nPopupKeyPerLine = keyperline;

		paint.setStrokeWidth(1f);

		float xadj = m_RectF.left;
		float yadj = m_RectF.top;
		int pos = 0;
		String text;

		int popkeyidx = getPopupKeysSpecialIndex(section);
		String popkeyname = getPopupKeysText(section, pos);

		while (popkeyname.length() > 0) {
			// Wraps after every keyperline entries and draws a faint divider before each cell that
			// does not start a row.
			if ((pos > 0) && ((pos % keyperline) == 0)) {
				xadj = m_RectF.left;
				yadj += keywidth;
			}
			if ((pos % keyperline) != 0) {
				paint.setColor(0x38FFFFFF);
				canvas.drawLine(xadj, yadj + 2, xadj, keywidth + yadj - 2, paint);
			}
			// Entries from the ".." position on are drawn green.
			if ((popkeyidx >= 0) && (pos >= popkeyidx)) {
				paint.setColor(0xFF5AF014);
			} else {
				paint.setColor(0xFFFFFFFF);
			}
			text = popkeyname;
			// On a shifted layout, Latin entries are drawn with their case inverted.
			if (layout.isShifted() && Native.ucIsLatinAlphabetWord(text)) {
				text = Native.ucToInvertCaseWord(text);
			}

			paint.setTextSize(fontheight2);
			paint.getTextBounds(text, 0, text.length(), m_TextRect);
			// The font shrinks one step at a time until the text fits the cell less 10 px,
			// stopping below 10. The reduced size carries over to later cells.
			while (m_TextRect.width() > keywidth - 10) {
				fontheight2--;
				if (fontheight2 < 10) {
					break;
				}
				paint.setTextSize(fontheight2);
				paint.getTextBounds(text, 0, text.length(), m_TextRect);
			}
			float xText = xadj + ((keywidth - m_TextRect.width()) / 2);
			if (TSwipe.Options.FontAlign) {
				xText += -m_TextRect.left;
			}
			// The baseline centres the text height in the square cell.
			float yText = ((keywidth - paint.getTextSize()) / 2) + yadj + (paint.getTextSize() - paint.descent());
			canvas.drawText(text, xText, yText, paint);
			xadj += keywidth;

			pos++;
			popkeyname = getPopupKeysText(section, pos);
		}

		String DoneText = "Tap keyboard area to close";
		paint.setTextSize(m_RectF.height() / 15);
		paint.setColor(0xFF888888);
		paint.getTextBounds(DoneText, 0, DoneText.length(), m_TextRect);

		float xoffset = m_RectF.left + (m_RectF.width() - m_TextRect.width()) / 2;
		float yoffset = m_RectF.bottom - paint.descent();

		canvas.drawText(DoneText, xoffset, yoffset, paint);
	}

	
	/**
	 * Draws the shortcut grid with the same cell layout as the pop-up pad. It shows either the 17
	 * settings toggles, dimmed when off, or the handwriting and voice icons followed by one cell
	 * per keyboard language.
	 */
	private void drawShortcuts(Canvas canvas, Paint paint, KeyboardWindow keyboardWindow, Rect rBG) {
		m_CanvasEx.setCanvas(canvas);
		m_CanvasEx.setTypeface(TSwipe.Options.getTypeFace());
		
		m_RectF.set(rBG.left + 10, rBG.top + 10, rBG.right - 10, rBG.bottom - 10);
		
		int width = (int) m_RectF.width() - 20;
		int height = (int) m_RectF.height() - 20;
		int count = 6;
		int w = width / count;
		paint.setColor(0xec000000);
		canvas.drawRoundRect(m_RectF, 4.0f, 4.0f, paint);

		// grow the number of keys per line until three rows fit in the height
		while (w * 3 > height) {
			count++;
			w = width / count;
		}

		// Icons fill the cell less a sixth of it on each side. Example: 60 px cells give 10 px
		// padding and 40 px icons.
		int padding = w / 6;
		int nw = w - padding * 2;
		
		m_ShortcutsRect.set(m_RectF);
		m_nShortcutWidth = w;
		m_nShortcutPerLine = count;

		m_nShortcutCount = 17;
		Drawable[] d = new Drawable[m_nShortcutCount]; 

		Resources r = this.getContext().getResources();
		if (m_nShortcutsType == SHORTCUTS_TYPE_FAST_MENU) {//QuickSetting
			d[0] = r.getDrawable(R.drawable.shortcut_swipe);
			d[1] = r.getDrawable(R.drawable.shortcut_auto_caps);
			d[2] = r.getDrawable(R.drawable.shortcut_auto_space);
			d[3] = r.getDrawable(R.drawable.shortcut_base_char);
			d[4] = r.getDrawable(R.drawable.shortcut_suggestions);
			d[5] = r.getDrawable(R.drawable.shortcut_auto_select_suggestion);
			d[6] = r.getDrawable(R.drawable.shortcut_enter_for_newline);
			d[7] = r.getDrawable(R.drawable.shortcut_fast_word);
			d[8] = r.getDrawable(R.drawable.shortcut_emotion);
			d[9] = r.getDrawable(R.drawable.shortcut_math_symbol);
			d[10] = r.getDrawable(R.drawable.shortcut_land_full);
			d[11] = r.getDrawable(R.drawable.shortcut_port_full);
			d[12] = r.getDrawable(R.drawable.shortcut_land_win);
			d[13] = r.getDrawable(R.drawable.shortcut_port_win);
			d[14] = r.getDrawable(R.drawable.shortcut_null_as_text);
			d[15] = r.getDrawable(R.drawable.shortcut_fix_thai);
			d[16] = r.getDrawable(R.drawable.shortcut_web_key);

			// When the web key option is on, the URL from the network helper, called with argument
			// 9000, is printed near the bottom.
			if (m_TSwipe.isEnableWebKey()) {
				Network network = m_TSwipe.getNetwork();
				String text = network.getURL(9000);				
				paint.setTextSize(m_RectF.height()/15);
				paint.setColor(Color.WHITE);
				paint.getTextBounds(text, 0, text.length(), m_TextRect);

				int x = (int) (m_RectF.left +(m_RectF.width() - m_TextRect.width()) / 2);
				int y = (int) (m_RectF.bottom - paint.descent() - paint.getTextSize());
				canvas.drawText(text, x, y , paint);
			}
		} else {
			// Language grid: handwriting, then voice, then the languages, each shown only when
			// enabled. The indices are recorded for ACTION_UP.
			if (m_nShortcutsType == SHORTCUTS_TYPE_LANGUAGE) {//InputMethodSelect
				m_nShortcutCount = 0;
				if (TSwipe.Options.ThaiHandwritingRecognitionOn) {
					m_nHandWritingShortcutIndex = 0;
					d[m_nShortcutCount++] = r.getDrawable(R.drawable.sym_keyboard_hand_writing);
				} else {
					m_nHandWritingShortcutIndex = -1;
				}
				if (TSwipe.Options.VoiceRecognitionOn) {
					// Voice follows handwriting. With handwriting off, -1 + 1 gives 0.
					m_nVoiceInputShortcutIndex = m_nHandWritingShortcutIndex + 1;
					d[m_nShortcutCount++] = r.getDrawable(R.drawable.sym_keyboard_voice);
				} else {
					m_nVoiceInputShortcutIndex = -1;					
				}
				// The languages start after the last icon shown, or at 0 when neither icon is
				// shown.
				if (m_nVoiceInputShortcutIndex >= 0) {
					m_nLanguageShortcutIndex = m_nVoiceInputShortcutIndex + 1;
				} else if (m_nHandWritingShortcutIndex >= 0) {
					m_nLanguageShortcutIndex = m_nHandWritingShortcutIndex + 1;
				} else {
					m_nLanguageShortcutIndex = 0;					
				}
			}
		}
		
		int x, y;
		x = (int) m_RectF.left;
		y = (int) m_RectF.top;
		for (int i = 0; i < m_nShortcutCount; i++) {
			d[i].setBounds(0, 0, nw, nw);
			if (i > 0 && i%count == 0) {
				x = (int) m_RectF.left;
				y += w;
			}
			// Language-grid icons are always drawn at full alpha. Fast-menu icons are dimmed to 50
			// of 255 when their setting is off.
			if (m_nShortcutsType == SHORTCUTS_TYPE_LANGUAGE || isShortcutEnable(i)) {
				d[i].setAlpha(255);	
			} else {
				d[i].setAlpha(50);	
			}
			m_Rect.set(x, y, x + nw, y + nw);
			m_Rect.offset(padding, padding);	
			m_CanvasEx.drawImgRatio(d[i], m_Rect, true, true, 1, 1);
			
			x += w;
		}
		
		if (m_nShortcutsType == SHORTCUTS_TYPE_LANGUAGE) {//InputMethodSelect
			m_CanvasEx.setColor2(Color.TRANSPARENT);
			m_CanvasEx.setFontAlign(TSwipe.Options.FontAlign);
			m_CanvasEx.setFontSize(w/2);

			int langCount = m_TSwipe.getKeyboardLanguageCount();
			int curLang = m_TSwipe.getKeyboardLanguage();
			String lang;
			// The first loop only fits the font to the language names. The second draws them,
			// continuing the grid after the icons and marking the current language in blue.
			for (int i = 0; i < langCount; i++) {
				int langId = m_TSwipe.getKeyboardLanguage(i);
				lang = Global.getLanguageShortName(langId);
				lang = Native.ucToUpperCaseWord(lang);
				m_CanvasEx.adjustFontSizeByWidth(lang, nw);
			}
			for (int i = 0; i < langCount; i++) {
				int langId = m_TSwipe.getKeyboardLanguage(i);
				lang = Global.getLanguageShortName(langId);
				lang = Native.ucToUpperCaseWord(lang);

				if (m_nShortcutCount + i > 0 && (m_nShortcutCount + i)%count == 0) {
					x = (int) m_RectF.left;
					y += w;
				}				
				m_Rect.set(x, y, x + nw, y + nw);
				m_Rect.offset(padding, padding);	
				if (curLang == langId) {
					m_CanvasEx.setColor1(Color.rgb(0, 160, 255));
				} else {
					m_CanvasEx.setColor1(Color.WHITE);
				}				
				m_CanvasEx.drawText(lang, m_Rect, false, 1, 1);
				
				x += w;
			}
		}		
		
		String text = "Tap keyboard area to close";
		paint.setTextSize(m_RectF.height()/15);
		paint.setColor(Color.GRAY);
		paint.getTextBounds(text, 0, text.length(), m_TextRect);
		x = (int) (m_RectF.left +(m_RectF.width() - m_TextRect.width()) / 2);
		y = (int) (m_RectF.bottom - paint.descent());
		canvas.drawText(text, x, y , paint);
	}

	
	/**
	 * Opacity panel above the opacity button: a white band the layout's width, an arrow in the
	 * border colour pointing at the button, and two slider rows labelled Keyboard and Border. The
	 * bar and bound rects are stored for ACTION_MOVE.
	 */
	private void drawWindowOSD(Canvas canvas, Paint paint, KeyboardWindow keyboardWindow) {
		KeyboardLayout layout = keyboardWindow.layout;
			
		int h = keyboardWindow.opacityButtonRect.height();
		int line_h = h*3/2;
		int padding = (int) UIMetrics.getWidthPerMM(0.6f);
		int text_size = line_h - padding*6;
		m_Rect.set(keyboardWindow.opacityButtonRect);
		m_Rect.top -= h/2 + h;
		m_Rect.left = layout.getX();
		m_Rect.right = m_Rect.left + layout.getWidth();
		m_Rect.bottom = m_Rect.top + h*3;
		paint.setColor(Color.WHITE);
		canvas.drawRect(m_Rect, paint);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(0);
		canvas.drawLine(m_Rect.left, m_Rect.top, m_Rect.right, m_Rect.top, paint);
		canvas.drawLine(m_Rect.left, m_Rect.bottom, m_Rect.right, m_Rect.bottom, paint);

		// arrow pointing at the opacity button
		m_Path.reset();
		m_Path.moveTo(m_Rect.right, keyboardWindow.opacityButtonRect.top);
		m_Path.lineTo(m_Rect.right - h/2, keyboardWindow.opacityButtonRect.top + h/2);
		m_Path.lineTo(m_Rect.right, keyboardWindow.opacityButtonRect.bottom);
		paint.setColor((TSwipe.Options.WindowBorderOpacity*255/100 << 24) | (TSwipe.Options.WindowBorderColor & 0xffffff));
		canvas.drawPath(m_Path, paint);

		paint.setColor(Color.BLACK);
		paint.setTextSize(text_size);
		int text_y = (int) (paint.getTextSize() - paint.descent()) + (line_h - text_size) / 2;

		m_Rect.bottom = m_Rect.top + line_h;
		String text = "Keyboard";
		paint.getTextBounds(text, 0, text.length(), m_TextRect);
		canvas.drawText(text, m_Rect.left + padding*4, m_Rect.top + text_y, paint);
		
		// The bars start after the label plus 12 gaps and end half a button plus 8 gaps from the
		// right. The bound rects extend 8 gaps past each end, so a drag slightly off the end of a
		// bar still counts.
		int left = m_Rect.left + m_TextRect.width() + padding*12;
		int right = m_Rect.right - h/2 - padding*8;
		int y = (m_Rect.top + m_Rect.bottom)/2;
		int top = m_Rect.top;
		int bottom = m_Rect.bottom;
		keyboardWindow.opacityKeyboardBoundRect.set(left - padding*8, top, right + padding*8, bottom); 
		keyboardWindow.opacityKeyboardBarRect.set(left, top, right, bottom); 
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawLine(left, y, right, y, paint);
		paint.setStyle(Paint.Style.FILL);
		
		m_Rect.offset(0, line_h);
		canvas.drawText("Border", m_Rect.left + padding*4, m_Rect.top + text_y, paint);

		int x;
		// The knob sits at the percentage along the bar. Example: a bar from 100 to 500 at 25%
		// puts the knob at x = 200.
		x = left + (right - left)*(TSwipe.Options.WindowKeyboardOpacity)/100;
		canvas.drawRect(x - padding*1, y - text_size/2, x + padding*1, y + text_size/2, paint);

		y = (m_Rect.top + m_Rect.bottom)/2;
		top = m_Rect.top;
		bottom = m_Rect.bottom;
		keyboardWindow.opacityBorderBoundRect.set(left - padding*8, top, right + padding*8, bottom); 
		keyboardWindow.opacityBorderBarRect.set(left, top, right, bottom); 
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawLine(left, y, right, y, paint);
		paint.setStyle(Paint.Style.FILL);
		x = left + (right - left)*(TSwipe.Options.WindowBorderOpacity)/100;
		canvas.drawRect(x - padding*1, y - text_size/2, x + padding*1, y + text_size/2, paint);
	}


	/**
	 * Draws the points from lineMinPointIndex on as one path. Each real point adds a quadratic
	 * segment that ends at the midpoint toward it, so corners are rounded. Interpolated points are
	 * skipped. With two different colours, a linear gradient runs from the first to the last drawn
	 * point.
	 */
	private void drawSmoothLine(Canvas canvas, Paint paint, 
			int color1, int color2, int lineMinPointIndex) {
		int i = lineMinPointIndex;
		int x1 = m_aTouchPoint[i].x;
		int y1 = m_aTouchPoint[i].y;
		int x2 = m_aTouchPoint[m_nTouchCount - 1].x;
		int y2 = m_aTouchPoint[m_nTouchCount - 1].y;

		if (color1 == color2) {
			paint.setColor(color1);
		} else {
			Shader shader = new LinearGradient(x1, y1, x2, y2, color1, color2, Shader.TileMode.CLAMP);
			paint.setShader(shader);
		}
		
		int xo;
		int yo;
		int xc;
		int yc;
		x1 = m_aTouchPoint[i].x;
		y1 = m_aTouchPoint[i].y;
		i++;
		m_Path.reset();
		m_Path.moveTo(x1, y1);
		for (; i < m_nTouchCount; i++) {
			if(m_aTouchPoint[i].real == false)
				continue;
			xc = m_aTouchPoint[i].x;
			yc = m_aTouchPoint[i].y;
			xo = x1;
			yo = y1;
			m_Path.quadTo(xo, yo, (xc + xo) / 2, (yc + yo) / 2);
			
			x1 = xc;
			y1 = yc;			
		}
		
		// With a glow radius, the path is drawn first with the glow mask at the glow opacity, then
		// again plainly on top.
		if (TSwipe.Options.SwipeLineGlowRadius > 0) {
			paint.setMaskFilter(TSwipe.Options.SwipeLineGlowMaskFilter);
			paint.setAlpha(TSwipe.Options.SwipeLineGlowOpacity);
			canvas.drawPath(m_Path, paint);
			paint.setMaskFilter(null);
		}
		paint.setAlpha(TSwipe.Options.SwipeLineOpacity);
		canvas.drawPath(m_Path, paint);
	}

	
	/**
	 * Same as drawSmoothLine, but joins the real points with straight segments.
	 */
	private void drawStraightLine(Canvas canvas, Paint paint, 
			int color1, int color2, int lineMinPointIndex) {
		int i = lineMinPointIndex;
		int x1 = m_aTouchPoint[i].x;
		int y1 = m_aTouchPoint[i].y;
		int x2 = m_aTouchPoint[m_nTouchCount - 1].x;
		int y2 = m_aTouchPoint[m_nTouchCount - 1].y;

		if (color1 == color2) {
			paint.setColor(color1);
		} else {
			Shader shader = new LinearGradient(x1, y1, x2, y2, color1, color2, Shader.TileMode.CLAMP);
			paint.setShader(shader);
		}
		
		int xc;
		int yc;
		x1 = m_aTouchPoint[i].x;
		y1 = m_aTouchPoint[i].y;
		i++;
		m_Path.reset();
		m_Path.moveTo(x1, y1);
		for (; i < m_nTouchCount; i++) {
			if(m_aTouchPoint[i].real == false)
				continue;
			xc = m_aTouchPoint[i].x;
			yc = m_aTouchPoint[i].y;
			m_Path.lineTo(xc, yc);
			
			x1 = xc;
			y1 = yc;			
		}
		
		if (TSwipe.Options.SwipeLineGlowRadius > 0) {
			paint.setMaskFilter(TSwipe.Options.SwipeLineGlowMaskFilter);
			paint.setAlpha(TSwipe.Options.SwipeLineGlowOpacity);
			canvas.drawPath(m_Path, paint);
			paint.setMaskFilter(null);
		}
		paint.setAlpha(TSwipe.Options.SwipeLineOpacity);
		canvas.drawPath(m_Path, paint);
	}

	
	/**
	 * Draws each piece separately so opacity can rise along the line. Every point is used,
	 * including interpolated ones. Each piece runs from the previous end to the midpoint toward
	 * the next point.
	 */
	private void drawGradientLine(Canvas canvas, Paint paint, 
			int color1, int color2, int lineMinPointIndex) {
		int i = lineMinPointIndex;
		int x1 = m_aTouchPoint[i].x;
		int y1 = m_aTouchPoint[i].y;
		int x2 = m_aTouchPoint[m_nTouchCount - 1].x;
		int y2 = m_aTouchPoint[m_nTouchCount - 1].y;

		if (color1 == color2) {
			paint.setColor(color1);
		} else {
			Shader shader = new LinearGradient(x1, y1, x2, y2, color1, color2, Shader.TileMode.CLAMP);
			paint.setShader(shader);
		}
		
		int xo;
		int yo;
		int xc;
		int yc;
		int alpha;
		int alpha_offset;
		x1 = m_aTouchPoint[i].x;
		y1 = m_aTouchPoint[i].y;
		i++;
		for (; i < m_nTouchCount; i++) {
			xc = m_aTouchPoint[i].x;
			yc = m_aTouchPoint[i].y;
			xo = x1;
			yo = y1;
			m_Path.reset();
			m_Path.moveTo(xo, yo);
			xc = (xc + xo) / 2;
			yc = (yc + yo) / 2;
			m_Path.quadTo(xo, yo, xc, yc);
			
			// segments fade in from the start of the line towards its end
			if (TSwipe.Options.SwipeLineGlowRadius > 0) {
				paint.setMaskFilter(TSwipe.Options.SwipeLineGlowMaskFilter);
				alpha = (i - lineMinPointIndex)*255/(m_nTouchCount - lineMinPointIndex);
				alpha_offset = 255 - TSwipe.Options.SwipeLineGlowOpacity;
				alpha -= alpha_offset;
				if (alpha < 0) {
					alpha = 0;
				} else if (alpha > 255) {
					alpha = 255;
				}
				paint.setAlpha(alpha);
				canvas.drawPath(m_Path, paint);
				paint.setMaskFilter(null);
			}
			// Alpha ramps from 0 to 255 along the line, is lowered by 255 minus the opacity
			// option, and is clamped. Example: 10 points, opacity 200, fifth piece: 5*255/10 =
			// 127, minus 55 gives 72.
			alpha = (i - lineMinPointIndex)*255/(m_nTouchCount - lineMinPointIndex);
			alpha_offset = 255 - TSwipe.Options.SwipeLineOpacity;
			alpha -= alpha_offset;
			if (alpha < 0) {
				alpha = 0;
			} else if (alpha > 255) {
				alpha = 255;
			}
			paint.setAlpha(alpha);
			canvas.drawPath(m_Path, paint);
			
			x1 = xc;
			y1 = yc;			
		}
	}


	/**
	 * Dashes: each piece runs from the previous point halfway to the next, leaving the other half
	 * blank. Every point is used.
	 */
	private void drawDashedLine(Canvas canvas, Paint paint, 
			int color1, int color2, int lineMinPointIndex) {
		int i = lineMinPointIndex;
		int x1 = m_aTouchPoint[i].x;
		int y1 = m_aTouchPoint[i].y;
		int x2 = m_aTouchPoint[m_nTouchCount - 1].x;
		int y2 = m_aTouchPoint[m_nTouchCount - 1].y;

		if (color1 == color2) {
			paint.setColor(color1);
		} else {
			Shader shader = new LinearGradient(x1, y1, x2, y2, color1, color2, Shader.TileMode.CLAMP);
			paint.setShader(shader);
		}
		
		int xo;
		int yo;
		int xc;
		int yc;
		x1 = m_aTouchPoint[i].x;
		y1 = m_aTouchPoint[i].y;
		i++;
		for (; i < m_nTouchCount; i++) {
			xc = m_aTouchPoint[i].x;
			yc = m_aTouchPoint[i].y;
			xo = x1;
			yo = y1;
			m_Path.reset();
			m_Path.moveTo(xo, yo);
			// only the first half of each segment is drawn, leaving gaps
			m_Path.lineTo((xc + xo) / 2, (yc + yo) / 2);
			
			if (TSwipe.Options.SwipeLineGlowRadius > 0) {
				paint.setMaskFilter(TSwipe.Options.SwipeLineGlowMaskFilter);
				paint.setAlpha(TSwipe.Options.SwipeLineGlowOpacity);
				canvas.drawPath(m_Path, paint);
				paint.setMaskFilter(null);
			}
			paint.setAlpha(TSwipe.Options.SwipeLineOpacity);
			canvas.drawPath(m_Path, paint);
			
			x1 = xc;
			y1 = yc;			
		}
	}


    // Draw Gradient
    private void drawGradientDashedLine(Canvas canvas, Paint paint, int nColorBegin, int nColorEnd, int nFirst) {
        // Get points
        int x1 = m_aTouchPoint[nFirst].x;
        // Like drawDashedLine, but each dash gets the rising alpha of drawGradientLine.
        int y1 = m_aTouchPoint[nFirst].y;
        int x2 = m_aTouchPoint[m_nTouchCount - 1].x;
        int y2 = m_aTouchPoint[m_nTouchCount - 1].y;

        // Set gradient color
        if (nColorBegin == nColorEnd) {
            paint.setColor(nColorBegin);
        } else {
            Shader shader = new LinearGradient(x1, y1, x2, y2, nColorBegin, nColorEnd, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }

        // Draw
        int xLast = x1;
        int yLast = y1;
        for (int i = nFirst + 1; i < m_nTouchCount; i++) {
            // Get next point
            int x = 0;
            int y = 0;
            x = m_aTouchPoint[i].x;
            y = m_aTouchPoint[i].y;

            // Add line to path
            m_Path.reset();
            m_Path.moveTo(xLast, yLast);
            m_Path.lineTo((x + xLast) / 2, (y + yLast) / 2);

            // Glow line
            if (TSwipe.Options.SwipeLineGlowRadius > 0) {
                // Set mask
                paint.setMaskFilter(TSwipe.Options.SwipeLineGlowMaskFilter);

                // Calc opacity
                int nOpacity = i - nFirst;
                nOpacity = 255 * nOpacity / (m_nTouchCount - nFirst);
                nOpacity -= 255 - TSwipe.Options.SwipeLineGlowOpacity;
                if (nOpacity < 0) nOpacity = 0;
                else if (nOpacity > 255) nOpacity = 255;

                // Draw path
                paint.setAlpha(nOpacity);
                canvas.drawPath(m_Path, paint);

                // Unset mask
                paint.setMaskFilter(null);
            }

            // Calc opacity
            int nOpacity = i - nFirst;
            nOpacity = 255 * nOpacity / (m_nTouchCount - nFirst);
            nOpacity -= 255 - TSwipe.Options.SwipeLineOpacity;
            if (nOpacity < 0) nOpacity = 0;
            else if (nOpacity > 255) nOpacity = 255;

            // Draw path
            paint.setAlpha(nOpacity);
            canvas.drawPath(m_Path, paint);

            // Assign last point
            xLast = x;
            yLast = y;
        }
    }


    // Get key index
    private int getKeyIndex(int x, int y) {
        // Coordinates are padding-relative. Returns -1 when the layout reports no nearest key.
        KeyboardLayout keyboardLayout = getCurrentLayout();

        KeyboardLayout.SectionKey key = keyboardLayout.getNearestKey(x, y);
        return (key != null) ? key.m_nIndex : -1;
    }


    // Key operation methods
    private void sendKeyChar(char nCode) {
        // After a swiped word, a letter typed with swipe enabled is passed on as composing text to
        // extend the word. Anything else first finishes that word with its actions, then sends the
        // character normally.
        if (m_TSwipe.isEnableSwipe() && m_blAutoSpacePlus && Native.ucIsAlphabet(nCode)) {
            m_TSwipe.onComposingText(Character.toString(nCode), false, true, true);
            m_blAutoSpacePlus = false;
        } else {
            if (m_blAutoSpacePlus) {
                m_TSwipe.finishComposingTextWithActions(false, true);
                m_blAutoSpacePlus = false;
            }
            m_TSwipe.onChar(nCode);
            m_TSwipe.onRelease(nCode);
        }
    }

    private void sendKeyCode(int nCode) {
        // Delete right after a swiped word removes the whole composing word if there is one, and
        // hides the temporary suggestions.
        if (m_blAutoSpacePlus && nCode == KeyEvent.KEYCODE_DEL) {
            InputConnectionEx inputConnectionEx = m_TSwipe.getInputConnectionEx();
            if (inputConnectionEx.hasComposingText()) {
                inputConnectionEx.deleteComposingText();
            } else {
                m_TSwipe.onSoftwareKey(nCode);
                m_TSwipe.onRelease(nCode);
            }
            m_TSwipe.hideTempSuggestions();
            m_blAutoSpacePlus = false;
        } else {
            // Other positive codes finish the composing word first. Negative command codes leave
            // it in place.
            if (m_blAutoSpacePlus && nCode > 0) {
                m_TSwipe.finishComposingTextWithActions(true, true);
                m_blAutoSpacePlus = false;
            }
            m_TSwipe.onSoftwareKey(nCode);
            m_TSwipe.onRelease(nCode);
        }
    }

    private void sendKeyText(String strText) {
        m_TSwipe.appendText(strText, false);
    }


    // Send a key
    private void sendKey(int nIndex) {
        // Resolves one key press into a character, code, text or command. blSend true picks the
        // base side and false the alternate side, and shift and long press adjust that choice as
        // described below. A -1 index or a missing key is ignored.
        if (nIndex == -1) {
            return;
        }

        KeyboardLayout keyboardLayout = getCurrentLayout();

        // Get char code
        KeyboardLayout.SectionKey key = keyboardLayout.getKey(nIndex);
        if (key == null) {
            return;
        }

        // Get alt mode
        int nKeyCode = KeyEvent.KEYCODE_UNKNOWN;
        boolean blSend = true;
        boolean blUpperCase = false;
        boolean blReverseCase = false;
        // Shift: on a swap layout with a non-Latin base, a key with both characters sends its
        // alternate. Otherwise the base is sent upper-cased.
        if (keyboardLayout.isShifted()) {
            if (!Native.ucIsLatinAlphabet(key.m_nBaseChar) && keyboardLayout.isShiftedSwap()) {
                if (key.m_nBaseChar != '\0' && key.m_nAltChar != '\0') {
                    blSend = false;
                }
            } else {
                blSend = true;
                blUpperCase = true;
            }
        }
        boolean blHasAlt = key.hasAlt();
        // LatinNoAltChar forces the base side and removes the alternate for Latin letters.
        if (TSwipe.Options.LatinNoAltChar) {
            if (Native.ucIsLatinAlphabet(key.m_nBaseChar)) {
                blSend = true;
                blHasAlt = false;
            }
        }
        // A long press flips to the other side when the key has an alternate. A Latin letter
        // without one has its case reversed instead. Example: shift on plus a long press on 'a'
        // with no alternate: upper-casing gives 'A', and the reversal gives 'a'.
        if (m_blLongPress) {
            if (blHasAlt) {
                blSend = !blSend;
            } else {
                if (Native.ucIsLatinAlphabet(key.m_nBaseChar)) {
                    blReverseCase = true;
                }
            }
        }

        // Get alt chars
        char nBaseChar = '\0';
        // Each side falls back from character, to code, to plain text. Text is sent right here.
        if (blSend) {
            if (key.m_nBaseChar != '\0') {
                nBaseChar = key.m_nBaseChar;
            } else if (key.m_nBaseCode != 0) {
                nKeyCode = key.m_nBaseCode;
            } else  {
                if (blUpperCase) {
                    sendKeyText(Native.ucToUpperCaseWord(key.getBase()));
                } else {
                    sendKeyText(key.getBase());
                }
            }
        } else {
            if (key.m_nAltChar != '\0') {
                nBaseChar = key.m_nAltChar;
            } else if (key.m_nAltCode != 0) {
                nKeyCode = key.m_nAltCode;
            } else  {
                if (blUpperCase) {
                    sendKeyText(Native.ucToUpperCaseWord(key.getAlt()));
                } else {
                    sendKeyText(key.getAlt());
                }
            }
        }

        // Send key code
        if (nKeyCode == -150) {
            // Code -150 with parameters sends the character whose number is parameter 1 on the
            // chosen side. Without parameters it sends that side's text.
            if (key.m_aBaseParams != null) {
                String strParam = null;
                if (blSend) {
                    if (key.m_aBaseParams.length > 1) {
                        strParam = key.m_aBaseParams[1];
                    }
                } else {
                    if (key.m_aAltParams.length > 1) {
                        strParam = key.m_aAltParams[1];
                    }
                }
                if (strParam != null) {
                    nBaseChar = (char) Global.getIntValue(strParam, 0);
                    sendKeyChar(nBaseChar);
                }
            } else {
                if (blSend) {
                    sendKeyText(key.getBase());
                } else {
                    sendKeyText(key.getAlt());
                }
            }
        } else {
            // Send a char
            if (nBaseChar != '\0') {
                // Case changes are applied to the resolved character before it is sent.
                char nChar = nBaseChar;
                if (blUpperCase) {
                    nChar = Native.ucToUpperCase(nChar);
                }
                if (blReverseCase) {
                    if (Character.isUpperCase(nChar)) {
                        nChar = Native.ucToLowerCase(nChar);
                    } else if (Character.isLowerCase(nChar)) {
                        nChar = Native.ucToUpperCase(nChar);
                    }
                }
                sendKeyChar(nChar);
            } else if (nKeyCode != 0) {
                // Key preset
                switch (nKeyCode) {
                    case -110:
                        // A shortcuts request only opens from SHORTCUTS_STATE_NONE, so repeated
                        // presses leave the chosen type unchanged.
                        if (m_nShortcutsState == SHORTCUTS_STATE_NONE) {
                            m_nShortcutsState = SHORTCUTS_STATE_WAITING_SHOW;
                            m_nShortcutsType = SHORTCUTS_TYPE_LANGUAGE;
                            invalidateAll();
                        }
                        break;
                    case -102:
                        if (m_nShortcutsState == SHORTCUTS_STATE_NONE) {
                            m_nShortcutsState = SHORTCUTS_STATE_WAITING_SHOW;
                            m_nShortcutsType = SHORTCUTS_TYPE_FAST_MENU;
                            invalidateAll();
                        }
                        break;
                    case -109:
                    case -108:
                    case -107:
                    case -105:
                    case KeyEvent.KEYCODE_SYM:
                    case KeyEvent.KEYCODE_NUM:
                        // Layout-change commands pass parameter 1 of the chosen side, or "" when
                        // there is none.
                        String strParam = "";
                        if (blSend) {
                            if (key.m_aBaseParams.length > 1) {
                                strParam = key.m_aBaseParams[1];
                            }
                        } else {
                            if (key.m_aAltParams.length > 1) {
                                strParam = key.m_aAltParams[1];
                            }
                        }
                        m_TSwipe.onChangeLayout(nKeyCode, 0, strParam);
                        break;
                    default:
                        sendKeyCode(nKeyCode);
                        break;
                }
            }
        }
    }


    // Multitap
    private boolean IsMultiTapKey (int nIndex) {
        // A key counts as multi-tap when it has an alternate.
        KeyboardLayout keyboardLayout = getCurrentLayout();

        boolean blIsMultiTap = false;
        if (nIndex != -1 && nIndex < keyboardLayout.getKeyCount()) {
            KeyboardLayout.SectionKey key = getKeyLayout(nIndex);
            blIsMultiTap = key.hasAlt();
        }
        return blIsMultiTap;
    }

    /**
     * Two-character string used in the swipe texts: the base followed by the alternate, or the
     * base twice. Example: base 'a' with alternate '1' gives "a1", base 'b' alone gives "bb", and
     * a key without a base character gives "".
     */
    private String getKeyString(int nIndex) {
        String strText = "";
        if (nIndex != -1) {
            KeyboardLayout.SectionKey key = getKeyLayout(nIndex);
            if (key.m_nBaseChar != '\0' && key.m_nAltChar != '\0') {
                strText = String.valueOf(key.m_nBaseChar) + String.valueOf(key.m_nAltChar);
            } else if (key.m_nBaseChar != '\0') {
                strText = String.valueOf(key.m_nBaseChar) + String.valueOf(key.m_nBaseChar);
            }
        }
        return strText;
    }


    // Process wait state and sequence
    private void showWait(int nCount) {
        // Assign from param
        m_nWaitCounter = nCount;
        // Start timer
        m_nWaitState = WAIT_STATE_COUNT;
        // Restarts the countdown. Any pending tick is removed first, so the 1 s rhythm starts
        // over.
        m_Handler.removeMessages(MSG_WAIT_COUNT);
        Message msg = m_Handler.obtainMessage(MSG_WAIT_COUNT);
        m_Handler.sendMessageDelayed(msg, WAIT_COUNT_INTERVAL);
    }


    // Init key down
    private void initKeyDown(MotionEvent me, int x, int y, int nIndex, String strText) {
        // ForTablet
        int yNoPad = y - getPaddingTop();

        // The pointer count is read through reflection on platform level 5 and above. It stays 1
        // if that fails.
        int nPointerCount = 1;
        if (Build.VERSION.SDK_INT >= 5) {
            try {
                Class<?> CMotionEvent = Class.forName("android.view.MotionEvent");
                Method getPointerCount = CMotionEvent.getMethod("getPointerCount");
                nPointerCount = (Integer) getPointerCount.invoke(me);
            } catch (Exception e) {
                // do nothing
            }
        }

        if (nIndex != -1) {
            KeyboardLayout.SectionKey key = getKeyLayout(nIndex);
            // A single-finger press on a key with a printable character starts a possible swipe.
            // The touch buffer is reset to this point, and every swipe string starts as this key's
            // text.
            if (nPointerCount == 1 && (key.m_nBaseChar > 31 || key.m_nAltChar > 31)) {
                // Stamp char index for gesture
                m_nCharIndexFrom = Native.osGetCharIndex(strText.charAt(0));
                m_nCharIndexTo = -1;
                m_nDirFrom = 0;
                m_nDirTo = 0;

                // Assign start key
                m_nKeyIndexGesture = nIndex;
                // Init touch points
                m_aTouchPoint[0].x = x;
                m_aTouchPoint[0].y = y;
                m_aTouchPoint[0].degree = -1.0;
                m_aTouchPoint[0].real = true;
                m_aTouchPoint[0].loop = false;
                m_aTouchPoint[0].text = strText;
                m_aTouchPoint[0].key = key;
                // Init touch count
                m_nTouchCount = 1;
                // Init proximity checks
                int nPadding = (int) UIMetrics.getHeightPerMM(2.0F);
                // The proximity flags compare the touch y, without top padding, against the key's
                // top and bottom edges using a 2 mm band.
                if (yNoPad <= key.m_y + nPadding) {
                    m_blProxUp = true;
                } else {
                    m_blProxUp = false;
                }
                if (yNoPad >= key.m_y + key.m_nHeight - nPadding) {
                    m_blProxDown = true;
                } else {
                    m_blProxDown = false;
                }
                m_blProxLeft = true;
                m_blProxRight = true;
                m_PathText = strText;
                m_GestureText = strText;
                m_GestureChar = strText;
                m_ScoreText = strText;
                m_LastScoreChar = strText;
                m_nDegreeLoop = 0;
                m_rLastDegree = 0.0;
                // Init loop count
                m_nLoopCount = 0;

                m_PreviewKey.setCount(0);
                m_PreviewKey.setPlus(false);

                showKeyPreview(nIndex, x, y, false, false, false, 300);
            } else {
                if (key.m_nBaseCode == -111) {
                    showKeyPreview(nIndex, x, y, false, false, false, 300);
                }
                // Keys without printable characters clear the touch buffer, so no swipe line
                // starts. Key -111 still shows its preview.
                m_nTouchCount = 0;
            }

            // Check repeatable key
            if (key.m_isRepeatable) {
                // A repeatable key starts MSG_REPEAT. Any other key becomes the held key and gets
                // a fresh long-press schedule.
                m_nKeyIndexRepeat = nIndex;
                m_Handler.removeMessages(MSG_REPEAT);
                Message msg = m_Handler.obtainMessage(MSG_REPEAT);
                m_Handler.sendMessageDelayed(msg, REPEAT_START_DELAY);
            } else {
                m_nKeyIndexDown = nIndex;
                m_Handler.removeMessages(MSG_LONGPRESS);
                m_Handler.removeMessages(MSG_LONGPRESS_SPECIAL);
                m_Handler.removeMessages(MSG_POPUP_KEYS);
                m_Handler.removeMessages(MSG_LONGPRESS_SHIFT_1);
                m_Handler.removeMessages(MSG_LONGPRESS_SHIFT_2);
                m_Handler.removeMessages(MSG_LONGPRESS_SHIFT_0);
                // Check second level
                if (key.m_nBaseCode == -111) {
                    // Long-press schedule: key -111 starts the shift stages after 500 ms. Other
                    // keys with a code are sent by MSG_LONGPRESS_SPECIAL after 300 ms. Character
                    // keys get MSG_LONGPRESS after SecondLevelDelay, or go straight to the pad
                    // after PopupPadDelay when SecondLevelDelay is 0.
                    Message msg = m_Handler.obtainMessage(MSG_LONGPRESS_SHIFT_1, me);
                    m_Handler.sendMessageDelayed(msg, 500);
                } else {
                    if (key.m_nBaseCode != KeyEvent.KEYCODE_UNKNOWN) {
                        Message msg = m_Handler.obtainMessage(MSG_LONGPRESS_SPECIAL, me);
                        m_Handler.sendMessageDelayed(msg, MSG_LONGPRESS_SPECIAL_DELAY);
                    } else {
                        if (TSwipe.Options.SecondLevelDelay > 0) {
                            // Delay to show second level
                            Message msg = m_Handler.obtainMessage(MSG_LONGPRESS, me);
                            m_Handler.sendMessageDelayed(msg, TSwipe.Options.SecondLevelDelay);
                        } else {
                            // Delay to show popup pad
                            if (TSwipe.Options.PopupPadDelay > 0) {
                                Message msg = m_Handler.obtainMessage(MSG_POPUP_KEYS, me);
                                m_Handler.sendMessageDelayed(msg, TSwipe.Options.PopupPadDelay);
                            }
                        }
                    }
                }
            }

            // Check do something on key press
            if (TSwipe.Options.DrawButtonOnKeyPress) {
                // Repaints only this key, showing its pressed look.
                invalidateKeyIndex(nIndex);
            }
        }
    }


    /**
     * Shows a short toast using the view's context.
     */
    public void ShowShortToast(String msg) {
        Toast.makeText(this.getContext(), msg, Toast.LENGTH_SHORT).show();
    }


    // Convert multi-touch
    private void getMultiTouchIndice(MotionEvent me) {
        // Maps each pointer to the key under it, indexed by pointer id, so every finger's key is
        // drawn pressed. Runs only for registered users; on any failure the map stays cleared.
        if (Build.VERSION.SDK_INT >= 5) {
            if (m_TSwipe.isRegistered()) {
                try {
                    // Settings
                    int nLeftBorder = TSwipe.Options.LeftBorderWidth;
                    int nRightBorder = TSwipe.Options.RightBorderWidth;
                    // Touch x is shifted by the left border and stretched from the area between
                    // the borders back to the full width, the same way as in onTouchEvent.
                    float fWidth = this.getWidth() - (nLeftBorder + nRightBorder);

                    // Get action
                    int nAction = me.getAction();
                    int nActionCode = nAction & MotionEvent.ACTION_MASK;

                    // Get pointer count
                    Class<?> CMotionEvent = Class.forName("android.view.MotionEvent");
                    Method getPointerCount = CMotionEvent.getMethod("getPointerCount");
                    Method getPointerId = CMotionEvent.getMethod("getPointerId", int.class);
                    Method getX = CMotionEvent.getMethod("getX", int.class);
                    Method getY = CMotionEvent.getMethod("getY", int.class);
                    int nPointerCount = (Integer) getPointerCount.invoke(me);

                    // Reset
                    for (int i = 0; i < 10; i++) {
                        m_anMultiKeyIndexDown[i] = -1;
                    }

                    // Build key indice from pointing indice
                    if (!(nActionCode == MotionEvent.ACTION_UP && nPointerCount <= 1)) {
                        // On the last finger's ACTION_UP, the map is left cleared.
                        for (int i = 0; i < nPointerCount; i++) {
                            // Get pointer id, some device report bad id, so skip incorrect id.
                            int nId = (Integer) getPointerId.invoke(me, i);
                            // Ids outside 0..9 would overflow the array, so they are skipped.
                            if (nId < 0 || nId >= 10) {
                                continue;
                            }

                            // Get pointer position
                            int x = ((Float) getX.invoke(me, i)).intValue();
                            int y = ((Float) getY.invoke(me, i)).intValue();
                            x -= nLeftBorder;
                            if (x < 0) x = 0;
                            x = (int) (x * (this.getWidth() / fWidth));
                            if (x >= this.getWidth()) x = this.getWidth() - 1;

                            // For tablet
                            x -= getPaddingLeft();
                            y -= getPaddingTop();
                            // Get key by point
                            int nIndex = getKeyIndex(x, y);
                            // Assign key index
                            m_anMultiKeyIndexDown[nId] = nIndex;
                        }
                    }
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }


    private int signOf(int n) {
        return (n < 0) ? -1 : (n > 0) ? +1 : 0;
    }


    /**
     * Looks past the end of the swipe for the next key. It takes the last two distinct points and
     * samples along that line at distances starting from their separation and growing by
     * nDistance. It returns the key string of the first key other than nIndex. It returns "" with
     * fewer than three points, when all the points coincide, or when a sample hits no key.
     */
    private String traceLastChar(int nIndex, int nDistance) {
        String strText = "";
        if (nIndex != -1 && m_nTouchCount > 2) {
            int x1 = m_aTouchPoint[m_nTouchCount - 1].x;
            int y1 = m_aTouchPoint[m_nTouchCount - 1].y;
            int i = m_nTouchCount - 2;
            int x2 = m_aTouchPoint[i].x;
            int y2 = m_aTouchPoint[i].y;
            // Steps back over repeated points so the direction is defined.
            while (x2 == x1 && y2 == y1 && i > 0) {
                i--;
                x2 = m_aTouchPoint[i].x;
                y2 = m_aTouchPoint[i].y;
            }
            if (!(x2 == x1 && y2 == y1)) {
                double rDistance = Native.lineDistance(x2, y2, x1, y1);
                double rCount = rDistance;
                while (true) {
                    int x3 = Native.pointByDistance(x2, x1, rDistance, -rCount);
                    int y3 = Native.pointByDistance(y2, y1, rDistance, -rCount);
                    // Increase distance
                    rCount += nDistance;
                    // Get index
                    int nNewIndex = getKeyIndex(x3 - getPaddingLeft(), y3 - getPaddingTop());
                    if (nNewIndex != -1) {
                        if (nNewIndex == nIndex) {
                            continue;
                        } else {
                            strText = getKeyString(nNewIndex);
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        return strText;
    }


    // Stop preview
    private void stopPreviewWord() {
        // Stop update task
        m_blPreviewTaskRunning = false;
        // Stop engine
        DatabaseManager databaseManager = m_TSwipe.getDatabaseManager();
        // Stops the background loop and any running match, then spins until the task clears
        // m_UpdatePreviewTask as its last step.
        if (databaseManager.isMatchingWord()) {
            databaseManager.stopMatchingWord();
        }
        // Wait task stop
        while (m_UpdatePreviewTask != null) {
            // Wait
        }
    }


    // Update preview
    private void updatePreviewWord() {
        // Check swipe available
        if (TSwipe.Options.SwipePreviewType == TSwipe.SWIPE_PREVIEW_TYPE_WORD || TSwipe.Options.SwipePreviewType == TSwipe.SWIPE_PREVIEW_TYPE_WORD_ON_BAR) {
            // Matching
            DatabaseManager databaseManager = m_TSwipe.getDatabaseManager();
            // Matches the swipe so far against the dictionary and shows the top word. Runs only
            // for the word preview types.
            KeyboardLayout keyboardLayout = getCurrentLayout();
            int nLangCode = keyboardLayout.getLanguage();
            // Get last char
            m_LastChar = traceLastChar(m_nKeyIndexMove, m_nPointDistance);
            // Query preview word
            databaseManager.matchWord(nLangCode, TSwipe.Options.ProxLevel, m_blProxUp, m_blProxDown, m_blProxLeft, m_blProxRight, m_LastChar, m_PathText, m_GestureText, m_ScoreText);
            // Notify candidate preview word if found
            if (databaseManager.getWordCount() > 0) {
                m_LastWord = databaseManager.getWord(nLangCode, 0);
                // Show word preview
                showWordPreview(m_nKeyIndexMove, m_LastWord, m_xTouch, m_yTouch, 300);
            }
        }
    }

	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Tracking is switched off before the event is handed to the gesture detector.
		m_UIGestureDetector.setTrackEvent(false);
		m_UIGestureDetector.trackTouchEvent(me);
			
		// Scaling: x is shifted by the left border, clamped at 0 and stretched so the area between
		// the borders covers the full width. Example: width 1000 with 50 px borders gives a rate
		// of 1000/900, so a touch at 500 becomes 450 and then 500.
		int iCtl = me.getAction() & MotionEvent.ACTION_MASK;
        int xTouch = (int)me.getX();
        int yTouch = (int)me.getY(); 
        int rxTouch = (int)me.getRawX();
        int ryTouch = (int)me.getRawY();
        long TIMESTAMP = me.getEventTime(); 
		
		int LeftBorderWidth = TSwipe.Options.LeftBorderWidth;
		int RightBorderWidth = TSwipe.Options.RightBorderWidth;
		float nRate = (float)getWidth() / (float)(getWidth() - (LeftBorderWidth + RightBorderWidth));
		
		xTouch -= LeftBorderWidth;
		if (xTouch < 0) xTouch = 0;
		xTouch = (int)(xTouch * nRate);
		if (xTouch >= getWidth()) xTouch = getWidth() - 1;

		// x and y are padding-relative, for key lookup. kxTouch and kyTouch are relative to the
		// layout origin, for the menu, voice and handwriting targets. xTouch and yTouch stay in
		// view coordinates, for the window, pad and grid rects.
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
        // The default point spacing is 2 mm. On a key, it becomes half of that key's shorter side.
        m_nPointDistance = UIMetrics.WidthPer2MM;
        
        m_xTouch = xTouch;
        m_yTouch = yTouch;
        
        // Key lookup and the multi-pointer map are skipped on the handwriting and voice screens.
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
			// Window buttons are checked first, and a hit consumes the press.
			boolean blCloseUp = true;
			
			if (m_TSwipe.isWindowMode()) {
				if (window.opacityButtonRect.contains(xTouch, yTouch)) {
					if (m_nWindowOSDState == WINDOW_OSD_STATE_SHOW) {
						m_nWindowOSDState = WINDOW_OSD_STATE_NONE;
					} else {
						m_nWindowOSDState = WINDOW_OSD_STATE_SHOW;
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
					// The move button cycles through the values 0, 1 and 2, shown by the XY, X and
					// Y icons.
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
					// A press on the grip starts a window drag, measured in raw screen
					// coordinates.
					m_nWindowState = WINDOW_STATE_MOVE;
					m_LastRawTouchX = rxTouch;
					m_LastRawTouchY = ryTouch;
					
					blCloseUp = false;
				}
			}
			
			if (blCloseUp) {
				// Normal press handling runs only when no menu, countdown, pad, shortcut grid or
				// opacity panel is open.
				if (m_nMenuState == MENU_STATE_NONE && m_nWaitState == WAIT_STATE_NONE && m_nPopupKeysState == POPUP_KEYS_STATE_NONE && m_nShortcutsState == SHORTCUTS_STATE_NONE && m_nWindowOSDState == WINDOW_OSD_STATE_NONE) {
					if (m_blVoiceInputOn) {
						if (m_VoiceInputCloseRect.contains(kxTouch, kyTouch) == false &&
							m_VoiceInputLanguageRect.contains(kxTouch, kyTouch) == false) {
							// On the voice screen, a press outside the close and language targets
							// turns voice commands on until release.
							enableVoiceCommand(true);
						}
					} else if (i != -1) {
						if (keyLayout.m_nBaseCode == -100) {
							m_nMenuState = MENU_STATE_DRAG;
							// Menu key: starts a drag with the edge at the finger
							// (m_aTouchPoint[2].x = 0) and an open threshold of half the width.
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
							// Other keys: records the press time and key, then runs the key-down
							// logic.
							m_nTouchTime = me.getEventTime();
							m_nTouchIndex = i;
							
							initKeyDown(me, xTouch, yTouch, i, keyText);
							m_TSwipe.onPress(getKeyLayout(i).m_nBaseCode);
						}
					} else {
						// Off the keys on the handwriting screen: a press inside the paper starts
						// a stroke, a press on the thumb starts scrolling with the grab offset,
						// and anywhere else clears the touch buffer.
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
							// The grab offset is the finger x minus the thumb's distance from the
							// start of the bar.
							m_xHandWritingScroll = kxTouch - (m_HandWritingScrollThumbRect.left - m_HandWritingScrollRect.left);
						} else {
							m_nTouchCount = 0;
						}
						
						m_TSwipe.onPress(0);
					}
        		} else {
        			if (m_nMenuState == MENU_STATE_SHOW && m_nWaitState == WAIT_STATE_NONE) {
        			// The close target starts a closing drag with its threshold at a quarter of
        			// the width.
        			if (m_MenuCloseRect.contains(kxTouch, kyTouch)) {
						m_nMenuState = MENU_STATE_DRAG;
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
						// Records the down position in MENU_STATE_SHOW, so a later move can detect
						// a horizontal drag of more than 10 px.
						m_aTouchPoint[3].x = kxTouch;
						m_aTouchPoint[3].y = kyTouch;
					}
        			}
        		}
        	}
			
			break;
			  
		case MotionEvent.ACTION_UP: 
			DatabaseManager databaseManager;
			
			// Every release frees the opacity slider lock.
			window.focusControl = FOCUS_NONE;
			
			// End of a window drag or resize: cancels pending messages and key state, then saves
			// the window position.
			if (m_nWindowState != WINDOW_STATE_NONE) {
				ClearMessages();
				m_PreviewKeyPopup.dismiss();
				m_nKeyIndexGesture = NOT_A_KEY;
				m_nKeyIndexDown = m_nKeyIndexPopup = m_nKeyIndexMove = m_nKeyIndexRepeat = m_nKeyIndexGesture = m_nKeyIndexLast = NOT_A_KEY;
				for (i = 0; i < 10; i++) {
					m_anMultiKeyIndexDown[i] = -1;
				}
				m_blDrawGesture = false;
				m_TSwipe.saveKeyboardWindowPos();
				invalidateAll();
				m_nWindowState = WINDOW_STATE_NONE;
			} else if (m_nWindowOSDState == WINDOW_OSD_STATE_SHOW) {
				// Opacity changes are saved once per release.
				if (window.opacityChanged) {
					window.opacityChanged = false;
					m_TSwipe.saveWindowOpacity(0);
				}
        	} else if (m_nMenuState == MENU_STATE_DRAG) {
            	// On release, a panel edge left of the threshold goes to MENU_STATE_ANIM_SHOW,
            	// otherwise to MENU_STATE_ANIM_HIDE. MSG_ANIM_MENU then drives the animation,
            	// starting after 10 ms.
            	if (m_aTouchPoint[0].x < m_aTouchPoint[3].x) m_nMenuState = MENU_STATE_ANIM_SHOW;
            	else						   				 m_nMenuState = MENU_STATE_ANIM_HIDE;
            	m_aTouchPoint[1].x = m_aTouchPoint[0].x;
            	m_aTouchPoint[1].y = m_aTouchPoint[0].y;
            	m_aTouchPoint[2].x = 0;
            	m_aTouchPoint[2].y = 0;
            	m_Handler.removeMessages(MSG_ANIM_MENU);
            	Message ANIMATE = m_Handler.obtainMessage(MSG_ANIM_MENU);
            	m_Handler.sendMessageDelayed(ANIMATE, ANIM_MENU_INTERVAL);
            } else if (m_nMenuState == MENU_STATE_SHOW && m_nWaitState == WAIT_STATE_NONE) {
                // With the About or demo bubble open: the link opens the site via code -129 and
                // closes the menu, Activate schedules activation once, and a tap anywhere else
                // except on About closes the bubble.
                if (m_nSubMenu == SUBMENU_ABOUT || m_nSubMenu == SUBMENU_DEMO) {
                	if (m_MenuURLRect.contains(kxTouch, kyTouch)) {
            			m_TSwipe.onSoftwareKey(-129);
            			m_nMenuState = MENU_STATE_NONE;
            			m_nSubMenu = SUBMENU_NONE;
            			invalidateAll();
            		} else if (m_ButtonActivateRect.contains(kxTouch, kyTouch)) {
            			// The pressed flag prevents a second activation while one is pending.
            			if (m_blActivatePress == false) {
        	        		Message ACTIVATE = m_Handler.obtainMessage(18);
        	        		m_Handler.sendMessageDelayed(ACTIVATE, 1000);
        	        		m_blActivatePress = true;
        	        		invalidateAll();
            			}
            		} else if (!m_MenuAboutRect.contains(kxTouch, kyTouch)) {
            			m_nSubMenu = SUBMENU_NONE;
            			invalidateAll();
            		}
                } else if (m_nSubMenu == 3) {
                	// License bubble: the link opens the license page, and a tap outside the
                	// license rect closes the bubble.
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
					// No bubble open: Settings sends -125 and closes the menu, while About and
					// License toggle their bubbles.
					if (m_MenuSettingsRect.contains(kxTouch, kyTouch)) {
						m_TSwipe.onSoftwareKey(-125);
            			m_nMenuState = MENU_STATE_NONE;
            			m_nSubMenu = SUBMENU_NONE;
            			invalidateAll();
            		} else if (m_MenuAboutRect.contains(kxTouch, kyTouch)) {
            			if (m_nSubMenu == SUBMENU_ABOUT || m_nSubMenu == SUBMENU_DEMO) {
            				m_nSubMenu = SUBMENU_NONE;
            			} else {
            				m_nSubMenu = SUBMENU_ABOUT;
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
            } else if (m_nMenuState == MENU_STATE_NONE && m_nWaitState == WAIT_STATE_NONE && m_nWindowOSDState == WINDOW_OSD_STATE_NONE) {
				// Normal release: pending long-press, repeat and hold messages are cancelled
				// first, so none of them fires after the finger is up.
				ClearMessages();
				
				if (m_blHandWritingOn) {
					if (m_nTouchCount > 0) {
						// A finished stroke is added with points 1 mm apart, interpolated between
						// samples, and with x shifted by the scroll offset into paper coordinates.
						// The recognised text becomes the composing text.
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
									// Fills the gap between two samples every 1 mm, then adds the
									// sample itself with the last distance.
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
							if (word != null) inputConnectionEx.setComposingText(word);
						}
					} else if (m_HandWritingCloseRect.contains(kxTouch, kyTouch)) {
						enableHandWriting(false);
					} else if (m_HandWritingOKRect.contains(kxTouch, kyTouch)) {
						// OK commits the text; space sends code 32. Both then clear the strokes
						// and reset the paper width.
						m_TSwipe.finishComposingTextWithActions(true, true);
						m_HandWriting.clearStrokes();
						m_nHandWritingWidth = 0;
					} else if (m_HandWritingSpaceRect.contains(kxTouch, kyTouch)) {
						sendKeyCode(32);
						m_HandWriting.clearStrokes();
						m_nHandWritingWidth = 0;
					} else if (m_HandWritingDeleteRect.contains(kxTouch, kyTouch))  {
						// Delete removes the last stroke and re-recognises the text. With no
						// strokes left, it sends code 67, the platform's delete key.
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
					// Voice screen: close stops recognition, and language switches the layout via
					// -108 and restarts recognition.
					if (m_VoiceInputCloseRect.contains(kxTouch, kyTouch)) {
						enableVoiceInput(false);
						
						m_TSwipe.stopVoiceRecognition();
					} else if (m_VoiceInputLanguageRect.contains(kxTouch, kyTouch)) {
						m_TSwipe.onChangeLayout(-108, 0, null);
						m_TSwipe.restartVoiceRecognition();
					}
	            } else if (m_nPopupKeysState == POPUP_KEYS_STATE_SHOW) {
	            	if (m_PopupKeysRect.contains(xTouch, yTouch)) {
	            		// Pad cell from the tap position. Example: 50 px cells, 12 per row, a tap
	            		// 70 px down and 130 px in gives 1*12 + 2 = 14. A one-character entry is
	            		// sent as a character, and longer entries as text.
	            		i = ((yTouch - (int)m_PopupKeysRect.top) / m_nPopupKeyWidth * m_nPopupKeyPerLine) +
	            			(xTouch - (int)m_PopupKeysRect.left) / m_nPopupKeyWidth;
	            		
	            		if (m_nKeyIndexPopup != NOT_A_KEY) {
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
	            	
	            	// Any release while the pad shows closes it.
	            	m_nPopupKeysState = POPUP_KEYS_STATE_NONE;
	            } else if (m_nPopupKeysState == POPUP_KEYS_STATE_WAITING_SHOW) {
	            	// Release of the press that opened the pad: the pad stays open.
	            	m_nPopupKeysState = POPUP_KEYS_STATE_SHOW;
	            } else if (m_nShortcutsState == SHORTCUTS_STATE_SHOW) {
	            	if (m_ShortcutsRect.contains(xTouch, yTouch)) {
	            		// Grid cell from the tap, computed as for the pad. Fast-menu toggles leave
	            		// the grid open, and a tap beyond the 17 cells closes it.
	            		i = ((yTouch - (int)m_ShortcutsRect.top) / m_nShortcutWidth * m_nShortcutPerLine) +
	            			(xTouch - (int)m_ShortcutsRect.left) / m_nShortcutWidth;

            			if (m_nShortcutsType == SHORTCUTS_TYPE_FAST_MENU) {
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
            					m_nShortcutsState = SHORTCUTS_STATE_NONE;
            				}
            			} else if (m_nShortcutsType == SHORTCUTS_TYPE_LANGUAGE) {
            				// Language grid: the handwriting and voice cells act directly. Other
            				// cells are shifted by m_nLanguageShortcutIndex to a language number.
            				// The grid closes afterwards.
            				if (i == m_nHandWritingShortcutIndex) {
            					enableHandWriting(true);
            				} else if (i == m_nVoiceInputShortcutIndex) {
            					m_TSwipe.onSoftwareKey(-127);
            				} else {
            					i -= m_nLanguageShortcutIndex;
            					
            					if (i >= 0 &&
            						i < m_TSwipe.getKeyboardLanguageCount()) {
            						m_TSwipe.onChangeLayout(-110, m_TSwipe.getKeyboardLanguage(i), null);
            					}
            				}
            				
            				m_nShortcutsState = SHORTCUTS_STATE_NONE;
            			}
	            	} else {
	            		m_nShortcutsState = SHORTCUTS_STATE_NONE;
	            	}
	        	} else if (m_nShortcutsState == SHORTCUTS_STATE_WAITING_SHOW) {
	        		// Release of the key that asked for the grid: the grid is shown.
	        		m_nShortcutsState = SHORTCUTS_STATE_SHOW;
	            } else if (m_blLongPressSpecial == false && 
	            		   (m_nKeyIndexRepeat == NOT_A_KEY || m_nKeyIndexRepeat == i)) { 
	            	// Shift stages reached during the press act on release, instead of sending
	            	// shift.
	            	if (m_nLongPressShift == 1) {
	            		InputConnectionEx inputConnectionEx;
	               		inputConnectionEx = m_TSwipe.getInputConnectionEx();
	            		inputConnectionEx.changeWordCaseAtCursor();
	            	} else if (m_nLongPressShift == 2) {
						m_TSwipe.toggleCapsMode();
					} else {
	            		if (m_blLongPress == false) { 
	            			// A press counts as a swipe only when a gesture was marked and the
	            			// press lasted at least SwipePreventDelay ms.
	            			long swipeDuration = me.getEventTime() - m_nTouchTime;
	            			if (m_blGesture && swipeDuration >= TSwipe.Options.SwipePreventDelay) {
	            				// Activate Swipe
            					boolean blNum = true;
            					// A path made only of 'i' characters is committed as "i" without
            					// matching.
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
            						
            						// Matching uses the traced next key plus the path, gesture and
            						// score strings.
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
									
            						// With two or more matches, the top word is committed at once
            						// only if it is not popular, subset or nearby and differs from
            						// the second word in both scores. Otherwise the list is
            						// fetched, sorted by fast word when the auto-space-plus state
            						// is set, and shown as suggestions with its first word
            						// committed.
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
			            				// A single match is committed directly. No match gives an
			            				// error vibration.
			            				m_LastWord = databaseManager.getWord(LayoutLang, 0);
			            				
										showWordPreview(m_nKeyIndexMove, m_LastWord, m_xTouch, m_yTouch, 300);
										
			            				m_TSwipe.onComposingText(m_LastWord, true, false, true);
			            				m_TSwipe.showFastWord(-1, m_LastWord);
			                			m_blAutoSpacePlus = true;
		            				} else {
		            					m_TSwipe.errorVibrate();
		            				}
	            				
									// Native.regGetAction can open the demo menu with a 5 s
									// countdown (action 3) or turn pro mode off (action 4).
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
                			
            					// The service is told the swipe finished, whatever the match
            					// result.
            					m_TSwipe.onSwipeFinish();
	            			} else {
	            				// A shorter press is treated as a tap on the key pressed at
	            				// ACTION_DOWN, even if the finger drifted.
	            				if (swipeDuration < TSwipe.Options.SwipePreventDelay) {
	            					i = m_nTouchIndex;
	            				}
	            				
	            				if (keyLayout != null) {
	            					// Shift key: a second tap within 300 ms of the last one
	            					// toggles caps mode before shift is sent.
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
	            						// resolved by MSG_WAIT_MULTI_TAP after MultiTapSpeed ms.
	            						if (IsMultiTapKey(i) && TSwipe.Options.MultiTapSpeed > 0) {
	            							Message MULTITAP = m_Handler.obtainMessage(MSG_WAIT_MULTI_TAP);
	            							m_Handler.sendMessageDelayed(MULTITAP, TSwipe.Options.MultiTapSpeed);
	            							m_blMultiTap = true;
	            						} else if (i != -1) {
	            							// Space with the strip shown: a tap inside the strip
	            							// sends -200 instead of space.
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
	            						// Second tap of a multi-tap. On the same key it sends the
	            						// alternate, using the long-press flag. On another key it
	            						// sends the pending key, then treats the new key as
	            						// pending or sends it.
	            						m_Handler.removeMessages(MSG_WAIT_MULTI_TAP);
	            						m_blMultiTap = false;
	            						if (m_nKeyIndexLast == i) {
	            							m_blLongPress = true;
	            							sendKey(i);
	            							m_blLongPress = false;
	            						} else {
	            							sendKey(m_nKeyIndexLast);
	            							m_nKeyIndexLast = i;
	            							if (IsMultiTapKey(i) && TSwipe.Options.MultiTapSpeed > 0) {
	            								Message MULTITAP = m_Handler.obtainMessage(MSG_WAIT_MULTI_TAP);
	            								m_Handler.sendMessageDelayed(MULTITAP, TSwipe.Options.MultiTapSpeed);
	            								m_blMultiTap = true;
	            							} else {
	            								sendKey(i);
	            							}
	            						}
	            					}
	            				}
	            			}
	            		} else if (m_nKeyIndexDown != NOT_A_KEY) {
	        				// A long press released before the pad appears: the held key is sent
	        				// with its alternate side, and the pad is cancelled.
	        				m_nKeyIndexLast = m_nKeyIndexDown;

	                		m_Handler.removeMessages(MSG_POPUP_KEYS);
	                		sendKey(m_nKeyIndexDown);
	            		}
	            	}
	            }
	            // Per-press state is reset after every release in this branch.
	            m_nKeyIndexDown = NOT_A_KEY;
	            m_nKeyIndexRepeat = NOT_A_KEY;
	            
            	m_nKeyIndexHot1 = NOT_A_KEY;
            	m_nKeyIndexHot2 = NOT_A_KEY;
	            
	            m_nKeyIndexGesture = NOT_A_KEY;
	            m_blLongPress = false;
	            m_blLongPressSpecial = false;
	            m_nLongPressShift = 0;
	            m_blGesture = false;
	            
	            // Clears the last word so the next swipe's preview starts empty.
	            m_LastWord = null;
	            
	            m_nTouchCount = 0;
	            m_blDrawGesture = false;
	            
	            // Voice commands last only while the finger is down.
	            enableVoiceCommand(false);
	            
        		m_xHandWritingScroll = -1;

        		invalidateAll();
            }
			 
            break;
			  
		case MotionEvent.ACTION_MOVE:
			// In window mode, a second finger cancels any swipe and may start a pinch resize.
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
							// Pointers are matched to the slots recorded at ACTION_POINTER_DOWN.
							// Any other pointer is ignored.
							if (m_aMultiTouchPoint[0].id == PointId) {
								MultiTouchIndex = 0;
							} else if (m_aMultiTouchPoint[1].id == PointId) {
								MultiTouchIndex = 1;
							} else {
								continue;
							}
							
							// A slot idle for over 200 ms takes its last sample as the new
							// baseline.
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
		    			
		    			// When both fingers moved in the last 200 ms, moves in opposite directions
		    			// by more than 10 px on either axis count as a pinch. Example: fingers at
		    			// 100 and 300 moving to 80 and 330 give -20 and +30, opposite signs, so
		    			// the width grows by 250 - 200 = 50.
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
							if ((signx != signx2 && (absx > 10 || absx2 > 10)) ||
								(signy != signy2 && (absy > 10 || absy2 > 10))) {
								if (m_TSwipe.isKeyboardWindowResizable()) {
									ClearMessages();
									m_PreviewKeyPopup.dismiss();
									for (i = 0; i < 10; i++) {
										m_anMultiKeyIndexDown[i] = -1;
									}
									m_nKeyIndexDown = m_nKeyIndexPopup = m_nKeyIndexMove = m_nKeyIndexRepeat = m_nKeyIndexGesture = m_nKeyIndexLast = NOT_A_KEY;
									m_blDrawGesture = false;
								
									m_nWindowState = WINDOW_STATE_SIZE;
								
									// The size change is the change in finger separation on each
									// axis. The baselines then move to the latest samples.
									x = Math.abs(m_aMultiTouchPoint[0].x - m_aMultiTouchPoint[1].x);
									x2 = Math.abs(m_aMultiTouchPoint[0].xMove - m_aMultiTouchPoint[1].xMove);
									y = Math.abs(m_aMultiTouchPoint[0].y - m_aMultiTouchPoint[1].y);
									y2 = Math.abs(m_aMultiTouchPoint[0].yMove - m_aMultiTouchPoint[1].yMove);
			
									x = x2 - x;
									y = y2 - y;
									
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
		    			
		    			// Two-finger moves end here and never reach the swipe code.
		    			break;
		    		}
				} catch (Exception e) {
				}
			}
    		
			// Window drag: the raw delta since the last sample moves the window.
			if (m_nWindowState == WINDOW_STATE_MOVE) {
				m_TSwipe.offsetKeyboardWindow(rxTouch - m_LastRawTouchX, ryTouch - m_LastRawTouchY);
				m_LastRawTouchX = rxTouch;
				m_LastRawTouchY = ryTouch;
			} else if (m_nWindowState == WINDOW_STATE_SIZE) {
    			invalidateAll();
			} else if (m_nWindowOSDState == WINDOW_OSD_STATE_SHOW) {
				int width, value;

				// focusControl locks the move to the slider touched first until release, which
				// resets it to FOCUS_NONE.
				if ((window.focusControl == FOCUS_NONE || window.focusControl == FOCUS_KEYBOARD_OPACITY) &&
					window.opacityKeyboardBoundRect.contains(xTouch, yTouch)) {
					// The slider value is the touch position along the bar as a percentage,
					// clamped to 0..100. Example: a bar 400 px wide touched 100 px in gives 25.
					width = window.opacityKeyboardBarRect.width();
					x = xTouch - window.opacityKeyboardBarRect.left;
					value = x * 100 / width;
					if (value < 0) value = 0;
					else if (value > 100) value = 100;
					
					TSwipe.Options.WindowKeyboardOpacity = value;
					
					window.opacityChanged = true;
					window.focusControl = FOCUS_KEYBOARD_OPACITY;
				} else if ((window.focusControl == FOCUS_NONE || window.focusControl == FOCUS_BORDER_OPACITY) &&
						   window.opacityBorderBoundRect.contains(xTouch, yTouch)) {
					width = window.opacityBorderBarRect.width();
					x = xTouch - window.opacityBorderBarRect.left;
					value = x * 100 / width;
					if (value < 0) value = 0;
					else if (value > 100) value = 100;
					
					TSwipe.Options.WindowBorderOpacity = value;
					
					window.opacityChanged = true;
					window.focusControl = FOCUS_BORDER_OPACITY;
				}

				// A plain invalidate is enough because the panel is drawn on top.
				invalidate();
    		} else if (m_nMenuState == MENU_STATE_SHOW && m_nWaitState == WAIT_STATE_NONE) {
        		// A horizontal drag of more than 10 px from the down point in MENU_STATE_SHOW turns
        		// into a closing drag, using a threshold of a quarter width.
        		if (Math.abs(kxTouch - m_aTouchPoint[3].x) > 10) {
    				m_nMenuState = MENU_STATE_DRAG;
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
        	} else if (m_nMenuState == MENU_STATE_DRAG) {
        		// During a drag the anchor stays fixed, so the panel edge follows the finger
        		// through drawTSwipeMenu.
        		m_aTouchPoint[1].x = kxTouch;
        		m_aTouchPoint[1].y = kyTouch;
        		invalidateAll(); 	
        	} else if (m_nMenuState == MENU_STATE_NONE && m_nWaitState == WAIT_STATE_NONE &&
        			   m_nPopupKeysState == POPUP_KEYS_STATE_NONE && m_nShortcutsState == SHORTCUTS_STATE_NONE &&
        			   m_nWindowOSDState == WINDOW_OSD_STATE_NONE && m_blLongPressSpecial == false) {
        		if (m_blHandWritingOn) {
    				// Handwriting: each sample at a new position adds a real point with its
    				// direction and time.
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
						// Dragging the thumb maps its position to the paper offset. Example: bar
						// 320 px, paper 1440, thumb at 160 gives 160*100/320 = 50, then
						// 50*1440/100 = 720. Drawing clamps the result to the paper end.
						m_xHandWritingOffset = (kxTouch - m_xHandWritingScroll) * 100 / m_HandWritingScrollRect.width() * m_nHandWritingWidth / 100;
						
						invalidateAll();
    				}
    			} else {
        			// Leaving the repeating key cancels the repeat (MSG_REPEAT) and starts a fresh
        			// key down on the new key.
        			if (m_nKeyIndexRepeat != NOT_A_KEY) {
        				if (m_nKeyIndexRepeat != i) {
        					m_Handler.removeMessages(MSG_REPEAT);
        					m_nKeyIndexRepeat = NOT_A_KEY;
        					initKeyDown(me, xTouch, yTouch, i, keyText);
        				}
        			} else if (i != -1) {
        				// Moving onto a different key before any swipe drops the old long-press
        				// schedule. If the previous key had a control base character (below 32), a
        				// full key-down restarts on the new key. Otherwise a new delay is chosen
        				// by the new key's type.
        				if (m_blGesture == false && m_nKeyIndexDown != i) {
	                		m_Handler.removeMessages(MSG_LONGPRESS);
	                		m_Handler.removeMessages(MSG_LONGPRESS_SPECIAL);
	                		m_Handler.removeMessages(MSG_LONGPRESS_SHIFT_1);
	                		m_Handler.removeMessages(MSG_LONGPRESS_SHIFT_2);
	                		m_Handler.removeMessages(MSG_LONGPRESS_SHIFT_0);

	                		if (m_nKeyIndexDown != NOT_A_KEY) {
								KeyboardLayout.SectionKey keyLayout2 = getKeyLayout(m_nKeyIndexDown);
								if (keyLayout2 != null && keyLayout2.m_nBaseChar < 32) {
									initKeyDown(me, xTouch, yTouch, i, keyText);
								} else if (keyLayout.m_nBaseCode == -111) {
		        					Message LONGPRESS = m_Handler.obtainMessage(MSG_LONGPRESS_SHIFT_1, me);
		        					m_Handler.sendMessageDelayed(LONGPRESS, 500);
							    } else if (TSwipe.Options.SecondLevelDelay > 0) {
							        Message LONGPRESS = m_Handler.obtainMessage(MSG_LONGPRESS, me);
						        	m_Handler.sendMessageDelayed(LONGPRESS, TSwipe.Options.SecondLevelDelay);
							    } else if (TSwipe.Options.PopupPadDelay > 0){
							    	Message ACTIVATE = m_Handler.obtainMessage(MSG_POPUP_KEYS, me);
							    	m_Handler.sendMessageDelayed(ACTIVATE, TSwipe.Options.PopupPadDelay);
							    }
	                		}
	        				
	        				m_nKeyIndexDown = i;
		        			// With swipe off, the newly entered key shows its preview and cancels
		        			// any pending pad.
		        			if (m_TSwipe.isEnableSwipe() == false) {
				    			m_blLongPress = false;
				    			m_Handler.removeMessages(MSG_POPUP_KEYS);
			    				showKeyPreview(i, xTouch, yTouch, false, false, false, 300);
				    		}
	                		if (TSwipe.Options.DrawButtonOnKeyPress) invalidateKeyIndex(i);
        				}
		        		 
	        			// Swipe tracking for keys with printable characters, while swiping is
	        			// enabled.
	        			if (m_TSwipe.isEnableSwipe() && keyLayout.m_nBaseChar > 31) {
        					if (m_nTouchCount > 0 &&
        						m_nTouchCount < 1024) {
        						int _KBD_X = m_aTouchPoint[m_nTouchCount - 1].x;
            					int _KBD_Y = m_aTouchPoint[m_nTouchCount - 1].y;
            					boolean loop = false;
            					
					 			boolean reg = false;
            					// Entering a new key resets the loop state, marks a gesture, and
            					// adds interpolated points every m_nPointDistance along the jump
            					// from the last point. Each key crossed on the way is recorded in
            					// the path and gesture strings.
            					if (keyText.compareTo(m_GestureChar) != 0) {
            						
				         			m_nLoopCount = 0;
				         			m_PreviewKey.setCount(0);
				         			m_PreviewKey.setPlus(false);
				         			
				         			if (m_nKeyIndexLast != NOT_A_KEY || m_blGesture == false) {
				         				m_nKeyIndexLast = NOT_A_KEY;
				         				m_blRedrawKey = true;
				         			}
			                		m_blGesture = true;
                    				m_blLongPress = false;
                    				
	                    			double d1 = Native.lineDistance(_KBD_X, _KBD_Y, xTouch, yTouch);
	                    			double d2 = (double)m_nPointDistance;
	                    			while (d2 < d1) {
	                    				int xx = Native.pointByDistance(_KBD_X, xTouch, d1, -d2);
	                    				int yy = Native.pointByDistance(_KBD_Y, yTouch, d1, -d2);
                        				
	                    				d2 += (double)m_nPointDistance;

	                    				// Interpolated points that hit no key or a control key are
	                    				// skipped, and filling stops when the buffer is full.
	                    				int keyIndex = getKeyIndex(xx - getPaddingLeft(), yy - getPaddingTop());
	        							if (keyIndex == -1) continue;
	        							String keyString = getKeyString(keyIndex);
	        							KeyboardLayout.SectionKey key2 = getKeyLayout(keyIndex);
	        							if (key2.m_nBaseChar <= 31) continue;
	        							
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
	                    			
	                    			// reg marks that a new key was entered in this event.
	                    			reg = true;
           						}
           						
   								// Turn detection: the gap between this segment's angle and the
   								// last one, folded so gaps over 330 are measured the short way
   								// round. Example: 350 and 10 degrees give 340, which folds to 20.
   								double d = Native.lineDegree(_KBD_X, _KBD_Y, xTouch, yTouch);
   								if (d >= 0) {
   									double gap = Math.abs(m_rLastDegree - d);
    								if (gap > 330) {
    									gap = 360 - gap;
    								}
   								
            						// A turn of more than 30 degrees scores the current key once.
            						// Further turns on an already scored key count toward a loop.
            						if (m_nTouchCount > 1 && gap > 30) {
	                					if (m_LastScoreChar.compareTo(m_GestureChar) != 0) {
	                						m_ScoreText += m_GestureChar;
	                						m_LastScoreChar = m_GestureChar;
	                						
	        			         			m_nDegreeLoop = 0;
	                					} else if (TSwipe.Options.SwipeDrawLoop) {
	                						m_nDegreeLoop++;
	                						
	                						// A loop fires when the turn count reaches
	                						// SwipeLoopSensitive and then at each multiple of 7
	                						// above it. Each loop adds one more copy of the key,
	                						// up to two.
	                						if ((m_nDegreeLoop == TSwipe.Options.SwipeLoopSensitive) ||
	                							(m_nDegreeLoop > TSwipe.Options.SwipeLoopSensitive && (m_nDegreeLoop % 7) == 0)) {
	                							if (m_nLoopCount < 2) {
	                								if (m_nKeyIndexLast != NOT_A_KEY || m_blGesture == false) {
	                	         						m_nKeyIndexLast = NOT_A_KEY;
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
		                		   		         		m_nKeyIndexHot2 = NOT_A_KEY;
		                		   		         		m_blRedrawKey = true;
		                		   		         	} else if (m_nLoopCount == 1) {
		                		   		         		m_PreviewKey.setCount(3);
		                		   		         		m_nKeyIndexHot1 = NOT_A_KEY;
		                		   		         		m_nKeyIndexHot2 = i;
			                		         			m_blRedrawKey = true;
		                		   		         	}
	                		         				m_nLoopCount++;
	                							}
	                						}
	                					}
   									}
   									
        							m_rLastDegree = d;
				         		} // if d
    							
    							// Previews: with no swipe yet and PreviewRange set, the plain key
    							// preview is shown; otherwise the gesture preview. The word
    							// preview types also show the last word.
    							if (m_blLongPress == false) {
    								if (m_blGesture == false && TSwipe.Options.PreviewRange > 0) {
        								showKeyPreview(i, xTouch, yTouch, true, false, false, 300);
    								} else {
    									showKeyPreview(i, xTouch, yTouch, false, false, true, 300);
    								}
    								
    								if (TSwipe.Options.SwipePreviewType == TSwipe.SWIPE_PREVIEW_TYPE_WORD ||
    									TSwipe.Options.SwipePreviewType == TSwipe.SWIPE_PREVIEW_TYPE_WORD_ON_BAR) {
        								showWordPreview(i, m_LastWord, xTouch, yTouch, 300);
    								}
    							}
					 			
					 			// The current sample is appended as a real point, marked as a loop
					 			// point when one fired.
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
					 			
					 			// Direction tracking between keys uses native character indices.
					 			// When a new direction is found, characters for the turn from the
					 			// previous direction are added to m_GestureText.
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
					 			
					 			// A newly entered key is added four extra times to m_GestureText.
					 			// Every sample then adds the key once more to both the path and
					 			// gesture texts.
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
    				 			
    				 			// While the current key has not been scored yet, MSG_ADD_CHAR to
    				 			// MSG_TRIPLE_CHAR are restarted so MSG_ADD_CHAR fires 500 ms after
    				 			// the finger last reached a new key.
    				 			if (m_LastScoreChar.compareTo(m_GestureChar) != 0) {
	        						m_Handler.removeMessages(MSG_ADD_CHAR);
                 		    		m_Handler.removeMessages(MSG_DOUBLE_CHAR);
                 		    		m_Handler.removeMessages(MSG_TRIPLE_CHAR);
                 		    		Message SWIPE = m_Handler.obtainMessage(MSG_ADD_CHAR, me);
	    							m_Handler.sendMessageDelayed(SWIPE, ADD_CHAR_INTERVAL);
    						    }
    				 			
    				 			if (reg == true) {
    				 				updatePreviewWord();
    				 			}
            				}
            			}

        			} else if (yTouch < 0) {
            			// A finger above the view counts as a gesture and is recorded. On a Latin
            			// layout that is not shifted, it also turns shift on.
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
            				m_nKeyIndexDown = NOT_A_KEY;
            				m_blRedrawKey = true;
    					}
            		}
        		}
        	}
			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger while one key is held and no swipe is in progress: the held key is
			// sent at once, and the new pointer is handled as a fresh press. The menu key, other
			// keys and empty space behave as in ACTION_DOWN.
			if (m_nMenuState == MENU_STATE_NONE && m_nWaitState == WAIT_STATE_NONE && m_nPopupKeysState == POPUP_KEYS_STATE_NONE && m_nShortcutsState == SHORTCUTS_STATE_NONE && m_nWindowOSDState == WINDOW_OSD_STATE_NONE) {
				if (m_blGesture == false && m_nKeyIndexDown != NOT_A_KEY && m_nWindowState == WINDOW_STATE_NONE) {
					m_Handler.removeMessages(MSG_REPEAT);
					m_Handler.removeMessages(MSG_LONGPRESS);
					m_Handler.removeMessages(MSG_LONGPRESS_SPECIAL);
					m_Handler.removeMessages(MSG_LONGPRESS_SHIFT_1);
					m_Handler.removeMessages(MSG_LONGPRESS_SHIFT_2);
					m_Handler.removeMessages(MSG_LONGPRESS_SHIFT_0);
					m_Handler.removeMessages(MSG_POPUP_KEYS);
					sendKey(m_nKeyIndexDown);
					
					if (Build.VERSION.SDK_INT >= 5 &&
						m_TSwipe.isRegistered()) {
						try {
							Class<?> CMotionEvent = Class.forName("android.view.MotionEvent");
							Method getPointerCount = CMotionEvent.getMethod("getPointerCount");
							Method getX = CMotionEvent.getMethod("getX", new Class[] {Integer.TYPE});
							Method getY = CMotionEvent.getMethod("getY", new Class[] {Integer.TYPE});
				        	
				        	int pointerCount = (Integer) getPointerCount.invoke(me);
			                // The new pointer's index comes from the action bits, and its position
			                // is scaled like the primary touch.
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
								
			                    if (i != -1 && getKeyLayout(i).m_nBaseCode == -100) {
									m_nMenuState = MENU_STATE_DRAG;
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
		    			// Exactly two pointers record the pinch baselines. Any other count ends a
		    			// resize and frees both slots.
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
		    				m_nWindowState = WINDOW_STATE_NONE;
							m_aMultiTouchPoint[0].id = -1;
							m_aMultiTouchPoint[1].id = -1;
		    			}
		    		} catch (Exception e) {
		    		}
				}
			} else if (m_nMenuState == MENU_STATE_DRAG) {
				// A second finger during a menu drag closes the menu.
				m_nMenuState = MENU_STATE_ANIM_HIDE;
				m_aTouchPoint[1].x = m_aTouchPoint[0].x;
				m_aTouchPoint[1].y = m_aTouchPoint[0].y;
				m_aTouchPoint[2].x = 0;
				m_aTouchPoint[2].y = 0;
				m_Handler.removeMessages(MSG_ANIM_MENU);
				Message ANIMATE = m_Handler.obtainMessage(MSG_ANIM_MENU);
				m_Handler.sendMessageDelayed(ANIMATE, ANIM_MENU_INTERVAL);
			}
			 
    		break;
			  
		default:
			break;
		}
		
		return true;
    }

    /**
     * Same values as MSG_REMOVE_WORD_PREVIEW and MSG_REMOVE_KEY_PREVIEW, so hide requests run the
     * handler's removal cases, which first check whether a key is still held.
     */
    private static final int MSG_HIDE_WORD_PREVIEW = 2;

    private static final int MSG_HIDE_KEY_PREVIEW = 3;


    /**
     * ANIM_START is the initial state. stopAnimation sets ANIM_COMPLETED or ANIM_STOPED.
     */
    private static final int ANIM_START = 0;

    private static final int ANIM_COMPLETED = 1;

    private static final int ANIM_STOPED = 2;


    /**
     * Shows the candidate word in the word popup above the touch point, or on the suggestion bar,
     * depending on SwipePreviewType. Empty words show nothing, and so do password fields unless
     * previews are allowed there. Exceptions are swallowed.
     */
    @SuppressWarnings("deprecation")
    private void showWordPreview(int keyIndex, String text, int x, int y, int delay)
    {
        try
        {
            EditorInfoEx editorInfoEx = m_TSwipe.getEditorInfoEx();
            if ((text == null) ||(this == null) || (text.length() <= 0) || (!TSwipe.Options.PreviewOnPassword && editorInfoEx.isPasswordClass()))
            {
                return;
            }

            if (TSwipe.Options.SwipePreviewType == TSwipe.SWIPE_PREVIEW_TYPE_WORD)
            {
                int delta = TSwipe.Options.SwipePreviewRange;
                PopupWindow popup = m_PreviewWordPopup;

                m_PreviewWord.setSize(TSwipe.Options.SwipePreviewWordHeight);
                m_PreviewWord.setWord(text);

                m_PreviewWordLayout.measure(MeasureSpec.makeMeasureSpec(0,
                        MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
                        MeasureSpec.UNSPECIFIED));
                int popupWidth = m_PreviewWordLayout.getMeasuredWidth();
                int popupHeight = m_PreviewWordLayout.getMeasuredHeight();
                // The popup is centred on x and raised by its height plus SwipePreviewRange, or
                // plus 30 px when that range is 0.
                m_xPopupPreview = x - popupWidth / 2;
                m_yPopupPreview = y - m_PreviewWordLayout.getMeasuredHeight() - (delta > 0 ? delta : 30);

                // Each call pushes the hide message back, so the popup stays up while updates keep
                // coming.
                m_Handler.removeMessages(MSG_HIDE_WORD_PREVIEW);
                Message msg = m_Handler.obtainMessage(MSG_HIDE_WORD_PREVIEW);
                m_Handler.sendMessageDelayed(msg, delay);

                int[] offset = new int[2];
                getLocationInWindow(offset);
                if (popup.isShowing())
                {
                    // Positioning goes through the service, which moves a showing popup or shows a
                    // hidden one.
                    m_TSwipe.updatePreviewKey(popup, m_xPopupPreview, m_yPopupPreview, popupWidth, popupHeight);
                }
                else
                {
                    m_TSwipe.showPreviewKey(popup, m_xPopupPreview, m_yPopupPreview, popupWidth, popupHeight);
                }
            }
            else if (TSwipe.Options.SwipePreviewType == TSwipe.SWIPE_PREVIEW_TYPE_WORD_ON_BAR)
            {
                m_TSwipe.showSwipePreview(text);
            }
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Shows the key preview above a key. Unless forced, it is skipped for index -1, for gesture
     * previews when a word preview type is set, and in password fields when previews are not
     * allowed there. A PreviewRange (or SwipePreviewRange for gestures) of 0 disables it entirely.
     */
    @SuppressWarnings("deprecation")
    private void showKeyPreview(int keyIndex, int x, int y, boolean forceShow, boolean blLongPress, boolean isGesture, int delay)
    {
        try
        {
            EditorInfoEx editorInfoEx = m_TSwipe.getEditorInfoEx();
            
            if (!forceShow && ((this == null) || (keyIndex == -1) || (((TSwipe.Options.SwipePreviewType == TSwipe.SWIPE_PREVIEW_TYPE_WORD) || (TSwipe.Options.SwipePreviewType == TSwipe.SWIPE_PREVIEW_TYPE_WORD_ON_BAR)) && isGesture) || (!TSwipe.Options.PreviewOnPassword && editorInfoEx.isPasswordClass())))
            {
                return;
            }

            int delta;
            if (isGesture)
            {
                delta = TSwipe.Options.SwipePreviewRange;
            }
            else
            {
                delta = TSwipe.Options.PreviewRange;
            }

            if (delta > 0)
            {
                PopupWindow popup = m_PreviewKeyPopup;

                KeyboardLayout layout = getCurrentLayout();
                KeyboardLayout.SectionKey key = layout.getKey(keyIndex);
                // Only keys with printable base characters and key -111 are previewed. The popup
                // is anchored to the key, not to the finger.
                if (key.m_nBaseChar >= ' ' || key.m_nBaseCode == -111)
                {
                    m_PreviewKey.setSize(m_nPreviewAltFontSize, m_nPreviewBaseFontSize, layout.getAverageKeyWidth());
                    m_PreviewKey.setKey(key, layout, blLongPress, m_nLongPressShift);

                    // y is set to the key's top plus delta and then reduced by the height plus
                    // delta, so the popup's bottom lands on the key's top. Example: key top 200,
                    // delta 40, height 120 gives 240 - 120 - 40 = 80, which is 200 - 120.
                    x = key.m_x + (key.m_nWidth / 2);
                    y = key.m_y + delta;
                }
                else
                {
                    return;
                }
                m_PreviewKeyLayout.measure(MeasureSpec.makeMeasureSpec(0,
                        MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
                        MeasureSpec.UNSPECIFIED));
                int popupWidth = m_PreviewKeyLayout.getMeasuredWidth();
                int popupHeight = m_PreviewKeyLayout.getMeasuredHeight();
                m_xPopupPreview = x - popupWidth / 2;
                m_yPopupPreview = y - m_PreviewKeyLayout.getMeasuredHeight() - (delta > 0 ? delta : 30);
                
                m_Handler.removeMessages(MSG_HIDE_KEY_PREVIEW);
                Message msg = m_Handler.obtainMessage(MSG_HIDE_KEY_PREVIEW);
                m_Handler.sendMessageDelayed(msg, delay);

                int[] offset = new int[2];
                getLocationInWindow(offset);
                
                if (popup.isShowing())
                {
                    m_TSwipe.updatePreviewKey(popup, m_xPopupPreview, m_yPopupPreview, popupWidth, popupHeight);
                }
                else
                {
                    m_TSwipe.showPreviewKey(popup, m_xPopupPreview, m_yPopupPreview, popupWidth, popupHeight);
                }
            }
        }
        catch (Exception e)
        {
        }
    }


    public void setWindowResizeable(boolean resizable)
    {
        KeyboardWindow window = getCurrentWindow();
        window.resizable = resizable;
    }


    public boolean isWindowResizable()
    {
        KeyboardWindow window = getCurrentWindow();
        return window.resizable;
    }


    /**
     * Sets the move restriction that offsetWindow applies.
     */
    public void setWindowMove(int win)
    {
        KeyboardWindow window = getCurrentWindow();
        window.move = win;
    }


    public int getWindowMove()
    {
        KeyboardWindow window = getCurrentWindow();
        return window.move;
    }


    /**
     * Saves the layout's position and size under window id 1.
     */
    public void saveWindowPos()
    {
        KeyboardLayout layout = getCurrentLayout();

        m_TSwipe.saveWindowPos(1, layout.getX(), layout.getY(), layout.getWidth(), layout.getHeight());
    }


    /**
     * Clamps the window. The size must be at least 30 by 20 mm and no larger than the keyboard
     * area less the border and grip. The position is kept inside the area, with room for the
     * border and the grip on the grip side.
     */
    private void adjustWindow()
    {
        KeyboardLayout layout = getCurrentLayout();

        int nX = layout.getX();
        int nY = layout.getY();
        int nWidth = layout.getWidth();
        int nHeight = layout.getHeight();

        int nPadding = (int)UIMetrics.getWidthPerMM(0.6f);
        int nGripWidth = (int)UIMetrics.getWidthPerMM(TSwipe.Options.WindowGripWidthMM);
        int nMinX = nPadding + nGripWidth;
        int nMinY = nPadding;
        int nMaxX = nPadding + nGripWidth;
        int nMaxY = nPadding;

        if (nWidth < (int)UIMetrics.getWidthPerMM(30))
        {
            nWidth = (int)UIMetrics.getWidthPerMM(30);
        }
        if (nHeight < (int)UIMetrics.getWidthPerMM(20))
        {
            nHeight = (int)UIMetrics.getWidthPerMM(20);
        }
        // Example: keyboard area 720 px wide, 6 px padding, 60 px grip: nMinX is 66, so the width
        // is capped at 720 - 6 - 66 = 648.
        if (nWidth + nPadding + nMinX > TSwipe.KeyboardWidth)
        {
            nWidth = TSwipe.KeyboardWidth - nPadding - nMinX;
        }
        if (nHeight + nPadding + nMinY > TSwipe.KeyboardHeight)
        {
            nHeight = TSwipe.KeyboardHeight - nPadding - nMinY;
        }
        layout.resize(nWidth, nHeight);

        // With a left grip, x is at least padding plus grip. With a right grip, x is at least the
        // padding, and padding plus grip is reserved on the right.
        if (TSwipe.Options.WindowGripLeft)
        {
            if (nX < nMinX)
            {
                nX = nMinX;
            }
            if (nY < nMinY)
            {
                nY = nMinY;
            }
            if (layout.getWidth() + nX + nPadding >= TSwipe.KeyboardWidth)
            {
                nX = TSwipe.KeyboardWidth - layout.getWidth() - nPadding;
            }
            if (layout.getHeight() + nY + nPadding >= TSwipe.KeyboardHeight)
            {
                nY = TSwipe.KeyboardHeight - layout.getHeight() - nPadding;
            }

        }
        else
        {
            if (nX < nMinX - nGripWidth)
            {
                nX = nMinX - nGripWidth;
            }
            if (nY < nMinY)
            {
                nY = nMinY;
            }
            if (layout.getWidth() + nX + nMaxX >= TSwipe.KeyboardWidth)
            {
                nX = TSwipe.KeyboardWidth - layout.getWidth() - nMaxX;
            }

            if (layout.getHeight() + nY + nMaxY >= TSwipe.KeyboardHeight)
            {
                nY = TSwipe.KeyboardHeight - layout.getHeight() - nMaxY;
            }
        }
        layout.move(nX, nY);
    }


    public void offsetWindow(int nOffsetX, int nOffsetY)
    {
        KeyboardWindow window = getCurrentWindow();
        KeyboardLayout layout = window.layout;

        // Move restriction: 1 keeps the window on its row, 2 keeps it in its column.
        if (window.move == 1)
        {
            nOffsetY = 0;
        }
        if (window.move == 2)
        {
            nOffsetX = 0;
        }

        layout.offset(nOffsetX, nOffsetY);

        adjustWindow();
        invalidate();
    }


    /**
     * Resizes by the pinch delta, then clamps with adjustWindow.
     */
    public void adjustWindowSize(int nOffsetX, int nOffsetY)
    {
        KeyboardLayout layout = getCurrentLayout();
        layout.adjustSize(nOffsetX, nOffsetY);

        adjustWindow();
        invalidate();
    }


    /**
     * Restores the saved window. With no saved size, it opens at 80% of the keyboard width, full
     * height, at the origin.
     */
    public void enableWindowMode()
    {
        KeyboardLayout layout = getCurrentLayout();

        int x = m_TSwipe.loadWindowPos(1, "_x");
        int y = m_TSwipe.loadWindowPos(1, "_y");
        int w = m_TSwipe.loadWindowPos(1, "_width");
        int h = m_TSwipe.loadWindowPos(1, "_height");

        if (w == 0 || h == 0)
        {
            w = TSwipe.KeyboardWidth * 80 / 100;
            h = TSwipe.KeyboardHeight;
            x = 0;
            y = 0;
        }
        layout.move(x, y);
        layout.resize(w, h);

        adjustWindow();
        invalidateAll();
    }


    /**
     * Full screen: the layout fills the whole keyboard area at the origin.
     */
    public void disableWindowMode()
    {
        KeyboardLayout layout = getCurrentLayout();
        layout.move(0, 0);
        layout.resize(TSwipe.KeyboardWidth, TSwipe.KeyboardHeight);

        invalidateAll();
    }


    public void startAnimation()
    {
    }


    /**
     * A result of 0 marks success. Otherwise the progress is raised to at least 80 and the state
     * set to stopped. Drawing then adds 2 per frame, so from 80 the failure bar finishes after 10
     * frames.
     */
    public void stopAnimation(int nResult)
    {
        if (nResult == 0)
        {
            m_nAnimationState = ANIM_COMPLETED;
        }
        else
        {
            if (m_rAnimationProgress < 80.0f)
            {
                m_rAnimationProgress = 80.0f;
            }
            m_nAnimationState = ANIM_STOPED;
        }
    }


    /**
     * Clears the strokes on both enable and disable.
     */
    public void enableHandWriting(boolean blEnable)
    {
        m_HandWriting.clearStrokes();
        m_blHandWritingOn = blEnable;

        invalidateAll();
    }


    /**
     * Voice input keeps the screen on while active. The microphone drawable is loaded on enable
     * and released on disable.
     */
    public void enableVoiceInput(boolean blEnable)
    {
        if (blEnable)
        {
            m_VoiceInput = m_Context.getResources().getDrawable(R.drawable.voice_input);
            setKeepScreenOn(true);
        }
        else
        {
            m_VoiceInput = null;
            setKeepScreenOn(false);
        }
        m_blVoiceInputOn = blEnable;
        invalidateAll();
    }

    
    public boolean isVoiceInputEnabled()
    {
        return m_blVoiceInputOn;
    }


    /**
     * Voice commands switch on only when UseVoiceTouchCommand is set; otherwise they always stay
     * off.
     */
    public void enableVoiceCommand(boolean blEnable)
    {
        if (TSwipe.Options.UseVoiceTouchCommand)
        {
            m_blVoiceCommandOn = blEnable;
            invalidateAll();
        }
        else
        {
            m_blVoiceCommandOn = false;
        }
    }

    
    public boolean isVoiceCommandEnabled()
    {
        return m_blVoiceCommandOn;
    }

    
    /**
     * Each level update redraws the voice screen so the ring follows the speech level.
     */
    public void setVoiceRms(float rmsdB)
    {
        m_rVoiceRms = rmsdB;
        invalidateAll();
    }


    /**
     * Sets the menu to show the about bubble after registration.
     */
    public void onRegistered(){
        m_nSubMenu = 1;
    }


    /**
     * Background matcher. It loops while m_blPreviewTaskRunning is set, and each time
     * m_blUpdatePreviewWord is set it stops any running match, matches the current swipe and
     * publishes the top word to the UI thread. Clearing m_UpdatePreviewTask on exit is the signal
     * stopPreviewWord waits for.
     */
    private class UpdatePreviewTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... params)
        {
            // The loop polls the request flag without sleeping until it is stopped.
            m_blPreviewTaskRunning = true;
            while (m_blPreviewTaskRunning)
            {
                if (m_blUpdatePreviewWord)
                {
                    DatabaseManager dbm = m_TSwipe.getDatabaseManager();
                    if (dbm.isMatchingWord())
                    {
                        dbm.stopMatchingWord();
                        // Wait until the running match has stopped
                        while (dbm.isMatchingWord()) ;
                    }
                    KeyboardLayout layout = getCurrentLayout();
                    final int lang = layout.getLanguage();
                    
                    m_LastChar = traceLastChar(m_nKeyIndexMove, m_nPointDistance);
                    dbm.matchWord(lang, TSwipe.Options.ProxLevel, m_blProxUp, m_blProxDown, m_blProxLeft, m_blProxRight,
                            m_LastChar, m_PathText, m_GestureText, m_ScoreText);

                    if (dbm.getWordCount() > 0)
                    {
                        m_LastWord = dbm.getWord(lang, 0);
                        publishProgress();
                    }
                    m_blUpdatePreviewWord = false;
                }
            }
            
            m_UpdatePreviewTask = null;
            
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            // Runs on the UI thread, so the word popup can be shown from here.
            showWordPreview(m_nKeyIndexMove, m_LastWord, m_xTouch, m_yTouch, 300);
        }
    }
}
