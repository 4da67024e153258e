/*
 * Loads a hardware keyboard addon from a zip archive and turns physical key events into keys of
 * the chosen language layout, while tracking modifier state. loadLayout(String) finds the archive
 * in another package's assets, on external storage, in the app data directory or in this app's own
 * assets. It reads the archive's hardware.xml through parseXML, which fills in the name, options
 * and layouts. Each Layout tag makes parseLayout(String, XmlPullParser) reopen the same archive
 * and load the named inner entry as a KeyboardLayout. After loading, setLanguage picks the current
 * layout. getKeyDown and getKeyUp then map keys through the EN layout by position and update the
 * modifier fields that isShiftDown and the other getters read.
 */
package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import com.lantarix.android.tswipepro.KeyboardLayout.SectionKey;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HardwareKeyboardAddon {
	static final String TAG = "com.lantarix.android.tswipepro.KeyboardLayoutManager";

	private static final String TAG_HARDWARE = "Hardware";
	private static final String TAG_OPTIONS = "Options";
	private static final String TAG_OPTION = "Option";
	private static final String TAG_LAYOUTS = "Layouts";
	private static final String TAG_LAYOUT = "Layout";

	/**
	 * In release mode each shift release steps a sticky shift state (see getKeyUp); in hold mode a
	 * release resets that state to 0, so shift applies only while held.
	 */
	public static final int HARDWARE_SHIFT_TYPING_RELEASE = 0;
	public static final int HARDWARE_SHIFT_TYPING_HOLD = 1;

	private int m_nShiftTyping = HARDWARE_SHIFT_TYPING_RELEASE;
	/**
	 * Compared against KeyEvent event times in milliseconds; 0 turns shift emulation off.
	 */
	private int m_nShiftEmulateDelay = 0;
	
	/**
	 * Filled by parseLayout and cleared at the start of loadLayout(String); loadLayoutInfo leaves
	 * it untouched.
	 */
	private ArrayList<KeyboardLayout>	m_KeyboardLayouts = new ArrayList<KeyboardLayout>();
	private KeyboardLayout	m_CurrentKeyboardLayout = null;
	/**
	 * Resolves scan and key codes to a physical row and column, which then select the key at the
	 * same spot in m_CurrentKeyboardLayout.
	 */
	private KeyboardLayout	m_ENKeyboardLayout = null;
	
	private String	m_Name = "";
	private String	m_MadeBy = "";
	private String	m_Version = "";
	private SectionKey	m_LastSectionKey = null;
	
	private boolean		m_blCapsLock = false;
	private boolean		m_blAltLock = false;
	/**
	 * Alt and shift states cycle 0, 1, 2, 0 on each release; any nonzero value counts as held, and
	 * clearShiftStateOne resets shift only when the state is 1.
	 */
	private int		m_nAltState = 0;
	private int		m_nShiftState = 0;
	/**
	 * Event time of the last shift release, used with m_nShiftEmulateDelay to set
	 * m_nShiftEmuState.
	 */
	private long	m_nShiftUpTime = 0;
	private int		m_nShiftEmuState = 0;
	private boolean		m_blAltDown = false;
	private boolean		m_blShiftDown = false;
	private boolean		m_blCtrlDown = false;
	private boolean		m_blCmdDown = false;
	private boolean		m_blMenuDown = false;
	/**
	 * Clear flags are set by setClearState and used up by doClearState on the matching modifier
	 * code.
	 */
	private boolean		m_blAltClear = false;
	private boolean		m_blShiftClear = false;
	private boolean		m_blCtrlClear = false;
	private boolean		m_blCmdClear = false;
	private boolean		m_blMenuClear = false;

	private Context		m_Context;

	public HardwareKeyboardAddon(Context context) {
		m_Context = context;
		m_Name = "";
		// Made-by and version show "-" until a Hardware tag supplies them.
		m_MadeBy = "-";
		m_Version = "-";
	}
	
	public String getName() { return m_Name; }
	public String getMadeBy() { return m_MadeBy; }
	public String getVersion() { return m_Version; }
	public SectionKey getLastSectionKey() { return m_LastSectionKey; }
	/**
	 * Key lookup needs both layouts, so getKeyDown and getKeyUp return null unless both are set.
	 */
	public boolean hasLayout() { return m_ENKeyboardLayout != null && m_CurrentKeyboardLayout != null; }
	
	/**
	 * Reports only whether the modifier is physically held, not its sticky state or lock.
	 */
	public boolean isModifierDown(int primaryCode) {
		boolean blRet = false;
		
		switch (primaryCode) {
		case -112:		blRet = m_blAltDown; break;		// alt
		case -111:		blRet = m_blShiftDown; break;	// shift
		case -114:		blRet = m_blCtrlDown; break;	// ctrl
		case -115:		blRet = m_blCmdDown; break;		// cmd
		case KeyEvent.KEYCODE_MENU:		blRet = m_blMenuDown; break;	// menu
		}
		return blRet;
	}
	
	/**
	 * Alt counts as down while its sticky state is nonzero or alt lock is toggled on; otherwise it
	 * follows the physical key.
	 */
	public boolean isAltDown() { return m_nAltState > 0 || m_blAltLock ? true : m_blAltDown; }
	/**
	 * Any of the sticky state, the emulated state or the held key turns shift on. For example,
	 * holding shift with caps lock on gives false.
	 */
	public boolean isShiftDown() {
		boolean blShift = m_nShiftState > 0 || m_nShiftEmuState > 0 || m_blShiftDown;
		
		// caps lock inverts the shift state
		return m_blCapsLock ? !blShift : blShift;
	}
	public boolean isCtrlDown() { return m_blCtrlDown; }
	public boolean isCmdDown() { return m_blCmdDown; }
	public boolean isMenuDown() { return m_blMenuDown; }
	
	public int getShiftTyping() { return m_nShiftTyping; }
	
	/**
	 * Called for a Layout tag with the parser on that tag. The archive is reopened rather than
	 * reusing the outer stream, because that stream is being read by the XML parser. The lookup
	 * order matches loadLayout(String), and any exception is swallowed so the result is false.
	 */
	public boolean parseLayout(String name, XmlPullParser xlp) {
		boolean blRet = false;
		
		try {
			if (name.indexOf("package://") == 0) {
				String packageName = name.substring(10);
				int p = packageName.indexOf('/');
				// A name with no slash after the prefix reads nothing and returns false.
				if (p >= 0) {
					String fileName = packageName.substring(p + 1);
					packageName = packageName.substring(0, p);
					
					Context context = m_Context.createPackageContext(packageName, 128);
					AssetManager am = context.getAssets();
					InputStream instream = am.open("addons/" + fileName);

					blRet = parseLayout(instream, xlp);
					
					instream.close();
				}
			}
			else {
				String sdpath = Environment.getExternalStorageDirectory().getPath();
				String fname = "/data/data/com.lantarix.android.tswipepro/addons/" + name;
				String fname1 = sdpath + "/lantarix/addons/" + name;
				File file = new File(fname);
				File file1 = new File(fname1);
				InputStream instream = null;
				
				// A file under external storage takes priority over one in the app data directory,
				// and bundled assets are the last resort.
				if (file1.isFile()) {
					FileInputStream isrin1 = new FileInputStream(file1);
					blRet = parseLayout(isrin1, xlp);
					isrin1.close();
				}
				else if (file.isFile()) {
					FileInputStream isrin = new FileInputStream(file);
					blRet = parseLayout(isrin, xlp);
					isrin.close();
				}
				else {
					instream = m_Context.getAssets().open("addons/" + name);
					blRet = parseLayout(instream, xlp);
					
					instream.close();
				}
			}
		}
		catch (Exception e) {
		}

		return blRet;
	}
	
	/**
	 * Uses the Layout tag's fileName attribute to find an entry in the archive. The match ignores
	 * case, and only the first matching file entry is loaded. The result is true whenever fileName
	 * is non-empty and the scan ends without an exception, even if no entry matched or the layout
	 * failed to load. It is false when the attribute is missing or empty.
	 */
	private boolean parseLayout(InputStream instream, XmlPullParser xlp) {
		int			nAttrCount;
		int			i;
		String		attrName;
		String		attrValue;
		String		fileName = "";
		
		nAttrCount = xlp.getAttributeCount();
		for (i = 0; i < nAttrCount; i++) {
			attrName = xlp.getAttributeName(i);
			attrValue = xlp.getAttributeValue(i);
			
			if (attrName.compareToIgnoreCase("fileName") == 0) fileName = attrValue;
		}
		
		try {
			if (fileName.length() > 0) {
				ZipInputStream zipFile = new ZipInputStream(instream);
				ZipEntry entry;
				String		curFileName;

				while ((entry = zipFile.getNextEntry()) != null) {
					if (entry.isDirectory() == true) continue;
					
					curFileName = entry.getName();
					
					if (curFileName.compareToIgnoreCase(fileName) != 0) continue;
					
					KeyboardLayout keyboard = new KeyboardLayout(m_Context, 1000, 500, 0);
					
					// Only a layout that loads is added to the list; a failed load is dropped
					// quietly.
					if (keyboard.loadLayout(zipFile) == true) {
	    				// A layout with LANG_EN becomes the EN base used for key lookup. A
	    				// later one replaces an earlier one.
	    				if (keyboard.getLayoutLanguage() == TSwipe.LANG_EN) {
	    					m_ENKeyboardLayout = keyboard;
	    				}
	    				keyboard.setImeOptions(0);
						m_KeyboardLayouts.add(keyboard);
					}
					
					// Stops at the first match, so a duplicate entry name later in the archive is
					// ignored.
					break;
				}
				zipFile.close();
				return true;
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return false;
		}
		
		return false;
	}
	
	/**
	 * Reads one Option tag's name and value and ignores unknown names. Matching ignores case, and
	 * any shiftTyping value other than "hold" means release mode.
	 */
	private void parseOption(XmlPullParser xlp) {
		int			nAttrCount;
		int			i;
		String		attrName;
		String		attrValue;
		String		name = "", value = "";
		
		nAttrCount = xlp.getAttributeCount();
		for (i = 0; i < nAttrCount; i++) {
			attrName = xlp.getAttributeName(i);
			attrValue = xlp.getAttributeValue(i);
			
			if (attrName.compareToIgnoreCase("name") == 0) name = attrValue;
			else if (attrName.compareToIgnoreCase("value") == 0) value = attrValue;
		}
		
		if (name.equalsIgnoreCase("shiftTyping")) {
			if (value.equalsIgnoreCase("hold")) m_nShiftTyping = HARDWARE_SHIFT_TYPING_HOLD;
			else m_nShiftTyping = HARDWARE_SHIFT_TYPING_RELEASE;
		}
		else if (name.equalsIgnoreCase("shiftEmulateDelay")) {
			m_nShiftEmulateDelay = Global.getIntValue(value, 0);
		}
	}
	
	/**
	 * Each attribute missing from the Hardware tag keeps its earlier value.
	 */
	private void parseHardware(XmlPullParser xlp) {
		int			nAttrCount;
		int			i;
		String		attrName;
		String		attrValue;
		
		nAttrCount = xlp.getAttributeCount();
		for (i = 0; i < nAttrCount; i++) {
			attrName = xlp.getAttributeName(i);
			attrValue = xlp.getAttributeValue(i);
			
			if (attrName.compareToIgnoreCase("name") == 0) m_Name = attrValue;
			else if (attrName.compareToIgnoreCase("madeBy") == 0) m_MadeBy = attrValue;
			else if (attrName.compareToIgnoreCase("version") == 0) m_Version = attrValue;
		}
	}
	
	/**
	 * Walks hardware.xml with three nesting flags. Options and Layouts count only inside Hardware,
	 * Option only inside Options, and Layout only inside Layouts. A null path skips layouts
	 * entirely, which loadLayoutInfo relies on. On an exception it returns false, but any state
	 * already parsed stays set.
	 */
	private boolean parseXML(String path, InputStream instream) {
		boolean		blHardware = false, blOptions = false, blLayouts = false;
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser	xpp = factory.newPullParser();
			BufferedInputStream	bin = new BufferedInputStream(instream);
			
			// A null encoding lets the pull parser detect the encoding from the document.
			xpp.setInput(bin, null);
			
			int			eventType;
			String		tagName;
			
			while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
				// getName is null for text events, and equalsIgnoreCase(null) is false, so such
				// events never match a tag.
				tagName = xpp.getName();

				if (eventType == XmlPullParser.START_TAG) {
					if (blHardware) {
						if (blOptions) {
							if (TAG_OPTION.equalsIgnoreCase(tagName)) parseOption(xpp);
						}
						else if (blLayouts) {
							if (TAG_LAYOUT.equalsIgnoreCase(tagName) && path != null) parseLayout(path, xpp);
						}
						else {
							if (TAG_OPTIONS.equalsIgnoreCase(tagName)) blOptions = true;
							else if (TAG_LAYOUTS.equalsIgnoreCase(tagName)) blLayouts = true;
						}
					}
					else {
						if (TAG_HARDWARE.equalsIgnoreCase(tagName)) {
							blHardware = true;
							parseHardware(xpp);
						}
					}
				}
				else if (eventType == XmlPullParser.END_TAG) {
					if (blOptions && TAG_OPTIONS.equalsIgnoreCase(tagName)) blOptions = false;
					else if (blLayouts && TAG_LAYOUTS.equalsIgnoreCase(tagName)) blLayouts = false;
					else if (blHardware && TAG_HARDWARE.equalsIgnoreCase(tagName)) blHardware = false;
				}
			}
			
			bin.close();
		} catch (Exception e) {
			Log.e(TAG, "XML parse error:" + e);
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Resets the EN layout and the layout list before reading, but not m_CurrentKeyboardLayout,
	 * which can still point to an earlier layout until setLanguage is called.
	 */
	public boolean loadLayout(String name) {
		boolean		blRet = false;
		
		try {
			m_ENKeyboardLayout = null;
			m_KeyboardLayouts.clear();
			
			if (name.indexOf("package://") == 0) {
				String packageName = name.substring(10);
				int p = packageName.indexOf('/');
				if (p >= 0) {
					String fileName = packageName.substring(p + 1);
					packageName = packageName.substring(0, p);
					
					Context context = m_Context.createPackageContext(packageName, 128);
					AssetManager am = context.getAssets();
					InputStream instream = am.open("addons/" + fileName);

					blRet = loadLayout(name, instream);
					
					instream.close();
				}
			}
			else {
				String sdpath = Environment.getExternalStorageDirectory().getPath();
				String fname = "/data/data/com.lantarix.android.tswipepro/addons/" + name;
				String fname1 = sdpath + "/lantarix/addons/" + name;
				File file = new File(fname);
				File file1 = new File(fname1);
				InputStream instream = null;
				
				if (file1.isFile()) {
					FileInputStream isrin1 = new FileInputStream(file1);
					blRet = loadLayout(name, isrin1);
					isrin1.close();
				}
				else if (file.isFile()) {
					FileInputStream isrin = new FileInputStream(file);
					blRet = loadLayout(name, isrin);
					isrin.close();
				}
				else {
					instream = m_Context.getAssets().open("addons/" + name);
					blRet = loadLayout(name, instream);
					
					instream.close();
				}
			}
		}
		catch (Exception e) {
		}

		return blRet;
	}
	
	/**
	 * Feeds the hardware.xml entry to parseXML straight from the zip stream. Returns true when the
	 * archive is read without an exception, even if no hardware.xml was found or parseXML failed.
	 */
	public boolean loadLayout(String name, InputStream instream) {
		boolean		blRet = false;
		
		try {
			ZipInputStream zipFile = new ZipInputStream(instream);
			ZipEntry entry;

			while ((entry = zipFile.getNextEntry()) != null) {
				if (entry.isDirectory() == true) continue;
				
				String curFileName = entry.getName();
				if (curFileName.compareToIgnoreCase("hardware.xml") != 0) continue;
				
				parseXML(name, zipFile);
				break;
			}
			zipFile.close();
			blRet = true;
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

		return blRet;
	}
	
	/**
	 * Passes a null name, so only Hardware metadata and Option values are read; no layouts load
	 * and the current list is kept.
	 */
	public boolean loadLayoutInfo(String name) {
		boolean		blRet = false;
		
		try {
			if (name.indexOf("package://") == 0) {
				String packageName = name.substring(10);
				int p = packageName.indexOf('/');
				if (p >= 0) {
					String fileName = packageName.substring(p + 1);
					packageName = packageName.substring(0, p);
					
					Context context = m_Context.createPackageContext(packageName, 128);
					AssetManager am = context.getAssets();
					InputStream instream = am.open("addons/" + fileName);

					blRet = loadLayout(null, instream);
					
					instream.close();
				}
			}
			else {
				String sdpath = Environment.getExternalStorageDirectory().getPath();
				String fname = "/data/data/com.lantarix.android.tswipepro/addons/" + name;
				String fname1 = sdpath + "/lantarix/addons/" + name;
				File file = new File(fname);
				File file1 = new File(fname1);
				InputStream instream = null;
				
				if (file1.isFile()) {
					FileInputStream isrin1 = new FileInputStream(file1);
					blRet = loadLayout(null, isrin1);
					
					isrin1.close();
				}
				else if (file.isFile()) {
					FileInputStream isrin = new FileInputStream(file);
					blRet = loadLayout(null, isrin);
					
					isrin.close();
				}
				else {
					instream = m_Context.getAssets().open("addons/" + name);
					blRet = loadLayout(null, instream);
					
					instream.close();
				}
			}
		}
		catch (Exception e) {
		}

		return blRet;
	}
	
	/**
	 * Selects the first loaded layout whose language equals lang and tells Native about it. If
	 * none matches, it passes 1 to Native and falls back to the EN layout, which may be null.
	 */
	public void setLanguage(int lang) {
		KeyboardLayout	keyboard;
		int				i, n;
		
		n = m_KeyboardLayouts.size();
		for (i = 0; i < n; i++) {
			keyboard = m_KeyboardLayouts.get(i);
			if (keyboard.getLayoutLanguage() == lang) {
				Native.hwSetLanguage(lang);
				m_CurrentKeyboardLayout = keyboard;
				m_CurrentKeyboardLayout.setHardwareLayout();
				return;
			}
		}
		
		Native.hwSetLanguage(1);
		m_CurrentKeyboardLayout = m_ENKeyboardLayout;
		if (m_CurrentKeyboardLayout != null) m_CurrentKeyboardLayout.setHardwareLayout();
	}
	
	/**
	 * Marks a modifier so that its next matching code passed to doClearState clears it.
	 */
	public void setClearState(int keyCode) {
		switch (keyCode) {
		case -112:		m_blAltClear = true; break;
		case -111:		m_blShiftClear = true; break;
		case -114:		m_blCtrlClear = true; break;
		case -115:		m_blCmdClear = true; break;
		case KeyEvent.KEYCODE_MENU:		m_blMenuClear = true; break;
		}
	}
	
	/**
	 * Only the first pending clear that matches primaryCode runs, and the result is true when one
	 * did. Cmd and menu only reset their flag. For example, after setClearState(-111),
	 * doClearState(ic, KEYCODE_SHIFT_LEFT) clears the shift meta state and m_nShiftState, then
	 * returns true.
	 */
	public boolean doClearState(InputConnection ic, int primaryCode) {
		boolean		blRet = true;
		
		if (m_blAltClear && (primaryCode == -112 || primaryCode == KeyEvent.KEYCODE_ALT_LEFT || primaryCode == KeyEvent.KEYCODE_ALT_RIGHT)) {
			clearAltState(ic);
			m_blAltClear = false;
		}
		else if (m_blShiftClear && (primaryCode == -111 || primaryCode == KeyEvent.KEYCODE_SHIFT_LEFT || primaryCode == KeyEvent.KEYCODE_SHIFT_RIGHT)) {
			clearShiftState(ic);
			m_blShiftClear = false;
		}
		else if (m_blCtrlClear && (primaryCode == -114 || primaryCode == KeyEvent.KEYCODE_CTRL_LEFT || primaryCode == KeyEvent.KEYCODE_CTRL_RIGHT)) {
			clearCtrlState(ic);
			m_blCtrlClear = false;
		}
		else if (m_blCmdClear && (primaryCode == -115 || primaryCode == -116 || primaryCode == -117)) {
			m_blCmdClear = false;
		}
		else if (m_blMenuClear && primaryCode == KeyEvent.KEYCODE_MENU) {
			m_blMenuClear = false;
		}
		else blRet = false;
		
		return blRet;
	}
	
	@SuppressLint("InlinedApi")
	public void clearAltState(InputConnection ic) {
		ic.clearMetaKeyStates(KeyEvent.META_ALT_MASK);
		m_nAltState = 0;
	}
	
	@SuppressLint("InlinedApi")
	public void clearShiftStateOne(InputConnection ic) {
		// A shift state of 2 is left in place; only state 1 is cleared here.
		if (m_nShiftState == 1) clearShiftState(ic);
	}
	
	@SuppressLint("InlinedApi")
	public void clearShiftState(InputConnection ic) {
		ic.clearMetaKeyStates(KeyEvent.META_SHIFT_MASK);
		m_nShiftState = 0;
	}
	
	@SuppressLint("InlinedApi")
	public void clearCtrlState(InputConnection ic) {
		// Ctrl has no sticky counter, so only the connection's meta state is cleared.
		ic.clearMetaKeyStates(KeyEvent.META_CTRL_MASK);
	}
	
	/**
	 * Decides the emulated shift before the lookup. With a delay of 300, a shift released at 1000
	 * and a key pressed at 1200, the gap is 200, which is under 300, so shift is emulated for this
	 * key. The EN layout resolves the codes to a position, and the current layout supplies the key
	 * there. The result is null if either lookup fails, and modifier flags change only for a
	 * resolved key.
	 */
	public SectionKey getKeyDown(InputConnection ic, int scanCode, int keyCode, KeyEvent msg) {
		if (m_ENKeyboardLayout == null || m_CurrentKeyboardLayout == null) return null;
		
		if (m_nShiftEmulateDelay == 0) m_nShiftEmuState = 0;
		else {
			if (msg.getEventTime() - m_nShiftUpTime < m_nShiftEmulateDelay) m_nShiftEmuState = 1;
			else m_nShiftEmuState = 0;
		}
		
		SectionKey sectionKey = m_ENKeyboardLayout.getKey(scanCode, keyCode);
		if (sectionKey != null) {
			sectionKey = m_CurrentKeyboardLayout.getKeyByPosition(sectionKey.m_nRow, sectionKey.m_nCol, sectionKey.m_nHalfCol);
		}
		
		if (sectionKey != null) {
			// The base code of the translated key decides the modifier, so a layout can place
			// modifiers anywhere.
			switch (sectionKey.m_nBaseCode) {
			case -112:		// alt
			case KeyEvent.KEYCODE_ALT_LEFT:
			case KeyEvent.KEYCODE_ALT_RIGHT:		m_blAltDown = true; break;
			case -111:		// shift
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:		m_blShiftDown = true; break;
			case -114:		// ctrl
			case KeyEvent.KEYCODE_CTRL_LEFT:
			case KeyEvent.KEYCODE_CTRL_RIGHT:		m_blCtrlDown = true; break;
			case -115:		// cmd
			case -116:
			case -117:		m_blCmdDown = true; break;
			case KeyEvent.KEYCODE_MENU:		m_blMenuDown = true; break;
			}
		}
		
		return sectionKey;
	}
	
	/**
	 * Mirrors getKeyDown's lookup and updates modifier state on release. Alt steps its sticky
	 * state, and shift steps it or resets it depending on the typing mode. Caps lock and -113
	 * toggle their locks, and every resolved key is stored as m_LastSectionKey.
	 */
	public SectionKey getKeyUp(InputConnection ic, int scanCode, int keyCode, KeyEvent msg) {
		int				primaryCode;
		
		if (m_ENKeyboardLayout == null || m_CurrentKeyboardLayout == null) return null;
		
		SectionKey sectionKey = m_ENKeyboardLayout.getKey(scanCode, keyCode);
		if (sectionKey != null) {
			sectionKey = m_CurrentKeyboardLayout.getKeyByPosition(sectionKey.m_nRow, sectionKey.m_nCol, sectionKey.m_nHalfCol);
		}
		
		if (sectionKey != null) {
			primaryCode = sectionKey.m_nBaseCode;

			switch (primaryCode) {
			case -112:		// alt
			case KeyEvent.KEYCODE_ALT_LEFT:
			// Three alt releases give states 1, 2 and then 0.
			case KeyEvent.KEYCODE_ALT_RIGHT:		m_blAltDown = false; m_nAltState++; if (m_nAltState > 2) m_nAltState = 0; break;
			case -111:		// shift
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				m_blShiftDown = false;			
				if (m_nShiftTyping == HARDWARE_SHIFT_TYPING_HOLD) m_nShiftState = 0;
				else {
					m_nShiftState++;
					if (m_nShiftState > 2) m_nShiftState = 0;
				}
				// The release time is recorded in both typing modes, so shift emulation also works
				// in hold mode.
				m_nShiftUpTime = msg.getEventTime();
				break;
			case -114:		// ctrl
			case KeyEvent.KEYCODE_CTRL_LEFT:		
			case KeyEvent.KEYCODE_CTRL_RIGHT:		m_blCtrlDown = false; break;
			case -115:		// cmd
			case -116:		
			case -117:		m_blCmdDown = false; break;
			case KeyEvent.KEYCODE_MENU:		m_blMenuDown = false; break;
			case KeyEvent.KEYCODE_CAPS_LOCK:		if (!m_blCapsLock) m_blCapsLock = true; else m_blCapsLock = false; break;	// caps lock
			case -113:		if (!m_blAltLock) m_blAltLock = true; else m_blAltLock = false; break;		// alt lock
			}
			
			m_LastSectionKey = sectionKey;
		}

		return sectionKey;
	}

	/**
	 * Draws the current layout, otherwise the EN layout, otherwise returns null.
	 */
	public Bitmap createBitmap() {
		if (m_CurrentKeyboardLayout != null) return m_CurrentKeyboardLayout.createBitmap();
		else if (m_ENKeyboardLayout != null) return m_ENKeyboardLayout.createBitmap();
		else return null;
	}
}
