/*
 * A keyboard view that shows key and word preview popups and manages a floating, movable keyboard
 * window. Touch handling sets m_blUpdatePreviewWord along with the path fields. UpdatePreviewTask
 * polls that flag on a background thread, asks the database manager for matching words, and
 * publishes the best word. Its UI-thread callback then calls showWordPreview. Both preview methods
 * schedule a message on m_Handler after the given delay (2 for words, 3 for keys). The window
 * methods act on getCurrentWindow or getCurrentLayout and clamp positions to TSwipe.KeyboardWidth
 * and TSwipe.KeyboardHeight.
 */
package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;
import com.lantarix.android.tswipepro.ui.UIMetrics;

@SuppressLint("HandlerLeak")
public class ExKeyboardView extends View {
	/**
	 * Owning object that supplies the database manager, shows and updates popups, and stores and
	 * loads window positions.
	 */
	private TSwipe m_TSwipe;
	private Context m_Context;

	// Key popup window
	private KeyView m_PreviewKey;
	private PopupWindow m_PreviewKeyPopup;
	private View m_PreviewKeyLayout;
	/**
	 * Font sizes given to the key preview; setSize receives the alternate size before the base
	 * size.
	 */
	private int m_nPreviewBaseFontSize;
	private int m_nPreviewAltFontSize;
	/**
	 * Proximity flags passed unchanged to matchWord together with TSwipe.Options.ProxLevel.
	 */
	private boolean m_blProxUp;
	private boolean m_blProxDown;
	private boolean m_blProxLeft;
	private boolean m_blProxRight;
	
	// Word popup window
	private WordView m_PreviewWord;
	private PopupWindow m_PreviewWordPopup;
	private View m_PreviewWordLayout;
	private boolean m_blVoiceInputOn = false;
	private float m_rVoiceRms = 0.0f;
	private Drawable m_VoiceInput;
	private boolean m_blHandWritingOn = false;
	private HandWriting m_HandWriting = new HandWriting();

	// Popup window coordinates
	private int m_xPopupPreview;
	/**
	 * Top-left position of whichever preview was positioned last; the key and word previews share
	 * it.
	 */
	private int m_yPopupPreview;

	// Track gesture information
	private int m_nKeyIndexMove = -1;
	private int m_nPointDistance = 0;
	private String m_LastChar = "";
	private String m_LastWord = "";
	/**
	 * These three strings are handed to matchWord as the path, gesture and score input.
	 */
	private String m_PathText = "";
	private String m_GestureText = "";
	private String m_ScoreText = "";
	private UpdatePreviewTask m_UpdatePreviewTask = null;
	/**
	 * Set true when the task starts; clearing it ends the polling loop, which then drops
	 * m_UpdatePreviewTask.
	 */
	private boolean m_blPreviewTaskRunning = false;
	/**
	 * Request flag: other code sets it to ask for a new match, and the task clears it after each
	 * attempt.
	 */
	private boolean m_blUpdatePreviewWord = false;
	/**
	 * Touch position used to anchor the word preview in onProgressUpdate.
	 */
	private int m_xTouch = 0;
	private int m_yTouch = 0;
	private int m_nLongPressShift = 0;

	private float m_rAnimationProgress = 0.0f;
	/**
	 * Set to 1 by stopAnimation(0) and to 2 by any other result.
	 */
	private int m_nAnimationState = 0;

	/**
	 * Track keys information
	 */
	class TouchPoint {
		/**
		 * x and y start at -1, and degree at -1.0, until assigned.
		 */
		public int x = -1;
		public int y = -1;
		public double degree = -1.0;
		public String text;
		public boolean real = false;
		public boolean loop = false;
		public long time = 0;
		public KeyboardLayout.SectionKey key = null;
	}
	/**
	 * Runs a busy loop off the UI thread; each pass that finds a pending request runs a new match
	 * and publishes the top word.
	 */
	private class UpdatePreviewTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... args) {
			m_blPreviewTaskRunning = true;
			// The loop spins without sleeping, so it uses CPU until m_blPreviewTaskRunning is
			// cleared.
			while (m_blPreviewTaskRunning) {
				if (m_blUpdatePreviewWord) {
					DatabaseManager DBMgr = m_TSwipe.getDatabaseManager();
					// A match that is still running is stopped, and the loop spins until it
					// finishes, so two matches never run at once.
					if (DBMgr.isMatchingWord()) {
						DBMgr.stopMatchingWord();
						while (DBMgr.isMatchingWord()) ;
					}
					KeyboardLayout CurrentLayout = getCurrentLayout();
					int lang = CurrentLayout.getLanguage();
					// The last character is recomputed from the current key index and point
					// distance just before matching.
					m_LastChar = traceLastChar(m_nKeyIndexMove, m_nPointDistance);
					DBMgr.matchWord(lang, TSwipe.Options.ProxLevel, m_blProxUp, m_blProxDown, m_blProxLeft, m_blProxRight, m_LastChar, m_PathText, m_GestureText, m_ScoreText);
					// The preview is only published when there is at least one candidate; index 0
					// is used as the preview word.
					if (DBMgr.getWordCount() > 0) {
						m_LastWord = DBMgr.getWord(lang, 0);
						publishProgress();
					}
					// Cleared even when no word matched, so a failed match is not repeated until a
					// new request arrives.
					m_blUpdatePreviewWord = false;
				}
			}
			m_UpdatePreviewTask = null;
			return null;
		}
		@Override
		protected void onProgressUpdate(Void... args) {
			// Runs on the UI thread, so the popup is shown safely from the background result; the
			// preview stays for 300 ms.
			showWordPreview(m_nKeyIndexMove, m_LastWord, m_xTouch, m_yTouch, 300);
		}
	}
	
	/**
	 * Show word preview popup window
	 * @param keyIndex - Key index
	 * @param keyboardX - Keyboard X position
	 * @param keyboardY - Keyboard Y position
	 * @param delay - Number of milliseconds before the preview is hidden
	 */
	private void showWordPreview(int keyIndex, String text, int keyboardX, int keyboardY, int delay) {
		try {
			if (text == null || this == null || text.length() == 0) return ;
			// No preview is shown when PreviewOnPassword is off and TSwipe.InputClass is 8.
			if (!TSwipe.Options.PreviewOnPassword && TSwipe.InputClass == 8) return ;
			
			// Type 2 positions its own popup, type 3 hands the text to m_TSwipe.showSwipePreview,
			// and any other type shows nothing.
			if (TSwipe.Options.SwipePreviewType == 2) {
				int yOffset = TSwipe.Options.SwipePreviewRange;
				PopupWindow previewPopup = m_PreviewWordPopup;
	
				m_PreviewWord.setSize(TSwipe.Options.SwipePreviewWordHeight);
				m_PreviewWord.setWord(text);
				// The layout is measured with no constraints to get the popup's natural size.
				m_PreviewWordLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				int previewWidth = m_PreviewWordLayout.getMeasuredWidth();
				int previewHeight = m_PreviewWordLayout.getMeasuredHeight();
				// The popup is centred on the touch x and sits its own height plus yOffset above
				// the touch y. For example, x=500, width 200, y=800, height 60 and offset 40 give
				// a left of 400 and a top of 700.
				m_xPopupPreview = keyboardX - previewWidth / 2;
				m_yPopupPreview = keyboardY - m_PreviewWordLayout.getMeasuredHeight() - ((yOffset > 0) ? yOffset : 30);
	
				// Any pending message 2 is removed first, so repeated previews restart the delay
				// instead of queueing several messages.
				m_Handler.removeMessages(2);
				Message msg = m_Handler.obtainMessage(2);
				m_Handler.sendMessageDelayed(msg, delay);
	
				int[] location = new int[2];
				getLocationInWindow(location);
				// An already visible popup is moved and resized; otherwise it is shown fresh.
				if (previewPopup.isShowing()) {
					m_TSwipe.updatePreviewKey(previewPopup, m_xPopupPreview, m_yPopupPreview, previewWidth, previewHeight);
				}
				else {
					m_TSwipe.showPreviewKey(previewPopup, m_xPopupPreview, m_yPopupPreview, previewWidth, previewHeight);
				}
			}
			else if (TSwipe.Options.SwipePreviewType == 3) m_TSwipe.showSwipePreview(text);
		}
		catch (Exception e) { }
	}
	
	/**
	 * Show key preview popup window
	 * @param keyIndex - Key index
	 * @param keyboardX - Keyboard X position (recomputed from the key)
	 * @param keyboardY - Keyboard Y position (recomputed from the key)
	 * @param forceShow - Show the preview without checking the preview conditions
	 * @param swapKey - Passed to the key view when setting the key
	 * @param isSwipe - Use the swipe preview range instead of the tap preview range
	 * @param delay - Number of milliseconds before the preview is hidden
	 */
	private void showKeyPreview(int keyIndex, int keyboardX, int keyboardY, boolean forceShow, boolean swapKey, boolean isSwipe, int delay) {
		try {
			if (!forceShow) {
				if (this == null || keyIndex == -1) return ;
				// Swipes under preview types 2 and 3 are shown by the word preview instead.
				if ((TSwipe.Options.SwipePreviewType == 2 || TSwipe.Options.SwipePreviewType == 3) && isSwipe) return ;
				if (!TSwipe.Options.PreviewOnPassword && TSwipe.InputClass == 8) return ;
			}
			
			int yOffset = 0;
			if (isSwipe) yOffset = TSwipe.Options.SwipePreviewRange;
			else yOffset = TSwipe.Options.PreviewRange;
			// A non-positive range turns the key preview off.
			if (yOffset <= 0) return ;
			PopupWindow previewPopup = m_PreviewKeyPopup;
			KeyboardLayout Layout = getCurrentLayout();
			KeyboardLayout.SectionKey key = Layout.getKey(keyIndex);
			// The passed coordinates are replaced by the key's horizontal centre and its top plus
			// the offset. For example, a key at x=100, width 80, y=300 with offset 50 gives (140,
			// 350); a preview 90 high then has a top of 350-90-50=210.
			keyboardX = key.m_x + key.m_nWidth / 2;
			keyboardY = key.m_y + yOffset;
	
			// Check invalid key
			if (key.m_nBaseChar < 32 && key.m_nBaseCode != -111) return ;
			
			int averageKeyWidth = Layout.getAverageKeyWidth();
			m_PreviewKey.setSize(m_nPreviewAltFontSize, m_nPreviewBaseFontSize, averageKeyWidth);
			m_PreviewKey.setKey(key, Layout, swapKey, m_nLongPressShift);
			m_PreviewKeyLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int previewWidth = m_PreviewKeyLayout.getMeasuredWidth();
			int previewHeight = m_PreviewKeyLayout.getMeasuredHeight();
			m_xPopupPreview = keyboardX - previewWidth / 2;
			m_yPopupPreview = keyboardY - m_PreviewKeyLayout.getMeasuredHeight() - ((yOffset > 0) ? yOffset : 30);
	
			// Message 3 is rescheduled the same way as message 2 for the word preview.
			m_Handler.removeMessages(3);
			Message msg = m_Handler.obtainMessage(3);
			m_Handler.sendMessageDelayed(msg, delay);
	
			int[] location = new int[2];
			getLocationInWindow(location);
			if (previewPopup.isShowing()) {
				m_TSwipe.updatePreviewKey(previewPopup, m_xPopupPreview, m_yPopupPreview, previewWidth, previewHeight);
			}
			else {
				m_TSwipe.showPreviewKey(previewPopup, m_xPopupPreview, m_yPopupPreview, previewWidth, previewHeight);
			}
		}
		catch (Exception e) { }
	}
	
	/**
	 * Set resize window
	 * @param blResizeable
	 */
	public void setWindowResizeable(boolean blResizeable) {
		KeyboardWindow Window = getCurrentWindow();
		Window.resizable = blResizeable;
	}
	
	/**
	 * Is the window resizable
	 */
	public boolean isWindowResizable() {
		KeyboardWindow Window = getCurrentWindow();
		return Window.resizable;
	}

	/**
	 * Set move window
	 * @param nOrientation
	 */
	public void setWindowMove(int nOrientation) {
		KeyboardWindow Window = getCurrentWindow();
		Window.move = nOrientation;
	}
	
	/**
	 * Get the window move mode
	 */
	public int getWindowMove() {
		KeyboardWindow Window = getCurrentWindow();
		return Window.move;
	}
	
	/**
	 * Save current windows position
	 */
	public void saveWindowPos() {
		KeyboardLayout Layout = getCurrentLayout();
		m_TSwipe.saveWindowPos(1, Layout.getX(), Layout.getY(), Layout.getWidth(), Layout.getHeight());
	}

	/**
	 * Mode 1 keeps the current Y and mode 2 keeps the current X. The window is then clamped to
	 * stay borderWidth from the top and left edges, and to leave border plus grip on the right and
	 * border below.
	 */
	public void moveWindow(int newX, int newY) {
		KeyboardWindow window = getCurrentWindow();
		KeyboardLayout layout = window.layout;
		
		if (window.move == 1) newY = layout.getY();
		if (window.move == 2) newX = layout.getX();

		int borderWidth = (int)UIMetrics.getWidthPerMM(0.6f);
		int gripWidth = (int)UIMetrics.getWidthPerMM(TSwipe.Options.WindowGripWidthMM);
		int w1 = borderWidth + gripWidth;
		int h1 = borderWidth;
		if (newX < borderWidth) newX = borderWidth;
		if (newY < borderWidth) newY = borderWidth;
		// For example, KeyboardWidth 1080, layout width 600 and w1 40 limit newX to 440.
		if (newX + layout.getWidth() + w1 >= TSwipe.KeyboardWidth) newX = TSwipe.KeyboardWidth - layout.getWidth() - w1;
		if (newY + layout.getHeight() + h1 >= TSwipe.KeyboardHeight) newY = TSwipe.KeyboardHeight - layout.getHeight() - h1;
		layout.move(newX, newY);
		invalidate();
	}
	
	public void adjustWindowSize(int x, int y) {
		KeyboardLayout layout = getCurrentLayout();
		layout.adjustSize(x, y);
		invalidate();
	}
	
	/**
	 * Restores the saved window rectangle, or builds a centred default, then clamps it inside the
	 * keyboard area.
	 */
	public void enableWindowMode() {
		// Get current keyboard
		KeyboardLayout Layout = getCurrentLayout();

		// Get previous windows position
		int x = m_TSwipe.loadWindowPos(1, "_x");
		int y = m_TSwipe.loadWindowPos(1, "_y");
		int w = m_TSwipe.loadWindowPos(1, "_width");
		int h = m_TSwipe.loadWindowPos(1, "_height");
		// A zero saved width or height is treated as no saved position.
		if (w != 0 && h != 0) {
			// A saved size below the 30-by-20 minimum is raised to it, and a size larger than the
			// keyboard is cut to 80% of it.
			if (w < 30 * (int)UIMetrics.getWidthPerMM(1.0f)) w = 30 * (int)UIMetrics.getWidthPerMM(1.0f);
			else if (w > TSwipe.KeyboardWidth) w = TSwipe.KeyboardWidth * 80 / 100;
			if (h < 20 * (int)UIMetrics.getWidthPerMM(1.0f)) h = 20 * (int)UIMetrics.getWidthPerMM(1.0f);
			else if (h > TSwipe.KeyboardHeight) h = TSwipe.KeyboardHeight * 80 / 100;
		}
		else { // Set windows to default size (80%)
			// The default is 80% of the shorter dimension with a 4:3 ratio. For example, landscape
			// with height 600 and width 1200 gives a 640x480 window at (280, 60).
			if (m_TSwipe.isLandscape()) {
				h = TSwipe.KeyboardHeight * 80 / 100;
				w = h * 4 / 3;
			}
			else {
				w = TSwipe.KeyboardWidth * 80 / 100;
				h = w * 3 / 4;
			}
			x = (TSwipe.KeyboardWidth - w) / 2;
			y = (TSwipe.KeyboardHeight - h) / 2;
		}
		
		// Fix invalid position
		int borderWidth = (int)UIMetrics.getWidthPerMM(0.6f);
		int gripWidth = (int)UIMetrics.getWidthPerMM(TSwipe.Options.WindowGripWidthMM);
		int w1 = borderWidth + gripWidth;
		int h1 = borderWidth;
		// A coordinate outside the keyboard resets to 0; otherwise it is shifted back so the
		// window plus border and grip fits.
		if (x < 0 || x >= TSwipe.KeyboardWidth) x = 0;
		else if (x + w + w1 >= TSwipe.KeyboardWidth) x = TSwipe.KeyboardWidth - w - w1;
		if (y < 0 || y >= TSwipe.KeyboardHeight) y = 0;
		else if (y + h + h1 >= TSwipe.KeyboardHeight) y = TSwipe.KeyboardHeight - h - h1;
		Layout.move(x, y);
		Layout.resize(w, h);
		invalidateAll();
	}
	
	/**
	 * Returns the layout to the full keyboard size at the origin.
	 */
	public void disableWindowMode() {
		// Get current keyboard
		KeyboardLayout Layout = getCurrentLayout();

		// Reset windows position
		Layout.move(0, 0);
		Layout.resize(TSwipe.KeyboardWidth, TSwipe.KeyboardHeight);
		invalidateAll();
	}
	
	public void startAnimation() {
	}

	/**
	 * Stop all animation effects
	 */
	public void stopAnimation(int nResult) {
		if (nResult == 0) m_nAnimationState = 1;
		else {
			// A non-zero result raises progress to at least 80 before switching to state 2.
			if (m_rAnimationProgress < 80) m_rAnimationProgress = 80;
			m_nAnimationState = 2;
		}
	}
	
	public void enableHandWriting(boolean blHandWritingOn) {
		// Strokes are cleared on every toggle, whether turning on or off.
		m_HandWriting.clearStrokes();
		m_blHandWritingOn = blHandWritingOn;
		invalidateAll();
	}
	
	public void enableVoiceInput(boolean blVoiceInputOn) {
		// The drawable is loaded only while voice input is on and released when it is turned off.
		if (blVoiceInputOn) m_VoiceInput = m_Context.getResources().getDrawable(R.drawable.voice_input);
		else m_VoiceInput = null;
		m_blVoiceInputOn = blVoiceInputOn;
		invalidateAll();
	}
	
	public void setVoiceRms(float rmsdB) {
		// Stores the latest level and redraws so the indicator follows it.
		m_rVoiceRms = rmsdB;
		invalidateAll();
	}

	/**
	 * Per-window state: its layout, hit rectangles for the grip and buttons, opacity controls, the
	 * resizable flag and the move mode (0 free, 1 horizontal only, 2 vertical only, as applied in
	 * moveWindow).
	 */
	class KeyboardWindow {
		public KeyboardLayout layout;
		public Rect rect = new Rect();
		public Rect clientRect = new Rect();
		public Rect gripRect = new Rect();
		public Rect resizeButtonRect = new Rect();
		public Rect opacityButtonRect = new Rect();
		public Rect moveButtonRect = new Rect();
		public int focusControl = 0;
		public Rect opacityKeyboardBoundRect = new Rect();
		public Rect opacityKeyboardBarRect = new Rect();
		public Rect opacityBorderBoundRect = new Rect();
		public Rect opacityBorderBarRect = new Rect();
		public boolean opacityChanged = false;
		public boolean resizable;
		public int move = 0;
	}
	/**
	 * MultiTouchPoint class
	 */
	class MultiTouchPoint {
		/**
		 * The id stays -1 until a pointer is assigned.
		 */
		public int id = -1;
		public int x;
		public int y;
		public long time;
		public int xMove;
		public int yMove;
		public long timeMove;
	}
}
