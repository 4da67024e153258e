/*
 * Lets the user list, add, edit and delete emotion entries, each a word with an integer score,
 * stored through DatabaseManager. onCreate opens the database, binds the static row list to a
 * ListView through a SimpleAdapter and fills it with loadEmotion. A tap opens the word dialog in
 * edit mode with that row's values, the add button opens it empty in insert mode, and a long press
 * opens a menu whose first item leads to a delete confirmation. The click handlers store the
 * chosen row's id and word in fields that the dialog callbacks read later, and every save or
 * delete reloads the list.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmotionEditor extends Activity {
	/**
	 * Index of the delete item within the menu's item array; it is compared with the clicked
	 * position, not passed to showDialog.
	 */
	private static final int DIALOG_MENU_DELETE = 0;
	/**
	 * Dialog ids passed to showDialog, which onCreateDialog and onPrepareDialog switch on.
	 */
	private static final int DIALOG_WORD = 1;
	private static final int DIALOG_MENU = 2;
	private static final int DIALOG_DELETE = 3;
	
	/**
	 * Rows shown by the list, each map holding "id", "word" and "score" as strings; being static,
	 * one list is shared by every instance of the activity, and loadEmotion clears and refills it
	 * in place so the adapter keeps pointing at it.
	 */
	static final ArrayList<HashMap<String, String>> mWordList = new ArrayList<HashMap<String, String>>();
	
	/**
	 * True when the word dialog updates the row in mId, false when it inserts a new one; set by
	 * the tap and add handlers before the dialog is shown.
	 */
	boolean mEditing;
	ListView mWordListview;
	/**
	 * Assigned when the word dialog is first built; the click handlers write into them after
	 * showDialog returns.
	 */
	EditText mDialogWordEdit;
	EditText mDialogScoreEdit;
	/**
	 * Id of the row last tapped or long-pressed, read later by the save and delete callbacks.
	 */
	int mId;
	/**
	 * Word of the long-pressed row, placed into the delete question's title.
	 */
	String mWord;
	String mDeleteQuestion;
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	
        switch(id) {
        case DIALOG_WORD:
			LayoutInflater inflater = LayoutInflater.from(EmotionEditor.this);
			View textEntryView = inflater.inflate(R.layout.emo_input_dialog, null);
			mDialogWordEdit = (EditText) textEntryView.findViewById(R.id.word_edit);
			mDialogScoreEdit = (EditText) textEntryView.findViewById(R.id.score_edit);
	        	
	        dialog = new AlertDialog.Builder(EmotionEditor.this)
							        	.setIcon(R.drawable.emotion)
							        	.setTitle(R.string.emotion_title)
							        	.setView(textEntryView)
							        	.setPositiveButton(R.string.emotion_ok, new DialogInterface.OnClickListener() {
								        	public void onClick(DialogInterface dialog, int whichButton) {
								        		String word = mDialogWordEdit.getText().toString();
								        		
								        		// Score stays 0 when the field is empty or not an
								        		// integer: "abc" saves 0, while "7" saves 7.
								        		int score = 0;
								        		try {
								        			score = Integer.parseInt(mDialogScoreEdit.getText().toString());
								        		}
								        		catch(Exception e) {		        			
								        		}
								        			
								                // An empty word saves nothing, but the list is still
								                // reloaded and the dialog closed.
								                if(word.length() > 0) {
								                	if(mEditing) {
								                		m_DatabaseManager.updateEmotion(mId, word, score);
								                	}
								                	else
								                	{
								                		m_DatabaseManager.insertEmotion(word, score);
								                	}
								                }
								                	
								       	    	loadEmotion();
								                
								                dialog.dismiss();
								        	}
								        })							        	
							            .setNegativeButton(R.string.emotion_cancel, new DialogInterface.OnClickListener() {
							            	public void onClick(DialogInterface dialog, int whichButton) {
							                	dialog.dismiss();
							                }
							            })
							            .create();          
            break;
            
        case DIALOG_MENU:
            dialog = new AlertDialog.Builder(EmotionEditor.this)
							        .setTitle(R.string.emotion_menu_title)
							        .setItems(R.array.emotion_menu_items,
										new DialogInterface.OnClickListener(){
											public void onClick(DialogInterface dialog, int which){
												// which is the tapped item's position, so the first
												// menu item starts the delete confirmation and any
												// other item only closes the menu.
												if (which == DIALOG_MENU_DELETE) {
													showDialog(DIALOG_DELETE);
												} 
												dialog.dismiss();
											}
									    })
									    .create();
            break;
            
        case DIALOG_DELETE:
			dialog = new AlertDialog.Builder(EmotionEditor.this)
									.setIcon(R.drawable.emotion)
									.setTitle(getBaseContext().getResources().getString(R.string.emotion_delete_question, mWord))
						        	.setPositiveButton(R.string.emotion_yes, new DialogInterface.OnClickListener() {
							        	public void onClick(DialogInterface dialog, int whichButton) {
							        		// Deletes the row whose id the long-press handler
							        		// stored in mId.
							        		m_DatabaseManager.deleteEmotion(mId);
							        		
							       	    	loadEmotion();
							                
							                dialog.dismiss();
							        	}
							        })							        	
							        .setNegativeButton(R.string.emotion_no, new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int whichButton) {
							                dialog.dismiss();
							            }
							        })
						            .create();
			break;
    	}
    	
    	return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case DIALOG_WORD:
            break;
            
        case DIALOG_MENU:
            break;
            
        case DIALOG_DELETE:
            dialog.setTitle(getBaseContext().getResources().getString(R.string.emotion_delete_question, mWord));
            break;
    	}
    }
    
	private SimpleAdapter mAdapter;
	private DatabaseManager m_DatabaseManager; 

	private void loadEmotion()
	{
		List<String> idList = new ArrayList<String>();
		List<String> wordList = new ArrayList<String>();
		List<String> scoreList = new ArrayList<String>();
		
   		// listEmotion fills the three lists in parallel and returns the row count; index i in each
   		// list belongs to the same row.
   		int listCount = m_DatabaseManager.listEmotion(idList, wordList, scoreList);
    	mWordList.clear();
    	
    	// When the first query reports no rows, the same query runs once more into the same lists
    	// before any rows are built.
    	if(listCount <= 0) {
        	listCount = m_DatabaseManager.listEmotion(idList, wordList, scoreList);
    	}
    	
    	if(listCount > 0) {
    		for(int i = 0; i < listCount; i++) {
	            HashMap<String, String> hash = new HashMap<String, String>();
	            hash.put("id", idList.get(i));
	            hash.put("word", wordList.get(i));
	            hash.put("score", scoreList.get(i));
		        	
	            mWordList.add(hash);
	            }
        	}

    	// The adapter was built over mWordList itself, so this redraws the list with the refilled
    	// contents.
    	mAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emo_editor);
        
       	// The database must be set up before loadEmotion runs at the end of this method.
       	m_DatabaseManager = new DatabaseManager(getApplicationContext());
       	m_DatabaseManager.initSQLite();
             
    	mWordListview = (ListView) findViewById(R.id.word_list);
    	// Puts each map's "word" and "score" values into the row layout's word and score views.
    	mAdapter = new SimpleAdapter(EmotionEditor.this, mWordList,
    		    R.layout.emo_row_view, 
    		    new String[] {"word", "score"}, 
    		    new int[] {R.id.word, R.id.score});  
		mWordListview.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
		    public void onItemClick(AdapterView<?> parent, View v, int position,  
		                            long id)   
		    { 
		    	HashMap<String, String> hash = (HashMap<String, String>) parent.getItemAtPosition(position);
		    	mEditing = true;
		    	mId = Integer.parseInt(hash.get("id"));
		        // showDialog builds the dialog on first use, so the edit fields exist once it
		        // returns; filling them afterwards replaces whatever the previous showing left.
		        showDialog(DIALOG_WORD);
		        mDialogWordEdit.setText(hash.get("word"));
		        mDialogScoreEdit.setText(hash.get("score"));
		    }
		});
		
		mWordListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    public boolean onItemLongClick(AdapterView<?> av, View v, int index, long arg) {			    	
		    	HashMap<String, String> hash = (HashMap<String, String>) av.getItemAtPosition(index);
		    	mId = Integer.parseInt(hash.get("id"));
		    	mWord = hash.get("word");
		    	// The delete dialog reached from this menu reads the mId and mWord set just above.
		    	showDialog(DIALOG_MENU);
		    	// Returning true reports the long press as consumed, so no item click follows.
		    	return true;
		    }
		});

		mWordListview.setAdapter(mAdapter);

        ImageButton addBtn = (ImageButton) findViewById(R.id.add_button);
        addBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg) {
				// Insert mode with blank fields, so saving adds a new row instead of updating mId.
				mEditing = false;
			    showDialog(DIALOG_WORD);
			    mDialogWordEdit.setText("");
			    mDialogScoreEdit.setText("");
			}
		});
        
	    // mAdapter must already exist here because loadEmotion notifies it.
	    loadEmotion();
    }
}
