package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import com.lantarix.android.tswipepro.ui.UIMetrics;

import java.io.File;

@SuppressLint("HandlerLeak")
public class KeyboardViewEx extends View {

	private TSwipe m_TSwipe;
	private boolean m_blDrawResize = false;
	private boolean m_blDrawGesture = false;
	/**
	 * -1 means redraw the whole keyboard; any other value names the single key to redraw, as set
	 * by invalidateKeyIndex.
	 */
	private int m_nKeyIndexRedraw = -1;
	private int [] m_anMultiKeyIndexDown = new int[10];
	private int m_nKeyIndexDown = -1;
	private int m_nKeyIndexRepeat = -1;
	private int m_nKeyIndexGesture = -1;
	
	private int m_nKeyIndexLast = -1;
	private boolean m_blLongPress = false;
	private boolean m_blLongPressSpecial = false;
	
	private WordView m_PreviewWord;
	private PopupWindow m_PreviewWordPopup;
	private KeyView m_PreviewKey;
	private PopupWindow m_PreviewKeyPopup;
	
	private View m_PreviewWordLayout;
	private View m_PreviewKeyLayout;
	
	private Bitmap m_BitmapBase;
	private Bitmap m_BitmapBuffer;
	private Canvas m_CanvasBase;
	private Canvas m_CanvasBuffer;
	
	private Drawable m_BackgroundImage;
	private boolean m_blBackgroundResize;
	private boolean m_blBackgroundKeepAspectRatio;
	private Drawable m_OverlayImage;
	private boolean m_blOverlayResize;
	private boolean m_blOverlayKeepAspectRatio;
	private Drawable m_WindowWallpaperImage;
	private boolean m_blWindowWallpaperResize;
	private boolean m_blWindowWallpaperKeepAspectRatio;
	
	private int m_nWidth;
	private int m_nHeight;
	
	private KeyboardWindow [] m_aKeyboardWindow = new KeyboardWindow[5];
	
	class KeyboardWindow {
		public KeyboardLayout layout;
		public Rect rect = new Rect();
		public Rect clientRect = new Rect();
		public Rect gripRect = new Rect();
		public Rect resizeButtonRect = new Rect();
		public Rect opacityButtonRect = new Rect();
		public Rect moveButtonRect = new Rect();
		public boolean resizable;
		public int focusControl = 0;
		public Rect opacityKeyboardBoundRect = new Rect();
		public Rect opacityKeyboardBarRect = new Rect();
		public Rect opacityBorderBoundRect = new Rect();
		public Rect opacityBorderBarRect = new Rect();
		public boolean opacityChanged = false;
		public int move = 0;
		public KeyboardWindow() {
		}
	};

	class TouchPoint {
		public int x = -1;
		public int y = -1;
		public double degree = -1;
		public boolean real = false;
		public boolean loop = false;
		public long time = 0;
		public KeyboardLayout.SectionKey key = null;
		public String text;
		public TouchPoint() {
		}
	};
	class MultiTouchPoint {
		public int id = -1;
		public int x;
		public int y;
		public int xMove;
		public int yMove;
		public long time;
		public long timeMove;
		public MultiTouchPoint() {
		}
	};
	/**
	 * All 1024 entries are created in InitKeyboardView, so none is null after init.
	 */
	private TouchPoint [] m_aTouchPoint = new TouchPoint[1024];
	private MultiTouchPoint [] m_aMultiTouchPoint = new MultiTouchPoint[2];

	private Context m_Context;
	private Paint m_Paint;
	
	private Drawable m_MenuIconSettings;
	private Drawable m_MenuIconAbout;

	private Drawable [] m_aAnimationFrame = new Drawable[6];
	private boolean m_blAutoSpacePlus = false;

	private Drawable m_HandWritingHScrollBg;
	private Drawable m_HandWritingHScrollThumbBg;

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
		m_PreviewWordPopup.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		m_PreviewWordPopup.setContentView(m_PreviewWordLayout);
		m_PreviewWordPopup.setBackgroundDrawable(null);
		// Not touchable, so touches on the preview go to the window behind it.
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

	/**
	 * Needs InitKeyboardView to have run so the key preview exists. 0.7 mm is converted to pixels
	 * and truncated to an int.
	 */
	public void setService(TSwipe TSwipe) {
		m_TSwipe = TSwipe;
		m_PreviewKey.setStokeWidth( (int)UIMetrics.getWidthPerMM(0.7f) );
	}

	/**
	 * Recycling frees the pixel memory now, so a buffer sized for the old dimensions is not kept.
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
	 * Anything short of a loaded file leaves the background null: image disabled, empty path, not
	 * a regular file, or a load failure. OutOfMemoryError is an Error, not an Exception, so it
	 * needs its own catch. The path must be non-null when the image is enabled, since length() is
	 * called outside the try. The resize flags change only when the image is enabled.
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
	 * Same rules as setBackground, applied to the overlay image.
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
	 * Unlike the background and overlay, an enabled wallpaper falls back to the bundled overlay
	 * drawable on an empty path, a missing file or a load exception, instead of becoming null.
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

	public void clearKeyboard() {
		m_blLongPress = false;
		m_blLongPressSpecial = false;
		m_blAutoSpacePlus = false;
	}

	public KeyboardLayout.SectionKey getKeyLayout(int nIndex) {
		KeyboardLayout layout = getCurrentLayout();
		return (layout != null) ? layout.getKey(nIndex) : null;
	}

	/**
	 * Slot 0 of the window array is the current window.
	 */
	public KeyboardWindow getCurrentWindow() {
		return m_aKeyboardWindow[0];
	}

	public KeyboardLayout getCurrentLayout() {
		return m_aKeyboardWindow[0].layout;
	}

	/**
	 * Setting the same layout returns early so the cached base bitmap is kept. Otherwise the base
	 * bitmap, drawn for the old layout, is recycled, and stored key indices, which refer to the
	 * old layout's keys, are reset to -1. requestLayout lets the new layout change the view's
	 * size.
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
		m_nKeyIndexGesture = -1;
		m_nKeyIndexLast = -1;
		for (int n = 0; n < 10; n++) {
			m_anMultiKeyIndexDown[n] = -1;
		}
		requestLayout();

		invalidateAll();
	}

	/**
	 * Redraws only when the shift state actually changes. Returns the layout's state after the
	 * call, which may differ from the request, and false when no layout is set.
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
	 * Any exception or OutOfMemoryError while drawing is discarded, so that frame is left undrawn
	 * instead of propagating.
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

	public void onUpdateCursor() {
		m_blAutoSpacePlus = false;
		invalidateAll();
	}

	/**
	 * The buffer bitmap is released while hidden, the same null state setMeasure leaves.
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

	public void invalidateAll() {
		m_nKeyIndexRedraw = -1;
		invalidate();
	}

	public void invalidateResize() {
		m_blDrawResize = true;
		invalidate();
	}

	private void invalidateKeyIndex(int nKeyIndex) {
		m_nKeyIndexRedraw = nKeyIndex;
		invalidate();
	}

	/**
	 * Returns the index of the first ".." in the popup, which equals the number of
	 * single-character entries before it; for "abc..xy,z" that is 3. Returns -1 when there is no
	 * popup or no "..".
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
		// Worked example for popup "abc..xy,z": positions 0 to 2 give "a", "b" and "c", position 3
		// gives "xy" and position 4 gives "z". A position past the last entry returns "", and so
		// does a null popup. A single '.' not followed by another '.' is an ordinary one-character
		// entry.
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
	 * Ids 0 to 16 map to service settings; any other id counts as disabled. setService must have
	 * been called first.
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
	 * A key counts as down if it is the pressed key, the repeating key or held in any of the 10
	 * multi-touch slots. Idle fields and cleared slots hold -1, so asking about -1 can return
	 * true.
	 */
	private boolean isKeyIndexDown(int nKeyIndex) {
		if (m_nKeyIndexDown == nKeyIndex || m_nKeyIndexRepeat == nKeyIndex) return true;
		for (int n = 0; n < 10; n++) {
			if (m_anMultiKeyIndexDown[n] == nKeyIndex) return true;
		}
		return false;
	}

}
