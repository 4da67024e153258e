/*
 * Wraps the platform speech recognizer so that a caller's VoiceInputListener gets start,
 * sound-level, error and result callbacks. The constructor sends an ordered broadcast asking for
 * language details, and LanguageDetailsReceiver stores the reply in the two language fields. start
 * builds a free-form recognition intent and creates the recognizer on its first call, wiring it to
 * the shared inner listener. It then begins listening and notifies onStartVoiceInput only when
 * recognition is available. stop stops and destroys the recognizer and clears the field, so the
 * next start creates a fresh one.
 */
package com.lantarix.android.tswipepro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks the class as using API level 8 calls such as SpeechRecognizer, so lint does not flag them.
 */
@TargetApi(8)
class VoiceInput8
{

	static final String TAG = "TSwipe.VoiceInput8";
	private Context m_Context;

	/**
	 * Receives every callback with no null check, so the constructor must be given a non-null
	 * listener.
	 */
	private VoiceInputListener m_VoiceInputListener = null;
	/**
	 * One instance is reused for every recognizer that start creates after a stop.
	 */
	private SpeechRecognitionListener m_SpeechRecognitionListener;
	/**
	 * Null until the first start and again after each stop.
	 */
	private SpeechRecognizer m_SpeechRecognizer = null;
	/**
	 * Null until the language-details broadcast result arrives, and left unchanged if the reply
	 * lacks the key.
	 */
	private String m_LanguagePreference;
	private List<String> m_SupportedLanguages;

	public VoiceInput8(Context context, VoiceInputListener listener)
	{
		m_Context = context;
		m_VoiceInputListener = listener;
		m_SpeechRecognitionListener = new SpeechRecognitionListener();

		// The broadcast is asynchronous, so the language fields are not yet filled when the
		// constructor returns.
		listLanguages();
	}

	public interface VoiceInputListener
	{
		void onStartVoiceInput();

		void onUpdateVoiceInput(float rmsdB);

		/**
		 * The error is one of the SpeechRecognizer ERROR_ codes, which getErrorMessage turns into
		 * text.
		 */
		void onStopVoiceInput(int error);

		void onVoiceResults(ArrayList<String> results);
	}

	// The Speech Recognizer
	class SpeechRecognitionListener implements RecognitionListener
	{
		public void onRmsChanged(float rmsdB)
		{
			m_VoiceInputListener.onUpdateVoiceInput(rmsdB);
		}

		public void onReadyForSpeech(Bundle params)
		{
		}

		public void onEvent(int eventType, Bundle params)
		{
		}

		public void onError(int error)
		{
			// Only notifies the listener; the recognizer is not destroyed here, so the caller must
			// still call stop to release it.
			m_VoiceInputListener.onStopVoiceInput(error);
		}

		public void onEndOfSpeech()
		{
		}

		public void onBufferReceived(byte[] buffer)
		{
		}

		public void onBeginningOfSpeech()
		{
		}

		public void onPartialResults(Bundle partialResults)
		{
		}

		public void onResults(Bundle results)
		{
			// The candidate texts come under RESULTS_RECOGNITION; Bundle returns null if that key
			// is missing, and the value is passed on unchanged.
			ArrayList<String> voiceTextList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

			m_VoiceInputListener.onVoiceResults(voiceTextList);
		}
	}

	/**
	 * This method tells the broadcaster to send the list of languages
	 */
	private void listLanguages()
	{
		Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);

		// As an ordered broadcast, the given receiver runs last and sees the result extras filled
		// in by the recognizers, starting from code RESULT_OK.
		m_Context.sendOrderedBroadcast(detailsIntent, null, new LanguageDetailsReceiver(), null, Activity.RESULT_OK, null, null);
	}


	/**
	 * This class receives the broadcast containing language information
	 */
	private class LanguageDetailsReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Passing true makes an empty Bundle if no recognizer set extras, so the containsKey
			// checks below never see null.
			Bundle results = getResultExtras(true);

			if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE))
			{
				m_LanguagePreference = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
			}

			if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES))
			{
				m_SupportedLanguages = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);

				// Loop for debug
				int nLanguageCount = m_SupportedLanguages.size();
				for (int nLanguageIndex = 0; nLanguageIndex < nLanguageCount; nLanguageIndex++)
				{
					String language = m_SupportedLanguages.get(nLanguageIndex);
					// Logs each supported language at error level under the tag "Language".
					Log.e("Language", language);
				}
			}
		}
	}

	/**
	 * The method to yield a textual error message for an error code
	 */
	public String getErrorMessage(int errorCode)
	{
		String message;
		switch (errorCode)
		{
			case SpeechRecognizer.ERROR_AUDIO:
				message = "Audio recording error.";
				break;
			case SpeechRecognizer.ERROR_CLIENT:
				message = "Client side errors.";
				break;
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
				message = "Insufficient permissions.";
				break;
			case SpeechRecognizer.ERROR_NETWORK:
				message = "Network error.";
				break;
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
				message = "Network operation timed out.";
				break;
			case SpeechRecognizer.ERROR_NO_MATCH:
				message = "No recognition result matched.";
				break;
			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
				message = "RecognitionService busy.";
				break;
			case SpeechRecognizer.ERROR_SERVER:
				message = "Server sends error status.";
				break;
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
				message = "No speech input.";
				break;
			default:
				// Codes not listed keep their number in the text, so 42 gives "Unknown error: 42".
				message = "Unknown error: " + errorCode;
				break;
		}
		return message;
	}

	public void start(String aLanguage)
	{
		final Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		// The calling package is taken from this class's package.
		voiceIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
		voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, aLanguage);
		voiceIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]
		{
		});

		// Created lazily so that repeated start calls reuse the same recognizer until stop clears
		// it.
		if (m_SpeechRecognizer == null)
		{
			m_SpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(m_Context);
			m_SpeechRecognizer.setRecognitionListener(m_SpeechRecognitionListener);
		}


		// When recognition is unavailable nothing is started and onStartVoiceInput is not called,
		// though the recognizer was still created.
		if (SpeechRecognizer.isRecognitionAvailable(m_Context))
		{
			m_SpeechRecognizer.startListening(voiceIntent);
			m_VoiceInputListener.onStartVoiceInput();
		}
	}

	public void stop()
	{
		// Does nothing when no recognizer exists, so stop may be called before start or twice.
		if (m_SpeechRecognizer != null)
		{
			m_SpeechRecognizer.stopListening();
			m_SpeechRecognizer.destroy();
			// Clearing the field makes the next start create and wire a new recognizer.
			m_SpeechRecognizer = null;
		}
	}
}
