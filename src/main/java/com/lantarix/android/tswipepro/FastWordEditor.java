/*
 * Lets the user browse, add, edit and delete fast words for each language, where each entry pairs
 * a word with a string of next words kept in a database through DatabaseManager. The language
 * spinner sets a numeric code. A keyword search fills the shared row list from the database, and
 * the list adapter shows those rows. Taps, long taps and the add button record the target row in
 * fields and then open managed dialogs. The dialog handlers read those fields to change the
 * database and the row list together, then refresh the adapter.
 */
package com.lantarix.android.tswipepro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FastWordEditor extends Activity {
    /**
     * Rows shown by the list; each map holds the keys "word" and "next_words", which match the
     * adapter's from-keys. The list is static, so it is shared across instances of the activity.
     */
    static final ArrayList<HashMap<String, String>> mWordList = new ArrayList<HashMap<String, String>>();
    static final ArrayList<String> mLanguageList = new ArrayList<String>();
    /**
     * Language code sent with every database call; 1 matches the first spinner entry, and the
     * spinner listener maps the entries to 1 through 6.
     */
    int mLang = 1;
    Spinner mLanguageSpin;
    EditText mKeywordEdit;
    ListView mWordListview;
    private SimpleAdapter mAdapter;
    String mDeleteQuestion;

    /**
     * Index 0 also serves as the position of the delete item in the long-press menu; the other
     * values are ids passed to showDialog.
     */
    private static final int DIALOG_MENU_DELETE = 0;
    private static final int DIALOG_WORD = 1;
    private static final int DIALOG_MENU = 2;
    private static final int DIALOG_DELETE = 3;
    /**
     * True when the word dialog edits the row at mFastWordIndex, false when it adds a new row; it
     * is set before each showDialog(DIALOG_WORD).
     */
    boolean mEditing;
    /**
     * Row position set by both tap and long press; mFastWord is the word at that row and is set
     * only on long press, for the delete path.
     */
    int mFastWordIndex;
    String mFastWord;

    /**
     * Assigned when the word dialog is first created; callers fill them right after showDialog,
     * which builds the dialog on its first call.
     */
    EditText mDialogWordEdit;
    EditText mDialogNextWordsEdit;

    private DatabaseManager m_DatabaseManager; 
    
    /**
     * Builds each managed dialog once and later showDialog calls reuse it, so content that changes
     * per use is set by the caller or refreshed in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case DIALOG_WORD:
        	{
	            LayoutInflater factory = LayoutInflater.from(this);
	            final View textEntryView = factory.inflate(R.layout.fast_word_input_dialog, null);
	            mDialogWordEdit = (EditText)textEntryView.findViewById(R.id.word_edit);
	            mDialogNextWordsEdit = (EditText)textEntryView.findViewById(R.id.next_words_edit);
        		
	            dialog = new AlertDialog.Builder(FastWordEditor.this)
                .setIcon(R.drawable.fast_word)
                .setTitle(R.string.fast_word_title)
                .setView(textEntryView)
                .setPositiveButton(R.string.fast_word_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String word = mDialogWordEdit.getText().toString();
                        String nextwords = mDialogNextWordsEdit.getText().toString();
                        HashMap<String, String> hash = new HashMap<String, String>();
                        hash.put("word", word);
                        hash.put("next_words", nextwords);

                        // When an edit renames the word, the entry stored under the old word is
                        // deleted first, because the store call below only receives the new word.
                        if (mEditing && !word.equals(mWordList.get(mFastWordIndex).get("word"))) {
                        	m_DatabaseManager.deleteFastWord(mLang, mWordList.get(mFastWordIndex).get("word"));
                        }
                        m_DatabaseManager.updateFastWord(mLang, word, nextwords);
                        // Edits replace the row in place so its list position stays the same; new
                        // entries go to the end.
                        if (mEditing) {
                        	mWordList.set(mFastWordIndex, hash);
                        } else {
                        	mWordList.add(hash);
                        }
                        mAdapter.notifyDataSetChanged();

                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.fast_word_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
        	}
        	break;
        case DIALOG_MENU:
            dialog = new AlertDialog.Builder(FastWordEditor.this)
                .setTitle(R.string.fast_word_menu_title)
                .setItems(R.array.fast_word_menu_items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	// The menu's first item (index 0) is delete; any other item only closes
                    	// the menu.
                    	if (which == DIALOG_MENU_DELETE) {
                    		showDialog(DIALOG_DELETE);
                    	}
                    	dialog.dismiss();
                    }
                })
                .create();
        	break;
        case DIALOG_DELETE:
            dialog = new AlertDialog.Builder(FastWordEditor.this)
                .setIcon(R.drawable.fast_word)
                .setTitle(getBaseContext().getResources().getString(R.string.fast_word_delete_question, mFastWord))
                .setPositiveButton(R.string.fast_word_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// Deletes by mFastWord and removes by mFastWordIndex; both were set
                    	// together by the long press that opened the menu.
                    	m_DatabaseManager.deleteFastWord(mLang, mFastWord);
                        mWordList.remove(mFastWordIndex);
                        mAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.fast_word_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
        	break;
        }
        return dialog;
    }
    
    /**
     * A reused delete dialog keeps the title from its first creation, so the title is rebuilt here
     * with the current mFastWord each time it is shown.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
    	switch(id) {
    	case DIALOG_DELETE:
    		dialog.setTitle(getBaseContext().getResources().getString(R.string.fast_word_delete_question, mFastWord));
    		break;
    	}
    }
    
	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.fast_word_editor);
        
        m_DatabaseManager = new DatabaseManager( this.getApplicationContext() );
        m_DatabaseManager.initSQLite();        
        
        // Cleared first because the list is static and would otherwise gain a second copy of each
        // name when the activity is created again.
        mLanguageList.clear();
        mLanguageList.add("English");
        mLanguageList.add("Thai");
        mLanguageList.add("Japanese");
        mLanguageList.add("Spanish");
        mLanguageList.add("Polish");
        mLanguageList.add("Chinese");
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.lang_spin, mLanguageList);
		
		mLanguageSpin = (Spinner) findViewById(R.id.lang_spin);
		mLanguageSpin.setAdapter(adapter);
		mLanguageSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				String lang = mLanguageList.get(pos);
				
				int oldLang = mLang;
				// Maps the spinner name to its code; for example, "Polish" at position 4 gives 5.
				// A name not matched here leaves mLang unchanged.
				if (lang.compareTo("English") == 0) {
					mLang = 1;
				} else if (lang.compareTo("Thai") == 0) {
					mLang = 2;
				} else if (lang.compareTo("Japanese") == 0) {
					mLang = 3;
				} else if (lang.compareTo("Spanish") == 0) {
					mLang = 4;
				} else if (lang.compareTo("Polish") == 0) {
					mLang = 5;
				} else if (lang.compareTo("Chinese") == 0) {
					mLang = 6;
				}
				
				// Rows belong to one language, so a change empties the list, and the user must
				// search again to see the new language's words.
				if (oldLang != mLang) {
                    mWordList.clear();
	                mAdapter.notifyDataSetChanged();
                }
			}

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
		});
		
		mWordListview = (ListView)findViewById(R.id.word_list);

        // Binds each map's "word" and "next_words" values to the row's two views; the adapter
        // reads mWordList directly, so every change needs notifyDataSetChanged.
        mAdapter = new SimpleAdapter(this, mWordList, R.layout.fast_word_row_view, new String[] { "word", "next_words" }, new int[] { R.id.word, R.id.next_words } );
        
        mWordListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				HashMap<String, String> hash = (HashMap<String, String>)parent.getItemAtPosition(position);
				mEditing = true;
				mFastWordIndex = position;
            	// The edit fields are filled after showDialog because the first call is what
            	// creates them in onCreateDialog.
            	showDialog(DIALOG_WORD);
                mDialogWordEdit.setText(hash.get("word"));
				mDialogNextWordsEdit.setText(hash.get("next_words"));
			}
        });
        
        mWordListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				HashMap<String, String> hash = (HashMap<String, String>)parent.getItemAtPosition(position);
				mFastWordIndex = position;
				mFastWord = hash.get("word");
            	showDialog(DIALOG_MENU);
				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				return true;
			}
        });
        
        mWordListview.setAdapter(mAdapter);
        
        
        mKeywordEdit = (EditText)findViewById(R.id.keyword_edit);
        
        final ImageButton searchBtn = (ImageButton)findViewById(R.id.search_button);
        searchBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View view) {
                String keyword = mKeywordEdit.getText().toString();
                // An empty keyword does nothing, and a search with no matches keeps the current
                // rows instead of clearing them.
                if (keyword.length() > 0) {
                    List<String> wordList = new ArrayList<String>();
                    List<String> nextWordsList = new ArrayList<String>();
                    // Rows are built from index i of both lists for each i below the returned
                    // count, so the two lists are read as parallel.
                    int nFindNumber = m_DatabaseManager.listFastWords( mLang, wordList, nextWordsList, keyword );
                    if (nFindNumber > 0) {
                        mWordList.clear();
                        for (int i = 0; i < nFindNumber; i++) {
                            HashMap<String, String> hash = new HashMap<String, String>();
                            hash.put("word", wordList.get(i));
                            hash.put("next_words", nextWordsList.get(i));
                            mWordList.add(hash);
                        }
                        
                        mAdapter.notifyDataSetChanged();
                    }
                }
			}
        });
        
        final ImageButton addBtn = (ImageButton)findViewById(R.id.add_button);
        addBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View view) {
				// Clears the fields after showDialog for the same reason as the edit path;
				// otherwise the reused dialog would show the last word typed.
				mEditing = false;
                showDialog(DIALOG_WORD);
                mDialogWordEdit.setText("");
                mDialogNextWordsEdit.setText("");
			}
        });
	}
}
