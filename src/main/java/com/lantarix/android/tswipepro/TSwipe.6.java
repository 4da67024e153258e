package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.inputmethodservice.InputMethodService;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import com.lantarix.android.tswipepro.ui.UIMetrics;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class TSwipe extends InputMethodService implements SharedPreferences.OnSharedPreferenceChangeListener, InAppManager.OnInAppListener, License.LicenseListener
{
	public static int KeyboardHeight;
	public static TSwipeOptions Options = new TSwipeOptions();
	
	private DatabaseManager m_DatabaseManager;
	private EditorInfoEx m_EditorInfoEx;
	private KeyboardViewEx m_KeyboardViewEx;
	
	private String m_FastWordText;
	private String m_LastComposing;
	private String m_Suggestion;
	
	private boolean m_blWindowMode = false;
	private boolean m_blFloatingWindowMode = false;
	
	private SuggestionsView m_SuggestionsWindowView = null;
	private boolean m_blSuggestionsBarMode = true;
	private boolean m_blWaitingUpdatePos = false;
	private int m_nSuggestionState = 0;
	private String m_NotFoundComposing = "";
	private boolean m_blSolidComposingText = false;
	private boolean m_blDisableSelectionSuggestions = false;
	private int m_nSuggestionsMode = 0;
	private AlertDialog m_HardwareLayoutDialog = null;
	private boolean m_blHardwareKey = false;
	private KeyboardLayoutManager m_KeyboardLayoutManager = null;
	
	private HardwareKeyboardAddon m_HardwareKeyboardAddon = null;
	
	private Timeout m_DeleteByWordTimeout = new Timeout();
	
	// Empty keyboard view
	private EmptyKeyboardView m_EmptyKeyboardView;
	
	// Suggestions popup
	private PopupWindow m_SuggestionsPopup;
	private SuggestionsView m_SuggestionsBarView;
	private SuggestionsView m_SuggestionsView;
	private View m_SuggestionsLayout;
	
	private InputConnectionEx m_InputConnectionEx;
	
	private void showHwLayoutDialog()
	{
		// Only one dialog exists at a time. If createBitmap returns null, nothing is shown and the
		// next call tries again.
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
				// A null token with TYPE_TOAST lets the dialog open from the input method service,
				// which has no activity window to attach to.
				lp.token = null;
				lp.type = WindowManager.LayoutParams.TYPE_TOAST;
				window.setAttributes(lp);
				// Keeps the dialog from taking input method focus away from the editor.
				window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				m_HardwareLayoutDialog.show();
				
				window.setGravity(TSwipeOptions.getGravity(Options.HwPreviewGravity));
				// Width is a fraction of the screen. For example, 1080 px × 0.5 gives 540 px, and
				// height wraps the content.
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
		
		// m_SuggestionsView must already exist; the bar and window views are optional.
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
		m_nSuggestionsMode = 4;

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
	
	private PopupWindow m_FastMessagesPopup;
	private FastMessagesView m_FastMessagesView;
	private View m_FastMessagesLayout;


	private void showFastMessagesPopup(List<CharSequence> FastMessages,	int POSTION)
	{
		// Does nothing without a window token or while the popup is already open, so a second call
		// cannot reposition it.
		if (getWindowToken() != null && !m_FastMessagesPopup.isShowing())
		{
			// Set suggestion view settings
			m_FastMessagesView.initView(this, UIMetrics.ScreenWidth, KeyboardHeight);
			
			// A null list loads the stored messages from the database at position 0, with
			// continuous voice input off.
			if (FastMessages == null)
			{
				List<CharSequence> Messages = new ArrayList<CharSequence>();
				m_DatabaseManager.getFastMessage(Messages);
				m_FastMessagesView.setMessages(Messages, 0, false);
			}
			else m_FastMessagesView.setMessages(FastMessages, POSTION, Options.ContinuousVoiceInput);
			
			// Unspecified specs let the layout report its natural size, and the popup is then
			// sized to match.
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
	
	public void hideFastMessagesPopup(boolean startVoice)
	{
		// Dismiss popup
		m_FastMessagesPopup.dismiss();
		clearFastMessages();
		if(startVoice==true){
			startVoiceRecognition(false);
		}
	}
	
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
	 * Toggles between bar mode and a popup measured to its natural size. In floating window mode
	 * the popup sits just above the empty keyboard view, offset by its own height. Otherwise it
	 * sits at the top of the keyboard view.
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
					// Bar mode is left only when the input view was shown and the popup was
					// placed.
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
		// Modes 1, 2, 4 and 6 are the ones hideTempSuggestions may close.
		return (m_nSuggestionsMode == 1 || m_nSuggestionsMode == 2
				|| m_nSuggestionsMode == 4 ||m_nSuggestionsMode == 6);
	}
	
	private boolean isStaticSuggestions()
	{
		if (m_nSuggestionsMode != 0)
		{
			int keyboardType = m_KeyboardLayoutManager.getKeyboardType();
			if ((isEnableEmotion() && (m_nSuggestionsMode == 3 || keyboardType == 2))
					|| (isEnableMathSymbol() && (m_nSuggestionsMode == 5 || keyboardType == 4)))
				return true;
		}
		return false;
	}

	private boolean isCommitOnSuggestions()
	{
		// Modes 2 and 4, and modes 3 and 5 while the view holds emotions or math symbols, commit
		// on selection.
		return (m_nSuggestionsMode == 2 ||
				m_nSuggestionsMode == 4 ||
				(m_nSuggestionsMode == 3 && m_SuggestionsView.isEmotion()) ||
				(m_nSuggestionsMode == 5 && m_SuggestionsView.isMathSymbol()));
	}
	
	private void clearSuggestions()
	{
		// The mode is reset only when a bar or window view exists. Otherwise m_nSuggestionsMode
		// keeps its value.
		if (m_SuggestionsBarView != null || m_SuggestionsWindowView != null)
		{
			m_nSuggestionsMode = 0;
			setSuggestionsWords(null, false, 0);
		}
	}
	
	private void setSuggestionsBarShown(boolean shown)
	{
		if (Options.SuggestionsBarDockToWindow)
		{
			// In floating window mode with docking, the window's own view shows suggestions and
			// the candidates area stays hidden.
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
		if (m_EditorInfoEx.isPasswordClass())
		{
			// Retry later through the handler message 3
			m_Handler.removeMessages(3);
			m_Handler.sendMessageDelayed(m_Handler.obtainMessage(3), 500);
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
	
	public void hideSuggestionsPopup()
	{
		// Emotion and math symbol lists are never hidden here; they are shown again for the
		// current keyboard type.
		if (!isStaticSuggestions())
		{
			// With AlwaysShowSuggestions the bar stays up but its words are still cleared.
			// Password fields and a hidden input view always hide it.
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
			if (keyboardType == 2)
				showEmotion();
			else if (keyboardType == 4)
				showMathSymbol();
		}
	}
	
	private void updateSuggestions()
	{
		if (isEnableSuggestions())
		{
			String composingText = m_InputConnectionEx.getComposingText();
			int composingLen = composingText.length();
			if (m_InputConnectionEx.hasComposingText())
			{
				m_nSuggestionState = 0;

				ArrayList<CharSequence> list = new ArrayList<CharSequence>();
				String mainText = Native.ucCompositeWord(composingText);
				// Index 0 is always the composed form of what was typed, and index 1 is the first
				// candidate. That is why m_Suggestion reads get(1) only when size > 1.
				list.add(mainText);

				if (composingLen > 1)
				{
					String partialComposing = "";
					// partialComposing is the part of the current composing text as long as the
					// last prefix that found nothing. For example, if "xq" found nothing, then for
					// "xqz" it is "xq".
					if (m_NotFoundComposing.length() > 0 && m_NotFoundComposing.length() <= composingLen)
						partialComposing = composingText.substring(0, m_NotFoundComposing.length());

					// Skip the lookup while the composing text still starts with a prefix that had no candidates
					int suggestionsCount;
					// If a shorter composing text already returned zero candidates and the current
					// text extends it (ignoring case), the database call is skipped and list keeps
					// only the composite word.
					if (!(m_NotFoundComposing.length() > 0 && m_NotFoundComposing.length() <= composingLen
							&& 0 == m_NotFoundComposing.compareToIgnoreCase(partialComposing)))
					{
						if (m_blHardwareKey)
							suggestionsCount = m_DatabaseManager.getHwCandidate(getKeyboardLanguage(), list, composingText);
						else
							suggestionsCount = m_DatabaseManager.getCandidate(getKeyboardLanguage(), list, composingText, null);

						// Remembers a zero-result text so that longer input with the same start
						// skips lookups. Any hit clears it, so the next lookup runs again.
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
					m_nSuggestionState = 1;
					m_nSuggestionsMode = 1;
				}
				else if (composingLen > 0)
				{
					// A single character first tries character mappings. Only when none exist does
					// it fall back to fast words, which switches to mode 2.
					m_DatabaseManager.getMapChar(getKeyboardLanguage(), composingText.charAt(0), list);
					if (list.size() > 1)
					{
						m_Suggestion = list.get(1).toString();
						m_nSuggestionState = 1;
						m_nSuggestionsMode = 1;
					}
					else
					{
						m_Suggestion = "";
						m_DatabaseManager.getFastWord(getKeyboardLanguage(), list, -1, composingText);
						if (list.size() > 1)
						{
							m_nSuggestionsMode = 2;
							m_FastWordText = composingText.toLowerCase();
						}
					}
					m_LastComposing = composingText;
				}

				showSuggestionsPopup();				
				if (m_nSuggestionsMode == 2)
					setSuggestionsWords(list, true, 2);
				else
					setSuggestionsWords(list, true, 0);
			}
			else if (m_nSuggestionsMode == 1)
			{
				hideSuggestionsPopup();
			}
		}
		else
		{
			if (m_nSuggestionsMode == 1)
				hideSuggestionsPopup();
		}
	}
	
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
					
					// Lookup prefix by word length. An 8-letter word keeps its first 5 letters, a
					// 5- or 6-letter word keeps 4, and 2 to 4 letters are used whole. The full
					// word is passed as the suffix.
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
						m_nSuggestionsMode = 6;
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
		
		// Always reset here, so a fast-word list suppresses only the next selection update.
		m_blDisableSelectionSuggestions = false;
	}
	
	private void handleDelete()
	{
		if (m_InputConnectionEx.updateInputConnection())
		{
			String composingText = m_InputConnectionEx.getComposingText();
			int composingLen = composingText.length();
			// Solid composing text is removed as a whole instead of one character at a time.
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
				m_nSuggestionsMode = 1;
				m_InputConnectionEx.deleteComposingText();
				updateSuggestions();
				updatePos(true);
			}
			else 
			{
				postUpdateSuggestions(true);
				if (Options.DeleteByWord)
				{
					// Throttles word deletion to one step per 200 ms. It tries a whole word first,
					// then a space, and only then sends a plain DEL key. A call inside the window
					// deletes nothing.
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
				
				// Delayed handler message 13 after the deletion
				m_Handler.removeMessages(13);
				m_Handler.sendMessageDelayed(m_Handler.obtainMessage(13), 200);
				// Set together with the delayed message 13, which is sent 200 ms after any
				// deletion without composing text.
				m_blWaitingUpdatePos = true;
			}
		}
	}

	private void handleShift()
	{
		if (m_KeyboardViewEx != null)
		{
			if (Options.ShiftToCaps)
			{
				// With ShiftToCaps, repeated presses cycle: unshifted, then shifted, then caps
				// lock, then back to unshifted.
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
	 * Only meaningful inside the Unicode Thai block U+0E00–U+0E7F. It returns false when second
	 * may not directly follow first. Tone marks U+0E48–U+0E4B and U+0E4C are rejected after the
	 * listed ranges, and two characters both from U+0E2F–U+0E7F are rejected. If first is outside
	 * the block, a Thai second must pass Native.isFirstChar.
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
	
	private boolean isTHTopBottomSara(char key)
	{
		return (key == 0xe34 || key == 0xe35 || key == 0xe36 || key == 0xe37 || key == 0xe38 || key == 0xe39
				|| key == 0xe48 || key == 0xe49 || key == 0xe4a || key == 0xe4b || key == 0xe47 || key == 0xe4d
				|| key == 0xe4c || key == 0xe3a || key == 0xe31);
	}
}
