/*
 * Holds the keyboard's look as public fields: key background resource ids and the drawables loaded
 * from them, label and shadow colors, background colors and text paddings. These fields are filled
 * from one of the built-in named themes or from an external theme. setTheme(String) stores the
 * name and forces a full reset through setTheme(boolean), which restores defaults, picks a
 * built-in branch by exact name, and otherwise calls loadExternalTheme. A name starting with '/'
 * is read as a zip file: its skin.xml is parsed, its drawable folders are searched per screen
 * density, and raw .9.png images become nine-patch drawables through makeNinePatchChunk. Any other
 * name is read as an installed package whose resources are looked up by fixed names. Built-in
 * themes only set ids and colors, and loadDrawable then turns the ids into drawables, while a
 * successful external load fills the drawables itself and skips that step.
 */
package com.lantarix.android.tswipepro;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;
import android.util.TypedValue;
import com.lantarix.android.tswipepro.ui.UIMetrics;

import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Theme {

	/**
	 * Supplies the app's own resources and creates package contexts for external themes; setTheme
	 * dereferences it without a check, so setContext must come first.
	 */
	private Context mContext;
	/**
	 * Static, so every Theme instance parses skin.xml into this one handler and then reads its
	 * fields.
	 */
	private static ThemeXmlHandler mThemeXml = new ThemeXmlHandler();
	/**
	 * Set only when an external theme failed and the iphone ids and colors were used instead;
	 * while true, setTheme(true) runs the full load again, and setTheme(String) clears it.
	 */
	private boolean mDoReloadTheme = false;

	/**
	 * Selects the branch in setTheme: a built-in name, a zip path starting with '/', or a package
	 * name.
	 */
	public String name = "iphone";
	public int keyPreviewBg = 0;
	public int keyboardBg = 0;
	/**
	 * Resource ids that loadDrawable turns into the matching d* drawables; built-in themes assign
	 * them, while external themes leave them as the previous theme set them.
	 */
	public int keyBgTSwipe = R.drawable.iphone_key_bg_tswipe;
	public int keyBgNormal = R.drawable.iphone_key_bg_normal;
	public int keyBgNormalDown = R.drawable.iphone_key_bg_normal_down;
	public int keyBgSpace = R.drawable.iphone_key_bg_normal;
	public int keyBgDark = R.drawable.iphone_key_bg_dark;
	public int keyBgDarkDown = R.drawable.iphone_key_bg_dark_down;
	public int keyBgDarkFixDown = R.drawable.iphone_key_bg_dark_fix_down;
	public int keyBgDarker = R.drawable.iphone_key_bg_darker;
	public int keyBgDigit = R.drawable.iphone_key_bg_digit;
	public int keyBgAction = R.drawable.iphone_key_bg_action;
	public int keyBgActionDown = R.drawable.iphone_key_bg_action_down;
	/**
	 * True only for the blank built-in theme; each full load clears it first.
	 */
	public boolean blank = false;
	public GradientDrawable.Orientation bgOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
	/**
	 * bgColor1 and bgColor2 form a top and bottom pair (the zip loader fills them from
	 * background_color_top and background_color_bottom); every full load ends by copying bgColor2
	 * into bgColor.
	 */
	public int bgColor = Color.rgb(200, 200, 200);
	public int bgColor1 = Color.rgb(200, 200, 200);
	public int bgColor2 = Color.rgb(200, 200, 200);
	public int langTextColor1 = Color.rgb(140, 220, 255);
	public int langTextColor2 = Color.BLACK;
	public boolean langShadow = true;
	public int langShadowColor = Color.rgb(0, 190, 255);
	public int altCharColor = Color.rgb(150, 150, 150);
	public boolean altCharShadow = false;
	public int altCharShadowColor = 0;
	/**
	 * External loaders derive baseCharColor2 from baseCharColor1 with CalBackColor and set
	 * baseCharDraw12 true only when that partner is white, that is, when the label is dark;
	 * built-in themes set all three directly.
	 */
	public int baseCharColor1 = Color.rgb(0, 0, 0);
	public int baseCharColor2 = Color.rgb(255, 255, 255);
	public boolean baseCharDraw12 = true;
	public boolean baseCharShadow = false;
	public int baseCharShadowColor = 0;
	/**
	 * The special* fields are a second set of the same label settings; the zip loader fills them
	 * from the colors_mod_* and alt values, and the package loader copies the base ones.
	 */
	public int specialAltCharColor = Color.rgb(100, 100, 100);
	public boolean specialAltCharShadow = false;
	public int specialAltCharShadowColor = 0;
	public int specialBaseCharColor1 = Color.WHITE;
	public int specialBaseCharColor2 = 0;
	public boolean specialBaseCharDraw12 = false;
	public boolean specialBaseCharShadow = false;
	public int specialBaseCharShadowColor = 0;
	/**
	 * Full loads start these from setTheme's defaults, some built-in themes override single
	 * values, and external loaders derive them from the normal key drawable's own padding.
	 */
	public int paddingLeft;
	public int paddingRight;
	public int enPaddingTop;
	public int enPaddingBottom;
	public int thPaddingTop;
	public int thPaddingBottom;
	/**
	 * Drawables in use; built-in themes fill them through loadDrawable, external themes load them
	 * directly, and each full load nulls the key and background ones before choosing a theme.
	 */
	public Drawable dKeyPreviewBg;
	public Drawable dKeyboardBg;
	public Drawable dKeyBgTSwipe;
	public Drawable dKeyBgNormal;
	public Drawable dKeyBgNormalDown;
	public Drawable dKeyBgSpace;
	public Drawable dKeyBgDark;
	public Drawable dKeyBgDarkDown;
	public Drawable dKeyBgDarkFixDown;
	public Drawable dKeyBgDarker;
	public Drawable dKeyBgDigit;
	public Drawable dKeyBgAction;
	public Drawable dKeyBgActionDown;
	public Drawable dKeySymSpace;
	public Drawable dKeySymShift;
	public Drawable dKeySymShiftLocked;
	public Drawable dKeySymDelete;
	public Drawable dKeySymReturn;
	public Drawable dKeySymSearch;
	public Drawable dKeySymMic;
	/**
	 * Window control icons, reloaded from the app's own resources on every full load whatever the
	 * theme.
	 */
	public Drawable dWindowOpacity;
	public Drawable dWindowMoveHV;
	public Drawable dWindowMoveH;
	public Drawable dWindowMoveV;

	public void setContext(Context c) {
		mContext = c;
	}

	private Drawable loadExternalDrawable(Resources r, String resName, String pkgName) {
		Drawable d = null;
		// getIdentifier gives 0 when the package has no drawable of that name, so a missing
		// resource yields null and the callers apply fallbacks or fail the load.
		int res = r.getIdentifier(resName, "drawable", pkgName);
		if (res != 0) {
			d = r.getDrawable(res);
		}
		return d;
	}

	private int loadExternalColor(Resources r, String resName, String pkgName) {
		// Black is returned when the package has no color of that name.
		int i = Color.BLACK;
		int res = r.getIdentifier(resName, "color", pkgName);
		if (res != 0) {
			TypedValue value = new TypedValue();
			// resolveRefs is false, so value.data is used as stored; for a plain color entry that
			// is its ARGB int.
			r.getValue(res, value, false);
			i = value.data;
		}
		return i;
	}

	/**
	 * Exact, case-sensitive linear search, used to ask whether the zip holds an entry path such as
	 * drawable-hdpi/key.png.
	 */
	private boolean isInList(ArrayList<String> list, String name) {
		boolean isFound = false;
		for (int i = 0; i < list.size(); i++) {
			if (name.compareTo(list.get(i)) == 0) {
				isFound = true;
				break;
			}
		}
		return isFound;
	}

	// Builds a nine-patch chunk from the marker border of a raw .9.png bitmap
	public byte[] makeNinePatchChunk(Bitmap bMap, Rect ninePatchPadding) {

		// The bitmap still carries its one-pixel marker border: top row and left column mark
		// stretch ranges, bottom row and right column mark padding. Every div and padding in the
		// result is given in coordinates of the image with that border removed.
		if (bMap == null || ninePatchPadding == null) {
			return null;
		}

		int bWidth = bMap.getWidth();
		int bHeight = bMap.getHeight();

		ArrayList<Integer> xDiv = new ArrayList<Integer>();
		ArrayList<Integer> yDiv = new ArrayList<Integer>();
		ArrayList<Integer> colors = new ArrayList<Integer>();

		int pixelColor = 0;

		// The top-left corner must be fully transparent (alpha 0); otherwise no chunk is built and
		// null is returned.
		int pixel = bMap.getPixel(0, 0);
		if ((pixel & 0xFF000000) != 0) {
			return null;
		}

		// Any pixel with non-zero alpha counts as a mark. Each switch between marked and unmarked
		// records i - 1, the cropped column, so xDiv holds start/end pairs with exclusive ends: in
		// a 10-pixel-wide bitmap marked at x = 3..5, the switch at 3 records 2 and the one at 6
		// records 5, covering cropped columns 2 to 4.
		boolean yes = false;
		// The loop reaches the corner at x = bWidth - 1, so a range that runs to the last content
		// column is closed there when that corner pixel is transparent.
		for (int i = 1; i < bWidth; i++) {
			pixelColor = bMap.getPixel(i, 0);
			if (!yes && (pixelColor & 0xFF000000) != 0) {
				yes = true;
				xDiv.add(new Integer(i - 1));
			} else if (yes && (pixelColor & 0xFF000000) == 0) {
				yes = false;
				xDiv.add(new Integer(i - 1));
			}
		}

		int numXDivs = xDiv.size();

		// Same scan down the left column, giving the vertical stretch ranges.
		yes = false;
		for (int i = 1; i < bHeight; i++) {
			pixelColor = bMap.getPixel(0, i);
			if (!yes && (pixelColor & 0xFF000000) != 0) {
				yes = true;
				yDiv.add(new Integer(i - 1));
			} else if (yes && (pixelColor & 0xFF000000) == 0) {
				yes = false;
				yDiv.add(new Integer(i - 1));
			}
		}

		int numYDivs = yDiv.size();
		// One color entry per grid cell: the boundaries split each axis into divs + 1 pieces, so 2
		// x-divs and 2 y-divs give 3 x 3 = 9 cells.
		int numColors = (numXDivs + 1) * (numYDivs + 1);

		// Padding comes from the first and last marked pixel of the bottom row (left/right) and of
		// the right column (top/bottom); an axis without marks keeps 0. With width 10 and bottom
		// marks at x = 2..7, pLeft = 2 - 1 = 1 and pRight = 10 - 2 - 7 = 1, leaving cropped
		// columns 1 to 6 for content.
		int pLeft = 0;
		for (int i = 1; i < bWidth - 1; i++) {
			pixelColor = bMap.getPixel(i, bHeight - 1);
			if ((pixelColor & 0xFF000000) != 0) {
				pLeft = i - 1;
				break;
			}
		}
		int pRight = 0;
		for (int i = bWidth - 2; i > 0; i--) {
			pixelColor = bMap.getPixel(i, bHeight - 1);
			if ((pixelColor & 0xFF000000) != 0) {
				pRight = bWidth - 2 - i;
				break;
			}
		}
		int pTop = 0;
		for (int i = 1; i < bHeight - 1; i++) {
			pixelColor = bMap.getPixel(bWidth - 1, i);
			if ((pixelColor & 0xFF000000) != 0) {
				pTop = i - 1;
				break;
			}
		}
		int pBottom = 0;
		for (int i = bHeight - 2; i > 0; i--) {
			pixelColor = bMap.getPixel(bWidth - 1, i);
			if ((pixelColor & 0xFF000000) != 0) {
				pBottom = bHeight - 2 - i;
				break;
			}
		}

		// Cells are walked row by row in raw bitmap coordinates: each boundary is a div value + 1,
		// the first cell starts at 1 to skip the border, the last ends at the border (bHeight - 1
		// or bWidth - 1), and each cell's end becomes the next cell's start.
		int topIndex = 1;
		int botIndex = 0;

		for (int j = 0; j <= yDiv.size(); j++) {

			if (j == yDiv.size()) {
				botIndex = bHeight - 1;
			} else {
				botIndex = yDiv.get(j) + 1;
			}

			int leftIndex = 1;
			int rightIndex = 0;

			for (int i = 0; i <= xDiv.size(); i++) {

				if (i == xDiv.size()) {
					rightIndex = bWidth - 1;
				} else {
					rightIndex = xDiv.get(i) + 1;
				}

				// A cell's entry is 0 when it has no pixel with non-zero alpha, the shared color
				// when all such pixels are equal, and 1 as soon as two of them differ; the break
				// leaves the x loop and the match check then leaves the y loop.
				int pHits = 0;
				int pColor = 0;
				int setColor = 1;
				boolean match = false;

				for (int y = topIndex; y < botIndex; y++) {
					for (int x = leftIndex; x < rightIndex; x++) {
						pixelColor = bMap.getPixel(x, y);
						if ((pixelColor & 0xFF000000) != 0) {
							pHits++;
							if (pHits > 1) {
								if (pixelColor != pColor) {
									match = true;
									setColor = 1;
									break;
								}
							}
							pColor = pixelColor;
						}
					}
					if (match == true) {
						break;
					}
				}

				if (match == false) {
					if (pHits == 0) {
						setColor = 0;
					} else {
						setColor = pColor;
					}
				}
				colors.add(new Integer(setColor));

				leftIndex = rightIndex;
			}

			topIndex = botIndex;
		}

		// 32 header bytes plus one 4-byte slot per x-div, y-div and cell color.
		byte[] result = new byte[32 + (4 * (numXDivs + numYDivs + numColors))];

		int index = 0;
		// Byte 0 is 1 and bytes 1 to 3 hold the counts, each cast to a single byte, so counts
		// above 255 do not fit; bytes 4 to 11 stay zero.
		result[index++] = 0x1;
		result[index++] = (byte) numXDivs;
		result[index++] = (byte) numYDivs;
		result[index++] = (byte) numColors;
		index += 8;
		// Bytes 12 to 27 hold left, right, top and bottom padding, each written least significant
		// byte first: 300 becomes 44, 1, 0, 0.
		for (int i = 0; i < 4; i++) {
			result[index++] = (byte) (pLeft >>> (i * 8));
		}
		for (int i = 0; i < 4; i++) {
			result[index++] = (byte) (pRight >>> (i * 8));
		}
		for (int i = 0; i < 4; i++) {
			result[index++] = (byte) (pTop >>> (i * 8));
		}
		for (int i = 0; i < 4; i++) {
			result[index++] = (byte) (pBottom >>> (i * 8));
		}
		// Bytes 28 to 31 stay zero; the x-divs, then y-divs, then colors follow from offset 32 in
		// the same byte order.
		index = 32;

		for (int i = 0; i < xDiv.size(); i++) {
			int val = xDiv.get(i).intValue();
			for (int j = 0; j < 4; j++) {
				result[index++] = (byte) (val >>> (j * 8));
			}
		}
		for (int i = 0; i < yDiv.size(); i++) {
			int val = yDiv.get(i).intValue();
			for (int j = 0; j < 4; j++) {
				result[index++] = (byte) (val >>> (j * 8));
			}
		}
		for (int i = 0; i < colors.size(); i++) {
			int val = colors.get(i).intValue();
			for (int j = 0; j < 4; j++) {
				result[index++] = (byte) (val >>> (j * 8));
			}
		}

		// The caller passes this rect on as the drawable's padding.
		ninePatchPadding.left = pLeft;
		ninePatchPadding.top = pTop;
		ninePatchPadding.right = pRight;
		ninePatchPadding.bottom = pBottom;

		return result;
	}

	/**
	 * Reopens the zip and streams through it looking for fileName in a drawable* folder, returning
	 * the first accepted match as a drawable, or null when none matches or anything fails.
	 * fileNameList must hold every entry path of this zip, because the stream can reach a fallback
	 * folder's copy before the density folder's one.
	 */
	private Drawable loadZipDrawable(String zipName, ArrayList<String> fileNameList, String workFileName, String fileName) {

		Drawable drawable = null;
		ZipInputStream zipInputStream = null;

		try {
			FileInputStream fi = new FileInputStream(zipName);
			zipInputStream = new ZipInputStream(fi);
			ZipEntry zipEntry;

			while ((zipEntry = zipInputStream.getNextEntry()) != null) {

				if (!zipEntry.isDirectory()) {

					String zipEntryName = zipEntry.getName();

					// Only entries whose path starts with "drawable" and has a folder part are
					// examined; the folder is the text before the first '/', the name is
					// everything after it.
					if (zipEntryName.indexOf("drawable") == 0) {

						int i = zipEntryName.indexOf('/');

						if (i >= 0) {
							String zipEntryFolder = zipEntryName.substring(0, i);
							zipEntryName = zipEntryName.substring(i + 1);
							boolean doLoad = true;

							// Prefer the file from the density folder when it exists there
							if (workFileName.compareTo(zipEntryFolder) != 0) {
								// With workFileName drawable-hdpi, drawable/key.png is skipped
								// when drawable-hdpi/key.png is in the list and taken when it is
								// not; among other folders the first one in zip order wins.
								String u = workFileName + "/" + zipEntryName;
								doLoad = !isInList(fileNameList, u);
							}

							// The name match ignores case, while the density-folder lookup above
							// is exact. A null fileName throws here, and the catch returns null.
							if (doLoad && zipEntryName.compareToIgnoreCase(fileName) == 0) {

								// Names containing .9.png are decoded as bitmaps so their marker
								// border can be read; other images go straight to
								// Drawable.createFromStream, which reads only the current entry.
								if (zipEntryName.indexOf(".9.png") < 0) {
									drawable = Drawable.createFromStream(zipInputStream, zipEntryName);
								} else {
									Bitmap bitmap = BitmapFactory.decodeStream(zipInputStream);
									Rect rect = new Rect();
									byte[] chunk = makeNinePatchChunk(bitmap, rect);
									// The crop drops the one-pixel marker border and must come
									// after makeNinePatchChunk, which reads that border.
									bitmap = Bitmap.createBitmap(bitmap, 1, 1, bitmap.getWidth() - 2, bitmap.getHeight() - 2);
									drawable = new NinePatchDrawable(bitmap, chunk, rect, zipEntryName);
								}

								break;
							}
						}
					}

					// Skips the rest of an unmatched entry before the next one is read.
					zipInputStream.closeEntry();
				}
			}

			zipInputStream.close();

		} catch (Exception e) {
			if (zipInputStream != null) {
				try {
					zipInputStream.close();
				} catch (Exception e2) {
				}
			}
		}

		return drawable;
	}

	// Returns black for light colors and white for dark ones
	private int CalBackColor(int c) {
		// Alpha is ignored and the three channels are averaged with integer division: rgb(210,
		// 210, 210) averages 210 and gives black, while rgb(128, 128, 127) averages 383 / 3 = 127
		// and gives white.
		int r = (c & 0x00FF0000) >> 16;
		int g = (c & 0x0000FF00) >> 8;
		int b = c & 0x000000FF;
		c = (r + g + b) / 3;
		if (c > 127) {
			c = Color.BLACK;
		} else {
			c = Color.WHITE;
		}
		return c;
	}

	/**
	 * Parses skin.xml from a stream positioned at that entry, then loads the key and background
	 * images from the same zip and fills colors and paddings. Returns false when a required key
	 * image is missing or any exception is thrown; fields changed before that point keep their new
	 * values.
	 */
	private boolean LoadZipTheme(String zipFileName, ZipInputStream zipInputStream, ArrayList<String> fileNameList) {

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			XMLReader xr = spf.newSAXParser().getXMLReader();
			// Ignore external entities in theme files
			xr.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			InputSource is = new InputSource();
			xr.setContentHandler(mThemeXml);
			// The parser reads only to the end of the skin.xml entry; the stream is then closed
			// because loadZipDrawable opens the file again itself.
			is.setByteStream(zipInputStream);
			xr.parse(is);
			zipInputStream.close();

			String workFileName;

			// At most 120 dpi uses drawable-ldpi, at most 160 uses drawable-mdpi, and anything
			// above uses drawable-hdpi, so 240 dpi picks drawable-hdpi.
			if (UIMetrics.ScreenDensityDpi <= 120) {
				workFileName = "drawable-ldpi";
			} else if (UIMetrics.ScreenDensityDpi <= 160) {
				workFileName = "drawable-mdpi";
			} else {
				workFileName = "drawable-hdpi";
			}

			// Each call scans the zip from its start, so up to six full passes are made here.
			dKeyboardBg = loadZipDrawable(zipFileName, fileNameList, workFileName, mThemeXml.background_image);
			dKeyBgNormal = loadZipDrawable(zipFileName, fileNameList, workFileName, mThemeXml.key_background_normal);
			dKeyBgNormalDown = loadZipDrawable(zipFileName, fileNameList, workFileName, mThemeXml.key_background_pressed);
			dKeyBgDark = loadZipDrawable(zipFileName, fileNameList, workFileName, mThemeXml.mod_key_background_normal);
			dKeyBgDarkDown = loadZipDrawable(zipFileName, fileNameList, workFileName, mThemeXml.mod_key_background_pressed);
			dKeyBgDarkFixDown = loadZipDrawable(zipFileName, fileNameList, workFileName, mThemeXml.mod_key_background_pressed_on);

			// Space, digit, darker and action keys reuse the normal and mod images as the same
			// Drawable objects, so only the six loaded images decide success.
			dKeyBgSpace = dKeyBgNormal;
			dKeyBgDarker = dKeyBgDark;
			dKeyBgDigit = dKeyBgNormal;
			dKeyBgAction = dKeyBgDark;
			dKeyBgActionDown = dKeyBgDarkDown;

			if (dKeyBgNormal == null || dKeyBgNormalDown == null || dKeyBgSpace == null || dKeyBgDark == null || dKeyBgDarkDown == null || dKeyBgDarkFixDown == null
					|| dKeyBgDarker == null || dKeyBgDigit == null || dKeyBgAction == null || dKeyBgActionDown == null) {
				return false;
			}

			// The background image is optional: without it the top and bottom colors from skin.xml
			// are used with a top-to-bottom orientation.
			if (dKeyboardBg == null) {
				bgOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
				bgColor1 = mThemeXml.background_color_top;
				bgColor2 = mThemeXml.background_color_bottom;
			}

			Resources r = mContext.getResources();

			// The T-swipe key and preview background always come from the app's own resources.
			dKeyBgTSwipe = r.getDrawable(R.drawable.white_key_bg_tswipe);
			dKeyPreviewBg = r.getDrawable(R.drawable.preview_background);

			baseCharColor1 = mThemeXml.colors_label;
			// baseCharDraw12 ends up true only when the computed partner is white, that is, when
			// the label channels average 127 or less.
			baseCharColor2 = CalBackColor(baseCharColor1);

			baseCharDraw12 = (baseCharColor2 == Color.BLACK ? false : true);

			// A shadow value of 0 means no shadow, so a fully transparent black shadow cannot be
			// requested.
			if (mThemeXml.colors_shadow != 0) {
				baseCharShadow = true;
				baseCharShadowColor = mThemeXml.colors_shadow;
			} else {
				baseCharShadow = false;
			}

			altCharColor = mThemeXml.colors_alt_label;
			specialAltCharColor = altCharColor;

			// The alt shadow setting is applied to both the alt and the special alt labels.
			if (mThemeXml.colors_alt_shadow != 0) {
				altCharShadow = true;
				altCharShadowColor = mThemeXml.colors_alt_shadow;
				specialAltCharShadow = true;
				specialAltCharShadowColor = altCharShadowColor;
			} else {
				altCharShadow = false;
				specialAltCharShadow = false;
			}

			specialBaseCharColor1 = mThemeXml.colors_mod_label;
			specialBaseCharColor2 = CalBackColor(specialBaseCharColor1);
			specialBaseCharDraw12 = (specialBaseCharColor2 == Color.BLACK ? false : true);

			if (mThemeXml.colors_mod_shadow != 0) {
				specialBaseCharShadow = true;
				specialBaseCharShadowColor = mThemeXml.colors_mod_shadow;
			} else {
				specialBaseCharShadow = false;
			}

			// Text paddings follow the normal key image's own padding: top 6 and bottom 4 give
			// enPaddingTop 9, enPaddingBottom 7, thPaddingTop 7 and thPaddingBottom 4.
			Rect rect = new Rect();
			dKeyBgNormal.getPadding(rect);
			enPaddingTop = rect.top + 3;
			enPaddingBottom = rect.bottom + 3;
			thPaddingTop = enPaddingTop - 2;
			thPaddingBottom = enPaddingBottom - 3;
			paddingLeft = rect.left;
			paddingRight = rect.right;

			// The zip theme leaves the language label styling at these fixed values.
			langTextColor1 = Color.rgb(140, 220, 255);
			langTextColor2 = Color.BLACK;
			langShadow = true;
			langShadowColor = Color.rgb(0, 190, 255);

		} catch (Exception e) {
			Log.e("TSwipe Theme", e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Loads a theme that is not built in, filling drawables, colors and paddings directly, and
	 * returns true only on success. A name starting with '/' is taken as a zip file path, any
	 * other name as an installed package name.
	 */
	public boolean loadExternalTheme(String name) {

		Context c;

		if (name.indexOf('/') == 0) {

			ZipInputStream zipInputStream = null;

			try {

				FileInputStream fi = new FileInputStream(name);
				zipInputStream = new ZipInputStream(fi);
				ZipEntry zipEntry;
				// The first pass lists every file entry path, so loadZipDrawable can tell whether
				// a density folder holds its own copy of an image.
				ArrayList<String> fileNameList = new ArrayList<String>();

				while ((zipEntry = zipInputStream.getNextEntry()) != null) {
					String zipEntryName = zipEntry.getName();
					if (!zipEntry.isDirectory()) {
						fileNameList.add(zipEntryName);
					}
				}

				zipInputStream.close();

				// The second pass reopens the file because a ZipInputStream cannot rewind;
				// skin.xml must be a root entry, matched ignoring case, and without it the method
				// ends with false.
				fi = new FileInputStream(name);
				zipInputStream = new ZipInputStream(fi);

				while ((zipEntry = zipInputStream.getNextEntry()) != null) {
					if (!zipEntry.isDirectory()) {
						if (zipEntry.getName().compareToIgnoreCase("skin.xml") == 0) {
							// The stream is handed over positioned at skin.xml; the finally block
							// still closes it afterwards.
							return LoadZipTheme(name, zipInputStream, fileNameList);
						}
					}
				}

			} catch (Exception e) {
				Log.e("TSwipe Theme", e.getMessage());
			} finally {
				if (zipInputStream != null) {
					try {
						zipInputStream.close();
					} catch (Exception e) {
					}
				}
			}

		} else {

			try {

				// A package that is not installed throws NameNotFoundException here, and the
				// method returns false.
				c = mContext.createPackageContext(name, 128);

				Resources r = mContext.getResources();

				// The T-swipe key image comes from the app itself, read before r is switched to
				// the package's resources.
				dKeyBgTSwipe = r.getDrawable(R.drawable.white_key_bg_tswipe);

				r = c.getResources();

				// Images are looked up in the package by these fixed resource names.
				dKeyboardBg = loadExternalDrawable(r, "keyboard_background", name);
				dKeyBgNormal = loadExternalDrawable(r, "btn_keyboard_key_normal", name);
				dKeyBgNormalDown = loadExternalDrawable(r, "btn_keyboard_key_pressed", name);
				dKeyBgDark = loadExternalDrawable(r, "btn_keyboard_key_alt_normal", name);
				dKeyBgDarkDown = loadExternalDrawable(r, "btn_keyboard_key_alt_pressed", name);
				dKeyBgDarkFixDown = loadExternalDrawable(r, "btn_keyboard_key_alt_pressed_on", name);

				// The mod images fall back to the normal ones as the same objects; the pressed-on
				// image falls back to btn_keyboard_key_alt_pressed and then
				// btn_keyboard_key_pressed, looked up again.
				if (dKeyBgDark == null)
					dKeyBgDark = dKeyBgNormal;
				if (dKeyBgDarkDown == null)
					dKeyBgDarkDown = dKeyBgNormalDown;
				if (dKeyBgDarkFixDown == null) {
					dKeyBgDarkFixDown = loadExternalDrawable(r, "btn_keyboard_key_alt_pressed", name);
					if (dKeyBgDarkFixDown == null)
						dKeyBgDarkFixDown = loadExternalDrawable(r, "btn_keyboard_key_pressed", name);
				}

				dKeyBgSpace = dKeyBgNormal;
				dKeyBgDarker = dKeyBgDark;
				dKeyBgDigit = dKeyBgNormal;
				dKeyBgAction = dKeyBgDark;
				dKeyBgActionDown = dKeyBgDarkDown;

				// Unlike the zip path, the keyboard background image is required here.
				if (dKeyboardBg == null || dKeyBgNormal == null || dKeyBgNormalDown == null || dKeyBgSpace == null || dKeyBgDark == null || dKeyBgDarkDown == null
						|| dKeyBgDarkFixDown == null || dKeyBgDarker == null || dKeyBgDigit == null || dKeyBgAction == null || dKeyBgActionDown == null) {
					return false;
				}

				// The key preview image is optional and falls back to the app's own.
				dKeyPreviewBg = loadExternalDrawable(r, "keyboard_key_feedback_background", name);

				if (dKeyPreviewBg == null) {
					dKeyPreviewBg = mContext.getResources().getDrawable(R.drawable.preview_background);
				}

				// Missing colors read as black; text_color2 becomes the alt color for both label
				// sets, and the special labels copy the base colors with specialBaseCharDraw12
				// forced to true.
				baseCharColor1 = loadExternalColor(r, "text_color", name);
				baseCharColor2 = CalBackColor(baseCharColor1);
				baseCharDraw12 = (baseCharColor2 == Color.BLACK ? false : true);
				altCharColor = loadExternalColor(r, "text_color2", name);
				specialBaseCharColor1 = baseCharColor1;
				specialBaseCharColor2 = baseCharColor2;
				specialAltCharColor = altCharColor;
				specialBaseCharDraw12 = true;

				// Same padding derivation as the zip path.
				Rect rect = new Rect();
				dKeyBgNormal.getPadding(rect);
				enPaddingTop = rect.top + 3;
				enPaddingBottom = rect.bottom + 3;
				thPaddingTop = enPaddingTop - 2;
				thPaddingBottom = enPaddingBottom - 3;
				paddingLeft = rect.left;
				paddingRight = rect.right;
				langTextColor1 = Color.rgb(140, 220, 255);
				langTextColor2 = Color.BLACK;
				langShadow = true;
				langShadowColor = Color.rgb(0, 190, 255);

				return true;

			} catch (PackageManager.NameNotFoundException e) {
				Log.e("TSwipe Theme", e.getMessage());
			}

		}

		return false;

	}

	/**
	 * Drawables are loaded from the resource ids held by this object's own fields. dKeyboardBg is
	 * cleared. Nothing happens until setContext has been called.
	 */
	public void loadDrawable() {

		// Each id field must name a drawable in the app's resources, since getDrawable is called
		// on every one without a check and throws Resources.NotFoundException otherwise.
		if (mContext != null) {

			Resources r = mContext.getResources();

			// The preview background always comes from the app's fixed preview_background.
			dKeyPreviewBg = r.getDrawable(R.drawable.preview_background);

			dKeyboardBg = null;
			dKeyBgTSwipe = r.getDrawable(this.keyBgTSwipe);
			dKeyBgNormal = r.getDrawable(this.keyBgNormal);
			dKeyBgNormalDown = r.getDrawable(this.keyBgNormalDown);
			dKeyBgSpace = r.getDrawable(this.keyBgSpace);
			dKeyBgDark = r.getDrawable(this.keyBgDark);
			dKeyBgDarkDown = r.getDrawable(this.keyBgDarkDown);
			dKeyBgDarkFixDown = r.getDrawable(this.keyBgDarkFixDown);
			dKeyBgDarker = r.getDrawable(this.keyBgDarker);
			dKeyBgDigit = r.getDrawable(this.keyBgDigit);
			dKeyBgAction = r.getDrawable(this.keyBgAction);
			dKeyBgActionDown = r.getDrawable(this.keyBgActionDown);

		}
	}

	public void setTheme(boolean reloadTheme) {

		boolean isLoadDrawable = true;

		// A full load runs when reloadTheme is false or after an external load failed; otherwise
		// setTheme(true) returns without changes.
		if (!reloadTheme || mDoReloadTheme) {

			// Defaults restored on every full load; the theme branches below override only what
			// differs, for example iphone changes enPaddingTop but keeps paddingLeft at 2.
			blank = false;

			bgOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
			enPaddingTop = 4;
			enPaddingBottom = 3;
			thPaddingTop = 2;
			thPaddingBottom = 0;
			paddingLeft = 2;
			paddingRight = 2;
			langTextColor1 = Color.rgb(140, 220, 255);
			langTextColor2 = Color.BLACK;
			langShadow = true;
			langShadowColor = Color.rgb(0, 190, 255);
			altCharShadow = false;
			altCharShadowColor = 0;
			baseCharShadow = false;
			baseCharShadowColor = 0;
			specialAltCharShadow = false;
			specialAltCharShadowColor = 0;
			specialBaseCharShadow = false;
			specialBaseCharShadowColor = 0;

			// All key and background drawables are dropped so nothing from the previous theme
			// survives; the branches refill them through loadDrawable or the external loader.
			keyboardBg = 0;
			dKeyPreviewBg = null;
			dKeyboardBg = null;
			dKeyBgTSwipe = null;
			dKeyBgNormal = null;
			dKeyBgNormalDown = null;
			dKeyBgSpace = null;
			dKeyBgDark = null;
			dKeyBgDarkDown = null;
			dKeyBgDarkFixDown = null;
			dKeyBgDarker = null;
			dKeyBgDigit = null;
			dKeyBgAction = null;
			dKeyBgActionDown = null;

			// mContext must have been set with setContext before this point.
			Resources r = mContext.getResources();
			dWindowOpacity = r.getDrawable(R.drawable.window_opacity);
			dWindowMoveHV = r.getDrawable(R.drawable.window_move_hv);
			dWindowMoveH = r.getDrawable(R.drawable.window_move_h);
			dWindowMoveV = r.getDrawable(R.drawable.window_move_v);

			// Names are matched exactly and case-sensitively, in this order; any other name is
			// tried as an external theme.
			if (name.compareTo("blank") == 0) {
				// The blank theme sets only the T-swipe id, so the other key ids stay as the
				// previous theme left them and loadDrawable loads those.
				keyBgTSwipe = R.drawable.white_key_bg_tswipe;
				bgColor1 = Color.WHITE;
				bgColor2 = Color.WHITE;
				langTextColor1 = Color.BLACK;
				langTextColor2 = Color.WHITE;
				langShadow = false;
				baseCharColor1 = Color.BLACK;
				baseCharColor2 = Color.WHITE;
				baseCharDraw12 = true;
				altCharColor = Color.rgb(150, 150, 150);
				specialBaseCharColor1 = Color.BLACK;
				specialBaseCharColor2 = Color.WHITE;
				specialAltCharColor = Color.rgb(100, 100, 100);
				specialBaseCharDraw12 = false;
				blank = true;
			} else if (name.compareTo("white") == 0) {
				keyBgTSwipe = R.drawable.white_key_bg_tswipe;
				keyBgNormal = R.drawable.white_key_bg_normal;
				keyBgNormalDown = R.drawable.white_key_bg_normal_down;
				keyBgSpace = R.drawable.white_key_bg_normal;
				keyBgDark = R.drawable.white_key_bg_dark;
				keyBgDarkDown = R.drawable.white_key_bg_dark_down;
				keyBgDarkFixDown = R.drawable.white_key_bg_dark_fix_down;
				keyBgDarker = R.drawable.white_key_bg_darker;
				keyBgDigit = R.drawable.white_key_bg_digit;
				keyBgAction = R.drawable.white_key_bg_action;
				keyBgActionDown = R.drawable.white_key_bg_action_down;
				bgColor1 = Color.rgb(200, 200, 200);
				bgColor2 = Color.rgb(200, 200, 200);
				baseCharColor1 = Color.rgb(0, 0, 0);
				baseCharColor2 = Color.rgb(255, 255, 255);
				baseCharDraw12 = true;
				altCharColor = Color.rgb(150, 150, 150);
				specialBaseCharColor1 = Color.WHITE;
				specialBaseCharColor2 = Color.BLACK;
				specialAltCharColor = Color.rgb(100, 100, 100);
				specialBaseCharDraw12 = false;
			} else if (name.compareTo("black") == 0) {
				keyBgTSwipe = R.drawable.black_key_bg_tswipe;
				keyBgNormal = R.drawable.black_key_bg_normal;
				keyBgNormalDown = R.drawable.black_key_bg_normal_down;
				keyBgSpace = R.drawable.black_key_bg_normal;
				keyBgDark = R.drawable.black_key_bg_dark;
				keyBgDarkDown = R.drawable.black_key_bg_dark_down;
				keyBgDarkFixDown = R.drawable.black_key_bg_dark_fix_down;
				keyBgDarker = R.drawable.black_key_bg_darker;
				keyBgDigit = R.drawable.black_key_bg_digit;
				keyBgAction = R.drawable.black_key_bg_action;
				keyBgActionDown = R.drawable.black_key_bg_action_down;
				bgColor1 = Color.rgb(40, 43, 47);
				bgColor2 = Color.rgb(40, 43, 47);
				baseCharColor1 = Color.rgb(210, 210, 210);
				baseCharColor2 = Color.rgb(0, 0, 0);
				baseCharDraw12 = false;
				altCharColor = Color.rgb(150, 150, 150);
				specialBaseCharColor1 = Color.WHITE;
				specialBaseCharColor2 = 0;
				specialAltCharColor = Color.rgb(150, 150, 150);
				specialBaseCharDraw12 = false;
			} else if (name.compareTo("gray") == 0) {
				keyBgTSwipe = R.drawable.gray_key_bg_tswipe;
				keyBgNormal = R.drawable.gray_key_bg_normal;
				keyBgNormalDown = R.drawable.gray_key_bg_normal_down;
				keyBgSpace = R.drawable.gray_key_bg_normal;
				keyBgDark = R.drawable.gray_key_bg_dark;
				keyBgDarkDown = R.drawable.gray_key_bg_dark_down;
				keyBgDarkFixDown = R.drawable.gray_key_bg_dark_fix_down;
				keyBgDarker = R.drawable.gray_key_bg_darker;
				keyBgDigit = R.drawable.gray_key_bg_digit;
				keyBgAction = R.drawable.gray_key_bg_action;
				keyBgActionDown = R.drawable.gray_key_bg_action_down;
				bgColor1 = Color.rgb(40, 43, 47);
				bgColor2 = Color.rgb(40, 43, 47);
				baseCharColor1 = Color.rgb(255, 255, 255);
				baseCharColor2 = Color.rgb(0, 0, 0);
				baseCharDraw12 = false;
				altCharColor = Color.rgb(180, 180, 180);
				specialBaseCharColor1 = Color.WHITE;
				specialBaseCharColor2 = 0;
				specialAltCharColor = Color.rgb(180, 180, 180);
				specialBaseCharDraw12 = false;
			} else if (name.compareTo("pink") == 0) {
				keyBgTSwipe = R.drawable.pink_key_bg_tswipe;
				keyBgNormal = R.drawable.pink_key_bg_normal;
				keyBgNormalDown = R.drawable.pink_key_bg_normal_down;
				keyBgSpace = R.drawable.pink_key_bg_normal;
				keyBgDark = R.drawable.pink_key_bg_dark;
				keyBgDarkDown = R.drawable.pink_key_bg_dark_down;
				keyBgDarkFixDown = R.drawable.pink_key_bg_dark_fix_down;
				keyBgDarker = R.drawable.pink_key_bg_darker;
				keyBgDigit = R.drawable.pink_key_bg_digit;
				keyBgAction = R.drawable.pink_key_bg_action;
				keyBgActionDown = R.drawable.pink_key_bg_action_down;
				bgColor1 = Color.rgb(220, 90, 180);
				bgColor2 = Color.rgb(220, 90, 180);
				baseCharColor1 = Color.rgb(0, 0, 0);
				baseCharColor2 = Color.rgb(255, 255, 255);
				baseCharDraw12 = true;
				altCharColor = Color.rgb(150, 150, 150);
				specialBaseCharColor1 = Color.WHITE;
				specialBaseCharColor2 = Color.rgb(180, 0, 160);
				specialAltCharColor = Color.rgb(180, 0, 160);
				specialBaseCharDraw12 = false;
			} else if (name.compareTo("blue") == 0) {
				keyBgTSwipe = R.drawable.blue_key_bg_tswipe;
				keyBgNormal = R.drawable.blue_key_bg_normal;
				keyBgNormalDown = R.drawable.blue_key_bg_normal_down;
				keyBgSpace = R.drawable.blue_key_bg_normal;
				keyBgDark = R.drawable.blue_key_bg_dark;
				keyBgDarkDown = R.drawable.blue_key_bg_dark_down;
				keyBgDarkFixDown = R.drawable.blue_key_bg_dark_fix_down;
				keyBgDarker = R.drawable.blue_key_bg_darker;
				keyBgDigit = R.drawable.blue_key_bg_digit;
				keyBgAction = R.drawable.blue_key_bg_action;
				keyBgActionDown = R.drawable.blue_key_bg_action_down;
				bgColor1 = Color.rgb(0, 170, 230);
				bgColor2 = Color.rgb(0, 170, 230);
				baseCharColor1 = Color.rgb(0, 0, 0);
				baseCharColor2 = Color.rgb(255, 255, 255);
				baseCharDraw12 = true;
				altCharColor = Color.rgb(150, 150, 150);
				specialBaseCharColor1 = Color.WHITE;
				specialBaseCharColor2 = Color.rgb(0, 90, 160);
				specialAltCharColor = Color.rgb(0, 90, 160);
				specialBaseCharDraw12 = false;
			} else if (name.compareTo("green") == 0) {
				keyBgTSwipe = R.drawable.green_key_bg_tswipe;
				keyBgNormal = R.drawable.green_key_bg_normal;
				keyBgNormalDown = R.drawable.green_key_bg_normal_down;
				keyBgSpace = R.drawable.green_key_bg_normal;
				keyBgDark = R.drawable.green_key_bg_dark;
				keyBgDarkDown = R.drawable.green_key_bg_dark_down;
				keyBgDarkFixDown = R.drawable.green_key_bg_dark_fix_down;
				keyBgDarker = R.drawable.green_key_bg_darker;
				keyBgDigit = R.drawable.green_key_bg_digit;
				keyBgAction = R.drawable.green_key_bg_action;
				keyBgActionDown = R.drawable.green_key_bg_action_down;
				bgColor1 = Color.rgb(60, 90, 0);
				bgColor2 = Color.rgb(60, 90, 0);
				baseCharColor1 = Color.rgb(0, 0, 0);
				baseCharColor2 = Color.rgb(255, 255, 255);
				baseCharDraw12 = true;
				altCharColor = Color.rgb(150, 150, 150);
				specialBaseCharColor1 = Color.WHITE;
				specialBaseCharColor2 = Color.rgb(60, 90, 0);
				specialAltCharColor = Color.rgb(60, 90, 0);
				specialBaseCharDraw12 = false;
			} else if (name.compareTo("orange") == 0) {
				keyBgTSwipe = R.drawable.orange_key_bg_tswipe;
				keyBgNormal = R.drawable.orange_key_bg_normal;
				keyBgNormalDown = R.drawable.orange_key_bg_normal_down;
				keyBgSpace = R.drawable.orange_key_bg_normal;
				keyBgDark = R.drawable.orange_key_bg_dark;
				keyBgDarkDown = R.drawable.orange_key_bg_dark_down;
				keyBgDarkFixDown = R.drawable.orange_key_bg_dark_fix_down;
				keyBgDarker = R.drawable.orange_key_bg_darker;
				keyBgDigit = R.drawable.orange_key_bg_digit;
				keyBgAction = R.drawable.orange_key_bg_action;
				keyBgActionDown = R.drawable.orange_key_bg_action_down;
				bgColor1 = Color.rgb(200, 110, 0);
				bgColor2 = Color.rgb(200, 110, 0);
				baseCharColor1 = Color.rgb(0, 0, 0);
				baseCharColor2 = Color.rgb(255, 255, 255);
				baseCharDraw12 = true;
				altCharColor = Color.rgb(150, 150, 150);
				specialBaseCharColor1 = Color.WHITE;
				specialBaseCharColor2 = Color.rgb(200, 110, 0);
				specialAltCharColor = Color.rgb(200, 110, 0);
				specialBaseCharDraw12 = false;
			} else if (name.compareTo("space_white") == 0) {
				keyBgTSwipe = R.drawable.space_white_key_bg_tswipe;
				keyBgNormal = R.drawable.space_white_key_bg_normal;
				keyBgNormalDown = R.drawable.space_white_key_bg_normal_down;
				keyBgSpace = R.drawable.space_white_key_bg_normal;
				keyBgDark = R.drawable.space_white_key_bg_dark;
				keyBgDarkDown = R.drawable.space_white_key_bg_dark_down;
				keyBgDarkFixDown = R.drawable.space_white_key_bg_dark_fix_down;
				keyBgDarker = R.drawable.space_white_key_bg_darker;
				keyBgDigit = R.drawable.space_white_key_bg_digit;
				keyBgAction = R.drawable.space_white_key_bg_action;
				keyBgActionDown = R.drawable.space_white_key_bg_action_down;
				bgColor1 = Color.rgb(100, 100, 100);
				bgColor2 = Color.rgb(100, 100, 100);
				baseCharColor1 = Color.rgb(0, 0, 0);
				baseCharColor2 = Color.rgb(255, 255, 255);
				baseCharDraw12 = true;
				altCharColor = Color.rgb(100, 100, 100);
				specialBaseCharColor1 = Color.WHITE;
				specialBaseCharColor2 = Color.BLACK;
				specialAltCharColor = Color.rgb(150, 150, 150);
				specialBaseCharDraw12 = false;
			} else if (name.compareTo("space_gray") == 0) {
				keyBgTSwipe = R.drawable.space_gray_key_bg_tswipe;
				keyBgNormal = R.drawable.space_gray_key_bg_normal;
				keyBgNormalDown = R.drawable.space_gray_key_bg_normal_down;
				keyBgSpace = R.drawable.space_gray_key_bg_normal;
				keyBgDark = R.drawable.space_gray_key_bg_dark;
				keyBgDarkDown = R.drawable.space_gray_key_bg_dark_down;
				keyBgDarkFixDown = R.drawable.space_gray_key_bg_dark_fix_down;
				keyBgDarker = R.drawable.space_gray_key_bg_darker;
				keyBgDigit = R.drawable.space_gray_key_bg_digit;
				keyBgAction = R.drawable.space_gray_key_bg_action;
				keyBgActionDown = R.drawable.space_gray_key_bg_action_down;
				bgColor1 = Color.rgb(40, 43, 47);
				bgColor2 = Color.rgb(40, 43, 47);
				baseCharColor1 = Color.rgb(255, 255, 255);
				baseCharColor2 = Color.rgb(0, 0, 0);
				baseCharDraw12 = false;
				altCharColor = Color.rgb(180, 180, 180);
				specialBaseCharColor1 = Color.WHITE;
				specialBaseCharColor2 = 0;
				specialAltCharColor = Color.rgb(180, 180, 180);
				specialBaseCharDraw12 = false;
			} else if (name.compareTo("3d_standard") == 0) {
				keyBgTSwipe = R.drawable.three_d_standard_key_bg_tswipe;
				keyBgNormal = R.drawable.three_d_standard_key_bg_normal;
				keyBgNormalDown = R.drawable.three_d_standard_key_bg_normal_down;
				keyBgSpace = R.drawable.three_d_standard_key_bg_normal;
				keyBgDark = R.drawable.three_d_standard_key_bg_dark;
				keyBgDarkDown = R.drawable.three_d_standard_key_bg_dark_down;
				keyBgDarkFixDown = R.drawable.three_d_standard_key_bg_dark_fix_down;
				keyBgDarker = R.drawable.three_d_standard_key_bg_darker;
				keyBgDigit = R.drawable.three_d_standard_key_bg_digit;
				keyBgAction = R.drawable.three_d_standard_key_bg_action;
				keyBgActionDown = R.drawable.three_d_standard_key_bg_action_down;
				bgColor1 = Color.rgb(40, 43, 47);
				bgColor2 = Color.rgb(40, 43, 47);
				baseCharColor1 = Color.rgb(255, 255, 255);
				baseCharColor2 = Color.rgb(0, 0, 0);
				baseCharDraw12 = false;
				altCharColor = Color.rgb(180, 180, 180);
				specialBaseCharColor1 = Color.WHITE;
				specialBaseCharColor2 = 0;
				specialAltCharColor = Color.rgb(180, 180, 180);
				specialBaseCharDraw12 = false;
				enPaddingBottom = 5;
			} else if (name.compareTo("iphone") == 0) {
				keyBgTSwipe = R.drawable.iphone_key_bg_tswipe;
				keyBgNormal = R.drawable.iphone_key_bg_normal;
				keyBgNormalDown = R.drawable.iphone_key_bg_normal_down;
				keyBgSpace = R.drawable.iphone_key_bg_normal;
				keyBgDark = R.drawable.iphone_key_bg_dark;
				keyBgDarkDown = R.drawable.iphone_key_bg_dark_down;
				keyBgDarkFixDown = R.drawable.iphone_key_bg_dark_fix_down;
				keyBgDarker = R.drawable.iphone_key_bg_darker;
				keyBgDigit = R.drawable.iphone_key_bg_digit;
				keyBgAction = R.drawable.iphone_key_bg_action;
				keyBgActionDown = R.drawable.iphone_key_bg_action_down;
				bgColor1 = Color.rgb(145, 153, 164);
				bgColor2 = Color.rgb(69, 79, 93);
				baseCharColor1 = Color.rgb(0, 0, 0);
				baseCharColor2 = Color.rgb(255, 255, 255);
				baseCharDraw12 = true;
				altCharColor = Color.rgb(100, 100, 100);
				specialBaseCharColor1 = Color.WHITE;
				specialBaseCharColor2 = Color.BLACK;
				specialAltCharColor = Color.rgb(80, 80, 80);
				specialBaseCharDraw12 = false;
				// Applied after the defaults: iphone ends with enPaddingTop 5, thPaddingTop 3,
				// enPaddingBottom 6 and keeps thPaddingBottom 0.
				enPaddingTop = 5;
				thPaddingTop = 3;
				enPaddingBottom = 6;
			} else if (name.compareTo("gingerbread") == 0) {
				keyBgTSwipe = R.drawable.gingerbread_key_bg_tswipe;
				keyBgNormal = R.drawable.gingerbread_key_bg_normal;
				keyBgNormalDown = R.drawable.gingerbread_key_bg_normal_down;
				keyBgSpace = R.drawable.gingerbread_key_bg_normal;
				keyBgDark = R.drawable.gingerbread_key_bg_dark;
				keyBgDarkDown = R.drawable.gingerbread_key_bg_dark_down;
				keyBgDarkFixDown = R.drawable.gingerbread_key_bg_dark_fix_down;
				keyBgDarker = R.drawable.gingerbread_key_bg_darker;
				keyBgDigit = R.drawable.gingerbread_key_bg_digit;
				keyBgAction = R.drawable.gingerbread_key_bg_action;
				keyBgActionDown = R.drawable.gingerbread_key_bg_action_down;
				bgColor1 = Color.BLACK;
				bgColor2 = Color.BLACK;
				baseCharColor1 = Color.rgb(210, 210, 210);
				baseCharColor2 = Color.rgb(0, 0, 0);
				baseCharDraw12 = false;
				altCharColor = Color.BLACK;
				specialBaseCharColor1 = Color.WHITE;
				specialBaseCharColor2 = 0;
				specialAltCharColor = Color.rgb(150, 150, 150);
				specialBaseCharDraw12 = false;
				enPaddingTop = 15;
				thPaddingTop = 13;
				paddingLeft = 4;
				paddingRight = 4;
			} else if (name.compareTo("honeycomb") == 0) {
				keyBgTSwipe = R.drawable.honeycomb_key_bg_tswipe;
				keyBgNormal = R.drawable.honeycomb_key_bg_normal;
				keyBgNormalDown = R.drawable.honeycomb_key_bg_normal_down;
				keyBgSpace = R.drawable.honeycomb_key_bg_normal;
				keyBgDark = R.drawable.honeycomb_key_bg_dark;
				keyBgDarkDown = R.drawable.honeycomb_key_bg_dark_down;
				keyBgDarkFixDown = R.drawable.honeycomb_key_bg_dark_fix_down;
				keyBgDarker = R.drawable.honeycomb_key_bg_darker;
				keyBgDigit = R.drawable.honeycomb_key_bg_digit;
				keyBgAction = R.drawable.honeycomb_key_bg_action;
				keyBgActionDown = R.drawable.honeycomb_key_bg_action_down;
				bgColor1 = Color.rgb(0, 15, 40);
				bgColor2 = Color.rgb(0, 0, 0);
				baseCharColor1 = Color.rgb(210, 210, 210);
				baseCharColor2 = Color.rgb(0, 0, 0);
				baseCharDraw12 = false;
				altCharColor = Color.rgb(150, 150, 150);
				specialBaseCharColor1 = Color.WHITE;
				specialBaseCharColor2 = 0;
				specialAltCharColor = Color.rgb(150, 150, 150);
				specialBaseCharDraw12 = false;
				enPaddingTop = 10;
				thPaddingTop = 8;
				enPaddingBottom = 10;
			} else if (!loadExternalTheme(name)) {
				mDoReloadTheme = true;
				keyBgTSwipe = R.drawable.iphone_key_bg_tswipe;
				keyBgNormal = R.drawable.iphone_key_bg_normal;
				keyBgNormalDown = R.drawable.iphone_key_bg_normal_down;
				keyBgSpace = R.drawable.iphone_key_bg_normal;
				keyBgDark = R.drawable.iphone_key_bg_dark;
				keyBgDarkDown = R.drawable.iphone_key_bg_dark_down;
				keyBgDarkFixDown = R.drawable.iphone_key_bg_dark_fix_down;
				keyBgDarker = R.drawable.iphone_key_bg_darker;
				keyBgDigit = R.drawable.iphone_key_bg_digit;
				keyBgAction = R.drawable.iphone_key_bg_action;
				keyBgActionDown = R.drawable.iphone_key_bg_action_down;
				bgColor1 = Color.rgb(145, 153, 164);
				bgColor2 = Color.rgb(69, 79, 93);
				baseCharColor1 = Color.rgb(0, 0, 0);
				baseCharColor2 = Color.rgb(255, 255, 255);
				baseCharDraw12 = true;
				altCharColor = Color.rgb(100, 100, 100);
				specialBaseCharColor1 = Color.WHITE;
				specialBaseCharColor2 = Color.BLACK;
				specialAltCharColor = Color.rgb(80, 80, 80);
				specialBaseCharDraw12 = false;
				enPaddingTop = 5;
				thPaddingTop = 3;
				enPaddingBottom = 6;
			} else {
				// The external loader has already filled the drawables, so loadDrawable is skipped
				// to keep them.
				mDoReloadTheme = false;
				isLoadDrawable = false;
			}

			// The single background color is always the bottom color of the pair.
			bgColor = bgColor2;

			if (isLoadDrawable) {
				loadDrawable();
			}
		}
	}

	/**
	 * Switching by name always forces a full load, and clearing mDoReloadTheme drops any retry
	 * pending for the previous name.
	 */
	public void setTheme(String name) {
		this.name = name;
		mDoReloadTheme = false;
		setTheme(false);
	}

}
