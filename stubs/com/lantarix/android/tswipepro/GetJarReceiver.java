package com.lantarix.android.tswipepro;

/**
 * Stand-in for the app's receiver of GetJar SDK events, which can't be had here; MainNews only
 * names it as a field type.
 */
public class GetJarReceiver {
}
