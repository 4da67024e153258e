/*
 * Keeps a list of stored fast messages, each text paired with an integer score, and lets the user
 * add, change or remove them through DatabaseManager. onCreate sets up the database, attaches a
 * SimpleAdapter over the static mMessageList to the ListView and loads rows with loadFastMessage.
 * Tapping a row opens the message dialog filled with that row for update, the add button opens it
 * blank for insert, and a long press opens a menu whose first entry asks to confirm deletion. Row
 * id and text travel from the click handlers to the dialog callbacks through the mId and mMessage
 * fields, and each save or delete ends by reloading the list.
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

public class FastMessageEditor extends Activity {
	/**
	 * Position of the delete entry in the menu's item array, matched against the clicked index
	 * rather than used as a dialog id.
	 */
	private static final int DIALOG_MENU_DELETE = 0;
	/**
	 * Ids handed to showDialog and dispatched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_MESSAGE = 1;
	private static final int DIALOG_MENU = 2;
	private static final int DIALOG_DELETE = 3;
	
	/**
	 * Rows for the list, each map holding "id", "message" and "score" strings; it is static, so
	 * all instances of the activity share it, and loadFastMessage empties and refills this same
	 * object so the adapter stays attached to it.
	 */
	static final ArrayList<HashMap<String, String>> mMessageList = new ArrayList<HashMap<String, String>>();
	
	/**
	 * Chooses update of the row in mId when true and insert when false; the tap and add handlers
	 * set it before opening the dialog.
	 */
	boolean mEditing;
	ListView mMessageListview;
	/**
	 * Set when the message dialog is first created; the click handlers fill them only after
	 * showDialog has returned.
	 */
	EditText mDialogMessageEdit;
	EditText mDialogScoreEdit;
	/**
	 * Id of the row most recently tapped or long-pressed, consumed by the save and delete
	 * callbacks.
	 */
	int mId;
	/**
	 * Text of the long-pressed row, shown in the delete confirmation title.
	 */
	String mMessage;
	String mDeleteQuestion;
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	
        switch(id) {
        case DIALOG_MESSAGE:
			LayoutInflater inflater = LayoutInflater.from(FastMessageEditor.this);
			View textEntryView = inflater.inflate(R.layout.fast_message_input_dialog, null);
			mDialogMessageEdit = (EditText) textEntryView.findViewById(R.id.message_edit);
			mDialogScoreEdit = (EditText) textEntryView.findViewById(R.id.score_edit);
	        	
	        dialog = new AlertDialog.Builder(FastMessageEditor.this)
							        	.setIcon(R.drawable.fast_message)
							        	.setTitle(R.string.fast_message_title)
							        	.setView(textEntryView)
							        	.setPositiveButton(R.string.fast_message_ok, new DialogInterface.OnClickListener() {
								        	public void onClick(DialogInterface dialog, int whichButton) {
								        		String message = mDialogMessageEdit.getText().toString();
								        		
								        		// Empty or non-numeric score text leaves 0: "x1"
								        		// saves 0, "12" saves 12.
								        		int score = 0;
								        		try {
								        			score = Integer.parseInt(mDialogScoreEdit.getText().toString());
								        		}
								        		catch(Exception e) {		        			
								        		}
								        			
								                // A blank message skips the database, yet the list
								                // is still reloaded and the dialog dismissed.
								                if(message.length() > 0) {
								                	if(mEditing) {
								                		m_DatabaseManager.updateFastMessage(mId, message, score);
								                	}
								                	else
								                	{
								                		m_DatabaseManager.insertFastMessage(message, score);
								                	}
								                }
								                	
								       	    	loadFastMessage();
								                
								                dialog.dismiss();
								        	}
								        })							        	
							            .setNegativeButton(R.string.fast_message_cancel, new DialogInterface.OnClickListener() {
							            	public void onClick(DialogInterface dialog, int whichButton) {
							                	dialog.dismiss();
							                }
							            })
							            .create();          
            break;
            
        case DIALOG_MENU:
            dialog = new AlertDialog.Builder(FastMessageEditor.this)
							        .setTitle(R.string.fast_message_menu_title)
							        .setItems(R.array.fast_message_menu_items,
										new DialogInterface.OnClickListener(){
											public void onClick(DialogInterface dialog, int which){
												// which is the index of the chosen entry, so only
												// the first entry opens the delete confirmation; the
												// menu closes either way.
												if (which == DIALOG_MENU_DELETE) {
													showDialog(DIALOG_DELETE);
												} 
												dialog.dismiss();
											}
									    })
									    .create();
            break;
            
        case DIALOG_DELETE:
			dialog = new AlertDialog.Builder(FastMessageEditor.this)
									.setIcon(R.drawable.fast_message)
									.setTitle(getBaseContext().getResources().getString(R.string.fast_message_delete_question, mMessage))
						        	.setPositiveButton(R.string.fast_message_yes, new DialogInterface.OnClickListener() {
							        	public void onClick(DialogInterface dialog, int whichButton) {
							        		// Removes the row whose id was saved in mId by the
							        		// long-press handler.
							        		m_DatabaseManager.deleteFastMessage(mId);
							        		
							       	    	loadFastMessage();
							                
							                dialog.dismiss();
							        	}
							        })							        	
							        .setNegativeButton(R.string.fast_message_no, new DialogInterface.OnClickListener() {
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
        case DIALOG_MESSAGE:
            break;
            
        case DIALOG_MENU:
            break;
            
        case DIALOG_DELETE:
            dialog.setTitle(getBaseContext().getResources().getString(R.string.fast_message_delete_question, mMessage));
            break;
    	}
    }
    
	private SimpleAdapter mAdapter;
	private DatabaseManager m_DatabaseManager; 

	private void loadFastMessage()
	{
		List<String> idList = new ArrayList<String>();
		List<String> messageList = new ArrayList<String>();
		List<String> scoreList = new ArrayList<String>();
		
   		// listFastMessage fills three parallel lists and returns how many rows it put there; the
   		// same index in each list describes one row.
   		int listCount = m_DatabaseManager.listFastMessage(idList, messageList, scoreList);
    	mMessageList.clear();
    	
    	// If the first query yields no rows, it is repeated once with the same lists before the
    	// rows are built.
    	if(listCount <= 0) {
        	listCount = m_DatabaseManager.listFastMessage(idList, messageList, scoreList);
    	}
    	
    	if(listCount > 0) {
    		for(int i = 0; i < listCount; i++) {
	            HashMap<String, String> hash = new HashMap<String, String>();
	            hash.put("id", idList.get(i));
	            hash.put("message", messageList.get(i));
	            hash.put("score", scoreList.get(i));
		        	
	            mMessageList.add(hash);
	            }
        	}

    	// mAdapter wraps mMessageList directly, so notifying it is enough to show the new rows.
    	mAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fast_message_editor);
        
       	// The database has to be initialised before loadFastMessage runs at the end of onCreate.
       	m_DatabaseManager = new DatabaseManager(getApplicationContext());
       	m_DatabaseManager.initSQLite();
             
    	mMessageListview = (ListView) findViewById(R.id.message_list);
    	// Binds each map's "message" and "score" values to the message and score views of the row
    	// layout.
    	mAdapter = new SimpleAdapter(FastMessageEditor.this, mMessageList,
    		    R.layout.fast_message_row_view, 
    		    new String[] {"message", "score"}, 
    		    new int[] {R.id.message, R.id.score});  
		mMessageListview.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
		    public void onItemClick(AdapterView<?> parent, View v, int position,  
		                            long id)   
		    { 
		    	HashMap<String, String> hash = (HashMap<String, String>) parent.getItemAtPosition(position);
		    	mEditing = true;
		    	mId = Integer.parseInt(hash.get("id"));
		        // The first showDialog call creates the dialog and its edit fields, so these
		        // setText calls must follow it; they also clear out what the last showing left
		        // behind.
		        showDialog(DIALOG_MESSAGE);
		        mDialogMessageEdit.setText(hash.get("message"));
		        mDialogScoreEdit.setText(hash.get("score"));
		    }
		});
		
		mMessageListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    public boolean onItemLongClick(AdapterView<?> av, View v, int index, long arg) {			    	
		    	HashMap<String, String> hash = (HashMap<String, String>) av.getItemAtPosition(index);
		    	mId = Integer.parseInt(hash.get("id"));
		    	mMessage = hash.get("message");
		    	// The delete confirmation opened from this menu uses the mId and mMessage assigned
		    	// just above.
		    	showDialog(DIALOG_MENU);
		    	// Returning true reports the long press as consumed.
		    	return true;
		    }
		});

		mMessageListview.setAdapter(mAdapter);

        ImageButton addBtn = (ImageButton) findViewById(R.id.add_button);
        addBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg) {
				// Insert mode with empty fields, so saving creates a new row rather than updating
				// mId.
				mEditing = false;
			    showDialog(DIALOG_MESSAGE);
			    mDialogMessageEdit.setText("");
			    mDialogScoreEdit.setText("");
			}
		});
        
	    // Needs mAdapter to be created first, since loadFastMessage calls notifyDataSetChanged on
	    // it.
	    loadFastMessage();
    }
}
