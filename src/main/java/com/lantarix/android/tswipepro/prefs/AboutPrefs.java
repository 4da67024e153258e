/*
 * A preference screen showing the app version and a row of clickable entries for websites, the
 * market page, sharing and feedback. onCreate inflates prefs_about, fills the about_version
 * summary from the package info, and keeps the version name for the feedback mail subject. It then
 * appends entries in a fixed order, each with a click listener that starts an activity with
 * FLAG_ACTIVITY_NEW_TASK and returns true to mark the click handled. The last two entries use
 * IconPreferenceScreen so that they can show an icon.
 */
package com.lantarix.android.tswipepro.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.lantarix.android.tswipepro.IconPreferenceScreen;
import com.lantarix.android.tswipepro.R;

public class AboutPrefs extends PreferenceActivity
{
	/**
	 * Empty until onCreate reads the package info; it stays empty if the lookup fails, and the
	 * feedback subject then has no version in it.
	 */
	String mVersion = "";
	/**
	 * Looks up a string resource through the base context.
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

		// Must come first, because findPreference and getPreferenceScreen below work on the
		// hierarchy this inflates.
		addPreferencesFromResource(R.xml.prefs_about);

		PackageManager manager = super.getApplication().getPackageManager();

		try
		{
			// Flag 0 asks for no extra data; versionName and versionCode are filled regardless.
			PackageInfo info = manager.getPackageInfo(this.getApplication().getPackageName(), 0);

			// Show version
			Preference p = super.findPreference("about_version");
			// With versionName "2.1" and versionCode 57 the summary reads "2.1 (release 57)".
			p.setSummary(info.versionName + " (release " + info.versionCode + ")");

			// Save this info
			mVersion = info.versionName;
		}
		catch (NameNotFoundException e)
		{
			// On failure the version summary keeps whatever the XML gave it, and mVersion stays
			// empty.
			Log.e("TSwipe", "Package name not found!");
		}

		// Copyright
		PreferenceScreen ps = this.getPreferenceManager().createPreferenceScreen(this);
		ps.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference pPreference)
			{
				String szWebSite = "http://www.vendor.example";
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(szWebSite));
				// NEW_TASK is set on each started intent so that the viewer opens as its own task.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				return true;
			}
		});

		ps.setTitle(R.string.about_copyright);
		ps.setSummary(R.string.about_copyright_summary);
		// Appends to the root screen that prefs_about inflated.
		getPreferenceScreen().addPreference(ps);

		// Company
		ps = this.getPreferenceManager().createPreferenceScreen(this);
		ps.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference pPreference)
			{
				String szWebSite = "http://www.vendor.example";
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(szWebSite));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				return true;
			}
		});

		ps.setTitle(R.string.about_company);
		ps.setSummary(R.string.about_company_summary);
		getPreferenceScreen().addPreference(ps);

		// Change log
		ps = getPreferenceManager().createPreferenceScreen(this);
		ps.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference pPreference)
			{
				String szWebSite = "http://www.vendor.example/index.php?menu=history";
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(szWebSite));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				return true;
			}
		});

		ps.setTitle(R.string.about_change_log);
		ps.setSummary(R.string.about_change_log_summary);
		getPreferenceScreen().addPreference(ps);

		// How to buy
		ps = getPreferenceManager().createPreferenceScreen(this);
		ps.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference pPreference)
			{
				String szWebSite = "http://www.vendor.example/index.php?menu=how_to_buy";
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(szWebSite));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				return true;
			}
		});

		ps.setTitle(R.string.about_how_to_buy);
		ps.setSummary(R.string.about_how_to_buy_summary);
		getPreferenceScreen().addPreference(ps);
		
		// Share the application
		ps = getPreferenceManager().createPreferenceScreen(this);
		ps.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference pPreference)
			{
				final Intent emailIntent = new Intent(
				 android.content.Intent.ACTION_SEND
			 );

				// The MIME type decides which apps are offered to receive the recommendation.
				emailIntent.setType("text/plain");

				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "TSwipe-Pro has been recommended for you");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "I am using TSwipe-Pro for my keyboard on Android. It has a lot of features, cool UI, speed and very customizable.\n\n" +
				"Search for TSwipe-Pro in the Market and see for yourself.");
				emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(emailIntent);
				return true;
			}
		});

		ps.setTitle(R.string.about_share);
		ps.setSummary(R.string.about_share_summary);
		getPreferenceScreen().addPreference(ps);

		// Rate the application
		ps = getPreferenceManager().createPreferenceScreen(this);
		ps.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference pPreference)
			{
				// A market: URI opens the store page for this package rather than a web page.
				String szURI = "market://details?id=com.lantarix.android.tswipepro";
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(szURI));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				return true;
			}
		});

		ps.setTitle(R.string.about_rate);
		ps.setSummary(R.string.about_rate_summary);
		getPreferenceScreen().addPreference(ps);

		// Feedback to developer
		ps = getPreferenceManager().createPreferenceScreen(this);
		ps.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference pPreference)
			{
				// EXTRA_EMAIL takes an array of recipient addresses, here with one element.
				String[] sTos = new String[1];
				sTos[0] = "feedback@vendor.example";

				final Intent emailIntent = new Intent(
				 android.content.Intent.ACTION_SEND
			 );

				emailIntent.setType("plain/text");

				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, sTos);
				// Uses mVersion saved in onCreate, so the subject names the installed version when
				// the lookup succeeded.
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "TSwipe-Pro " + mVersion + " feedback");
				emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(emailIntent);

				return true;
			}
		});

		ps.setTitle(R.string.about_feedback);
		ps.setSummary(R.string.about_feedback_summary);
		getPreferenceScreen().addPreference(ps);

		// Facebook
		IconPreferenceScreen ips = new IconPreferenceScreen(this.getBaseContext(), null);
		ips.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference pPreference)
			{
				String szWebSite = "http://www.facebook.com/vendor";
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(szWebSite));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				return true;
			}
		});

		ips.setTitle(R.string.about_facebook);
		ips.setIcon(this.getResources().getDrawable(R.drawable.ic_facebook));
		ips.setSummary(R.string.about_facebook_summary);
		getPreferenceScreen().addPreference(ips);

		// Twitter
		ips = new IconPreferenceScreen(this.getBaseContext(), null);
		ips.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference pPreference)
			{
				String szWebSite = "http://www.twitter.com/vendor";
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(szWebSite));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				return true;
			}
		});

		ips.setTitle(R.string.about_twitter);
		ips.setIcon(this.getResources().getDrawable(R.drawable.ic_twitter));
		ips.setSummary(R.string.about_twitter_summary);
		getPreferenceScreen().addPreference(ips);
		
	}

	/**
	 * Shows a message for the short toast duration using the base context.
	 */
	public void ShowShortToast(String aMessage)
	{
		Context context = getBaseContext();
		Toast toast = Toast.makeText(context, aMessage, Toast.LENGTH_SHORT);
		
		toast.show();
	}
	
	/**
	 * Same as ShowShortToast but with the long toast duration.
	 */
	public void ShowLongToast(String aMessage)
	{
		Context context = getBaseContext();
		Toast toast = Toast.makeText(context, aMessage, Toast.LENGTH_LONG);
		
		toast.show();
	}
}
