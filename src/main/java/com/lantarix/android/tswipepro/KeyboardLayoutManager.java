/*
 * Keeps keyboard layout settings for each input language and for the shared symbol, number and
 * navigator keyboards, loads their layout files, and returns the layout to draw for the current
 * keyboard type and language. The option setters store new values and raise a pending reload level
 * in m_nReloadMode. loadKeyboardLayouts then either rebuilds the rank-ordered language list or
 * only reloads layouts into the existing languages, depending on that level, and resets it. The
 * switching methods read the position and size of the layout on screen, change the keyboard type,
 * language index or layout, and apply that geometry to the newly returned layout. Per-language
 * options are indexed by language ids 1 to 6, and slot 0 is never created.
 */
package com.lantarix.android.tswipepro;

import android.content.Context;
import android.os.Environment;

import java.util.ArrayList;

public class KeyboardLayoutManager {
	static final String TAG = "com.lantarix.android.tswipepro.KeyboardLayoutManager";

	/**
	 * Reload levels that loadKeyboardLayouts acts on. RELOAD_LANG and RELOAD_RANK rebuild the
	 * whole language list, while RELOAD_LAYOUT and RELOAD_NONE only reload layouts into languages
	 * already loaded. setKeyboardOptions never lowers a pending LANG to RANK or LAYOUT.
	 */
	public static final int RELOAD_NONE = 0;
	public static final int RELOAD_LANG = 1;
	public static final int RELOAD_RANK = 2;
	public static final int RELOAD_LAYOUT = 3;
	
    /**
     * Values held in m_nKeyboardType; getKeyboardLayout picks the source keyboard by them.
     */
    public static final int KEYBOARD_TYPE_ALPHABET = 1;
    public static final int KEYBOARD_TYPE_SYMBOL = 2;
    public static final int KEYBOARD_TYPE_NAVIGATOR = 3;
    public static final int KEYBOARD_TYPE_NUMBER = 4;

    public static final int LAYOUT_SYM_STANDARD = 0;
    public static final int LAYOUT_SYM_STANDARD_NAV = 1;
    public static final int LAYOUT_SYM_TSWIPE = 2;
    public static final int LAYOUT_SYM_TSWIPE_NAV = 3;
	
    public static final int LAYOUT_NUM_STANDARD = 0;
    public static final int LAYOUT_NUM_STANDARD_WIDE = 1;
    public static final int LAYOUT_NUM_TSWIPE = 2;
    public static final int LAYOUT_NUM_TSWIPE_WIDE = 3;

    /**
     * Thai layout numbers, which getNewLayout turns into file names when the language is LANG_TH.
     */
    public static final int LAYOUT_TH_STANDARD1_KEDMANEE = 0;
    public static final int LAYOUT_TH_TSWIPE1_KEDMANEE = 1;
    public static final int LAYOUT_TH_TSWIPE2_KEDMANEE = 2;
    public static final int LAYOUT_TH_TSWIPE3_KEDMANEE_10X4 = 3;
    public static final int LAYOUT_TH_STANDARD1_KEDMANEE_NAV = 4;
    public static final int LAYOUT_TH_TSWIPE1_KEDMANEE_NAV = 5;
    public static final int LAYOUT_TH_TSWIPE2_KEDMANEE_NAV = 6;
    public static final int LAYOUT_TH_TSWIPE3_KEDMANEE_10X4_NAV = 7;
    public static final int LAYOUT_TH_COMPUTER_KEDMANEE = 8;
    public static final int LAYOUT_TH_STANDARD2_KEDMANEE = 9;
    public static final int LAYOUT_TH_STANDARD2_KEDMANEE_NAV = 10;
    public static final int LAYOUT_TH_TWO_HANDS_KEDMANEE = 11;
    public static final int LAYOUT_TH_TWO_HANDS_KEDMANEE_TABLET = 12;
    public static final int LAYOUT_TH_TSWIPE4_KEDMANEE_SHIFT = 13;
    public static final int LAYOUT_TH_TSWIPE4_KEDMANEE_SHIFT_NAV = 14;
    public static final int LAYOUT_TH_TSWIPE5_KEDMANEE_10X4 = 15;
    public static final int LAYOUT_TH_TSWIPE5_KEDMANEE_10X4_NAV = 16;
    public static final int LAYOUT_TH_STANDARD1_PATTACHOTE = 17;
    public static final int LAYOUT_TH_STANDARD1_PATTACHOTE_NAV = 18;
    public static final int LAYOUT_TH_COMPUTER_PATTACHOTE = 19;

    /**
     * English layout numbers, which getNewLayout also uses for LANG_ES and LANG_PL.
     */
    public static final int LAYOUT_EN_STANDARD1_QWERTY = 0;
    public static final int LAYOUT_EN_STANDARD2_QWERTY = 1;
    public static final int LAYOUT_EN_TSWIPE_QWERTY = 2;
    public static final int LAYOUT_EN_STANDARD1_QWERTY_NAV = 3;
    public static final int LAYOUT_EN_STANDARD2_QWERTY_NAV = 4;
    public static final int LAYOUT_EN_TSWIPE_QWERTY_NAV = 5;
    public static final int LAYOUT_EN_STANDARD1_QWERTY_NAV_5R = 6;
    public static final int LAYOUT_EN_STANDARD2_QWERTY_NAV_5R = 7;
    public static final int LAYOUT_EN_TSWIPE_QWERTY_NAV_5R = 8;
    public static final int LAYOUT_EN_COMPUTER_QWERTY = 9;
    public static final int LAYOUT_EN_STANDARD1_QWERTY_11X5 = 10;
    public static final int LAYOUT_EN_TWO_HANDS_QWERTY = 11;
    public static final int LAYOUT_EN_TWO_HANDS_QWERTY_TABLET = 12;

    /**
     * The Japanese numbers are not declared in value order: the left-to-right layouts are 0 to 3,
     * two-hands 4 to 7, tswipe1 8 to 11 and computer 12 to 13.
     */
    public static final int LAYOUT_JA_TWO_HANDS_HIRAGANA = 4;
    public static final int LAYOUT_JA_TWO_HANDS_KATAKANA = 5;
    public static final int LAYOUT_JA_TWO_HANDS_HIRAGANA_TABLET = 6;
    public static final int LAYOUT_JA_TWO_HANDS_KATAKANA_TABLET = 7;

    public static final int LAYOUT_JA_TSWIPE_L_TO_R_HIRAGANA = 0;
    public static final int LAYOUT_JA_TSWIPE_L_TO_R_KATAKANA = 1;
    public static final int LAYOUT_JA_TSWIPE_L_TO_R_HIRAGANA_NAV = 2;
    public static final int LAYOUT_JA_TSWIPE_L_TO_R_KATAKANA_NAV = 3;

    public static final int LAYOUT_JA_TSWIPE1_HIRAGANA = 8;
    public static final int LAYOUT_JA_TSWIPE1_KATAKANA = 9;
    public static final int LAYOUT_JA_TSWIPE1_HIRAGANA_NAV = 10;
    public static final int LAYOUT_JA_TSWIPE1_KATAKANA_NAV = 11;
    
    public static final int LAYOUT_JA_COMPUTER_HIRAGANA = 12;
    public static final int LAYOUT_JA_COMPUTER_KATAKANA = 13;

    /**
     * Settings for one keyboard: whether it is enabled, its rank (its wanted position in the
     * language order, -1 for none), a layout file name for each orientation, and whether the
     * language database file was found.
     */
    private class LayoutOptions {
    	public boolean m_blEnabled;
    	public int m_nRank;
    	public String m_PortraitLayout;
    	public String m_LandscapeLayout;

    	/**
    	 * Starts false and is changed only by setKeyboardOptions when the database file appears or
    	 * disappears. set and setDefault leave it untouched.
    	 */
    	public boolean m_blInstalled;
    	
    	/**
    	 * Any empty layout name is replaced by getDefaultLayout for this type, language and
    	 * orientation. Every path in getDefaultLayout returns a non-empty name, so the stored
    	 * names are never empty after this call. PortraitLayout and LandscapeLayout must not be
    	 * null.
    	 */
    	public void set(int type, int lang, boolean enabled, int rank, String PortraitLayout, String LandscapeLayout) {
    		m_blEnabled = enabled;
    		m_nRank = rank;
    		if (PortraitLayout.length() == 0) {    			
        		m_PortraitLayout = getDefaultLayout(type, lang, false);
    		} else {
        		m_PortraitLayout = PortraitLayout;
    		}
    		if (LandscapeLayout.length() == 0) {
        		m_LandscapeLayout = getDefaultLayout(type, lang, true);
    		} else {
        		m_LandscapeLayout = LandscapeLayout;
    		}
    	}

    	/**
    	 * Starting state: enabled, no rank, and the default layout for each orientation.
    	 */
    	public void setDefault(int type, int lang) {
    		m_blEnabled = true;
    		m_nRank = -1;
    		m_PortraitLayout = getDefaultLayout(type, lang, false);
    		m_LandscapeLayout = getDefaultLayout(type, lang, true);
    	}
    }
    
    private Context m_Context;
    
	/**
	 * Indexed by language id. Only slots 1 to 6 are created, so every lang used as an index here
	 * must be in that range.
	 */
	private LayoutOptions m_LayoutOptions[] = new LayoutOptions[7];

	/**
	 * Options for the three keyboards shared by all languages. Their language argument is always
	 * 0.
	 */
	private LayoutOptions m_SymLayoutOptions = new LayoutOptions();
	private LayoutOptions m_NumLayoutOptions = new LayoutOptions();
	private LayoutOptions m_NavLayoutOptions = new LayoutOptions();
    
	/**
	 * Highest reload level raised since the last loadKeyboardLayouts, which sets it back to
	 * RELOAD_NONE when it finishes.
	 */
	private int m_nReloadMode;
    private int m_nKeyboardType;
    /**
     * Index of the current language into both m_KeyboardLanguageList and m_KeyboardLanguageIdList.
     * It is -1 until addLanguage or getKeyboardLayout sets it to 0.
     */
    private int m_nKeyboardLanguageIndex;
    /**
     * Saved by loadKeyboardLayouts so that reloadKeyboardLayouts can reload with the last size and
     * orientation. Before the first load they are 0 and false.
     */
    private int m_nKeyboardHeight;
    private int m_nKeyboardWidth;
    private boolean m_isLandscape;
    private boolean m_isVoiceRecognitionOn;
    private int m_nImeOptions;
    
    /**
     * Language ids in display order. When loadKeyboardLayouts rebuilds, m_KeyboardLanguageList
     * gets one KeyboardLanguage per id at the same index.
     */
    private ArrayList<Integer> m_KeyboardLanguageIdList;
    private ArrayList<KeyboardLanguage> m_KeyboardLanguageList;
    private KeyboardLanguage m_KeyboardSym;
    private KeyboardLanguage m_KeyboardNum;
    private KeyboardLanguage m_KeyboardNav;
    
    /**
     * Every per-language slot and the three shared option sets start enabled with default layouts.
     * The reload mode starts at none, so the first loadKeyboardLayouts rebuilds only because the
     * language list is empty.
     */
    public KeyboardLayoutManager(Context context) {
    	m_nReloadMode = RELOAD_NONE;
    	m_nImeOptions = 0;
        m_nKeyboardType = KEYBOARD_TYPE_ALPHABET;
        m_nKeyboardLanguageIndex = -1;
        m_KeyboardLanguageIdList = new ArrayList<Integer>();
        m_KeyboardLanguageList = new ArrayList<KeyboardLanguage>();
        m_KeyboardSym = new KeyboardLanguage(0);
        m_KeyboardNum = new KeyboardLanguage(0);
        m_KeyboardNav = new KeyboardLanguage(0);
        m_Context = context;
        
    	m_LayoutOptions[1] = new LayoutOptions();
    	m_LayoutOptions[2] = new LayoutOptions();
    	m_LayoutOptions[3] = new LayoutOptions();
    	m_LayoutOptions[4] = new LayoutOptions();
    	m_LayoutOptions[5] = new LayoutOptions();
    	m_LayoutOptions[6] = new LayoutOptions();

    	m_LayoutOptions[1].setDefault(KeyboardLayoutManager.KEYBOARD_TYPE_ALPHABET, 1);
    	m_LayoutOptions[2].setDefault(KeyboardLayoutManager.KEYBOARD_TYPE_ALPHABET, 2);
    	m_LayoutOptions[3].setDefault(KeyboardLayoutManager.KEYBOARD_TYPE_ALPHABET, 3);
    	m_LayoutOptions[4].setDefault(KeyboardLayoutManager.KEYBOARD_TYPE_ALPHABET, 4);
    	m_LayoutOptions[5].setDefault(KeyboardLayoutManager.KEYBOARD_TYPE_ALPHABET, 5);
    	m_LayoutOptions[6].setDefault(KeyboardLayoutManager.KEYBOARD_TYPE_ALPHABET, 6);

    	m_SymLayoutOptions.setDefault(KeyboardLayoutManager.KEYBOARD_TYPE_SYMBOL, 0);
    	m_NumLayoutOptions.setDefault(KeyboardLayoutManager.KEYBOARD_TYPE_NUMBER, 0);
    	m_NavLayoutOptions.setDefault(KeyboardLayoutManager.KEYBOARD_TYPE_NAVIGATOR, 0);
    }

	/**
	 * Empties only the loaded languages. The id list and the current index are kept.
	 */
	public void clear() {
		m_KeyboardLanguageList.clear();		
	} 
	
    /**
     * Stores the options so that reloadKeyboardLayouts can apply them again to freshly loaded
     * layouts, then pushes them to every layout loaded now, including the shared keyboards.
     */
    public void setImeOptions(int option) {
    	m_nImeOptions = option;
        for (int i = 0; i < m_KeyboardLanguageList.size(); i++) {
        	KeyboardLanguage kbLang = m_KeyboardLanguageList.get(i);
            kbLang.setImeOptions(option); 
        }
        m_KeyboardSym.setImeOptions(option); 
        m_KeyboardNum.setImeOptions(option); 
        m_KeyboardNav.setImeOptions(option); 
    }
    
    /**
     * Layouts loaded for one language: the configured file plus every layout reached through
     * change-layout keys, and which of them is current.
     */
    public class KeyboardLanguage {
    	private int mLang;
        private ArrayList<KeyboardLayout> m_KeyboardLayouts;
        /**
         * -1 until the first layout is added. clear does not reset it, so after a reload it may
         * point past a shorter list; getKeyboardLayout then returns layout 0.
         */
        private int mLayoutIndex;
        
        public KeyboardLanguage(int lang) {
            mLang = lang;        
            m_KeyboardLayouts = new ArrayList<KeyboardLayout>();
            mLayoutIndex = -1;
        }
        
        public void clear() {
        	m_KeyboardLayouts.clear();
        }
        
        public void addLayout(KeyboardLayout keyboardLayout) {
            if (mLayoutIndex < 0) {
            	mLayoutIndex = 0;
            }
            m_KeyboardLayouts.add(keyboardLayout);
        }
        
        public int countLayout() {
            return m_KeyboardLayouts.size();            
        }

        public int getLanguage() {
            return mLang;
        }
        
        /**
         * Returns the current layout, the first one when the index is out of range (index 3 with
         * two layouts gives layout 0), or null when nothing is loaded.
         */
        public KeyboardLayout getKeyboardLayout() {
        	if (mLayoutIndex >= 0 && mLayoutIndex < m_KeyboardLayouts.size()) {
        		return m_KeyboardLayouts.get(mLayoutIndex);
        	} else if (m_KeyboardLayouts.size() > 0) {
        		return m_KeyboardLayouts.get(0);
        	}
        	return null;
        }
        
        /**
         * Cycles through the loaded layouts. With three layouts, index 2 wraps to 0.
         */
        public void nextLayout() {
        	mLayoutIndex++;
            if (mLayoutIndex >= m_KeyboardLayouts.size()) {
            	mLayoutIndex = 0;
            }
        }
        
        /**
         * Selects the layout whose file name equals layoutName; if names repeat, the last match
         * wins. With no match the index is unchanged. layoutName must not be null.
         */
        public void nextLayout(String layoutName) {
        	for(int i = 0; i < m_KeyboardLayouts.size(); i++) {
        		KeyboardLayout keyboardLayout = m_KeyboardLayouts.get(i);
        		if (layoutName.equals(keyboardLayout.getFileName())) {
                	mLayoutIndex = i;
        		}
        	}
        }

        public void setImeOptions(int option) {
        	for(int i = 0; i < m_KeyboardLayouts.size(); i++) {
        		KeyboardLayout keyboardLayout = m_KeyboardLayouts.get(i);
            	keyboardLayout.setImeOptions(option);
        	}
        }
        
        /**
         * Linear search by file name, used by loadLayout to avoid loading a file twice.
         */
        public boolean isLayoutLoaded(String RawFileName) {
        	for(int i = 0; i < m_KeyboardLayouts.size(); i++) {
        		KeyboardLayout keyboardLayout = m_KeyboardLayouts.get(i);
            	if (RawFileName.equals(keyboardLayout.getFileName())) {
            		return true;
            	}
        	}
        	return false;
        }
        
        /**
         * Loads RawFileName into a new KeyboardLayout and, if the load succeeds, adds it and
         * recursively loads the file named in parameter 1 of every key whose base or alternate
         * code is -107. Files already loaded are skipped, so A linking to B and B back to A loads
         * each file once. A failed load adds nothing. The return value is the layout count after
         * the call, and callers check countLayout for 0 to fall back to a default.
         */
        private int loadLayout(String RawFileName, int nKeyboardWidth, int nKeyboardHeight, int lang) {
        	if (!isLayoutLoaded(RawFileName)) {
        		KeyboardLayout keyboardLayout = new KeyboardLayout(m_Context, nKeyboardWidth, nKeyboardHeight, lang);
                if (keyboardLayout.loadLayout(RawFileName)) {
                	// The layout is added before its links are followed, so a link back to this
                	// file is found by isLayoutLoaded and is not loaded again.
                	addLayout(keyboardLayout);                
                    int nKeyCount = keyboardLayout.getKeyCount();
                    // Also load the layouts that change-layout keys (code -107) switch to
                    for (int i = 0; i < nKeyCount; i++) {
                    	KeyboardLayout.SectionKey rp = keyboardLayout.getKey(i);
                    	// Parameter 1 holds the target file name, so keys with fewer than two
                    	// parameters are not followed.
                    	if (rp.m_nBaseCode == -107 && rp.m_aBaseParams.length > 1) {
                    		String newRawFileName = rp.m_aBaseParams[1];
                    		loadLayout(newRawFileName, nKeyboardWidth, nKeyboardHeight, lang);
                    	}
                    	if (rp.m_nAltCode == -107 && rp.m_aAltParams != null && rp.m_aAltParams.length > 1) {
                    		String newRawFileName = rp.m_aAltParams[1];
                    		loadLayout(newRawFileName, nKeyboardWidth, nKeyboardHeight, lang);
                    	}
                    }
                }
        	}
        	return m_KeyboardLayouts.size();
        }                
    }
    
    /**
     * Layout settings may hold a layout number instead of a file name. When Native.ucIsDigitWord
     * accepts the string, it is converted through the int overload; any other string is returned
     * as it is. For example, "1" with LANG_EN gives "en_standard2_qwerty.xml".
     */
    public static String getNewLayout(int lang, String layout) {
    	if (Native.ucIsDigitWord(layout)) {
        	// If parseInt throws, for example on digits too long for an int, nLayout stays -1,
        	// matches no case and yields "".
        	int nLayout = -1;
        	try { 
        		nLayout = Integer.parseInt(layout); 
        	} 
        	catch(NumberFormatException nfe) {
        		
        	}  
        	layout = getNewLayout(lang, nLayout); 
    	}
    	return layout;
    }
    
    /**
     * The meaning of nLayout depends on lang: LANG_EN, LANG_ES and LANG_PL use the LAYOUT_EN_
     * values, LANG_TH the LAYOUT_TH_ values, LANG_JA the LAYOUT_JA_ values. E.g. (2, 3) gives
     * "th_tswipe3_kedmanee_10x4.xml". Any other pair returns "", which LayoutOptions.set replaces
     * with the default layout.
     */
    public static String getNewLayout(int lang, int nLayout) {
    	if (lang == TSwipe.LANG_EN || lang == TSwipe.LANG_ES || lang == TSwipe.LANG_PL) {
        	switch (nLayout) {
    		case LAYOUT_EN_STANDARD1_QWERTY: return "en_standard1_qwerty.xml";
    		case LAYOUT_EN_STANDARD2_QWERTY: return "en_standard2_qwerty.xml";
    		case LAYOUT_EN_TSWIPE_QWERTY: return "en_tswipe_qwerty.xml";
    		case LAYOUT_EN_STANDARD1_QWERTY_NAV: return "en_standard1_qwerty_nav.xml";
    		case LAYOUT_EN_STANDARD2_QWERTY_NAV: return "en_standard2_qwerty_nav.xml";
    		case LAYOUT_EN_TSWIPE_QWERTY_NAV: return "en_tswipe_qwerty_nav.xml";
    		case LAYOUT_EN_STANDARD1_QWERTY_NAV_5R: return "en_standard1_qwerty_nav_5r.xml";
    		case LAYOUT_EN_STANDARD2_QWERTY_NAV_5R: return "en_standard2_qwerty_nav_5r.xml";
    		case LAYOUT_EN_TSWIPE_QWERTY_NAV_5R: return "en_tswipe_qwerty_nav_5r.xml";
    		case LAYOUT_EN_COMPUTER_QWERTY: return "en_computer_qwerty.xml";
    		case LAYOUT_EN_STANDARD1_QWERTY_11X5: return "en_standard1_qwerty_11x5.xml";
    		case LAYOUT_EN_TWO_HANDS_QWERTY: return "en_two_hands_qwerty.xml";
    		case LAYOUT_EN_TWO_HANDS_QWERTY_TABLET: return "en_two_hands_qwerty_tablet.xml";
        	}    		
    	} else if (lang == TSwipe.LANG_TH) {
        	switch (nLayout) {
    		case LAYOUT_TH_STANDARD1_KEDMANEE: return "th_standard1_kedmanee.xml";
    		case LAYOUT_TH_TSWIPE1_KEDMANEE: return "th_tswipe1_kedmanee.xml";
    		case LAYOUT_TH_TSWIPE2_KEDMANEE: return "th_tswipe2_kedmanee.xml";
    		case LAYOUT_TH_TSWIPE3_KEDMANEE_10X4: return "th_tswipe3_kedmanee_10x4.xml";
    		case LAYOUT_TH_STANDARD1_KEDMANEE_NAV: return "th_standard1_kedmanee_nav.xml";
    		case LAYOUT_TH_TSWIPE1_KEDMANEE_NAV: return "th_tswipe1_kedmanee_nav.xml";
    		case LAYOUT_TH_TSWIPE2_KEDMANEE_NAV: return "th_tswipe2_kedmanee_nav.xml";
    		case LAYOUT_TH_TSWIPE3_KEDMANEE_10X4_NAV: return "th_tswipe3_kedmanee_10x4_nav.xml";
    		case LAYOUT_TH_COMPUTER_KEDMANEE: return "th_computer_kedmanee.xml";
    		case LAYOUT_TH_STANDARD2_KEDMANEE: return "th_standard2_kedmanee.xml";
    		case LAYOUT_TH_STANDARD2_KEDMANEE_NAV: return "th_standard2_kedmanee_nav.xml";
    		case LAYOUT_TH_TWO_HANDS_KEDMANEE: return "th_two_hands_kedmanee.xml";
    		case LAYOUT_TH_TWO_HANDS_KEDMANEE_TABLET: return "th_two_hands_kedmanee_tablet.xml";
    		case LAYOUT_TH_TSWIPE4_KEDMANEE_SHIFT: return "th_tswipe4_kedmanee_shift.xml";
    		case LAYOUT_TH_TSWIPE4_KEDMANEE_SHIFT_NAV: return "th_tswipe4_kedmanee_shift_nav.xml";
    		case LAYOUT_TH_TSWIPE5_KEDMANEE_10X4: return "th_tswipe5_kedmanee_10x4.xml";
    		case LAYOUT_TH_TSWIPE5_KEDMANEE_10X4_NAV: return "th_tswipe5_kedmanee_10x4_nav.xml";
    		case LAYOUT_TH_STANDARD1_PATTACHOTE: return "th_standard1_pattachote.xml";
    		case LAYOUT_TH_STANDARD1_PATTACHOTE_NAV: return "th_standard1_pattachote_nav.xml";
    		case LAYOUT_TH_COMPUTER_PATTACHOTE: return "th_computer_pattachote.xml";
        	}    		
    	} else if (lang == TSwipe.LANG_JA) {
        	switch (nLayout) {
    		case LAYOUT_JA_TSWIPE_L_TO_R_HIRAGANA: return "ja_tswipe_l_to_r_hiragana.xml";
    		case LAYOUT_JA_TSWIPE_L_TO_R_KATAKANA: return "ja_tswipe_l_to_r_katakana.xml";
    		case LAYOUT_JA_TSWIPE_L_TO_R_HIRAGANA_NAV: return "ja_tswipe_l_to_r_hiragana_nav.xml";
    		case LAYOUT_JA_TSWIPE_L_TO_R_KATAKANA_NAV: return "ja_tswipe_l_to_r_katakana_nav.xml";
    		case LAYOUT_JA_TWO_HANDS_HIRAGANA: return "ja_two_hands_hiragana.xml";
    		case LAYOUT_JA_TWO_HANDS_KATAKANA: return "ja_two_hands_katakana.xml";
    		case LAYOUT_JA_TWO_HANDS_HIRAGANA_TABLET: return "ja_two_hands_hiragana_tablet.xml";
    		case LAYOUT_JA_TWO_HANDS_KATAKANA_TABLET: return "ja_two_hands_katakana_tablet.xml";
    		case LAYOUT_JA_TSWIPE1_HIRAGANA: return "ja_tswipe1_hiragana.xml";
    		case LAYOUT_JA_TSWIPE1_KATAKANA: return "ja_tswipe1_katakana.xml";
    		case LAYOUT_JA_TSWIPE1_HIRAGANA_NAV: return "ja_tswipe1_hiragana_nav.xml";
    		case LAYOUT_JA_TSWIPE1_KATAKANA_NAV: return "ja_tswipe1_katakana_nav.xml";
    		case LAYOUT_JA_COMPUTER_HIRAGANA: return "ja_computer_hiragana.xml";
    		case LAYOUT_JA_COMPUTER_KATAKANA: return "ja_computer_katakana.xml";
        	}
    	}    		
    	return "";    	
    }
    
    /**
     * The language decides first, and the keyboard type is used only when nLanguage matches none
     * of the six listed languages; the shared keyboards pass 0 as the language. The two branches
     * differ only in orientation.
     */
    public static String getDefaultLayout(int keyboardType, int nLanguage, boolean isLandscape) {
    	if (!isLandscape) {
        	switch(nLanguage) {
    		case TSwipe.LANG_EN: return "en_voice_key_standard_10x5_qwerty.xml";
    		case TSwipe.LANG_TH: return "th_voice_key_tswipe1_kedmanee.xml";
    		case TSwipe.LANG_JA: return "ja_voice_key_tswipe_l_to_r_hiragana.xml";
    		case TSwipe.LANG_ES: return "en_voice_key_standard_10x5_qwerty.xml";
    		case TSwipe.LANG_PL: return "en_voice_key_standard_10x5_qwerty.xml";
    		case TSwipe.LANG_ZH: return "en_voice_key_standard_10x5_qwerty.xml";
        	}
        	if (keyboardType == KeyboardLayoutManager.KEYBOARD_TYPE_SYMBOL) {
        		return "sym_tswipe_emoticon.xml"; 
        	} else if (keyboardType == KeyboardLayoutManager.KEYBOARD_TYPE_NUMBER) {
        		return "num_tswipe.xml"; 
        	} else if (keyboardType == KeyboardLayoutManager.KEYBOARD_TYPE_NAVIGATOR) {
        		return "nav_tswipe.xml"; 
        	}
            // Any other type with an unmatched language gets the portrait English layout.
            return "en_voice_key_standard_10x5_qwerty.xml"; 
    	} else {
        	// In landscape, ES and PL have files of their own, while in portrait they share the
        	// English file.
        	switch(nLanguage) {
    		case TSwipe.LANG_EN: return "en_voice_key_computer_qwerty.xml";
    		case TSwipe.LANG_TH: return "th_voice_key_computer_kedmanee.xml";
    		case TSwipe.LANG_JA: return "ja_voice_key_computer_hiragana.xml";
    		case TSwipe.LANG_ES: return "es_voice_key_computer_qwerty.xml";
    		case TSwipe.LANG_PL: return "pl_voice_key_computer_qwerty.xml";
    		case TSwipe.LANG_ZH: return "en_voice_key_computer_qwerty.xml";
        	}
        	if (keyboardType == KeyboardLayoutManager.KEYBOARD_TYPE_SYMBOL) {
        		return "sym_tswipe_emoticon.xml"; 
        	} else if (keyboardType == KeyboardLayoutManager.KEYBOARD_TYPE_NUMBER) {
        		return "num_tswipe.xml"; 
        	} else if (keyboardType == KeyboardLayoutManager.KEYBOARD_TYPE_NAVIGATOR) {
        		return "nav_tswipe.xml"; 
        	}
            // Any other type with an unmatched language gets the landscape English layout.
            return "en_voice_key_computer_qwerty.xml"; 
    	}
    }
	
	/**
	 * Turns layout numbers into file names, checks whether the language database file exists,
	 * raises the reload level for the first difference found, and stores the new values. Only the
	 * first differing item in the chain counts: an install or enabled change sets LANG; a rank
	 * change sets RANK unless LANG is pending; a layout change sets LAYOUT only if nothing is
	 * pending. If both rank and portrait layout change, the result is RANK, which rebuilds
	 * everything anyway. lang must be 1 to 6.
	 */
	public void setKeyboardOptions(int lang, boolean enabled, int rank, String PortraitLayout, String LandscapeLayout) {
		PortraitLayout = getNewLayout(lang, PortraitLayout);
		LandscapeLayout = getNewLayout(lang, LandscapeLayout);

		// The database is "tswipe_" plus the language short name plus ".db", kept either in the
		// app's internal data folder or in a lantarix folder on external storage, as the option
		// selects.
		String dbPath;
		if (TSwipe.Options.DbInternalStorage) {
			dbPath = "/data/data/com.lantarix.android.tswipepro/";
		} else {
			String dbPathExt = Environment.getExternalStorageDirectory().getPath();			
			dbPath = dbPathExt + "/lantarix/";
		}
		String langShortName = Global.getLanguageShortName(lang);
		String szFileName = "tswipe_" + langShortName + ".db";
		
		// A language whose database exists enters the language list even when disabled (see
		// loadKeyboardLayouts).
		boolean blInstalled = FileManager.isFileExist(dbPath + szFileName);
		
    	if (m_LayoutOptions[lang].m_blInstalled != blInstalled) {
    		m_nReloadMode = RELOAD_LANG;
    		m_LayoutOptions[lang].m_blInstalled = blInstalled;
    	} else if (m_LayoutOptions[lang].m_blEnabled != enabled) {
    		m_nReloadMode = RELOAD_LANG;
    	} else if (m_LayoutOptions[lang].m_nRank != rank) {
    		if (m_nReloadMode != RELOAD_LANG) {
    			m_nReloadMode = RELOAD_RANK;
    		}
    	} else if (m_LayoutOptions[lang].m_PortraitLayout.compareTo(PortraitLayout) != 0) {
    		if (m_nReloadMode == RELOAD_NONE) {
    			m_nReloadMode = RELOAD_LAYOUT;
    		}
    	} else if (m_LayoutOptions[lang].m_LandscapeLayout.compareTo(LandscapeLayout) != 0) {
    		if (m_nReloadMode == RELOAD_NONE) {
    			m_nReloadMode = RELOAD_LAYOUT;
    		}
    	}
    	
    	// Stored only after the comparisons, which must see the old values.
    	m_LayoutOptions[lang].set(KEYBOARD_TYPE_ALPHABET, lang, enabled, rank, PortraitLayout, LandscapeLayout);
	}

	/**
	 * Any change to either symbol layout raises RELOAD_LANG, overriding a lower pending level.
	 * Names are stored as given, without the number conversion of setKeyboardOptions, and empty
	 * names become the default.
	 */
	public void setSymKeyboardOptions(String PortraitLayout, String LandscapeLayout) {
    	if (m_SymLayoutOptions.m_PortraitLayout.compareTo(PortraitLayout) != 0) {
    		m_nReloadMode = RELOAD_LANG;
    	} else if (m_SymLayoutOptions.m_LandscapeLayout.compareTo(LandscapeLayout) != 0) {
    		m_nReloadMode = RELOAD_LANG;
    	}
    	
    	m_SymLayoutOptions.set(KEYBOARD_TYPE_SYMBOL, 0x00, true, -1, PortraitLayout, LandscapeLayout);
	}

	/**
	 * Same rule as the symbol options, applied to the number keyboard.
	 */
	public void setNumKeyboardOptions(String PortraitLayout, String LandscapeLayout) {
    	if (m_NumLayoutOptions.m_PortraitLayout.compareTo(PortraitLayout) != 0) {
    		m_nReloadMode = RELOAD_LANG;
    	} else if (m_NumLayoutOptions.m_LandscapeLayout.compareTo(LandscapeLayout) != 0) {
    		m_nReloadMode = RELOAD_LANG;
    	}
    	
    	m_NumLayoutOptions.set(KEYBOARD_TYPE_NUMBER, 0x00, true, -1, PortraitLayout, LandscapeLayout);
	}

	/**
	 * Same rule as the symbol options, applied to the navigator keyboard.
	 */
	public void setNavKeyboardOptions(String PortraitLayout, String LandscapeLayout) {
    	if (m_NavLayoutOptions.m_PortraitLayout.compareTo(PortraitLayout) != 0) {
    		m_nReloadMode = RELOAD_LANG;
    	} else if (m_NavLayoutOptions.m_LandscapeLayout.compareTo(LandscapeLayout) != 0) {
    		m_nReloadMode = RELOAD_LANG;
    	}
    	
    	m_NavLayoutOptions.set(KEYBOARD_TYPE_NAVIGATOR, 0x00, true, -1, PortraitLayout, LandscapeLayout);
	}

	/**
	 * True when a KeyboardLanguage for lang is loaded, whether or not its enabled flag is set,
	 * because installed but disabled languages are loaded too.
	 */
	public boolean isEnableLanguage(int lang) {
        for (int i = 0; i < m_KeyboardLanguageList.size(); i++) {
        	KeyboardLanguage kbLang = m_KeyboardLanguageList.get(i);
        	if (kbLang.getLanguage() == lang) {
        		return true;
        	}    	
        }			
        return false;
	}
	
	public boolean isReloadLang() {
		return m_nReloadMode == RELOAD_LANG;
	}
	
	/**
	 * Reloads with the saved size and orientation. A change in the voice recognition flag forces a
	 * full rebuild. The stored IME options are then applied to the newly created layouts.
	 */
	public void reloadKeyboardLayouts(boolean isVoiceRecognitionOn) {
		if (m_isVoiceRecognitionOn != isVoiceRecognitionOn) {
			m_isVoiceRecognitionOn = isVoiceRecognitionOn;
			m_nReloadMode = RELOAD_LANG;
		}
		loadKeyboardLayouts(m_nKeyboardHeight, m_nKeyboardWidth, m_isLandscape, m_isVoiceRecognitionOn);
		setImeOptions(m_nImeOptions);
	}
	
	/**
	 * Checks only the ids in the current language order.
	 */
	private boolean hasLanguageEnabled() {
        for (int i = 0; i < m_KeyboardLanguageIdList.size(); i++) {
        	int lang = m_KeyboardLanguageIdList.get(i);
        	if (m_LayoutOptions[lang].m_blEnabled) {
        		return true;
        	}    	
        }			
        return false;
	}
	
    /**
     * Saves the size and orientation, then takes one of two paths. A full rebuild happens when no
     * language is loaded or LANG or RANK is pending: it collects the enabled or installed ids,
     * orders them by rank, makes sure at least one is enabled and creates a KeyboardLanguage for
     * each. Otherwise the existing languages keep their order and only reload their layouts. The
     * shared keyboards are reloaded on every call.
     */
    public void loadKeyboardLayouts(int nKeyboardHeight, int nKeyboardWidth, boolean isLandscape, boolean isVoiceRecognitionOn) {
    	m_nKeyboardHeight = nKeyboardHeight;
    	m_nKeyboardWidth = nKeyboardWidth;
    	m_isLandscape = isLandscape;
    	m_isVoiceRecognitionOn = isVoiceRecognitionOn;

        if (m_KeyboardLanguageList.size() <= 0 || m_nReloadMode == RELOAD_LANG || m_nReloadMode == RELOAD_RANK) {
            clear();
        	m_KeyboardLanguageIdList.clear();
        	
    		// Candidates are gathered in id order 1 to 6 before ranking.
    		for (int lang = 1; lang <= 6; lang++) {
            	if (m_LayoutOptions[lang].m_blEnabled || m_LayoutOptions[lang].m_blInstalled) {
            		m_KeyboardLanguageIdList.add(lang);
            	}
        	}
   		   
    		// Swaps: position i trades places with position nRank until the language at i has no
    		// other rank to go to, or the language at nRank already sits at its own rank. E.g. ids
    		// [1,2,3] where only language 3 has rank 0 becomes [3,2,1] when i reaches 2.
    		for(int i = 0; i < m_KeyboardLanguageIdList.size(); i++) {
           		int lang =  m_KeyboardLanguageIdList.get(i);
        		int nRank = m_LayoutOptions[lang].m_nRank;
        		
        		// The loop stops on no rank (-1), a rank beyond the list, or a target slot whose
        		// language already sits at its own rank. Each swap puts one more language at its
        		// own rank and never moves one already placed, so the loop ends within the list
        		// size. When two languages share a rank, only the first one reached is moved
        		// there.
        		while (nRank >= 0 && nRank != i && nRank < m_KeyboardLanguageIdList.size()
        				&& m_LayoutOptions[m_KeyboardLanguageIdList.get(nRank)].m_nRank != nRank) {
        			int lang1 = m_KeyboardLanguageIdList.get(nRank);
        			m_KeyboardLanguageIdList.set(nRank, lang);
        			m_KeyboardLanguageIdList.set(i, lang1);
        			lang = lang1;
        			nRank = m_LayoutOptions[lang].m_nRank;
        		}
        	}     

        	// When no language is enabled or installed, ids 1 and 2 are used.
        	if (m_KeyboardLanguageIdList.size() <= 0) {
        		m_KeyboardLanguageIdList.add(1);
        		m_KeyboardLanguageIdList.add(2);
        	}
       		// When none of the listed languages is enabled, EN and TH are enabled if present, and
       		// failing that the first id. The language-cycling loops in getKeyboardNextLanguage and
       		// nextLanguage stop only on an enabled id, so this guarantee keeps them finite.
       		if (!hasLanguageEnabled()) {
        		for(int i = 0; i < m_KeyboardLanguageIdList.size(); i++) {
        			int lang =  m_KeyboardLanguageIdList.get(i);
                	if (lang == TSwipe.LANG_EN || lang == TSwipe.LANG_TH) {
                		m_LayoutOptions[lang].m_blEnabled = true;
                	}
            	}			
       		}
       		if (!hasLanguageEnabled()) {
    			int lang =  m_KeyboardLanguageIdList.get(0);
        		m_LayoutOptions[lang].m_blEnabled = true;
       		}

        	// Each language is paired with the id after it, wrapping to the first. For example,
        	// [3,1,2] pairs 3 with 1, 1 with 2 and 2 with 3.
        	for(int i = 0; i < m_KeyboardLanguageIdList.size(); i++) {
        		int lang;
        		if (i + 1 < m_KeyboardLanguageIdList.size()) {
            		lang = m_KeyboardLanguageIdList.get(i + 1);
        		} else {
            		lang = m_KeyboardLanguageIdList.get(0);
        		}
            	addLanguage(m_KeyboardLanguageIdList.get(i), lang, null);
        	}			
    	} else {
    		// Reuses the KeyboardLanguage objects so that order and ids stay the same while
    		// layouts are reloaded for the current size and orientation. The loop runs over the
    		// language list but reads the next id from the id list; both have the same size after
    		// a rebuild.
    		for(int i = 0; i < m_KeyboardLanguageList.size(); i++) {
            	KeyboardLanguage kbLang = m_KeyboardLanguageList.get(i);
        		int lang;
        		if (i + 1 < m_KeyboardLanguageIdList.size()) {
            		lang = m_KeyboardLanguageIdList.get(i + 1);
        		} else {
            		lang = m_KeyboardLanguageIdList.get(0);
        		}
        		addLanguage(kbLang.getLanguage(), lang, kbLang);
        	}
    	}
        	
    	// Each shared keyboard loads its configured file for the orientation, and if nothing
    	// loads, the default file for its type, with language 0.
    	m_KeyboardSym.clear();
		String symLayout;
    	if (!m_isLandscape) {
    		symLayout = m_SymLayoutOptions.m_PortraitLayout;
    	} else {
    		symLayout = m_SymLayoutOptions.m_LandscapeLayout;
    	}
    	m_KeyboardSym.loadLayout(symLayout, m_nKeyboardWidth, m_nKeyboardHeight, 0);
    	if (m_KeyboardSym.countLayout() == 0) {
    		m_KeyboardSym.loadLayout(getDefaultLayout(KEYBOARD_TYPE_SYMBOL, 0, m_isLandscape), m_nKeyboardWidth, m_nKeyboardHeight, 0);
    	}
    	
    	m_KeyboardNum.clear();
		String numLayout;
    	if (!m_isLandscape) {
    		numLayout = m_NumLayoutOptions.m_PortraitLayout;
    	} else {
    		numLayout = m_NumLayoutOptions.m_LandscapeLayout;
    	}
    	m_KeyboardNum.loadLayout(numLayout, m_nKeyboardWidth, m_nKeyboardHeight, 0);
    	if (m_KeyboardNum.countLayout() == 0) {
    		m_KeyboardNum.loadLayout(getDefaultLayout(KEYBOARD_TYPE_NUMBER, 0, m_isLandscape), m_nKeyboardWidth, m_nKeyboardHeight, 0);
    	}
    	
    	m_KeyboardNav.clear();
		String navLayout;
    	if (!m_isLandscape) {
    		navLayout = m_NavLayoutOptions.m_PortraitLayout;
    	} else {
    		navLayout = m_NavLayoutOptions.m_LandscapeLayout;
    	}
    	m_KeyboardNav.loadLayout(navLayout, m_nKeyboardWidth, m_nKeyboardHeight, 0);
    	if (m_KeyboardNav.countLayout() == 0) {
    		m_KeyboardNav.loadLayout(getDefaultLayout(KEYBOARD_TYPE_NAVIGATOR, 0, m_isLandscape), m_nKeyboardWidth, m_nKeyboardHeight, 0);
    	}
    	
    	// Reset only after every load, so a level raised before this call is fully handled.
    	m_nReloadMode = RELOAD_NONE;
    }

    /**
     * Releases the native database of every loaded language that is not enabled, except the
     * current one, so that an installed but disabled language keeps its database only while it is
     * shown.
     */
    public void releaseUnusedDatabase() {
    	int i, n;
    	
        n = m_KeyboardLanguageList.size();

        for(i = 0; i < n; i++) {
        	if (m_nKeyboardLanguageIndex != i) {
        		int lang = m_KeyboardLanguageIdList.get(i);
        		if (!m_LayoutOptions[lang].m_blEnabled) {
        			Native.dbRelease(lang);
        		}
        	}
        }
    }
    
    /**
     * Sets the native language to 0 first, so the symbol, number and navigator keyboards run with
     * language 0. For the alphabet keyboard, it returns the current language's current layout and
     * sets the native language to its id. Returns null when nothing is loaded or the type is
     * unknown.
     */
    public KeyboardLayout getKeyboardLayout() {
        KeyboardLayout kbLayout = null;
        KeyboardLanguage kbLang = null;

        Native.osSetLanguage(0);
        
        switch (m_nKeyboardType) {
        case KEYBOARD_TYPE_ALPHABET:
            // The clamp is written back, so an index of -1, or one past a shrunken list, becomes 0
            // for good.
            if (m_nKeyboardLanguageIndex < 0 || m_nKeyboardLanguageIndex >= m_KeyboardLanguageList.size()) {
            	m_nKeyboardLanguageIndex = 0;
            }
            if (m_nKeyboardLanguageIndex >= 0 && m_nKeyboardLanguageIndex < m_KeyboardLanguageList.size()) {
            	kbLang = m_KeyboardLanguageList.get(m_nKeyboardLanguageIndex);
            	kbLayout = kbLang.getKeyboardLayout();
            	Native.osSetLanguage(kbLang.getLanguage());
            }
            // falls through: only alphabet layouts are set as on-screen layout
        default:
            if (kbLayout != null) {
                kbLayout.setOnScreenLayout();
            }
            break;
        case KEYBOARD_TYPE_SYMBOL:
        	kbLayout = m_KeyboardSym.getKeyboardLayout();
            break;
        case KEYBOARD_TYPE_NAVIGATOR:
        	kbLayout = m_KeyboardNav.getKeyboardLayout();
            break;
        case KEYBOARD_TYPE_NUMBER:
        	kbLayout = m_KeyboardNum.getKeyboardLayout();
            break;
        }
        return kbLayout;
    }

    public void setKeyboardType(int type) {
        m_nKeyboardType = type;
    }

    public int getKeyboardType() {
        return m_nKeyboardType;
    }

    /**
     * A negative index means the current language. An index out of range gives 0.
     */
    public int getKeyboardLanguage(int index) {
    	if (index < 0) {
    		index = m_nKeyboardLanguageIndex;
    	}
    	if (index >= 0 && index < m_KeyboardLanguageIdList.size()) {
            return m_KeyboardLanguageIdList.get(index);
    	}
        return 0;
    }

    public int getKeyboardLanguageCount() {
        return m_KeyboardLanguageIdList.size();
    }

    /**
     * Walks forward from the current index, wrapping to the start, until it finds an enabled
     * language, and returns its id without changing any state. With ids [1,2,3], current index 2
     * and only id 2 enabled: index 0 (id 1) is skipped, index 1 (id 2) matches, so it returns 2.
     * If only the current language is enabled, it returns the current language's id.
     */
    public int getKeyboardNextLanguage() {
        int lang = 0;
    	if (m_KeyboardLanguageIdList.size() > 0) {
        	int i = m_nKeyboardLanguageIndex;
        	do {
        		i++;
        		// The wrap uses the language list size while the id is read from the id list; the
        		// two sizes match after a rebuild.
        		if (i >= m_KeyboardLanguageList.size()) {
        			i = 0;
        		} 
        		int newLang =  m_KeyboardLanguageIdList.get(i);
            	if (m_LayoutOptions[newLang].m_blEnabled) {
                	break;
            	}
        	} while(true);
            lang = m_KeyboardLanguageIdList.get(i);
    	}
    	return lang;
    }
    
    /**
     * Uses the same forward search as getKeyboardNextLanguage but stores the found index, switches
     * to the alphabet keyboard and gives the new layout the position and size of the layout shown
     * before, whatever its type. Nothing changes when no layout is shown.
     */
    public void nextLanguage() {
        KeyboardLayout kbLayout = getKeyboardLayout();
        if (kbLayout != null) {
            int x = kbLayout.getX();
            int y = kbLayout.getY();
            int width = kbLayout.getWidth();
            int height = kbLayout.getHeight();
            
            int i = m_nKeyboardLanguageIndex;
        	do {
        		i++;
        		if (i >= m_KeyboardLanguageList.size()) {
        			i = 0;
        		} 
        		int lang =  m_KeyboardLanguageIdList.get(i);
            	if (m_LayoutOptions[lang].m_blEnabled) {
                	break;
            	}
        	} while(true);
        	m_nKeyboardLanguageIndex = i;
            m_nKeyboardType = KEYBOARD_TYPE_ALPHABET;
            kbLayout = getKeyboardLayout();
            kbLayout.move(x, y);
            kbLayout.resize(width, height);
        }
    }

    /**
     * Selects the language whose id equals lang, regardless of its enabled flag. An unknown id
     * keeps the current index but still switches to the alphabet keyboard with the old geometry.
     */
    public void nextLanguage(int lang) {
        KeyboardLayout kbLayout = getKeyboardLayout();
        if (kbLayout != null) {
            int x = kbLayout.getX();
            int y = kbLayout.getY();
            int width = kbLayout.getWidth();
            int height = kbLayout.getHeight();
            
            int i = 0;
        	do {
        		if (i >= m_KeyboardLanguageList.size()) {
        			break;
        		}
        		if (lang == m_KeyboardLanguageIdList.get(i)) {
        			break;
        		}
        		i++;
        	} while(true);
            
        	if (i < m_KeyboardLanguageList.size()) {
            	m_nKeyboardLanguageIndex = i;
        	}
            m_nKeyboardType = KEYBOARD_TYPE_ALPHABET;
            kbLayout = getKeyboardLayout();
            kbLayout.move(x, y);
            kbLayout.resize(width, height);
        }
    }

    /**
     * Returns to the alphabet keyboard of the current language, keeping the geometry of the layout
     * shown before.
     */
    public void nextCurrentLanguage() {
        KeyboardLayout kbLayout = getKeyboardLayout();
        if (kbLayout != null) {
            int x = kbLayout.getX();
            int y = kbLayout.getY();
            int width = kbLayout.getWidth();
            int height = kbLayout.getHeight();

    		m_nKeyboardType = KEYBOARD_TYPE_ALPHABET;
            kbLayout = getKeyboardLayout();
            kbLayout.move(x, y);
            kbLayout.resize(width, height);
        }
    }

    /**
     * Switches to the symbol keyboard, carrying over the position and size of the layout shown
     * before.
     */
    public void nextSymbol() {
        KeyboardLayout kbLayout = getKeyboardLayout();
        if (kbLayout != null) {
            int x = kbLayout.getX();
            int y = kbLayout.getY();
            int width = kbLayout.getWidth();
            int height = kbLayout.getHeight();

            m_nKeyboardType = KEYBOARD_TYPE_SYMBOL;
            kbLayout = getKeyboardLayout();
            kbLayout.move(x, y);
            kbLayout.resize(width, height);
        }
    }

    /**
     * Switches to the number keyboard, carrying over the position and size of the layout shown
     * before.
     */
    public void nextNumber() {
        KeyboardLayout kbLayout = getKeyboardLayout();
        if (kbLayout != null) {
            int x = kbLayout.getX();
            int y = kbLayout.getY();
            int width = kbLayout.getWidth();
            int height = kbLayout.getHeight();
            
            m_nKeyboardType = KEYBOARD_TYPE_NUMBER;
            kbLayout = getKeyboardLayout();
            kbLayout.move(x, y);
            kbLayout.resize(width, height);
        }
    }

    /**
     * Switches to the navigator keyboard, carrying over the position and size of the layout shown
     * before.
     */
    public void nextNavigator() {
        KeyboardLayout kbLayout = getKeyboardLayout();
        if (kbLayout != null) {
            int x = kbLayout.getX();
            int y = kbLayout.getY();
            int width = kbLayout.getWidth();
            int height = kbLayout.getHeight();
            
            m_nKeyboardType = KEYBOARD_TYPE_NAVIGATOR;
            kbLayout = getKeyboardLayout();
            kbLayout.move(x, y);
            kbLayout.resize(width, height);
        }
    }

    /**
     * Within the current keyboard, selects the loaded layout with this file name and gives it the
     * old geometry. Only files loaded by loadLayout, directly or through change-layout keys, can
     * be found; any other name leaves the current layout selected.
     */
    public void nextLayout(String layoutName) {
        KeyboardLayout kbLayout = getKeyboardLayout();
        if (kbLayout != null) {
            int x = kbLayout.getX();
            int y = kbLayout.getY();
            int width = kbLayout.getWidth();
            int height = kbLayout.getHeight();
            
            switch (m_nKeyboardType) {
            case KEYBOARD_TYPE_ALPHABET:
                if (m_nKeyboardLanguageIndex >= 0 && m_nKeyboardLanguageIndex < m_KeyboardLanguageList.size()) {
                	KeyboardLanguage kbLang = m_KeyboardLanguageList.get(m_nKeyboardLanguageIndex);
                	kbLang.nextLayout(layoutName);
                }
                break;
            case KEYBOARD_TYPE_SYMBOL:
            	m_KeyboardSym.nextLayout(layoutName);
            	break;
            case KEYBOARD_TYPE_NUMBER:
            	m_KeyboardNum.nextLayout(layoutName);
            	break;
            case KEYBOARD_TYPE_NAVIGATOR:
            	m_KeyboardNav.nextLayout(layoutName);
            	break;
            }
            kbLayout = getKeyboardLayout();
            kbLayout.move(x, y);
            kbLayout.resize(width, height);
        }
    }

    /**
     * With lastKbLang null, creates a KeyboardLanguage for lang and appends it to the list;
     * otherwise the given object is reused in place. The configured layout for the orientation is
     * then loaded together with its linked layouts, falling back to the default layout when
     * nothing loads.
     */
    public void addLanguage(int lang, int nextLang, KeyboardLanguage lastKbLang) {
    	KeyboardLanguage kbLang;

    	if (lastKbLang != null) {
        	kbLang = lastKbLang;    		
    	} else {
        	kbLang = new KeyboardLanguage(lang);
            m_KeyboardLanguageList.add(kbLang);
    	}
    	// Drops the old layouts so they are rebuilt at the current size. The layout index is kept.
    	kbLang.clear();
    	
		String Layout;
    	if (!m_isLandscape) {
    		Layout = m_LayoutOptions[lang].m_PortraitLayout;
    	} else {
    		Layout = m_LayoutOptions[lang].m_LandscapeLayout;
    	}
        kbLang.loadLayout(Layout, m_nKeyboardWidth, m_nKeyboardHeight, lang);
        if (kbLang.countLayout() == 0) {
            kbLang.loadLayout(getDefaultLayout(KEYBOARD_TYPE_ALPHABET, lang, m_isLandscape), m_nKeyboardWidth, m_nKeyboardHeight, lang);
        }
    	
        // The first language added becomes current when no language was selected before.
        if (m_nKeyboardLanguageIndex < 0) {
            m_nKeyboardLanguageIndex = 0;
        }
    }
}
