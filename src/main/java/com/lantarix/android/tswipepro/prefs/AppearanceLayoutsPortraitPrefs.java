/*
 * Builds the portrait layout settings screen. After inflating an XML resource, it adds nine
 * entries in code, each tied to a key such as "portrait_en_layout". Clicking an entry turns its
 * key into a request code, derives a language number from that code, and starts the layout-list
 * activity with the stored value and that number. The chosen "URI" string returns through
 * onActivityResult, where setLayoutResult maps the request code back to its key and entry, commits
 * the value and shows it as the summary. The key, request-code and entry mappings are kept in
 * three separate places and must change together.
 */
package com.lantarix.android.tswipepro.prefs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.lantarix.android.tswipepro.R;

public class AppearanceLayoutsPortraitPrefs extends PreferenceActivity {

	/**
	 * Entries created in onCreate and kept so that a returned result can update the right summary;
	 * setLayoutResult reads them, so they hold entries only after onCreate.
	 */
	PreferenceScreen ENLayoutList;
	PreferenceScreen THLayoutList;
	PreferenceScreen JALayoutList;
	PreferenceScreen ESLayoutList;
	PreferenceScreen PLLayoutList;
	PreferenceScreen ZHLayoutList;
	PreferenceScreen SymLayoutList;
	PreferenceScreen NumLayoutList;
	PreferenceScreen NavLayoutList;
	
	/**
	 * Request codes 1 to 9, one per entry, shared by getKeyRequestCode, getRequestCodeLang and
	 * setLayoutResult; 0 is what an unmatched key yields.
	 */
	private static final int EN_LAYOUT_LIST = 1;
	private static final int TH_LAYOUT_LIST = 2;
	private static final int JA_LAYOUT_LIST = 3;
	private static final int ES_LAYOUT_LIST = 4;	
	private static final int PL_LAYOUT_LIST = 5;
	private static final int ZH_LAYOUT_LIST = 6;
	private static final int SYM_LAYOUT_LIST = 7;
	private static final int NUM_LAYOUT_LIST = 8;
	private static final int NAV_LAYOUT_LIST = 9;
	
	/**
	 * Looks up a string resource through the base context; it supplies entry titles and fallback
	 * summaries.
	 */
	public String getResourceString(int id) {
		return getBaseContext().getResources().getString(id);		
	}
	
    /**
     * Commits one string to the default shared preferences synchronously and returns whether the
     * write succeeded; setLayoutResult does not check that result.
     */
    private boolean putStringPref(String key, String value) {
    	SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor ed=sp.edit();
    	ed.putString(key, value);
    	return(ed.commit());    	
    }
    
    /**
     * Maps an entry key to its request code by exact string comparison; for example,
     * "portrait_zh_layout" gives 6 (ZH_LAYOUT_LIST). An unrecognised key returns 0, and
     * setLayoutResult ignores that code.
     */
    private int getKeyRequestCode(String key) {
    	int requestCode = 0;
    	if (key.compareTo("portrait_en_layout") == 0) {
    		requestCode = EN_LAYOUT_LIST;
    	} else if (key.compareTo("portrait_th_layout") == 0) {
    		requestCode = TH_LAYOUT_LIST;
    	} else if (key.compareTo("portrait_ja_layout") == 0) {
    		requestCode = JA_LAYOUT_LIST;
    	} else if (key.compareTo("portrait_es_layout") == 0) {
    		requestCode = ES_LAYOUT_LIST;
    	} else if (key.compareTo("portrait_pl_layout") == 0) {
    		requestCode = PL_LAYOUT_LIST;
    	} else if (key.compareTo("portrait_zh_layout") == 0) {
    		requestCode = ZH_LAYOUT_LIST;
    	} else if (key.compareTo("portrait_sym_layout") == 0) {
    		requestCode = SYM_LAYOUT_LIST;
    	} else if (key.compareTo("portrait_num_layout") == 0) {
    		requestCode = NUM_LAYOUT_LIST;
    	} else if (key.compareTo("portrait_nav_layout") == 0) {
    		requestCode = NAV_LAYOUT_LIST;
    	}
    	return requestCode;
    }
    
    // Language passed to the layout list; 0 for layouts without a language
    private int getRequestCodeLang(int requestCode) {
    	int lang;
    	switch (requestCode) {
    		case EN_LAYOUT_LIST:
    			lang = 1;
    			break;
    		case TH_LAYOUT_LIST:
    			lang = 2;
    			break;
    		case JA_LAYOUT_LIST:
    			lang = 3;
    			break;
    		case ES_LAYOUT_LIST:
    			lang = 4;
    			break;
    		case PL_LAYOUT_LIST:
    			lang = 5;
    			break;
    		case ZH_LAYOUT_LIST:
    			lang = 6;
    			break;
    		// SYM, NUM and NAV codes (7 to 9) and 0 land here, so the layout list receives 0 for
    		// them. Codes 1 to 6 pass through as the same number; for example, JA_LAYOUT_LIST (3)
    		// gives 3.
    		default:
           		lang = 0;
    	}
    	return lang;
    }
    
    /**
     * The inverse of getKeyRequestCode: it chooses the key and the entry for a returned request
     * code, saves the layout name under that key and shows it as the summary; for example, code 8
     * writes "portrait_num_layout" and updates NumLayoutList.
     */
    private void setLayoutResult(int requestCode, String layoutName) {
    	String key = null;
    	PreferenceScreen screen = null;
		switch (requestCode) {
			case EN_LAYOUT_LIST:
				key = "portrait_en_layout";
				screen = ENLayoutList;
				break;
			case TH_LAYOUT_LIST:
				key = "portrait_th_layout";
				screen = THLayoutList;
				break;
			case JA_LAYOUT_LIST:
				key = "portrait_ja_layout";
				screen = JALayoutList;
				break;
			case ES_LAYOUT_LIST:
				key = "portrait_es_layout";
				screen = ESLayoutList;
				break;
			case PL_LAYOUT_LIST:
				key = "portrait_pl_layout";
				screen = PLLayoutList;
				break;
			case ZH_LAYOUT_LIST:
				key = "portrait_zh_layout";
				screen = ZHLayoutList;
				break;
			case SYM_LAYOUT_LIST:
				key = "portrait_sym_layout";
				screen = SymLayoutList;
				break;
			case NUM_LAYOUT_LIST:
				key = "portrait_num_layout";
				screen = NumLayoutList;
				break;
			case NAV_LAYOUT_LIST:
				key = "portrait_nav_layout";
				screen = NavLayoutList;
				break;
		}
		// Both are checked, so an unknown request code, or an entry not yet created, results in no
		// write and no summary change.
		if ((screen != null) && (key != null)) {
			putStringPref(key, layoutName);
			screen.setSummary(layoutName);
		}
    }

	/**
	 * Creates one entry in code, sets its key, title and a stored-or-default summary, and adds it
	 * to group. The caller keeps the returned entry in a field so results can update it.
	 */
	private PreferenceScreen createLayoutList(PreferenceScreen group, int titleID, int summaryID, String key) {
		PreferenceScreen layoutList = getPreferenceManager().createPreferenceScreen(this);			
		layoutList.setKey(key);
		layoutList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The key comes from the clicked entry itself, so one listener body fits all nine
				// entries. A key unknown to getKeyRequestCode gives request code 0, and its result
				// is later ignored.
				String key = preference.getKey();
				int requestCode = getKeyRequestCode(key);
				int lang = getRequestCodeLang(requestCode);
				SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				Intent intent=new Intent();
				intent.setClassName("com.lantarix.android.tswipepro",
		    				        "com.lantarix.android.tswipepro.LayoutList");
				// Sends the stored layout under "URI", or an empty string when none is stored,
				// plus the language number under "Lang".
				intent.putExtra("URI", sp.getString(key, ""));
				intent.putExtra("Lang", lang);
				// The request code returns unchanged in onActivityResult, which links the result
				// to its key and entry.
				startActivityForResult(intent, requestCode);
				return true;
			}
		});
		layoutList.setTitle(getResourceString(titleID));
		// An empty stored value means no layout has been chosen, so the resource summary is used.
		String summary = PreferenceManager.getDefaultSharedPreferences(this).getString(key, "");
        if (summary.length() == 0)
        	summary = getResourceString(summaryID);
		layoutList.setSummary(summary);
		group.addPreference(layoutList);
		// A negative order sorts these code-built entries ahead of any entries with non-negative
		// orders.
		layoutList.setOrder(-1);
		
		return layoutList;
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.prefs_appearance_layouts_portrait);
        
		// The root screen holds the inflated XML entries only after addPreferencesFromResource, so
		// the nine entries are added to it after that call.
		PreferenceScreen appearanceLayoutPortraitGroup = super.getPreferenceScreen();

        // En
        ENLayoutList = createLayoutList(appearanceLayoutPortraitGroup, R.string.portrait_en_layout_title, R.string.en_layout_summary, "portrait_en_layout"); 
        
        // Th
        THLayoutList = createLayoutList(appearanceLayoutPortraitGroup, R.string.portrait_th_layout_title, R.string.th_layout_summary, "portrait_th_layout");
        
        // Ja
        JALayoutList = createLayoutList(appearanceLayoutPortraitGroup, R.string.portrait_ja_layout_title, R.string.ja_layout_summary, "portrait_ja_layout");
        
        // Es
        ESLayoutList = createLayoutList(appearanceLayoutPortraitGroup, R.string.portrait_es_layout_title, R.string.es_layout_summary, "portrait_es_layout");
        
        // Pl
        PLLayoutList = createLayoutList(appearanceLayoutPortraitGroup, R.string.portrait_pl_layout_title, R.string.pl_layout_summary, "portrait_pl_layout");
        
        // Zh
        ZHLayoutList = createLayoutList(appearanceLayoutPortraitGroup, R.string.portrait_zh_layout_title, R.string.zh_layout_summary, "portrait_zh_layout");
        
        // Sym
        SymLayoutList = createLayoutList(appearanceLayoutPortraitGroup, R.string.portrait_sym_layout_title, R.string.sym_layout_summary, "portrait_sym_layout");
        
        // Num
        NumLayoutList = createLayoutList(appearanceLayoutPortraitGroup, R.string.portrait_num_layout_title, R.string.num_layout_summary, "portrait_num_layout");
        
        // Nav
        NavLayoutList = createLayoutList(appearanceLayoutPortraitGroup, R.string.portrait_nav_layout_title, R.string.nav_layout_summary, "portrait_nav_layout");
	}
	
    /**
     * The request code is left to setLayoutResult to filter. Any result other than RESULT_OK keeps
     * the stored value and the summary as they were.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {   	
    	if (resultCode == RESULT_OK) {    		
			Bundle extras=data.getExtras();
			String layoutName = extras.getString("URI");
			setLayoutResult(requestCode, layoutName);
   		}
    }
    
	public void ShowShortToast(String text){
		Toast.makeText(this.getBaseContext(), text, Toast.LENGTH_SHORT).show();
	}
	public void ShowLongToast(String text){
		Toast.makeText(this.getBaseContext(), text, Toast.LENGTH_LONG).show();
	}
}
