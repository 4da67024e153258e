/*
 * Loads a keyboard layout described in XML and turns it into sections of rows of keys with pixel
 * geometry and a logical row/column grid. The XML is read from external storage, then the app's
 * data folder, then the assets. loadLayout walks the tags with a pull parser. Each closing Section
 * tag triggers Section.computeLayout, which places rows and keys, aligns columns across
 * neighbouring rows and rebuilds the flat key index. Most queries, the native registration calls
 * (setHardwareLayout, setOnScreenLayout) and createBitmap read only the section chosen by
 * m_nSectionIndex. The m_id value built during reindexing is how the native side is spared a
 * reload when nothing changed.
 */
package com.lantarix.android.tswipepro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.lantarix.android.tswipepro.ui.UIMetrics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class KeyboardLayout
{
	/**
	 * Values for SectionKey.m_nBackgroundType, chosen in SectionKey.parse from the key's base code
	 * or base character.
	 */
	public static final int KEY_BACKGROUND_TYPE_NORMAL = 0;
	public static final int KEY_BACKGROUND_TYPE_DIGIT = 1;
	public static final int KEY_BACKGROUND_TYPE_DARK = 2;
	public static final int KEY_BACKGROUND_TYPE_DARKER = 3;
	public static final int KEY_BACKGROUND_TYPE_TSWIPE = 4;
	public static final int KEY_BACKGROUND_TYPE_ACTION = 5;
	
	public static final int EDGE_LEFT = 0x01;
	public static final int EDGE_RIGHT = 0x02;
	public static final int EDGE_TOP = 0x04;
	public static final int EDGE_BOTTOM = 0x08;

	public class Layout //this class holds the attributes of the layout definition
	{
		public int m_nLang;
		public String m_Name;
		public String m_MadeBy;
		public String m_Version;
		
		public Layout()
		{
			m_nLang = 0;
			m_Name = "";
			m_MadeBy = "-";
			m_Version = "-";
		}
		
		/**
		 * Reads the attributes of the Layout tag; names match case-insensitively and unknown
		 * attributes are ignored, so a missing attribute keeps the constructor default ("" name,
		 * "-" author and version, language 0).
		 */
		public void parse(XmlPullParser parser)
		{
			String attrName, attrValue;
			
			for (int i = 0; i < parser.getAttributeCount(); i++)
			{
				attrName = parser.getAttributeName(i);
				attrValue = parser.getAttributeValue(i);
				
				if (attrName.compareToIgnoreCase("language") == 0)
					m_nLang = Global.getLanguageCode(attrValue);
				else if (attrName.compareToIgnoreCase("name") == 0)
					m_Name = attrValue;
				else if (attrName.compareToIgnoreCase("madeBy") == 0)
					m_MadeBy = attrValue;
				else if (attrName.compareToIgnoreCase("version") == 0)
					m_Version = attrValue;
			}
		}
	}
	
	/**
	 * One entry of the command table: m_Command is the name written inside brackets in a key
	 * value, m_Alias the label shown (null means the first bracket parameter is used), m_nCode the
	 * key or command code, m_c a character the key produces ('\0' for none), and m_isRepeatable
	 * whether the key auto-repeats.
	 */
	static class MapKeyCommand
	{
		public String m_Command;
		public String m_Alias;
		public int m_nCode;
		public char m_c;
		public boolean m_isRepeatable;
		
		public MapKeyCommand(String aCommand, String aAlias, int aCode, char c, boolean isRepeatable)
		{
			m_Command = aCommand;
			m_Alias = aAlias;
			m_nCode = aCode;
			m_c = c;
			m_isRepeatable = isRepeatable;
		}
	}

	/**
	 * Looked up linearly by SectionKey.parseValue with a case-insensitive name match, and the
	 * first match wins, so an earlier entry shadows a later one with the same name. Positive codes
	 * are used as Android key codes (see parse's keyCode fallback and getIcon); negative codes are
	 * internal commands handled by number elsewhere in this class.
	 */
	private static MapKeyCommand[] m_aMapKeyCommands = 
		{
			new MapKeyCommand("ALT",			"ALT",		-112,	'\0', false),
			new MapKeyCommand("ALT_LEFT",		"ALT",		57,		'\0', false),
			new MapKeyCommand("ALT_LOCK",		null,		-113,	'\0', false),
			new MapKeyCommand("ALT_RIGHT",		"ALT",		58,		'\0', false),
			new MapKeyCommand("ALT",			null,		-112,	'\0', false),

			new MapKeyCommand("APP_DRAWER",		null,		-123,	'\0', false),

			new MapKeyCommand("BARCODE",		null,		-133,	'\0', false),

			new MapKeyCommand("BACK",			"BACK",		4,		'\0', false),
			
			new MapKeyCommand("CALCULATOR",		null,		210,	'\0', false),
			new MapKeyCommand("CALENDAR",		null,		208,	'\0', false),
			new MapKeyCommand("CALL",			"CALL",		5,		'\0', false),
			new MapKeyCommand("CAMERA",			null,		27,		'\0', false),
			new MapKeyCommand("CAPS_LOCK",		"CAPS",		115,	'\0', false),
			new MapKeyCommand("CHAR",			null,		-150,	'\0', false),
			new MapKeyCommand("CLEAR",			null,		28,		'\0', false),
			new MapKeyCommand("CMD",			"CMD",		-115,	'\0', false),
			new MapKeyCommand("CMD_LEFT",		"CMD",		-116,	'\0', false),
			new MapKeyCommand("CMD_RIGHT",		"CMD",		-117,	'\0', false),
			new MapKeyCommand("CONTACTS",		null,		207,	'\0', false),
			new MapKeyCommand("COPY",			null,		-141,	'\0', false),
			new MapKeyCommand("CTRL",			"CTRL",		-114,	'\0', false),
			new MapKeyCommand("CTRL_LEFT",		"CTRL",		113,	'\0', false),
			new MapKeyCommand("CTRL_RIGHT",		"CTRL",		114,	'\0', false),
			new MapKeyCommand("CURRENT_LANGUAGE",null,		-109,	'\0', false),
			new MapKeyCommand("CUT",			null,		-140,	'\0', false),

			new MapKeyCommand("DELETE",			null,		67,		'\0', true),
			new MapKeyCommand("FORWARD_DELETE",	null,		112,	'\0', true),

			new MapKeyCommand("EMAIL",			null,		65,		'\0', false),		// the same as ENVELOPE
			new MapKeyCommand("ENVELOPE",		null,		65,		'\0', false),
			new MapKeyCommand("EXPLORER",		null,		64,		'\0', false),
			new MapKeyCommand("END_CALL",		null,		6,		'\0', false),
			new MapKeyCommand("ENTER",			null,		66,		'\n', false),

			new MapKeyCommand("FAST_MENU",		null,		-102,	'\0', false),
			new MapKeyCommand("FAST_MESSAGE",	null,		-103,	'\0', false),
			new MapKeyCommand("FOCUS",			null,		80,		'\0', false),
			new MapKeyCommand("FUNCTION",		"FN",		119,	'\0', false),

			new MapKeyCommand("GALLERY",		null,		-132,	'\0', false),
			
			new MapKeyCommand("HAND_WRITING",	null,		-128,	'\0', false),
			new MapKeyCommand("HEADSET_HOOK",	null,		79,		'\0', false),
			new MapKeyCommand("HIDE",			null,		-101,	'\0', false),
			new MapKeyCommand("HOME",			null,		3,		'\0', false),

			new MapKeyCommand("LAYOUT",			null,		-107,	'\0', false),
			new MapKeyCommand("LANGUAGE",		null,		-108,	'\0', false),
			new MapKeyCommand("LIGHT_DOWN",		null,		-119,	'\0', true),
			new MapKeyCommand("LIGHT_UP",		null,		-120,	'\0', true),
			new MapKeyCommand("LOCK_SCREEN",	null,		-121,	'\0', false),

			new MapKeyCommand("MEDIA_PLAY_PAUSE",null,		85,		'\0', false),
			new MapKeyCommand("MEDIA_STOP",		null,		86,		'\0', false),
			new MapKeyCommand("MEDIA_NEXT",		null,		87,		'\0', false),
			new MapKeyCommand("MEDIA_PREVIOUS",	null,		88,		'\0', false),
			new MapKeyCommand("MEDIA_REWIND",	null,		89,		'\0', false),
			new MapKeyCommand("MEDIA_FAST_FORWARD",null,	90,		'\0', false),
			new MapKeyCommand("MENU",			"MENU",		82,		'\0', false),
			new MapKeyCommand("MOVE_DOWN",		null,		20,		'\0', true),
			new MapKeyCommand("MOVE_END",		null,		123,	'\0', false),
			new MapKeyCommand("MOVE_HOME",		null,		122,	'\0', false),
			new MapKeyCommand("MOVE_LEFT",		null,		21,		'\0', true),
			new MapKeyCommand("MOVE_RIGHT",		null,		22,		'\0', true),
			new MapKeyCommand("MOVE_UP",		null,		19,		'\0', true),
			new MapKeyCommand("MUSIC",			null,		209,	'\0', false),
			new MapKeyCommand("MUTE",			"MUTE",		91,		'\0', false),

			new MapKeyCommand("NAVIGATOR",		"NAV",		-105,	'\0', false),
			new MapKeyCommand("NOTIFICATION",	null,		83,		'\0', false),
			new MapKeyCommand("NUMBER",			"123",		78,		'\0', false),

			new MapKeyCommand("ON_SCREEN_KEYBOARD",null,	-118,	'\0', false),

			new MapKeyCommand("PAGE_DOWN",		null,		93,		'\0', true),
			new MapKeyCommand("PAGE_UP",		null,		92,		'\0', true),
			new MapKeyCommand("PASTE",			null,		-142,	'\0', false),
			new MapKeyCommand("POWER",			null,		26,		'\0', false),

			new MapKeyCommand("SEARCH",			null,		84,		'\0', false),

			new MapKeyCommand("SELECT_ALL",		null,		-134,	'\0', false),
			new MapKeyCommand("SELECT_LANGUAGE","\u2026",	-110,	'\0', false),
			new MapKeyCommand("SELECT_TEXT",	null,		-135,	'\0', false),
			new MapKeyCommand("SETTINGS",		null,		176,	'\0', false),
			new MapKeyCommand("SHIFT",			null,		-111,	'\0', false),
			new MapKeyCommand("SHIFT_LEFT",		null,		59,		'\0', false),
			new MapKeyCommand("SHIFT_RIGHT",	null,		60,		'\0', false),
			new MapKeyCommand("SPACE",			null,		62,		' ', true),
			new MapKeyCommand("SYMBOL",			"SYM",		63,		'\0', false),

			new MapKeyCommand("TAB",			null,		61,		'\t', true),
			new MapKeyCommand("TSWIPE",			null,		-100,	'\0', false),
			new MapKeyCommand("TSWIPE_SETTINGS",null,		-125,	'\0', false),
			
			new MapKeyCommand("VIDEO",			null,		-131,	'\0', false),
			new MapKeyCommand("VOICE_INPUT",	null,		-127,	'\0', false),
			new MapKeyCommand("VOLUME_UP",		null,		24,		'\0', true),
			new MapKeyCommand("VOLUME_DOWN",	null,		25,		'\0', true),

			new MapKeyCommand("WEB",			null,		-129,	'\0', false)
		};

	/**
	 * One key or gap of a row. parse fills the raw attribute text and then decodes base, alt and
	 * shift into codes and characters. SectionRow.computeKeysPosition later sets position, size
	 * and grid cell, and Section.reindexKey sets m_nIndex.
	 */
	public class SectionKey
	{
		private static final int VALUE_TYPE_BASE = 0;
		private static final int VALUE_TYPE_ALT = 1;
		private static final int VALUE_TYPE_SHIFT = 2;
		
		public SectionRow m_SectionRow;

		/**
		 * Pixel geometry set by SectionRow.computeKeysPosition: m_x starts at the section's left
		 * edge, and m_y is the row's offset within the section.
		 */
		public int m_x, m_y;
		public int m_nWidth, m_nHeight;
		/**
		 * When m_isWidthPercent is true the width comes from m_rWidthPercent at layout time;
		 * otherwise m_nWidth holds pixels. Both start from the section's keyWidth in
		 * SectionRow.addKey.
		 */
		public double m_rWidthPercent;
		public boolean m_isWidthPercent;
		/**
		 * Gaps take up width but are skipped by hit-testing, indexing and drawing.
		 */
		public boolean m_isGap;

		/**
		 * Raw value text from the XML until parseValue rewrites it to the display label (a command
		 * alias, first parameter or decoded character).
		 */
		public String m_Base, m_Alt, m_Shift;
		public Drawable m_BaseIcon, m_AltIcon, m_ShiftIcon;
		public boolean m_blAlignRight;

		/**
		 * For each of base, alt and shift: the command flag is set by parseValue when there is a
		 * non-zero code and no character; the code is a table code or 0; the char is the produced
		 * character or '\0'.
		 */
		public boolean m_isBaseCommand;
		public int m_nBaseCode;
		public char m_nBaseChar;
		public boolean m_isAltCommand;
		public int m_nAltCode;
		public char m_nAltChar;
		public boolean m_isShiftCommand;
		public int m_nShiftCode;
		public char m_nShiftChar;

		/**
		 * Comma-split text between the parentheses of a bracketed command; an empty parameter list
		 * still yields one empty string.
		 */
		public String m_Popup;
		public String[] m_aBaseParams;
		public String[] m_aAltParams;
		public String[] m_aShiftParams;
		/**
		 * Both are -1 until parse, which replaces a negative value with 0 or a derived key code,
		 * so after parsing 0 means "not set".
		 */
		public int m_nKeyCode;
		public int m_nScanCode;

		public Drawable m_Background;
		/**
		 * 1-based grid cell; m_nHalfCol is 0 or 1 after SectionRow.shiftKeysColumn, so column 3
		 * with half column 1 means 3.5.
		 */
		public int m_nCol, m_nRow;
		public int m_nHalfCol;
		/**
		 * Position in Section.m_KeyList; -1 until Section.reindexKey runs.
		 */
		public int m_nIndex;
		public int m_nBackgroundType;
		public boolean m_blSupported;
		public boolean m_isRepeatable;
		public boolean m_isAutoSpaceShown;						// does it show auto space on this key
		/**
		 * Set by SectionRow.detectKeysEdge for the first and last real key of a row, so touches
		 * beyond that key's outer side still hit it in isInside.
		 */
		public boolean m_hasLeftEdge, m_hasRightEdge;

		public SectionKey(SectionRow sectionRow, boolean isGap)
		{
			m_SectionRow = sectionRow;
			m_isGap = isGap;

			m_Base = null;
			m_Alt = null;
			m_Shift = null;
			m_Popup = null;
			m_BaseIcon = null;
			m_AltIcon = null;
			m_ShiftIcon = null;
			m_blAlignRight = false;
			
			m_isBaseCommand = false;
			m_nBaseCode = 0;
			m_nBaseChar = '\0';
			m_isAltCommand = false;
			m_nAltCode = 0;
			m_nAltChar = '\0';
			m_isShiftCommand = false;
			m_nShiftCode = 0;
			m_nShiftChar = '\0';
			
			m_nScanCode = -1;
			m_nKeyCode = -1;
			
			m_hasLeftEdge = false;
			m_hasRightEdge = false;
			
			m_nCol = 0;
			m_nRow = 0;
			m_nHalfCol = 0;
			m_nIndex = -1;
			
			m_blSupported = true;
			m_isRepeatable = false;
			
			m_isAutoSpaceShown = true;
		}

		/**
		 * Null-safe label getters; these return "" so drawing code can call length() without
		 * checks.
		 */
		public String getBase()
		{
			return m_Base != null ? m_Base : "";
		}

		public String getAlt()
		{
			return m_Alt != null ? m_Alt : "";
		}

		public String getShift()
		{
			return m_Shift != null ? m_Shift : "";
		}
		
		/**
		 * A key part counts as present if it has a non-empty label, a command code or a character;
		 * for example a bracketed command whose alias is "" still counts through its code.
		 */
		public boolean hasBase()
		{
			return (m_Base != null && m_Base.length() > 0) || m_nBaseCode != 0 ||
				m_nBaseChar != '\0';
		}

		public boolean hasAlt()
		{
			return (m_Alt != null && m_Alt.length() > 0) || m_nAltCode != 0 ||
				m_nAltChar != '\0';
		}

		public boolean hasShift()
		{
			return (m_Shift != null && m_Shift.length() > 0) || m_nShiftCode != 0 ||
				m_nShiftChar != '\0';
		}
		
		/**
		 * Counts the parts that produce a character; getSequenceChar indexes these same parts in
		 * base, alt, shift order.
		 */
		public int getSequenceCount()
		{
			int nCount = 0;

			if (m_nBaseChar != '\0') nCount++;
			if (m_nAltChar != '\0') nCount++;
			if (m_nShiftChar != '\0') nCount++;
			
			return nCount;
		}
		
		/**
		 * Walks base, alt and shift in order, skipping parts without a character, and returns the
		 * nIndex-th one. For example, with base 'a', no alt and shift 'A', index 1 gives 'A'. An
		 * index of 0 or less gives the first, and an index past the end gives '\0'.
		 */
		public char getSequenceChar(int nIndex)
		{
			if (m_nBaseChar != '\0')
			{
				if (nIndex <= 0)
					return m_nBaseChar;
				
				nIndex--;
			}
			
			if (m_nAltChar != '\0')
			{
				if (nIndex <= 0)
					return m_nAltChar;
				
				nIndex--;
			}
			
			if (m_nShiftChar != '\0')
			{
				if (nIndex <= 0)
					return m_nShiftChar;
				
				nIndex--;
			}
			
			return '\0';
		}

		/**
		 * Maps a key or command code to the theme's symbol drawable, or null when the code has no
		 * icon; the Shift icon covers both hardware shift codes and the SHIFT command code.
		 */
		private Drawable getIcon(int nCode)
		{
			Drawable icon = null;
			
			switch (nCode)
			{
				case KeyEvent.KEYCODE_DPAD_UP:
					icon = TSwipe.Theme.KeySymUp;
					break;
				
				case KeyEvent.KEYCODE_DPAD_DOWN:
					icon = TSwipe.Theme.KeySymDown;
					break;
					
				case KeyEvent.KEYCODE_DPAD_LEFT:
					icon = TSwipe.Theme.KeySymLeft;
					break;
				
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					icon = TSwipe.Theme.KeySymRight;
					break;
				
				case KeyEvent.KEYCODE_VOLUME_UP:
					icon = TSwipe.Theme.KeySymVolumeUp;
					break;
				
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					icon = TSwipe.Theme.KeySymVolumeDown;
					break;
					
				case KeyEvent.KEYCODE_SHIFT_LEFT:
				case KeyEvent.KEYCODE_SHIFT_RIGHT:
				case -111:			/* Shift */
					icon = TSwipe.Theme.KeySymShift;
					break;
					
				case KeyEvent.KEYCODE_TAB:
					icon = TSwipe.Theme.KeySymTab;
					break;

				case KeyEvent.KEYCODE_SPACE:			/* Space */
					icon = TSwipe.Theme.KeySymSpace;
					break;
					
				case KeyEvent.KEYCODE_DEL:
					icon = TSwipe.Theme.KeySymDelete;
					break;
					
				case KeyEvent.KEYCODE_SEARCH:
					icon = TSwipe.Theme.KeySymSearch;	/* Search */
					break;
					
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					icon = TSwipe.Theme.KeySymMediaPlayPause;
					break;
					
				case KeyEvent.KEYCODE_MEDIA_STOP:
					icon = TSwipe.Theme.KeySymMediaStop;
					break;
					
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					icon = TSwipe.Theme.KeySymMediaNext;
					break;
					
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					icon = TSwipe.Theme.KeySymMediaPrevious;
					break;
					
				case KeyEvent.KEYCODE_MEDIA_REWIND:
					icon = TSwipe.Theme.KeySymMediaRewind;
					break;
					
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					icon = TSwipe.Theme.KeySymMediaForward;
					break;
					
				case KeyEvent.KEYCODE_MUTE:
					icon = TSwipe.Theme.KeySymMute;
					break;
					
				case KeyEvent.KEYCODE_FORWARD_DEL:
					icon = TSwipe.Theme.KeySymDeleteRight;
					break;
					
				case KeyEvent.KEYCODE_CAPS_LOCK:			/* Caps Lock */
					icon = TSwipe.Theme.KeySymCaps;
					break;
					
				/* TSwipe for Android command */
				case -101:			/* Hide */
					icon = TSwipe.Theme.KeySymHide;
					break;
					
				case -102:			/* Fast Menu */
					icon = TSwipe.Theme.KeySymFastMenu;
					break;

				case -119:			/* Light Down */
					icon = TSwipe.Theme.KeySymLightDown;
					break;
					 
				case -120:			/* Light Up */
					icon = TSwipe.Theme.KeySymLightUp;
					break;
					
				case -125:			/* TSwipe Preferences */
					icon = TSwipe.Theme.KeySymTSwipeSettings;
					break;
					
				case -127:			/* Voice Input */
					icon = TSwipe.Theme.KeySymVoice;
					break;

				case -140:			/* Cut */
					icon = TSwipe.Theme.KeySymCut;
					break;
					
				case -141:			/* Copy */
					icon = TSwipe.Theme.KeySymCopy;
					break;
				
				case -142:			/* Paste */
					icon = TSwipe.Theme.KeySymPaste;
					break;
					
				case -133:			/* Barcode Scanner */
					icon = TSwipe.Theme.KeySymBarcode;
					break;
			}

			return icon;
		}
		
		/**
		 * Splits the value at the first character that is neither a digit nor '.', for example
		 * "12.5%" into "12.5" and "%", or "48px" into "48" and "px". An unknown unit leaves the
		 * width untouched, and an unparsable percent number becomes 0.
		 */
		private void parseWidthValue(String widthValue)
		{
			String sNumber = "0";
			String sMeasure = "%";

			for (int i = 0; i < widthValue.length(); i++)
			{
				char c = widthValue.charAt(i);
				
				if ((c != '.') && (c < '0' || c > '9'))
				{
					sNumber = widthValue.substring(0, i);
					sMeasure = widthValue.substring(i);
					break;
				}
			}
			
			if (sMeasure.compareToIgnoreCase("%") == 0)
			{
				float percent = 0;
				
				try
				{
					percent = Float.parseFloat(sNumber);
				} catch (NumberFormatException e) {}
				
				m_rWidthPercent = percent;
				m_isWidthPercent = true;
			}
			else if (sMeasure.compareToIgnoreCase("px") == 0)
			{
				m_nWidth = Global.getIntValue(sNumber, 0);
				m_isWidthPercent = false;
			}
		}
		
		/**
		 * Decodes m_Base, m_Alt or m_Shift in place. "[NAME]" or "[NAME(p1,p2)]" looks up the
		 * command table. A five-character "uXXXX" is a hex UTF-16 code, for example "u0041" gives
		 * 'A'. A single character is used as is. Any other longer text stays as a label with no
		 * code or character. A null value is left alone.
		 */
		private void parseValue(int nType)
		{
			String sValue;
			
			if (nType == VALUE_TYPE_BASE)
				sValue = m_Base;
			else if (nType == VALUE_TYPE_ALT)
				sValue = m_Alt;
			else
				sValue = m_Shift;

			if (sValue != null)
			{
				int nLen = sValue.length();

				// Values of one character skip the command and hex checks and take the
				// single-character branch below.
				if (nLen > 1)		/* Command? */
				{
					if (sValue.charAt(0) == '[' && sValue.charAt(nLen - 1) == ']')
					{
						sValue = sValue.substring(1, nLen - 1);
						
						nLen = sValue.length();
						String sParams;
						String sCommand;
						int index = sValue.indexOf('(');
						
						// Parameters are taken only when the text after '(' ends with ')';
						// otherwise the whole bracket content is the command name and there are no
						// parameters.
						if (index >= 0 && sValue.charAt(nLen - 1) == ')')
						{
							sParams = sValue.substring(index + 1, nLen - 1);
							sCommand = sValue.substring(0, index);
						}
						else
						{
							sParams = "";
							sCommand = sValue;
						}

						for (int i = 0; i < m_aMapKeyCommands.length; i++)
						{
							MapKeyCommand m = m_aMapKeyCommands[i];

							if (sCommand.equalsIgnoreCase(m.m_Command))
							{
								if (nType == VALUE_TYPE_BASE)
								{
									m_Base = m.m_Alias;
									m_nBaseCode = m.m_nCode;
									m_nBaseChar = m.m_c;
									// Any part with a repeatable command makes the whole key
									// repeatable, and it is never reset to false by a later part.
									m_aBaseParams = sParams.split(",");
									if (m_isRepeatable == false)
										m_isRepeatable = m.m_isRepeatable;
	
									// Commands without an alias show their first parameter, so
									// "[SPACE]" ends with an empty label because "".split(",")
									// gives one empty string.
									if (m.m_Alias == null && m_aBaseParams.length > 0)
										m_Base = m_aBaseParams[0];
								}
								else if (nType == VALUE_TYPE_ALT)
								{
									m_Alt = m.m_Alias;
									m_nAltCode = m.m_nCode;
									m_nAltChar = m.m_c;
									m_aAltParams = sParams.split(",");
									if (m_isRepeatable == false)
										m_isRepeatable = m.m_isRepeatable;
	
									if (m.m_Alias == null && m_aAltParams.length > 0)
										m_Alt = m_aAltParams[0];
								}
								else
								{
									m_Shift = m.m_Alias;
									m_nShiftCode = m.m_nCode;
									m_nShiftChar = m.m_c;
									m_aShiftParams = sParams.split(",");
									if (m_isRepeatable == false)
										m_isRepeatable = m.m_isRepeatable;
	
									if (m.m_Alias == null && m_aShiftParams.length > 0)
										m_Shift = m_aShiftParams[0];
								}

								break;
							}
						}
					}
					else
					{
						// u stays -1 unless the text is exactly 'u' or 'U' plus four characters
						// that parse as hex, which keeps the 0..0xffff check below from matching
						// other text.
						int u = -1;
						
						if (nLen == 5)
						{
							char c = sValue.charAt(0);
							
							if (c == 'u' || c == 'U')
							{
								String s = sValue.substring(1, sValue.length());
	
								try
								{
									u = Integer.valueOf(s, 16);
								}
								catch (NumberFormatException e) {}
							}
						}

						if (u >= 0 && u <= 0xffff)		// UTF-16 character code
						{
							if (nType == VALUE_TYPE_BASE)
							{
								m_nBaseCode = 0;
								m_nBaseChar = (char) u;
								m_Base = Character.toString(m_nBaseChar);
							}
							else if (nType == VALUE_TYPE_ALT)
							{
								m_nAltCode = 0;
								m_nAltChar = (char) u;
								m_Alt = Character.toString(m_nAltChar);
							}
							else
							{
								m_nShiftCode = 0;
								m_nShiftChar = (char) u;
								m_Shift = Character.toString(m_nShiftChar);
							}
						}
						else
						{
							// Multi-character text that is neither a command nor a hex code keeps
							// its text as label but clears code and character, so it produces no
							// input.
							if (nType == VALUE_TYPE_BASE)
							{
								m_nBaseCode = 0;
								m_nBaseChar = '\0';
							}
							else if (nType == VALUE_TYPE_ALT)
							{
								m_nAltCode = 0;
								m_nAltChar = '\0';
							}
							else
							{
								m_nShiftCode = 0;
								m_nShiftChar = '\0';
							}
						}
					}
				}
				else if (nLen == 1)	/* Character? */
				{
					if (nType == VALUE_TYPE_BASE)
					{
						m_nBaseCode = 0;
						m_nBaseChar = sValue.charAt(0);
					}
					else if (nType == VALUE_TYPE_ALT)
					{
						m_nAltCode = 0;
						m_nAltChar = sValue.charAt(0);
					}
					else
					{
						m_nShiftCode = 0;
						m_nShiftChar = sValue.charAt(0);
					}
				}
				
				// The CHAR command code (-150) is excluded from the command flag only for the base
				// part, so such a base key is drawn with character styling.
				if (nType == VALUE_TYPE_BASE)
				{
					if (m_nBaseChar == '\0' && m_nBaseCode != 0 && m_nBaseCode != -150)
						m_isBaseCommand = true;
				}
				else if (nType == VALUE_TYPE_ALT)
				{
					if (m_nAltChar == '\0' && m_nAltCode != 0)
						m_isAltCommand = true;
				}
				else
				{
					if (m_nShiftChar == '\0' && m_nShiftCode != 0)
						m_isShiftCommand = true;
				}
			}
		}
		
		/**
		 * Reads all attributes first and decodes afterwards, so attribute order in the XML does
		 * not matter; gap elements go through the same method.
		 */
		public void parse(XmlPullParser parser)
		{
			String attrName, attrValue;
			
			for (int i = 0; i < parser.getAttributeCount(); i++)
			{
				attrName = parser.getAttributeName(i);
				attrValue = parser.getAttributeValue(i);
				
				if (attrName.compareToIgnoreCase("width") == 0)
				{
					parseWidthValue(attrValue);
				}
				else if (attrName.compareToIgnoreCase("base") == 0)
				{
					m_Base = attrValue;
				}
				else if (attrName.compareToIgnoreCase("alt") == 0)
				{
					m_Alt = attrValue;
				}
				else if (attrName.compareToIgnoreCase("shift") == 0)
				{
					m_Shift = attrValue;
				}
				else if (attrName.compareToIgnoreCase("scanCode") == 0)
				{
					m_nScanCode = Global.getIntValue(attrValue, 0);
				}
				else if (attrName.compareToIgnoreCase("keyCode") == 0)
				{
					m_nKeyCode = Global.getIntValue(attrValue, 0);
				}
				else if (attrName.compareToIgnoreCase("popup") == 0)
				{
					m_Popup = attrValue;
				}
				else if (attrName.compareToIgnoreCase("align") == 0)
				{
					if (attrValue.equalsIgnoreCase("right"))
						m_blAlignRight = true;
					else
						m_blAlignRight = false;
				}
				else if (attrName.compareToIgnoreCase("autoSpace") == 0)
				{
					if (attrValue.equalsIgnoreCase("true"))
						m_isAutoSpaceShown = true;
					else
						m_isAutoSpaceShown = false;
				}
			}

			// Base is decoded first; the repeat flag and the keyCode fallback below depend on the
			// decoded values.
			parseValue(VALUE_TYPE_BASE);
			parseValue(VALUE_TYPE_ALT);
			parseValue(VALUE_TYPE_SHIFT);
			
			// Without a keyCode attribute, a base character is turned into a key code by
			// Native.hwGetKeyCode; otherwise a positive base code is used. Negative internal
			// command codes and empty keys end with 0.
			if (m_nKeyCode < 0)
			{
				if (m_nBaseChar != '\0')
					m_nKeyCode = Native.hwGetKeyCode(m_nBaseChar);
				else if (m_nBaseCode > 0)
					m_nKeyCode = m_nBaseCode;
				else
					m_nKeyCode = 0;
			}
			
			if (m_nScanCode < 0)
				m_nScanCode = 0;
			
			// SPACE, LANGUAGE (-108), HIDE (-101), TSWIPE (-100) and ENTER have fixed background
			// types. Any other command code is dark; otherwise digits '0' to '9' get the digit
			// background and everything else the normal one.
			switch (m_nBaseCode)
			{
			case KeyEvent.KEYCODE_SPACE:
				m_nBackgroundType = KEY_BACKGROUND_TYPE_NORMAL;
				break;
			case -108:
			case -101:
				m_nBackgroundType = KEY_BACKGROUND_TYPE_DARKER;
				break;
			case -100:
				m_nBackgroundType = KEY_BACKGROUND_TYPE_TSWIPE;
				break;
			case KeyEvent.KEYCODE_ENTER:
				m_nBackgroundType = KEY_BACKGROUND_TYPE_ACTION;
				break;
			default:
				if (m_nBaseCode != 0)
					m_nBackgroundType = KEY_BACKGROUND_TYPE_DARK;
				else
				{
					if (m_nBaseChar >= '0' && m_nBaseChar <= '9')
						m_nBackgroundType = KEY_BACKGROUND_TYPE_DIGIT;
					else
						m_nBackgroundType = KEY_BACKGROUND_TYPE_NORMAL;
				}
				break;
			}
		}
		
		/**
		 * Resets the icons from the current codes; setImeOptions calls this before overriding the
		 * Enter icon, so repeated calls do not keep a stale icon.
		 */
		public void updateIcons()
		{
			m_BaseIcon = getIcon(m_nBaseCode);
			m_AltIcon = getIcon(m_nAltCode);
			m_ShiftIcon = getIcon(m_nShiftCode);
		}

		/**
		 * Returns where nPixel falls across the key as a percentage of its width, for example m_x
		 * 100, width 50 and pixel 120 give 40.0. Values below 0 or above 100 mean outside, and a
		 * zero width divides by zero.
		 */
		public double getHorizontalPosition(int nPixel)
		{
			int nDiff = nPixel - m_x;
			return (nDiff * 100.0) / m_nWidth;
		}
		
		/**
		 * Normally accepts m_x <= x < m_x + width. A left-edge key also accepts any x left of m_x,
		 * and a right-edge key any x at or past its right end. For example, with m_x 10 and width
		 * 40, x = 5 hits only when m_hasLeftEdge is set.
		 */
		public boolean isInside(int x)
		{
			return (x >= m_x || m_hasLeftEdge && x <= m_x + m_nWidth) &&
				(x < m_x + m_nWidth || m_hasRightEdge && x >= m_x);
		}

		/**
		 * Squared distance from the point to the key centre after moving the point into section
		 * coordinates; it avoids a square root when only comparing distances.
		 */
		public int squaredDistanceFrom(int x, int y)
		{
			int a, b;

			x = x - m_SectionRow.m_Section.m_nLeft;
			y = y - m_SectionRow.m_Section.m_nTop;

			a = (m_x + (m_nWidth / 2)) - x;
			b = (m_y + (m_nHeight / 2)) - y;
			
			return (a * a + b * b);
		}
		
		/**
		 * Writes one line per key to the error log, showing half columns as ".5" and gaps without
		 * their values.
		 */
		public void Log(String sPre)
		{
			String sBase, sAlt, sShift;
			
			if (m_Base != null)
				sBase = m_Base;
			else
				sBase = "[NULL]";
			
			if (m_Alt != null)
				sAlt = m_Alt;
			else
				sAlt = "[NULL]";
			
			if (m_Shift != null)
				sShift = m_Shift;
			else
				sShift = "[NULL]";
			
			if (m_isGap)
			{
				if (m_nHalfCol > 0)
				{
					Log.e("Section key", sPre + "[" + String.format("%02d", m_nCol) + ".5, " + 
							String.format("%02d", m_nRow) + "] GAP" + " [(" +
							m_x + ", " + m_y + ") " + m_nWidth + "x" + m_nHeight + "]");
				}
				else
				{
					Log.e("Section key", sPre + "[" + String.format("%02d", m_nCol) + ".0, " + 
							String.format("%02d", m_nRow) + "] GAP" + " [(" +
							m_x + ", " + m_y + ") " + m_nWidth + "x" + m_nHeight + "]");
				}
			}
			else
			{
				if (m_nHalfCol > 0)
				{
					Log.e("Section key", sPre + "[" + String.format("%02d", m_nCol) + ".5, " + 
							String.format("%02d", m_nRow) + "] Base: " + sBase + " Alt: " + sAlt +
							" Shift: " + sShift + " [(" +
							m_x + ", " + m_y + ") " + m_nWidth + "x" + m_nHeight + "]");
				}
				else
				{
					Log.e("Section key", sPre + "[" + String.format("%02d", m_nCol) + ".0, " + 
							String.format("%02d", m_nRow) + "] Base: " + sBase + " Alt: " + sAlt +
							" Shift: " + sShift + " [(" +
							m_x + ", " + m_y + ") " + m_nWidth + "x" + m_nHeight + "]");
				}
			}
		}
	}
	
	/**
	 * One row of keys in a section. It owns the key list in XML order until sortKeysPosition puts
	 * it in x order. It also keeps a cursor (m_nKeyIndex) used by Section.computeKeysPosition to
	 * walk keys while aligning columns with the neighbouring row.
	 */
	public class SectionRow
	{
		public Section m_Section;
		public int m_y;
		public int m_nWidth, m_nHeight;
		
		private ArrayList<SectionKey> m_KeyList;
		/**
		 * Cursor for getNextKey and the two-argument column setters; -1 means "before the first
		 * key".
		 */
		private int m_nKeyIndex;

		/**
		 * Width and height start as the section's; Section.computeKeysPosition later overwrites
		 * the height with this row's share.
		 */
		public SectionRow(Section section)
		{
			m_KeyList = new ArrayList<SectionKey>();
			m_Section = section;

			m_nWidth = m_Section.m_nWidth;
			m_nHeight = m_Section.m_nHeight;
			
			m_nKeyIndex = -1;
		}
		
		public void parse(XmlPullParser parser)
		{
		}
		
		public boolean isInside(int y)
		{
			if (y >= m_y && y < m_y + m_nHeight)
				return true;
			
			return false;
		}

		/**
		 * New keys inherit the section's keyWidth (pixels or percent) so a Key without a width
		 * attribute still has a size.
		 */
		public SectionKey addKey(boolean isGap)
		{
			SectionKey key = new SectionKey(this, isGap);
			
			key.m_nWidth = m_Section.m_nKeyWidth;
			key.m_rWidthPercent = m_Section.m_rKeyWidthPercent;
			key.m_isWidthPercent = m_Section.m_isKeyWidthPercent;
			
			m_KeyList.add(key);

			return key;
		}
		
		public int getKeyCount()
		{
			return m_KeyList.size();
		}

		/**
		 * Returns null instead of throwing for an index out of range.
		 */
		public SectionKey getKey(int index)
		{
			SectionKey key;
			
			if (index >= 0 && index < m_KeyList.size())
				key = m_KeyList.get(index);
			else
				key = null;
			
			return key;
		}
		
		/**
		 * First non-gap key whose isInside accepts x; with keys sorted by x and not overlapping
		 * this is the key under x. Returns null when x falls in a gap or outside every key.
		 */
		public SectionKey getNearestKey(int x)
		{
			int keyCount = m_KeyList.size();
			SectionKey key;
			
			for (int i = 0; i < keyCount; i++)
			{
				key = m_KeyList.get(i);
				if (key.m_isGap == false && key.isInside(x))
					return key;
			}
			
			return null;
		}
		
		/**
		 * Applies to the key at the cursor and every key after it, so it must follow a getNextKey
		 * call that left the cursor on a key.
		 */
		public void shiftKeysColumn(int nCol, int nHalfCol)
		{
			shiftKeysColumn(m_nKeyIndex, nCol, nHalfCol);
		}
		
		/**
		 * Adds the column and half-column offsets and carries the half column back into 0..1. For
		 * example, column 4 half 1 plus half 1 becomes column 5 half 0, and column 4 half 0 minus
		 * half 1 becomes column 3 half 1.
		 */
		public void shiftKeysColumn(int nKeyIndex, int nCol, int nHalfCol)
		{
			int keyCount = m_KeyList.size();
			SectionKey key;
			
			for (int i = nKeyIndex; i < keyCount; i++)
			{
				key = m_KeyList.get(i);
				
				key.m_nCol += nCol;
				key.m_nHalfCol += nHalfCol;
				
				if (key.m_nHalfCol > 1)
				{
					key.m_nCol += 1;
					key.m_nHalfCol = 0;
				}
				else if (key.m_nHalfCol < 0)
				{
					key.m_nCol -= 1;
					key.m_nHalfCol = 1;
				}
			}
		}
		
		public void setKeysColumn(int nCol, int nHalfCol)
		{
			setKeysColumn(m_nKeyIndex, nCol, nHalfCol);
		}
		
		/**
		 * Renumbers the keys from nKeyIndex onward as consecutive columns nCol, nCol+1, and so on,
		 * all with the same half column, gaps and command keys included.
		 */
		public void setKeysColumn(int nKeyIndex, int nCol, int nHalfCol)
		{
			int keyCount = m_KeyList.size();
			SectionKey key;

			for (int i = nKeyIndex; i < keyCount; i++)
			{
				key = m_KeyList.get(i);
				key.m_nCol = nCol;
				key.m_nHalfCol = nHalfCol;
				nCol++;
			}
		}
		
		public void resetKeyIndex()
		{
			m_nKeyIndex = -1;
		}

		/**
		 * Moves the cursor forward to the next key with a base or alt character and returns it,
		 * leaving the cursor on that key. Command-only keys and gaps are skipped. At the end it
		 * returns null with the cursor at the list size.
		 */
		public SectionKey getNextKey()
		{
			SectionKey key;
			
			m_nKeyIndex++;

			int keyCount = m_KeyList.size();
			for (int i = m_nKeyIndex; i < keyCount; i++)
			{
				key = m_KeyList.get(i);
				if (key.m_nBaseChar != '\0' || key.m_nAltChar != '\0')
					return key;
				
				m_nKeyIndex++;
			}
			
			return null;
		}
		
		/**
		 * Gives the first real key a left edge when the gaps before it are narrower than the key
		 * itself, and does the same for the right side. For example, a 20 px gap before a 48 px
		 * key still marks the key; a 60 px gap does not.
		 */
		public void detectKeysEdge()
		{
			int keyCount = m_KeyList.size();
			SectionKey key;
			int nWidth = 0;
			
			int i = 0;
			while (i < keyCount)
			{
				key = m_KeyList.get(i);
				if (key.m_isGap)
					nWidth += key.m_nWidth;
				else
				{
					if (nWidth < key.m_nWidth)
						key.m_hasLeftEdge = true;
					
					break;
				}
				
				i++;
			}
			
			nWidth = 0;
			i = keyCount - 1;
			while (i >= 0)
			{
				key = m_KeyList.get(i);
				if (key.m_isGap)
					nWidth += key.m_nWidth;
				else
				{
					if (nWidth < key.m_nWidth)
						key.m_hasRightEdge = true;

					break;
				}
				
				i--;
			}
		}

		/**
		 * Exchange sort by m_x, needed because right-aligned keys are placed from the right end
		 * while staying in XML order; equal positions keep no guaranteed order.
		 */
		public void sortKeysPosition()
		{
			int keyCount = m_KeyList.size();
			SectionKey key1, key2;

			for (int i = 0; i < keyCount; i++)
			{
				for (int j = i + 1; j < keyCount; j++)
				{
					key1 = m_KeyList.get(i);
					key2 = m_KeyList.get(j);
					
					if (key2.m_x < key1.m_x)
					{
						m_KeyList.set(i, key2);
						m_KeyList.set(j, key1);
					}
				}
			}
		}
		
		/**
		 * Lays out keys left to right, with two cursors: left-aligned keys grow from the section's
		 * left edge and right-aligned ones from its right edge. Percent widths are measured
		 * against nRightMostPx and accumulated as a running percentage. The pixel width is the
		 * difference of rounded edges, so rounding error does not pile up. Also assigns the
		 * first-guess column i + 1 and the row number.
		 */
		public void computeKeysPosition(int nRow)
		{
			int keyCount = m_KeyList.size();
			int y;
			
			double rLeftPct = 0;
			double rRightPct = 100;
			int nLeftMostPx = m_Section.m_nLeft;
			int nRightMostPx = m_Section.m_nRight;
			int nLeftPx = nLeftMostPx;
			int nRightPx = nRightMostPx;
			
			for (int i = 0; i < keyCount; i++)
			{
				SectionKey key = m_KeyList.get(i);

				y = m_y;
				key.m_nRow = nRow;
				key.m_nCol = i + 1;
				key.m_y = y;
				key.m_nHeight = m_nHeight;

				if (key.m_blAlignRight == false)
				{
					int x;

					x = nLeftPx;
					key.m_x = x;
					
					if (key.m_isWidthPercent)
					{
						rLeftPct += key.m_rWidthPercent;

						// Example: with the right edge at 479, two 10% keys get edges at 47 and
						// 95, so widths 47 and 48.
						int nCalcRight = (int) ((nRightMostPx * rLeftPct) / 100);
						key.m_nWidth = nCalcRight - x;
						x = nCalcRight;
					}
					else
					{
						x += key.m_nWidth;
						// A pixel-width key converts its new right edge back into the running
						// percentage, so a following percent key continues from there.
						rLeftPct = (x * 100.0) / nRightMostPx;
					}
					
					nLeftPx = x;
				}
				else
				{
					int x, nWidth;

					// Mirrors the left case from the right end: the running right percentage
					// shrinks and the key spans from the new rounded edge to the previous one.
					if (key.m_isWidthPercent)
					{
						rRightPct -= key.m_rWidthPercent;
						
						int nCalcX = (int) ((nRightMostPx * rRightPct) / 100);
						nWidth = nRightPx - nCalcX;
						nRightPx = nCalcX;

						key.m_nWidth = nWidth;
						key.m_x = nCalcX;
					}
					else
					{
						x = nRightPx - key.m_nWidth;
						rRightPct = (x * 100.0) / nRightMostPx;
						nRightPx = key.m_x = x;
					}
				}
			}
		}
		
		public void Log(String sPre)
		{
			int keyCount = m_KeyList.size();
			SectionKey key;
			
			for (int i = 0; i < keyCount; i++)
			{
				key = m_KeyList.get(i);
				key.Log(sPre);
			}
		}
	}
	
	/**
	 * One selectable keyboard part. It holds its own rows and a flat index of non-gap keys, and
	 * resolves its edge strings (percent or pixels) against the owning layout's size when
	 * computeLayout runs.
	 */
	public class Section
	{
		/**
		 * Edge specifications such as "0%" or "120px", resolved by KeyboardLayout.getValue; the
		 * defaults cover the whole layout.
		 */
		public String m_nLeftValue;
		public String m_nTopValue;
		public String m_nRightValue;
		public String m_nBottomValue;
		
		public int m_nLeft, m_nTop, m_nRight, m_nBottom, m_nWidth, m_nHeight;
		public double m_rKeyWidthPercent;
		public int m_nKeyWidth;
		public boolean m_isKeyWidthPercent;
		
		/**
		 * When set, createBitmap skips case inversion in shifted mode for keys whose base is not a
		 * Latin letter.
		 */
		public boolean m_blShiftedSwap;
		
		private KeyboardLayout m_Layout;
		private ArrayList<SectionRow> m_RowList;
		/**
		 * Non-gap keys of all rows in row order, rebuilt by reindexKey; index lookups such as
		 * getKey(int) go through it.
		 */
		private ArrayList<SectionKey> m_KeyList;
		
		/**
		 * The default key width is a tenth of the layout width in pixels, used when the Section
		 * tag has no keyWidth.
		 */
		public Section(KeyboardLayout layout)
		{
			m_RowList = new ArrayList<SectionRow>();
			m_KeyList = new ArrayList<SectionKey>();
			m_Layout = layout;
			
			m_nLeftValue = "0%";
			m_nTopValue = "0%";
			m_nRightValue = "100%";
			m_nBottomValue = "100%";
			m_blShiftedSwap = false;
			
			m_nKeyWidth = m_Layout.m_nWidth / 10;
			m_isKeyWidthPercent = false;
		}

		/**
		 * Edges default to the full layout before getValue resolves each one, so an edge string
		 * with an unknown unit keeps the full-size value.
		 */
		public void computeLayout()
		{
			m_nLeft = 0;
			m_nTop = 0;
			m_nRight = m_Layout.m_nWidth - 1;
			m_nBottom = m_Layout.m_nHeight - 1;
			
			m_nLeft = getValue(m_nLeftValue, m_Layout.m_nWidth, m_nLeft);
			m_nTop = getValue(m_nTopValue, m_Layout.m_nHeight, m_nTop);
			m_nRight = getValue(m_nRightValue, m_Layout.m_nWidth, m_nRight);
			m_nBottom = getValue(m_nBottomValue, m_Layout.m_nHeight, m_nBottom);
			
			m_nWidth = m_nRight - m_nLeft + 1;
			m_nHeight = m_nBottom - m_nTop + 1;
			
			// Positions must be final before reindexKey, because it reads widths and grid cells to
			// build the averages and m_id.
			this.computeKeysPosition();
			this.reindexKey();
		}

		/**
		 * Same splitting rules as SectionKey.parseWidthValue, but sets the section's default key
		 * width.
		 */
		private void parseWidthValue(String widthValue)
		{
			String sNumber = "0";
			String sMeasure = "%";

			for (int i = 0; i < widthValue.length(); i++)
			{
				char c = widthValue.charAt(i);
				
				if ((c != '.') && (c < '0' || c > '9'))
				{
					sNumber = widthValue.substring(0, i);
					sMeasure = widthValue.substring(i);
					break;
				}
			}
			
			if (sMeasure.compareToIgnoreCase("%") == 0)
			{
				float percent = 0;
				
				try
				{
					percent = Float.parseFloat(sNumber);
				} catch (NumberFormatException e) {}
				
				m_rKeyWidthPercent = percent;
				m_isKeyWidthPercent = true;
			}
			else if (sMeasure.compareToIgnoreCase("px") == 0)
			{
				m_nKeyWidth = Global.getIntValue(sNumber, 0);
				m_isKeyWidthPercent = false;
			}
		}

		public void parse(XmlPullParser parser)
		{
			String attrName, attrValue;
			
			for (int i = 0; i < parser.getAttributeCount(); i++)
			{
				attrName = parser.getAttributeName(i);
				attrValue = parser.getAttributeValue(i);
				
				if (attrName.compareToIgnoreCase("left") == 0)
				{
					m_nLeftValue = attrValue;
				}
				else if (attrName.compareToIgnoreCase("top") == 0)
				{
					m_nTopValue = attrValue;
				}
				else if (attrName.compareToIgnoreCase("right") == 0)
				{
					m_nRightValue = attrValue;
				}
				else if (attrName.compareToIgnoreCase("bottom") == 0)
				{
					m_nBottomValue = attrValue;
				}
				else if (attrName.compareToIgnoreCase("shiftedSwap") == 0)
				{
					m_blShiftedSwap = Global.getBooleanValue(attrValue, false);
				}
			}
			
			// A second pass picks up only the first keyWidth attribute.
			for (int i = 0; i < parser.getAttributeCount(); i++)
			{
				attrName = parser.getAttributeName(i);
				attrValue = parser.getAttributeValue(i);
				
				if (attrName.compareToIgnoreCase("keyWidth") == 0)
				{
					parseWidthValue(attrValue);
					break;
				}
			}
		}

		public SectionRow addRow()
		{
			SectionRow row = new SectionRow(this);
			m_RowList.add(row);

			return row;
		}
		
		/**
		 * Select All, Select Text, Home, End, Page Up and Page Down; their minimum width sizes the
		 * shared label font in createBitmap.
		 */
		private boolean isNavKey(int nCommand)
		{
			if (nCommand == -134 ||
				nCommand == -135 ||
				nCommand == KeyEvent.KEYCODE_MOVE_HOME ||
				nCommand == KeyEvent.KEYCODE_MOVE_END ||
				nCommand == KeyEvent.KEYCODE_PAGE_UP ||
				nCommand == KeyEvent.KEYCODE_PAGE_DOWN)
				return true;
			
			return false;
		}

		/**
		 * Rebuilds the flat key list with consecutive m_nIndex values, then computes the layout's
		 * average key width and its smallest navigation key width. The minimum stays
		 * Integer.MAX_VALUE when there are none.
		 */
		public void reindexKey()
		{
			int index = 0;
			int rowCount = m_RowList.size();
			SectionRow row;
			SectionKey key;
			
			m_KeyList.clear();

			for (int i = 0; i < rowCount; i++)
			{
				row = m_RowList.get(i);
				int count = row.getKeyCount();

				for (int j = 0; j < count; j++)
				{
					key = row.getKey(j);
					if (key.m_isGap == false)
					{
						key.m_nIndex = index;
						m_KeyList.add(key);
						index++;
					}
				}
			}
			
			m_Layout.m_nAverageKeyWidth = 0;
			m_Layout.m_nMinNavKeyWidth = Integer.MAX_VALUE;
			
			int keyCount = m_KeyList.size();
			for (int i = 0; i < keyCount; i++)
			{
				key = m_KeyList.get(i);
				
				// m_id accumulates onto the value already held: each key adds (base char + alt
				// char) times (column + row + half column), and the total is then multiplied by
				// the key count. The result changes with characters and grid, and it is compared
				// with the native layout ids.
				m_Layout.m_id = m_Layout.m_id +
					(key.m_nBaseChar + key.m_nAltChar) * (key.m_nCol + key.m_nRow + key.m_nHalfCol);

				m_Layout.m_nAverageKeyWidth += key.m_nWidth;

				if (isNavKey(key.m_nBaseCode) || isNavKey(key.m_nAltCode))
				{
					if (key.m_nWidth < m_Layout.m_nMinNavKeyWidth)
						m_Layout.m_nMinNavKeyWidth = key.m_nWidth;
				}
			}
			
			m_Layout.m_id = m_Layout.m_id * keyCount;
			
			if (keyCount > 0)
				m_Layout.m_nAverageKeyWidth /= keyCount;
		}
		
		public int getKeyCount()
		{
			return m_KeyList.size();
		}
		
		/**
		 * Out-of-range indexes return null by catching the list's exception.
		 */
		public SectionKey getKey(int index)
		{
			SectionKey key = null;
			
			try
			{
				key = m_KeyList.get(index);
			}
			catch (IndexOutOfBoundsException e)
			{
			}
			
			return key;
		}
		
		/**
		 * The bounds are inclusive of m_nRight and m_nBottom. The first row whose vertical span
		 * holds y decides the result, even if that row has no key under x.
		 */
		public SectionKey getNearestKey(int x, int y)
		{
			int rowCount = m_RowList.size();
			
			if (x < m_nLeft || x > m_nRight || y < m_nTop || y > m_nBottom)
				return null;

			for (int i = 0; i < rowCount; i++)
			{
				SectionRow row = m_RowList.get(i);
				
				if (row.isInside(y))
					return row.getNearestKey(x);
			}
			
			return null;
		}
		
		/**
		 * Percent key width is taken of the section width, for example 10% of 480 gives 48.
		 */
		public int getKeyWidth()
		{
			if (m_isKeyWidthPercent)
				return (int) ((m_nWidth * m_rKeyWidthPercent) / 100);
			else
				return m_nKeyWidth;
		}

		/**
		 * First splits the height evenly among rows and lays out each row. Then it walks each pair
		 * of neighbouring rows key by key to align their column numbers, so keys that sit on top
		 * of each other share a column or differ by a half column. The grid is what
		 * setOnScreenLayout and getKeyByPosition use.
		 */
		public void computeKeysPosition()
		{
			int rowCount = m_RowList.size();
			
			if (rowCount <= 0)
				return;

			int y, nHeightPx;
			double rTopPct = 0;
			// Rounded cumulative edges keep the row heights summing to the section. For example,
			// height 300 with 4 rows puts the rows at 0, 74, 149 and 224, with heights 74, 75, 75
			// and 75.
			double rHeightPct = (100.0 / m_RowList.size());
			nHeightPx = m_nHeight - 1;
			y = 0;

			for (int i = 0; i < rowCount; i++)
			{
				SectionRow row = m_RowList.get(i);
				row.m_y = y;

				rTopPct += rHeightPct;
				y = (int) ((nHeightPx * rTopPct) / 100);
				row.m_nHeight = y - row.m_y;

				// Sorting must come after positioning, and edge detection after sorting, because
				// the edge test looks at the first and last list entries.
				row.computeKeysPosition(i + 1);

				row.sortKeysPosition();
				row.detectKeysEdge();
			}

			// Each pass resets both cursors and walks only keys with a base or alt character in x
			// order; a null from either row ends the pass.
			for (int i = 0; i < rowCount - 1; i++)
			{
				SectionRow row1, row2;

				row1 = m_RowList.get(i);
				row2 = m_RowList.get(i + 1);

				row1.resetKeyIndex();
				row2.resetKeyIndex();

				SectionKey key1, key2;
				int left1, left2, right1, right2;
				int col1, col2, nColSpace;
				int halfCol1, halfCol2, nHalfColSpace;
				
				key1 = row1.getNextKey();
				key2 = row2.getNextKey();

				while (true)
				{
					if (key1 == null || key2 == null)
						break;	/* ================================================================ > */
					
					left1 = key1.m_x;
					left2 = key2.m_x;
					right1 = key1.m_x + key1.m_nWidth;
					right2 = key2.m_x + key2.m_nWidth;
					col1 = key1.m_nCol;
					col2 = key2.m_nCol;
					halfCol1 = key1.m_nHalfCol;
					halfCol2 = key2.m_nHalfCol;
					nColSpace = 0;
					nHalfColSpace = 0;

					if (col1 < col2)
					{
						nColSpace = col2 - col1;
						nHalfColSpace = halfCol2 - halfCol1;
						if (nHalfColSpace < 0)
						{
							nHalfColSpace = 1;
							nColSpace--;
						}
					}
					else if (col2 < col1)
					{
						nColSpace = col1 - col2;
						nHalfColSpace = halfCol1 - halfCol2;
						if (nHalfColSpace < 0)
						{
							nHalfColSpace = 1;
							nColSpace--;
						}
					}
					else
					{
						nHalfColSpace = halfCol1 - halfCol2;
						if (nHalfColSpace < 0) nHalfColSpace = 1;
					}
					
					// Keys that do not overlap horizontally: the row whose key lies further left
					// advances alone.
					if (left1 >= right2)
						key2 = row2.getNextKey();
					else if (left2 >= right1)
						key1 = row1.getNextKey();
					else if (right1 <= right2 && right2 <= right1)
					{
						// Reached only when both right edges are equal; the row with the smaller
						// column adopts the larger column numbering from its cursor onward.
						if (col1 > col2)
							row2.setKeysColumn(col1, halfCol1);
						else if (col2 > col1)
							row1.setKeysColumn(col2, halfCol2);
						else if (halfCol1 > halfCol2)
							row2.setKeysColumn(col1, halfCol1);
						else if (halfCol2 > halfCol1)
							row1.setKeysColumn(col2, halfCol2);
						
						key1 = row1.getNextKey();
						key2 = row2.getNextKey();
					}
					else
					{
						// Makes row1 and key1 the pair whose key reaches further right, so the
						// cases below deal with only one orientation. The swap holds for the
						// remaining steps of this pair of rows.
						if (right2 > right1)
						{
							SectionRow row3 = row1;
							row1 = row2;
							row2 = row3;
							
							SectionKey key3 = key1;
							key1 = key2;
							key2 = key3;

							int n = left1;
							left1 = left2;
							left2 = n;
							
							n = col1;
							col1 = col2;
							col2 = n;
							
							n = halfCol1;
							halfCol1 = halfCol2;
							halfCol2 = n;
						}
						
						// The key of row2 starts further right; if row1 is ahead in columns, row2
						// is pushed right by the column and half-column difference computed above.
						if (left2 > left1)		/* Add shift space on row2 */
						{
							if (col1 > col2)
								row2.shiftKeysColumn(nColSpace, nHalfColSpace);
							
							row2.getNextKey();
						}
						else if (left1 > left2)
						{
							// rPos is where key1's left edge falls across key2, as a percentage of
							// key2's width. Below 30 counts as the same column, below 70 as half a
							// column further, and otherwise as the next column.
							double rPos = key2.getHorizontalPosition(left1);
							
							if (rPos < 30)
							{
								if (col1 > col2)
									row2.setKeysColumn(col1, halfCol1);
								else if (col2 > col1)
									row1.setKeysColumn(col2, halfCol2);
								else
								{
									if (halfCol1 > 0 && halfCol2 == 0)
										row2.setKeysColumn(col1, halfCol1);
									else if (halfCol1 == 0 && halfCol2 > 0)
										row1.setKeysColumn(col2, halfCol2);
								}
							}
							else if (rPos < 70)
							{
								// Half-column overlap: row2 takes row1's column minus a half, or
								// row1 takes row2's column plus a half. For example, column 4 half
								// 0 becomes 3 half 1 after the -1 half shift.
								if (col1 > col2)
								{
									row2.setKeysColumn(col1, halfCol1);
									row2.shiftKeysColumn(0, -1);
								}
								else if (col2 > col1)
								{
									row1.setKeysColumn(col2, halfCol2);
									row1.shiftKeysColumn(0, 1);
								}
								else
								{
									if (nHalfColSpace == 0)
										row1.shiftKeysColumn(0, 1);
								}
							}
							else
							{
								// Mostly past key2: row1 continues one full column after row2's
								// key.
								if (col2 > col1)
									row1.setKeysColumn(col2 + 1, halfCol2);
								else if (col2 == col1)
									row1.setKeysColumn(col2 + 1, halfCol2);
							}
						}
						else
						{
							// Equal left edges: the lower numbering is raised to match the higher
							// one, as in the equal-right-edge case.
							if (col1 > col2)
								row2.setKeysColumn(col1, halfCol1);
							else if (col2 > col1)
								row1.setKeysColumn(col2, halfCol2);
							else if (halfCol1 > halfCol2)
								row2.setKeysColumn(col1, halfCol1);
							else if (halfCol2 > halfCol1)
								row1.setKeysColumn(col2, halfCol2);
						}
						
						// Only the row whose key ends first (row2 after the swap) advances,
						// because row1's wider key may still overlap the next key of row2.
						key2 = row2.getNextKey();
					}
				}
			}
		}
		
		public void Log()
		{
			int rowCount = m_RowList.size();
			SectionRow row;
			
			for (int i = 0; i < rowCount; i++)
			{
				row = m_RowList.get(i);
				row.Log("R" + i + " ");
			}
		}
	}

	/* Instance variables */
	private Context m_Context;
	/**
	 * Layout position used to turn touch points into layout coordinates in getNearestKey; move
	 * keeps m_y at or above m_nMinY.
	 */
	private int m_x, m_y;
	private int m_nHeight, m_nWidth;
	private Layout m_Layout;
	/**
	 * Lower bound for m_y applied by move; 0 until setMinY is called.
	 */
	private int m_nMinY;
	/**
	 * Written by Section.reindexKey of whichever section was laid out last, not necessarily the
	 * active one.
	 */
	private int m_nAverageKeyWidth, m_nMinNavKeyWidth;
	private ArrayList<Section> m_SectionList;
	/**
	 * Selects the section that lookups, drawing and native registration use; setActiveSection
	 * ignores out-of-range values.
	 */
	private int m_nSectionIndex;
	private String m_FileName;
	/**
	 * Fingerprint built by Section.reindexKey; setHardwareLayout and setOnScreenLayout skip work
	 * when the native side already holds this value.
	 */
	private int m_id;		/* Layout identifier */
	private int m_nLang;
	private boolean m_blShifted;
	private static final String TAG_LAYOUT = "Layout";
	private static final String TAG_SECTION = "Section";
	private static final String TAG_ROW = "Row";
	private static final String TAG_KEY = "Key";
	private static final String TAG_GAP = "Gap";
	static final String TAG = "com.lantarix.android.tswipepro.KeyboardLayout";
	
	/**
	 * Width and height must be set before loading, because sections resolve their edges against
	 * them at each closing Section tag.
	 */
	public KeyboardLayout(Context context, int width, int height, int language)
	{
		m_Layout = new Layout();
		m_SectionList = new ArrayList<Section>();
		m_nSectionIndex = 0;
		m_FileName = "";
		m_id = 0;
		m_blShifted = false;
		m_Context = context;
		
		m_x = 0;
		m_y = 0;
		m_nHeight = height;
		m_nWidth = width;
		m_nLang = language;
	}
	
	/**
	 * Looks for the file in external storage under lantarix/layouts, then in the app's data
	 * folder, then in the assets under layouts/. Any exception, including a missing asset, makes
	 * it return false, and m_FileName is updated only on success.
	 */
	public boolean loadLayoutInfo(String sName)
	{
		boolean blFlag = false;
		
		try
		{
			String sFolder = Environment.getExternalStorageDirectory().getPath();
			String sIntPath = "/data/data/com.lantarix.android.tswipepro/layouts/" + sName;
			String sExtPath = sFolder + "/lantarix/layouts/" + sName;
			InputStream in;
			File fileInt, fileExt;
			
			fileInt = new File(sIntPath);
			fileExt = new File(sExtPath);
			
			if (fileExt.isFile())
			{
				in = new FileInputStream(fileExt);
				blFlag = loadLayoutInfo(in);
				in.close();
			}
			else if (fileInt.isFile())
			{
				in = new FileInputStream(fileInt);
				blFlag = loadLayoutInfo(in);
				in.close();
			}
			else
			{
				in = m_Context.getAssets().open("layouts/" + sName);
				blFlag = loadLayoutInfo(in);
				in.close();
			}
		} catch (Exception e) {}
		
		if (blFlag)
			m_FileName = sName;

		return blFlag;
	}
	
	/**
	 * Reads only the attributes of the first Layout tag and stops there. It also empties the
	 * section list, so a layout loaded earlier has no sections afterwards.
	 */
	public boolean loadLayoutInfo(InputStream in)
	{
		boolean blFlag = true;
		
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			
			BufferedInputStream bis = new BufferedInputStream(in);
			parser.setInput(bis, null);
			
			String sTagName;
			int eventType;

			m_SectionList.clear();
			
			while (true)
			{
				eventType = parser.next();

				if (eventType == XmlPullParser.END_DOCUMENT)
					break;			/* ================================================================== > */
				
				sTagName = parser.getName();
				
				if (eventType == XmlPullParser.START_TAG)
				{
					if (TAG_LAYOUT.equalsIgnoreCase(sTagName))
					{
						m_Layout.parse(parser);
						break;
					}
				}
			}

			bis.close();
		}
		catch (Exception e)
		{
			Log.e(TAG, "XML parse error:" + e);
			e.printStackTrace();
			blFlag = false;
		}

		return blFlag;
	}

	/**
	 * Same search order as loadLayoutInfo(String); a failed load leaves m_FileName unchanged but
	 * the section list may already be cleared or partly filled.
	 */
	public boolean loadLayout(String sName)
	{
		boolean blFlag = false;

		try
		{
			String sFolder = Environment.getExternalStorageDirectory().getPath();
			String sIntPath = "/data/data/com.lantarix.android.tswipepro/layouts/" + sName;
			String sExtPath = sFolder + "/lantarix/layouts/" + sName;
			InputStream in;
			File fileInt, fileExt;
			
			fileInt = new File(sIntPath);
			fileExt = new File(sExtPath);
			
			if (fileExt.isFile())
			{
				in = new FileInputStream(fileExt);
				blFlag = loadLayout(in);
				in.close();
			}
			else if (fileInt.isFile())
			{
				in = new FileInputStream(fileInt);
				blFlag = loadLayout(in);
				in.close();
			}
			else
			{
				in = m_Context.getAssets().open("layouts/" + sName);
				blFlag = loadLayout(in);
				in.close();
			}
		} catch (Exception e) {}
		
		if (blFlag)
			m_FileName = sName;

		return blFlag;
	}

	/**
	 * Builds the section tree from the tag stream. The in* flags track nesting so that Section,
	 * Row, Key and Gap are accepted only inside their parent; any other tag is ignored. A parse
	 * error is logged and gives false, keeping whatever was built before it.
	 */
	public boolean loadLayout(InputStream in)
	{
		boolean blFlag = true;
		boolean inLayout = false;
		boolean inSection = false;
		boolean inRow = false;
		boolean inKey = false;
		boolean inGap = false;
		Section section = null;
		SectionRow row = null;
		
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			BufferedInputStream bis = new BufferedInputStream(in);
			parser.setInput(bis, null);
			
			String sTagName;
			int eventType;

			m_SectionList.clear();

			while (true)
			{
				eventType = parser.next();

				if (eventType == XmlPullParser.END_DOCUMENT)
					break;			/* ================================================================== > */
				
				sTagName = parser.getName();

				if (eventType == XmlPullParser.START_TAG)
				{
					// The Layout attributes are read here too, so a full load also refreshes name,
					// language, author and version.
					if (TAG_LAYOUT.equalsIgnoreCase(sTagName))
					{
						inLayout = true;
						m_Layout.parse(parser);
					}
					else if (inLayout && TAG_SECTION.equalsIgnoreCase(sTagName))
					{
						inSection = true;
						section = new Section(this);
						section.parse(parser);
						m_SectionList.add(section);
					}
					else if (inSection && TAG_ROW.equalsIgnoreCase(sTagName))
					{
						inRow = true;
						row = section.addRow();
						row.parse(parser);
					}
					else if (inRow && TAG_KEY.equalsIgnoreCase(sTagName))
					{
						inKey = true;
						row.addKey(false).parse(parser);
					}
					else if (inRow && TAG_GAP.equalsIgnoreCase(sTagName))
					{
						inGap = true;
						row.addKey(true).parse(parser);
					}
				}
				else if (eventType == XmlPullParser.END_TAG)
				{
					// End tags are not matched by name: each one closes the innermost open level,
					// which stays balanced because the pull parser reports an end tag even for
					// self-closing elements.
					if (inGap)
					{
						inGap = false;
					}
					else if (inKey)
					{
						inKey = false;
					}
					else if (inRow)
					{
						inRow = false;
					}
					else if (inSection)
					{
						// The section is laid out when its closing tag arrives, using the layout
						// size at that moment.
						inSection = false;
						section.computeLayout();
					}
					else if (inLayout)
					{
						inLayout = false;
					}
				}
			}

			bis.close();
		}
		catch (Exception e)
		{
			Log.e(TAG, "XML parse error:" + e);
			e.printStackTrace();
			blFlag = false;
		}
		
		return blFlag;
	}
	
	/**
	 * Turns an edge string into pixels: "50%" of 480 gives 240, "20px" gives 20, and an unknown
	 * unit returns nOriginal. A bare number such as "50" finds no unit, keeps the defaults "0" and
	 * "%", and so gives 0.
	 */
	static int getValue(String nValue, int nAppliedTo, int nOriginal)
	{
		String sNumber = "0";
		String sMeasure = "%";
		
		for (int i = 0; i < nValue.length(); i++)
		{
			char c = nValue.charAt(i);
			
			if ((c != '.') && (c < '0' || c > '9'))
			{
				sNumber = nValue.substring(0, i);
				sMeasure = nValue.substring(i);
				break;
			}
		}
		
		if (sMeasure.compareToIgnoreCase("%") == 0)
		{
			float percent = 0;
			
			try
			{
				percent = Float.parseFloat(sNumber);
			} catch (NumberFormatException e) {}
			
			nOriginal = (int) ((nAppliedTo * percent) / 100);
		}
		else if (sMeasure.compareToIgnoreCase("px") == 0)
			nOriginal = Global.getIntValue(sNumber, 0);
		
		return nOriginal;
	}
	
	public void setActiveSection(int nIndex)
	{
		if (nIndex < 0 || nIndex >= m_SectionList.size())
			return;

		m_nSectionIndex = nIndex;
	}
	
	public int getSectionCount()
	{
		return m_SectionList.size();
	}
	
	public int getKeyCount()
	{
		if (m_nSectionIndex < 0 || m_nSectionIndex >= m_SectionList.size())
			return 0;

		Section section = m_SectionList.get(m_nSectionIndex);
		return section.getKeyCount();
	}
	
	public SectionKey getKey(int index)
	{
		if (m_nSectionIndex < 0 || m_nSectionIndex >= m_SectionList.size())
			return null;

		Section section = m_SectionList.get(m_nSectionIndex);
		return section.getKey(index);
	}
	
	/**
	 * Hardware key lookup in the active section. Keys with neither code, and queries with neither
	 * code, never match. A key without a scan code matches on key code alone. A key with a scan
	 * code matches that scan code when either key code is 0 or both are equal. The first match in
	 * index order wins.
	 */
	public SectionKey getKey(int scanCode, int keyCode)
	{
		if (m_nSectionIndex < 0 || m_nSectionIndex >= m_SectionList.size())
			return null;
		
		Section section = m_SectionList.get(m_nSectionIndex);
		int count = section.getKeyCount();

		for (int i = 0; i < count; i++)
		{
			SectionKey key = section.getKey(i);
			
			if ((key.m_nScanCode == 0 && key.m_nKeyCode == 0) ||
				(scanCode == 0 && keyCode == 0))
				continue;
			
			if ((key.m_nScanCode == 0 && key.m_nKeyCode == keyCode))
				return key;

			if (key.m_nScanCode == scanCode &&
				(key.m_nKeyCode == 0 || keyCode == 0 || key.m_nKeyCode == keyCode))
				return key;
		}
		
		return null;
	}

	/**
	 * Exact grid match in the active section, so a half-column key is found only with nHalfCol 1.
	 */
	public SectionKey getKeyByPosition(int nRow, int nCol, int nHalfCol)
	{
		if (m_nSectionIndex < 0 || m_nSectionIndex >= m_SectionList.size())
			return null;

		Section section = m_SectionList.get(m_nSectionIndex);
		int count = section.getKeyCount();

		for (int i = 0; i < count; i++)
		{
			SectionKey key = section.getKey(i);
			
			if (key.m_nRow == nRow && key.m_nCol == nCol && key.m_nHalfCol == nHalfCol)
				return key;
		}
		
		return null;
	}

	/**
	 * Converts screen-relative coordinates into layout coordinates before asking the active
	 * section.
	 */
	public SectionKey getNearestKey(int x, int y)
	{
		SectionKey nearestKey = null;
		int relX = x - m_x, relY = y - m_y;
		
		if (m_nSectionIndex < 0 || m_nSectionIndex >= m_SectionList.size())
			return null;

		Section section = m_SectionList.get(m_nSectionIndex);
		nearestKey = section.getNearestKey(relX, relY);
		
		return nearestKey;
	}
	
	protected int getKeyWidth()
	{
		int width = 0;
		
		if (m_nSectionIndex >= 0 && m_nSectionIndex < m_SectionList.size())
		{
			Section section = m_SectionList.get(m_nSectionIndex);
			width = section.getKeyWidth();
		}
		
		return width;
	}
	
	public void move(int x, int y)
	{
		m_x = x;
		m_y = y;
		
		if (m_y < m_nMinY)
			m_y = m_nMinY;
	}

	public void offset(int xOffset, int yOffset)
	{
		this.move(m_x + xOffset, m_y + yOffset);
	}
	
	/**
	 * Only the active section is re-laid out; other sections keep their old geometry until they
	 * are recomputed.
	 */
	public void resize(int w, int h)
	{
		if (m_nWidth != w || m_nHeight != h)
		{
			m_nWidth = w;
			m_nHeight = h;
	
			if (m_nSectionIndex >= 0 && m_nSectionIndex < m_SectionList.size())
			{
				Section section = m_SectionList.get(m_nSectionIndex);
				section.computeLayout();
			}
		}
	}
	
	/**
	 * Grows the layout by half the requested amount and moves it back by the same half. For
	 * example, xInc 20 gives an x offset of -10 and a width of +10, and odd values lose the
	 * remainder, so 5 acts as 2.
	 */
	public void adjustSize(int xInc, int yInc)
	{
		xInc /= 2;
		yInc /= 2;
		
		this.offset(-xInc, -yInc);
		this.resize(m_nWidth + xInc, m_nHeight + yInc);
	}
	
	public int getLayoutLanguage()
	{
		return m_Layout.m_nLang;
	}
	
	public String getLayoutName()
	{
		return m_Layout.m_Name;
	}
	
	public String getLayoutMadeBy()
	{
		return m_Layout.m_MadeBy;
	}

	public String getLayoutVersion()
	{
		return m_Layout.m_Version;
	}
	
	public String getFileName()
	{
		return m_FileName;
	}
	
	public int getX()
	{
		return m_x;
	}
	
	public int getY()
	{
		return m_y;
	}
	
	public int getWidth()
	{
		return m_nWidth;
	}
	
	public int getHeight()
	{
		return m_nHeight;
	}

	public int getAverageKeyWidth()
	{
		return m_nAverageKeyWidth;
	}
	
	public int getMinNavKeyWidth()
	{
		return m_nMinNavKeyWidth;
	}
	
	public int getLanguage()
	{
		return m_nLang;
	}
	
	/**
	 * Takes the height of the active section's first indexed key, which is the height of its first
	 * row containing a key; 0 when there is none.
	 */
	public int getRowHeight()
	{
		int nHeight = 0;
		
		if (m_nSectionIndex >= 0 && m_nSectionIndex < m_SectionList.size())
		{
			Section section = m_SectionList.get(m_nSectionIndex);

			SectionKey key = section.getKey(0);
			if (key != null)
				nHeight = key.m_nHeight;
		}
		
		return nHeight;
	}

	public void setMinY(int y)
	{
		m_nMinY = y;
	}

	/**
	 * Only three language constants count as Latin here; every other language code returns false.
	 */
	public boolean isLatin()
	{
		switch (m_nLang)
		{
		case TSwipe.LANG_EN:
		case TSwipe.LANG_ES:
		case TSwipe.LANG_PL:
			return true;

		default:
			return false;
		}
	}
	
	/**
	 * Returns true only when the state actually changed, so callers can avoid redrawing.
	 */
	public boolean setShifted(boolean blShifted)
	{
		boolean blChanged = false;
		
		if (m_blShifted != blShifted)
		{
			m_blShifted = blShifted;
			blChanged = true;
		}
		
		return blChanged;
	}

	public boolean isShifted()
	{
		return m_blShifted;
	}
	
	/**
	 * Reports the active section's shiftedSwap attribute, and false when there is no active
	 * section.
	 */
	public boolean isShiftedSwap()
	{
		if (m_nSectionIndex >= 0 && m_nSectionIndex < m_SectionList.size())
		{
			Section section = m_SectionList.get(m_nSectionIndex);
			return section.m_blShiftedSwap;
		}
		else
			return false;
	}

	/**
	 * Chooses the Enter key face from the editor's action: Go, Next and Send get text, while
	 * Search and all other actions get icons. Text and icon are applied to every part whose code
	 * is ENTER.
	 */
	public void setImeOptions(int options)
	{
		Drawable icon = null;
		String label = null;
		
		// Including IME_FLAG_NO_ENTER_ACTION in the mask makes any flagged value miss the specific
		// cases, so such editors get the plain Enter icon.
		switch (options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION))
		{
		case EditorInfo.IME_ACTION_GO:
			label = "Go";
			break;

		case EditorInfo.IME_ACTION_NEXT:
			label = "Next";
			break;

		case EditorInfo.IME_ACTION_SEARCH:
			icon = TSwipe.Theme.KeySymSearch;
			break;

		case EditorInfo.IME_ACTION_SEND:
			label = "Send";
			break;

		default:
			icon = TSwipe.Theme.KeySymEnter;
			break;
		}
		
		if (m_nSectionIndex < 0 || m_nSectionIndex >= m_SectionList.size())
			return;

		Section section = m_SectionList.get(m_nSectionIndex);
		int count = section.getKeyCount();

		for (int i = 0; i < count; i++)
		{
			SectionKey key = section.getKey(i);
			// Icons are refreshed for every key before the Enter override; a null label makes the
			// Enter part's getter return "".
			key.updateIcons();

			if (key.m_nBaseCode == KeyEvent.KEYCODE_ENTER)
			{
				key.m_BaseIcon = icon;
				key.m_Base = label;
			}
			
			if (key.m_nAltCode == KeyEvent.KEYCODE_ENTER)
			{
				key.m_AltIcon = icon;
				key.m_Alt = label;
			}
			
			if (key.m_nShiftCode == KeyEvent.KEYCODE_ENTER)
			{
				key.m_ShiftIcon = icon;
				key.m_Shift = label;
			}
		}
	}
	
	/**
	 * Sends every key of the active section that has at least one character to the native hardware
	 * table, including row, column, scan code and key code.
	 */
	public void setHardwareLayout()
	{
		if (m_nSectionIndex < 0 || m_nSectionIndex >= m_SectionList.size())
			return;

		Section section = m_SectionList.get(m_nSectionIndex);
		
		// Skips the whole reload when the native side already holds this layout's m_id.
		if (m_id == Native.hwGetLayoutId())
			return;

		Native.hwSetLayoutId(m_id);

		int count = section.getKeyCount();

		Native.hwClearKeys();
		
		for (int i = 0; i < count; i++)
		{
			SectionKey key = section.getKey(i);
			char nBase, nAlt, nShift;

			nBase = key.m_nBaseChar;
			nAlt = key.m_nAltChar;
			nShift = key.m_nShiftChar;
			
			if (nBase != '\0' || nAlt != '\0' || nShift != '\0')
				Native.hwAddKey(nBase, nAlt, nShift, key.m_nRow, key.m_nCol, key.m_nScanCode, key.m_nKeyCode);
		}
	}
	
	/**
	 * Like setHardwareLayout but for the on-screen table: it also sends the language and the half
	 * column, and includes only keys with a base or alt character.
	 */
	public void setOnScreenLayout()
	{
		if (m_nSectionIndex < 0 || m_nSectionIndex >= m_SectionList.size())
			return;
		
		Section section = m_SectionList.get(m_nSectionIndex);
		
		if (m_id == Native.osGetLayoutId())
			return;

		Native.osSetLayoutId(m_id);
		
		int count = section.getKeyCount();

		Native.osSetLayoutLanguage(m_Layout.m_nLang);
		Native.osClearKeys();
		
		for (int i = 0; i < count; i++)
		{
			SectionKey key = section.getKey(i);
			char nBase, nAlt;

			nBase = key.m_nBaseChar;
			nAlt = key.m_nAltChar;
			
			if (nBase != '\0' || nAlt != '\0')
				Native.osAddKey(nBase, nAlt, key.m_nRow, key.m_nCol, key.m_nHalfCol);
		}
	}

	/**
	 * Renders a preview of the active section into a new bitmap of the layout size; with no active
	 * section the bitmap is returned undrawn. A first pass shrinks three shared font sizes (base,
	 * alt, shift) so every character label fits; a second pass draws each key with those sizes.
	 */
	public Bitmap createBitmap()
	{
		Bitmap bitmap = Bitmap.createBitmap(m_nWidth, m_nHeight, Bitmap.Config.RGB_565);
		
		if (m_nSectionIndex < 0 || m_nSectionIndex >= m_SectionList.size())
			return bitmap;

		Section section = m_SectionList.get(m_nSectionIndex);
		int count = section.getKeyCount();

		Canvas canvas = new Canvas(bitmap);
		ExCanvas e = new ExCanvas(canvas);
		Paint paint = new Paint();
		SectionKey key;
		Rect rWindow = new Rect();
		Rect rKey = new Rect();
		// Alpha is forced into each colour by masking the RGB and OR-ing the alpha byte; only the
		// background colour is partly transparent.
		int color1 = Color.rgb(50, 50, 50) & 0x00ffffff | 0xb0000000;
		int color2 = Color.GRAY & 0x00ffffff | 0xff000000;
		int baseColor = Color.WHITE & 0x00ffffff | 0xff000000;
		int altColor = Color.rgb(0, 160, 255) & 0x00ffffff | 0xff000000;
		int shiftColor = Color.rgb(255, 160, 0) & 0x00ffffff | 0xff000000;
		int nPadding, x, y, width, height;
		String base, alt, shift;
		Drawable icon, altIcon, shiftIcon;
		int nBaseCode, nAltCode, nShiftCode;
		char nBaseChar;
		boolean isBaseCommand, isAltCommand, isShiftCommand;
		boolean isDefaultTriplePosition = false;
		int nBaseFontSize, nAltFontSize, nShiftFontSize;
		int nHeight = getRowHeight();
		int nKeyHeight;
		
		x = 0;
		y = 0;
		nPadding = UIMetrics.WidthPerHalfMM;
		rWindow.set(x, y, x + m_nWidth, y + m_nHeight);
		paint.setColor(color1);
		canvas.drawRect(rWindow, paint);
		
		// Base text starts at half the padded row height and alt and shift share the other half;
		// the pass below only lowers these values.
		nKeyHeight = nHeight - (nPadding + nPadding);
		nBaseFontSize = nKeyHeight * 50 / 100;
		nAltFontSize = nShiftFontSize = nKeyHeight - nBaseFontSize;
		
		e.setFontAlign(TSwipe.Options.FontAlign);
		
		/* Pre-Process before drawing */
		for (int i = 0; i < count; i++)
		{
			// Shifted mode inverts case for measuring, unless shiftedSwap is on and the base is
			// not a Latin letter, which matches what the drawing would show.
			key = getKey(i);

			base = key.getBase();
			alt = key.getAlt();
			shift = key.getShift();

			if (isShifted())
			{
				if (Native.ucIsLatinAlphabet(key.m_nBaseChar) || isShiftedSwap() == false)
				{
					base = Native.ucToInvertCaseWord(base);
					alt = Native.ucToInvertCaseWord(alt);
					shift = Native.ucToInvertCaseWord(shift);
				}
			}
				
			// Once any key has shift text this stays true for the rest of the pass and for
			// drawing, so later keys are measured in half width and every key starts from the
			// triple arrangement.
			if (shift.length() > 0)
				isDefaultTriplePosition = true;

			if (isDefaultTriplePosition)
				width = key.m_nWidth / 2 - (nPadding + nPadding);
			else
				width = key.m_nWidth - (nPadding + nPadding);
			
			// Only character parts are measured; command parts size their text from the available
			// height instead.
			if (key.m_nBaseCode == 0 && key.m_nBaseChar != '\0')
			{
				e.setFontSize(nBaseFontSize);
				nHeight = e.adjustFontSizeByWidth(base, width);
				
				if (nHeight < nBaseFontSize)
					nBaseFontSize = nHeight;
			}
			
			if (key.m_nAltCode == 0 && key.m_nAltChar != '\0')
			{
				e.setFontSize(nAltFontSize);
				nHeight = e.adjustFontSizeByWidth(alt, width);
				
				if (nHeight < nAltFontSize)
					nAltFontSize = nHeight;
			}
			
			if (key.m_nShiftCode == 0 && key.m_nShiftChar != '\0')
			{
				e.setFontSize(nShiftFontSize);
				nHeight = e.adjustFontSizeByWidth(shift, width);
				
				if (nHeight < nShiftFontSize)
					nShiftFontSize = nHeight;
			}
		}
		
		/* Draw each key on the canvas */
		for (int i = 0; i < count; i++)
		{
			key = section.getKey(i);
			
			x = key.m_x;
			y = key.m_y;
			width = key.m_nWidth;
			height = key.m_nHeight;
			rKey.set(x, y, x + width, y + height);

			// The TSWIPE key is filled before the outline so the outline stays visible on top.
			if (key.m_nBaseCode == -100)
			{
				paint.setColor(Color.RED);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(rKey, paint);
			}
			
			paint.setColor(color2);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(0);
			canvas.drawRect(rKey, paint);
			
			base = key.getBase();
			alt = key.getAlt();
			shift = key.getShift();

			icon = key.m_BaseIcon;
			altIcon = key.m_AltIcon;
			shiftIcon = key.m_ShiftIcon;
			nBaseCode = key.m_nBaseCode;
			nAltCode = key.m_nAltCode;
			nShiftCode = key.m_nShiftCode;
			nBaseChar = key.m_nBaseChar;
			isBaseCommand = key.m_isBaseCommand;
			isAltCommand = key.m_isAltCommand;
			isShiftCommand = key.m_isShiftCommand;
			
			if (icon != null) icon.clearColorFilter();
			if (altIcon != null) altIcon.clearColorFilter();
			if (shiftIcon != null) shiftIcon.clearColorFilter();

			// LANGUAGE shows the uppercase short name of the layout language, with language 0
			// falling back to code 1, and CURRENT_LANGUAGE shows the symbol for code 1.
			if (nBaseCode == -108)
			{
				if (m_Layout.m_nLang == 0)
					base = Global.getLanguageShortName(1);
				else
					base = Global.getLanguageShortName(m_Layout.m_nLang);
				
				base = Native.ucToUpperCaseWord(base);
			}
			else if (nBaseCode == -109)
			{
				base = Global.getLanguageSymbol(1);
			}

			if (nAltCode == -108)
			{
				if (m_Layout.m_nLang == 0)
					alt = Global.getLanguageShortName(1);
				else
					alt = Global.getLanguageShortName(m_Layout.m_nLang);
				
				alt = Native.ucToUpperCaseWord(alt);
			}
			else if (nAltCode == -109)
			{
				alt = Global.getLanguageSymbol(1);
			}

			if (nShiftCode == -108)
			{
				if (m_Layout.m_nLang == 0)
					shift = Global.getLanguageShortName(1);
				else
					shift = Global.getLanguageShortName(m_Layout.m_nLang);
				
				shift = Native.ucToUpperCaseWord(shift);
			}
			else if (nShiftCode == -109)
			{
				shift = Global.getLanguageSymbol(1);
			}
			
			boolean hasAlt = false;
			boolean hasShift = false;
			
			if (alt.length() > 0 || altIcon != null)
				hasAlt = true;
			
			if (shift.length() > 0 || shiftIcon != null)
				hasShift = true;

			// The triple arrangement (shift top right, alt bottom right, base left) is dropped
			// when there is no alt or shift, or when the only extra part is a command.
			boolean isTriplePosition = isDefaultTriplePosition;
			if (!hasAlt && !hasShift)
				isTriplePosition = false;
			else if (isAltCommand && hasAlt && !hasShift)
				isTriplePosition = false;
			else if (isShiftCommand && !hasAlt && hasShift)
				isTriplePosition = false;
			
			/* Without the triple layout, an empty alt part shows the shift part instead */
			if (isTriplePosition == false && alt.length() <= 0 && altIcon == null)
			{
				alt = shift;
				altIcon = shiftIcon;
				nAltCode = nShiftCode;
				isAltCommand = isShiftCommand;
			}
			
			// The TSWIPE key gets only its red fill and outline, without labels.
			if (key.m_nBaseCode != -100)
			{
				// Navigation keys get fixed text labels instead of their parts and then skip the
				// rest of the loop.
				if (key.m_nBaseCode == -134 || key.m_nBaseCode == -135 ||
					key.m_nBaseCode == KeyEvent.KEYCODE_PAGE_UP || key.m_nBaseCode == KeyEvent.KEYCODE_PAGE_DOWN ||
					key.m_nBaseCode == KeyEvent.KEYCODE_MOVE_HOME || key.m_nBaseCode == KeyEvent.KEYCODE_MOVE_END)
				{
					nPadding = UIMetrics.WidthPerHalfMM;
					x += nPadding;
					y += nPadding;
					width -= (nPadding + nPadding);
					height -= (nPadding + nPadding);
					rKey.set(x, y, x + width, y + height);
					
					if (nBaseFontSize * 2 > nKeyHeight)
						e.setFontSize(nKeyHeight / 2);
					else
						e.setFontSize(nBaseFontSize);

					// Fitting to "Select" over the narrowest navigation key gives all navigation
					// keys the same font size.
					e.adjustFontSizeByWidth("Select", getMinNavKeyWidth() - nPadding * 2);
					
					e.setColor1(baseColor);
					e.setColor2(Color.TRANSPARENT);
					e.setShadowColor(Color.TRANSPARENT);
					
					switch (key.m_nBaseCode)
					{
					case KeyEvent.KEYCODE_PAGE_UP:
						base = "Page\nUp";
						break;
					case KeyEvent.KEYCODE_PAGE_DOWN:
						base = "Page\nDown";
						break;
					case KeyEvent.KEYCODE_MOVE_HOME:
						base = "Home";
						break;
					case KeyEvent.KEYCODE_MOVE_END:
						base = "End";
						break;
					case -134:
						base = "Select\nAll";
						break;
					case -135:
						base = "Select\nText";
						break;
					}
					
					e.drawText(base, rKey, false, 1, 1);
					continue;
				}
				
				// Splits the key into a right column with shift above alt and a left column for
				// the base, each half the key height.
				if (isTriplePosition)
				{
					int nShiftRatioHeight, nAltRatioHeight, nBaseRatioHeight;
					// The height halves also cap the font size for command text, which fills its
					// box instead of using the shared character size.
					nBaseRatioHeight = key.m_nHeight * 50 / 100;
					nShiftRatioHeight = nAltRatioHeight = key.m_nHeight - nBaseRatioHeight;

					int l = x + key.m_nWidth / 2;
					int r = x + key.m_nWidth;
					int t = y;
					int b = y + nShiftRatioHeight;
					
					nPadding = UIMetrics.WidthPerHalfMM;
					l += nPadding;
					t += nPadding;
					r -= nPadding;
					b -= nPadding;

					/* Draw shift */
					if (hasShift)
					{
						rKey.set(l, t, r, b);

						if (rKey.height() < nShiftRatioHeight)
							nShiftRatioHeight = rKey.height();
						
						boolean blAlignVerticalBottom;
						int nVAlign;

						if (isShiftCommand)
						{
							e.setFontSize(nShiftRatioHeight);
							nVAlign = 1;
							blAlignVerticalBottom = false;
						}
						else
						{
							e.setFontSize(nShiftFontSize);
							nVAlign = 0;
							blAlignVerticalBottom = true;
						}
						
						e.setColor1(shiftColor);
						e.setColor2(Color.TRANSPARENT);
						e.setShadowColor(Color.TRANSPARENT);
						
						if (shiftIcon != null)
						{
							blAlignVerticalBottom = true;
							e.drawImgRatio(shiftIcon, rKey, true, true,
								(blAlignVerticalBottom ? 1 : 0), 1);
						}
						else
						{
							e.drawText(shift, rKey, blAlignVerticalBottom, 1, nVAlign);
						}
					}

					/* Draw alt */
					t = b;
					// The alt box starts below the shift box; the base box later reuses the same
					// vertical band on the left.
					b = y + key.m_nHeight;
					
					nPadding = UIMetrics.WidthPerHalfMM;
					t += nPadding;
					b -= nPadding;
					
					if (hasAlt)
					{
						rKey.set(l, t, r, b);

						if (rKey.height() < nAltRatioHeight)
							nAltRatioHeight = rKey.height();
						
						boolean blAlignVerticalBottom;
						int nVAlign;

						if (isAltCommand)
						{
							e.setFontSize(nAltRatioHeight);
							nVAlign = 1;
							blAlignVerticalBottom = false;
						}
						else
						{
							e.setFontSize(nAltFontSize);
							nVAlign = 2;
							blAlignVerticalBottom = true;
						}
						
						e.setColor1(altColor);
						e.setColor2(Color.TRANSPARENT);
						e.setShadowColor(Color.TRANSPARENT);
						
						if (altIcon != null)
						{
							e.drawImgRatio(altIcon, rKey, true, true, 1, 1);
						}
						else
						{
							e.drawText(alt, rKey, blAlignVerticalBottom, 1, nVAlign);
						}
					}

					/* Draw base */
					l = x + nPadding;
					r = x + key.m_nWidth / 2 - nPadding;
					rKey.set(l, t, r, b);

					if (rKey.height() < nBaseRatioHeight)
						nBaseRatioHeight = rKey.height();
					
					boolean blAlignVerticalBottom;
					int nVAlign;

					// The language key is narrowed by one extra padding on each side before its
					// name is drawn at the box height.
					if (key.m_nBaseCode == -108)
					{
						rKey.left += UIMetrics.WidthPerHalfMM;
						rKey.right -= UIMetrics.WidthPerHalfMM;
						e.setFontSize(nBaseRatioHeight);
						nVAlign = 1;
						blAlignVerticalBottom = false;
					}
					else if (isBaseCommand)
					{
						e.setFontSize(nBaseRatioHeight);
						nVAlign = 1;
						blAlignVerticalBottom = false;
					}
					else
					{
						if (Native.ucIsDigitWord(base))
						{
							e.setFontSize(nBaseFontSize);
							nVAlign = 1;
							blAlignVerticalBottom = false;
						}
						else
						{
							e.setFontSize(nBaseFontSize);
							
							if (alt.length() > 0 || altIcon != null ||
								Native.ucIsDigitWord(base) == false)
							{
								nVAlign = 2;
								blAlignVerticalBottom = true;
							}
							else
							{
								nVAlign = 1;
								blAlignVerticalBottom = false;
							}
						}
					}
					
					e.setColor1(baseColor);
					e.setColor2(Color.TRANSPARENT);
					e.setShadowColor(Color.TRANSPARENT);
					
					if (icon != null)
					{
						e.drawImgRatio(icon, rKey, true, true, 1, 1);
					}
					else
					{
						e.drawText(base, rKey, blAlignVerticalBottom, 1, nVAlign);
					}
					
				}
				else
				{
					int nBaseRatioHeight, nAltRatioHeight;

					// LANGUAGE combined with SELECT_LANGUAGE or VOICE_INPUT on alt gives the base
					// 70% of the height; other keys split it evenly.
					if (nBaseCode == -108 &&
						(nAltCode == -110 ||
							nAltCode == -127))
					{
						nBaseRatioHeight = key.m_nHeight * 70 / 100;
						nAltRatioHeight = key.m_nHeight - nBaseRatioHeight;
					}
					else
					{
						nBaseRatioHeight = key.m_nHeight * 50 / 100;
						nAltRatioHeight = key.m_nHeight - nBaseRatioHeight;
					}
					
					int l = x;
					int r = x + key.m_nWidth;
					int t = y;
					int b = y + nAltRatioHeight;

					nPadding = UIMetrics.WidthPerHalfMM;
					l += nPadding;
					t += nPadding;
					r -= nPadding;
					b -= nPadding;

					/* Draw alt */
					if (hasAlt)
					{
						rKey.set(l, t, r, b);

						if (rKey.height() < nAltRatioHeight)
							nAltRatioHeight = rKey.height();
						
						boolean blAlignVerticalBottom;
						int nVAlign;

						if (isAltCommand)
						{
							e.setFontSize(nAltRatioHeight);
							nVAlign = 1;
							blAlignVerticalBottom = false;
						}
						else
						{
							e.setFontSize(nAltFontSize);
							nVAlign = 0;
							blAlignVerticalBottom = true;
						}
						
						e.setColor1(altColor);
						e.setColor2(Color.TRANSPARENT);
						e.setShadowColor(Color.TRANSPARENT);
						
						if (altIcon != null)
						{
							if (nAltCode == -127)
								e.drawImgRatio(altIcon, rKey, true, true, 2, 1);
							else
								e.drawImgRatio(altIcon, rKey, true, true, 1, 1);
						}
						else if (nAltCode == -110)
						{
							e.drawText(alt, rKey, blAlignVerticalBottom, 2, nVAlign);
						}
						else
						{
							e.drawText(alt, rKey, blAlignVerticalBottom, 1, nVAlign);
						}
						
						// The base starts below the alt box; without an alt part it takes the
						// whole padded key height.
						t = b + nPadding;
					}
					else
						t = y + nPadding;

					/* Draw base */
					b = y + key.m_nHeight - nPadding;
					rKey.set(l, t, r, b);

					/* Limit the font size to the height left for the base part */
					if (rKey.height() < nBaseRatioHeight)
						nBaseRatioHeight = rKey.height();
					
					boolean blAlignVerticalBottom;
					int nVAlign;

					if (nBaseCode == -108)
					{
						e.setFontSize(nBaseRatioHeight);
						nVAlign = 1;
						blAlignVerticalBottom = false;
					}
					else if (isBaseCommand || nBaseChar == '\n')
					{
						e.setFontSize(nBaseRatioHeight);
						nVAlign = 1;
						blAlignVerticalBottom = false;
					}
					else
					{
						if (Native.ucIsDigitWord(base))
						{
							e.setFontSize(nBaseFontSize);
							nVAlign = 1;
							blAlignVerticalBottom = false;
						}
						else
						{
							e.setFontSize(nBaseFontSize);
							
							// A base label without alt is centred vertically, and for non-digit
							// text it is also bottom-aligned; with an alt label the base goes to
							// the bottom.
							if (alt.length() <= 0 && altIcon == null)
							{
								nVAlign = 1;
								blAlignVerticalBottom = (Native.ucIsDigitWord(base) == false);
							}
							else
							{
								nVAlign = 2;
								blAlignVerticalBottom = true;
							}
						}
					}
					
					e.setColor1(baseColor);
					e.setColor2(Color.TRANSPARENT);
					e.setShadowColor(Color.TRANSPARENT);
					
					if (icon != null)
					{
						e.drawImgRatio(icon, rKey, true, true, 1, 1);
					}
					else
					{
						e.drawText(base, rKey, blAlignVerticalBottom, 1, nVAlign);
					}
				}
			}
		}
		
		return bitmap;
	}

	/**
	 * Logs every key of the active section, row by row, through the row and key Log methods.
	 */
	public void Log()
	{
		if (m_nSectionIndex < 0 || m_nSectionIndex >= m_SectionList.size())
			return;
		
		Section section = m_SectionList.get(m_nSectionIndex);
		section.Log();
	}
}
