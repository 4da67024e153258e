/*
 * Holds the colors, paddings and drawables the keyboard draws with, and fills them from one of
 * three sources picked by theme name: a built-in theme that uses this app's resources, a zip file
 * whose path starts with '/', or the resources of another installed package. setTheme(String)
 * stores the name and runs setTheme(boolean), which resets the fields and loads the key-symbol and
 * window icons. It then either sets resource ids and colors for a built-in name or calls
 * loadExternalTheme; built-in ids become drawables in loadDrawable. Zip themes go through
 * LoadZipTheme, which parses skin.xml with a shared static handler and then pulls each image out
 * with loadZipDrawable, rebuilding nine-patch data with makeNinePatchChunk. If an external theme
 * fails, the darkplate look is used and a flag lets setTheme(true) retry later.
 */
package com.lantarix.android.tswipepro;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;
import android.util.TypedValue;

import com.lantarix.android.tswipepro.ui.UIMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * An instance must get a Context through setContext before setTheme runs, because setTheme reads
 * resources from the stored Context without a null check; the public fields are read directly by
 * the drawing code and change whenever setTheme runs.
 */
public class TSwipeTheme {
    static final String TAG = "com.lantarix.android.tswipepro.TSwipeTheme";

    /**
     * Supplies resources for built-in drawables, for nine-patch drawables built from zip entries
     * and for createPackageContext; loadDrawable is the only method that tolerates it being null.
     */
    private Context m_Context;

    public String Name;

    /**
     * Stays 0 after setTheme unless loadExternalTheme loads a package theme through the isGOTheme
     * branch, which copies TSwipe.Options.GoThemesKeyPadding.
     */
    public int KeyPadding;

    public int PaddingTop;
    public int PaddingBottom;
    public int PaddingLeft;
    public int PaddingRight;
    /**
     * setTheme sets this true together with the default paddings, and both external loaders set it
     * back to false after a successful load.
     */
    public boolean UseThemePadding;

    public int LangTextColor1;
    public int LangTextColor2;
    public boolean LangShadow;
    public int LangShadowColor;

    /**
     * Stays null for built-in themes because loadDrawable clears it; only the zip and package
     * loaders fill it, and a zip theme may leave it null and supply gradient colors instead.
     */
    public Drawable KeyboardBg;

    public GradientDrawable.Orientation BgOrientation;
    /**
     * setTheme copies BgColor2 here after a theme is chosen, so for a gradient theme it holds the
     * bottom color; the constructor starts all three colors at the same gray.
     */
    public int BgColor;
    public int BgColor1;
    public int BgColor2;

    /**
     * Rebuilt at the end of every full setTheme pass from BgOrientation, BgColor1 and BgColor2; it
     * is null from the constructor until the first setTheme.
     */
    public GradientDrawable BgGradient;

    public int AltCharColor, BaseCharColor1, BaseCharColor2;
    public boolean AltCharShadow, BaseCharShadow;
    public int AltCharShadowColor, BaseCharShadowColor;
    /**
     * The external loaders derive this from BaseCharColor2: false when CalBackColor picked black,
     * true when it picked white; built-in themes set it directly.
     */
    public boolean BaseCharDraw12;

    public int SpecialAltCharColor, SpecialBaseCharColor1, SpecialBaseCharColor2;
    public boolean SpecialAltCharShadow, SpecialBaseCharShadow;
    public int SpecialAltCharShadowColor, SpecialBaseCharShadowColor;
    public boolean SpecialBaseCharDraw12;

    public int PreviewCharColor;

    /**
     * Comes from m_nPreviewBg for built-in themes, from a fixed app resource for zip themes and
     * from the package when it has one.
     */
    public Drawable KeyPreviewBg;

    /**
     * For both external theme kinds this is loaded from the app's own white_key_bg_tswipe resource
     * rather than from the theme.
     */
    public Drawable KeyBgTSwipe;
    public Drawable KeyBgNormal;
    public Drawable KeyBgNormalDown;
    public Drawable KeyBgSpace;

    public Drawable KeyBgDark;
    public Drawable KeyBgDarkDown;
    public Drawable KeyBgDarkFixDown;
    public Drawable KeyBgDarker;
    public Drawable KeyBgDigit;

    public Drawable KeyBgAction;
    public Drawable KeyBgActionDown;

    /**
     * These symbol and icon drawables are loaded from the app's own resources on every full
     * setTheme pass, whatever theme is chosen, so external themes never replace them.
     */
    public Drawable KeySymTSwipeSettings;
    public Drawable KeySymSpace;
    public Drawable KeySymTab;
    public Drawable KeySymDelete;
    public Drawable KeySymDeleteRight;
    public Drawable KeySymCaps;
    public Drawable KeySymShift;
    public Drawable KeySymCut;
    public Drawable KeySymCopy;
    public Drawable KeySymPaste;
    public Drawable KeySymHide;
    public Drawable KeySymFastMenu;
    public Drawable KeySymUp;
    public Drawable KeySymDown;
    public Drawable KeySymLeft;
    public Drawable KeySymRight;
    public Drawable KeySymEnter;
    public Drawable KeySymSearch;
    public Drawable KeySymVoice;
    public Drawable KeySymBarcode;
    public Drawable KeySymLightUp;
    public Drawable KeySymLightDown;
    public Drawable KeySymMediaPlayPause;
    public Drawable KeySymMediaStop;
    public Drawable KeySymMediaNext;
    public Drawable KeySymMediaPrevious;
    public Drawable KeySymMediaForward;
    public Drawable KeySymMediaRewind;
    public Drawable KeySymMute;
    public Drawable KeySymVolumeDown;
    public Drawable KeySymVolumeUp;

    public Drawable KeyIconShift;
    public Drawable KeyIconCaps;
    public Drawable KeyIconAutoCase;

    public Drawable WindowIconOpacity;

    public Drawable WindowIconMoveXY;
    public Drawable WindowIconMoveX;
    public Drawable WindowIconMoveY;

    public Drawable WindowIconResizable;
    public Drawable WindowIconUnresizable;

    /**
     * True only after setTheme has applied the theme named "blank"; every full setTheme pass first
     * resets it to false.
     */
    public boolean Blank;

    /**
     * Set when an external theme fails to load and the darkplate fallback is used; while set,
     * setTheme(true) repeats the whole load, and setTheme(String) or a later successful external
     * load clears it.
     */
    private boolean m_blReloadTheme = false;

    /**
     * Resource ids for built-in themes; setTheme writes them per theme name and loadDrawable turns
     * them into the public drawables, so ids must be set before loadDrawable runs.
     */
    private int m_nPreviewBg;

    private int m_nKeyBgTSwipe;
    private int m_nKeyBgNormal;
    private int m_nKeyBgNormalDown;
    private int m_nKeyBgSpace;

    private int m_nKeyBgDark;
    private int m_nKeyBgDarkDown;
    private int m_nKeyBgDarkFixDown;
    private int m_nKeyBgDarker;
    private int m_nKeyBgDigit;

    private int m_nKeyBgAction;
    private int m_nKeyBgActionDown;

    /**
     * Sets defaults only; no drawable is loaded here because no Context exists yet, so every
     * drawable field stays null and BgGradient stays null until setContext and setTheme are
     * called.
     */
    public TSwipeTheme() {
        m_nPreviewBg = R.drawable.preview_background;

        m_nKeyBgTSwipe = R.drawable.iphone_key_bg_tswipe;
        m_nKeyBgNormal = R.drawable.iphone_key_bg_normal;
        m_nKeyBgNormalDown = R.drawable.iphone_key_bg_normal_down;
        // Space keys reuse the normal key image here and in every built-in branch of setTheme.
        m_nKeyBgSpace = R.drawable.iphone_key_bg_normal;

        m_nKeyBgDark = R.drawable.iphone_key_bg_dark;
        m_nKeyBgDarkDown = R.drawable.iphone_key_bg_dark_down;
        m_nKeyBgDarkFixDown = R.drawable.iphone_key_bg_dark_fix_down;
        m_nKeyBgDarker = R.drawable.iphone_key_bg_darker;
        m_nKeyBgDigit = R.drawable.iphone_key_bg_digit;

        m_nKeyBgAction = R.drawable.iphone_key_bg_action;
        m_nKeyBgActionDown = R.drawable.iphone_key_bg_action_down;

        Name = "iphone";
        Blank = false;

        KeyPadding = 0;

        PaddingTop = 0;
        PaddingBottom = 0;
        PaddingLeft = 0;
        PaddingRight = 0;

        BgOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
        BgColor = Color.rgb(200, 200, 200);
        BgColor1 = Color.rgb(200, 200, 200);
        BgColor2 = Color.rgb(200, 200, 200);

        LangTextColor1 = Color.rgb(140, 220, 255);
        LangTextColor2 = Color.BLACK;

        LangShadow = true;
        LangShadowColor = Color.rgb(0, 190, 255);

        AltCharColor = Color.rgb(150, 150, 150);
        AltCharShadow = false;
        AltCharShadowColor = 0;

        BaseCharColor1 = Color.rgb(0, 0, 0);
        BaseCharColor2 = Color.rgb(255, 255, 255);
        BaseCharDraw12 = true;
        BaseCharShadow = false;
        BaseCharShadowColor = 0;

        SpecialAltCharColor = Color.rgb(100, 100, 100);
        SpecialAltCharShadow = false;
        SpecialAltCharShadowColor = 0;

        SpecialBaseCharColor1 = Color.WHITE;
        // A zero color is used as a value here, not as missing data; setTheme resets
        // SpecialBaseCharDraw12 per theme, so this is only the constructor's starting state.
        SpecialBaseCharColor2 = 0;
        SpecialBaseCharDraw12 = false;
        SpecialBaseCharShadow = false;
        SpecialBaseCharShadowColor = 0;

        PreviewCharColor = Color.BLACK;
        BgGradient = null;
    }

    /**
     * Must run before setTheme, loadExternalTheme or loadZipDrawable, since each of them uses the
     * stored Context.
     */
    public void setContext(Context context) {
        m_Context = context;
    }

    /**
     * Looks the name up as a drawable in the given package's resources; getIdentifier returns 0
     * when no such resource exists, and the method then returns null so callers can test for a
     * missing image.
     */
    private Drawable loadExternalDrawable(Resources r, String name, String packageName) {
        int resourceId;
        resourceId = r.getIdentifier(name, "drawable", packageName);
        if (resourceId != 0) {
            return r.getDrawable(resourceId);
        } else {
            return null;
        }
    }

    /**
     * Returns Color.BLACK when the package has no color resource with this name, so a missing
     * color is indistinguishable from a theme that asks for black.
     */
    private int loadExternalColor(Resources r, String name, String packageName) {
        int resourceId;
        int nColor = Color.BLACK;
        resourceId = r.getIdentifier(name, "color", packageName);
        if (resourceId != 0) {
            TypedValue val = new TypedValue();
            // With resolveRefs false the raw data word of the value is taken as the color.
            r.getValue(resourceId, val, false);
            nColor = val.data;
        }
        return nColor;
    }

    /**
     * Linear search with exact, case-sensitive string comparison; an empty list gives false, and a
     * null s throws on the first comparison.
     */
    private boolean isInList(ArrayList<String> list, String s) {
        boolean res = false;
        for (int i = 0; i < list.size(); i++) {
            if (s.compareTo(list.get(i)) == 0) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Writes the raw nine-patch chunk bytes of a drawable to a file, reaching the chunk through
     * the private fields mNinePatch, mBitmap and mChunk by reflection; a missing field or blocked
     * access is logged and nothing is written.
     */
    public void saveChunk(NinePatchDrawable d, String outFileName) {
        try {
            Field f = NinePatchDrawable.class.getDeclaredField("mNinePatch");
            f.setAccessible(true);
            NinePatch np = (NinePatch) f.get(d);

            f = NinePatch.class.getDeclaredField("mBitmap");
            f.setAccessible(true);
            Bitmap b = (Bitmap) f.get(np);

            f = NinePatch.class.getDeclaredField("mChunk");
            f.setAccessible(true);
            byte[] chunk = (byte[]) f.get(np);

            File file = new File(outFileName);
            // The old file is deleted first, so opening it in append mode still produces a file
            // holding only this chunk.
            if (file.isFile()) {
                file.delete();
            }
            OutputStream output = new FileOutputStream(outFileName, true);
            try {
                output.write(chunk);
                output.flush();
            } finally {
                output.close();
            }

            // The bitmap size is logged only so the written chunk can be matched to its image.
            Log.e("saveChunk", "Chunk saved, bitmap " + b.getWidth() + "x" + b.getHeight());
        } catch (SecurityException e) {
            Log.e("saveChunk", "SecurityException " + e.getMessage());
        } catch (NoSuchFieldException e) {
            Log.e("saveChunk", "NoSuchFieldException " + e.getMessage());
        } catch (IllegalArgumentException e) {
            Log.e("saveChunk", "IllegalArgumentException " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e("saveChunk", "IllegalAccessException " + e.getMessage());
        } catch (FileNotFoundException e) {
            Log.e("saveChunk", "FileNotFoundException " + e.getMessage());
        } catch (IOException e) {
            Log.e("saveChunk", "IOException " + e.getMessage());
        }
    }

    /**
     * Builds a serialized nine-patch chunk from a raw .9.png bitmap that still has its one-pixel
     * marker frame, and writes the content padding into the padding argument; returns null when
     * either argument is null or the top-left pixel is not transparent. All coordinates stored are
     * relative to the bitmap with the frame cropped off, which is why each found x or y is reduced
     * by 1.
     */
    public byte[] makeNinePatchChunk(Bitmap bitmap, Rect padding) {
        if (bitmap == null || padding == null) {
            return null;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int x, y;
        int i, j, k, c, r;

        ArrayList<Integer> bx = new ArrayList<Integer>();
        ArrayList<Integer> by = new ArrayList<Integer>();
        ArrayList<Integer> nc = new ArrayList<Integer>();
        boolean ng;

        // the top-left corner of a raw nine-patch image must be transparent
        c = bitmap.getPixel(0, 0);
        // Only the alpha byte is tested here and in every later scan, so any non-zero alpha counts
        // as a marker pixel whatever its color.
        if ((c & 0xff000000) != 0) {
            return null;
        }

        // Records one div each time the top row switches between transparent and opaque; for
        // example, in a 10-pixel-wide image with opaque pixels at x 3 to 5, x=3 adds 2 and x=6
        // adds 5, giving bx = [2, 5], which marks cropped columns 2 to 4 as stretchable.
        ng = false;
        for (x = 1; x < w; x++) {
            c = bitmap.getPixel(x, 0);
            if ((ng == false) && ((c & 0xff000000) != 0)) {
                ng = true;
                bx.add(x - 1);
            } else if ((ng == true) && ((c & 0xff000000) == 0)) {
                ng = false;
                bx.add(x - 1);
            }
        }
        // Starts and ends come in pairs unless the marker runs into the last column, in which case
        // the count is odd.
        int numXDivs = bx.size();

        ng = false;
        // Same switch detection down the left column, giving row divs in cropped coordinates.
        for (y = 1; y < h; y++) {
            c = bitmap.getPixel(0, y);
            if ((ng == false) && ((c & 0xff000000) != 0)) {
                ng = true;
                by.add(y - 1);
            } else if ((ng == true) && ((c & 0xff000000) == 0)) {
                ng = false;
                by.add(y - 1);
            }
        }
        int numYDivs = by.size();

        // One color entry per region of the grid the divs cut out; with two x divs and two y divs
        // that is 3 × 3 = 9.
        int numColors = (numXDivs + 1) * (numYDivs + 1);

        // The bottom row marks the content area; the first opaque pixel from the left sets the
        // left padding, so in a 10-pixel-wide image a marker starting at x=2 gives paddingL = 1.
        // With no marker at all the padding stays 0.
        int paddingL = 0;
        for (x = 1; x < w - 1; x++) {
            c = bitmap.getPixel(x, h - 1);
            if ((c & 0xff000000) != 0) {
                paddingL = x - 1;
                break;
            }
        }
        int paddingR = 0;
        for (x = w - 2; x > 0; x--) {
            c = bitmap.getPixel(x, h - 1);
            if ((c & 0xff000000) != 0) {
                // Counting from the right edge of the cropped image: with width 10 and a marker
                // ending at x=7, paddingR = 10 - 2 - 7 = 1, so the cropped width 8 keeps content
                // in columns 1 to 6.
                paddingR = w - 2 - x;
                break;
            }
        }
        int paddingT = 0;
        // The right column marks the vertical content area, worked the same way as the left and
        // right padding.
        for (y = 1; y < h - 1; y++) {
            c = bitmap.getPixel(w - 1, y);
            if ((c & 0xff000000) != 0) {
                paddingT = y - 1;
                break;
            }
        }
        int paddingB = 0;
        for (y = h - 2; y > 0; y--) {
            c = bitmap.getPixel(w - 1, y);
            if ((c & 0xff000000) != 0) {
                paddingB = h - 2 - y;
                break;
            }
        }

        // Walks the grid row band by row band, and within each band column by column, in
        // original-image coordinates; i and t are the inclusive starts of the current band and
        // column.
        i = 1;
        for (k = 0; k <= by.size(); k++) {
            // The last band ends at h - 1 so the bottom marker row is excluded; the other bands
            // end one past the stored div, turning a cropped coordinate back into an original one.
            if (k == by.size()) {
                j = h - 1;
            } else {
                j = by.get(k) + 1;
            }

            int t = 1;
            for (r = 0; r <= bx.size(); r++) {
                int e;
                if (r == bx.size()) {
                    // The last column likewise stops before the right marker column at w - 1.
                    e = w - 1;
                } else {
                    e = bx.get(r) + 1;
                }
                ng = false;
                int tc = 0;
                int counter = 0;
                // Each region gets one color: its opaque color when every opaque pixel has the
                // same value and no transparent pixel follows an opaque one in scan order, 0 when
                // it has no opaque pixel, and 1 otherwise; a second, different opaque color ends
                // the scan at once.
                for (y = i; y < j; y++) {
                    for (x = t; x < e; x++) {
                        c = bitmap.getPixel(x, y);
                        if ((c & 0xff000000) == 0) {
                            if (counter > 0) {
                                ng = true;
                            }
                        } else {
                            counter++;
                            if ((counter > 1) && (c != tc)) {
                                ng = true;
                                break;
                            }
                            tc = c;
                        }
                    }
                    if (ng) {
                        break;
                    }
                }

                if (ng) {
                    // region has no single color
                    tc = 1;
                } else if (counter == 0) {
                    // transparent
                    tc = 0;
                }
                // Entries are added row-major, top band first, which is the order the chunk stores
                // them in.
                nc.add(tc);
                t = e;
            }
            i = j;
        }

        // A 32-byte header followed by one 4-byte word per x div, y div and region color; for bx =
        // [2, 5], by = [2, 5] that is 32 + 4 × (2 + 2 + 9) = 84 bytes.
        byte[] chunk = new byte[32 + 4 * (numXDivs + numYDivs + numColors)];
        // Byte 0 is set to 1 and bytes 1 to 3 hold the three counts as single bytes; bytes 4 to 11
        // stay zero.
        chunk[0] = (byte) 1;
        chunk[1] = (byte) numXDivs;
        chunk[2] = (byte) numYDivs;
        chunk[3] = (byte) numColors;
        // The four padding values occupy bytes 12 to 27 in the order left, right, top, bottom.
        int index = 12;

        for (i = 0; i < 4; i++) {
            // Each int is written low byte first, so paddingL = 1 becomes the bytes 1, 0, 0, 0.
            chunk[index] = (byte) (paddingL >>> 8 * i);
            index++;
        }
        for (i = 0; i < 4; i++) {
            chunk[index] = (byte) (paddingR >>> 8 * i);
            index++;
        }
        for (i = 0; i < 4; i++) {
            chunk[index] = (byte) (paddingT >>> 8 * i);
            index++;
        }
        for (i = 0; i < 4; i++) {
            chunk[index] = (byte) (paddingB >>> 8 * i);
            index++;
        }
        // Bytes 28 to 31 stay zero, and the div and color words follow from byte 32 in the same
        // low-byte-first form.
        index = 32;

        for (x = 0; x < bx.size(); x++) {
            j = ((int) bx.get(x));
            for (i = 0; i < 4; i++) {
                chunk[index] = (byte) (j >>> 8 * i);
                index++;
            }
        }
        for (k = 0; k < by.size(); k++) {
            j = ((int) by.get(k));
            for (i = 0; i < 4; i++) {
                chunk[index] = (byte) (j >>> 8 * i);
                index++;
            }
        }
        for (r = 0; r < nc.size(); r++) {
            j = ((int) nc.get(r));
            for (i = 0; i < 4; i++) {
                chunk[index] = (byte) (j >>> 8 * i);
                index++;
            }
        }

        // The caller's Rect receives the padding only when a chunk is returned; the early null
        // returns leave it unchanged.
        padding.left = paddingL;
        padding.top = paddingT;
        padding.right = paddingR;
        padding.bottom = paddingB;
        return chunk;
    }

    /**
     * Opens the zip again and returns the first entry under a "drawable..." folder whose file name
     * matches drawableFileName, preferring the copy in searchFolder; fileNameList must hold every
     * file entry of the zip, as collected by loadExternalTheme. Returns null when nothing matches
     * or reading fails.
     */
    private Drawable loadZipDrawable(String name, ArrayList<String> fileNameList, String searchFolder, String drawableFileName) {
        Drawable d = null;
        ZipInputStream zis = null;
        try {
            FileInputStream fis = new FileInputStream(name);
            zis = new ZipInputStream(fis);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if ((!ze.isDirectory())) {
                    String fileName = ze.getName();
                    // Only entries whose path begins with "drawable" and contains a folder
                    // separator are considered; the part before the first '/' is the folder and
                    // the rest is the file name.
                    if (fileName.indexOf("drawable") == 0) {
                        int loc = fileName.indexOf('/');
                        if (loc >= 0) {
                            boolean loadDrawable = true;
                            String folderName = fileName.substring(0, loc);
                            fileName = fileName.substring(loc + 1);
                            // prefer the file from the folder matching the screen density
                            if (searchFolder.compareTo(folderName) != 0) {
                                // A copy in another folder is skipped when the preferred folder
                                // has the same file; with entries drawable/key.png and
                                // drawable-hdpi/key.png and searchFolder drawable-hdpi, only the
                                // second is loaded, while a file found only in drawable-mdpi is
                                // still used.
                                String searchFileName = searchFolder + '/' + fileName;
                                if (isInList(fileNameList, searchFileName)) {
                                    loadDrawable = false;
                                }
                            }

                            // The file name match ignores case, but the preferred-folder check
                            // above uses exact case.
                            if (loadDrawable && (fileName.compareToIgnoreCase(drawableFileName) == 0)) {
                                // Raw nine-patch images are decoded as plain bitmaps, so the chunk
                                // and padding are rebuilt from the marker frame before the
                                // drawable is created.
                                if (fileName.indexOf(".9.png") >= 0) {
                                    Bitmap bitmap = BitmapFactory.decodeStream(zis);
                                    Rect padding = new Rect();
                                    byte[] chunk = makeNinePatchChunk(bitmap, padding);
                                    // The one-pixel marker frame is cropped away, matching the
                                    // cropped coordinates makeNinePatchChunk wrote into the chunk.
                                    Bitmap crop = Bitmap.createBitmap(bitmap,
                                            1, 1, bitmap.getWidth() - 2, bitmap.getHeight() - 2);
                                    d = new NinePatchDrawable(m_Context.getResources(),
                                            crop, chunk, padding, fileName);
                                } else {
                                    d = Drawable.createFromStream(zis, fileName);
                                }
                                // Stops at the first match, so later entries with the same name
                                // are never read.
                                break;
                            }
                        }
                    }
                    zis.closeEntry();
                }
            }
            zis.close();
        } catch (Exception ignored) {
            // Any failure ends the search; d keeps whatever was assigned before the exception,
            // which is null unless the failure came after the drawable was built.
            FileManager.closeQuietly(zis);
        }
        return d;
    }

    /**
     * Picks black or white to contrast with a color by averaging its red, green and blue bytes,
     * ignoring alpha: white text 0xFFFFFFFF averages 255 and gives black, while rgb(60, 90, 0)
     * averages 50 and gives white; an average of exactly 127 still gives white.
     */
    private int CalBackColor(int color) {
        int r = (color & 0x00ff0000) >> 16;
        int g = (color & 0x0000ff00) >> 8;
        int b = color & 0x000000ff;
        int br = (r + g + b) / 3;
        if (br > 127) {
            color = Color.BLACK;
        } else {
            color = Color.WHITE;
        }
        return color;
    }

    /**
     * Static, so one handler is shared by every TSwipeTheme instance, and its fields are read
     * right after each parse.
     */
    private static ThemeXmlHandler m_ThemeXml = new ThemeXmlHandler();

    /**
     * Parses skin.xml from the zip stream, which must be positioned on that entry, then loads the
     * images skin.xml names and copies its colors into the public fields; returns true only when
     * every key background could be loaded.
     */
    private boolean LoadZipTheme(String name, ZipInputStream zis, ArrayList<String> fileNameList) {
        boolean okay = false;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            XMLReader xr = spf.newSAXParser().getXMLReader();
            InputSource is = new InputSource();

            xr.setContentHandler(m_ThemeXml);
            // external entities are never loaded from theme files
            xr.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // A ZipInputStream positioned on an entry reads only that entry's data, so the parser
            // sees just skin.xml.
            is.setByteStream(zis);
            xr.parse(is);

            // This closes the stream the caller opened; images are later read through fresh
            // streams in loadZipDrawable.
            zis.close();

            String searchFolder;
            // Density buckets: up to 120 dpi uses drawable-ldpi, up to 160 drawable-mdpi, anything
            // higher drawable-hdpi, so 160 picks mdpi and 240 picks hdpi.
            if (UIMetrics.ScreenDensityDpi <= 120) {
                searchFolder = "drawable-ldpi";
            } else if (UIMetrics.ScreenDensityDpi <= 160) {
                searchFolder = "drawable-mdpi";
            } else {
                searchFolder = "drawable-hdpi";
            }

            // Each call reopens and scans the zip file from the start.
            KeyboardBg = loadZipDrawable(name, fileNameList, searchFolder, m_ThemeXml.background_image);
            KeyBgNormal = loadZipDrawable(name, fileNameList, searchFolder, m_ThemeXml.key_background_normal);
            KeyBgNormalDown = loadZipDrawable(name, fileNameList, searchFolder, m_ThemeXml.key_background_pressed);
            KeyBgDark = loadZipDrawable(name, fileNameList, searchFolder, m_ThemeXml.mod_key_background_normal);
            KeyBgDarkDown = loadZipDrawable(name, fileNameList, searchFolder, m_ThemeXml.mod_key_background_pressed);
            KeyBgDarkFixDown = loadZipDrawable(name, fileNameList, searchFolder, m_ThemeXml.mod_key_background_pressed_on);

            // Only six images come from the theme; space, darker, digit and action keys reuse them
            // by reference.
            KeyBgSpace = KeyBgNormal;
            KeyBgDarker = KeyBgDark;
            KeyBgDigit = KeyBgNormal;
            KeyBgAction = KeyBgDark;
            KeyBgActionDown = KeyBgDarkDown;

            // The keyboard background is not required here, unlike package themes; the aliased
            // fields are non-null exactly when their sources are, so the test reduces to the six
            // loaded key images.
            if ((KeyBgNormal != null)
                    && (KeyBgNormalDown != null)
                    && (KeyBgSpace != null)
                    && (KeyBgDark != null)
                    && (KeyBgDarkDown != null)
                    && (KeyBgDarkFixDown != null)
                    && (KeyBgDarker != null)
                    && (KeyBgDigit != null)
                    && (KeyBgAction != null)
                    && (KeyBgActionDown != null)
                    ) {
                okay = true;

                // Without a background image the gradient colors come from skin.xml; setTheme
                // later builds BgGradient from them.
                if (KeyboardBg == null) {
                    BgOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
                    BgColor1 = m_ThemeXml.background_color_top;
                    BgColor2 = m_ThemeXml.background_color_bottom;
                }

                Resources r = m_Context.getResources();
                // The swipe key and key preview backgrounds come from the app's own resources for
                // zip themes.
                KeyBgTSwipe = r.getDrawable(R.drawable.white_key_bg_tswipe);
                KeyPreviewBg = r.getDrawable(R.drawable.preview_background);

                BaseCharColor1 = m_ThemeXml.colors_label;
                // The second label color is the contrasting black or white from CalBackColor, and
                // Draw12 is turned on only when that contrast color is white.
                BaseCharColor2 = CalBackColor(BaseCharColor1);
                if (BaseCharColor2 == Color.BLACK) {
                    BaseCharDraw12 = false;
                } else {
                    BaseCharDraw12 = true;
                }
                // A shadow color of 0 in skin.xml means no shadow, so a fully transparent black
                // shadow cannot be requested.
                if (m_ThemeXml.colors_shadow != 0) {
                    BaseCharShadow = true;
                    BaseCharShadowColor = m_ThemeXml.colors_shadow;
                } else {
                    BaseCharShadow = false;
                }

                AltCharColor = m_ThemeXml.colors_alt_label;
                // Alternate labels on special keys reuse the normal alternate label color and
                // shadow.
                SpecialAltCharColor = AltCharColor;
                if (m_ThemeXml.colors_alt_shadow != 0) {
                    AltCharShadow = true;
                    AltCharShadowColor = m_ThemeXml.colors_alt_shadow;
                    SpecialAltCharShadow = true;
                    SpecialAltCharShadowColor = AltCharShadowColor;
                } else {
                    AltCharShadow = false;
                    SpecialAltCharShadow = false;
                }

                // Labels on modifier keys get their own color from skin.xml, with contrast color
                // and Draw12 derived the same way as for normal labels.
                SpecialBaseCharColor1 = m_ThemeXml.colors_mod_label;
                SpecialBaseCharColor2 = CalBackColor(SpecialBaseCharColor1);
                if (SpecialBaseCharColor2 == Color.BLACK) {
                    SpecialBaseCharDraw12 = false;
                } else {
                    SpecialBaseCharDraw12 = true;
                }

                if (m_ThemeXml.colors_mod_shadow != 0) {
                    SpecialBaseCharShadow = true;
                    SpecialBaseCharShadowColor = m_ThemeXml.colors_mod_shadow;
                } else {
                    SpecialBaseCharShadow = false;
                }

                // Zip themes use the default paddings with UseThemePadding off, and the language
                // label colors are reset to fixed values.
                UseThemePadding = false;

                LangTextColor1 = Color.rgb(140, 220, 255);
                LangTextColor2 = Color.BLACK;

                LangShadow = true;
                LangShadowColor = Color.rgb(0, 190, 255);
            }
        } catch (Exception e) {
            // Any failure while parsing or loading turns into a false result; fields assigned
            // before the failure keep their new values.
            Log.e(TAG, e.getMessage());
            okay = false;
        }

        return okay;
    }

    /**
     * Loads an external theme: a name starting with '/' is a zip file path, any other name is an
     * installed package name; returns true only when the theme's key backgrounds could all be
     * loaded.
     */
    public boolean loadExternalTheme(String name) {
        boolean okay = false;

        if (name.indexOf('/') == 0) {
            // zip theme
            ZipInputStream zis = null;
            ZipInputStream zis1 = null;
            try {
                FileInputStream fis = new FileInputStream(name);
                zis = new ZipInputStream(fis);
                ZipEntry ze;
                ArrayList<String> fileNameList = new ArrayList<String>();
                // First pass collects every file entry name, which loadZipDrawable needs to decide
                // whether a density-specific copy exists.
                while ((ze = zis.getNextEntry()) != null) {
                    String fileName = ze.getName();
                    if (!ze.isDirectory()) {
                        fileNameList.add(fileName);
                    }
                }
                zis.close();

                // Second pass looks for skin.xml, compared without regard to case; a zip without
                // it leaves okay false.
                FileInputStream fis1 = new FileInputStream(name);
                zis1 = new ZipInputStream(fis1);
                while ((ze = zis1.getNextEntry()) != null) {
                    if ((!ze.isDirectory())) {
                        String fileName = ze.getName();
                        if (fileName.compareToIgnoreCase("skin.xml") == 0) {
                            // The open stream is handed over positioned on skin.xml, and only the
                            // first such entry is used.
                            okay = LoadZipTheme(name, zis1, fileNameList);
                            break;
                        }
                    }
                }
                zis1.close();

            } catch (Exception e) {
                // On failure both streams are closed quietly, since either one may still be open.
                FileManager.closeQuietly(zis);
                FileManager.closeQuietly(zis1);
                Log.e(TAG, e.getMessage());
            }

            return okay;
        }

        // theme from an installed package
        Resources rEx;
        try {
            Context c;
            // Opens the named package's context so its resources can be read; a package that is
            // not installed throws NameNotFoundException and the method returns false.
            c = m_Context.createPackageContext(name, 128);

            Resources r = m_Context.getResources();
            // The swipe key background always comes from this app's resources, even for package
            // themes.
            KeyBgTSwipe = r.getDrawable(R.drawable.white_key_bg_tswipe);

            rEx = c.getResources();

            boolean isGOTheme;
            // The presence of a "keyboard_background" drawable selects the resource naming scheme:
            // without it the isGOTheme names are tried, using "background" and the func key
            // images.
            KeyboardBg = loadExternalDrawable(rEx, "keyboard_background", name);

            if (KeyboardBg == null) {
                isGOTheme = true;
                KeyboardBg = loadExternalDrawable(rEx, "background", name);
                KeyBgNormal = loadExternalDrawable(rEx, "btn_keyboard_key_normal", name);
                KeyBgNormalDown = loadExternalDrawable(rEx, "btn_keyboard_key_pressed", name);
                KeyBgDark = loadExternalDrawable(rEx, "btn_keyboard_key_func_normal", name);
                KeyBgDarkDown = loadExternalDrawable(rEx, "btn_keyboard_key_func_pressed", name);
                // The isGOTheme layout has no separate image for a latched modifier, so the
                // pressed modifier image is reused.
                KeyBgDarkFixDown = KeyBgDarkDown;
            } else {
                isGOTheme = false;
                KeyBgNormal = loadExternalDrawable(rEx, "btn_keyboard_key_normal", name);
                KeyBgNormalDown = loadExternalDrawable(rEx, "btn_keyboard_key_pressed", name);
                KeyBgDark = loadExternalDrawable(rEx, "btn_keyboard_key_alt_normal", name);
                KeyBgDarkDown = loadExternalDrawable(rEx, "btn_keyboard_key_alt_pressed", name);
                KeyBgDarkFixDown = loadExternalDrawable(rEx, "btn_keyboard_key_alt_pressed_on", name);

                // Missing alt images fall back to the normal key images, so a package with only
                // normal key images can still pass the check below.
                if (KeyBgDark == null) {
                    KeyBgDark = KeyBgNormal;
                }

                if (KeyBgDarkDown == null) {
                    KeyBgDarkDown = KeyBgNormalDown;
                }

                // The latched modifier image falls back first to the pressed alt image and then to
                // the normal pressed image.
                if (KeyBgDarkFixDown == null) {
                    KeyBgDarkFixDown = loadExternalDrawable(rEx, "btn_keyboard_key_alt_pressed", name);
                    if (KeyBgDarkFixDown == null) {
                        KeyBgDarkFixDown = loadExternalDrawable(rEx, "btn_keyboard_key_pressed", name);
                    }
                }
            }

            KeyBgSpace = KeyBgNormal;
            KeyBgDarker = KeyBgDark;
            KeyBgDigit = KeyBgNormal;

            KeyBgAction = KeyBgDark;
            KeyBgActionDown = KeyBgDarkDown;

            // Unlike zip themes, package themes must provide a keyboard background; if any image
            // is missing the fields keep what was loaded, and setTheme's fallback later replaces
            // the key images.
            if ((KeyboardBg != null) &&
                    (KeyBgNormal != null) &&
                    (KeyBgNormalDown != null) &&
                    (KeyBgSpace != null) &&
                    (KeyBgDark != null) &&
                    (KeyBgDarkDown != null) &&
                    (KeyBgDarkFixDown != null) &&
                    (KeyBgDarker != null) &&
                    (KeyBgDigit != null) &&
                    (KeyBgAction != null) &&
                    (KeyBgActionDown != null)
                    ) {
                okay = true;

                // The package's own preview background is used when present, otherwise the app's
                // default.
                KeyPreviewBg = loadExternalDrawable(rEx, "keyboard_key_feedback_background", name);
                if (KeyPreviewBg == null) {
                    KeyPreviewBg = r.getDrawable(R.drawable.preview_background);
                }

                if (isGOTheme) {
                    BaseCharColor1 = loadExternalColor(rEx, "keyTextColor", name);
                    // Alternate labels reuse the main text color with alpha forced to 0xE0:
                    // keyTextColor 0xFF112233 gives 0xE0112233.
                    AltCharColor = 0xE0000000 | ((BaseCharColor1) & 0x00ffffff);
                    // A missing preview text color comes back as black from loadExternalColor.
                    PreviewCharColor = loadExternalColor(rEx, "key_preview_text_color", name);
                } else {
                    BaseCharColor1 = loadExternalColor(rEx, "text_color", name);
                    AltCharColor = loadExternalColor(rEx, "text_color2", name);
                }
                // The contrast color and Draw12 flag are derived as for zip themes, and special
                // keys copy the normal colors with Draw12 forced on.
                BaseCharColor2 = CalBackColor(BaseCharColor1);
                if (BaseCharColor2 == Color.BLACK) {
                    BaseCharDraw12 = false;
                } else {
                    BaseCharDraw12 = true;
                }

                SpecialBaseCharColor1 = BaseCharColor1;
                SpecialBaseCharColor2 = BaseCharColor2;
                SpecialAltCharColor = AltCharColor;
                SpecialBaseCharDraw12 = true;

                if (isGOTheme) {
                    // Only the isGOTheme layout takes the configured key padding; the other layout
                    // keeps KeyPadding at the 0 setTheme set.
                    KeyPadding = TSwipe.Options.GoThemesKeyPadding;
                }
                UseThemePadding = false;

                LangTextColor1 = Color.rgb(140, 220, 255);
                LangTextColor2 = Color.BLACK;

                LangShadow = true;
                LangShadowColor = Color.rgb(0, 190, 255);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }

        return okay;
    }

    /**
     * Turns the stored built-in resource ids into the key and preview drawables and clears
     * KeyboardBg; does nothing when no Context is set. setTheme skips it after a successful
     * external load, since that would overwrite the external images.
     */
    public void loadDrawable() {
        if (m_Context != null) {
            Resources r = m_Context.getResources();
            KeyPreviewBg = r.getDrawable(m_nPreviewBg);

            KeyboardBg = null;

            KeyBgTSwipe = r.getDrawable(m_nKeyBgTSwipe);
            KeyBgNormal = r.getDrawable(m_nKeyBgNormal);
            KeyBgNormalDown = r.getDrawable(m_nKeyBgNormalDown);
            KeyBgSpace = r.getDrawable(m_nKeyBgSpace);

            KeyBgDark = r.getDrawable(m_nKeyBgDark);
            KeyBgDarkDown = r.getDrawable(m_nKeyBgDarkDown);
            KeyBgDarkFixDown = r.getDrawable(m_nKeyBgDarkFixDown);

            KeyBgDarker = r.getDrawable(m_nKeyBgDarker);
            KeyBgDigit = r.getDrawable(m_nKeyBgDigit);

            KeyBgAction = r.getDrawable(m_nKeyBgAction);
            KeyBgActionDown = r.getDrawable(m_nKeyBgActionDown);
        }
    }

    /**
     * Applies the theme named by Name; with doReloadTheme false it always runs, with true it runs
     * only while m_blReloadTheme is set, so setTheme(true) retries a failed external theme and is
     * a no-op otherwise.
     */
    public void setTheme(boolean doReloadTheme) {
        if ((doReloadTheme == false) || m_blReloadTheme) {

            // Cleared only when loadExternalTheme succeeds, whose drawables must not be replaced
            // by loadDrawable.
            boolean isLoadDrawable = true;

            Blank = false;

            BgOrientation = GradientDrawable.Orientation.TOP_BOTTOM;

            KeyPadding = 0;

            // Default padding for every theme: 2 on the left and right, 0 top and bottom;
            // gingerbread and honeycomb widen the sides to 6.
            UseThemePadding = true;
            PaddingTop = 0;
            PaddingBottom = 0;
            PaddingLeft = 2;
            PaddingRight = 2;

            LangTextColor1 = Color.rgb(140, 220, 255);
            LangTextColor2 = Color.BLACK;

            LangShadow = true;
            LangShadowColor = Color.rgb(0, 190, 255);

            AltCharShadow = false;
            AltCharShadowColor = 0;

            BaseCharShadow = false;
            BaseCharShadowColor = 0;

            SpecialAltCharShadow = false;
            SpecialAltCharShadowColor = 0;

            SpecialBaseCharShadow = false;
            SpecialBaseCharShadowColor = 0;

            PreviewCharColor = 0;

            // All theme drawables are cleared here so no image from the previous theme survives;
            // either loadDrawable or the external loader refills them.
            KeyPreviewBg = null;

            KeyboardBg = null;

            KeyBgTSwipe = null;
            KeyBgNormal = null;
            KeyBgNormalDown = null;
            KeyBgSpace = null;

            KeyBgDark = null;
            KeyBgDarkDown = null;
            KeyBgDarkFixDown = null;

            KeyBgDarker = null;
            KeyBgDigit = null;

            KeyBgAction = null;
            KeyBgActionDown = null;

            // Throws if setContext has not been called.
            Resources r = m_Context.getResources();

            KeySymTSwipeSettings = r.getDrawable(R.drawable.sym_keyboard_tswipe_settings);
            KeySymSpace = r.getDrawable(R.drawable.sym_keyboard_space);
            KeySymTab = r.getDrawable(R.drawable.sym_keyboard_tab);
            KeySymDelete = r.getDrawable(R.drawable.sym_keyboard_delete);
            KeySymDeleteRight = r.getDrawable(R.drawable.sym_keyboard_delete_right);
            KeySymCaps = r.getDrawable(R.drawable.sym_keyboard_caps);
            KeySymShift = r.getDrawable(R.drawable.sym_keyboard_shift);
            KeySymCut = r.getDrawable(R.drawable.sym_keyboard_cut);
            KeySymCopy = r.getDrawable(R.drawable.sym_keyboard_copy);
            KeySymPaste = r.getDrawable(R.drawable.sym_keyboard_paste);
            KeySymHide = r.getDrawable(R.drawable.sym_keyboard_hide);
            KeySymFastMenu = r.getDrawable(R.drawable.sym_keyboard_fast_menu);
            KeySymUp = r.getDrawable(R.drawable.sym_keyboard_up);
            KeySymDown = r.getDrawable(R.drawable.sym_keyboard_down);
            KeySymLeft = r.getDrawable(R.drawable.sym_keyboard_left);
            KeySymRight = r.getDrawable(R.drawable.sym_keyboard_right);
            KeySymEnter = r.getDrawable(R.drawable.sym_keyboard_enter);
            KeySymSearch = r.getDrawable(R.drawable.sym_keyboard_search);
            KeySymVoice = r.getDrawable(R.drawable.sym_keyboard_voice);
            KeySymBarcode = r.getDrawable(R.drawable.sym_keyboard_barcode);
            KeySymLightUp = r.getDrawable(R.drawable.sym_keyboard_light_up);
            KeySymLightDown = r.getDrawable(R.drawable.sym_keyboard_light_down);
            KeySymMediaPlayPause = r.getDrawable(R.drawable.sym_keyboard_media_play_pause);
            KeySymMediaStop = r.getDrawable(R.drawable.sym_keyboard_media_stop);
            KeySymMediaNext = r.getDrawable(R.drawable.sym_keyboard_media_next);
            KeySymMediaPrevious = r.getDrawable(R.drawable.sym_keyboard_media_previous);
            KeySymMediaForward = r.getDrawable(R.drawable.sym_keyboard_media_forward);
            KeySymMediaRewind = r.getDrawable(R.drawable.sym_keyboard_media_rewind);
            KeySymMute = r.getDrawable(R.drawable.sym_keyboard_mute);
            KeySymVolumeDown = r.getDrawable(R.drawable.sym_keyboard_volume_down);
            KeySymVolumeUp = r.getDrawable(R.drawable.sym_keyboard_volume_up);

            KeyIconShift = r.getDrawable(R.drawable.key_icon_shift);
            KeyIconCaps = r.getDrawable(R.drawable.key_icon_caps);
            KeyIconAutoCase = r.getDrawable(R.drawable.key_icon_auto_case);

            WindowIconOpacity = r.getDrawable(R.drawable.window_opacity);

            WindowIconMoveXY = r.getDrawable(R.drawable.window_move_hv);
            WindowIconMoveX = r.getDrawable(R.drawable.window_move_h);
            WindowIconMoveY = r.getDrawable(R.drawable.window_move_v);

            WindowIconResizable = r.getDrawable(R.drawable.window_resizable);
            WindowIconUnresizable = r.getDrawable(R.drawable.window_unresizable);

            // The preview background and preview text color are reset before the name is matched;
            // only darkplate and the fallback change them.
            m_nPreviewBg = R.drawable.preview_background;
            PreviewCharColor = Color.BLACK;

            // Names are compared exactly and case-sensitively; any name that matches no built-in
            // theme is treated as an external theme.
            if (Name.compareTo("blank") == 0) {
                // Only the swipe key image is changed for blank, so the other key background ids
                // keep the values left by the previous theme or the constructor.
                m_nKeyBgTSwipe = R.drawable.white_key_bg_tswipe;

                BgColor1 = Color.WHITE;
                BgColor2 = Color.WHITE;
                BaseCharColor1 = Color.BLACK;
                BaseCharColor2 = Color.WHITE;
                BaseCharDraw12 = true;

                LangTextColor1 = Color.BLACK;
                LangTextColor2 = Color.WHITE;
                LangShadow = false;

                AltCharColor = Color.rgb(150, 150, 150);
                
                SpecialBaseCharColor1 = Color.BLACK;
                SpecialBaseCharColor2 = Color.WHITE;
                SpecialAltCharColor = Color.rgb(100, 100, 100);
                SpecialBaseCharDraw12 = false;

                // Blank is the only theme that sets this flag.
                Blank = true;
            } else
                if (Name.compareTo("white") == 0) {
                    m_nKeyBgTSwipe = R.drawable.white_key_bg_tswipe;
                    m_nKeyBgNormal = R.drawable.white_key_bg_normal;
                    m_nKeyBgNormalDown = R.drawable.white_key_bg_normal_down;
                    m_nKeyBgSpace = R.drawable.white_key_bg_normal;

                    m_nKeyBgDark = R.drawable.white_key_bg_dark;
                    m_nKeyBgDarkDown = R.drawable.white_key_bg_dark_down;
                    m_nKeyBgDarkFixDown = R.drawable.white_key_bg_dark_fix_down;
                    m_nKeyBgDarker = R.drawable.white_key_bg_darker;
                    m_nKeyBgDigit = R.drawable.white_key_bg_digit;

                    m_nKeyBgAction = R.drawable.white_key_bg_action;
                    m_nKeyBgActionDown = R.drawable.white_key_bg_action_down;

                    BgColor1 = Color.rgb(200, 200, 200);
                    BgColor2 = Color.rgb(200, 200, 200);
                    BaseCharColor1 = Color.rgb(0, 0, 0);
                    BaseCharColor2 = Color.rgb(255, 255, 255);
                    BaseCharDraw12 = true;

                    AltCharColor = Color.rgb(150, 150, 150);

                    SpecialBaseCharColor1 = Color.WHITE;
                    SpecialBaseCharColor2 = Color.BLACK;
                    SpecialAltCharColor = Color.rgb(100, 100, 100);
                    SpecialBaseCharDraw12 = false;
                } else
                    if (Name.compareTo("black") == 0) {
                        m_nKeyBgTSwipe = R.drawable.black_key_bg_tswipe;
                        m_nKeyBgNormal = R.drawable.black_key_bg_normal;
                        m_nKeyBgNormalDown = R.drawable.black_key_bg_normal_down;
                        m_nKeyBgSpace = R.drawable.black_key_bg_normal;

                        m_nKeyBgDark = R.drawable.black_key_bg_dark;
                        m_nKeyBgDarkDown = R.drawable.black_key_bg_dark_down;
                        m_nKeyBgDarkFixDown = R.drawable.black_key_bg_dark_fix_down;
                        m_nKeyBgDarker = R.drawable.black_key_bg_darker;
                        m_nKeyBgDigit = R.drawable.black_key_bg_digit;

                        m_nKeyBgAction = R.drawable.black_key_bg_action;
                        m_nKeyBgActionDown = R.drawable.black_key_bg_action_down;

                        BgColor1 = Color.rgb(40, 43, 47);
                        BgColor2 = Color.rgb(40, 43, 47);
                        BaseCharColor1 = Color.rgb(210, 210, 210);
                        BaseCharColor2 = Color.rgb(0, 0, 0);
                        BaseCharDraw12 = false;

                        AltCharColor = Color.rgb(150, 150, 150);

                        SpecialBaseCharColor1 = Color.WHITE;
                        // Themes with a dark background use 0 as the second special label color,
                        // paired with Draw12 off.
                        SpecialBaseCharColor2 = 0;
                        SpecialAltCharColor = Color.rgb(150, 150, 150);
                        SpecialBaseCharDraw12 = false;
                    } else
                        if (Name.compareTo("gray") == 0) {
                            m_nKeyBgTSwipe = R.drawable.gray_key_bg_tswipe;
                            m_nKeyBgNormal = R.drawable.gray_key_bg_normal;
                            m_nKeyBgNormalDown = R.drawable.gray_key_bg_normal_down;
                            m_nKeyBgSpace = R.drawable.gray_key_bg_normal;

                            m_nKeyBgDark = R.drawable.gray_key_bg_dark;
                            m_nKeyBgDarkDown = R.drawable.gray_key_bg_dark_down;
                            m_nKeyBgDarkFixDown = R.drawable.gray_key_bg_dark_fix_down;
                            m_nKeyBgDarker = R.drawable.gray_key_bg_darker;
                            m_nKeyBgDigit = R.drawable.gray_key_bg_digit;

                            m_nKeyBgAction = R.drawable.gray_key_bg_action;
                            m_nKeyBgActionDown = R.drawable.gray_key_bg_action_down;

                            BgColor1 = Color.rgb(40, 43, 47);
                            BgColor2 = Color.rgb(40, 43, 47);
                            BaseCharColor1 = Color.rgb(255, 255, 255);
                            BaseCharColor2 = Color.rgb(0, 0, 0);
                            BaseCharDraw12 = false;

                            AltCharColor = Color.rgb(180, 180, 180);

                            SpecialBaseCharColor1 = Color.WHITE;
                            SpecialBaseCharColor2 = 0;
                            SpecialAltCharColor = Color.rgb(180, 180, 180);
                            SpecialBaseCharDraw12 = false;
                        } else
                            if (Name.compareTo("pink") == 0) {
                                m_nKeyBgTSwipe = R.drawable.pink_key_bg_tswipe;
                                m_nKeyBgNormal = R.drawable.pink_key_bg_normal;
                                m_nKeyBgNormalDown = R.drawable.pink_key_bg_normal_down;
                                m_nKeyBgSpace = R.drawable.pink_key_bg_normal;

                                m_nKeyBgDark = R.drawable.pink_key_bg_dark;
                                m_nKeyBgDarkDown = R.drawable.pink_key_bg_dark_down;
                                m_nKeyBgDarkFixDown = R.drawable.pink_key_bg_dark_fix_down;
                                m_nKeyBgDarker = R.drawable.pink_key_bg_darker;
                                m_nKeyBgDigit = R.drawable.pink_key_bg_digit;

                                m_nKeyBgAction = R.drawable.pink_key_bg_action;
                                m_nKeyBgActionDown = R.drawable.pink_key_bg_action_down;

                                BgColor1 = Color.rgb(220, 90, 180);
                                BgColor2 = Color.rgb(220, 90, 180);
                                BaseCharColor1 = Color.rgb(0, 0, 0);
                                BaseCharColor2 = Color.rgb(255, 255, 255);
                                BaseCharDraw12 = true;

                                AltCharColor = Color.rgb(150, 150, 150);

                                SpecialBaseCharColor1 = Color.WHITE;
                                SpecialBaseCharColor2 = Color.rgb(180, 0, 160);
                                SpecialAltCharColor = Color.rgb(180, 0, 160);
                                SpecialBaseCharDraw12 = false;
                            } else
                                if (Name.compareTo("blue") == 0) {
                                    m_nKeyBgTSwipe = R.drawable.blue_key_bg_tswipe;
                                    m_nKeyBgNormal = R.drawable.blue_key_bg_normal;
                                    m_nKeyBgNormalDown = R.drawable.blue_key_bg_normal_down;
                                    m_nKeyBgSpace = R.drawable.blue_key_bg_normal;

                                    m_nKeyBgDark = R.drawable.blue_key_bg_dark;
                                    m_nKeyBgDarkDown = R.drawable.blue_key_bg_dark_down;
                                    m_nKeyBgDarkFixDown = R.drawable.blue_key_bg_dark_fix_down;
                                    m_nKeyBgDarker = R.drawable.blue_key_bg_darker;
                                    m_nKeyBgDigit = R.drawable.blue_key_bg_digit;

                                    m_nKeyBgAction = R.drawable.blue_key_bg_action;
                                    m_nKeyBgActionDown = R.drawable.blue_key_bg_action_down;

                                    BaseCharColor1 = Color.rgb(0, 0, 0);
                                    BaseCharColor2 = Color.rgb(255, 255, 255);
                                    BaseCharDraw12 = true;
                                    BgColor1 = Color.rgb(0, 170, 230);
                                    BgColor2 = BgColor1;

                                    AltCharColor = Color.rgb(150, 150, 150);

                                    SpecialBaseCharColor1 = Color.WHITE;
                                    SpecialBaseCharColor2 = Color.rgb(0, 90, 160);
                                    SpecialAltCharColor = Color.rgb(0, 90, 160);
                                    SpecialBaseCharDraw12 = false;
                                } else
                                    if (Name.compareTo("green") == 0) {
                                        m_nKeyBgTSwipe = R.drawable.green_key_bg_tswipe;
                                        m_nKeyBgNormal = R.drawable.green_key_bg_normal;
                                        m_nKeyBgNormalDown = R.drawable.green_key_bg_normal_down;
                                        m_nKeyBgSpace = R.drawable.green_key_bg_normal;

                                        m_nKeyBgDark = R.drawable.green_key_bg_dark;
                                        m_nKeyBgDarkDown = R.drawable.green_key_bg_dark_down;
                                        m_nKeyBgDarkFixDown = R.drawable.green_key_bg_dark_fix_down;
                                        m_nKeyBgDarker = R.drawable.green_key_bg_darker;
                                        m_nKeyBgDigit = R.drawable.green_key_bg_digit;

                                        m_nKeyBgAction = R.drawable.green_key_bg_action;
                                        m_nKeyBgActionDown = R.drawable.green_key_bg_action_down;

                                        BgColor1 = Color.rgb(60, 90, 0);
                                        BgColor2 = Color.rgb(60, 90, 0);
                                        BaseCharColor1 = Color.rgb(0, 0, 0);
                                        BaseCharColor2 = Color.rgb(255, 255, 255);
                                        BaseCharDraw12 = true;

                                        AltCharColor = Color.rgb(150, 150, 150);

                                        SpecialBaseCharColor1 = Color.WHITE;
                                        SpecialBaseCharColor2 = Color.rgb(60, 90, 0);
                                        SpecialAltCharColor = Color.rgb(60, 90, 0);
                                        SpecialBaseCharDraw12 = false;
                                    } else
                                      if (Name.compareTo("orange") == 0) {
                                          m_nKeyBgTSwipe = R.drawable.orange_key_bg_tswipe;
                                          m_nKeyBgNormal = R.drawable.orange_key_bg_normal;
                                          m_nKeyBgNormalDown = R.drawable.orange_key_bg_normal_down;
                                          m_nKeyBgSpace = R.drawable.orange_key_bg_normal;

                                          m_nKeyBgDark = R.drawable.orange_key_bg_dark;
                                          m_nKeyBgDarkDown = R.drawable.orange_key_bg_dark_down;
                                          m_nKeyBgDarkFixDown = R.drawable.orange_key_bg_dark_fix_down;
                                          m_nKeyBgDarker = R.drawable.orange_key_bg_darker;
                                          m_nKeyBgDigit = R.drawable.orange_key_bg_digit;

                                          m_nKeyBgAction = R.drawable.orange_key_bg_action;
                                          m_nKeyBgActionDown = R.drawable.orange_key_bg_action_down;

                                          BgColor1 = Color.rgb(200, 110, 0);
                                          BgColor2 = Color.rgb(200, 110, 0);
                                          BaseCharColor1 = Color.rgb(0, 0, 0);
                                          BaseCharColor2 = Color.rgb(255, 255, 255);
                                          BaseCharDraw12 = true;

                                          AltCharColor = Color.rgb(150, 150, 150);

                                          SpecialBaseCharColor1 = Color.WHITE;
                                          SpecialBaseCharColor2 = Color.rgb(200, 110, 0);
                                          SpecialAltCharColor = Color.rgb(200, 110, 0);
                                          SpecialBaseCharDraw12 = false;
                                      } else
                                        if (Name.compareTo("space_white") == 0) {
                                            m_nKeyBgTSwipe = R.drawable.space_white_key_bg_tswipe;
                                            m_nKeyBgNormal = R.drawable.space_white_key_bg_normal;
                                            m_nKeyBgNormalDown = R.drawable.space_white_key_bg_normal_down;
                                            m_nKeyBgSpace = R.drawable.space_white_key_bg_normal;

                                            m_nKeyBgDark = R.drawable.space_white_key_bg_dark;
                                            m_nKeyBgDarkDown = R.drawable.space_white_key_bg_dark_down;
                                            m_nKeyBgDarkFixDown = R.drawable.space_white_key_bg_dark_fix_down;
                                            m_nKeyBgDarker = R.drawable.space_white_key_bg_darker;
                                            m_nKeyBgDigit = R.drawable.space_white_key_bg_digit;

                                            m_nKeyBgAction = R.drawable.space_white_key_bg_action;
                                            m_nKeyBgActionDown = R.drawable.space_white_key_bg_action_down;

                                            BgColor1 = Color.rgb(100, 100, 100);
                                            BgColor2 = Color.rgb(100, 100, 100);
                                            BaseCharColor1 = Color.rgb(0, 0, 0);
                                            BaseCharColor2 = Color.rgb(255, 255, 255);
                                            BaseCharDraw12 = true;

                                            AltCharColor = Color.rgb(100, 100, 100);

                                            SpecialBaseCharColor1 = Color.WHITE;
                                            SpecialBaseCharColor2 = Color.BLACK;
                                            SpecialAltCharColor = Color.rgb(150, 150, 150);
                                            SpecialBaseCharDraw12 = false;
                                        } else
                                            if (Name.compareTo("space_gray") == 0) {
                                                m_nKeyBgTSwipe = R.drawable.space_gray_key_bg_tswipe;
                                                m_nKeyBgNormal = R.drawable.space_gray_key_bg_normal;
                                                m_nKeyBgNormalDown = R.drawable.space_gray_key_bg_normal_down;
                                                m_nKeyBgSpace = R.drawable.space_gray_key_bg_normal;

                                                m_nKeyBgDark = R.drawable.space_gray_key_bg_dark;
                                                m_nKeyBgDarkDown = R.drawable.space_gray_key_bg_dark_down;
                                                m_nKeyBgDarkFixDown = R.drawable.space_gray_key_bg_dark_fix_down;
                                                m_nKeyBgDarker = R.drawable.space_gray_key_bg_darker;
                                                m_nKeyBgDigit = R.drawable.space_gray_key_bg_digit;

                                                m_nKeyBgAction = R.drawable.space_gray_key_bg_action;
                                                m_nKeyBgActionDown = R.drawable.space_gray_key_bg_action_down;

                                                BgColor1 = Color.rgb(40, 43, 47);
                                                BgColor2 = Color.rgb(40, 43, 47);
                                                BaseCharColor1 = Color.rgb(255, 255, 255);
                                                BaseCharColor2 = Color.rgb(0, 0, 0);
                                                BaseCharDraw12 = false;

                                                AltCharColor = Color.rgb(180, 180, 180);

                                                SpecialBaseCharColor1 = Color.WHITE;
                                                SpecialBaseCharColor2 = 0;
                                                SpecialAltCharColor = Color.rgb(180, 180, 180);
                                                SpecialBaseCharDraw12 = false;
                                            } else
                                                if (Name.compareTo("3d_standard") == 0) {
                                                    m_nKeyBgTSwipe = R.drawable.three_d_standard_key_bg_tswipe;
                                                    m_nKeyBgNormal = R.drawable.three_d_standard_key_bg_normal;
                                                    m_nKeyBgNormalDown = R.drawable.three_d_standard_key_bg_normal_down;
                                                    m_nKeyBgSpace = R.drawable.three_d_standard_key_bg_normal;

                                                    m_nKeyBgDark = R.drawable.three_d_standard_key_bg_dark;
                                                    m_nKeyBgDarkDown = R.drawable.three_d_standard_key_bg_dark_down;
                                                    m_nKeyBgDarkFixDown = R.drawable.three_d_standard_key_bg_dark_fix_down;
                                                    m_nKeyBgDarker = R.drawable.three_d_standard_key_bg_darker;
                                                    m_nKeyBgDigit = R.drawable.three_d_standard_key_bg_digit;

                                                    m_nKeyBgAction = R.drawable.three_d_standard_key_bg_action;
                                                    m_nKeyBgActionDown = R.drawable.three_d_standard_key_bg_action_down;

                                                    BgColor1 = Color.rgb(40, 43, 47);
                                                    BgColor2 = Color.rgb(40, 43, 47);
                                                    BaseCharColor1 = Color.rgb(255, 255, 255);
                                                    BaseCharColor2 = Color.rgb(0, 0, 0);
                                                    BaseCharDraw12 = false;

                                                    AltCharColor = Color.rgb(180, 180, 180);

                                                    SpecialBaseCharColor1 = Color.WHITE;
                                                    SpecialBaseCharColor2 = 0;
                                                    SpecialAltCharColor = Color.rgb(180, 180, 180);
                                                    SpecialBaseCharDraw12 = false;
                                                } else
                                                    if (Name.compareTo("iphone") == 0) {
                                                        m_nKeyBgTSwipe = R.drawable.iphone_key_bg_tswipe;
                                                        m_nKeyBgNormal = R.drawable.iphone_key_bg_normal;
                                                        m_nKeyBgNormalDown = R.drawable.iphone_key_bg_normal_down;
                                                        m_nKeyBgSpace = R.drawable.iphone_key_bg_normal;

                                                        m_nKeyBgDark = R.drawable.iphone_key_bg_dark;
                                                        m_nKeyBgDarkDown = R.drawable.iphone_key_bg_dark_down;
                                                        m_nKeyBgDarkFixDown = R.drawable.iphone_key_bg_dark_fix_down;
                                                        m_nKeyBgDarker = R.drawable.iphone_key_bg_darker;
                                                        m_nKeyBgDigit = R.drawable.iphone_key_bg_digit;

                                                        m_nKeyBgAction = R.drawable.iphone_key_bg_action;
                                                        m_nKeyBgActionDown = R.drawable.iphone_key_bg_action_down;

                                                        // BgColor1 and BgColor2 differ here, so this theme
                                                        // draws a vertical gradient from the first color at
                                                        // the top to the second at the bottom.
                                                        BgColor1 = Color.rgb(145, 153, 164);
                                                        BgColor2 = Color.rgb(69, 79, 93);
                                                        BaseCharColor1 = Color.rgb(0, 0, 0);
                                                        BaseCharColor2 = Color.rgb(255, 255, 255);
                                                        BaseCharDraw12 = true;

                                                        AltCharColor = Color.rgb(100, 100, 100);

                                                        SpecialBaseCharColor1 = Color.WHITE;
                                                        SpecialBaseCharColor2 = Color.BLACK;
                                                        SpecialAltCharColor = Color.rgb(80, 80, 80);
                                                        SpecialBaseCharDraw12 = false;
                                                    } else
                                                        if (Name.compareTo("gingerbread") == 0) {
                                                            m_nKeyBgTSwipe = R.drawable.gingerbread_key_bg_tswipe;
                                                            m_nKeyBgNormal = R.drawable.gingerbread_key_bg_normal;
                                                            m_nKeyBgNormalDown = R.drawable.gingerbread_key_bg_normal_down;
                                                            m_nKeyBgSpace = R.drawable.gingerbread_key_bg_normal;

                                                            m_nKeyBgDark = R.drawable.gingerbread_key_bg_dark;
                                                            m_nKeyBgDarkDown = R.drawable.gingerbread_key_bg_dark_down;
                                                            m_nKeyBgDarkFixDown = R.drawable.gingerbread_key_bg_dark_fix_down;
                                                            m_nKeyBgDarker = R.drawable.gingerbread_key_bg_darker;
                                                            m_nKeyBgDigit = R.drawable.gingerbread_key_bg_digit;

                                                            m_nKeyBgAction = R.drawable.gingerbread_key_bg_action;
                                                            m_nKeyBgActionDown = R.drawable.gingerbread_key_bg_action_down;

                                                            BgColor1 = Color.BLACK;
                                                            BgColor2 = Color.BLACK;
                                                            BaseCharColor1 = Color.rgb(210, 210, 210);
                                                            BaseCharColor2 = Color.rgb(0, 0, 0);
                                                            BaseCharDraw12 = false;

                                                            AltCharColor = Color.rgb(0, 0, 0);

                                                            SpecialBaseCharColor1 = Color.WHITE;
                                                            SpecialBaseCharColor2 = 0;
                                                            SpecialAltCharColor = Color.rgb(150, 150, 150);
                                                            SpecialBaseCharDraw12 = false;

                                                            // Gingerbread and honeycomb are the only built-in
                                                            // themes that widen the side padding.
                                                            PaddingLeft = 6;
                                                            PaddingRight = 6;
                                                        } else
                                                            if (Name.compareTo("honeycomb") == 0) {
                                                                m_nKeyBgTSwipe = R.drawable.honeycomb_key_bg_tswipe;
                                                                m_nKeyBgNormal = R.drawable.honeycomb_key_bg_normal;
                                                                m_nKeyBgNormalDown = R.drawable.honeycomb_key_bg_normal_down;
                                                                m_nKeyBgSpace = R.drawable.honeycomb_key_bg_normal;

                                                                m_nKeyBgDark = R.drawable.honeycomb_key_bg_dark;
                                                                m_nKeyBgDarkDown = R.drawable.honeycomb_key_bg_dark_down;
                                                                m_nKeyBgDarkFixDown = R.drawable.honeycomb_key_bg_dark_fix_down;
                                                                m_nKeyBgDarker = R.drawable.honeycomb_key_bg_darker;
                                                                m_nKeyBgDigit = R.drawable.honeycomb_key_bg_digit;

                                                                m_nKeyBgAction = R.drawable.honeycomb_key_bg_action;
                                                                m_nKeyBgActionDown = R.drawable.honeycomb_key_bg_action_down;

                                                                BgColor1 = Color.rgb(0, 15, 40);
                                                                BgColor2 = Color.BLACK;
                                                                BaseCharColor1 = Color.rgb(210, 210, 210);
                                                                BaseCharColor2 = Color.rgb(0, 0, 0);
                                                                BaseCharDraw12 = false;

                                                                AltCharColor = Color.rgb(150, 150, 150);

                                                                SpecialBaseCharColor1 = Color.WHITE;
                                                                SpecialBaseCharColor2 = 0;
                                                                SpecialAltCharColor = Color.rgb(150, 150, 150);
                                                                SpecialBaseCharDraw12 = false;

                                                                PaddingLeft = 6;
                                                                PaddingRight = 6;
                                                            } else
                                                                if (Name.compareTo("darkplate") == 0) {

                                                                    // Darkplate uses its normal key image as the preview
                                                                    // background, with a matching light preview text
                                                                    // color.
                                                                    m_nPreviewBg = R.drawable.darkplate_key_bg_normal;
                                                                    PreviewCharColor = Color.rgb(200, 210, 220);

                                                                    m_nKeyBgTSwipe = R.drawable.darkplate_key_bg_tswipe;
                                                                    m_nKeyBgNormal = R.drawable.darkplate_key_bg_normal;
                                                                    m_nKeyBgNormalDown = R.drawable.darkplate_key_bg_normal_down;
                                                                    m_nKeyBgSpace = R.drawable.darkplate_key_bg_normal;

                                                                    m_nKeyBgDark = R.drawable.darkplate_key_bg_dark;
                                                                    m_nKeyBgDarkDown = R.drawable.darkplate_key_bg_dark_down;
                                                                    m_nKeyBgDarkFixDown = R.drawable.darkplate_key_bg_dark_fix_down;
                                                                    m_nKeyBgDarker = R.drawable.darkplate_key_bg_darker;
                                                                    m_nKeyBgDigit = R.drawable.darkplate_key_bg_digit;

                                                                    m_nKeyBgAction = R.drawable.darkplate_key_bg_action;
                                                                    m_nKeyBgActionDown = R.drawable.darkplate_key_bg_action_down;

                                                                    BgColor1 = Color.rgb(30, 30, 30);
                                                                    BgColor2 = Color.BLACK;
                                                                    BaseCharColor1 = Color.rgb(200, 210, 220);
                                                                    BaseCharColor2 = Color.BLACK;
                                                                    BaseCharDraw12 = false;

                                                                    AltCharColor = Color.rgb(130, 140, 150);

                                                                    SpecialBaseCharColor1 = Color.WHITE;
                                                                    SpecialBaseCharColor2 = Color.BLACK;
                                                                    SpecialAltCharColor = Color.rgb(130, 140, 150);
                                                                    SpecialBaseCharDraw12 = false;
                                                                } else
                                                                    if (loadExternalTheme(Name)) {
                                                                        // A successful load clears the retry flag and keeps
                                                                        // loadDrawable from overwriting the images just
                                                                        // loaded.
                                                                        m_blReloadTheme = false;
                                                                        isLoadDrawable = false;
                                                                    } else {
                                                                        // external theme not available: fall back to darkplate and retry later
                                                                        m_blReloadTheme = true;

                                                                        // The fallback values repeat the darkplate branch
                                                                        // exactly, so a failed external theme looks the same
                                                                        // as choosing darkplate.
                                                                        m_nPreviewBg = R.drawable.darkplate_key_bg_normal;
                                                                        PreviewCharColor = Color.rgb(200, 210, 220);

                                                                        m_nKeyBgTSwipe = R.drawable.darkplate_key_bg_tswipe;
                                                                        m_nKeyBgNormal = R.drawable.darkplate_key_bg_normal;
                                                                        m_nKeyBgNormalDown = R.drawable.darkplate_key_bg_normal_down;
                                                                        m_nKeyBgSpace = R.drawable.darkplate_key_bg_normal;

                                                                        m_nKeyBgDark = R.drawable.darkplate_key_bg_dark;
                                                                        m_nKeyBgDarkDown = R.drawable.darkplate_key_bg_dark_down;
                                                                        m_nKeyBgDarkFixDown = R.drawable.darkplate_key_bg_dark_fix_down;
                                                                        m_nKeyBgDarker = R.drawable.darkplate_key_bg_darker;
                                                                        m_nKeyBgDigit = R.drawable.darkplate_key_bg_digit;

                                                                        m_nKeyBgAction = R.drawable.darkplate_key_bg_action;
                                                                        m_nKeyBgActionDown = R.drawable.darkplate_key_bg_action_down;

                                                                        BgColor1 = Color.rgb(30, 30, 30);
                                                                        BgColor2 = Color.BLACK;
                                                                        BaseCharColor1 = Color.rgb(200, 210, 220);
                                                                        BaseCharColor2 = Color.BLACK;
                                                                        BaseCharDraw12 = false;

                                                                        AltCharColor = Color.rgb(130, 140, 150);

                                                                        SpecialBaseCharColor1 = Color.WHITE;
                                                                        SpecialBaseCharColor2 = Color.BLACK;
                                                                        SpecialAltCharColor = Color.rgb(130, 140, 150);
                                                                        SpecialBaseCharDraw12 = false;
                                                                    }

            // Copied after the name is matched so it reflects the chosen theme's bottom color, or
            // the one from skin.xml for a zip theme without a background image.
            BgColor = BgColor2;

            if (isLoadDrawable) {
                loadDrawable();
            }

            // With equal colors the gradient is a solid fill; the orientation is top to bottom for
            // every theme after the reset above.
            BgGradient = new GradientDrawable(BgOrientation, new int[]{ BgColor1, BgColor2 });            
        }
    }

    /**
     * Switches to a new theme by name and applies it at once; clearing the retry flag first makes
     * setTheme(false) do the full load regardless of any earlier failure.
     */
    public void setTheme(String themeName) {
        Name = themeName;
        m_blReloadTheme = false;

        setTheme(false);
    }

}
