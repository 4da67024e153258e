/*
 * Provides a settings entry whose dialog edits one numeric value through a 0–100 seek bar and a
 * text field kept in step, and stores the value as a string. Range, type, unit, default and an
 * optional turn-off value come from the static table, looked up by preference key in initKey.
 * initKey must run before the stored value is read, because parsing and formatting depend on the
 * type. mVal carries the working value between the seek bar listener, the text watcher and
 * onDialogClosed, which writes it only on a positive close.
 */
package com.lantarix.android.tswipepro;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class ValuePickerDialogPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private SeekBar mValue;
    private EditText mValueEdit;
    private TextView mUnitText;
    private TextView mDescText;
    private CheckBox mTurnOffBox;
    private double mVal;
    private int mType;
    private boolean mTurnOff;
    private double mTurnOffVal;
    private double mMin;
    private double mMax;
    private double mDef;
    private String mUnit;
    private String mDefault = "0";
    private String mDesc;
    private Context mContext;

    private static final String androidns="http://schemas.android.com/apk/res/android";
    
    /**
     * Any type other than VALUE_TYPE_INT, including the 0 left when no table entry matches, is
     * parsed and shown as a float.
     */
    private static final int VALUE_TYPE_INT = 1;
    private static final int VALUE_TYPE_FLOAT = 2;
    
    /**
     * initKey scans this table in order and takes the first entry whose key equals the preference
     * key; a key with no entry keeps the range fields already set, which start at 0.
     */
    private static MapKey[] mMapKeys = {
        new MapKey("portrait_height",                   VALUE_TYPE_INT,   false,  0,  20,  80,  45,  "%" ),
        new MapKey("portrait_shorten_width",            VALUE_TYPE_INT,   true,   0,   1,  10,   0,  "mm"),
        new MapKey("portrait_fullscreen_shorten_height",VALUE_TYPE_INT,   true,   0,   1,  10,   0,  "mm"),
        new MapKey("landscape_height",                  VALUE_TYPE_INT,   false,  0,  20,  80,  65,  "%" ),
        new MapKey("landscape_shorten_width",           VALUE_TYPE_INT,   true,   0,   1,  10,   0,  "mm"),
        new MapKey("landscape_fullscreen_shorten_height",VALUE_TYPE_INT,   true,   0,   1,  10,   0,  "mm"),
        new MapKey("latin_base_font_size",              VALUE_TYPE_INT,   false,  0,  30,  80,  60,  "%" ),
        new MapKey("latin_alt_font_size",               VALUE_TYPE_INT,   false,  0,  30,  80,  40,  "%" ),
        new MapKey("th_base_font_size",                 VALUE_TYPE_INT,   false,  0,  30,  80,  65,  "%" ),
        new MapKey("th_alt_font_size",                  VALUE_TYPE_INT,   false,  0,  30,  80,  40,  "%" ),
        new MapKey("ja_ko_zh_base_font_size",           VALUE_TYPE_INT,   false,  0,  30,  80,  60,  "%" ),
        new MapKey("ja_ko_zh_alt_font_size",            VALUE_TYPE_INT,   false,  0,  30,  80,  40,  "%" ),
        new MapKey("go_themes_key_padding",             VALUE_TYPE_FLOAT, false,  0,   0,   5, 0.5,  "mm"),
        new MapKey("suggestions_bar_height",            VALUE_TYPE_FLOAT, false,  0,   5,  10, 6.5,  "mm"),
        new MapKey("fast_message_line_height",          VALUE_TYPE_FLOAT, false,  0,   5,  10,   6,  "mm"),
        new MapKey("window_grip_width",                 VALUE_TYPE_FLOAT, false,  0,   5,  10,   6,  "mm"),
        new MapKey("multi_tap_speed",                   VALUE_TYPE_INT,   true,   0, 100, 500,   0,  "ms"),
        new MapKey("preview_on_key_press_range",        VALUE_TYPE_FLOAT, true,   0,   2,  10,   4,  "mm"),
        new MapKey("second_level_delay",                VALUE_TYPE_INT,   true,   0, 100,1000, 500,  "ms"),
        new MapKey("popup_pad_delay",                   VALUE_TYPE_INT,   true,   0, 100,1000, 700,  "ms"),
        new MapKey("vibrate_on_key_press_duration",     VALUE_TYPE_INT,   true,   0,  10, 100,  20,  "ms"),
        new MapKey("vibrate_on_second_level_duration",  VALUE_TYPE_INT,   true,   0,  10, 100,  20,  "ms"),
        new MapKey("sound_on_key_press_volume",         VALUE_TYPE_INT,   true,   0,  10, 100,  50,  "%" ),
        new MapKey("increase_word_frequency",           VALUE_TYPE_INT,   true,   0,  50,10000,1000, "points" ),
        new MapKey("swipe_preview_range",               VALUE_TYPE_FLOAT, true,   0,   2,  10,   0,  "mm"),
        new MapKey("swipe_preview_word_height",         VALUE_TYPE_FLOAT, true,   0,   2,  10,   6,  "mm"),
        new MapKey("swipe_line_opacity",                VALUE_TYPE_INT,   false,  0,   0, 255, 255,  ""  ),
        new MapKey("swipe_line_glow_radius",            VALUE_TYPE_FLOAT, true,   0, 0.1,  2, 0.5,  "mm"),
        new MapKey("swipe_line_glow_opacity",           VALUE_TYPE_INT,   false,  0,   0, 255, 255,  ""  ),
        new MapKey("swipe_line_weight",                 VALUE_TYPE_FLOAT, true,   0, 0.4,  2, 0.7,  "mm"),
        new MapKey("swipe_prevent_delay",               VALUE_TYPE_INT,   true,   0, 100, 1000,200,  "ms"),
        new MapKey("hw_sequence_timeout",               VALUE_TYPE_INT,   true,   0, 200, 1500,1000, "ms"),
        new MapKey("hw_vibrate_after_sequence_finished_duration", VALUE_TYPE_INT,   true, 0, 10, 100, 30, "ms"),
        new MapKey("left_border_width",                 VALUE_TYPE_FLOAT, true,   0, 0.5,  5,   0,  "mm"),
        new MapKey("right_border_width",                VALUE_TYPE_FLOAT, true,   0, 0.5,  5,   0,  "mm"),
    };
    
    public ValuePickerDialogPreference(Context context, AttributeSet attrs) {
        super(context,attrs); 
        mContext = context;
        // The attribute is read as raw text; getAttributeValue returns null when it is absent, and
        // getValue then falls back to the table default because parsing fails.
        mDefault = attrs.getAttributeValue(androidns, "defaultValue");
    }
    
    @Override
    protected View onCreateDialogView() {
        View v = LayoutInflater.from(mContext).inflate(R.layout.value_picker_dialog, null);
        
        // Load the range, unit and defaults for this preference key
        initKey();
        
        mVal = getValue();
        
        mTurnOffBox = (CheckBox) v.findViewById(R.id.turn_off);
        if (!mTurnOff) {
            mTurnOffBox.setVisibility(View.GONE);
        } else {
            mTurnOffBox.setVisibility(View.VISIBLE);
            if (mVal == mTurnOffVal) {
                mTurnOffBox.setChecked(true);
            } else {
                mTurnOffBox.setChecked(false);
            }
        }
        
        mValue = (SeekBar) v.findViewById(R.id.value);
        // The bar always has 101 steps, so wide ranges move in coarse jumps, e.g. 100 to 1000
        // moves by 9; values between steps can only be typed.
        mValue.setMax(100);
        mValue.setProgress(getValueProgress(mVal));
        // Attached after setProgress so that setting the start position does not call
        // onProgressChanged, which would clear the turn-off box just set.
        mValue.setOnSeekBarChangeListener(this);
        
        mValueEdit = (EditText) v.findViewById(R.id.valueEdit);
        mValueEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                try {
                    // Edits are applied only while the field has focus, so setText calls made
                    // while it lacks focus, such as the one below, leave mVal alone.
                    if (mValueEdit.isFocused()) {
                        double val;
                        if (mType == VALUE_TYPE_INT) {
                            val = Integer.parseInt(s.toString());
                        } else {
                            val = Double.parseDouble(s.toString());
                        }
                        // Out-of-range input is clamped in mVal and on the bar, but the text stays
                        // as typed: 5 with a minimum of 20 stores 20 while the field still reads
                        // 5. Unparsable text, such as an empty field, throws into the catch and
                        // leaves mVal unchanged.
                        if (val < mMin) {
                            val = mMin;
                        } else if (val > mMax) {
                            val = mMax;
                        }
                        mVal = val;
                        // When the position changes, setProgress reports fromUser false, so
                        // onProgressChanged keeps the text but still clears the turn-off box.
                        mValue.setProgress(getValueProgress(val));
                    }
                } catch (Exception e) {
                }
            }
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
              
            }
            
            public void onTextChanged(CharSequence s, int start, int before, int count) {
              
            }
        });
        mValueEdit.setText(getValueString(mVal));
        
        mUnitText = (TextView) v.findViewById(R.id.unit);
        mUnitText.setText(mUnit);
        
        mDescText = (TextView) v.findViewById(R.id.desc);
        mDescText.setText(mDesc);
        
        return v;
    }
    
    private void initKey() {
        String key = getKey();
        for (int i = 0; i < mMapKeys.length; i++) {
            MapKey mapKey = mMapKeys[i];
            if (key.equals(mapKey.key)) {
                mType = mapKey.type;
                mTurnOff = mapKey.turnOff;
                mTurnOffVal = mapKey.turnOffVal;
                mMin = mapKey.min;
                mMax = mapKey.max;
                mDef = mapKey.def;
                mUnit = mapKey.unit;
                break;
            }
        }
        
        String def;
        // Example: an int entry with min 20, max 80 and default 45 gives the lines Min: 20, Max:
        // 80 and Default: 45; when turn-off is allowed and the default equals the turn-off value,
        // Default reads Off.
        if ((mTurnOff) && (mDef == mTurnOffVal)) {
            def = "Off";
        } else {
            def = getValueString(mDef);
        }
        
        mDesc = "Min: " + getValueString(mMin) + "\nMax: " + getValueString(mMax) + "\nDefault: " + def;
    }
    
    /**
     * Maps val linearly onto 0–100, truncating and clamping values outside the range; e.g. min 20,
     * max 80 and val 50 give (30 * 100) / 60 = 50.
     */
    private int getValueProgress(double val) {
        double l = mMax - mMin;
        val -= mMin;
        int p = (int)((val * 100) / l);
        if (p < 0) {
            p = 0;
        } else if (p > 100) {
            p = 100;
        }
        return p;
    }
    
    /**
     * Inverse of getValueProgress: with min 100 and max 1000, step 1 gives 109.
     */
    private double getProgressValue(int p) {
        double l = mMax - mMin;
        double val = (p * l) / 100 + mMin;
        if (val < mMin) {
            val = mMin;
        } else if (val > mMax) {
            val = mMax;
        }
        return val;
    }
    
    private String getValueString(double val) {
        // INT values are truncated toward zero; floats get two decimals in Locale.US, so the
        // decimal point is always '.', which Double.parseDouble reads back in getValue.
        return (mType == VALUE_TYPE_INT) ? Integer.toString((int)val) : String.format(Locale.US, "%.02f", val);
    }
    
    private String getProgressString(int p) {
        return getValueString(getProgressValue(p));
    }
    
    /**
     * Reads the persisted string, or the XML default when not persisting, and parses it by mType;
     * null, empty or wrongly typed text, such as "6.50" for an INT key, falls back to the table
     * default.
     */
    private double getValue() {
        String sval;
        if (shouldPersist()) {
            sval = getPersistedString(mDefault);
        } else {
            sval = mDefault;
        }
        double val;
        try {
            if (mType == VALUE_TYPE_INT) {
                val = Integer.parseInt(sval);
            } else {
                val = Double.parseDouble(sval);
            }
        } catch (Exception e) {
            val = mDef;
        }
        return val;
    }
    
    /**
     * When restore is true the stored value is loaded; otherwise mVal starts at the table default
     * rather than the defaultValue passed in. The text views are null until the dialog view
     * exists, hence the checks.
     */
    protected void onSetInitialValue(boolean restore, Object defaultValue) {  
        super.onSetInitialValue(restore, defaultValue);
        
        initKey();
        
        if (restore) {
            mVal = getValue();
        } else {
            mVal = mDef;
        }
        
        if (mUnitText != null) {
            mUnitText.setText(mUnit);
        }
        
        if (mDescText != null) {
            mDescText.setText(mDesc);
        }
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            double val;
            // A ticked turn-off box wins over the bar and the text, storing the turn-off value.
            if ((mTurnOff) && (mTurnOffBox.isChecked())) {
                val = mTurnOffVal;
            } else {
                val = mVal;
            }
            if (shouldPersist()) {
                // The value is stored as its formatted string, so INT values lose any fraction and
                // floats are rounded to two decimals; the listener below gets that same string.
                persistString(getValueString(val));
            }
            callChangeListener(new String(getValueString(val)));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user rewrite the text, and only when it differs, with the cursor then
        // placed at the end.
        if (fromUser) {
            mVal = getProgressValue(progress);
            String sp = getProgressString(progress);
            String sv = mValueEdit.getText().toString();
            if (!sv.equals(sp)) {
                mValueEdit.setText(sp);
                mValueEdit.setSelection(sp.length());
            }
        }
        // Any position change, including one caused by typing, unticks the turn-off box.
        if ((mTurnOff) && (mTurnOffBox.isChecked())) {
            mTurnOffBox.setChecked(false);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
