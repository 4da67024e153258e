/*
 * A preference screen whose entries all come from the prefs_appearance_fast_message XML, inflated
 * in onCreate. getResourceString and the two toast helpers are small conveniences that work
 * through the base context.
 */
package com.lantarix.android.tswipepro.prefs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.lantarix.android.tswipepro.R;

public class AppearanceFastMessagePrefs extends PreferenceActivity
{
	/**
	 * Returns the string for a resource id, looked up through the base context's resources.
	 */
	public String getResourceString(int aID)
	{
		String szResult = "";

		Context context = this.getBaseContext();
		Resources resources = context.getResources();

		szResult = resources.getString(aID);

		return szResult;
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Inflating after super.onCreate is the order PreferenceActivity needs before it shows the
		// screen.
		addPreferencesFromResource(R.xml.prefs_appearance_fast_message);
	}

	public void ShowShortToast(String aMessage)
	{
		Context context = getBaseContext();
		Toast toast = Toast.makeText(context, aMessage, Toast.LENGTH_SHORT);
		
		toast.show();
	}
	
	public void ShowLongToast(String aMessage)
	{
		Context context = getBaseContext();
		Toast toast = Toast.makeText(context, aMessage, Toast.LENGTH_LONG);
		
		toast.show();
	}
}
