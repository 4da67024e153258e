/*
 * Presents the settings as a tabbed screen with one tab each for keyboard preferences, Emotion,
 * math symbols, fast words, fast messages and the database. Each addTab call from TabActivityEx
 * gets a label, an icon drawable and an Intent naming the activity for that tab. The -1 and 0
 * arguments are the same for every tab.
 */
package com.lantarix.android.tswipepro;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

public class Settings extends TabActivityEx {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Resources res = getBaseContext().getResources();
        addTab("Keyboard", res.getDrawable(R.drawable.keyboard), -1, 0, new Intent(this, KeyboardPrefs.class));
        addTab("Emotion", res.getDrawable(R.drawable.emotion), -1, 0, new Intent(this, EmotionEditor.class));
        addTab("Math Sym.", res.getDrawable(R.drawable.math_symbol), -1, 0, new Intent(this, MathSymbolEditor.class));
        addTab("Fast Word", res.getDrawable(R.drawable.fast_word), -1, 0, new Intent(this, FastWordEditor.class));
        addTab("Fast Message", res.getDrawable(R.drawable.fast_message), -1, 0, new Intent(this, FastMessageEditor.class));
        addTab("Database", res.getDrawable(R.drawable.db), -1, 0, new Intent(this, DatabaseEditor.class));
	}

}
