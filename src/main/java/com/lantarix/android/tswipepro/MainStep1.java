/*
 * Runs the first setup step, which has the user enable this keyboard. The button sets mDoSettings
 * and opens the system input method settings. When the window gets focus back,
 * onWindowFocusChanged checks the enabled input methods for this package. If it is found, the
 * parent TabActivityEx moves to tab index 1; otherwise a long toast asks the user to tick the
 * keyboard. The activity must be hosted inside a TabActivityEx.
 */
package com.lantarix.android.tswipepro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import java.util.List;

public class MainStep1 extends Activity {

	/**
	 * Set only by the button, so the enabled check runs once after returning from settings rather
	 * than on every focus gain.
	 */
	private boolean mDoSettings = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.main_step1);
    
    	Button btn = (Button)findViewById(R.id.main_step1_enable);
    	btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mDoSettings = true;
				Intent intent = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS); 
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent); 
			}
		});

    }
	
    // True if this keyboard is among the enabled input methods
    private boolean isEnableTSwipe() {
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		List<InputMethodInfo> imiList = imm.getEnabledInputMethodList();
		for (int i = 0; i < imiList.size(); i++) {
			InputMethodInfo imi = imiList.get(i);
			// Matches only an exact package name, so an input method from any other package does
			// not count.
			if (imi.getPackageName().compareTo("com.lantarix.android.tswipepro") == 0) {
				return true;
			}
		}
		return false;
    	
    }
    
	public void ShowLongToast(String text) {
		Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG).show();
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

		if (mDoSettings == true && hasFocus == true) {
			// Cleared before the check, so later focus changes do not repeat the check or the
			// toast.
			mDoSettings = false;
			if (isEnableTSwipe()) {
				TabActivityEx tabEx = (TabActivityEx)getParent();
				tabEx.setTab(1);
			}
			else {
				ShowLongToast("Please check the box to the right of \"TSwipe-Pro\".");
			}
		}

	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}

}
