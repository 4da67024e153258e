/*
 * Static helpers shared across the app: they sort the device model string into a numeric brand
 * code, convert language codes to and from two-letter names and short display labels, parse string
 * settings with fallbacks, measure time distances, and change child views of a layout by id. A
 * ListView helper also sizes a list to the height of all its rows.
 */
package com.lantarix.android.tswipepro;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class Global {
	public static int getDeviceBrand() {
		int deviceBrand = 0;
		// The value read is the model name, not the manufacturer, so brands are inferred from
		// model prefixes.
		String manufacturer = android.os.Build.MODEL;
		
		manufacturer = manufacturer.toUpperCase();
		
		// Tests run in order and the first match wins; indexOf(...) == 0 is a starts-with test,
		// e.g. "GT-I9000" gives 1. A model matching no branch keeps 0.
		if (manufacturer.indexOf("GT-") == 0 || manufacturer.indexOf("SC-") == 0 || manufacturer.indexOf("SCH-") == 0 || manufacturer.indexOf("SGH-") == 0 || manufacturer.indexOf("SPH-") == 0 || manufacturer.indexOf("SAMSUNG") == 0 || manufacturer.indexOf("NEXUS S") == 0) {
			deviceBrand = 1; // SAMSUNG
		} else if (manufacturer.indexOf("HTC") == 0 || manufacturer.indexOf("ADR") == 0 || manufacturer.indexOf("HD2") == 0 || manufacturer.indexOf("DESIRE") == 0 || manufacturer.indexOf("HERO") == 0 || manufacturer.indexOf("LEGEND") == 0 || manufacturer.indexOf("NEXUS ONE") == 0 || manufacturer.indexOf("PB") == 0 || manufacturer.indexOf("PC") == 0 || manufacturer.indexOf("PG") == 0 || manufacturer.compareTo("ERIS") == 0) {
			deviceBrand = 2; // HTC
		} else if (manufacturer.indexOf("DROID") == 0 || manufacturer.indexOf("MB") == 0 || manufacturer.indexOf("MOTOROLA") == 0 || manufacturer.indexOf("MILESTONE") == 0 || manufacturer.indexOf("XOOM") == 0 || manufacturer.indexOf("DEVOUR") == 0) {
			deviceBrand = 3; // MOTOROLA
		} else if (manufacturer.indexOf("TRANSFORMER") == 0 || manufacturer.indexOf("GARMIN") == 0) {
			deviceBrand = 4; // Tab or Garmin
		} else if (manufacturer.indexOf("LG-") == 0 || manufacturer.indexOf("OPTIMUS") == 0) {
			deviceBrand = 5; // LG
		} else if (manufacturer.indexOf("LIQUID") == 0 || manufacturer.compareTo("A500") == 0 || manufacturer.compareTo("A501") == 0) {
			deviceBrand = 6; // ACER
		} else if (manufacturer.indexOf("DELL") == 0) {
			deviceBrand = 7; // DELL
		} else if (manufacturer.indexOf("X10") == 0 || manufacturer.indexOf("R800") == 0) {
			deviceBrand = 8; // SONY
		}
		
		return deviceBrand;
	}

	/**
	 * Matching ignores case, so "en" and "EN" both give 1; any other name gives 0, which
	 * getLanguageShortName maps back to "".
	 */
	public static int getLanguageCode(String languageShortName) {
		if (languageShortName.equalsIgnoreCase("EN")) {
			return 1;
		} else if (languageShortName.equalsIgnoreCase("TH")) {
			return 2;
		} else if (languageShortName.equalsIgnoreCase("JA")) {
			return 3;
		} else if (languageShortName.equalsIgnoreCase("ES")) {
			return 4;
		} else if (languageShortName.equalsIgnoreCase("PL")) {
			return 5;
		} else if (languageShortName.equalsIgnoreCase("ZH")) {
			return 6;
		} else {
			return 0;
		}
	}
	
	public static String getLanguageShortName(int languageCode) {
		switch (languageCode) {
			case 1:
				return "en";
			case 2:
				return "th";
			case 3:
				return "ja";
			case 4:
				return "es";
			case 5:
				return "pl";
			case 6:
				return "zh";
			default:
				return "";
		}
	}
	
	/**
	 * Each known code yields a two-character label, and several codes share the same Latin label.
	 */
	public static String getLanguageSymbol(int languageCode) {
		switch (languageCode) {
			case 1:
				return "AB";
			case 2:
				return "\u0E01\u0E02";
			case 3:
				return "\u3042\u30A2";
			case 4:
				return "AB";
			case 5:
				return "AB";
			case 6:
				return "\u4E2D\u6587";
			default:
				return "";
		}
	}
	
	/**
	 * Case is ignored, so "TRUE" gives true; any other text such as "yes" returns defaultValue.
	 */
	public static boolean getBooleanValue(String value, boolean defaultValue) {
		if (value.compareToIgnoreCase("true") == 0) {
			return true;
		} else if (value.compareToIgnoreCase("false") == 0) {
			return false;
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * Integer.parseInt also throws NumberFormatException for null, so "4x" and null both give
	 * defaultValue.
	 */
	public static int getIntValue(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	
	/**
	 * Returns the absolute distance from now, so past and future times both work: with now at
	 * 1000, a value of 400 gives 600 and 1500 gives 500.
	 */
	public static long millisecondsFrom(long value) {
		long milliseconds = System.currentTimeMillis();
		
		if (milliseconds > value)
			milliseconds = (milliseconds - value);
		else
			milliseconds = (value - milliseconds);
		
		return milliseconds;
	}

	public static void setGone(View parentView, int id) {
        // findViewById must find the id here; the result is used without a null check.
        parentView.findViewById(id).setVisibility(View.GONE);
    }

    public static void setVisible(View parentView, int id) {
        parentView.findViewById(id).setVisibility(View.VISIBLE);
    }

    public static void setInvisible(View parentView, int id) {
        parentView.findViewById(id).setVisibility(View.INVISIBLE);
    }

    public static void setColor(View parentView, int id, int color) {
        // A missing view or one of the wrong type is silently skipped, since instanceof is false
        // for null.
        View view = parentView.findViewById(id);
        
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
    }

    public static void setText(View parentView, int id, String text) {
        View view = parentView.findViewById(id);
        
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    public static void setDrawable(View parentView, int id, Drawable drawable) {
        View view = parentView.findViewById(id);
        
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        }
    }

    /**
     * Gives the list a fixed height equal to all its rows, so every row shows without scrolling.
     */
    public static void setListViewMaxHeight(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter(); 
        
        if (listAdapter == null) {
            return;
        }
        
        int totalHeight = 0;
        
        for (int i = 0, max = listAdapter.getCount(); i < max; i++) {
            // Passing null as the convert view makes the adapter build a fresh row for each
            // position.
            View listItem = listAdapter.getView(i, null, listView);
            
            // measure(0, 0) passes unspecified specs, so each row reports its natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        
        // Adds one divider between each pair of rows plus both paddings: 3 rows of 40 px, dividers
        // of 2 and padding 5 + 5 give 120 + 4 + 10 = 134.
        totalHeight += (listView.getDividerHeight() * (listAdapter.getCount() - 1)) + listView.getPaddingTop() + listView.getPaddingBottom();
        params.height = totalHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
