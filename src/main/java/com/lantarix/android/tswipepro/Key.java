package com.lantarix.android.tswipepro;

import android.view.KeyEvent;

/**
 * Hardware key codes. A modifier's generic code (-112 alt, -111 shift, -114 ctrl, -115 cmd) stands
 * for either of its left and right keys, the same groups HardwareKeyboardAddon tracks.
 */
public class Key
{
	private static int getGenericCode(int keyCode)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_ALT_LEFT: case KeyEvent.KEYCODE_ALT_RIGHT:		return -112;	// alt
		case KeyEvent.KEYCODE_SHIFT_LEFT: case KeyEvent.KEYCODE_SHIFT_RIGHT:		return -111;	// shift
		case KeyEvent.KEYCODE_CTRL_LEFT: case KeyEvent.KEYCODE_CTRL_RIGHT:		return -114;	// ctrl
		case -116: case -117:	return -115;	// cmd
		}
		return keyCode;
	}

	/**
	 * True when both codes are the same, or when one is a generic modifier code and the other is
	 * its left or right key; e.g. -111 (SHIFT) matches 59 (SHIFT_LEFT), but 59 does not match 60.
	 */
	public static boolean compareKeyCode(int keyCode1, int keyCode2)
	{
		return keyCode1 == keyCode2 || getGenericCode(keyCode1) == keyCode2 || getGenericCode(keyCode2) == keyCode1;
	}
}
