/*
 * Starts the launcher Main, checks its four tab titles and the Step 1 page, then taps the second
 * tab item's middle and expects Step 2 to become current.
 */
package com.lantarix.android.tswipepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Test
	public void launcherShowsItsTabsAndStep1ThenStep2OnItsTab() {
		Host.prepare();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TabView tabs = (TabView) main.findViewById(R.id.tab);
		assertEquals(4, tabs.getItemCount());
		assertEquals("Step 1 Step 2 Wizard Buy license",
				tabs.getItemTitle(0) + " " + tabs.getItemTitle(1) + " " + tabs.getItemTitle(2) + " " + tabs.getItemTitle(3));
		assertNotNull(Host.page(main).findViewById(R.id.main_step1_enable));

		// A tap on the second tab, where the strip drew it.
		Host.draw(tabs);
		// An item is 12 mm wide: densityDpi / 25.4, cut to an int, is pixels per millimetre; at
		// 160 dpi that is 6, so 72 px, and x = 108 hits the second item's middle.
		int itemWidth = (int) (main.getResources().getDisplayMetrics().densityDpi / 25.4f) * 12;
		Host.tap(tabs, itemWidth * 3 / 2, tabs.getHeight() / 2);
		assertEquals("Step 2", main.getLocalActivityManager().getCurrentId());
		assertNotNull(Host.page(main).findViewById(R.id.main_step2_select_input_method));
	}
}
