/*
 * Forwards speech results that arrive as a broadcast to a VoiceInput8.VoiceInputListener, reading
 * the candidate list from the RecognizerIntent.EXTRA_RESULTS extra.
 */
package com.lantarix.android.tswipepro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

/**
 * This class receives the broadcast containing voice recognition results
 */
public class VoiceReceiver extends BroadcastReceiver
{
	private VoiceInput8.VoiceInputListener m_VoiceInputListener = null;

	public VoiceReceiver(VoiceInput8.VoiceInputListener listener)
	{
		m_VoiceInputListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The list is null if the intent lacks the extra, and it is passed to onVoiceResults
		// unchanged.
		ArrayList<String> voiceTextList = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		m_VoiceInputListener.onVoiceResults(voiceTextList);
	}
}
