package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.lantarix.android.tswipepro.iab.Inventory;
import com.lantarix.android.tswipepro.iab.Purchase;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("HandlerLeak")
public class TSwipe extends InputMethodService implements SharedPreferences.OnSharedPreferenceChangeListener,
InAppManager.OnInAppListener,
License.LicenseListener
{
	public static TSwipeOptions Options = new TSwipeOptions();
	
	private KeyboardViewEx m_KeyboardViewEx;
	private DatabaseManager m_DatabaseManager;
	private InputConnectionEx m_InputConnectionEx;
	private InAppManager m_InAppManager;
	private License m_License;
	private VoiceIntelligent m_VoiceIntelligent;
	private VoiceInput8 m_VoiceInput8 = null;
	private boolean m_blSolidComposingText = false;
	
	//Voice input
	ArrayList<CharSequence> m_VoiceTextList = new ArrayList<CharSequence>();
	
	private KeyboardLayoutManager m_KeyboardLayoutManager = null;

	private NotificationClient m_NotificationClient = new NotificationClient();

	private Timeout m_VerifyTimeout = new Timeout();
	private boolean m_blRegistered = false;
	private boolean m_blProMode = true;
	
	private void msgVoiceHandle()
	{
		if(!m_InputConnectionEx.updateInputConnection()) return;
		
		if(Options.VoiceIntelligentOn)
		{
			// An empty result list skips processing but still restarts or ends voice input below.
			if(m_VoiceTextList.size() > 0)
			{
				String voice_text = m_VoiceTextList.get(0).toString();
				// State is 1 by default; when registered it is 2 if voice touch commands are on
				// and the view enables them, 0 if voice touch commands are off, and stays 1
				// otherwise.
				int state = 1;
				if(m_blRegistered)
				{
					if(Options.UseVoiceTouchCommand)
					{
						if(m_KeyboardViewEx.isVoiceCommandEnabled())
							state = 2;
					}
					else
						state = 0;
				}
				m_VoiceIntelligent.process(voice_text, getKeyboardLanguage(), state, 0);
			}
			
			if(Options.ContinuousVoiceInput)
			{
				startVoiceRecognition(false);
			}
			else
			{
				Dialog d = getWindow();
				Window w = d.getWindow();
				WindowManager.LayoutParams lp = w.getAttributes();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInputFromInputMethod(lp.token, InputMethodManager.SHOW_IMPLICIT);
				// Drops any pending message 23 so a queued voice restart cannot reopen input after
				// it has ended.
				m_Handler.removeMessages(23);
				m_KeyboardViewEx.enableVoiceInput(false);
			}
		}
		else
		{
			m_InputConnectionEx.finishComposingText();
			// One result is typed directly, as a key press if it is a single character; several
			// results open a choice popup via message 16; none ends voice input.
			if(m_VoiceTextList.size() == 1)
			{
				String voice_text = m_VoiceTextList.get(0).toString();
				
				updateShift(false);
				if(voice_text.length() == 1)
					onChar(voice_text.charAt(0));
				else
					pickSuggestionManually(-1, voice_text, 8, true);
				
				if(Options.ContinuousVoiceInput)
				{
					startVoiceRecognition(false);
				}
				else
				{
					Dialog d = getWindow();
					Window w = d.getWindow();
					WindowManager.LayoutParams lp = w.getAttributes();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInputFromInputMethod(lp.token, InputMethodManager.SHOW_IMPLICIT);
					m_KeyboardViewEx.invalidate();
				}
			}
			else if(m_VoiceTextList.size() > 1)
			{
				handleShow();
				m_KeyboardViewEx.invalidate();
				
				// Removing before sending keeps at most one message 16 queued.
				m_Handler.removeMessages(16);
				m_Handler.sendMessageDelayed(m_Handler.obtainMessage(16), 100);
			}
			else
			{
				m_Handler.removeMessages(23);
				m_KeyboardViewEx.enableVoiceInput(false);
			}
		}
	}
	
	private void msgVoiceTextListHandle()
	{
		if(isInputViewShown())
		{
			showFastMessagesPopup(m_VoiceTextList, 1);
		}
		else
		{
			// Retries every 16 ms with no limit until the input view is shown.
			m_Handler.sendMessageDelayed(m_Handler.obtainMessage(16), 16);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key)
	{
		// Changes to keys containing "l_win", "p_win" or "win0_", and to "time", never reach
		// loadSettings.
		if((key.indexOf("l_win") >= 0) || (key.indexOf("p_win") >= 0) || (key.indexOf("win0_") >= 0) || key.equals("time"))
			return;

		loadSettings(key);
	}

	@Override
	public void onInAppBound()
	{
		m_InAppManager.checkInventory();
	}

	@Override
	public void onInAppOwned(Purchase purchase)
	{//not use
	}

	@Override
	public void onInAppCheckInventoryFinished(Inventory inventory)
	{
		Purchase purchase = inventory.getPurchase(License.SKU_LICENSE_EMAIL);
		// Without a purchase, or when its payload fails verification, purchaseProduct is called
		// with a fixed transaction; the service is unbound in either case.
		if((purchase == null) || !m_InAppManager.verifyDeveloperPayload(purchase))
			m_License.purchaseProduct("google_play", License.SKU_LICENSE_EMAIL, 0, new Date(), "transaction.init");
		
		m_InAppManager.unbind();
	}

	@Override
	public void onInAppConsumed(Purchase purchase)
	{
	}

	@Override
	public void onInAppPurchased(Purchase purchase)
	{//not use
	}

	@Override
	public void onRegistered()
	{
		m_blRegistered = true;
		m_blProMode = true;
		Options.onRegistered();
		if(m_KeyboardViewEx != null)
		m_KeyboardViewEx.onRegistered();
		// Runs even when the keyboard view is null, so the layout is reset on every registration.
		setKeyboard(m_KeyboardLayoutManager.getKeyboardLayout());
	}

	@Override
	public void onAlreadyRegistered()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		long time = sp.getLong("time", 0);
		
		if(m_VerifyTimeout.isTimeout(60.0, 2))
		{
			// Verify again only after three days since the last verification
			if(Global.millisecondsFrom(time) <= 259200000L) return;

			// The timeout is restarted only once the three-day check passes, so the next check
			// waits for both the timeout and the age limit.
			m_VerifyTimeout.update();
			String key = sp.getString("key", "");
			if(key.length() > 0)
			{
				m_License.verifyActivation();
			}
			else
			{
				resetKey();
			}
		}
	}

	@Override
	public void onTrial()
	{
	}

	@Override
	public void onVerifySuccessful()
	{
		updateTime();
	}

	@Override
	public void onVerifyFailed()
	{
		resetKey();
	}

	private class requestNotificationTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			if(m_NotificationClient.request())
			{
				m_NotificationClient.saveDatabase(m_DatabaseManager);
			}
			return null;
		}
	}

	class IInputConnectionListener implements InputConnectionEx.InputConnectionListener
	{
		@Override
		public boolean onProofText(StringBuilder proofText, boolean isComposingText)
		{
			// English auto-caps turns a lone composing "i" into "I" when fewer than two characters
			// precede the cursor or the second-to-last one is not a letter or digit.
			if(isComposingText && isEnableAutoCaps() && (getKeyboardLanguage() == 1) && proofText.toString().equals("i"))
			{
				String str = m_InputConnectionEx.getTextBeforeCursor(10);
				if(str.length() < 2 || !Native.ucIsAlphabetOrDigit(str.charAt(str.length() - 2)))
				{
					proofText.setLength(0);
					proofText.append('I');
					return true;
				}
			}
			return false;
		}

		@Override
		public void onComposingTextDeleted()
		{
			m_blSolidComposingText = false;
		}
	}
	
	class IVoiceInputListener implements VoiceInput8.VoiceInputListener
	{
		@Override
		public void onStartVoiceInput()
		{
			m_KeyboardViewEx.enableVoiceInput(true);
		}

		@Override
		public void onStopVoiceInput(int error)
		{
			m_Handler.removeMessages(23);

			// No-match and speech-timeout are not shown as errors; in continuous mode with voice
			// input still on, listening restarts after 500 ms.
			if((error == SpeechRecognizer.ERROR_NO_MATCH) || (error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT))
			{
				if(!Options.ContinuousVoiceInput || !m_KeyboardViewEx.isVoiceInputEnabled())
				{
					m_KeyboardViewEx.enableVoiceInput(false);
				}
				else
				{
					m_Handler.sendMessageDelayed(m_Handler.obtainMessage(23), 500);
				}
			}
			else
			{
				showShortToast(m_VoiceInput8.getErrorMessage(error));
				m_KeyboardViewEx.enableVoiceInput(false);
			}
		}

		@Override
		public void onVoiceResults(ArrayList<String> voiceTextList)
		{
			// Results are trimmed, blank ones are dropped, and the previous list is always
			// discarded first.
			m_VoiceTextList.clear();

			if(voiceTextList != null)
			{
				for(int i = 0; i < voiceTextList.size(); i++)
				{
					String voice_text = voiceTextList.get(i).trim();
					if(voice_text.length() > 0)
						m_VoiceTextList.add(formatSentence(voice_text));
				}
			}

			m_Handler.removeMessages(15);

			// Results are handled after 1000 ms only on the external recognizer path with a single
			// result or intelligent mode; every other case waits 100 ms.
			if((Build.VERSION.SDK_INT >= 8) && Options.UseInternalVoiceInput)
			{
				m_Handler.sendMessageDelayed(m_Handler.obtainMessage(15), 100);
			}
			else
			{
				if((m_VoiceTextList.size() == 1) || Options.VoiceIntelligentOn)
					m_Handler.sendMessageDelayed(m_Handler.obtainMessage(15), 1000);
				else
					m_Handler.sendMessageDelayed(m_Handler.obtainMessage(15), 100);
			}
		}

		@Override
		public void onUpdateVoiceInput(float rmsdB)
		{
			m_KeyboardViewEx.setVoiceRms(rmsdB);
		}
	}
}
