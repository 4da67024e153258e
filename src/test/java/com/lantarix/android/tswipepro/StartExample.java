package com.lantarix.android.tswipepro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as the README runs it: Robolectric launches the launcher activity Main (the host's part)
 * and this prints what shows; then the keyboard types into a text field and this prints the field's text.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() {
		Host.prepare();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TabView tabs = (TabView) main.findViewById(R.id.tab);
		for (int i = 0; i < tabs.getItemCount(); i++) {
			System.out.println("tab " + i + ": " + tabs.getItemTitle(i));
		}
		System.out.println("open page: " + main.getLocalActivityManager().getCurrentId());
		print((ViewGroup) main.findViewById(R.id.activity), "  ");

		// The keyboard TSwipe attached to a text field: a finger taps h-e-l-l-o, then swipes "world".
		EditText field = Host.field();
		KeyboardViewEx keyboard = Host.keyboardView(Host.keyboard(field));
		Host.type(keyboard, "h", "e", "l", "l", "o");
		Host.swipe(keyboard, "world", true);
		System.out.println("field: " + field.getText());
	}

	static void print(View v, String indent) {
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		String id = v.getId() != View.NO_ID ? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
