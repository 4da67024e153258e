package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.inputmethodservice.AbstractInputMethodService;
import android.inputmethodservice.InputMethodService;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class TSwipe extends InputMethodService implements SharedPreferences.OnSharedPreferenceChangeListener, InAppManager.OnInAppListener, License.LicenseListener {

    /**
     * Static, so every instance of the service shares these options.
     */
    public static TSwipeOptions Options = new TSwipeOptions();

    AbstractInputMethodService.AbstractInputMethodSessionImpl m_Session;

    private KeyboardViewEx m_KeyboardViewEx;
    private SuggestionsView m_SuggestionsView;
    private InputConnectionEx m_InputConnectionEx;

    private EditorInfoEx m_EditorInfoEx;

    private int m_nSuggestionState = 0;
    private boolean m_blSolidComposingText = false;
    /**
     * Refilled by getFastWord and also read by sortByFastWord.
     */
    ArrayList<CharSequence> m_FastWordList = new ArrayList<CharSequence>();
    private String m_FastWordText;

    /**
     * Values set in this class: 1 for swipe and transform lists, 2 for fast words, 3 for emotions,
     * 5 for math symbols. Values 4 and 6 are only read, in pickSuggestionManually.
     */
    private int m_nSuggestionsMode = 0;

    private boolean m_blHardwareKey = false;
    private boolean m_blHardwareSequenceOn = false;
    private int m_nHardwareSequenceCount = 0;

    private HttpServer m_HttpServer;

    private KeyboardLayoutManager m_KeyboardLayoutManager = null;

    private boolean m_blRegistered = false;
    private boolean m_blProMode = true;

    private DatabaseManager m_DatabaseManager;

    /**
     * Set from m_blDisableCandidateAutoSpace when a candidate is picked.
     */
    private boolean m_blDisableUseAutoSpace = false;
    private boolean m_blDisableCandidateAutoSpace = false;

    private void handleCharacter(char c) {
        if(null!=m_KeyboardViewEx) {
            // Shift applies to one character; afterwards it stays on only while caps mode is on.
            if (m_KeyboardViewEx.isShifted())
                m_KeyboardViewEx.setShifted(Options.CapsMode);
        }
        if (m_InputConnectionEx.updateInputConnection()) {
            StringBuilder sb = new StringBuilder();
            sb.append(m_InputConnectionEx.getComposingText());
            if (m_blHardwareSequenceOn && isEnableComposing()) {
                // In hardware sequence mode, every press after the first in a sequence replaces
                // the last composed character instead of adding one. For example, composing "ab"
                // with a count of 2 and c = 'c' gives "ac".
                if (m_nHardwareSequenceCount > 1 && sb.length() > 0)
                    sb.deleteCharAt(sb.length() - 1);
                // For keyboard language 1 with auto caps on, a lone composed "i" followed by an
                // apostrophe becomes "I", so "i" plus '\'' gives "I'". The same rule is repeated
                // in each branch.
                if (isEnableAutoCaps() && getKeyboardLanguage() == 1 && sb.length() == 1 && sb.charAt(0) == 'i' && c == '\'')
                    sb.setCharAt(0, 'I');
                sb.append(c);
                m_InputConnectionEx.setComposingText(sb.toString());
                if (isEnableSuggestions() && Options.HwSuggestionsOn)
                    postUpdateSuggestions(true);
            } else if ((!isEnableSuggestions() || (m_blHardwareKey && !Options.HwSuggestionsOn)) || !Native.ucIsAlphabet(c)) {
                if (sb.length() > 0) {
                    if (isEnableAutoCaps() && getKeyboardLanguage() == 1 && sb.length() == 1 && sb.charAt(0) == 'i' && c == '\'')
                        sb.setCharAt(0, 'I');
                    sb.append(c);
                    m_InputConnectionEx.setComposingText(sb.toString());
                } else
                    m_InputConnectionEx.commitText(String.valueOf(c), 1);
            } else {
                // A digit with no composing text is committed at once, so a digit never starts a
                // composing word.
                if (Native.ucIsDigit(c) && sb.length() <= 0)
                    m_InputConnectionEx.commitText(String.valueOf(c), 1);
                else {
                    boolean blAllowComposing = true;
                    boolean blAllowCommit = true;
                    // A top or bottom sara never starts a composing word. It is committed alone,
                    // and only if isCorrectSequence accepts it after the character before the
                    // cursor. With nothing before the cursor it is always committed. When the
                    // check fails, the keystroke is dropped.
                    if (sb.length() <= 0 && isTHTopBottomSara(c)) {
                        blAllowComposing = false;
                        String s = m_InputConnectionEx.getTextBeforeCursor(1);
                        if (s.length() > 0)
                            blAllowCommit = isCorrectSequence(s.charAt(0), c);
                    }
                    if (blAllowComposing) {
                        if (isEnableAutoCaps() && getKeyboardLanguage() == 1 && sb.length() == 1 && sb.charAt(0) == 'i' && c == '\'')
                            sb.setCharAt(0, 'I');
                        sb.append(c);
                        m_InputConnectionEx.setComposingText(sb.toString());
                    } else {
                        if (blAllowCommit)
                            m_InputConnectionEx.commitText(String.valueOf(c), 1);
                    }
                }
                // Suggestions are refreshed on every path of this branch, including a committed
                // digit and a dropped sara.
                postUpdateSuggestions(true);
            }
        }
        // Runs even when the input connection could not be updated.
        updatePos(Options.AutoCapsOnTyping);
    }

    /**
     * Exceptions from the session are swallowed, so a toggle request never throws.
     */
    private void toggleInput() {
        try {
            m_Session.toggleSoftInput(0, 0);
        } catch (Exception e) {
        }
    }

    private void handleShow() {
        try {
            // Toggles only while the view is hidden, so repeated show requests cannot hide it.
            if (!isInputViewShown())
                m_Session.toggleSoftInput(0, 0);
        } catch (Exception e) {
        }
    }

    private void handleHide() {
        // Composing text is finished before hiding so it is not left open in the field.
        finishComposingTextWithActions(false, true);
        requestHideSelf(0);
    }

    /**
     * Uses index 0, an empty suggestion and keyFunc 0, so it takes the common candidate path
     * unless m_nSuggestionsMode is 3, 4, 5 or 6.
     */
    public void pickDefaultCandidate() {
        pickSuggestionManually(0, "", 0, false);
    }

    /**
     * Commits a picked candidate according to m_nSuggestionsMode and keyFunc, then shows transform
     * words or fast words. A negative nIndex keeps the shift state when nothing is composing.
     */
    public void pickSuggestionManually(int nIndex, String suggestion, int keyFunc, boolean isUseTransformWord) {
        // The frequency is raised for the suggestion as picked, before base-char conversion.
        if (Options.IncreaseWordFrequency > 0)
            m_DatabaseManager.setWordFreq(getKeyboardLanguage(), suggestion, Options.IncreaseWordFrequency, true);
        if (Options.BaseCharOn)
            suggestion = Native.ucToBaseWord(suggestion);
        boolean blUseTransformWord = isUseTransformWord;
        ArrayList<CharSequence> transformWordList = new ArrayList<CharSequence>();
        // Mode 6 rewrites the word at the cursor in place, matching its case; for example, "hello"
        // at the cursor turns "World" into "world". keyFunc 8 skips this and takes the normal
        // commit path.
        if (keyFunc != 8 && m_nSuggestionsMode == 6) {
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
            // keyFunc 1 looks up transform words first. Any result makes the suggestion stay as
            // composing text instead of being committed.
            if (keyFunc == 1) {
                m_DatabaseManager.getTransformWord(getKeyboardLanguage(), transformWordList, suggestion);
                if (transformWordList.size() > 0)
                    blUseTransformWord = true;
            }
            if (m_InputConnectionEx.updateInputConnection()) {
                // The shift state is read before the edits and restored after them, so finishing
                // or deleting composing text cannot leave shift changed.
                boolean blCapsState = false;
                m_InputConnectionEx.beginBatchEdit();
                if (null != m_KeyboardViewEx)
                    blCapsState = m_KeyboardViewEx.isShifted();
                // Modes 3, 4 and 5 commit the suggestion unformatted, after closing any composing
                // text.
                if (m_nSuggestionsMode == 4 || m_nSuggestionsMode == 3 || m_nSuggestionsMode == 5) {
                    m_nSuggestionState = 0;
                    m_InputConnectionEx.finishComposingText();
                    if (null != m_KeyboardViewEx)
                        m_KeyboardViewEx.setShifted(blCapsState);
                    m_InputConnectionEx.commitText(suggestion, 1);
                } else {
                    // Common candidate.
                    if (isCommitOnSuggestions()) {
                        m_nSuggestionState = 0;
                        m_InputConnectionEx.finishComposingText();
                    } else {
                        // Without commit on suggestions, the composed word is replaced, and shift
                        // follows the case of its first character. For example, composing "Th"
                        // sets shift on.
                        if (m_InputConnectionEx.hasComposingText())
                            blCapsState = Character.isUpperCase(m_InputConnectionEx.getComposingCharAt(0));
                        else {
                            if (nIndex >= 0)
                                blCapsState = false;
                        }
                        m_InputConnectionEx.deleteComposingText();
                    }
                    // One-shot flag: it becomes m_blDisableUseAutoSpace for this pick and is
                    // cleared after the batch edit.
                    if (m_blDisableCandidateAutoSpace)
                        m_blDisableUseAutoSpace = true;
                    if (null != m_KeyboardViewEx)
                        m_KeyboardViewEx.setShifted(blCapsState);
                    if (blUseTransformWord) {
                        // A transform word stays composing so the transform list can replace it.
                        // Whatever formatSendWord gives for an empty word is committed ahead of
                        // it.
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
            // nIndex is passed on as the fast word mode.
            if (transformWordList.size() > 0) {
                m_nSuggestionsMode = 1;
                showSuggestionsPopup();
                setSuggestionsWords(transformWordList, false, 3);
            } else
                showFastWord(nIndex, suggestion);
        }
        updateShift(false);
        // True only while a transform word is left as composing text.
        m_blSolidComposingText = blUseTransformWord;
        if (null != m_KeyboardViewEx)
            m_KeyboardViewEx.setAutoSpacePlus(true);
    }

    public void showSwipeSuggestions(List<CharSequence> wordList) {
        m_nSuggestionsMode = 1;
        showSuggestionsPopup();
        setSuggestionsWords(wordList, true, 1);
    }

    public void showSwipePreview(String text) {
        m_nSuggestionsMode = 1;
        showSuggestionsPopup();
        setPreviewWord(text);
    }

    /**
     * Moves a fast word found at candidate index 1 or 2 to index 0, matching without regard to
     * case. Returns whether anything moved.
     */
    public boolean sortByFastWord(List<CharSequence> wordList) {
        boolean blIsSort = false;
        if (m_FastWordList.size() > 0) {
            // Only the first three candidates are examined; with fewer than two, nothing changes.
            int nMaxSortIndex = wordList.size();
            if (nMaxSortIndex > 3)
                nMaxSortIndex = 3;
            // Fast words are walked from last to first, so an earlier fast word is swapped in
            // later and ends at the front. For example, candidates [a, b, c] with fast words [c,
            // b] become [b, a, c] and then [c, a, b].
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
        // Cleared first, so the lookup replaces the previous list rather than adding to it.
        m_FastWordList.clear();
        m_DatabaseManager.getFastWord(getKeyboardLanguage(), m_FastWordList, nMode, s);
    }

    public boolean showTransformWord(String word) {
        m_blDisableCandidateAutoSpace = false;
        boolean blShow = false;
        ArrayList<CharSequence> transformWordList = new ArrayList<CharSequence>();
        m_DatabaseManager.getTransformWord(getKeyboardLanguage(), transformWordList, word);
        if (transformWordList.size() > 0) {
            m_nSuggestionsMode = 1;
            showSuggestionsPopup();
            setSuggestionsWords(transformWordList, false, 0);
            blShow = true;
        } else
            hideSuggestionsPopup();
        return blShow;
    }

    /**
     * Returns false without touching the popup when fast words are disabled. Hides the popup when
     * fast words are enabled but none are found.
     */
    public boolean showFastWord(int nMode, String s) {
        boolean blShow = false;
        if (isEnableFastWord()) {
            m_blDisableCandidateAutoSpace = false;
            getFastWord(nMode, s);
            if (m_FastWordList.size() > 0) {
                m_nSuggestionsMode = 2;
                // Stored in lower case.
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

    public void showEmotion() {
        // Does nothing if unregistered or already showing emotions. Mode 3 is set even when no
        // emotions are found, and the popup is then left as it was.
        if (m_blRegistered && !m_SuggestionsView.isEmotion()) {
            m_nSuggestionsMode = 3;
            List<CharSequence> emotionList = new ArrayList<CharSequence>();
            m_DatabaseManager.getEmotion(emotionList);
            if (emotionList.size() > 0) {
                showSuggestionsPopup();
                setSuggestionsWords(emotionList, false, 4);
            }
        }
    }

    /**
     * Same rules as showEmotion, with mode 5.
     */
    public void showMathSymbol() {
        if (m_blRegistered && !m_SuggestionsView.isMathSymbol()) {
            m_nSuggestionsMode = 5;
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

    private String formatOnOff(String s, boolean value) {
        if (value)
            s += " On";
        else
            s += " Off";
        return s;
    }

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
        // When unregistered, the option is left unchanged, a toast is shown, and the current value
        // is returned.
        if (m_blRegistered) {
            if (!Options.EmotionOn) {
                Options.EmotionOn = true;
                if (isEnableEmotion()) {
                    // Emotions appear at once only on keyboard type 2. Turning the option off
                    // hides the popup only if it is showing emotions.
                    if (m_KeyboardLayoutManager.getKeyboardType() == 2)
                        showEmotion();
                }
            } else {
                Options.EmotionOn = false;
                if (m_nSuggestionsMode == 3)
                    hideSuggestionsPopup();
            }
            showShortToast(formatOnOff("Emotion", Options.EmotionOn));
        } else
            showShortToast("Registered version only!");
        return Options.EmotionOn;
    }

    /**
     * Same rules as toggleEmotion, with keyboard type 4 and mode 5.
     */
    public boolean toggleMathSymbol() {
        if (m_blRegistered) {
            if (!Options.MathSymbolOn) {
                Options.MathSymbolOn = true;
                if (isEnableMathSymbol()) {
                    if (m_KeyboardLayoutManager.getKeyboardType() == 4)
                        showMathSymbol();
                }
            } else {
                Options.MathSymbolOn = false;
                if (m_nSuggestionsMode == 5)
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
        // Full-screen changes apply only after the keyboard is hidden.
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

    public boolean toggleLandscapeWindow() {
        if (m_blRegistered) {
            if (!Options.LandscapeWindow)
                Options.LandscapeWindow = true;
            else
                Options.LandscapeWindow = false;
            // Applied immediately only if the current orientation matches; otherwise the value is
            // just stored.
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
        // Pushed into m_EditorInfoEx before updateShift, since the class checks depend on it.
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

    public boolean toggleWebKey() {
        if (m_blRegistered) {
            // Listens on port 9000. The toast and the return value show the server state after the
            // call, not the requested state.
            if (!m_HttpServer.isEnable())
                m_HttpServer.startListening(9000);
            else
                m_HttpServer.stopListening();
            showShortToast(formatOnOff("Web Key", m_HttpServer.isEnable()));
        } else
            showShortToast("Registered version only!");
        return m_HttpServer.isEnable();
    }

    public boolean isEnableShiftMode() {
        // Shift mode is off in caps mode and for null, email and URI classes.
        return !Options.CapsMode && !m_EditorInfoEx.isNullClass() && !m_EditorInfoEx.isEmailClass() && !m_EditorInfoEx.isUriClass();
    }

    public boolean isEnableAutoCaps() {
        return Options.AutoCaps && !m_EditorInfoEx.isNullClass() && !m_EditorInfoEx.isPasswordClass() && !m_EditorInfoEx.isEmailClass() && !m_EditorInfoEx.isUriClass();
    }

    public boolean isEnableAutoSpace() {
        return Options.AutoSpace && !m_EditorInfoEx.isNullClass() && !m_EditorInfoEx.isPasswordClass() && !m_EditorInfoEx.isEmailClass() && !m_EditorInfoEx.isUriClass();
    }

    public boolean isEnableComposing() {
        return !m_EditorInfoEx.isNullClass();
    }

    public boolean isEnableBaseChar() {
        // Always equals Options.BaseCharOn.
        return !Options.BaseCharOn ? false : Options.BaseCharOn;
    }

    public boolean isEnableSuggestions() {
        // This and the similar checks below are true only when the option is on and the class is
        // neither null nor password.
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

    public boolean isEnableSwipe() {
        // Swipe needs keyboard type 1, both swipe options, pro mode and a non-null class. Password
        // fields are allowed only with SwipeUseWithPassword.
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

    /**
     * Unlike the other toggles, this one shows no toast.
     */
    public boolean toggleCapsMode() {
        if (!Options.CapsMode)
            Options.CapsMode = true;
        else
            Options.CapsMode = false;
        return Options.CapsMode;
    }

}
