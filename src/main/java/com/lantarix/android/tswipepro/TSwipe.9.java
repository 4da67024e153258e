package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import com.lantarix.android.tswipepro.ui.UIMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

@SuppressLint("HandlerLeak")
public class TSwipe extends InputMethodService implements SharedPreferences.OnSharedPreferenceChangeListener, InAppManager.OnInAppListener, License.LicenseListener
{
	public static int KeyboardHeight;
	public static TSwipeOptions Options = new TSwipeOptions(); 

	private TelephonyManager m_TelephonyManager;
	private Toast m_Toast = null;

	private EditorInfoEx m_EditorInfoEx;
	private InputConnectionEx m_InputConnectionEx;	
	private KeyboardViewEx m_KeyboardViewEx;

	private Network m_Network;
	private License m_License;
	private DatabaseManager m_DatabaseManager;
	private VoiceIntelligent m_VoiceIntelligent;
	private IVoiceInputListener m_VoiceInputListener;
	private VoiceInput8 m_VoiceInput8 = null;

	private boolean m_blRegistered = false;
	private boolean m_blProMode = true;
	private boolean m_blResetVolume = false;
	private int m_nOldSoundVolume;

	private String m_WebKeyHTML = "";

	private boolean m_blSelected = false;
	private boolean m_blNavLeft = false;
	private int m_nLastSelStart = -1;
	private int m_nLastSelEnd = -1;

	public int getHeight()
	{
		return KeyboardHeight; 
	}

	public boolean isSelected()
	{
		return m_blSelected;
	}

	public boolean isRegistered()
	{
		return m_blRegistered;
	}

	public void TurnOffProMode()
	{
		m_blProMode = false;
		m_License.showLicenseExpired();
	}

	public void errorVibrate()
	{
		Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(100);
	}

	public void hwKeyVibrate()
	{
		// A duration of 0 turns this vibration off. errorVibrate always uses a fixed 100 ms.
		if (Options.HwVibrationDuration > 0)
		{
			Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(Options.HwVibrationDuration);
		}
	}

	public void keyVibrate()
	{
		if (Options.VibrationDuration > 0)
		{
			Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(Options.VibrationDuration);
		}
	}

	public void keyVibrate2ndLevel()
	{
		if (Options.Vibration2ndLevelDuration > 0)
		{
			Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(Options.Vibration2ndLevelDuration);
		}
	}

	private void resetVolume()
	{
		AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_SYSTEM, m_nOldSoundVolume, 0);
	}

	public void keySound(int key)
	{
		if (Options.SoundVolume > 0)
		{
			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
			{
				int fx;

				switch (key)
				{
				case KeyEvent.KEYCODE_DEL:
					fx = AudioManager.FX_KEYPRESS_DELETE;
					break;
				case KeyEvent.KEYCODE_ENTER:
					fx = AudioManager.FX_KEYPRESS_RETURN;
					break;
				case KeyEvent.KEYCODE_SPACE:
					fx = AudioManager.FX_KEYPRESS_SPACEBAR;
					break;
				default:
					fx = AudioManager.FX_KEYPRESS_STANDARD;
					break;
				}

				if (!m_blResetVolume)
				{
					m_nOldSoundVolume = am.getStreamVolume(AudioManager.STREAM_SYSTEM);
				}
				m_blResetVolume = true;
				// message 4 restores the saved system volume
				m_Handler.removeMessages(4);
				m_Handler.sendMessageDelayed(m_Handler.obtainMessage(4), 1000);

				// Scales the percentage option to the stream's range with integer division, e.g. a
				// maximum of 15 at 60 percent gives 15 * 60 / 100 = 9.
				int v = am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM) * Options.SoundVolume / 100;
				am.setStreamVolume(AudioManager.STREAM_SYSTEM, v, 0);
				am.playSoundEffect(fx, Options.SoundVolume/100.0f);

			}
		}
	}

	public void moveCursorLeft()
	{
		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
		{
			if (Options.FixThai)
			{
				m_blNavLeft = true;
				// With FixThai the cursor moves by one char from the cached selection rather than
				// by a DPAD key event.
				if (m_blSelected)
				{
					// With a selection, the left key shrinks the selection end by one, and only
					// while the end is above 0.
					if (m_nLastSelEnd > 0)
					{
						ic.setSelection(m_nLastSelStart, m_nLastSelEnd-1);
					}
				}
				else
				{
					if (m_nLastSelStart > 0)
					{
						ic.setSelection(m_nLastSelStart-1, m_nLastSelStart-1);
					}
				}
			}
			else
			{
				if (m_blSelected)
				{
					if (m_nLastSelEnd > 0)
					{
						ic.setSelection(m_nLastSelStart, m_nLastSelEnd-1);
					}
				}
				else m_InputConnectionEx.keyDownUp(KeyEvent.KEYCODE_DPAD_LEFT);
			}
		}
	}

	public void moveCursorRight()
	{
		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
		{
			if (Options.FixThai)
			{
				if (m_blSelected)
				{
					// With a selection, the right key grows the end by one. Nothing here checks it
					// against the text length.
					ic.setSelection(m_nLastSelStart, m_nLastSelEnd+1);
				}
				else ic.setSelection(m_nLastSelEnd+1, m_nLastSelEnd+1);
			}
			else
			{
				if (m_blSelected)
				{
					ic.setSelection(m_nLastSelStart, m_nLastSelEnd+1);
				}
				else m_InputConnectionEx.keyDownUp(KeyEvent.KEYCODE_DPAD_RIGHT);
			}
		}
	}

	public void moveCursorUp()
	{
		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
		{
			if (m_blSelected)
			{
				String sAhead = m_InputConnectionEx.getTextBeforeCursor(1000);
				int nAheadLength = sAhead.length();
				int nSelStartLen = -1;
				int nSelEndLen = 1;
				int i;

				// column of the cursor on the current line
				for (i = nAheadLength-1; i >= 0; i--)
				{
					char ch = sAhead.charAt(i);
					if (ch <= 0 || ch == '\n')
					{
						nSelStartLen = nAheadLength - i - 1;
						break;
					}
				}

				if (nSelStartLen < 0) nSelStartLen = nAheadLength;

				// length of the previous line
				for (i = i-1; i >= 0; i--)
				{
					char ch = sAhead.charAt(i);
					if (ch <= 0 || ch == '\n') break;
					nSelEndLen++;
				}

				// If the previous line is shorter than the column, the step becomes column + 1,
				// which lands at the end of that line. E.g. column 5 and a 2-char line give 3 < 5,
				// so the step is 6.
				if (nSelEndLen < nSelStartLen)
				{
					nSelEndLen += nSelStartLen - nSelEndLen + 1;
				}

				// The selection end is moved back only while it is above 0.
				if (m_nLastSelEnd > 0)
				{
					ic.setSelection(m_nLastSelStart, m_nLastSelEnd-nSelEndLen);
				}
			}
			else m_InputConnectionEx.keyDownUp(KeyEvent.KEYCODE_DPAD_UP);
		}
	}

	public void moveCursorDown()
	{
		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
		{
			if (m_blSelected)
			{
				String sAhead = m_InputConnectionEx.getTextBeforeCursor(1000);
				int nAheadLength = sAhead.length();
				int nSelStartLen = -1;
				int nSelEndLen = 1;
				int nAheadLineLen = 1;

				// column of the cursor on the current line
				for (int i = nAheadLength-1; i >= 0; i--)
				{
					char ch = sAhead.charAt(i);
					if (ch <= 0 || ch == '\n')
					{
						nSelStartLen = nAheadLength - i - 1;
						break;
					}
				}

				if (nSelStartLen < 0) nSelStartLen = nAheadLength;

				String sAfter = m_InputConnectionEx.getTextAfterCursor(1000);
				int nAfterLength = sAfter.length();
				int j;

				// rest of the current line
				for (j = 0; j < nAfterLength; j++)
				{
					char ch = sAfter.charAt(j);
					if (ch <= 0 || ch == '\n') break;
					nSelEndLen++;
				}

				// length of the next line
				for (j = j+1; j < nAfterLength; j++)
				{
					char ch = sAfter.charAt(j);
					if (ch <= 0 || ch == '\n') break;
					nAheadLineLen++;
				}

				// The column is added only when the next line reaches it, e.g. column 3, 4 chars
				// left and a 6-char next line give 1 + 4 + 3 = 8. Otherwise the end stops at the
				// start of the next line.
				if (nAheadLineLen > nSelStartLen)
				{
					nSelEndLen += nSelStartLen;
				}

				ic.setSelection(m_nLastSelStart, m_nLastSelEnd+nSelEndLen);
			}
			else m_InputConnectionEx.keyDownUp(KeyEvent.KEYCODE_DPAD_DOWN);
		}
	}

	public void moveCursorPageUp()
	{
		InputConnection ic = getCurrentInputConnection();
		int nLineCount = 0;
		if (ic != null)
		{
			String sAhead = m_InputConnectionEx.getTextBeforeCursor(1000);
			int nAheadLen = sAhead.length();
			// Counts at most 5 line breaks within 1000 chars and sends one DPAD key per break, so
			// a cursor on the first line does not move.
			if (nAheadLen > 0)
			{
				for (int j = nAheadLen-1; j >= 0; j--)
				{
					char ch = sAhead.charAt(j);
					if (ch <= 0 || ch == '\n')
					{
						nLineCount++;
						if (nLineCount >= 5) break;
					}
				}
			}
		}

		for (int i = 0; i < nLineCount; i++)
		{
			m_InputConnectionEx.keyDownUp(KeyEvent.KEYCODE_DPAD_UP);
		}
	}

	public void moveCursorPageDown()
	{
		InputConnection ic = getCurrentInputConnection();
		int nLineCount = 0;
		if (ic != null)
		{
			String sAfter = m_InputConnectionEx.getTextAfterCursor(1000);
			int nAfterLen = sAfter.length();
			if (nAfterLen > 0)
			{
				for (int j = 0; j < nAfterLen; j++)
				{
					char ch = sAfter.charAt(j);
					if (ch <= 0 || ch == '\n')
					{
						nLineCount++;
						if (nLineCount >= 5) break;
					}
				}
			}
		}

		for (int i = 0; i < nLineCount; i++)
		{
			m_InputConnectionEx.keyDownUp(KeyEvent.KEYCODE_DPAD_DOWN);
		}
	}

	public void moveCursorHome()
	{
		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
		{
			String sAhead = m_InputConnectionEx.getTextBeforeCursor(1000);
			int nAheadLen = sAhead.length();
			if (nAheadLen > 0)
			{
				int j;
				for (j = nAheadLen-1; j >= 0; j--)
				{
					char ch = sAhead.charAt(j);
					// Steps back from m_nLastSelStart by the column. If no break is found in the
					// fetched text, the cursor goes to offset 0.
					if (ch <= 0 || ch == '\n')
					{
						int nLen = m_nLastSelStart - (nAheadLen-j-1);
						if (nLen >= 0) ic.setSelection(nLen, nLen);
						break;
					}
				}

				if (j < 0) ic.setSelection(0, 0);
			}
		}
	}

	public void moveCursorEnd()
	{
		InputConnection ic = getCurrentInputConnection();
		if (ic != null)
		{
			String sAhead = m_InputConnectionEx.getTextAfterCursor(1000);
			int nAheadLen = sAhead.length();
			if (nAheadLen > 0)
			{
				int j;
				for (j = 0; j < nAheadLen; j++)
				{
					char ch = sAhead.charAt(j);
					if (ch <= 0 || ch == '\n')
					{
						// m_nLastSelEnd plus the chars up to the break, e.g. an end of 10 and a
						// break 4 chars ahead give 14.
						int nLen = m_nLastSelEnd + j;
						ic.setSelection(nLen, nLen);
						break;
					}
				}

				// With no break in the fetched text, the cursor goes past all of it.
				if (j >= nAheadLen) ic.setSelection(m_nLastSelEnd+nAheadLen, m_nLastSelEnd+nAheadLen);
			}
		}
	}

	public void openSettings()
	{
		// The keyboard is hidden before the activity is opened.
		handleHide();

		Intent i = new Intent();		
		i.setClass(this, Settings.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	public void openWeb()
	{
		handleHide();

		String url = "http://www.keyboard-home.example";

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);		
	}

	public void openLicenseWeb()
	{
		handleHide();
	}

	public boolean isLandscape()
	{
		// A square screen counts as portrait.
		return UIMetrics.ScreenWidth > UIMetrics.ScreenHeight;
	}

	public int loadWindowPos(int winno, String var)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.registerOnSharedPreferenceChangeListener(this);

		// Keys carry an orientation prefix, e.g. window 3 in landscape reads "l_win3" + var, so
		// each orientation keeps its own position. Missing keys read as 0.
		String winstr = "win" + Integer.toString(winno);

		if (isLandscape())
		{
			winstr = "l_" + winstr;
		}
		else winstr = "p_" + winstr;
		
		return pref.getInt(winstr + var, 0);
	}

	public void saveWindowPos(int winno, int left, int top, int width, int height)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.registerOnSharedPreferenceChangeListener(this);
		SharedPreferences.Editor editor = pref.edit();

		String winstr = "win" + Integer.toString(winno);

		if (isLandscape())
		{
			winstr = "l_" + winstr;
		}
		else winstr = "p_" + winstr;
		
		editor.putInt(winstr + "_x", left);
		editor.putInt(winstr + "_y", top);
		editor.putInt(winstr + "_width", width);
		editor.putInt(winstr + "_height", height);
		editor.commit();
	}

	public void loadWindowOpacity(int winno)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.registerOnSharedPreferenceChangeListener(this);

		// Unlike positions, opacity keys have no orientation prefix. The defaults are 100 for the
		// keyboard and 80 for the border.
		String winstr = "win" + Integer.toString(winno);

		Options.WindowKeyboardOpacity = pref.getInt(winstr + "_keyboard_opacity", 100);
		Options.WindowBorderOpacity = pref.getInt(winstr + "_border_opacity", 80);
	}

	public void saveWindowOpacity(int winno)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		pref.registerOnSharedPreferenceChangeListener(this);
		SharedPreferences.Editor editor = pref.edit();

		String winstr = "win" + Integer.toString(winno);

		editor.putInt(winstr + "_keyboard_opacity", Options.WindowKeyboardOpacity);
		editor.putInt(winstr + "_border_opacity", Options.WindowBorderOpacity);
		editor.commit();
	}

	public void showInputView()
	{
		Dialog d = this.getWindow();
        Window w = d.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();

		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInputFromInputMethod(lp.token, InputMethodManager.SHOW_IMPLICIT);
	}

	public void showShortToast(String msg)
	{
		// m_Toast starts out null and must be set before either toast method is called.
		m_Toast.setText(msg);
		m_Toast.setDuration(Toast.LENGTH_SHORT);
		m_Toast.show();
	}

	public void showLongToast(String msg)
	{
		m_Toast.setText(msg);
		m_Toast.setDuration(Toast.LENGTH_LONG);
		m_Toast.show();
	}

	public String getWebKeyHTML(String text, boolean sync, boolean enter)
	{
		String sHTML;

		byte[] buffer = new byte[1024]; 

		// The asset is read once and cached. If the read fails or yields nothing, it is tried
		// again on the next call.
		if (m_WebKeyHTML.length() == 0)
		{
			try
			{
				InputStream input = getBaseContext().getAssets().open("webkey.htm"); 
				int size;

				while ((size = input.read(buffer)) > 0)
				{
					m_WebKeyHTML += new String(buffer, 0, size, "UTF-8"); 
				}

				input.close();
			}
			catch (IOException e)
			{
				Log.e("com.lantarix.android.tswipepro.TSwipe",  e.getMessage());
			}
		}

		// Each placeholder is replaced at every occurrence, and the text is inserted as given.
		sHTML = m_WebKeyHTML.replace("%URL%", m_Network.getURL(9000)).replace("%TEXT%", text);
		
		if (sync) sHTML = sHTML.replace("%SYNC%", "true");
		else sHTML = sHTML.replace("%SYNC%", "false");

		if (enter) sHTML = sHTML.replace("%ENTER_FOR_NEWLINE%", "true");
		else sHTML = sHTML.replace("%ENTER_FOR_NEWLINE%", "false");

		return sHTML;
	}

	public String getDeviceID()
	{

		String deviceId = m_TelephonyManager.getDeviceId();

		if (deviceId !=null)
		{
			return "Device ID: " + deviceId;
		}
		else return "Device ID: Not found";
	}

	private void setHardwareAcceleration()
	{
		// Below API 11 neither the window flag nor the layer type is touched.
		if (Build.VERSION.SDK_INT >= 11)
		{
			if (Options.HwAccelerationOn)
			{
				Dialog d = this.getWindow();
				Window w = d.getWindow();
				w.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
				TSwipe.setViewLayerHardware(m_KeyboardViewEx);
			}
			else
			{
				TSwipe.setViewLayerSoftware(m_KeyboardViewEx);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public static boolean isCanvasHardwareAccelerated(Canvas canvas)
	{
		// This returns false below API 11 and whenever the reflective call throws.
		if (Build.VERSION.SDK_INT >= 11)
		{
			try
			{
				@SuppressWarnings("unchecked")
				Class c = Class.forName("android.graphics.Canvas");

				// looked up by reflection, available from API 11
				Method m = c.getMethod("isHardwareAccelerated");

				return (Boolean)m.invoke(canvas);
			}
			catch (Exception e)
			{
				return false;
			}
		}
		else return false;
	}

	@SuppressWarnings("rawtypes")
	public static void setViewLayerSoftware(View view)
	{
		if (Build.VERSION.SDK_INT >= 11)
		{
			// Any reflection failure is ignored and the view keeps its layer type.
			try
			{
				@SuppressWarnings("unchecked")
				Class c = Class.forName("android.view.View");

				// looked up by reflection, available from API 11
				Method m = c.getMethod("setLayerType", new Class[] {int.class, Paint.class});

				m.invoke(view, new Object[] {View.LAYER_TYPE_SOFTWARE, null});
			}
			catch (Exception e)
			{
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public static void setViewLayerHardware(View view)
	{
		if (Build.VERSION.SDK_INT >= 11)
		{
			try
			{
				@SuppressWarnings("unchecked")
				Class c = Class.forName("android.view.View");

				// looked up by reflection, available from API 11
				Method m = c.getMethod("setLayerType", new Class[] {int.class, Paint.class});

				m.invoke(view, new Object[] {View.LAYER_TYPE_HARDWARE, null});
			}
			catch (Exception e)
			{
			}
		}
	}

	public EditorInfoEx getEditorInfoEx()
	{
		return m_EditorInfoEx;
	}

	public InputConnectionEx getInputConnectionEx()
	{
		return m_InputConnectionEx;
	}

	public Network getNetwork()
	{
		return m_Network;
	}

	public License getLicense()
	{
		return m_License;
	}

	public DatabaseManager getDatabaseManager()
	{
		return m_DatabaseManager;
	}

	public void finishComposingTextWithActions(boolean blCheckCapsSpace, boolean blUpdateSugg)
	{
		// Composition is finished before suggestions and shift are updated, so both see the
		// committed text.
		m_InputConnectionEx.finishComposingText();

		if (blUpdateSugg)
		{
			updateSuggestions();
		}

		if (blCheckCapsSpace)
		{
			updateShift(false);
		}
	}

	private void resetKey()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		// The stored "key" is cleared before leaving this input method.
		editor.putString("key", "");
		editor.commit();

		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		List<InputMethodInfo> imiList = imm.getEnabledInputMethodList();

		// switch to the first enabled input method from another package
		for (int i = 0; i < imiList.size(); i++)
		{
			InputMethodInfo imi = imiList.get(i);

			// Switches to the first enabled input method of another package. If there is none,
			// nothing is switched.
			if (!imi.getPackageName().equalsIgnoreCase("com.lantarix.android.tswipepro"))
			{
				switchInputMethod(imi.getId());
				break;
			}
		}	
	}

	private void updateTime()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("time", System.currentTimeMillis());
		editor.commit();
	}

	public String getLanguageVoiceName(int lang)
	{
		String sLanguage;

		switch (lang)
		{
		case 1:
			sLanguage = "en";
			break;
		case 2:
			sLanguage = "th";
			break;
		case 3:
			sLanguage = "ja";
			break;
		case 4:
			sLanguage = "es";
			break;
		case 5:
			sLanguage = "pl";
			break;
		case 6:
			sLanguage = "zh";
			break;
		// Unknown language codes fall back to English.
		default:
			sLanguage = "en";
			break;
		}

		return sLanguage;
	}

	public void startVoiceRecognition(boolean blStart)
	{
		if (blStart) m_VoiceIntelligent.init();

		// The internal recognizer is created once and then reused. Other cases start the external
		// recognizer activity.
		if (Build.VERSION.SDK_INT >= 8 && Options.UseInternalVoiceInput)
		{
			if (m_VoiceInput8 == null)
			{
				m_VoiceInput8 = new VoiceInput8(getBaseContext(), m_VoiceInputListener);
			}
			m_VoiceInput8.start(getLanguageVoiceName(getKeyboardLanguage()));
		}
		else
		{
			Intent intent = new Intent("com.lantarix.android.tswipepro.VoiceReceiver");

			// Results come back as a broadcast to the VoiceReceiver action. FLAG_UPDATE_CURRENT
			// reuses request code 1000 and replaces the extras of any earlier pending intent.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			if (Build.VERSION.SDK_INT >= 8)
			{
				i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "");
				i.putExtra("calling_package", this.getClass().getPackage().getName());
				i.putExtra("android.speech.extra.ALTERNATES", true);
			}
			else
			{
				i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			}

			i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, getLanguageVoiceName(getKeyboardLanguage()));
			i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Please speak slowly and clearly for the best results");

			i.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, pendingIntent);
			i.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT_BUNDLE, new Bundle());

			// A service context needs NEW_TASK to start an activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(i);
		}
	}

	public void stopVoiceRecognition()
	{
		// message 23 restarts voice input
		m_Handler.removeMessages(23);

		if (Build.VERSION.SDK_INT >= 8 && m_VoiceInput8 != null)
		{
			m_VoiceInput8.stop();
		}
	}

	public void restartVoiceRecognition()
	{
		m_Handler.removeMessages(23);

		if (Build.VERSION.SDK_INT >= 8 && m_VoiceInput8 != null)
		{
			m_VoiceInput8.stop();
		}

		// The restart runs a second after the stop.
		m_Handler.sendMessageDelayed(m_Handler.obtainMessage(23), 1000);
	}
}
