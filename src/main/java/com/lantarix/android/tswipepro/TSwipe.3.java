package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.InputConnection;
import android.widget.PopupWindow;
import com.lantarix.android.tswipepro.ui.UIFloatingWindow;

@SuppressLint("HandlerLeak")
public class TSwipe extends InputMethodService implements
        SharedPreferences.OnSharedPreferenceChangeListener, InAppManager.OnInAppListener, License.LicenseListener {

    private InputConnectionEx m_InputConnectionEx;

    private KeyboardViewEx     m_KeyboardViewEx = null;
    private EmptyKeyboardView  m_EmptyKeyboardView = null;
    private boolean m_blWindowMode = false;
    private boolean m_blFloatingWindowMode = false;
    private UIFloatingWindow m_KeyboardWindow = new UIFloatingWindow();

    private License m_License;

    private SuggestionsView m_SuggestionsWindowView = null;
    private boolean m_blWaitingUpdatePos = false;

    private AlertDialog m_HardwareLayoutDialog = null;
    private boolean m_blHardwareSequenceOn = false;
    private int m_nHardwareSequenceCount = 0;

    private AlertDialog m_LicenseWarningDialog = null;
    private DatabaseManager m_DatabaseManager;
    private KeyboardLayoutManager m_KeyboardLayoutManager = null;
    private HardwareKeyboardAddon m_HardwareKeyboardAddon = null;
    private NotificationClient m_NotificationClient = new NotificationClient();
    private long m_nNotificationTime = 0;

    /**
     * These static fields are shared by every user of the class in the process.
     */
    public static TSwipeTheme Theme = new TSwipeTheme();
    public static TSwipeOptions Options = new TSwipeOptions();

    private boolean m_blUseAutoSpace = false;
    private boolean m_blDisableUseAutoSpace = false;

    private boolean m_blSelected = false;
    private boolean m_blNavLeft = false;

    private int m_nLastSelStart = -1;
    private int m_nLastSelEnd = -1;

    private class requestNotificationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The database is written only when the request reports success.
            if (m_NotificationClient.request()) {
                m_NotificationClient.saveDatabase(m_DatabaseManager);
            }
            return null;
        }
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        int count;
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);

        if (Options.FixThai) {
            // keep the cursor from landing between a Thai character and its trailing vowel marks
            count = m_InputConnectionEx.countThaiSaraRight();
            if (count > 0) {
                InputConnection ic = getCurrentInputConnection();
                if (ic != null) {
                    if (m_blNavLeft) {
                        if (newSelStart == newSelEnd) {
                            count = m_InputConnectionEx.countThaiSaraLeft();
                            // Moving left with a collapsed cursor steps back one character plus
                            // the marks counted to its left. With the cursor at 10 and
                            // countThaiSaraLeft() returning 2, the cursor lands at 7.
                            ic.setSelection(newSelStart - 1 - count, newSelStart - 1 - count);
                        } else if (newSelStart > newSelEnd) {
                            // When moving left with a range selected, the moving end is pulled
                            // back by one. The local positions keep the values reported by the
                            // editor.
                            ic.setSelection(newSelEnd, newSelStart - 1);
                        } else {
                            ic.setSelection(newSelStart, newSelEnd - 1);
                        }
                    } else {
                        if (newSelStart == newSelEnd) {
                            // Moving right skips the counted marks. With the cursor at 5 and count
                            // 2, it is set to 7. Only this branch changes newSelStart and
                            // newSelEnd, so the checks and stored positions below use the adjusted
                            // values.
                            newSelStart += count;
                            newSelEnd += count;
                            ic.setSelection(newSelStart, newSelEnd);
                        } else if (newSelStart > newSelEnd) {
                            newSelStart += count;
                            ic.setSelection(newSelEnd, newSelStart);
                        } else {
                            newSelEnd += count;
                            ic.setSelection(newSelStart, newSelEnd);
                        }
                    }
                }
            } else
                m_blNavLeft = false;
        } else
            m_blNavLeft = false;

        // Any cursor move away from the end of the composing region ends composition. Android
        // reports candidatesEnd as -1 when there is no composing text, so this test then holds for
        // every update.
        if (newSelStart != candidatesEnd || newSelEnd != candidatesEnd) {
            if (m_InputConnectionEx.hasComposingText()) {
                m_InputConnectionEx.finishComposingText();
                updateSuggestions();

                if (m_KeyboardViewEx != null)
                    m_KeyboardViewEx.onUpdateCursor();

            } else if (Options.SuggestionsOn && Options.SuggestWordsAtCursor && newSelStart == newSelEnd) {
                // This is a debounce. Rapid cursor moves leave only one pending message 2, sent
                // 200 ms after the last move.
                m_Handler.removeMessages(2);
                m_Handler.sendMessageDelayed(m_Handler.obtainMessage(2), 200);
            }
        }

        // A pending position update forces a shift refresh whatever AutoCapsOnTyping says. It also
        // cancels the delayed message 13 so the update does not run twice.
        if (m_blWaitingUpdatePos) {
            m_Handler.removeMessages(13);
            m_blWaitingUpdatePos = false;
            updatePos(true);
        } else {
            // The position update is skipped while a gesture is being drawn on the keyboard view.
            if (m_KeyboardViewEx == null || !m_KeyboardViewEx.isDrawGesture())
                updatePos(Options.AutoCapsOnTyping);
        }

        m_nLastSelStart = newSelStart;
        m_nLastSelEnd = newSelEnd;
        m_InputConnectionEx.updateSelection(newSelStart, newSelEnd);
    }

    private void updatePos(boolean updateShiftKey) {
        if (updateShiftKey)
            updateShift(false);

        boolean useAutoSpace = isUseAutoSpace();

        // Message 11 is sent only when the auto-space state actually changes, and it is debounced
        // by 200 ms.
        if (m_blUseAutoSpace != useAutoSpace) {
            m_blUseAutoSpace = useAutoSpace;
            m_Handler.removeMessages(11);
            m_Handler.sendMessageDelayed(m_Handler.obtainMessage(11), 200);
        }

        // Any disable request lasts only until the next position update.
        m_blDisableUseAutoSpace = false;
    }

    @Override
    public void onDisplayCompletions(CompletionInfo[] completions) {
    }

    /**
     * Returns true when a configured shortcut matches. A non-zero modifier must be held, and a
     * non-zero key code must match the key's base code. If that fails and no modifier is
     * configured, the code for the current alt or shift state may match instead. A configured
     * modifier that is not held always fails.
     */
    private boolean isSpecialKeyDown(KeyboardLayout.SectionKey sectionKey, int modifierKeyCode, int keyCode) {

        boolean add = true;
        if (modifierKeyCode != 0) {
            if (!m_HardwareKeyboardAddon.isModifierDown(modifierKeyCode)) {
                add = false;
            }
        }

        if (add && keyCode != 0) {
            if (!Key.compareKeyCode(sectionKey.m_nKeyCode, keyCode)) {
                add = false;
            }
        }

        // without a modifier, the key may also match through its current shift/alt code
        if (!add) {
            int addedKeyCode;
            if (m_HardwareKeyboardAddon.isAltDown()) {
                addedKeyCode = sectionKey.m_nAltCode;
            } else if (m_HardwareKeyboardAddon.isShiftDown()) {
                addedKeyCode = sectionKey.m_nShiftCode;
            } else {
                addedKeyCode = sectionKey.m_nKeyCode;
            }

            if (modifierKeyCode == 0
                    && Key.compareKeyCode(addedKeyCode, keyCode)) {
                add = true;
            } else {
                add = false;
            }
        }

        return (add);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        InputConnection ic = getCurrentInputConnection();
        boolean eat = true;
        int scanCode = event.getScanCode();

        char ch;

        if (Options.HwShowKeyCode){
            String text = "scanCode=" + scanCode + ", " + "keyCode=" + keyCode;
            showShortToast(text);

        }

        // The layout is applied only when shift-typing mode is not 1 or the license verifies.
        // Otherwise every key goes to the default handling.
        if (ic != null && m_HardwareKeyboardAddon != null && m_HardwareKeyboardAddon.hasLayout()
                && (m_HardwareKeyboardAddon.getShiftTyping() != 1 || m_License.verifyKey())) {
            KeyboardLayout.SectionKey sectionKey = m_HardwareKeyboardAddon.getKeyDown(ic, scanCode, keyCode, event);
            if (sectionKey != null) {

                if (isSpecialKeyDown(sectionKey, Options.HwLanguageModifierKeyCode, Options.HwLanguageKeyCode)) {
                    // Both keys are marked for clearing so their key-up events are consumed by
                    // doClearState in onKeyUp instead of being handled again.
                    m_HardwareKeyboardAddon.setClearState(Options.HwLanguageModifierKeyCode);
                    m_HardwareKeyboardAddon.setClearState(Options.HwLanguageKeyCode);
                    onChangeLayout(-108, 0, null);
                } else if (isSpecialKeyDown(sectionKey, Options.HwPreviewModifierKeyCode, Options.HwPreviewKeyCode)) {
                    m_HardwareKeyboardAddon.setClearState(Options.HwPreviewModifierKeyCode);
                    m_HardwareKeyboardAddon.setClearState(Options.HwPreviewKeyCode);
                    if (m_HardwareLayoutDialog == null)
                        showHwLayoutDialog();
                    else
                        hideHwLayoutDialog();
                } else if (isSpecialKeyDown(sectionKey, Options.HwSymbolModifierKeyCode, Options.HwSymbolKeyCode)) {
                    m_HardwareKeyboardAddon.setClearState(Options.HwSymbolModifierKeyCode);
                    m_HardwareKeyboardAddon.setClearState(Options.HwSymbolKeyCode);
                    showHwSymbolDialog();
                } else if (Options.HwLeftKeyDeleteOn && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    onHardwareKey(KeyEvent.KEYCODE_DEL);
                } else if (m_HardwareKeyboardAddon.isAltDown() && sectionKey.m_isAltCommand) {
                    if (!onKeySupported(sectionKey.m_nAltCode)) {
                        // Unsupported commands go to the system. If the mapped code is the
                        // physical key, the event passes through unchanged. Otherwise a synthetic
                        // down/up of the mapped code is sent.
                        if (keyCode == sectionKey.m_nAltCode)
                            eat = super.onKeyDown(keyCode, event);
                        else
                            m_InputConnectionEx.keyDownUp(sectionKey.m_nAltCode);
                    } else {
                        // Repeatable commands act on key-down so auto-repeat fires them
                        // repeatedly. Non-repeatable ones act once on key-up in onKeyUp.
                        if (sectionKey.m_isRepeatable) {
                            onHardwareKey(sectionKey.m_nAltCode);
                            m_HardwareKeyboardAddon.clearAltState(ic);
                        }
                    }
                } else if (m_HardwareKeyboardAddon.isShiftDown() && sectionKey.m_isShiftCommand) {
                    if (!onKeySupported(sectionKey.m_nShiftCode)) {
                        if (keyCode == sectionKey.m_nShiftCode)
                            eat = super.onKeyDown(keyCode, event);
                        else
                            m_InputConnectionEx.keyDownUp(sectionKey.m_nShiftCode);
                    } else {
                        if (sectionKey.m_isRepeatable) {
                            onHardwareKey(sectionKey.m_nShiftCode);
                            m_HardwareKeyboardAddon.clearShiftState(ic);
                        }
                    }
                } else if (sectionKey.m_isBaseCommand) {
                    if (!onKeySupported(sectionKey.m_nBaseCode)) {
                        if (keyCode == sectionKey.m_nBaseCode)
                            eat = super.onKeyDown(keyCode, event);
                        else
                            m_InputConnectionEx.keyDownUp(sectionKey.m_nBaseCode);
                    } else {

                        if (sectionKey.m_isRepeatable) {
                            // toggle selection mode when shift state and selection state disagree on arrow keys
                            if (m_HardwareKeyboardAddon.getShiftTyping() == 1  && (sectionKey.m_nBaseCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                                    sectionKey.m_nBaseCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                                    sectionKey.m_nBaseCode == KeyEvent.KEYCODE_DPAD_UP ||
                                    sectionKey.m_nBaseCode == KeyEvent.KEYCODE_DPAD_DOWN  ) ) {
                                if (m_HardwareKeyboardAddon.isShiftDown() && ! m_blSelected) {
                                    onHardwareKey(-135);
                                } else if (! m_HardwareKeyboardAddon.isShiftDown() && m_blSelected) {
                                    onHardwareKey(-135);
                                }
                            }

                            onHardwareKey(sectionKey.m_nBaseCode);
                        }

                    }

                } else if (m_HardwareKeyboardAddon.isCtrlDown() && keyCode == KeyEvent.KEYCODE_A) {
                    onHardwareKey(-134);
                } else if (m_HardwareKeyboardAddon.isCtrlDown() && keyCode == KeyEvent.KEYCODE_C) {
                    onHardwareKey(-141);
                } else if (m_HardwareKeyboardAddon.isCtrlDown() && keyCode == KeyEvent.KEYCODE_X) {
                    onHardwareKey(-140);
                } else if (m_HardwareKeyboardAddon.isCtrlDown() && keyCode == KeyEvent.KEYCODE_V) {
                    onHardwareKey(-142);
                } else {
                    if (m_HardwareKeyboardAddon.getShiftTyping() == 1) {
                        if (m_HardwareKeyboardAddon.isShiftDown()) {
                            ch = sectionKey.m_nBaseChar;

                            if (Native.ucIsLatinAlphabet(ch)) {
                                ch = Native.ucToInvertCase(ch);
                            } else
                                ch = sectionKey.m_nShiftChar;

                            m_HardwareKeyboardAddon.setClearState(-111); // always clear after shift
                        } else if (m_HardwareKeyboardAddon.isAltDown()) {
                            ch = sectionKey.m_nAltChar;
                            m_HardwareKeyboardAddon.clearAltState(ic);
                        } else
                            ch = sectionKey.m_nBaseChar;
                    } else if (Options.HwTypingMethod == 1) {
                        // This is multi-tap input. Pressing a different key restarts the count.
                        // The character index is the press count modulo the sequence length. With
                        // 3 characters, the fourth press gives 3 % 3 = 0, the first character
                        // again. getSequenceCount() must not be 0 here, or the modulo throws
                        // ArithmeticException.
                        if (sectionKey != m_HardwareKeyboardAddon.getLastSectionKey()) {
                            m_nHardwareSequenceCount = 0;
                        }

                        int count1 = sectionKey.getSequenceCount();
                        int mod = m_nHardwareSequenceCount % count1;
                        ch = sectionKey.getSequenceChar(mod);

                        m_blHardwareSequenceOn = true;
                        m_nHardwareSequenceCount++;
                        // Each press reschedules message 12, so the sequence stays open until
                        // HwSequenceTimeout passes with no press.
                        m_Handler.removeMessages(12);
                        m_Handler.sendMessageDelayed(m_Handler.obtainMessage(12),
                                Options.HwSequenceTimeout);
                    } else {
                        if (m_HardwareKeyboardAddon.isShiftDown()) {
                            ch = sectionKey.m_nBaseChar;

                            if (Native.ucIsLatinAlphabet(ch)) {
                                ch = Native.ucToInvertCase(ch);
                            } else
                                ch = sectionKey.m_nShiftChar;

                            m_HardwareKeyboardAddon.clearShiftStateOne(ic); // clear shift, but not caps
                        } else if (m_HardwareKeyboardAddon.isAltDown()) {
                            ch = sectionKey.m_nAltChar;
                            m_HardwareKeyboardAddon.clearAltState(ic);
                        } else if (Options.HwTypingMethod == 2) {
                            if (sectionKey != m_HardwareKeyboardAddon.getLastSectionKey()) {
                                m_nHardwareSequenceCount = 0;
                            }

                            int count1 = sectionKey.getSequenceCount();
                            int mod = m_nHardwareSequenceCount % count1;
                            ch = sectionKey.getSequenceChar(mod);

                            m_blHardwareSequenceOn = true;
                            m_nHardwareSequenceCount++;
                            m_Handler.removeMessages(12);
                            m_Handler.sendMessageDelayed(m_Handler.obtainMessage(12),
                                    Options.HwSequenceTimeout);
                        } else {
                            ch = sectionKey.m_nBaseChar;
                        }
                    }

                    // A character of 0 means the key types nothing.
                    if (ch > 0) {
                        onHardwareChar(ch);
                    }

                }

            } else {
                eat = super.onKeyDown(keyCode, event);
            }
        } else {
            eat = super.onKeyDown(keyCode, event);
        }

        return (eat);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        InputConnection ic = getCurrentInputConnection();
        boolean eat = true;
        int scanCode = event.getScanCode();

        if (ic != null && m_HardwareKeyboardAddon != null && m_HardwareKeyboardAddon.hasLayout()) {
            KeyboardLayout.SectionKey sectionKey = m_HardwareKeyboardAddon.getKeyUp(ic, scanCode, keyCode, event);
            if (sectionKey != null) {

                // Key-ups marked by setClearState in onKeyDown are consumed here and do nothing
                // else.
                if (m_HardwareKeyboardAddon.doClearState(ic, keyCode)) {
                    // consumed by clearing the pending key state
                } else if (m_HardwareKeyboardAddon.isAltDown() && sectionKey.m_isAltCommand) {
                    if (!onKeySupported(sectionKey.m_nAltCode))
                        eat = super.onKeyUp(keyCode, event);
                    else if (!sectionKey.m_isRepeatable) {
                        onHardwareKey(sectionKey.m_nAltCode);
                        m_HardwareKeyboardAddon.clearAltState(ic);
                    }
                } else if (m_HardwareKeyboardAddon.isShiftDown() && sectionKey.m_isShiftCommand) {
                    if (!onKeySupported(sectionKey.m_nShiftCode))
                        eat = super.onKeyUp(keyCode, event);
                    else if (!sectionKey.m_isRepeatable) {
                        onHardwareKey(sectionKey.m_nShiftCode);
                        m_HardwareKeyboardAddon.clearShiftState(ic);
                    }
                } else if (sectionKey.m_isBaseCommand) {
                    if (!onKeySupported(sectionKey.m_nBaseCode))
                        eat = super.onKeyUp(keyCode, event);
                    else if (!sectionKey.m_isRepeatable) {
                        onHardwareKey(sectionKey.m_nBaseCode);
                    }
                }

            } else {
                eat = super.onKeyUp(keyCode, event);
            }
        } else {
            eat = super.onKeyUp(keyCode, event);
        }

        return (eat);
    }

    private void requestNotification() {
        // at most once an hour
        if (Global.millisecondsFrom(m_nNotificationTime) > 3600000L) {
            // The timestamp is set before the request runs, so a failed request still waits a full
            // hour before the next try.
            m_nNotificationTime = System.currentTimeMillis();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            long minNotificationDT = prefs.getLong("minNotificationDT", 0);
            m_NotificationClient.setMinBeginDT(minNotificationDT);

            // The network request and the database write run off the main thread.
            new requestNotificationTask().execute();
        }
    }

    public int getNotificationNewMessageCount() {
        return (m_NotificationClient.getNewMessageCount());
    }

    @Override
    public void onWindowShown() {
        super.onWindowShown();

        setHardwareAcceleration();

        if (Options.AlwaysShowSuggestions) {
            setSuggestionsBarShown(true);
        }

        Theme.setTheme(true);

        m_DatabaseManager.checkDBsSQLite();
        m_DatabaseManager.initSQLite();
        m_License.verifyKey();

        updateShift(false);

        // The auto-space state is resynced without sending message 11. That message is sent only
        // by updatePos when the state changes afterwards.
        m_blUseAutoSpace = isUseAutoSpace();
        m_blDisableUseAutoSpace = false;

        // Type 2 reopens the symbol keyboard and type 4 the number keyboard. Other types keep the
        // current keyboard.
        switch (m_KeyboardLayoutManager.getKeyboardType()) {
            case 2:
                onEnterSYM();
                break;
            case 4:
                onEnterNUM();
                break;
        }

        if (m_KeyboardViewEx != null)
            m_KeyboardViewEx.clearKeyboard();

        showWindowMode();

        // This is paired with Native.dbFreeSkipWords() in onWindowHidden, so the skip-word data
        // exists only while the window is shown.
        Native.dbAllocSkipWords();
    }

    @Override
    public void onWindowHidden() {
        clearSuggestions();
        hideSuggestionsPopup();
        hideFastMessagesPopup(false);

        if (m_LicenseWarningDialog != null) {
            m_LicenseWarningDialog.dismiss();
            m_LicenseWarningDialog = null;
        }

        stopVoiceRecognition();

        if (m_KeyboardViewEx != null)
            m_KeyboardViewEx.onHidden();

        hideWindowMode();

        Native.dbFreeSkipWords();

        // The superclass call comes last, after all popups, dialogs and native data are released.
        super.onWindowHidden();
    }

    public void updatePreviewKey(PopupWindow popupWindow, int x, int y, int width, int height) {
        int xParent, yParent;
        int[] location = new int[2];

        // A floating window places popups relative to its own real position. Otherwise view
        // coordinates are moved into window coordinates. A key at (50, 20) in a view located at
        // (0, 800) shows at (50, 820).
        if (m_blWindowMode && m_blFloatingWindowMode) {
            popupWindow.update(m_KeyboardWindow.getRealX() + x, m_KeyboardWindow.getRealY() + y, width, height);
        } else {
            m_KeyboardViewEx.getLocationInWindow(location);
            xParent = location[0];
            yParent = location[1];
            popupWindow.update(x + xParent, y + yParent, width, height);
        }
    }

    public void showPreviewKey(PopupWindow popupWindow, int x, int y, int width, int height) {
        int xParent, yParent;
        int[] location = new int[2];

        popupWindow.setWidth(width);
        popupWindow.setHeight(height);
        if (m_blWindowMode && m_blFloatingWindowMode) {
            popupWindow.showAtLocation(m_EmptyKeyboardView, Gravity.NO_GRAVITY, m_KeyboardWindow.getRealX() + x,
                    m_KeyboardWindow.getRealY() + y);
        } else {
            m_KeyboardViewEx.getLocationInWindow(location);
            xParent = location[0];
            yParent = location[1];
            popupWindow.showAtLocation(m_KeyboardViewEx, Gravity.NO_GRAVITY, x + xParent,
                    y + yParent);
        }
    }

    /**
     * The empty view's token is preferred. The result is null when neither view is attached to a
     * window.
     */
    private IBinder getWindowToken() {
        if (m_EmptyKeyboardView != null && m_EmptyKeyboardView.getWindowToken() != null)
            return (m_EmptyKeyboardView.getWindowToken());
        else if (m_KeyboardViewEx != null && m_KeyboardViewEx.getWindowToken() != null)
            return (m_KeyboardViewEx.getWindowToken());
        else
            return (null);
    }

    public void adjustKeyboardWindowSize(int dx, int dy) {
        // In floating mode, nothing happens while the floating window is disabled. The same rule
        // applies to the move and resize setters below.
        if (m_blFloatingWindowMode) {
            if (m_KeyboardWindow.isEnable()) {
                // Message 19 is debounced so only one is sent, 100 ms after the last resize step.
                m_Handler.removeMessages(19);
                m_Handler.sendMessageDelayed(m_Handler.obtainMessage(19), 100);

                m_KeyboardWindow.adjustSize(dx, dy);
                m_KeyboardViewEx.setMeasure(m_KeyboardWindow.getWidth(), m_KeyboardWindow.getHeight());
                m_KeyboardViewEx.invalidateResize();

                // The suggestions view follows the keyboard window's width. It is given a height
                // of 0.
                m_SuggestionsWindowView.setMeasure(m_KeyboardWindow.getWidth(), 0);
            }
        } else {
            m_KeyboardViewEx.adjustWindowSize(dx, dy);
        }
    }

    public void offsetKeyboardWindow(int dx, int dy) {
        if (m_blFloatingWindowMode) {
            if (m_KeyboardWindow.isEnable()) {
                m_KeyboardWindow.offset(dx, dy);
            }
        } else {
            m_KeyboardViewEx.offsetWindow(dx, dy);
        }
    }

    public void setKeyboardWindowResizable(boolean resizable) {
        if (m_blFloatingWindowMode) {
            if (m_KeyboardWindow.isEnable()) {
                m_KeyboardWindow.setResizable(resizable);
            }
        } else {
            m_KeyboardViewEx.setWindowResizeable(resizable);
        }
    }

    public boolean isKeyboardWindowResizable() {
        // This reports true for floating mode when the floating window is disabled.
        boolean resizable = true;

        if (m_blFloatingWindowMode) {
            if (m_KeyboardWindow.isEnable()) {
                resizable = m_KeyboardWindow.isResizable();
            }
        } else {
            resizable = m_KeyboardViewEx.isWindowResizable();
        }

        return (resizable);
    }

    public void setKeyboardWindowMove(int value) {
        if (m_blFloatingWindowMode) {
            if (m_KeyboardWindow.isEnable()) {
                m_KeyboardWindow.setMoveDirection(value);
            }
        } else {
            m_KeyboardViewEx.setWindowMove(value);
        }
    }

}
