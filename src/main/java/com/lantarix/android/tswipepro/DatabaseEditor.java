/*
 * Lets the user browse and edit a word dictionary for each language, held by DatabaseManager. A
 * spinner picks the language number, and a keyword search fills m_WordList. Two SimpleAdapters
 * share that one list: the first shows a word and its frequency, and the second, for version 2
 * databases, also shows a second word. Tapping a row opens a frequency editor, long-pressing opens
 * a menu that leads to deletion, and the add button opens a word-entry dialog. List handlers store
 * the chosen row in m_Word, m_WordV2 and m_nWordIndex before calling showDialog, and the dialog
 * listeners read those fields back, so the fields must be set first. A bottom MenuView triggers
 * DatabaseManager's copy, backup, restore, export and import calls, and the intent's action extra
 * can start an add or delete of one word.
 */
package com.lantarix.android.tswipepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Dialogs go through showDialog, so each id is built once by onCreateDialog and reused afterwards,
 * with onPrepareDialog refreshing some titles before each showing.
 */
public class DatabaseEditor extends Activity {
	static final String TAG = "com.lantarix.android.tswipepro.DatabaseEditor";
    /**
     * Also compared in popupMenuListener against the tapped item's index, where 0 is the first
     * entry of db_menu_items.
     */
    private static final int DIALOG_MENU_DELETE = 0;
    /**
     * Values 1 to 10 are the dialog ids passed to showDialog and switched on in onCreateDialog and
     * onPrepareDialog, so each must stay distinct.
     */
    private static final int DIALOG_COPY = 1;
    private static final int DIALOG_BACKUP = 2;
    private static final int DIALOG_RESTORE = 3;
    private static final int DIALOG_EXPORT = 4;
    private static final int DIALOG_IMPORT = 5;
    private static final int DIALOG_WORD = 6;
    private static final int DIALOG_WORD_V2 = 7;
    private static final int DIALOG_FREQ = 8;
    private static final int DIALOG_MENU = 9;
    private static final int DIALOG_DELETE = 10;

    private MenuView m_MenuView;
	private Spinner m_LanguageSpin;
	/**
	 * Display names in spinner order: position p stands for language number p+1, both in the
	 * selection listener and in the intent handling, so adding a name means updating both
	 * mappings.
	 */
	private ArrayList<String> m_LanguageList = new ArrayList<String>();

	/**
	 * Each row is a map with string values under the keys word, word_v2 and freq; both adapters
	 * hold this same list object, so it is changed in place and never replaced.
	 */
	private ArrayList<HashMap<String, String>> m_WordList = new ArrayList<HashMap<String, String>>();
    private DatabaseManager m_DatabaseManager;
    /**
     * Current language number, 1 to 5; starting at 1 matches English at spinner position 0.
     */
    private int m_nLang = 1; 
    private ListView m_WordListview;
    /**
     * Points at whichever of m_AdapterV1 or m_AdapterV2 is attached to the list view, and change
     * notifications go through it, so it must be kept in step with every setAdapter call.
     */
    private SimpleAdapter m_Adapter;
    private SimpleAdapter m_AdapterV1;
    private SimpleAdapter m_AdapterV2;
    private EditText m_KeywordEdit;
    /**
     * Edit fields of the most recently built word and frequency dialogs; freqDialogOk reads
     * m_DialogFreqEdit, while the add-word OK handlers read from their own dialog instead.
     */
    private EditText m_DialogWordEdit;
    private EditText m_DialogWordV2Edit;
    private EditText m_DialogFreqEdit;
    /**
     * Row chosen by the last tap or long-press, or the word passed in the intent; read by the
     * frequency, delete and add-word dialogs.
     */
    private String m_Word;
    private String m_WordV2;
    /**
     * Position of that row in m_WordList, used to update or remove it in place.
     */
    private int m_nWordIndex;
    private TextView m_WordCountTextView;
    
    /**
     * Resolves a string resource through the base context; the dialog listeners use it for their
     * completion messages.
     */
    public String getResourceString(int id) {
    	return getBaseContext().getResources().getString(id);
    }
    
    public void ShowShortToast(String text) {
    	Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();
    }
    
    public void ShowLongToast(String text) {
    	Toast.makeText(getBaseContext(), text, Toast.LENGTH_LONG).show();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    LayoutInflater factory = LayoutInflater.from(this);
	    // After copyDBs, the word count is reloaded because the database contents may have
	    // changed; an IOException shows its message instead of the success text, and the dialog
	    // closes either way.
	    final DialogInterface.OnClickListener copyDialogOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		        try { 
		        	m_DatabaseManager.copyDBs(getBaseContext());
		        	countWords();
		        	ShowLongToast(DatabaseEditor.this.getResourceString(R.string.db_copy_completed));
		        } catch (IOException e) { 
		        	ShowLongToast(e.getMessage());
		        }
				dialog.dismiss();
			}
	    };
		final DialogInterface.OnClickListener copyDialogCancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
	    };
		// Backup and export leave the word count alone, unlike copy, restore and import; any
		// exception, not only IOException, is reported as a toast.
		final DialogInterface.OnClickListener backupDialogOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		        try { 
		        	m_DatabaseManager.backupDBs();
		        	ShowLongToast(DatabaseEditor.this.getResourceString(R.string.db_backup_completed));
		        } catch (Exception e) { 
		        	ShowLongToast(e.getMessage());
		        }
				dialog.dismiss();
			}
	    };
		final DialogInterface.OnClickListener backupDialogCancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
	    };
		final DialogInterface.OnClickListener restoreDialogOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		        try { 
		        	m_DatabaseManager.restoreDBs();
		        	countWords();
		        	ShowLongToast(DatabaseEditor.this.getResourceString(R.string.db_restore_completed));
		        } catch (Exception e) { 
		        	ShowLongToast(e.getMessage());
		        }
				dialog.dismiss();
			}
	    };
		final DialogInterface.OnClickListener restoreDialogCancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
	    };
		final DialogInterface.OnClickListener exportDialogOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		        try { 
		        	m_DatabaseManager.exportDBs();
		        	ShowLongToast(DatabaseEditor.this.getResourceString(R.string.db_export_completed));
		        } catch (Exception e) { 
		        	ShowLongToast(e.getMessage());
		        }
				dialog.dismiss();
			}
	    };
		final DialogInterface.OnClickListener exportDialogCancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
	    };
		final DialogInterface.OnClickListener importDialogOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		        try { 
		        	m_DatabaseManager.importDBs();
		        	countWords();
		        	ShowLongToast(DatabaseEditor.this.getResourceString(R.string.db_import_completed));
		        } catch (Exception e) { 
		        	ShowLongToast(e.getMessage());
		        }
				dialog.dismiss();
			}
	    };
		final DialogInterface.OnClickListener importDialogCancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
	    };
		// Deletes from the database, then removes the row at m_nWordIndex, the position stored by
		// the long-press that led here, and refreshes both the list and the count.
		final DialogInterface.OnClickListener deleteDialogOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				m_DatabaseManager.deleteWord(m_nLang, m_Word, m_WordV2);
				m_WordList.remove(m_nWordIndex);
				m_Adapter.notifyDataSetChanged();
				countWords();
				dialog.dismiss();
			}
	    };
		final DialogInterface.OnClickListener deleteDialogCancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
	    };
		final DialogInterface.OnClickListener addWordDialogOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The fields are read from this dialog: another word dialog may have been inflated
				// since.
				Dialog d = (Dialog) dialog;
				String word_v1 = ((EditText) d.findViewById(R.id.word_edit)).getText().toString();
				String word_v2 = "";
				// Empty or non-numeric frequency text leaves freq at 0, so typing "abc" stores a
				// frequency of 0; word_v2 stays empty for this single-word dialog.
				int freq = 0;
				try {
					freq = Integer.parseInt(((EditText) d.findViewById(R.id.freq_edit)).getText().toString());
				} catch (Exception e){}
				HashMap<String, String> hash = new HashMap<String, String>();
				hash.put("word", word_v1);
				hash.put("freq", Integer.toString(freq));
				// The new row is appended to the shown list only when addUserWord reports success,
				// whether or not it matches the last search keyword; on failure the word is put
				// into the added_word_failed message.
				if (m_DatabaseManager.addUserWord(m_nLang, word_v1, word_v2, freq)) {
					m_WordList.add(hash);
					m_Adapter.notifyDataSetChanged();
					countWords();
				} else {
					String result = getBaseContext().getResources().getString(R.string.added_word_failed, word_v1);
					ShowLongToast(result);
				}
				dialog.dismiss();
			}
	    };
		final DialogInterface.OnClickListener addWordDialogCancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
	    };
		// Works like addWordDialogOk but also reads the second word field, passing it to the
		// database and storing it under word_v2 so that the version 2 row layout can show it.
		final DialogInterface.OnClickListener addWordV2DialogOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Dialog d = (Dialog) dialog;
				String word_v1 = ((EditText) d.findViewById(R.id.word_edit)).getText().toString();
				String word_v2 = ((EditText) d.findViewById(R.id.word_v2_edit)).getText().toString();
				int freq = 0;
				try {
					freq = Integer.parseInt(((EditText) d.findViewById(R.id.freq_edit)).getText().toString());
				} catch (Exception e){}
				HashMap<String, String> hash = new HashMap<String, String>();
				hash.put("word", word_v1);
				hash.put("word_v2", word_v2);
				hash.put("freq", Integer.toString(freq));
				if (m_DatabaseManager.addUserWord(m_nLang, word_v1, word_v2, freq)) {
					m_WordList.add(hash);
					m_Adapter.notifyDataSetChanged();
					countWords();
				} else {
					String result = getBaseContext().getResources().getString(R.string.added_word_failed, word_v1);
					ShowLongToast(result);
				}
				dialog.dismiss();
			}
	    };
		final DialogInterface.OnClickListener addWordV2DialogCancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
	    };
		final DialogInterface.OnClickListener freqDialogOk = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Reads m_DialogFreqEdit, which onItemClick filled after showDialog, and
				// unparsable text gives 0. The row's freq entry is updated in place only when
				// setWordFreq succeeds; otherwise the list stays as it was and no message is
				// shown.
				int freq = 0;
				try {
					freq = Integer.parseInt(m_DialogFreqEdit.getText().toString());
				} catch (Exception e){}
				if (m_DatabaseManager.setWordFreq(m_nLang, m_Word, freq, false)) {
					HashMap<String, String> hash = m_WordList.get(m_nWordIndex);
					hash.put("freq", Integer.toString(freq));
					m_Adapter.notifyDataSetChanged();
				}
				dialog.dismiss();
			}
	    };
		final DialogInterface.OnClickListener freqDialogCancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
	    };
	    // which is the index of the tapped menu item: index 0 opens the delete confirmation, and
	    // any other index just closes the menu.
	    final DialogInterface.OnClickListener popupMenuListener = new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which) {
	                case DIALOG_MENU_DELETE:
	            		showDialog(DIALOG_DELETE);
	                	break;
	                default: /* nothing */ break;
	            }
	            dialog.dismiss();
	        }
	    };
		// Each dialog is created once per id and then cached by the Activity, so values set here,
		// such as the prefilled word text, come from the state at first creation.
		switch (id) {
	    	case DIALOG_COPY:
	    		dialog = new AlertDialog.Builder(this)
	    			.setIcon(R.drawable.db)
			        .setTitle(R.string.db_copy_question)
			        .setPositiveButton(R.string.db_yes, copyDialogOk)
			        .setNegativeButton(R.string.db_no, copyDialogCancel)
			        .create();
	    		break;
	    	case DIALOG_BACKUP:
	    		dialog = new AlertDialog.Builder(this)
	    			.setIcon(R.drawable.db)
			        .setTitle(R.string.db_backup_question)
			        .setPositiveButton(R.string.db_yes, backupDialogOk)
			        .setNegativeButton(R.string.db_no, backupDialogCancel)
			        .create();
	    		break;
	    	case DIALOG_RESTORE:
	    		dialog = new AlertDialog.Builder(this)
	    			.setIcon(R.drawable.db)
			        .setTitle(R.string.db_restore_question)
			        .setPositiveButton(R.string.db_yes, restoreDialogOk)
			        .setNegativeButton(R.string.db_no, restoreDialogCancel)
			        .create();
	    		break;
	    	case DIALOG_EXPORT:
	    		dialog = new AlertDialog.Builder(this)
	    			.setIcon(R.drawable.db)
			        .setTitle(R.string.db_export_question)
			        .setPositiveButton(R.string.db_yes, exportDialogOk)
			        .setNegativeButton(R.string.db_no, exportDialogCancel)
			        .create();
	    		break;
	    	case DIALOG_IMPORT:
	    		dialog = new AlertDialog.Builder(this)
	    			.setIcon(R.drawable.db)
			        .setTitle(R.string.db_import_question)
			        .setPositiveButton(R.string.db_yes, importDialogOk)
			        .setNegativeButton(R.string.db_no, importDialogCancel)
			        .create();
	    		break;
	    	case DIALOG_DELETE:
	    		String word;
	    		// Version 2 databases show both words, so "cat" and "neko" become "cat, neko" in
	    		// the question; onPrepareDialog recomputes this title on later showings.
	    		if (m_DatabaseManager.getDBVersion(m_nLang) == 2) {
	    			word = m_Word+", "+m_WordV2;
	    		} else {
	    			word = m_Word;
	    		}
	    		dialog = new AlertDialog.Builder(this)
	    			.setIcon(R.drawable.db)
			        .setTitle(getBaseContext().getResources().getString(R.string.db_delete_question, word))
			        .setPositiveButton(R.string.db_yes, deleteDialogOk)
			        .setNegativeButton(R.string.db_no, deleteDialogCancel)
			        .create();
	    		break;
	    	case DIALOG_WORD:
	    		// The word field is prefilled with m_Word, which the add_word intent action sets
	    		// before showing this dialog.
	    		View addWordDialogView = factory.inflate(R.layout.db_input_dialog, null);
	    		m_DialogWordEdit = (EditText) addWordDialogView.findViewById(R.id.word_edit);
	    		m_DialogWordEdit.setText(m_Word);
	    		dialog = new AlertDialog.Builder(this)
	    			.setIcon(R.drawable.db)
			        .setTitle(R.string.db_add_word)
			        .setView(addWordDialogView)
			        .setPositiveButton(R.string.db_ok, addWordDialogOk)
			        .setNegativeButton(R.string.db_cancel, addWordDialogCancel)
			        .create();
	    		break;
	    	case DIALOG_WORD_V2:
	    		View addWordDialogV2View = factory.inflate(R.layout.db_input_dialog_v2, null);
	    		// The same fields as DIALOG_WORD's, used here only to fill in the word.
	    		// m_DialogFreqEdit is DIALOG_FREQ's alone.
	    		m_DialogWordEdit = (EditText) addWordDialogV2View.findViewById(R.id.word_edit);
	    		m_DialogWordV2Edit = (EditText) addWordDialogV2View.findViewById(R.id.word_v2_edit);
	    		m_DialogWordEdit.setText(m_Word);
	    		m_DialogWordV2Edit.setText(m_WordV2);
	    		dialog = new AlertDialog.Builder(this)
	    			.setIcon(R.drawable.db)
			        .setTitle(R.string.db_add_word)
			        .setView(addWordDialogV2View)
			        .setPositiveButton(R.string.db_ok, addWordV2DialogOk)
			        .setNegativeButton(R.string.db_cancel, addWordV2DialogCancel)
			        .create();
	    		break;
	    	case DIALOG_FREQ:
	    		// m_DialogFreqEdit is assigned here so that onItemClick can fill it right after
	    		// showDialog returns; onPrepareDialog replaces the title.
	    		View freqDialogView = factory.inflate(R.layout.db_input_edit_dialog, null);
	    		m_DialogFreqEdit = (EditText) freqDialogView.findViewById(R.id.freq_edit);
	    		dialog = new AlertDialog.Builder(this)
	    			.setIcon(R.drawable.db)
			        .setTitle(m_Word)
			        .setView(freqDialogView)
			        .setPositiveButton(R.string.db_ok, freqDialogOk)
			        .setNegativeButton(R.string.db_cancel, freqDialogCancel)
			        .create();
	    		break;
	    	case DIALOG_MENU:
	        	// A plain list menu built from db_menu_items; popupMenuListener handles the
	        	// choice.
	        	AlertDialog alertDialog = new AlertDialog.Builder(this)
	        		.setTitle(R.string.db_menu_title)
	        		.setItems(R.array.db_menu_items, popupMenuListener)
	        		.create();
	        	dialog = alertDialog;
	        	break;
	        default: /* nothing */ break;
		}
	    return dialog;
	}
	
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
		// Recomputed on every showing because the cached dialogs keep their first title; only
		// DIALOG_FREQ and DIALOG_DELETE are refreshed, and the others stay as first built.
		String word;
		if (m_DatabaseManager.getDBVersion(m_nLang) == 2) {
			word = m_Word+", "+m_WordV2;
		} else {
			word = m_Word;
		}
		switch (id) {
    		case DIALOG_FREQ:
    			dialog.setTitle(word);
    			break;
	    	case DIALOG_DELETE:
	    		dialog.setTitle(getBaseContext().getResources().getString(R.string.db_delete_question, word));
	    		break;
		}
	}

	private void countWords() {
		// Asks the database for the current language's total each time, for example "Words: 42",
		// rather than using m_WordList's size, which holds only the shown rows.
		m_WordCountTextView.setText("Words: "+Integer.toString(m_DatabaseManager.countWords(m_nLang)));
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.db_editor);

    	// initSQLite runs before any spinner selection, and each selection then calls initDB for
    	// the chosen language.
    	m_DatabaseManager = new DatabaseManager(this.getApplicationContext());
    	m_DatabaseManager.initSQLite();

        m_LanguageList.clear();
        m_LanguageList.add("English");
        m_LanguageList.add("Thai");
        m_LanguageList.add("Japanese");
        m_LanguageList.add("Spanish");
        m_LanguageList.add("Polish");
        ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, R.layout.lang_spin, m_LanguageList);
        m_LanguageSpin = (Spinner) findViewById(R.id.lang_spin);
        m_LanguageSpin.setAdapter(adapter);
        // The listener uses m_WordListview and the adapters assigned further down in onCreate; it
        // relies on the spinner reporting its selection only after onCreate has finished.
        m_LanguageSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				String lang = m_LanguageList.get(pos);
				int oldLang = m_nLang;
				// Names map to the numbers 1 to 5 in the same order as m_LanguageList; an unknown
				// name keeps the previous number.
				if (lang.compareTo("English") == 0) {
					m_nLang = 1;
				} else if (lang.compareTo("Thai") == 0) {
					m_nLang = 2;
				} else if (lang.compareTo("Japanese") == 0) {
					m_nLang = 3;
				} else if (lang.compareTo("Spanish") == 0) {
					m_nLang = 4;
				} else if (lang.compareTo("Polish") == 0) {
					m_nLang = 5;
				}
				// The adapter is chosen after initDB, from the version of the newly selected
				// language's database, and is reattached to the list view.
				m_DatabaseManager.initDB(m_nLang);
				if (m_DatabaseManager.getDBVersion(m_nLang) == 2) {
					m_Adapter = m_AdapterV2;
				} else {
					m_Adapter = m_AdapterV1;
				}
				m_WordListview.setAdapter(m_Adapter);
				// Rows are cleared only when the number actually changes, which keeps the rows
				// loaded by the delete_word intent path, because that path sets m_nLang before the
				// spinner reports the same language.
				if (oldLang != m_nLang) {
					// clear the listed words
					m_WordList.clear();
					m_Adapter.notifyDataSetChanged();
				}
				countWords();
			}
			public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        m_WordListview = (ListView) findViewById(R.id.word_list);
        
		m_WordCountTextView = (TextView) findViewById(R.id.word_count);
		// Shows the count for the default language 1 before any spinner callback.
		countWords();
        
        // Both adapters wrap the same m_WordList, so switching between them needs no reload, only
        // setAdapter and a notification.
        m_AdapterV1 = new SimpleAdapter(
                this, m_WordList,
                R.layout.db_row_view,
                new String[] {"word", "freq"}, 
                new int[] {R.id.word, R.id.freq});
        m_AdapterV2 = new SimpleAdapter(
                this, m_WordList,
                R.layout.db_row_view_v2,
                new String[] {"word", "word_v2", "freq"}, 
                new int[] {R.id.word, R.id.word_v2, R.id.freq});
        m_Adapter = m_AdapterV1;
        m_WordListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                @SuppressWarnings("unchecked")
				HashMap<String, String> hash = (HashMap<String, String>) parent.getItemAtPosition(position);
            	// The tapped row is stored before showDialog because the dialog's title and its OK
            	// handler read these fields.
            	m_nWordIndex = position;
            	m_Word = hash.get("word");
            	m_WordV2 = hash.get("word_v2");
            	showDialog(DIALOG_FREQ);
            	// Set after showDialog because the first call creates the dialog and assigns
            	// m_DialogFreqEdit; it also replaces any text left from the previous row.
            	m_DialogFreqEdit.setText(hash.get("freq"));
            }
        });
        m_WordListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Records the row in the same way as onItemClick; returning true consumes the long
                // press, so no ordinary click follows.
                HashMap<String, String> hash = (HashMap<String, String>) parent.getItemAtPosition(position);
            	m_nWordIndex = position;
            	m_Word = hash.get("word");
            	m_WordV2 = hash.get("word_v2");
            	showDialog(DIALOG_MENU);
				return true;
			}
        });
        m_WordListview.setAdapter(m_Adapter);
        
        m_KeywordEdit = (EditText) findViewById(R.id.keyword_edit);
        ImageButton ibtn = (ImageButton) findViewById(R.id.search_button);
        ibtn.setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View v) {
        				String keyword = m_KeywordEdit.getText().toString();
        				// An empty keyword does nothing, leaving the current rows as they are.
        				if (keyword.length() > 0) {
        					List<String> wordList = new ArrayList<String>();
        					List<String> wordV2List = new ArrayList<String>();
        					List<String> freqList = new ArrayList<String>();
        					m_WordList.clear();
        					// listWords fills the three parallel lists and returns the row count,
        					// and each index below count is read from all three. The last argument
        					// is false here and true in the delete_word path.
        					int count = m_DatabaseManager.listWords(m_nLang, wordList, wordV2List, freqList, keyword, false);
        					if (count > 0) {
        						for (int i=0; i<count; i++) {
        	    		    		HashMap<String, String> hash = new HashMap<String, String>();
        	    		    		hash.put("word", wordList.get(i));
        	    		    		hash.put("word_v2", wordV2List.get(i));
        	    		    		hash.put("freq", freqList.get(i));
        	    		    		m_WordList.add(hash);
        						}
        					}
        					m_Adapter.notifyDataSetChanged();
        				}
        			}
        		}
        );
        
        ImageButton ibtn1 = (ImageButton) findViewById(R.id.add_button);
        ibtn1.setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View v) {
        				// Version 2 databases get the two-word dialog, and all others get the
        				// single-word one.
        				if (m_DatabaseManager.getDBVersion(m_nLang) == 2) {
        					showDialog(DIALOG_WORD_V2);
        				} else {
        					showDialog(DIALOG_WORD);
        				}
        			}
        		}
        );
        
        Intent intent = getIntent();
        // A caller can start this activity with the action add_word or delete_word plus lang and
        // word extras; without an action, it opens normally.
        String action = intent.getStringExtra("action");
        if (action != null) {
	        if (action.compareTo("add_word") == 0) {
	        	m_nLang = intent.getIntExtra("lang", 0);
	        	// Language numbers start at 1 and spinner positions at 0, so lang 3 selects
	        	// position 2, Japanese; setting m_nLang first means the later spinner callback
	        	// sees no change.
	        	m_LanguageSpin.setSelection(m_nLang-1);
	        	m_Word = intent.getStringExtra("word");
	        	m_WordV2 = "";
	        	// Opens the two-word dialog whatever the database version, with the word prefilled
	        	// and the second word empty.
	        	showDialog(DIALOG_WORD_V2);
	        } else if (action.compareTo("delete_word") == 0) {
	        	m_nLang = intent.getIntExtra("lang", 0);
	        	m_LanguageSpin.setSelection(m_nLang-1);
	        	m_Word = intent.getStringExtra("word");
	        	m_WordV2 = "";
    			List<String> wordList = new ArrayList<String>();
    			List<String> wordV2List = new ArrayList<String>();
    			List<String> freqList = new ArrayList<String>();
	        	// The adapter is chosen here as well because the rows are loaded now, before the
	        	// spinner callback, using the given word as the search key.
	        	if (m_DatabaseManager.getDBVersion(m_nLang) == 2) {
	        		m_Adapter = m_AdapterV2;
				} else {
					m_Adapter = m_AdapterV1;
				}
				m_KeywordEdit.setText(m_Word);
    			m_WordList.clear();
    			int count = m_DatabaseManager.listWords(m_nLang, wordList, wordV2List, freqList, m_Word, true);
    			if (count > 0) {
    				for (int i=0; i<count; i++) {
    		    		HashMap<String, String> hash = new HashMap<String, String>();
    		    		hash.put("word", wordList.get(i));
    		    		hash.put("word_v2", wordV2List.get(i));
    		    		hash.put("freq", freqList.get(i));
    		    		m_WordList.add(hash);
    				}
    			}
				m_WordListview.setAdapter(m_Adapter);
				m_Adapter.notifyDataSetChanged();
	        }
        }
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
        Resources r = getBaseContext().getResources();
		m_MenuView = (MenuView) findViewById(R.id.tab);
		// Dividing densityDpi by 25.4 gives pixels per millimetre: 320 dpi gives 12.6, which is
		// truncated to 12.
		m_MenuView.initView((int) (metrics.densityDpi / 25.4f));
		// The order of these items fixes the indexes 0 to 4 used by the click switch below, so
		// reordering the items means reordering the cases.
		m_MenuView.addItem("Original",	r.getDrawable(R.drawable.button_copy_db));
		m_MenuView.addItem("Backup",	r.getDrawable(R.drawable.button_backup_db));
		m_MenuView.addItem("Restore",	r.getDrawable(R.drawable.button_restore_db));
		m_MenuView.addItem("Export",	r.getDrawable(R.drawable.button_export_db));
		m_MenuView.addItem("Import",	r.getDrawable(R.drawable.button_import_db));
		m_MenuView.setOnClickListener(new MenuView.OnClickListener() {
			public void onClick(MenuView view, int itemIndex) {
				// Each item only opens its confirmation dialog, and the work runs in that dialog's
				// OK listener; indexes outside 0 to 4 are ignored.
				switch (itemIndex) {
				case 0: showDialog(DIALOG_COPY); break;
				case 1: showDialog(DIALOG_BACKUP); break;
				case 2: showDialog(DIALOG_RESTORE); break;
				case 3: showDialog(DIALOG_EXPORT); break;
				case 4: showDialog(DIALOG_IMPORT); break;
				}
			}
		});
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
     
}
