package com.lantarix.android.tswipepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lantarix.android.tswipepro.prefs.AppearanceFontPrefs;
import com.lantarix.android.tswipepro.prefs.AppearanceLayoutsLandscapePrefs;
import com.lantarix.android.tswipepro.prefs.AppearanceLayoutsPortraitPrefs;
import com.lantarix.android.tswipepro.prefs.AppearanceThemeColorPrefs;
import com.lantarix.android.tswipepro.prefs.ApplicationsPrefs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Each picker started from the row of its settings screen: it lists its items, and the item chosen comes back to the
 * settings screen as Android delivers an activity's result; the keyboard started afterwards uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
	@Test
	public void layoutChosenForTheEnglishRowIsTheLayoutTheKeyboardShows() throws Exception {
		// A layout of the user's own in the external layouts folder, beside the app's own.
		String layout = new String(bytes("layouts/en_standard3_qwerty.xml"), "UTF-8").replace("Standard QWERTY", "My QWERTY");
		Files.write(sdcard("layouts/my_qwerty.xml").toPath(), layout.getBytes("UTF-8"));
		AppearanceLayoutsPortraitPrefs prefs = Robolectric.buildActivity(AppearanceLayoutsPortraitPrefs.class).setup().get();
		click(prefs.getListView(), "portrait_en_layout");
		LayoutList picker = picker(prefs, LayoutList.class);
		ListView list = (ListView) picker.findViewById(R.id.layout_list);
		List<String> names = texts(list, R.id.layout_name);
		assertEquals(14, names.size());
		int mine = names.indexOf("[EN] My QWERTY");
		ImageView preview = (ImageView) picker.findViewById(R.id.layout_image);
		assertNull(preview.getDrawable());

		// The first tap on a row shows its preview, the second returns it.
		click(list, mine);
		Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		assertEquals(preview.getWidth(), shown.getWidth());
		assertFalse(picker.isFinishing());
		click(list, mine);
		deliver(prefs, picker);
		assertEquals("my_qwerty.xml", Host.prefs().getString("portrait_en_layout", null));
		assertEquals("my_qwerty.xml", prefs.findPreference("portrait_en_layout").getSummary());

		KeyboardViewEx kv = Host.keyboardView(Host.keyboard(Host.field()));
		assertEquals("my_qwerty.xml", kv.getCurrentLayout().getFileName());
	}

	@Test
	public void layoutListShowsTheRowsLanguageAndEnglishAndMarksTheCurrentLayoutGivenByNumber() throws Exception {
		// Older settings kept a layout as its number; for Spanish the numbers are English ones (11: two hands).
		Host.prefs().edit().putString("landscape_es_layout", "11").commit();
		AppearanceLayoutsLandscapePrefs prefs = Robolectric.buildActivity(AppearanceLayoutsLandscapePrefs.class).setup().get();
		click(prefs.getListView(), "landscape_es_layout");
		LayoutList picker = picker(prefs, LayoutList.class);
		List<String> names = texts((ListView) picker.findViewById(R.id.layout_list), R.id.layout_name);
		assertTrue(names.contains("[ES] Computer QWERTY Spanish (voice key)"));
		assertEquals(14, names.size());
		for (String name : names) assertTrue(name, name.startsWith("[ES] ") || name.startsWith("[EN] "));
		assertNotNull(((ImageView) picker.findViewById(R.id.layout_image)).getDrawable());

		// OK returns the layout marked.
		picker.findViewById(R.id.layout_ok).performClick();
		deliver(prefs, picker);
		assertEquals("en_two_hands_qwerty.xml", Host.prefs().getString("landscape_es_layout", null));

		// A Thai row lists Thai layouts only; Cancel changes nothing.
		click(prefs.getListView(), "landscape_th_layout");
		picker = picker(prefs, LayoutList.class);
		for (String name : texts((ListView) picker.findViewById(R.id.layout_list), R.id.layout_name)) assertTrue(name, name.startsWith("[TH] "));
		picker.findViewById(R.id.layout_cancel).performClick();
		deliver(prefs, picker);
		assertFalse(Host.prefs().contains("landscape_th_layout"));
	}

	@Test
	public void fontChosenInTheListIsTheFontTheKeyboardDrawsWith() throws Exception {
		Files.write(sdcard("fonts/Mine.ttf").toPath(), bytes("fonts/TH Sarabun.ttf"));
		AppearanceFontPrefs prefs = Robolectric.buildActivity(AppearanceFontPrefs.class).setup().get();
		click(prefs.getListView(), prefs.getString(R.string.font_title));
		FontList picker = picker(prefs, FontList.class);
		ListView list = (ListView) picker.findViewById(R.id.font_list);

		// Each font's name drawn in that font: the system font, the app's fonts, then the fonts folder's.
		List<String> fonts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View font = list.getAdapter().getView(i, null, list).findViewById(R.id.font_view);
			font.layout(0, 0, 400, 60);
			Canvas c = Host.draw(font);
			fonts.add(shadowOf(c).getDrawnTextEvent(0).text + " " + family(shadowOf(c).getDrawnTextEvent(0).paint.getTypeface()));
		}
		assertEquals("System null", fonts.get(0));
		assertEquals("TH Sarabun.ttf fonts/TH Sarabun.ttf", fonts.get(1));
		assertEquals("Mine.ttf Mine.ttf", fonts.get(2));
		assertEquals(3, fonts.size());
		assertEquals(View.GONE, picker.findViewById(R.id.font_progress).getVisibility());

		click(list, 2);
		deliver(prefs, picker);
		assertEquals("Mine.ttf", Host.prefs().getString("font", null));
		KeyboardViewEx kv = Host.keyboardView(Host.keyboard(Host.field()));
		assertEquals("Mine.ttf", family(labels(kv).getTypeface()));
	}

	@Test
	public void themeListShowsBuiltInInstalledAndZipSkinsAndTheChosenSkinDrawsTheKeyboard() throws Exception {
		ComponentName skin = install("org.example.skins.ocean", "Ocean", "com.betterandroid.betterkeyboard.skins");
		ComponentName go = install("com.jb.gokeyboard.theme.mint", "Mint", Intent.ACTION_VIEW);
		File sunset = sdcard("themes/Sunset.zip");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(sunset));
		entry(zip, "skin.xml", ("<skin><background><color-top>#FF402010</color-top><color-bottom>#FF100000</color-bottom></background>"
				+ "<key-background><normal>key.png</normal><pressed>key_down.png</pressed></key-background>"
				+ "<mod-key-background><normal>mod.png</normal><pressed>mod_down.png</pressed><pressed-on>mod_on.png</pressed-on></mod-key-background>"
				+ "<colors><label>#FFFFE080</label><alt-label>#FFC08040</alt-label><mod-label>#FFFFFFFF</mod-label></colors></skin>").getBytes("UTF-8"));
		for (String name : new String[] { "key", "key_down", "mod", "mod_down", "mod_on" }) entry(zip, "drawable/" + name + ".png", png(0xFF804020));
		zip.close();

		AppearanceThemeColorPrefs prefs = Robolectric.buildActivity(AppearanceThemeColorPrefs.class).setup().get();
		click(prefs.getListView(), prefs.getString(R.string.theme_title));
		ThemeList picker = picker(prefs, ThemeList.class);
		ListView list = (ListView) picker.findViewById(R.id.theme_list);
		List<String> names = texts(list, R.id.theme_name);
		List<String> packages = texts(list, R.id.theme_package_name);
		// The built-in themes, the skin packages (by the skins action, then by the theme package prefixes), the zip skins.
		assertEquals(18, names.size());
		assertEquals("Blank", names.get(0));
		assertEquals("darkplate", packages.get(14));
		assertEquals("Ocean " + skin.getPackageName(), names.get(15) + " " + packages.get(15));
		assertEquals(go.getPackageName(), packages.get(16));
		assertEquals("Sunset " + sunset.getPath(), names.get(17) + " " + packages.get(17));

		click(list, 17);
		deliver(prefs, picker);
		assertEquals(sunset.getPath(), Host.prefs().getString("theme", null));

		androidSaxParser();
		Host.keyboard(Host.field());
		assertEquals(sunset.getPath(), TSwipe.Theme.Name);
		// The keys are drawn on the skin's images, their labels in its label colour.
		assertEquals(20, TSwipe.Theme.KeyBgNormal.getIntrinsicWidth());
		assertEquals(0xFFFFE080, TSwipe.Theme.BaseCharColor1);

		// A built-in theme: the blue one's locked modifier key has an image of its own.
		Host.prefs().edit().putString("theme", "blue").commit();
		Host.keyboard(Host.field());
		assertEquals(R.drawable.blue_key_bg_dark_fix_down, shadowOf(TSwipe.Theme.KeyBgDarkFixDown).getCreatedFromResId());
	}

	@Test
	public void setThemeColorsCopiesTheThemeAndTheBackgroundImageChosenIsTheKeyboards() throws Exception {
		Host.keyboard(Host.field());
		AppearanceThemeColorPrefs prefs = Robolectric.buildActivity(AppearanceThemeColorPrefs.class).setup().get();
		ListView colours = open(prefs, "appearance_theme_color_custom_color_portrait_group");
		click(colours, "portrait_set_theme_colors");
		assertEquals(prefs.getString(R.string.set_theme_colors_completed), ShadowToast.getTextOfLatestToast());
		assertEquals(TSwipe.Theme.BgColor1, Host.prefs().getInt("portrait_bg_color1", 0));
		assertEquals(TSwipe.Theme.BaseCharColor1, Host.prefs().getInt("portrait_base_char_color1", 0));
		// The keyboard takes the custom colours only once registered (the licence check stays in force).
		click(colours, "portrait_custom_color");
		assertTrue(Host.prefs().getBoolean("portrait_custom_color", false));
		Host.keyboard(Host.field());
		assertFalse(TSwipe.Options.CustomColor);

		// The image row opens the chooser for images; the image picked becomes the keyboard's background.
		File image = sdcard("wallpaper.png");
		Files.write(image.toPath(), png(0xFF2040A0));
		ListView background = open(prefs, "appearance_theme_color_background_portrait_group");
		click(background, "portrait_background");
		click(background, "portrait_background_image");
		Intent chooser = shadowOf(prefs).getNextStartedActivityForResult().intent;
		Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", get.getAction() + " " + get.getType());
		shadowOf(prefs).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		assertEquals(image.getPath(), Host.prefs().getString("portrait_background_image", null));

		KeyboardViewEx kv = Host.keyboardView(Host.keyboard(Host.field()));
		Drawable shown = ReflectionHelpers.getField(kv, "m_BackgroundImage");
		assertEquals(20, shown.getIntrinsicWidth());

		// A tap on the row when it holds an image clears it.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		click(background, "portrait_background_image");
		assertEquals("", Host.prefs().getString("portrait_background_image", null));
		assertNull(shadowOf(prefs).getNextStartedActivity());
	}

	@Test
	public void applicationChosenForTheCalculatorOpensFromItsKey() throws Exception {
		ComponentName calc = install("org.example.calc", "Abacus", Intent.ACTION_MAIN);
		ApplicationsPrefs prefs = Robolectric.buildActivity(ApplicationsPrefs.class).setup().get();
		click(prefs.getListView(), "app_calculator");
		AppList picker = picker(prefs, AppList.class);
		ListView list = (ListView) picker.findViewById(R.id.app_list);
		List<String> names = texts(list, R.id.app_name);
		assertEquals(2, names.size());
		assertEquals("Abacus", names.get(0));
		assertEquals(calc.getPackageName(), texts(list, R.id.app_package_name).get(0));

		click(list, 0);
		deliver(prefs, picker);
		assertEquals(calc.flattenToString(), Host.prefs().getString("app_calculator", null));

		// The navigator layout's Calc key opens it.
		TSwipe ime = Host.keyboard(Host.field());
		KeyboardViewEx kv = Host.keyboardView(ime);
		touch(kv, -102, 400);
		touch(kv, 210, 50);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(calc, started.getComponent());
		assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
	}

	@After
	public void platformSaxParser() {
		System.clearProperty("javax.xml.parsers.SAXParserFactory");
	}

	// ----- the host's part and helpers

	static File sdcard(String path) {
		File f = new File(Environment.getExternalStorageDirectory(), "lantarix/" + path);
		f.getParentFile().mkdirs();
		return f;
	}

	static byte[] bytes(String asset) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
			return in.readAllBytes();
		}
	}

	/** A 20x20 image of one colour, as a PNG file holds it. */
	static byte[] png(int argb) throws Exception {
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 20; x++) for (int y = 0; y < 20; y++) image.setRGB(x, y, argb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static void entry(ZipOutputStream zip, String name, byte[] data) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	/** Another app installed on the device, whose activity answers the action (a launcher activity for ACTION_MAIN). */
	static ComponentName install(String pkg, String label, String action) {
		ComponentName c = new ComponentName(pkg, pkg + ".Main");
		ActivityInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
		info.nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(action);
		if (action.equals(Intent.ACTION_MAIN)) filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, filter);
		return c;
	}

	/**
	 * Android's SAX parser (its ExpatReader) reports the local names of elements by default; the JVM's parser does so
	 * only when asked to be namespace aware. The host's part: SAXParserFactory.newInstance() gives one that does.
	 */
	static void androidSaxParser() {
		System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
	}

	public static class AndroidSaxParserFactory extends SAXParserFactory {
		private final SAXParserFactory m_Factory = SAXParserFactory.newDefaultInstance();

		public AndroidSaxParserFactory() {
			m_Factory.setNamespaceAware(true);
		}

		@Override
		public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
			return m_Factory.newSAXParser();
		}

		@Override
		public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			m_Factory.setFeature(name, value);
		}

		@Override
		public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			return m_Factory.getFeature(name);
		}
	}

	/** The picker that the settings screen started, as Android starts it, once its list is complete. */
	static <T extends Activity> T picker(Activity prefs, Class<T> c) throws InterruptedException {
		final T picker = Robolectric.buildActivity(c, shadowOf(prefs).peekNextStartedActivityForResult().intent).setup().get();
		Host.until(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// The font list shows no dialog while loading.
				if (picker instanceof FontList) return ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(picker, "m_ListFontTask").getStatus() == AsyncTask.Status.FINISHED;
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return picker;
	}

	/** The picker's result, delivered to the settings screen that asked for it. */
	static void deliver(Activity prefs, Activity picker) {
		assertTrue(picker.isFinishing());
		shadowOf(prefs).receiveResult(shadowOf(prefs).getNextStartedActivityForResult().intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** A tap on the row of the setting with that key or title. */
	static void click(ListView list, String name) {
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			Preference p = (Preference) ad.getItem(i);
			if (name.equals(p.getKey()) || name.equals(String.valueOf(p.getTitle()))) {
				click(list, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	static void click(ListView list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		ShadowLooper.idleMainLooper();
	}

	/** The rows of the screen opened from the row with that key. */
	static ListView open(PreferenceActivity prefs, String key) {
		click(prefs.getListView(), key);
		return (ListView) ((PreferenceScreen) prefs.findPreference(key)).getDialog().findViewById(android.R.id.list);
	}

	/** The text each row shows in that view. */
	static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
		}
		return texts;
	}

	/** The paint the keyboard draws its key labels with (on a canvas of its own). */
	static android.graphics.Paint labels(KeyboardViewEx kv) {
		Host.draw(kv);
		return shadowOf(ReflectionHelpers.<Canvas>getField(kv, "m_CanvasBuffer")).getDrawnTextEvent(0).paint;
	}

	/** The file a typeface was made from (Robolectric keeps it as the family name). */
	static String family(android.graphics.Typeface t) {
		return t == null ? null : shadowOf(t).getFontDescription().getFamilyName();
	}

	/** A finger on the first key with that command code for ms, then lifted. */
	static void touch(KeyboardViewEx kv, int code, long ms) {
		KeyboardLayout.SectionKey k = Host.key(kv, code);
		int x = k.m_x + k.m_nWidth / 2, y = k.m_y + k.m_nHeight / 2;
		long t = SystemClock.uptimeMillis();
		kv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		Host.idle(ms);
		kv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		Host.idle(500);
	}
}
