/*
 * Preference whose dialog lets the user pick a shortcut as a modifier plus a key from two
 * spinners, stored as one string of the form MODIFIER+KEY, such as "ALT+SPACE". getValue splits
 * the persisted or default string at the first '+', and onCreateDialogView fills both spinners and
 * preselects those parts. onDialogClosed joins the chosen entries back together, persists the
 * result and notifies change listeners.
 */
package com.lantarix.android.tswipepro;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

public class KeyPickerDialogPreference extends DialogPreference {

	/**
	 * Overwritten in the constructor by the android:defaultValue XML attribute, which is null when
	 * that attribute is absent.
	 */
	private String m_Default = "ALT+SPACE";
	private Context m_Context;
	
    private Spinner m_ModifierKeySpinner;
    private Spinner m_KeySpinner;
    private String m_ModifierKey;
    private String m_Key;
	/**
	 * Rebuilt each time the dialog is created; spinner positions index into these lists when the
	 * dialog closes.
	 */
	private ArrayList<String> modifierKeyList = new ArrayList<String>();
	private ArrayList<String> keyList = new ArrayList<String>();

    private static final String androidns="http://schemas.android.com/apk/res/android";

	public KeyPickerDialogPreference(Context context, AttributeSet attrs) { 
		super(context,attrs); 
		m_Context = context;
		m_Default =  attrs.getAttributeValue(androidns,"defaultValue");
	}
	
	@Override 
	protected View onCreateDialogView() {
		LayoutInflater inflater = LayoutInflater.from(m_Context);
		View v = inflater.inflate(R.layout.key_picker_dialog, null);		
		
		// Must run before the init methods, which compare list entries against m_ModifierKey and
		// m_Key to preselect them.
		getValue();

		m_ModifierKeySpinner = (Spinner)v.findViewById(R.id.modifierKey);
        m_KeySpinner = (Spinner)v.findViewById(R.id.key);

        initModifierKey();
        initKey();
		return v; 
	}

	private void initModifierKey() {
		modifierKeyList.clear();
        modifierKeyList.add("DISABLE");
        modifierKeyList.add("ALT");
        modifierKeyList.add("SHIFT");
        modifierKeyList.add("CTRL");
        modifierKeyList.add("CMD");        
        modifierKeyList.add("MENU");
		
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(m_Context, android.R.layout.simple_spinner_item, modifierKeyList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_ModifierKeySpinner.setAdapter(adapter);
        
        // set position of Spinner
        int size = modifierKeyList.size();
        // If nothing matches, for example a stored modifier not in the list, the spinner stays on
        // its first entry, DISABLE.
        for (int i = 0; i < size; i++) {
        	if (m_ModifierKey.equals(modifierKeyList.get(i))) {
        		m_ModifierKeySpinner.setSelection(i);
        		break;
        	}
        }
	}

	private void initKey() {
		keyList.clear();
        keyList.add("DISABLE");
        keyList.add("ALT");
        keyList.add("ALT_LEFT");
        keyList.add("ALT_RIGHT");        
        keyList.add("SHIFT");
        keyList.add("SHIFT_LEFT");
        keyList.add("SHIFT_RIGHT");
        keyList.add("CTRL");
        keyList.add("CTRL_LEFT");
        keyList.add("CTRL_RIGHT");
        keyList.add("CMD");
        keyList.add("CMD_LEFT");
        keyList.add("CMD_RIGHT");
        keyList.add("MENU");
        keyList.add("SPACE");
        keyList.add("SYMBOL");
        keyList.add("`");
        keyList.add("@");
		
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(m_Context, android.R.layout.simple_spinner_item, keyList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_KeySpinner.setAdapter(adapter);
        
        // set position of Spinner
        int size = keyList.size();
        // A stored key outside keyList likewise leaves the spinner on DISABLE.
        for (int i = 0; i < size; i++) {
        	if (m_Key.equals(keyList.get(i))) {
        		m_KeySpinner.setSelection(i);
        		break;
        	}
        }
	}
	
	/**
	 * Example: "CTRL+@" gives modifier CTRL and key @. A string with no '+', or one starting with
	 * '+' (pos 0), falls back to ALT and SPACE. Only the first '+' splits, so "ALT++" gives key
	 * "+".
	 */
	private void getValue() {
		String val;
		if (shouldPersist())
			val = getPersistedString(m_Default);
		else 
			val = m_Default;
		int pos = val.indexOf('+');
		if (pos > 0) {
			m_ModifierKey = val.substring(0, pos);
			m_Key = val.substring(pos + 1);
		} else {  // default
			m_ModifierKey = "ALT";
			m_Key = "SPACE";
		}
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		if (restore)
			getValue();
		else {
			m_ModifierKey = "ALT";
			m_Key = "SPACE";
		}
	}

	@Override 
	protected void onDialogClosed(boolean positiveResult) {    
		// When the user selects "OK", persist the new value
	    if (positiveResult) {
	    	// Positions index the lists filled in onCreateDialogView, so this relies on the dialog
	    	// view having been built.
	    	int pos = m_ModifierKeySpinner.getSelectedItemPosition();
	        m_ModifierKey = modifierKeyList.get(pos);
	        pos = m_KeySpinner.getSelectedItemPosition();
	        m_Key = keyList.get(pos);
	        String val = m_ModifierKey + "+" + m_Key;
	        // The summary changes only when persisting, while callChangeListener fires either way
	        // and its return value does not stop the save.
	        if (shouldPersist()) {
		        persistString(val);
		        setSummary(val);
	        }
			callChangeListener(new String(val));
	    }
	}

}
