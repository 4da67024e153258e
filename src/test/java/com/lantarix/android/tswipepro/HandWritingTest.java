/*
 * Draws one stroke on the keyboard view's handwriting panel and checks that the stroke is recorded
 * without touching the field, then that delete first removes the stroke and only on a second tap
 * removes a character. The panel's paper and delete areas are read from the view's private
 * rectangles after a draw. stroke sends a down, moves and an up, then idles the main looper.
 */
package com.lantarix.android.tswipepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HandWritingTest {
	@Test
	public void strokesReachTheRecognizerAndNothingRecognisedLeavesTheField() {
		EditText field = Host.field();
		field.setText("ok");
		// With the cursor at the end, the later character delete removes the trailing 'k'.
		field.setSelection(2);
		TSwipe ime = VoiceTest.keyboard(field);
		KeyboardViewEx kv = Host.keyboardView(ime);
		// The panel offers handwriting only with the licence's th_handwriting_recognition: the test begins behind it.
		kv.enableHandWriting(true);
		// The view places the paper and delete rectangles as it draws, so they are read only after
		// this draw.
		Host.draw(kv);
		Rect paper = ReflectionHelpers.getField(kv, "m_HandWritingPaperRect");
		int y = paper.centerY();
		stroke(kv, paper.left + 20, y, paper.left + 60, y + 10, paper.left + 100, y - 10);
		HandWriting hw = ReflectionHelpers.getField(kv, "m_HandWriting");
		assertEquals(1, hw.getStrokeCount());
		List<HandWriting.Stroke> strokes = ReflectionHelpers.getField(hw, "mStrokeList");
		// The six values give a down, two moves and an up, which is four events. More than three
		// points means the moves were recorded, not only the ends.
		assertTrue(strokes.get(0).pointList.size() > 3);
		assertTrue(strokes.get(0).used);
		assertEquals("ok", field.getText().toString());

		// Delete takes the stroke back (still nothing recognised); with no stroke left it deletes a character.
		Rect delete = ReflectionHelpers.getField(kv, "m_HandWritingDeleteRect");
		Host.tap(kv, delete.centerX(), delete.centerY());
		assertEquals(0, hw.getStrokeCount());
		assertEquals("ok", field.getText().toString());
		Host.tap(kv, delete.centerX(), delete.centerY());
		// The character delete reaches the field only once the looper runs the work the tap
		// posted.
		ShadowLooper.idleMainLooper();
		assertEquals("o", field.getText().toString());
	}

	/** A finger draws through the points (x, y pairs) on the view. */
	static void stroke(KeyboardViewEx kv, int... p) {
		long t = SystemClock.uptimeMillis();
		kv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		// Each x, y pair after the first is a move, timed at 10 ms per array index. With six
		// values the moves fall at t+20 and t+40 and the up at t+60. p needs an even count of at
		// least two values.
		for (int i = 2; i < p.length; i += 2) {
			kv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, p[i], p[i + 1], 0));
		}
		kv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * p.length, MotionEvent.ACTION_UP, p[p.length - 2], p[p.length - 1], 0));
		ShadowLooper.idleMainLooper();
	}
}
