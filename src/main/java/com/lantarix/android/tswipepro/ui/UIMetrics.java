package com.lantarix.android.tswipepro.ui;

import android.util.DisplayMetrics;

/**
 * Users interface dealing with screen resolution and pixel-density issues.
 * 
 */
public class UIMetrics {
	@SuppressWarnings("unused")
	private static final String TAG = "com.lantarix.android.tswipepro.ui.UIMetrics";
	
	public static int ScreenDensityDpi = 0;
	public static int ScreenWidth = 0;
	public static int ScreenHeight = 0;
	public static float ScreenXDPI = 0, ScreenYDPI = 0;
	
	// commonly needed values
	public static int WidthPerHalfMM = 0;
	public static int WidthPer1MM = 0;
	public static int WidthPer2MM = 0;
	public static int WidthPer3MM = 0;
	public static int WidthPer4MM = 0;
	public static int WidthPer5MM = 0;
	public static int WidthPer6MM = 0;
	
	private static float WidthPerMM = 0;
	private static float HeightPerMM = 0;
	
	/**
	 * Call once per screen orientation before using ANY of the UI Metrics.
	 * @param displayMetrics use the Display metrics of the screen you want to get resolution information about
	 */
	public static void init(DisplayMetrics displayMetrics) {
		ScreenDensityDpi = displayMetrics.densityDpi;
		ScreenWidth = displayMetrics.widthPixels;
		ScreenHeight = displayMetrics.heightPixels;
		ScreenXDPI = displayMetrics.xdpi;
		ScreenYDPI = displayMetrics.ydpi;
		
		WidthPerMM = ScreenDensityDpi / 25.4f; // inches to mm conversion factor
		HeightPerMM = ScreenDensityDpi / 25.4f;
		
		// common values that are used in the UI
		WidthPerHalfMM = (int)getWidthPerMM(0.5f);
		WidthPer1MM = (int)getWidthPerMM(1.0f);
		WidthPer2MM = (int)getWidthPerMM(2.0f);
		WidthPer3MM = (int)getWidthPerMM(3.0f);
		WidthPer4MM = (int)getWidthPerMM(4.0f);
		WidthPer5MM = (int)getWidthPerMM(5.0f);
		WidthPer6MM = (int)getWidthPerMM(6.0f);
	}
	
	public static float getWidthPerMM(float value) {
		return WidthPerMM * value;
	}
	
	public static float getHeightPerMM(float value) {
		return HeightPerMM * value;
	}
}
