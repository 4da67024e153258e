/*
 * Draws the keyboard of the current layout and holds the state that drawing and touch handling
 * share: cached bitmaps, touch-point pools, key indices, preview popups and optional background,
 * overlay and wallpaper images. InitKeyboardView loads drawables, fills the pools and builds the
 * two preview popups, so it must run before setService or onHidden, which use those objects. Only
 * window slot 0 is read or written here; onDraw passes it with the canvas to DrawKeyboard. Layout,
 * size and option changes end in invalidateAll, invalidateKeyIndex or invalidateResize, which set
 * redraw state before calling invalidate. The popup helpers parse a key's popup string into
 * separate entries.
 */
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
import android.view.ViewGroup;
import android.widget.PopupWindow;
import com.lantarix.android.tswipepro.ui.UIMetrics;

import java.io.File;

/**
 * Silences the lint warning about Handler subclasses that can leak the enclosing view.
 */
@SuppressLint("HandlerLeak")
public class ExKeyboardView extends View {

    private Context m_Context;
    private Paint m_Paint;
    private TSwipe m_TSwipe;
    /**
     * Each canvas is paired with the bitmap of the same name; setKeyboard drops the base pair and
     * setMeasure and onHidden drop the buffer pair, recycling the bitmap and nulling both.
     */
    private Canvas m_CanvasBase, m_CanvasBuffer;
    private Bitmap m_BitmapBase, m_BitmapBuffer;
    /**
     * Set by setMeasure, not by the View's own measure pass.
     */
    private int m_nWidth, m_nHeight;
    private Drawable m_BackgroundImage, m_OverlayImage, m_WindowWallpaperImage;
    private Drawable  m_MenuIconSettings, m_MenuIconLicense, m_MenuIconAbout, m_HandWritingHScrollBg, m_HandWritingHScrollThumbBg;    
    private PopupWindow m_PreviewWordPopup, m_PreviewKeyPopup;
    private View m_PreviewWordLayout, m_PreviewKeyLayout;
    private WordView m_PreviewWord;
    private KeyView m_PreviewKey;
    /**
     * m_blDrawResize is set only by invalidateResize; m_blAutoSpacePlus is cleared by
     * clearKeyboard and onUpdateCursor.
     */
    private boolean m_blDrawResize=false, m_blDrawGesture=false, m_blAutoSpacePlus=false;
    private boolean m_blBackgroundResize , m_blOverlayResize, m_blWindowWallpaperResize;
    private boolean m_blBackgroundKeepAspectRatio , m_blOverlayKeepAspectRatio, m_blWindowWallpaperKeepAspectRatio;
    /**
     * Key indices use -1 for no key; invalidateAll stores -1 in m_nKeyIndexRedraw, while
     * invalidateKeyIndex stores a single key's index.
     */
    private int m_nKeyIndexRedraw = -1, m_nKeyIndexDown = -1, m_nKeyIndexRepeat = -1, m_nKeyIndexGesture = -1, m_nKeyIndexLast = -1;
    /**
     * Ten slots that isKeyIndexDown scans; setKeyboard resets each to -1.
     */
    private int[] m_anMultiKeyIndexDown = new int[10];
    /**
     * Fixed pool of 1024 points, each created once in InitKeyboardView so later code can reuse
     * them.
     */
    private TouchPoint[] m_aTouchPoint = new TouchPoint[1024];
    private MultiTouchPoint[] m_aMultiTouchPoint = new MultiTouchPoint[2];
    /**
     * Five window slots, but every accessor here uses only slot 0.
     */
    private KeyboardWindow[] m_aKeyboardWindow = new KeyboardWindow[5];
    private boolean m_blLongPress = false, m_blLongPressSpecial = false;
    /**
     * Six fire frames, loaded in order fire_step1 to fire_step6.
     */
    private Drawable[] m_aAnimationFrame = new Drawable[6];
 
    /**
     * Text size 16 is in pixels, since Paint.setTextSize takes pixel units.
     */
    private void InitKeyboardView(Context context) {
        int i = 0;        
        
        m_Context = context;
        m_Paint = new Paint();        
        m_Paint.setAntiAlias(true);
        m_Paint.setTextSize(16);
        m_Paint.setTextAlign(Paint.Align.CENTER);
        m_Paint.setTypeface(Typeface.DEFAULT);
        Resources r = m_Context.getResources();  
        m_MenuIconSettings = r.getDrawable(R.drawable.menu_settings);
        m_MenuIconLicense = r.getDrawable(R.drawable.menu_license);
        m_MenuIconAbout = r.getDrawable(R.drawable.menu_about);
        m_HandWritingHScrollBg = r.getDrawable(R.drawable.h_scroll_bg);
        m_HandWritingHScrollThumbBg = r.getDrawable(R.drawable.h_scroll_thumb_bg);        
        m_aAnimationFrame[0] = r.getDrawable(R.drawable.fire_step1);
        m_aAnimationFrame[1] = r.getDrawable(R.drawable.fire_step2);
        m_aAnimationFrame[2] = r.getDrawable(R.drawable.fire_step3);
        m_aAnimationFrame[3] = r.getDrawable(R.drawable.fire_step4);        
        m_aAnimationFrame[4] = r.getDrawable(R.drawable.fire_step5);
        m_aAnimationFrame[5] = r.getDrawable(R.drawable.fire_step6);        
        // Left null so the base bitmap is built on demand.
        m_BitmapBase = null;
      	
		for(i=0; i<1024; i++) {
			m_aTouchPoint[i] = new TouchPoint();
        }
		
		for(i=0; i<2; i++) {
			m_aMultiTouchPoint[i] = new MultiTouchPoint();
        }
		
		for(i=0; i<5; i++) {
			m_aKeyboardWindow[i] = new KeyboardWindow();
        }
		
        // Both popups get a null background and are set not touchable, so they only display
        // content and take no touch events.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_PreviewWordPopup = new PopupWindow(context);
        m_PreviewWordLayout = layoutInflater.inflate(R.layout.swipe_preview, null);
        m_PreviewWord = (WordView) m_PreviewWordLayout.findViewById(R.id.word_view);        
        m_PreviewWordPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        m_PreviewWordPopup.setContentView(m_PreviewWordLayout);
        m_PreviewWordPopup.setBackgroundDrawable(null);
        m_PreviewWordPopup.setTouchable(false);
      
        m_PreviewKeyPopup = new PopupWindow(context);
        m_PreviewKeyLayout = layoutInflater.inflate(R.layout.key_preview, null);
        m_PreviewKey = (KeyView) m_PreviewKeyLayout.findViewById(R.id.key_view);        
        m_PreviewKeyPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        m_PreviewKeyPopup.setContentView(m_PreviewKeyLayout);
        m_PreviewKeyPopup.setBackgroundDrawable(null);
        m_PreviewKeyPopup.setTouchable(false);
    }
    
    /**
     * Stores the service that isShortcutEnable queries; the key preview stroke is 0.7 mm converted
     * to pixels through UIMetrics.
     */
    public void setService(TSwipe tswipe) {
        this.m_TSwipe = tswipe;            
        m_PreviewKey.setStokeWidth((int)UIMetrics.getWidthPerMM(0.7F)); 
    }
    
    /**
     * Frees the buffer bitmap so it can be rebuilt at the new size, then requests a full redraw.
     */
    public void setMeasure(int w, int h) {        
        this.m_nWidth = w;
        this.m_nHeight = h;
        if(m_BitmapBuffer!=null) {
        	m_BitmapBuffer.recycle();
        	m_BitmapBuffer = null;
        	m_CanvasBuffer = null;
        }
        invalidateAll();
	}
        
    /**
     * An image is kept only when show is true, filename is non-empty and names a regular file;
     * every other path, including a thrown exception or OutOfMemoryError, ends with no image.
     * filename must be non-null when show is true, because length() is called outside the try
     * block.
     */
    public void setBackground(boolean show, boolean resize, boolean keepAspectRatio, String filename) {
        if(show) {
            // When show is false the resize and aspect flags keep their earlier values.
            m_blBackgroundResize = resize;
            m_blBackgroundKeepAspectRatio = keepAspectRatio;
            if(filename.length()>0) {
            	try {
            		File file = new File(filename);
            		if(file.isFile()) {
            			m_BackgroundImage = Drawable.createFromPath(filename);
            			// Returning here skips the reset to null below; if createFromPath cannot
            			// decode the file it returns null, which is stored as is.
            			return;
            		}
            	} catch (final OutOfMemoryError e) {
            	} catch (Exception e) {
            	}
            }
        }
        m_BackgroundImage = null;
    }
    
    /**
     * Same rules as setBackground, applied to the overlay image and its flags.
     */
    public void setOverlay(boolean show, boolean resize, boolean keepAspectRatio, String filename) {
        if(show) {
            m_blOverlayResize = resize;
            m_blOverlayKeepAspectRatio = keepAspectRatio;
            if(filename.length()>0) {
            	try {
            		File file = new File(filename);
            		if(file.isFile()) {
            			m_OverlayImage = Drawable.createFromPath(filename);
            			return;
            		}
            	} catch (final OutOfMemoryError e) {
            	} catch (Exception e) {
            	}
            }
        }
        m_OverlayImage = null;
    }
    
    /**
     * Unlike the background and overlay, a failed or missing file falls back to the built-in
     * overlay drawable rather than null, and only Exception is caught here.
     */
    public void setWindowWallpaper(boolean show, boolean resize, boolean keepAspectRatio, String filename) {
        if(show) {
            m_blWindowWallpaperResize = resize;
            m_blWindowWallpaperKeepAspectRatio = keepAspectRatio;            
            Resources r = getContext().getResources();
        	boolean success = false;
            if(filename.length()>0) {
            	try {
            		File file = new File(filename);
            		if(file.isFile()) {
            			m_WindowWallpaperImage = Drawable.createFromPath(filename);
            			success = true;
            		}
            	} catch (Exception e) {}
            }
            if(!success) {
            	m_WindowWallpaperImage = r.getDrawable(R.drawable.overlay);
            }
        } else {
        	m_WindowWallpaperImage = null;
        }
    }    
 
    /**
     * A fresh point has x, y and degree at -1, real and loop false, time 0 and no key.
     */
    class TouchPoint {
        public int x, y;
        public double degree;
        public boolean real, loop;
        public long time;
        public KeyboardLayout.SectionKey key;
        public String text;
        public TouchPoint() {
            x = -1;
            y = -1;
            degree = -1;
            real = false;
            loop = false;
            time = 0;
            key = null;
        }
    }
    
    /**
     * Holds the layout shown in one window slot and the rectangles for its sub-areas; focusControl
     * and move start at 0.
     */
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
    	public int move=0;    	
    }
    
    class MultiTouchPoint {
    	public int x, y, xMove, yMove;
    	public long time, timeMove;
    	/**
    	 * Starts at -1 before any pointer id is stored.
    	 */
    	public int id = -1;
    }
    
    /**
     * Returns true when index equals the single down key, the repeating key, or any of the ten
     * multi-touch slots. Example: with m_nKeyIndexDown = 4, index 4 returns at once; for index 7,
     * the loop returns true only if some slot holds 7.
     */
    private boolean isKeyIndexDown(int index) {
		int i = 0;
		if(m_nKeyIndexDown!=index && m_nKeyIndexRepeat!=index) {
			for(i=0; i<10; i++) {
				if(m_anMultiKeyIndexDown[i]==index) return true;
			}
			return false;
		} else
		return true;
	}  
    
    public void clearKeyboard(){
        m_blLongPress = false;
        m_blLongPressSpecial = false;
        m_blAutoSpacePlus = false;
    }
    
    /**
     * Returns null when no layout is set.
     */
    public KeyboardLayout.SectionKey getKeyLayout(int index) {
    	KeyboardLayout layout = getCurrentLayout();
    	return layout!=null ? layout.getKey(index) : null;
    }
    
    public KeyboardWindow getCurrentWindow() {
    	return m_aKeyboardWindow[0];
    }
    
    public KeyboardLayout getCurrentLayout() {
        return m_aKeyboardWindow[0].layout;
    }

    /**
     * Passing the current layout does nothing; a new one drops the base bitmap, clears the
     * gesture, last and multi-touch key indices, and asks for both a new layout pass and a full
     * redraw.
     */
    public void setKeyboard(KeyboardLayout layout) {
        if(m_aKeyboardWindow[0].layout!=layout) {
        	m_aKeyboardWindow[0].layout = layout;
        	int i;    
        	if(m_BitmapBase!=null) m_BitmapBase.recycle();
        	m_BitmapBase =	null;
        	m_CanvasBase = null;  
        	m_nKeyIndexGesture = -1;
        	m_nKeyIndexLast = -1;
        	for(i=0; i<10; i++) {
        		m_anMultiKeyIndexDown[i] = -1;
            }
        	requestLayout();
        	invalidateAll();
        }
    }
    
    /**
     * Returns the shift state the layout reports after setShifted, not the argument, and false
     * when no layout is set; a full redraw is requested only when the requested state differs from
     * the earlier one.
     */
    public boolean setShifted(boolean shifted) {
        boolean r = false;
    	KeyboardLayout layout = getCurrentLayout();
        if(layout!=null) {
        	if(shifted!=layout.isShifted()) r = true;
        	layout.setShifted(shifted);        	
        	if(r) invalidateAll();
        	return layout.isShifted();
        }
        return false;        
    }
    
    public boolean isShifted() {
    	KeyboardLayout layout = getCurrentLayout();
        return layout!=null ? layout.isShifted() : false;        
    }
    
    public void setAutoSpacePlus(boolean value) {
        m_blAutoSpacePlus = value;
        invalidateAll();
    }
    
    public boolean isDrawGesture() {
        return m_blDrawGesture;
    }    
        
    /**
     * Any Exception or OutOfMemoryError thrown while drawing is caught and ignored.
     */
    @Override
    public void onDraw(Canvas canvas) {
    	try {
    		DrawKeyboard(canvas, m_aKeyboardWindow[0]);
    	} catch (final OutOfMemoryError e) {
        } catch (Exception ex) {}
    }

    public void onUpdateCursor() {        
        m_blAutoSpacePlus = false;
        invalidateAll();
    }
    
    /**
     * Dismisses the key preview, frees the buffer bitmap and stops the word preview.
     */
    public void onHidden() {        
    	if(m_PreviewKeyPopup.isShowing()) m_PreviewKeyPopup.dismiss();
        if(m_BitmapBuffer!=null) {
        	m_BitmapBuffer.recycle();
        	m_BitmapBuffer = null;
        	m_CanvasBuffer = null;
        }        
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
    
    private void invalidateKeyIndex(int index) {       
        m_nKeyIndexRedraw = index;
        invalidate();        
    }
    
    /**
     * Returns the position of the first ".." pair in the popup string, or -1 when there is none or
     * no popup is set. Example: "ab..x,y" gives 2.
     */
    private int getPopupKeysSpecialIndex(KeyboardLayout.SectionKey k) {
        if(k.m_Popup != null) {
            int i, n;
            n = k.m_Popup.length();
            for(i=0; i<n; i++) {
                char c = k.m_Popup.charAt(i);
                if(c=='.' && i<n-1) {
                    if(k.m_Popup.charAt(i+1)=='.') return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Before "..", each character is its own entry; after it, entries are separated by commas.
     * Trace for "ab..xy,z": index 0 gives "a", 1 gives "b", 2 gives "xy" when the comma is
     * reached, and 3 gives "z" at the last character. An index past the last entry, or a missing
     * popup, gives "".
     */
    private String getPopupKeysText(KeyboardLayout.SectionKey k, int index) {
        if (k.m_Popup != null) {
            int i, n;
            String s = "";
            boolean p = false;
            n = k.m_Popup.length();
            for(i=0; i<n; i++) {
                char c = k.m_Popup.charAt(i);
                if(p) {
                    if(c==',') {
                        if(index==0) return s;
                        index--;
                        s = "";
                    } else {
                        s+=Character.toString(c);
                        if(i>=n-1) {
                            if(index==0) return s;
                        }
                    }
                } else {
                    if(c=='.') {
                        if(i<n-1 && k.m_Popup.charAt(i+1)=='.') {
                            i++;
                            s = "";
                            p = true;
                            continue;
                        } else s = Character.toString(c);                        
                    } else s = Character.toString(c);
                    if(!p) {
                        if(index==0) return s;
                        index--;
                    }
                }
            }
        }
        return "";
    }
    
    /**
     * Maps indices 0 to 16 to the service's option flags; any other index returns false.
     * setService must have run first, since every case calls m_TSwipe.
     */
    private boolean isShortcutEnable(int index) {
    	boolean enable = false;
    	switch(index) {
    		case 0: enable = m_TSwipe.isEnableSwipe();
    		break;
    		case 1: enable = m_TSwipe.isEnableAutoCaps();
    		break;
    		case 2: enable = m_TSwipe.isEnableAutoSpace();
    		break;
    		case 3: enable = m_TSwipe.isEnableBaseChar();
    		break;
    		case 4: enable = m_TSwipe.isEnableSuggestions();
    		break;
    		case 5: enable = m_TSwipe.isEnableAutoSelectSuggestion();
    		break;
    		case 6: enable = m_TSwipe.isEnableEnterForNewline();
    		break;
    		case 7: enable = m_TSwipe.isEnableFastWord();
    		break;
    		case 8: enable = m_TSwipe.isEnableEmotion();
    		break;
    		case 9: enable = m_TSwipe.isEnableMathSymbol();
    		break;
    		case 10: enable = m_TSwipe.isLandscapeFullscreen();
    		break;
    		case 11: enable = m_TSwipe.isPortraitFullscreen();
    		break;
    		case 12: enable = m_TSwipe.isLandscapeWindow();
    		break;
    		case 13: enable = m_TSwipe.isPortraitWindow();
    		break;    		
    		case 14: enable = m_TSwipe.isEnableNullAsText();
    		break;
    		case 15: enable = m_TSwipe.isEnableFixThai();
    		break;
    		case 16: enable = m_TSwipe.isEnableWebKey();
    		break;
    	}
    	return enable;
    }
    
}
