/*
 * Runs the second setup step. One button opens the system input method picker so the user can
 * switch to the keyboard. The other button moves the parent TabActivityEx to tab index 2, so the
 * activity must run inside a TabActivityEx.
 */
package com.lantarix.android.tswipepro;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

public class MainStep2 extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main_step2);
	    
	    Button btn = (Button)findViewById(R.id.main_step2_select_input_method);
	    btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

				inputMethodManager.showInputMethodPicker();
			}
		});
	    
	    Button btn1 = (Button)findViewById(R.id.main_step2_wizard);
	    btn1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// getParent() is cast without a check; a host other than TabActivityEx throws
				// ClassCastException here.
				TabActivityEx tabEx = (TabActivityEx)getParent();
				tabEx.setTab(2);
			}
		});
	    
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}
	
}
