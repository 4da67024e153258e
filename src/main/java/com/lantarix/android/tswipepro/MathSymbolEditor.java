/*
 * Lists the math symbol entries kept by DatabaseManager as word and score rows. The user can add
 * or edit an entry in a text-entry dialog, or delete one through a long-press menu and a yes/no
 * confirmation. The list listeners store the chosen row in shared fields (mEditing, mId, mWord)
 * before calling showDialog, and the dialog buttons read those fields later. After each database
 * change, loadMathSymbol reloads the rows into the adapter's list.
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

public class MathSymbolEditor extends Activity {

    /**
     * Not a dialog id: it is compared with the index of the chosen menu item, so index 0 of that
     * item array is the delete entry.
     */
    private static final int DIALOG_MENU_DELETE      = 0;
    private static final int DIALOG_WORD            = 1;
    private static final int DIALOG_MENU            = 2;
    private static final int DIALOG_DELETE          = 3;

    /**
     * True when the word dialog was opened by tapping a row, so OK updates row mId; false when it
     * was opened from the add button, so OK inserts.
     */
    boolean mEditing;
    /**
     * Database id of the last tapped or long-pressed row, parsed from that row's "id" string.
     */
    int mId;
    // Delete Stuff
    String mDeleteQuestion;
    String mWord;

    /**
     * Set only inside onCreateDialog, so these stay null until the word dialog has been shown
     * once.
     */
    EditText mDialogWordEdit;
    EditText mDialogScoreEdit;

    private DatabaseManager m_DatabaseManager;
    /**
     * Static, so one list is shared by every instance of this activity; the adapter holds this
     * same list object.
     */
    static final ArrayList<HashMap<String, String>> mWordList = new ArrayList<HashMap<String, String>>();
    ListView mWordListview;
    private SimpleAdapter mAdapter;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_WORD:
                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.math_sym_input_dialog, null);
                mDialogWordEdit = (EditText) textEntryView.findViewById(R.id.word_edit);
                mDialogScoreEdit = (EditText) textEntryView.findViewById(R.id.score_edit);

                dialog = new AlertDialog.Builder(this)
                            .setIcon(R.drawable.math_symbol)
                            .setTitle(R.string.math_symbol_title)
                            .setView(textEntryView)
                            .setPositiveButton(R.string.math_symbol_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Score text that is not a plain integer, such as an empty
                                    // field, "1.5" or "abc", is stored as 0.
                                    String word = mDialogWordEdit.getText().toString();
                                    int score = 0;

                                    try {
                                        score = Integer.parseInt(mDialogScoreEdit.getText().toString());
                                    }
                                    catch(Exception e) {
                                        score = 0;
                                    }
                                    // An empty word saves nothing, but the list is still reloaded
                                    // and the dialog closed.
                                    if(word.length() > 0) {
                                        if(mEditing) {
                                            m_DatabaseManager.updateMathSymbol(mId, word, score);
                                        }
                                        else {
                                            m_DatabaseManager.insertMathSymbol(word, score);
                                        }
                                    }
                                    loadMathSymbol();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.math_symbol_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                break;
            case DIALOG_MENU:
                dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.math_symbol_menu_title)
                            .setItems(R.array.math_symbol_menu_items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // which is the chosen item's position; only position 0 opens
                                    // the delete confirmation, and every choice closes the menu.
                                    if(which == DIALOG_MENU_DELETE)
                                    {
                                        showDialog(DIALOG_DELETE);
                                    }

                                    dialog.dismiss();
                                }
                            })
                            .create();
                break;
            case DIALOG_DELETE:
                // This title is fixed when the dialog is first built; onPrepareDialog replaces it
                // before each showing, so the reused dialog names the row that is now
                // long-pressed.
                dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.math_symbol)
                /**
                 * Display the symbol being deleted.
                 */
                .setTitle(getBaseContext().getResources().getString(R.string.math_symbol_delete_question, mWord))
                .setPositiveButton(R.string.math_symbol_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        m_DatabaseManager.deleteMathSymbol(mId);
                        loadMathSymbol();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.math_symbol_no, new DialogInterface.OnClickListener() {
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
     * Runs before every showing, including the first; the word dialog needs nothing here because
     * the listeners fill its fields after showDialog returns.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_DELETE:
                dialog.setTitle(getBaseContext().getResources().getString(R.string.math_symbol_delete_question, mWord));
                break;
        }
    }

    /**
     * listMathSymbol fills three parallel lists and returns a row count; the i-th entries of id,
     * od and nd become the id, word and score of one row map.
     */
    private void loadMathSymbol() {
        List<String> id = new ArrayList<String>();
        List<String> od = new ArrayList<String>();
        List<String> nd = new ArrayList<String>();
        int row = m_DatabaseManager.listMathSymbol(id, od, nd);

        mWordList.clear();

        // If the first query reports 0 or fewer rows, it is run once more with the same lists and
        // that second count is used.
        if(row<=0) row = m_DatabaseManager.listMathSymbol(id, od, nd);

        if(row > 0) {
            // Each list must hold at least row entries, or get throws IndexOutOfBoundsException.
            for(int i=0; i<row; i++) {
                HashMap<String, String> hash = new HashMap<String, String>();
                hash.put("id", id.get(i));
                hash.put("word", od.get(i));
                hash.put("score", nd.get(i));
                mWordList.add(hash);
            }
        }

        // Required because mWordList is changed in place; without it the view keeps showing the
        // old rows. It also runs when no rows were found, which leaves the list empty.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.math_sym_editor);

        m_DatabaseManager = new DatabaseManager(this.getApplicationContext());
        m_DatabaseManager.initSQLite();

        mWordListview = (ListView) findViewById(R.id.word_list);
        // Only "word" and "score" are shown in each row; "id" stays in the map for the click
        // listeners.
        mAdapter = new SimpleAdapter(    MathSymbolEditor.this,
                                        mWordList,
                                        R.layout.math_sym_row_view,
                                        new String[] { "word", "score" },
                                        new int[] {R.id.word, R.id.score});

        mWordListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                HashMap<String, String> hash = (HashMap<String, String>) a.getItemAtPosition(position);
                mEditing = true;
                mId = Integer.parseInt(hash.get("id"));
                // showDialog must come first: its first call runs onCreateDialog, which assigns
                // the edit fields, so calling setText before it would hit null.
                showDialog(DIALOG_WORD);
                mDialogWordEdit.setText(hash.get("word"));
                mDialogScoreEdit.setText(hash.get("score"));


            }
        });
        // Returning true consumes the long press, so the item click listener does not also open
        // the edit dialog for the same row.
        mWordListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> hash = (HashMap<String, String>) parent.getItemAtPosition(position);
                mId = Integer.parseInt(hash.get("id"));
                mWord = hash.get("word");
                showDialog(DIALOG_MENU);
                return true;
            }
        });
        mWordListview.setAdapter(mAdapter);

        ImageButton addBtn = (ImageButton) findViewById(R.id.add_button);
        addBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mEditing = false;
                showDialog(DIALOG_WORD);
                // Needed because the reused dialog keeps the text from its last use.
                mDialogWordEdit.setText("");
                mDialogScoreEdit.setText("");
            }
        });
        loadMathSymbol();
    }

}
