/*
 * Launcher activity: it sets up UIMetrics from the display metrics, then adds four tabs, three
 * setup screens and a license purchase screen. When this app's keyboard is already enabled and the
 * activity starts fresh, it opens straight on the license tab.
 */
package com.lantarix.android.tswipepro;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.lantarix.android.tswipepro.ui.UIMetrics;

import java.util.List;

public class Main extends TabActivityEx {
	/**
	 * True when any enabled input method belongs to this app's package, comparing package names
	 * exactly.
	 */
	private boolean isEnableTSwipe() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> imiList = imm.getEnabledInputMethodList();
        for (int i = 0; i < imiList.size(); i++) {
        	InputMethodInfo imi = imiList.get(i);
        	if (imi.getPackageName().compareTo("com.lantarix.android.tswipepro") == 0) {
        		return true;
        	}
        }
        return false;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources r = getBaseContext().getResources();

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Set up before the tabs, because the license tab below is sized with
        // UIMetrics.getWidthPerMM.
        UIMetrics.init(metrics);
        
        addTab("Step 1", r.getDrawable(R.drawable.step1), -1, 0, 
        		new Intent(this, MainStep1.class));
        addTab("Step 2", r.getDrawable(R.drawable.step2), -1, 0, 
    		new Intent(this, MainStep2.class));
        addTab("Wizard", r.getDrawable(R.drawable.wizard), -1, 0,
    		new Intent(this, MainWizard.class));
        // Only this tab passes a colour and a size of 7 mm converted by UIMetrics; the others pass
        // -1 and 0.
        addTab("Buy license", r.getDrawable(R.drawable.license), Color.rgb(120, 220, 0), (int) UIMetrics.getWidthPerMM(7.0f),
    		new Intent(this, MainLicense.class));
        
        // Only on a fresh start, so a restored activity keeps its tab; index 3 is the Buy license
        // tab's position when counting the addTab calls from zero.
        if (savedInstanceState == null && isEnableTSwipe()) {
	        setTab(3);
        }
    }
}
