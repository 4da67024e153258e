/*
 * Manages the keyboard's per-language dictionaries and its shared SQLite store. It places word
 * files and tswipe.db under a chosen storage root, seeds missing files from asset parts, and
 * drives the native TSwipe engine through init, read, write and release for language IDs 1 to 5.
 * Swipe and typed input go through matchWord, getCandidate or getHwCandidate. These collect engine
 * hits into mWords and mWordAList, rank them, and expose them through getWords, getBaseWord and
 * the index accessors. The SQLite connection in mDB opens lazily in initSQLite and holds
 * next-word, emoticon, math symbol and fast message tables. Backup, restore, export and import
 * copy or serialize these stores as files, closing open handles first.
 */
package com.lantarix.android.tswipepro;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.Contacts;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Nearly all state lives in instance fields. The exception is the static DATABASE_PATH and
 * OLD_PATH, which setStorage changes for every instance at once, and which every file path in this
 * class is built from.
 */
class DatabaseHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Fixed directories on external storage, all created by the constructor. Backup and restore
	 * copy between BACKUP_PATH and the current DATABASE_PATH.
	 */
	private static final String FONTS_PATH = "/sdcard/lantarix/fonts/";
	private static final String THEMES_PATH = "/sdcard/lantarix/themes/";
	private static final String BACKUP_PATH = "/sdcard/lantarix/backup/";

	private static final String EN_DB_FILE_NAME = "tswipe_en.db";
	private static final String TH_DB_FILE_NAME = "tswipe_th.db";
	private static final String SQLITE_FILE_NAME = "tswipe.db";
	/**
	 * DATABASE_PATH stays empty until setStorage runs, so any path built from it before then is
	 * relative. OLD_PATH keeps the previous root so setStorage can detect a switch and migrate the
	 * files.
	 */
	private static String DATABASE_PATH = "";
	private static String OLD_PATH = "";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_WORD = "word";
    private static final String COLUMN_NEXT_WORDS = "next_words";
    private static final String COLUMN_SCORE = "score";
    private static final String COLUMN_MESSAGE = "message";
	
    /**
     * Optional listener that initDB notifies just before a language's dictionary is loaded from
     * disk.
     */
    private OnInitDB mOnInitDB = null;
    
	/**
	 * getWords stops before index 50 of mWords. getCandidate and getHwCandidate stop adding once
	 * the whole target list reaches 50 entries, including entries it held before the call.
	 */
	private static final int MAX_SUGGESTIONS = 50;

	private final static String FAST_MESSAGE_TABLE_NAME = "fastmessage";
	
	/**
	 * Only initSQLite opens mDB and only releaseSQLite closes it. mInitSQLite records whether it
	 * is open, and mSQLiteLastModified holds the file time at open, which checkDBsSQLite compares
	 * against the disk.
	 */
	private SQLiteDatabase mDB;
	private boolean mInitSQLite = false;
	/**
	 * User setting read by loadFreeContacts. Each DB entry separately tracks whether contact words
	 * are currently loaded for its language.
	 */
	private boolean mIsLoadContacts = false;
	private long mSQLiteLastModified = 0;
	/**
	 * mWords holds the ranked results of the last matchWord call. mWordAList holds either a
	 * lighter copy of those hits or, after getCandidate or getHwCandidate, that suggestion list,
	 * and getBaseWord searches whichever was filled last.
	 */
	private ArrayList<Word> mWords = new ArrayList<Word>();
	private ArrayList<WordA> mWordAList = new ArrayList<WordA>();
	/**
	 * Flags derived by matchWord after sorting; clearWords resets them at the start of every
	 * match.
	 */
	private boolean mSubset;
	private boolean mNearby;
    private boolean mPopular;
    private int mPopularIndex = -1;
	/**
	 * Milliseconds spent in the last matchWord precompute, query and scoring loop. matchWord gives
	 * both fields the same value.
	 */
	private long mQueryInterval = 0;
	private long mScoreInterval = 0;

	/**
	 * Indexed directly by language ID. The constructor fills only slots 1 to 5, so slot 0 and
	 * slots 6 to 9 stay null. initDB, shouldInitDB, releaseDB and writeDB test for a null slot;
	 * the other per-language methods expect IDs 1 to 5.
	 */
	private DB[] mDBs = new DB[10];
	
    /**
     * Set only through setContentResolver and used for the external candidate queries. While it is
     * still null, those queries throw inside their try blocks and the catch falls back to local
     * data.
     */
    private ContentResolver mContentResolver = null;
    
	private Context mContext;

    /**
     * Compact suggestion record: base word, alternative form wordV2 (null when the engine gives
     * none), frequency, and the score that WordAComparator sorts on.
     */
    class WordA {
    	public String word;
    	public String wordV2;
    	public int freq;
    	public int score;
    	
    	public WordA(String wordIn, String wordV2In, int freqIn, int scoreIn) {
    		word = wordIn;
    		wordV2 = wordV2In;
    		freq = freqIn;
    		score = scoreIn;
    	}
    	
    	public void clear() {
    		word = "";
    		wordV2 = "";
    		freq = 0;
    		score = 0;
    	}
    }
    
    /**
     * Full candidate record used by swipe ranking. exchangeWords swaps two records by copying
     * their fields with copy().
     */
    class Word {
    	public String word;
    	public String wordV2;
    	public int freq;    	
    	public int score;
    	public int vectorScore;
    	public int vectorMatchScore;
    	public boolean vectorFinished;
    	public boolean matchPath;
    	
    	public Word() {
    		clear();
    	}
    	
    	/**
    	 * Shared by the constructor. It resets the text to empty and the three scores to -10000, a
    	 * low starting value for comparisons.
    	 */
    	public void clear() {
    		word = "";
    		wordV2 = "";
    		freq = 0;
    		score = -10000;
    		vectorScore = -10000;
    		vectorMatchScore = -10000;
    		vectorFinished = false;
    		matchPath = false;
    	}
    	
    	public void copy(Word wordX) {
    		word = wordX.word;
    		wordV2 = wordX.wordV2;
    		freq = wordX.freq;
    		score = wordX.score;
    		vectorScore = wordX.vectorScore;
    		vectorMatchScore = wordX.vectorMatchScore;
    		vectorFinished = wordX.vectorFinished;
    		matchPath = wordX.matchPath;
    	}
    }
    
    /**
     * Orders suggestions by score descending, then shorter word first, then frequency descending.
     * For example, two score-80 entries "cat" and "cats" put "cat" first; equal lengths fall back
     * to the higher freq.
     */
    class WordAComparator implements Comparator<WordA> {

		@Override
		public int compare(WordA w1, WordA w2) {
			if (w1.score > w2.score) return -1;
			if (w1.score < w2.score) return 1;
			if (w1.word.length() < w2.word.length()) return -1;
			if (w1.word.length() > w2.word.length()) return 1;
			if (w1.freq > w2.freq) return -1;
			if (w1.freq < w2.freq) return 1;
			return 0;
		}
    }
    
    
    /**
     * File names come from the short language code; for example, langID 2 yields tswipe_th.db and
     * tswipe_th_export.txt.
     */
    private void newDB(int langID) {
        mDBs[langID] = new DB();
        String shortName = getLanguageShortName(langID);
        mDBs[langID].fileName      = "tswipe_" + shortName + ".db";
        mDBs[langID].exportFileName = "tswipe_" + shortName + "_export.txt";
    }

	/**
	 * super receives DATABASE_PATH, which is still empty on the first construction. This class
	 * opens tswipe.db itself in initSQLite rather than through the helper's getters, and onCreate
	 * and onUpgrade do nothing.
	 */
	DatabaseHelper(Context context) {
		super(context, DATABASE_PATH, null, DATABASE_VERSION);
		
		mContext = context;
        mWords.clear();
	    (new File(FONTS_PATH)).mkdirs();
	    (new File(THEMES_PATH)).mkdirs();
	    (new File(BACKUP_PATH)).mkdirs();

	    // These five IDs match the five codes getLanguageShortName knows.
	    newDB(1);
	    newDB(2);
	    newDB(3);
	    newDB(4);
	    newDB(5);
	}
	
    public void setContentResolver(ContentResolver cr) {
    	mContentResolver = cr;
    }

	/**
	 * Chooses the storage root from the internal-storage setting and prepares the files there. On
	 * the first call OLD_PATH is empty, so nothing migrates. When the root changes, every
	 * dictionary and the SQLite connection are released first, so pending edits are written and no
	 * handle is open while the six files are copied to the new root. Afterwards, any of tswipe.db,
	 * tswipe_en.db and tswipe_th.db still missing is rebuilt from assets; IDs 3 to 5 get no asset
	 * seed here.
	 */
	public void setStorage() {    	
    	OLD_PATH = DATABASE_PATH;

    	if (TSwipe.mSettingValues.dbInternalStorage) {
            DATABASE_PATH = "/data/data/com.lantarix.android.tswipepro/";
    	} else {
    		DATABASE_PATH = "/sdcard/lantarix/";
    	}
    	
    	// The roots are compared ignoring case, so a difference only in letter case does not
    	// trigger a migration.
    	if (OLD_PATH.length() != 0 && DATABASE_PATH.compareToIgnoreCase(OLD_PATH) != 0) {
			releaseDBs();
    		releaseSQLite();
    		(new File(DATABASE_PATH)).mkdirs();

    		copyFile(OLD_PATH + SQLITE_FILE_NAME, DATABASE_PATH + SQLITE_FILE_NAME);
    		copyFile(OLD_PATH + mDBs[1].fileName, DATABASE_PATH + mDBs[1].fileName);
    		copyFile(OLD_PATH + mDBs[2].fileName, DATABASE_PATH + mDBs[2].fileName);
    		copyFile(OLD_PATH + mDBs[3].fileName, DATABASE_PATH + mDBs[3].fileName);
    		copyFile(OLD_PATH + mDBs[4].fileName, DATABASE_PATH + mDBs[4].fileName);
    		copyFile(OLD_PATH + mDBs[5].fileName, DATABASE_PATH + mDBs[5].fileName);
    	}
    	
    	(new File(DATABASE_PATH)).mkdirs();
    	
    	// The part counts are 1 for tswipe.0 and 2 for each dictionary (for example tswipe_en.0
    	// then tswipe_en.1). A failure is only logged, which can leave the file absent or holding
    	// only the parts copied before the error.
    	if (!isDBExist(SQLITE_FILE_NAME)) {
    		try {
				copyDB(mContext, "tswipe", SQLITE_FILE_NAME, 1);
			} catch (IOException e) {
				Log.e("TSwipe", e.getMessage());
			}
    	}
    	if (!isDBExist(EN_DB_FILE_NAME)) {
    		try {
				copyDB(mContext, "tswipe_en", EN_DB_FILE_NAME, 2);
			} catch (IOException e) {
				Log.e("TSwipe", e.getMessage());
			}
    	}
    	if (!isDBExist(TH_DB_FILE_NAME)) {
    		try {
				copyDB(mContext, "tswipe_th", TH_DB_FILE_NAME, 2);
			} catch (IOException e) {
				Log.e("TSwipe", e.getMessage());
			}
    	}
    }

    public void ShowShortToast(String msg)
    {
    	Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    public void ShowLongToast(String msg)
    {
    	Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Creates the directory, with any missing parents, only when no directory exists at that path
     * yet.
     */
    public static void mkDir(String fileName) {
		File f = new File(fileName);
		if (!f.isDirectory()) f.mkdirs();
    }

	/**
	 * Tests for a regular file under the current DATABASE_PATH, so the answer changes once
	 * setStorage switches roots.
	 */
	public static boolean isDBExist(String fileName) {
		File f = new File(DATABASE_PATH + fileName);
		return f.isFile();
	}
	
	/**
	 * True only while the SQLite connection is open. It says nothing about the per-language native
	 * dictionaries.
	 */
	public boolean isReady() {
		return mInitSQLite;
	}
	
    /**
     * Maps IDs 1 to 5 to two-letter codes. Any other ID yields an empty code, which produces names
     * such as tswipe_.db and fastword_.
     */
    private String getLanguageShortName(int langID) {
    	String shortName;
    	switch (langID) {
    	case 1: shortName = "en"; break;
    	case 2: shortName = "th"; break;
    	case 3: shortName = "ja"; break;
    	case 4: shortName = "es"; break;
    	case 5: shortName = "pl"; break;
    	default: shortName = ""; break;
    	}
    	return shortName;
    }
    
	/**
	 * Forces a fresh seed from assets. Everything open is released first, so pending edits are
	 * written and the files can be replaced.
	 */
	public void copyDBs(Context context) throws IOException {
		releaseDBs();
		releaseSQLite();

		copyDB(context, "tswipe", SQLITE_FILE_NAME, 1);
		copyDB(context, "tswipe_en", EN_DB_FILE_NAME, 2);
		copyDB(context, "tswipe_th", TH_DB_FILE_NAME, 2);
	}

	/**
	 * Rebuilds sFileOut under DATABASE_PATH by concatenating nCount asset parts in order. Each
	 * part is opened in append mode, which is why any existing file must go first; otherwise the
	 * parts would land after the old content. An IOException from opening or reading a part
	 * reaches the caller, leaving the parts copied so far in place.
	 */
	public void copyDB(Context context, String sFileIn, String sFileOut, int nCount) throws IOException {
	    byte[] buffer = new byte[1024];
		
	    String sFileOutPath = DATABASE_PATH + sFileOut;
	    
        // ตรวจเช็คถ้ามีไฟล์อยู่แล้วให้ลบออกก่อน
		File currentF = new File(sFileOutPath);
        if(currentF.isFile()) {
            currentF.delete();
        }

        // With nCount 2 and sFileIn "tswipe_en" this reads tswipe_en.0 then tswipe_en.1. nCount 0
        // leaves no file at all.
        for (int i = 0; i < nCount; i++) {
			String sInput = sFileIn + "." + Integer.toString(i);
			InputStream myInput = context.getAssets().open(sInput);
			OutputStream myOutput = null;
			try {
		    myOutput = new FileOutputStream(sFileOutPath, true);
		    int length;
		    while ((length = myInput.read(buffer)) > 0) {
		    	myOutput.write(buffer, 0, length);
		    }

			myOutput.flush();
			} finally {
				if (myOutput != null) myOutput.close();
				myInput.close();
			}
        }
	}

    /**
     * Byte-for-byte copy that replaces fileOut. Returns false without touching anything when
     * fileIn is not a regular file. Returns false after logging on any stream error, in which case
     * fileOut may be partly written. Returns true only after the full copy is flushed and both
     * streams are closed.
     */
    public boolean copyFile(String fileIn, String fileOut) {
    	File fIn = new File(fileIn);
    	if (fIn.isFile()) {
	    	File fOut = new File(fileOut);
	    	byte[] data = new byte[1024];

	    	// ตรวจเช็คถ้ามีไฟล์อยู่แล้วให้ลบออกก่อน
	        if (fOut.isFile()) fOut.delete();

	        try {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fOut));
		        BufferedInputStream bis = null;
		        try {
		        bis = new BufferedInputStream(new FileInputStream(fIn));
	        	
	            int count;
	             while ((count = bis.read(data, 0, 1024)) != -1) {
	                bos.write(data, 0, count);
	            }
	             bos.flush();
		        } finally {
		        	if (bis != null) bis.close();
		        	bos.close();
		        }
	            
	    		return true;
			} catch (FileNotFoundException e) {
				Log.e("TSwipe-Pro", e.getMessage());
			} catch (IOException e) {
				Log.e("TSwipe-Pro", e.getMessage());
			}
    	}
		return false;
    }
    
    /**
     * Adds each word of each contact name as a temporary engine word for langID, at most once
     * until freeContacts runs. Names are split on spaces; each piece longer than one character is
     * lowercased and added with frequency 1000000 and the trailing argument 1, the same value
     * freeContacts passes to TSwipe.deleteTemp. For example, "Mary Ann Lee" adds mary, ann and
     * lee, while "J Smith" adds only smith. The loaded flag is set even when the provider returns
     * no cursor.
     */
    public void loadContacts(int langID) {
    	DB db = mDBs[langID];
    	String userWord;
    	
    	if (db.isInit) {
        	if (!db.isLoadContacts) {
        		ContentResolver cr = mContext.getContentResolver();
    	        Cursor cur = cr.query(Contacts.People.CONTENT_URI, null, null, null, null);
    	        if (cur != null) {
    		        if (cur.getCount() > 0) {
    		            while(cur.moveToNext()) {
    		                String name = cur.getString(cur.getColumnIndex("name"));
    		                // Consecutive spaces produce empty pieces, and single-character pieces
    		                // are dropped too; the length test below skips both.
    		                while (name != null && name.length() > 0) {
    		                	int idx = name.indexOf(' ');
    	                		if (idx >= 0) {
    	                			userWord = name.substring(0, idx);
    	                			name = name.substring(idx + 1);
    	                		} else {
    	                			userWord = name;
    	                			name = "";
    	                		}
    	                		if (userWord.length() > 1) {
    	    	                	userWord = userWord.toLowerCase();
            	                	// The word is lowercased before adding, matching the lowercase
            	                	// form in which user words are stored and searched.
            	                	TSwipe.addTempWord(langID, userWord, 1000000, 1);
    	                		}
    		                }
    		            }
    		        }
    		        cur.close();
    	        }
	        	db.isLoadContacts = true;
        	}
    	}
    }
    
    /**
     * Removes the contact words through TSwipe.deleteTemp with argument 1, and only when they are
     * marked loaded for an initialized language.
     */
    public void freeContacts(int langID) {
    	DB db = mDBs[langID];
    	
    	if (db.isInit) {
        	if (db.isLoadContacts) {
        		TSwipe.deleteTemp(langID, 1);
            	db.isLoadContacts = false;
        	}
    	}
    }
    
    public void initLoadContacts(boolean value) {
    	mIsLoadContacts = value;
    }
    
    /**
     * Brings one language in line with the contacts setting: loads names when it is on, otherwise
     * removes any loaded names. initDB calls it at the end of each successful call and after a
     * failed read.
     */
    public void loadFreeContacts(int langID) {
    	if (mIsLoadContacts) {
    		loadContacts(langID);
    	} else {
    		freeContacts(langID);
    	}
    }
    
    /**
     * Closes the connection when tswipe.db on disk is newer or older than when it was opened. The
     * next initSQLite call then reopens the file with its current content.
     */
    public void checkDBsSQLite() {
		if (mInitSQLite) {
			File f = new File(DATABASE_PATH + SQLITE_FILE_NAME);
			if (f.isFile() && mSQLiteLastModified != f.lastModified()) {
				releaseSQLite();
			}
		}
    }
    
    /**
     * True when an existing slot is not marked initialized or the engine reports no words for it.
     * False for a null slot.
     */
    public boolean shouldInitDB(int langID) {
    	DB db = mDBs[langID];
    	
    	if (db != null) {
    		if (!db.isInit || TSwipe.getWordCount(langID) <= 0) return true;
    	}
    	return false;
    }
    
    public void setOnInitDB(OnInitDB listener) {
    	mOnInitDB = listener;
    }

    /**
     * Uses isEvent true, so the OnInitDB listener fires whenever a load from disk is needed.
     */
    public boolean initDB(int langID) {
    	return initDB(langID, true);
    }
    
    // including loadContacts
    public boolean initDB(int langID, boolean isEvent) {
    	DB db = mDBs[langID];
    	
    	if (db != null) {
        	if (db.isInit && TSwipe.getWordCount(langID) <= 0) {
        		db.isInit = false;
        		db.isWrite = false;
        		db.isLoadContacts = false;
        	}
    		
        	if (!db.isInit) {
        		File f = new File(DATABASE_PATH + db.fileName);
        		// lastModified is recorded before loading, whether or not the load then succeeds.
        		if (f.isFile()) db.lastModified = f.lastModified();
        		
        		if (TSwipe.getWordCount(langID) > 0) {
        			db.isInit = true;
        			db.initCount = 0;
        		} else {
        			if (isEvent && mOnInitDB != null) mOnInitDB.OnInit(langID);
    
        			if (TSwipe.initDB(langID)) {
    					if (!TSwipe.readDB(langID)) {
        					TSwipe.releaseDB(langID);
        					loadFreeContacts(langID);
        					db.initCount++;
        					
        					// The replacement file is only written here, not read. The caller sees
        					// false, and a later initDB call loads the replaced file.
        					if (TSwipe.mSettingValues.autoBackupRestore) {
        	    				// Recover from backup
        	    				if (!restoreDB(langID)) {
                					// Only IDs 1 and 2 have asset seeds, so other IDs get no
                					// replacement when there is no backup.
                					if (langID == 1) {
                						try {
                							copyDB(mContext, "tswipe_en", EN_DB_FILE_NAME, 2);
                						} catch (IOException e) {
                							Log.e("TSwipe", e.getMessage());
                						}
                					} else if (langID == 2) {
                						try {
                							copyDB(mContext, "tswipe_th", TH_DB_FILE_NAME, 2);
                						} catch (IOException e) {
                							Log.e("TSwipe", e.getMessage());
                						}
        	    					}
        	    				}
        					}
        					
        					return false;
    					}
    				
    					db.isInit = true;
    					db.initCount = 0;

    					// Backing up right after a good read keeps BACKUP_PATH holding the last
    					// file that loaded successfully, which the restore branch above relies on.
    					if (TSwipe.mSettingValues.autoBackupRestore) {
    						// Backup DataBase
        					backupDB(langID);
    					}
    				}
        		}
        	}
			
			// Runs on every successful call, so a change to the contacts setting takes effect the
			// next time any method goes through initDB.
			loadFreeContacts(langID);
			return true;
    	}
    	
    	return false;
    }
    
    /**
     * Writes pending edits through TSwipe.writeDB before releasing the engine slot, so changes
     * from addUserWord, deleteWord and setWordFreq reach the file. Returns false when the slot is
     * null or was not initialized.
     */
    public boolean releaseDB(int langID) {
    	DB db = mDBs[langID];
    	
		if (db != null) {
        	if (db.isInit) {
    			if (db.isWrite) {
    				TSwipe.writeDB(langID);
    	        	db.isWrite = false;
    			}
    			TSwipe.releaseDB(langID);
	        	db.isInit = false;
	        	return true;
        	}
    	}
		return false;
    }

    /**
     * Saves pending edits without unloading. Clearing isWrite means a second call writes nothing
     * until another edit.
     */
    public void writeDB(int langID) {
    	DB db = mDBs[langID];

    	if (db != null) {
        	if (db.isInit) {
    			if (db.isWrite) {
    				TSwipe.writeDB(langID);
    	        	db.isWrite = false;
    			}
        	}
    	}
    }
    
    /**
     * Each release writes its own pending edits first; callers rely on this before copying or
     * replacing the files.
     */
    public void releaseDBs() {
    	releaseDB(1);
    	releaseDB(2);
    	releaseDB(3);
    	releaseDB(4);
    	releaseDB(5);
    }

    public void writeDBs() {
    	writeDB(1);
    	writeDB(2);
    	writeDB(3);
    	writeDB(4);
    	writeDB(5);
    }

    /**
     * Copies each non-empty language file and tswipe.db to BACKUP_PATH exactly as they are on
     * disk. backupSQLite leaves the SQLite connection closed until the next initSQLite call.
     */
    public void backupDBs() {
    	backupDB(1); 
    	backupDB(2);
    	backupDB(3);
    	backupDB(4);
    	backupDB(5);
    	backupSQLite();
    }

    /**
     * Skips missing and zero-length files, so an empty file never overwrites a good backup.
     * Returns the result of the copy.
     */
    public final boolean backupDB(int langID) {
    	DB db = mDBs[langID];
    	
    	File f = new File(DATABASE_PATH + db.fileName);
    	if (f.isFile() && f.length() > 0) {
    		return copyFile(DATABASE_PATH + db.fileName, BACKUP_PATH + db.fileName);
    	}
    	return false;
    }

    /**
     * The connection is closed first, so no open handle holds tswipe.db while it is copied.
     */
    public final boolean backupSQLite() {
    	releaseSQLite(); // Close for copying
    	return copyFile(DATABASE_PATH + SQLITE_FILE_NAME, BACKUP_PATH + SQLITE_FILE_NAME);
    }

    /**
     * The released language slots reload from the restored files on their next initDB call.
     */
    public void restoreDBs() {
    	releaseDBs(); // Close for reInit, before the files are replaced

    	restoreDB(1);
    	restoreDB(2);
    	restoreDB(3);
    	restoreDB(4);
    	restoreDB(5);
    	restoreSQLite();
    }

    /**
     * A missing or empty backup leaves the live file untouched and returns false. initDB uses that
     * result to decide whether to fall back to the asset seed.
     */
    public final boolean restoreDB(int langID) {
    	DB db = mDBs[langID];
    	
    	File f = new File(BACKUP_PATH + db.fileName);
    	if (f.isFile() && f.length() > 0) {
    		return copyFile(BACKUP_PATH + db.fileName, DATABASE_PATH + db.fileName);
    	}
    	return false;
    }

    public final boolean restoreSQLite() {
    	releaseSQLite(); // Close for copying
    	return copyFile(BACKUP_PATH + SQLITE_FILE_NAME, DATABASE_PATH + SQLITE_FILE_NAME);
    }

    /**
     * Writes the user words of all five languages, then the fast messages and the five next-word
     * tables, as text files in DATABASE_PATH. The SQLite exports are skipped when tswipe.db cannot
     * be opened.
     */
    public void exportDBs() {
    	exportDB(1);
    	exportDB(2);
    	exportDB(3);
    	exportDB(4);
    	exportDB(5);

	    if (initSQLite()) {
	    	exportFastMessage();

	    	exportFastWord(1);
	    	exportFastWord(2);
	    	exportFastWord(3);
	    	exportFastWord(4);
	    	exportFastWord(5);
	    }
    }

    /**
     * Reads the files exportDBs writes. Fast message and next-word tables are replaced wholesale,
     * while user words are added to whatever the engine already holds.
     */
    public void importDBs() {
    	importDB(1);
    	importDB(2);
    	importDB(3);
    	importDB(4);
    	importDB(5);
    	
        if (initSQLite()) {
	    	importFastMessage();
	    	
	    	importFastWord(1, null);
	    	importFastWord(2, null);
	    	importFastWord(3, null);
	    	importFastWord(4, null);
	    	importFastWord(5, null);
        }
    }

    /**
     * Writes a language's user-added words as UTF-16 text. DataOutputStream writes each char
     * big-endian, after the 0xFEFF mark that importDB checks. Each line is word, tab, alternative
     * form, tab, frequency for version-2 dictionaries, or word, tab, frequency otherwise. For
     * example, a version-1 word "hello" with frequency 12 becomes "hello\t12\n". The file is
     * overwritten each time.
     */
    public final int exportDB(int langID) {
    	int nCount = 0;
    	
    	if (initDB(langID)) {
        	DB db = mDBs[langID];
        	
        	String fileName = DATABASE_PATH + db.exportFileName;
        	String word, wordV2, freqStr, line;
        	int freq;
        	
            try {
                FileOutputStream fout = new FileOutputStream(fileName, false);
            	BufferedOutputStream out = new BufferedOutputStream(fout);
            	DataOutputStream dos = new DataOutputStream(out);
            	try {

            	int version = TSwipe.getDBVersion(langID);
            	
            	dos.writeChar((char) 0xFEFF); // UNICODE Sign
            	
            	word = TSwipe.findFirstWordUser(langID);
            	// The engine iterates its user words. getFoundWordFreq and getFoundWordV2 read the
            	// entry the iterator is on, so they must be called before findNextWordUser
            	// advances it.
            	while (word != null) {
            		freq = TSwipe.getFoundWordFreq(langID);
            		if (version == 2) {
                		wordV2 = TSwipe.getFoundWordV2(langID);
                		if (wordV2 == null) wordV2 = "";
                		freqStr = Integer.toString(freq);
            			line = word + "\t" + wordV2 + "\t" + freqStr + "\n";
            		} else {
                		freqStr = Integer.toString(freq);
            			line = word + "\t" + freqStr + "\n";
            		}
            	    dos.writeChars(line);
            		word = TSwipe.findNextWordUser(langID);
            	}
            	
            	dos.flush();
            	} finally {
            		dos.close();
            	}
            } catch (IOException e){
            	Log.e("TSwipe", e.getMessage());
            }
    	}
    	
    	return nCount;
    }

    /**
     * Reads UTF-16 chars up to a newline or the end of the stream and returns the trimmed text,
     * never null. At end of input it returns the empty string, the same result a blank line gives,
     * so callers treat an empty result as the end of the file.
     */
    private final String readLine(DataInputStream dis) {
    	String str = "";
    	
    	try {
    		char c;
    		do {
    			c = dis.readChar();
    			if (c == '\n') break;
    			str += c;
    		} while (true);
    	} catch (EOFException e) {
    	} catch (IOException e) {
    	}
    	
    	str = str.trim();
    	return str;
    }
    
    /**
     * Reads the file exportDB writes and adds each line through addUserWord, which marks the
     * dictionary dirty; existing words are kept. Lines split on tabs. "abc\txyz\t7" gives word
     * abc, alternative xyz and frequency 7. In "abc\t12" there is no second tab, so the index is
     * -1, substring(0) keeps "12" and the alternative stays empty. A line without tabs is a word
     * with frequency 0, as is a non-numeric frequency.
     */
    public final int importDB(int langID) {
    	int nCount = 0;
    	
    	if (initDB(langID)) {
        	DB db = mDBs[langID];
        	
        	String fileName = DATABASE_PATH + db.exportFileName;
        	String line;
        	
        	try {
        		FileInputStream fis = new FileInputStream(fileName);
        		BufferedInputStream bis = new BufferedInputStream(fis);
        		DataInputStream dis = new DataInputStream(bis);
        		try {
        		
	        	// A file without the leading 0xFEFF is ignored entirely, including one written
	        	// little-endian, whose first char reads as 0xFFFE here.
	        	if (dis.readChar() == (char) 0xFEFF) { // UNICODE Sign
	        		line = readLine(dis);
	        		// The loop ends at the first blank line as well as at end of file.
	        		while (line != null && line.length() > 0) {
	        			String word, wordV2 = "", freqStr;
	        			int freq = 0;
	        			
	        			int i = line.indexOf('\t');
	        			if (i >= 0) {
	        				word = line.substring(0, i);
	        				line = line.substring(i + 1);
		        			
		        			i = line.indexOf('\t');
		        			if (i >= 0) {
		        				wordV2 = line.substring(0, i);
		        			}
		        			
			        		freqStr = line.substring(i + 1);
			        		try {
			        			freq = Integer.parseInt(freqStr);
			        		} catch (NumberFormatException e1) {
			        			freq = 0;
			        		}
	        			} else {
	        				word = line;
	        			}
	        			
	        			word = word.toLowerCase();
	        			
	        			addUserWord(langID, word, wordV2, freq);
	        			
	        			line = readLine(dis);
	        		}
	        	}
	        	} finally {
	        		dis.close();
	        	}
			} catch (IOException e) {
            	Log.e("TSwipe", e.getMessage());
			}
    	}
    	
    	return nCount;
    }

	/**
	 * Dumps the fastmessage table to tswipe_fast_message_export.txt as UTF-16 lines of message,
	 * tab, score, and returns the row count. The mark and rows are written only when there are
	 * rows. An empty table therefore leaves an empty file, which importFastMessage rejects without
	 * clearing anything. A missing table makes the query throw, and the general catch logs it.
	 */
	public final int exportFastMessage() {
		String c1;
		int nScore;
		String line;
		String[] colums = {COLUMN_MESSAGE, COLUMN_SCORE};
		String tableName = FAST_MESSAGE_TABLE_NAME;
		String fileName = "tswipe_fast_message_export.txt";
		Cursor cursor = null;
		int nCount = 0;
		
		if (initSQLite()) {
			try {
				cursor = mDB.query(tableName, colums, null, null, null, null, null);

				int nCol1 = cursor.getColumnIndex(COLUMN_MESSAGE);
				int nCol2 = cursor.getColumnIndex(COLUMN_SCORE);
				nCount = cursor.getCount();
				
				FileOutputStream fout = new FileOutputStream(DATABASE_PATH + fileName, false);
            	BufferedOutputStream out = new BufferedOutputStream(fout);
            	DataOutputStream dos = new DataOutputStream(out);
            	try {
            	
            	if (nCount > 0) {
					dos.writeChar((char) 0xFEFF); // UNICODE Sign
                	
					cursor.moveToFirst();
					do {
						c1 = cursor.getString(nCol1);
						nScore = cursor.getInt(nCol2);
						
						// Replace RETURN and TAB characters otherwise the importer can't read the file anymore.
						c1 = c1.replace("\n", "<CR>");
						c1 = c1.replace("\t", "<TAB>");
						
						line = c1 + "\t" + Integer.toString(nScore) + "\n";
	            	    dos.writeChars(line);
						// Checking isLast before moveToNext ends the do-while on the last row. The
						// loop only runs after the row-count check, so moveToFirst always lands on
						// a row.
						if (cursor.isLast()) break;
						cursor.moveToNext();
					} while (true);
            	}
            	
            	dos.flush();
            	} finally {
            		dos.close();
            	}
			} catch (IOException e) {
			} catch (Exception e) {
            	Log.e("TSwipe", e.getMessage());
			} finally {
				if (cursor != null) cursor.close();
			}
		}

		return nCount;
	}

	/**
	 * Replaces the whole fastmessage table with the rows in tswipe_fast_message_export.txt. Lines
	 * without a tab are skipped, and an unparsable score becomes 0. A missing file, an empty file,
	 * or a first char other than 0xFEFF leaves the table unchanged.
	 */
	public final int importFastMessage() {
		String c1;
		String line;
		String tableName = FAST_MESSAGE_TABLE_NAME;
		String fileName = DATABASE_PATH + "tswipe_fast_message_export.txt";
		int nCount = 0;

		if (initSQLite()) {
			try {
				FileInputStream fis = new FileInputStream(fileName);
        		BufferedInputStream bis = new BufferedInputStream(fis);
        		DataInputStream dis = new DataInputStream(bis);
        		try {
        		
	        	if (dis.readChar() == (char) 0xFEFF) { // UNICODE Sign
					// The clear and all inserts share one transaction. endTransaction without
					// setTransactionSuccessful rolls them back.
					mDB.beginTransaction();
					// Insert each imported message
					SQLiteStatement sm = mDB.compileStatement("INSERT INTO " + tableName + "(message, score) VALUES(?, ?);");
					try {
		        		// Clear DataBase
		        		clearFastMessage();

						int i, nScore;

						line = readLine(dis);
		        		while (line != null && line.length() > 0) {
			    			i = line.indexOf('\t');
			    			if (i >= 0) {
			    				c1 = line.substring(0, i);
			    				nScore = 0;
			    				try {
			    					nScore = Integer.parseInt(line.substring(i + 1));
			    				} catch (Exception e1) {
			    				}

			    				// Restore the RETURN and TAB characters replaced by the exporter.
	    						c1 = c1.replace("<CR>", "\n");
	    						c1 = c1.replace("<TAB>", "\t");

		    				    sm.bindString(1, c1);
		    				    sm.bindLong(2, nScore);
		    				    sm.execute();
			    			}

		    				line = readLine(dis);
		        		}

	    				mDB.setTransactionSuccessful();
	    			} finally {
	    				sm.close();
	    				mDB.endTransaction();
	    			}
	        	}
	        	} finally {
	        		dis.close();
	        	}
			} catch (IOException e) {
			} catch (Exception e) {
            	Log.e("TSwipe", e.getMessage());
			}
		}

		return nCount;
	}

	/**
	 * Same file format as exportFastMessage, for a language's next-word table: each row becomes
	 * word, tab, next_words, written to the language's export file, with no placeholder
	 * replacement. Returns the row count, and writes an empty file when the table has no rows.
	 */
	public final int exportFastWord(int langID) {
		String c1, c2;
		String line;
		String tableName = getFastWordTable(langID);
		String fileName = getFastWordExportFileName(langID);
		String[] colums = {COLUMN_WORD, COLUMN_NEXT_WORDS};
		Cursor cursor = null;
		int nCount = 0;
		
		if (initSQLite()) {
			try {
				cursor = mDB.query(tableName, colums, null, null, null, null, null);

				int nCol1 = cursor.getColumnIndex(COLUMN_WORD);
				int nCol2 = cursor.getColumnIndex(COLUMN_NEXT_WORDS);
				nCount = cursor.getCount();
				
				FileOutputStream fout = new FileOutputStream(DATABASE_PATH + fileName, false);
            	BufferedOutputStream out = new BufferedOutputStream(fout);
            	DataOutputStream dos = new DataOutputStream(out);
            	try {

            	if (nCount > 0) {
					dos.writeChar((char) 0xFEFF); // UNICODE Sign
                	
					cursor.moveToFirst();
					do {
						c1= cursor.getString(nCol1);
						c2 = cursor.getString(nCol2);
						line = c1 + "\t" + c2 + "\n";
						
	            	    dos.writeChars(line);
						if (cursor.isLast()) break;
						cursor.moveToNext();
					} while (true);
            	}
            	
            	dos.flush();
            	} finally {
            		dos.close();
            	}
			} catch (IOException e) {
			} catch (Exception e) {
            	Log.e("TSwipe", e.getMessage());
			} finally {
				if (cursor != null) cursor.close();
			}
		}

		return nCount;
	}

	/**
	 * Replaces a language's next-word table with the lines of an export file. A non-null
	 * loadFileName is a full path used instead of the default export name under DATABASE_PATH.
	 * Both columns are lowercased, matching insertFastWord and the lowercase lookups in
	 * getFastWord. Lines split on the first tab, so "hi\tthere;you" stores word hi and next_words
	 * there;you. Clearing and inserting share one transaction, so any failure rolls back to the
	 * old rows.
	 */
	public final int importFastWord(int langID, String loadFileName) {
		String c1, c2;
		String line;
		String tableName = getFastWordTable(langID);
		String fileName;
		int nCount = 0;

		if (initSQLite()) {
			try {
				if (loadFileName != null) {
					fileName = loadFileName;
				} else {
					fileName = DATABASE_PATH + getFastWordExportFileName(langID);
				}
				
				FileInputStream fis = new FileInputStream(fileName);
        		BufferedInputStream bis = new BufferedInputStream(fis);
        		DataInputStream dis = new DataInputStream(bis);
        		try {
        		
	        	if (dis.readChar() == (char) 0xFEFF) { // UNICODE Sign
					mDB.beginTransaction();
					// Insert each imported word
					SQLiteStatement sm = mDB.compileStatement("INSERT INTO " + tableName + "(word, next_words) VALUES(?, ?);");
					try {
		        		// Clear DataBase
		        		clearFastWord(langID);

						line = readLine(dis);
		        		while (line != null && line.length() > 0) {
			    			int i = line.indexOf('\t');
			    			if (i >= 0) {
			    				c1 = line.substring(0, i);
			    				c2 = line.substring(i + 1);
			    				
			    				c1 = c1.toLowerCase();
			    				c2 = c2.toLowerCase();

		    				    sm.bindString(1, c1);
		    				    sm.bindString(2, c2);
		    				    sm.execute();
			    			}

		    				line = readLine(dis);
		        		}

	    				mDB.setTransactionSuccessful();
	    			} finally {
	    				sm.close();
	    				mDB.endTransaction();
	    			}
	        	}
	        	} finally {
	        		dis.close();
	        	}
			} catch (IOException e) {
			} catch (Exception e) {
            	Log.e("TSwipe", e.getMessage());
			}
		}

		return nCount;
	}

	/**
	 * Copies rows from the legacy shared table fastword into the per-language table. For ID 1 it
	 * keeps rows whose word TSwipe.isEN accepts; for ID 2, rows TSwipe.isTH accepts.
	 * createFastWord calls it inside its own transaction, so the begin and end here nest within
	 * that one. The returned count is the number of legacy rows read, not the number inserted.
	 */
	public final int importOldFastWord(int langID) {
		String c1, c2;
		String[] colums = {COLUMN_WORD, COLUMN_NEXT_WORDS};
		String tableName = getFastWordTable(langID);
		Cursor cursor;
		int nCount = 0;
		
		if ((langID == 1 || langID == 2) && initSQLite()) {
			cursor = mDB.query("fastword", colums, null, null, null, null, null);
			int nCol1 = cursor.getColumnIndex(COLUMN_WORD);
			int nCol2 = cursor.getColumnIndex(COLUMN_NEXT_WORDS);
			nCount = cursor.getCount();
			
			if (nCount > 0) {
				try {
					cursor.moveToFirst();
					mDB.beginTransaction();
					SQLiteStatement sm = mDB.compileStatement("INSERT INTO " + tableName + "(word, next_words) VALUES(?, ?);");
					try {
						do {
							c1= cursor.getString(nCol1);
							c2 = cursor.getString(nCol2);
							
							if ((langID == 1 && TSwipe.isEN(c1)) || 
								(langID == 2 && TSwipe.isTH(c1))) {
							    sm.bindString(1, c1);
							    sm.bindString(2, c2);
							    sm.execute();
							}
							
							if (cursor.isLast()) break;
							cursor.moveToNext();
						} while (true);
						mDB.setTransactionSuccessful();
	    			} finally {
	    				sm.close();
	    				mDB.endTransaction();
	    			}
				} catch (Exception e) {
					Log.e("TSwipe", e.getMessage());
				}
			}
			
			cursor.close();
		}

		return nCount;
	}

    /**
     * Opens tswipe.db read-write on first use and returns whether a connection is available.
     * Without the file it opens nothing and returns false. mInitSQLite is set before the table
     * checks because isSQLiteTableExist and createFastWord call back into this method, and the
     * early flag makes those nested calls return true instead of reopening. Each fresh open
     * creates any missing per-language next-word table.
     */
    public boolean initSQLite() {
    	try {
	    	if (!mInitSQLite) {
	    		File f = new File(DATABASE_PATH + SQLITE_FILE_NAME);
	    		if (f.isFile()) {
	    			// OPEN_READWRITE without a create flag never creates the file; the isFile
	    			// check above already requires it to exist.
	    			mDB = SQLiteDatabase.openDatabase(DATABASE_PATH + SQLITE_FILE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
	    			mSQLiteLastModified = f.lastModified();
	    			mInitSQLite = true;
	    			
	    			if (!isSQLiteTableExist("fastword_en")) createFastWord(1);
	    			if (!isSQLiteTableExist("fastword_th")) createFastWord(2);
	    			if (!isSQLiteTableExist("fastword_ja")) createFastWord(3);
	    			if (!isSQLiteTableExist("fastword_es")) createFastWord(4);
	    			if (!isSQLiteTableExist("fastword_pl")) createFastWord(5);
	    		}
	    	}
		} catch (SQLiteException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
		
		// Whatever happened in the try, a null handle reports not ready and clears the flag.
		if (mDB == null || !mInitSQLite) {
			mInitSQLite = false;
			return false;
		}
		return true;
    }

	/**
	 * Also returns true when nothing was open. After closing, the next initSQLite call reopens the
	 * file.
	 */
	public boolean releaseSQLite() {
    	try {
	    	if (mInitSQLite) {
				mDB.close();
				mInitSQLite = false;
			}
    	} catch (SQLiteException e) {
    		return false;
    	} catch (Exception e) {
    		return false;
    	}
    	return true;
    }
	
	/**
	 * Looks up tableName in sqlite_master, opening the connection if needed. Returns false when
	 * the store cannot be opened or the query fails. The name is compared literally, inside quotes
	 * in the selection text.
	 */
	public final boolean isSQLiteTableExist(String tableName) {
		Cursor cursor = null;
		String[] colums = {"name"};
		String selection;
		boolean bExist = false;
		
	    if (initSQLite()) {
	    	try {
				selection = "name='" + tableName + "'";
				cursor = mDB.query("sqlite_master", colums, selection, null, null, null, null);
				// Any returned row counts as existing; only the name column is fetched.
				if (cursor.getCount() > 0) bExist = true;
			} catch (Exception e) {
				Log.e("TSwipe", e.getMessage());
			} finally {
				if (cursor != null) cursor.close();
			}
	    }
	    
	    return bExist;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Lowercases the word and, for version-2 dictionaries, converts it with
	 * TSwipe.decompositeWord, the form that matchWord and listWords search; wordV2In is passed
	 * unchanged. A successful add marks the slot dirty, so releaseDB or writeDB saves it.
	 */
	public boolean addUserWord(int langID, String wordIn, String wordV2In, int freqIn) {
		if (initDB(langID)) {
	    	DB db = mDBs[langID];
	    	String word = wordIn.toLowerCase();
	    	if (TSwipe.addUserWord(langID, (TSwipe.getDBVersion(langID) == 2 ? TSwipe.decompositeWord(word) : word), wordV2In, freqIn)) {
	    		db.isWrite = true;
	    		return true;
	    	}
		}
		return false;
	}
	
	/**
	 * Applies the same word conversion as addUserWord, plus lowercasing of wordV2In, and marks the
	 * slot dirty when the engine reports a deletion.
	 */
	public boolean deleteWord(int langID, String wordIn, String wordV2In) {
		if (initDB(langID)) {
	    	DB db = mDBs[langID];
	    	String word = wordIn.toLowerCase();
	    	if (TSwipe.deleteWord(langID, (TSwipe.getDBVersion(langID) == 2 ? TSwipe.decompositeWord(word) : word), wordV2In.toLowerCase())) {
	    		db.isWrite = true;
				return true;
	    	}
		}
		return false;
	}
	
	/**
	 * Sets the frequency of an exact existing word, or with increase adds to it. For example,
	 * stored 10 with freqIn 3 becomes 13 with increase and 3 without. The engine is searched by
	 * the first two characters and the length, so words shorter than two characters return false
	 * at once. Among the entries returned, only an exact string match changes. An absent word
	 * returns false and nothing is added.
	 */
	public boolean setWordFreq(int langID, String wordIn, int freqIn, boolean increase) {
		char c1, c2;
		String word, userWord;
		boolean bResult = false;
		
		if (initDB(langID)) {
			if (wordIn.length() > 1) {
		    	DB db = mDBs[langID];
		    	
				word = wordIn.toLowerCase();
				if (TSwipe.getDBVersion(langID) == 2) {
					word = TSwipe.decompositeWord(word);
				}
				c1 = word.charAt(0);
				c2 = word.charAt(1);
				userWord = TSwipe.findFirstWordWo(langID, c1, c2, word.length(), 0);
				while (userWord != null) {
					if (userWord.compareTo(word) == 0) {
						if (increase) {
							freqIn += TSwipe.getFoundWordFreq(langID);
						}
						TSwipe.setFoundWordFreq(langID, freqIn);
						bResult = true;
						break;
					}
					userWord = TSwipe.findNextWordWo(langID);
				}
				
		    	if (bResult) db.isWrite = true;
			}
				
		}
		return bResult;
	}
	
	public final int countENWords() {
		return TSwipe.getWordCount(1);
	}

	public final int countTHWords() {
		return TSwipe.getWordCount(2);
	}

	public final int countWords(int langID) {
		return TSwipe.getWordCount(langID);
	}

	public final int getDBVersion(int langID) {
		return TSwipe.getDBVersion(langID);
	}

	/**
	 * Appends to three parallel lists every dictionary entry matching keyword and returns how many
	 * it appended; an empty keyword yields nothing. The engine is searched by the first two
	 * characters and the keyword length, and c2 stays 0 for a one-character keyword. For version-2
	 * dictionaries, the stored decomposed form is converted back with compositeWord and its
	 * alternative form is listed; otherwise the alternative is an empty string.
	 */
	public final int listWords(int langID, List<String> wordList, List<String> wordV2List, List<String> freqList, String keyword, boolean isExact) {
		int nVersion;
		char c1 = 0, c2 = 0;
		String word, wordV2, wordMatch;
		int nCount = 0;
		
		if (initDB(langID) && keyword.length() > 0) {
			wordMatch = keyword.toLowerCase();
			nVersion = TSwipe.getDBVersion(langID);
			if (nVersion == 2) {
				wordMatch = TSwipe.decompositeWord(wordMatch);
			}
			
			c1 = wordMatch.charAt(0);
			if (wordMatch.length() > 1) c2 = wordMatch.charAt(1);
			
			word = TSwipe.findFirstWordWo(langID, c1, c2, wordMatch.length(), 0);
			while (word != null) {
				// && binds tighter than ||, so this reads: exact mode needs an identical string;
				// otherwise a keyword shorter than three characters accepts every returned entry,
				// and a longer one requires the entry to start with it.
				if (isExact && word.compareTo(wordMatch) == 0 || 
					!isExact && (wordMatch.length() < 3 || word.indexOf(wordMatch) == 0)) {
					nCount++;
					
					wordV2 = "";
					if (nVersion == 2) {
						word = TSwipe.compositeWord(word);
						
						wordV2 = TSwipe.getFoundWordV2(langID);
						if (wordV2 == null) wordV2 = "";
					}
					
	            	wordList.add(word);
	            	wordV2List.add(wordV2);
					freqList.add(Integer.toString(TSwipe.getFoundWordFreq(langID)));
				}
				
				word = TSwipe.findNextWordWo(langID);
			}
		}
		return nCount;
	}

    public final int getWordCount() {
    	return mWords.size();
    }

    /**
     * Builds the displayed swipe suggestions from mWords. The top result and its alternative come
     * first, then the popular entry when set, then the rest in ranked order up to index 49,
     * skipping the popular index so it is not added twice. A final pass from the end removes any
     * entry equal to an earlier one, so first occurrences keep their places; "the", "The", "the"
     * becomes "the", "The". Null alternatives are left out.
     */
    public final void getWords(List<CharSequence> list) {
    	list.clear();
    	
    	int nCount = mWords.size();
    	if (nCount > 0) {
	    	Word word = mWords.get(0);
	    	list.add(word.word);
	    	if (word.wordV2 != null) list.add(word.wordV2);
	    	
	    	if (mPopular) {
	        	word = mWords.get(mPopularIndex);
	        	list.add(word.word);
	        	if (word.wordV2 != null) list.add(word.wordV2);
	    	}
	    	
	    	for (int i = 1; i < nCount; i++) {
	    		if (i >= MAX_SUGGESTIONS) break;
	    		if (i == mPopularIndex) continue;
	    		
	    		word = mWords.get(i);
	    		list.add(word.word);
	        	if (word.wordV2 != null) list.add(word.wordV2);
	    	}
	    	
	    	String str1, str2;
			for (int i = list.size() - 1; i > 0; i--) {
				str1 = list.get(i).toString();
				for (int j = 0; j < i; j++) {
					str2 = list.get(j).toString();
					if (str1.compareTo(str2) == 0) {
						list.remove(i);
						break;
					}
				}
			}
    	}
    }

    /**
     * The index accessors return a fallback instead of throwing when index is at or past the end
     * of mWords: "", 0, -1000, 0, 0, false and false respectively.
     */
    public final String getWord(int index) {
		return (index < mWords.size() ? mWords.get(index).word : "");
    }

    /**
     * Returns "" while mPopularIndex is -1, the value clearWords sets.
     */
    public final String getPopularWord() {
		return (mPopularIndex >= 0 ? mWords.get(mPopularIndex).word : "");
    }

    public final int getWordFreq(int index) {
		return (index < mWords.size() ? mWords.get(index).freq : 0);
    }

    public final int getWordScore(int index) {
		return (index < mWords.size() ? mWords.get(index).score : -1000);
    }

    public final int getWordVectorScore(int index) {
		return (index < mWords.size() ? mWords.get(index).vectorScore : 0);
    }

    public final int getWordVectorMatchScore(int index) {
		return (index < mWords.size() ? mWords.get(index).vectorMatchScore : 0);
    }

    public final boolean isWordVectorFinished(int index) {
		return (index < mWords.size() ? mWords.get(index).vectorFinished : false);
    }

    public final boolean isWordMatchPath(int index) {
		return (index < mWords.size() ? mWords.get(index).matchPath : false);
    }

    public final long getQueryInterval() {
    	return mQueryInterval;
    }

    public final long getScoreInterval() {
    	return mScoreInterval;
    }

    public final boolean isPopular() {
    	return mPopular;
    }

    public final boolean isSubset() {
    	return mSubset;
    }

    public final boolean isNearby() {
    	return mNearby;
    }

	/**
	 * matchWord calls this first, so a failed initDB leaves empty results rather than results from
	 * the previous match.
	 */
	private void clearWords() {
    	mWords.clear();
    	mWordAList.clear();
    	mPopular = false;
    	mPopularIndex = -1;
    	mNearby = false;
    	mSubset = false;
	}
	
	/**
	 * Maps a displayed string back to its base word: it searches mWordAList for an entry whose
	 * word or alternative form equals the string. Returns the input itself when nothing matches.
	 */
	public final String getBaseWord(String wordV2) {
		WordA wordA;
		
		for (int i = 0; i < mWordAList.size(); i++) {
			wordA = mWordAList.get(i);
			if (wordA.word.compareTo(wordV2) == 0 || (wordA.wordV2 != null && wordA.wordV2.compareTo(wordV2) == 0)) {
				return wordA.word;
			}
		}
		
		return wordV2;
	}	

    /**
     * Returns up to nCount characters, starting at the first position whose character
     * TSwipe.isFirstChar accepts and cut short at the end of the text; returns "" if none is
     * accepted. For example, in a 5-character text where the first accepted character is at
     * position 2, nCount 4 gives positions 2 to 4, three characters.
     */
    public String getFirstString(String sText, int nCount) {
    	String sFirst = "";
    	int nLength = sText.length();
    	
    	for (int i = 0; i < nLength; i++) {
    		char c = sText.charAt(i);
    		if (!TSwipe.isFirstChar(c)) continue;
    		if (i + nCount <= nLength) {
    			sFirst = sText.substring(i, i + nCount);
    		} else {
    			sFirst = sText.substring(i, nLength);
    		}
    		break;
    	}
    	
    	return sFirst;
    }

    /**
     * Doubles every single quote so the text can sit inside a quoted SQL literal: "don't" becomes
     * "don''t" and "it'" becomes "it''". An empty string stays empty.
     */
    private String formatApostropheString(String str) {
    	String s = "";
    	int i = 0;
    	do {
    		int nApostrophe = str.indexOf('\'', i);
    		if (nApostrophe < 0) {
    			s += str.substring(i);
    			break;
    		}
    		s += str.substring(i, nApostrophe);
    		s += "''";
    		i = nApostrophe + 1;
    	} while (i < str.length());
    	
    	return s;
    }

    /**
     * Lowercasing first matches the lowercase values that insertFastWord and updateFastWord store,
     * so the word='...' comparisons line up.
     */
    private String formatString(String str) {
		str = str.toLowerCase();
		return formatApostropheString(str);
    }
    	

	/**
	 * Ranks mWords in place, so entries for which compareWords returns -1 against others come
	 * first.
	 */
	public void sortWords() {
		if (mWords.size() <= 1) return;

		quickSortWords(0, mWords.size() - 1);
	}

	/**
	 * Returns -1 when w1 ranks before w2 and 1 when after, deciding in stages. A vectorMatchScore
	 * gap over 5 decides first, then a vectorScore gap over 5. Otherwise, when the score gap is at
	 * most 100, a path-matching word wins if it also has higher frequency or vector score, and
	 * with frequency-based swiping a large enough frequency ratio decides. If nothing has decided
	 * yet, a score gap over 5 decides, then frequency, then the longer word.
	 */
	public int compareWords(Word w1, Word w2) {
		// Example for the first stage: vectorMatchScore 20 against 12 is a gap of 8, so w1 ranks
		// first. 20 against 17 is a gap of 3 and falls through to the vectorScore test.
		int result, val;

		// Compare vector scores first
		if (w1.vectorMatchScore > w2.vectorMatchScore && w1.vectorMatchScore - w2.vectorMatchScore > 5) {
			result = -1;
		} else if (w1.vectorMatchScore < w2.vectorMatchScore && w2.vectorMatchScore - w1.vectorMatchScore > 5) {
			result = 1;
		} else if (w1.vectorScore > w2.vectorScore && w1.vectorScore - w2.vectorScore > 5) {
			result = -1;
		} else if (w1.vectorScore < w2.vectorScore && w2.vectorScore - w1.vectorScore > 5) {
			result = 1;
		} else {		
			// val is the absolute score gap used by both the frequency test and the final score
			// test. Scores 300 and 304 give val 4, under the 5-point margin, so unless an earlier
			// test returns, frequency decides: frequencies 2 and 9 put the second word first.
			if (w1.score > w2.score) {
				val = w1.score - w2.score;
			} else {
				val = w2.score - w1.score;
			}
			
			if (val <= 100) {
				// การแพ้ชนะกันจะพิจารณาว่าระยะทางของสองคำมีความใกล้เคียงกันมากแค่ไหนก่อน ถ้าไม่ต่างกันเท่าไหร่ก็ให้เลือก keyword ที่อยู่ใน path ของลายเซ็นมากกว่าก่อน
				if (w1.matchPath && !w2.matchPath && 
						(w1.freq > w2.freq || w1.vectorScore > w2.vectorScore)) {
					result = -1;
					return result;
				} else if (!w1.matchPath && w2.matchPath && 
							(w1.freq < w2.freq || w1.vectorScore < w2.vectorScore)) {
					result = 1;
					return result;
				}
		
				// ความถี่
				if (TSwipe.mSettingValues.swipeBaseOnFrequency) {
					// The ratio uses integer division: freq 500 against 10 gives 50, which beats
					// val 30, so w1 ranks first; with val 60 this test does not decide. A zero
					// frequency on the smaller side loses whenever the other is larger.
					if (w1.freq > w2.freq && (w2.freq == 0 || w1.freq / w2.freq > val)) {
						result = -1;
						return result;
					} else if (w1.freq < w2.freq && (w1.freq == 0 || w2.freq / w1.freq > val)) {
						result = 1;
						return result;
					}
				} 
			}
		
			// Score
			if (w1.score > w2.score && val > 5) {
				result = -1;
			} else if (w1.score < w2.score && val > 5) {
				result = 1;
			} else if (w1.freq > w2.freq) {
				result = -1;
			} else if (w1.freq < w2.freq) {
				result = 1;
			} else {
				// หาก  w1.score==w2.score   แปลว่า เป็นสมาชิกของคลาสระยะทาง (keyword) เดียวกัน  ... 
				// ก็เปรียบเทียบว่าตัวใหญ่กว่าถือเป็น superset ของอีกตัว
				if (w1.word.length() > w2.word.length()) {
					result = -1;
				} else if (w1.word.length() < w2.word.length()) {
					result = 1;
				} else {
					result = 0;
				}
			}
		}
		
		return result;
	}

	/**
	 * Swaps the field contents of two Word objects rather than their list positions, so each
	 * object stays at its index.
	 */
	private void exchangeWords(Word x, Word y) {
		Word z = new Word();
		z.copy(x);
		x.copy(y);
		y.copy(z);
	}

	/**
	 * Recursive quicksort of mWords between iLo and iHi inclusive, using the first element as
	 * pivot. lo skips entries ranking at or before the pivot, hi skips entries ranking after it,
	 * and out-of-place pairs are swapped. The pivot keeps its content because lo passes iLo on the
	 * first step (the pivot compares as 0 against itself) and every swap uses higher indices. The
	 * final exchange moves the pivot to hi, between the two recursively sorted ranges.
	 */
	public void quickSortWords(int iLo, int iHi) {
		int lo = iLo;
		int hi = iHi;
		
		if (hi - lo < 1) return;
		
		Word mid = mWords.get(lo);
		while (hi > lo) {
			while (compareWords(mWords.get(lo), mid) <= 0 && lo <= iHi && hi > lo) {
				lo++;
			}
			
			while (compareWords(mWords.get(hi), mid) > 0 && hi >= iLo && hi >= lo) {
				hi--;
			}
			
			if (hi > lo) {
				exchangeWords(mWords.get(lo), mWords.get(hi));
			}
		}
		exchangeWords(mWords.get(iLo), mWords.get(hi));
		
		quickSortWords(iLo, hi - 1);
		quickSortWords(hi + 1, iHi);
	}

    /**
     * Runs one swipe lookup, fills mWords and returns the number of candidates. It takes the first
     * two path characters, each replaced by 0 unless TSwipe.isFirstChar accepts it, plus trailing
     * accepted characters and the keys beside the first and last keys. Depending on proxLevel and
     * the direction flags, neighbour characters are added to keyword to form matchKeyword and to
     * distanceword to form distanceMatch, with distanceScores kept aligned. Each engine hit is
     * scored, the list is sorted, and mSubset and mNearby are derived. pathword needs at least two
     * characters.
     */
    public final int matchWord(int langID, int proxLevel, boolean proxUp, boolean proxDown, boolean proxLeft, boolean proxRight, 
    		String lastChar, String pathword, String keyword, int keywordMinLength, 
			String scoreword, String distanceword, int[] distanceScores) {
		char first1, first2 = 0;		// first char, second char
		char last1 = 0, last2 = 0, last3 = 0, last4 = 0;	// last label chars
		char lastA = 0, lastB = 0;
		int i;
		
		clearWords();
		if (initDB(langID)) {
			first1 = pathword.charAt(0);
			if (!TSwipe.isFirstChar(first1)) first1 = 0;
			
			if (pathword.length() > 1) {
				first2 = pathword.charAt(1);
				if (!TSwipe.isFirstChar(first2)) first2 = 0;
			}
			
			// Collect up to four distinct last chars, scanning from the end of the path
			for (i = pathword.length() - 1; i >= 0; i--) {
				char c = pathword.charAt(i);

				if (TSwipe.isLastChar(c)) {
					// If every character is accepted, path "abkjkh" gives last1 h, last2 k, last3
					// j and last4 b; the second k is skipped as a repeat.
					if (last1 == 0) {
						last1 = c;
					} else if (last2 == 0) {
						if (c != last1) last2 = c;
					} else if (last3 == 0) {
						if (c != last1 && c != last2) last3 = c;
					} else if (last4 == 0 && c != last1 && c != last2 && c != last3) {
						last4 = c;
						break;
					}
				}
			}
			
			// When the first path character has no key index, the lookup is skipped and 0 is
			// returned, with mWords already cleared.
			int nCharIndex = TSwipe.getCharIndex(langID, pathword.charAt(0));
			if (nCharIndex >= 0) {
				// Neighbours of the first key: low 16 bits hold the first char, high 16 bits the second
				int nLeft = TSwipe.getCharsAt(langID, nCharIndex, -1, 0);
				int nRight = TSwipe.getCharsAt(langID, nCharIndex, 1, 0);
				int nUp = TSwipe.getCharsAt(langID, nCharIndex, 0, -1);
				int nDown = TSwipe.getCharsAt(langID, nCharIndex, 0, 1);
				char leftFirst1 = (char) (nLeft & 0xFFFF);
				char leftFirst2 = (char) ((nLeft & ~0xFFFF) >> 16);
				char rightFirst1 = (char) (nRight & 0xFFFF);
				char rightFirst2 = (char) ((nRight & ~0xFFFF) >> 16);
				char upFirst1 = (char) (nUp & 0xFFFF);
				char upFirst2 = (char) ((nUp & ~0xFFFF) >> 16);
				char downFirst1 = (char) (nDown & 0xFFFF);
				char downFirst2 = (char) ((nDown & ~0xFFFF) >> 16);
				
				// Neighbours of the last key
				char lastWordChar = pathword.charAt(pathword.length() - 2);
				nCharIndex = TSwipe.getCharIndex(langID, lastWordChar);
				if (nCharIndex >= 0) {
					nLeft = TSwipe.getCharsAt(langID, nCharIndex, -1, 0);
					nRight = TSwipe.getCharsAt(langID, nCharIndex, 1, 0);
					
					// Drop the neighbour on the side the path came from
					for (i = pathword.length() - 4; i >= 0; i -= 2) {
						int nPrevIndex = TSwipe.getCharIndex(langID, pathword.charAt(i));
						if (nPrevIndex != nCharIndex && nPrevIndex >= 0) {
							int dir = TSwipe.getDirection(langID, nPrevIndex, nCharIndex);
							if (dir == 3) {
								nLeft = 0;
							} else if (dir == 7) {
								nRight = 0;
							}
							break;
						}
					}
				} else {
					// With no known last key there are no side neighbours; if proxLastChar stays
					// on, these zeros become spaces below.
					nLeft = 0;
					nRight = 0;
				}
				char lastLeft1 = (char) (nLeft & 0xFFFF);
				char lastLeft2 = (char) ((nLeft & ~0xFFFF) >> 16);
				char lastRight1 = (char) (nRight & 0xFFFF);
				char lastRight2 = (char) ((nRight & ~0xFFFF) >> 16);
				
				int nDistLen = distanceword.length();
				// Each enabled direction appends its first neighbour of the first key if present,
				// and always a second slot, holding a space when the second neighbour is 0. For
				// example, left neighbours 'a' and none give "a ", so leftWord has at most 8
				// characters.
				String leftWord = "";
				boolean proxLastChar = true;
				
				// Level 2 or less drops the up and down neighbours. Level 1 or less also drops the
				// last-key extension, leaving only the left and right neighbours of the first key.
				if (proxLevel <= 2) {
					proxUp = false;
					proxDown = false;
				}
				if (proxLevel <= 1) {
					proxLastChar = false;
				}
				
				// Prefix the nearby chars of the first key
				if (proxLeft) {
					if (leftFirst1 > 0) leftWord += leftFirst1;
					if (leftFirst2 > 0) {
						leftWord += leftFirst2;
					} else {
						leftWord += ' ';
					}
				}
				if (proxRight) {
					if (rightFirst1 > 0) leftWord += rightFirst1;
					if (rightFirst2 > 0) {
						leftWord += rightFirst2;
					} else {
						leftWord += ' ';
					}
				}
				if (proxUp) {
					if (upFirst1 > 0) leftWord += upFirst1;
					if (upFirst2 > 0) {
						leftWord += upFirst2;
					} else {
						leftWord += ' ';
					}
				}
				if (proxDown) {
					if (downFirst1 > 0) leftWord += downFirst1;
					if (downFirst2 > 0) {
						leftWord += downFirst2;
					} else {
						leftWord += ' ';
					}
				}
				
				// Everything in matchKeyword and distanceMatch shifts right by nLeftLen, so
				// distanceScores must shift by the same amount to stay aligned.
				int nLeftLen = leftWord.length();
				
				// Shift the distance scores to make room for the prefix
				for (i = nDistLen + nLeftLen - 1; i >= nLeftLen; i--) {
					distanceScores[i] = distanceScores[i - nLeftLen];
				}
				// With nDistLen 5 and nLeftLen 2, entries 0 to 4 move to 2 to 6, copied from the
				// top down so none is overwritten before it is read, and entries 0 and 1 become 0.
				// distanceScores needs at least nDistLen + nLeftLen + 6 entries when both
				// last-char extensions below are added.
				for (; i >= 0; i--) {
					distanceScores[i] = 0;
				}
				
				String matchKeyword = leftWord + keyword;
				String distanceMatch = leftWord + distanceword;
				
				// Appends lastChar's first character and its second character or a space, then
				// four slots for the left and right neighbours of the last key, each 0 becoming a
				// space, and zeroes the matching distanceScores entries. For example, lastChar "e"
				// appends "e " followed by the four neighbour slots. An empty lastChar skips the
				// first pair, so the neighbour slots start right after the prefix and keyword.
				if (proxLastChar) {
					int nLastIndex = 0;
					if (lastChar.length() > 0) {
						lastA = lastChar.charAt(0);
						matchKeyword += lastA;
						distanceMatch += lastA;
						distanceScores[nDistLen + nLeftLen] = 0;
						
						if (lastChar.length() == 2) {
							lastB = lastChar.charAt(1);
						} else {
							lastB = ' ';
						}
						matchKeyword += lastB;
						distanceMatch += lastB;
						distanceScores[nDistLen + nLeftLen + 1] = 0;
						nLastIndex += 2;
					}
					
					if (lastLeft1 == 0) lastLeft1 = ' ';
					if (lastLeft2 == 0) lastLeft2 = ' ';
					if (lastRight1 == 0) lastRight1 = ' ';
					if (lastRight2 == 0) lastRight2 = ' ';
					
					matchKeyword = matchKeyword + lastLeft1 + lastLeft2 + lastRight1 + lastRight2;
					distanceMatch = distanceMatch + lastLeft1 + lastLeft2 + lastRight1 + lastRight2;
					distanceScores[nDistLen + nLeftLen + nLastIndex] = 0;
					distanceScores[nDistLen + nLeftLen + nLastIndex + 1] = 0;
					distanceScores[nDistLen + nLeftLen + nLastIndex + 2] = 0;
					distanceScores[nDistLen + nLeftLen + nLastIndex + 3] = 0;
				}
				
				int minLength = 2;
				
				// Holds the start time until after the loop, so the interval covers the two
				// precompute calls, the engine query and the scoring of every hit.
				mQueryInterval = System.currentTimeMillis();
				// Both are called once before the find loop, with matchKeyword and pathword
				// respectively. The loop then reads per-hit values through getVectorScore,
				// getVectorMatchScore and isVectorFinished.
				TSwipe.calInvalidScore(langID, matchKeyword, true);
				TSwipe.calVectorScore(langID, pathword, true);
				String word0 = TSwipe.findFirstMatchWordWd(langID, first1, first2, last1, last2, last3, last4, lastA, lastB,
					lastLeft1, lastLeft2, lastRight1, lastRight2, leftFirst1, leftFirst2, rightFirst1, rightFirst2,
					upFirst1, upFirst2, downFirst1, downFirst2, proxLeft, proxRight, proxUp, proxDown, proxLastChar,
					minLength, matchKeyword);
				while (word0 != null) {
					// The base form of word0 is used for scoring and path matching. The stored
					// word, alternative form and frequency come from the engine's current hit, so
					// these getters must run before findNextMatchWordWd advances.
					String base = TSwipe.wordToBaseWord(word0);
					
					Word word1 = new Word();
					word1.word = TSwipe.getFoundWord(langID);
					word1.wordV2 = TSwipe.getFoundWordV2(langID);
					word1.freq = TSwipe.getFoundWordFreq(langID);

					word1.score = TSwipe.calScore(langID, base, scoreword, distanceMatch, distanceScores);
					
					word1.vectorScore = TSwipe.getVectorScore();
					word1.vectorMatchScore = TSwipe.getVectorMatchScore();
					word1.vectorFinished = TSwipe.isVectorFinished();
					word1.matchPath = TSwipe.matchWord(pathword, base);
					
					mWords.add(word1);
					// The WordA entry keeps word, alternative, frequency and score for
					// getBaseWord, independent of how sortWords later rearranges mWords.
					mWordAList.add(new WordA(word1.word, word1.wordV2, word1.freq, word1.score));

		    		word0 = TSwipe.findNextMatchWordWd(langID, matchKeyword);
				}
				
				mQueryInterval = System.currentTimeMillis() - mQueryInterval;
				mScoreInterval = mQueryInterval;
				sortWords();
				
				// mSubset becomes true when TSwipe.matchWord accepts a lower-ranked word against
				// the top word, or when a lower-ranked word matches the path with a
				// vectorMatchScore at least the top word's. mNearby becomes true when the
				// runner-up's vector is finished or when the top word does not match the path.
				int nCount = mWords.size();
				if (nCount > 0) {
			    	Word word1 = mWords.get(0);
					for (i = 1; i < nCount; i++) {
			        	Word word2 = mWords.get(i);
			        			
						if (TSwipe.matchWord(word2.word, word1.word) || 
				        	(word1.vectorMatchScore <= word2.vectorMatchScore && word2.matchPath)) {
							mSubset = true;
							break;
						}
					}
					
					if (nCount > 1) {
			        	Word word2 = mWords.get(1);
						if (word2.vectorFinished) {
							mNearby = true;
						}
					}

					if (!word1.matchPath) {
						mNearby = true;
					}
				}
				
		    	// Version-2 dictionaries always report a subset, whatever the comparison above
		    	// found.
		    	if (TSwipe.getDBVersion(langID) == 2) {
		    		mSubset = true;
		    	}

		    	return nCount;
			}
		}
		
		return 0;
	}

	/**
	 * Appends typed-word suggestions to list and returns how many it added. For ID 3 with the
	 * external setting on, the candidate provider is asked first; if it returns a cursor, its rows
	 * are used and the local search is skipped, even when the cursor has no rows. Otherwise, for
	 * words of two or more characters, engine suggestions go into mWordAList, are sorted with
	 * WordAComparator, and are appended with their alternative forms while list has fewer than 50
	 * entries, checked before each suggestion.
	 */
	public final int getCandidate(int langID, List<CharSequence> list, String word) {
		String userWord;
		boolean bOpenWnn = true;
		int nCount = 0;

		if (langID == 3 && TSwipe.mSettingValues.openWnnOn) {
			try {
				String urlString = "content://tswipepro.openwnn/";
				Uri myURI = Uri.parse(urlString + "candidate/" + TSwipe.compositeWord(word));
				Cursor cursor = mContentResolver.query(myURI, null, null, null, null);
				if (cursor != null) {
					int nCol1 = cursor.getColumnIndex("candidate");
					nCount = cursor.getCount();
					if (nCount > 0) {
						cursor.moveToFirst();
						do {
							userWord = cursor.getString(nCol1);
							list.add(userWord);
						} while (cursor.moveToNext());
					}
					cursor.close();
					bOpenWnn = false;
				}
			} catch (Exception e) {
			}
		}
		
		if (bOpenWnn) {
			if (initDB(langID) && word.length() > 1) {
				mWordAList.clear();
				userWord = TSwipe.findFirstSuggestion(langID, word.toLowerCase());
				while (userWord != null) {
					int freq  = TSwipe.getFoundWordFreq(langID);
					int score = TSwipe.getSuggestionScore();
					String wordV1 = TSwipe.getFoundWord(langID);
					String wordV2 = TSwipe.getFoundWordV2(langID);
					mWordAList.add(new WordA(wordV1, wordV2, freq, score));
					userWord = TSwipe.findNextSuggestion(langID);
				}
				Collections.sort(mWordAList, new WordAComparator());

				boolean addWord1, addWord2;
				String str;
				int nStart = list.size();
				int i = 0;
				while (i < mWordAList.size() && list.size() < MAX_SUGGESTIONS) {
					addWord1 = true;
					addWord2 = true;
					WordA wordA = mWordAList.get(i);
					// Only entries from nStart on, the ones added by this call, are compared. A
					// string equal to the word marks only the word as present for that entry.
					for (int j = nStart; j < list.size(); j++) {
						str = list.get(j).toString();
						if (str.compareTo(wordA.word) == 0) {
							addWord1 = false;
						} else if (wordA.wordV2 != null && str.compareTo(wordA.wordV2) == 0) {
							addWord2 = false;
						}
					}
					if (addWord1) {
						list.add(wordA.word);
						nCount++;
					}
					if (addWord2 && wordA.wordV2 != null) {
						list.add(wordA.wordV2);
						nCount++;
					}
					i++;
				}
			}
		}
		
		return nCount;
	}

	/**
	 * Same ranking and merging as the local branch of getCandidate, but it uses the engine's
	 * hwFindFirstSuggestion and hwFindNextSuggestion sequence and has no external provider step.
	 */
	public final int getHwCandidate(int langID, List<CharSequence> list, String word) {
		String userWord;
		int nCount = 0;

		if (initDB(langID) && word.length() > 1) {
			mWordAList.clear();
			userWord = TSwipe.hwFindFirstSuggestion(langID, word.toLowerCase());
			while (userWord != null) {
				int freq  = TSwipe.getFoundWordFreq(langID);
				int score = TSwipe.getSuggestionScore();
				String wordV1 = TSwipe.getFoundWord(langID);
				String wordV2 = TSwipe.getFoundWordV2(langID);
				mWordAList.add(new WordA(wordV1, wordV2, freq, score));
				userWord = TSwipe.hwFindNextSuggestion(langID);
			}
			Collections.sort(mWordAList, new WordAComparator());

			boolean addWord1, addWord2;
			String str;
			int i = 0;
			int nStart = list.size();
			while (i < mWordAList.size() && list.size() < MAX_SUGGESTIONS) {
				addWord1 = true;
				addWord2 = true;
				WordA wordA = mWordAList.get(i);
				for (int j = nStart; j < list.size(); j++) {
					str = list.get(j).toString();
					if (str.compareTo(wordA.word) == 0) {
						addWord1 = false;
					} else if (wordA.wordV2 != null && str.compareTo(wordA.wordV2) == 0) {
						addWord2 = false;
					}
				}
				if (addWord1) {
					list.add(wordA.word);
					nCount++;
				}
				if (addWord2 && wordA.wordV2 != null) {
					list.add(wordA.wordV2);
					nCount++;
				}
				i++;
			}
		}
		
		return nCount;
	}

    /**
     * For example, langID 4 gives tswipe_fast_word_export_es.txt.
     */
    private String getFastWordExportFileName(int langID) {
    	String shortName = getLanguageShortName(langID);
    	return "tswipe_fast_word_export_" + shortName + ".txt";
    }

    /**
     * For example, langID 1 gives fastword_en; initSQLite creates these tables when they are
     * missing.
     */
    private String getFastWordTable(int langID) {
    	String shortName = getLanguageShortName(langID);
    	return "fastword_" + shortName;
    }

	/**
	 * Creates a language's next-word table with id, word and next_words columns; for IDs 1 and 2
	 * it then fills the table from the legacy fastword table within the same transaction. If the
	 * table already exists, CREATE TABLE throws, the error is logged, and the transaction ends
	 * without success, changing nothing.
	 */
	public void createFastWord(int langID) {
		if (initSQLite()) {
			mDB.beginTransaction();
			try {
				String tableName = getFastWordTable(langID);
				String sql = "CREATE TABLE " + tableName + " (" +
						COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						COLUMN_WORD + " TEXT, " +
						COLUMN_NEXT_WORDS + " TEXT" +
						");";
				mDB.execSQL(sql);
				
				// Update data from old table if not exists new table!
				if (langID == 1 || langID == 2) {
					// A legacy query that throws propagates here, and a failure caught inside
					// importOldFastWord still leaves the nested transaction unsuccessful. Either
					// way the outer transaction rolls back, taking the new table with it.
					importOldFastWord(langID);
				}
				mDB.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e("TSwipe", e.getMessage());
			} finally {
				mDB.endTransaction();
			}
		}
	}

	/**
	 * Inserts a row without checking for an existing one, lowercasing both values. updateFastWord
	 * is the update-or-insert form.
	 */
	public void insertFastWord(int langID, String word, String nextWords) {
		if (initSQLite()) {
			String tableName = getFastWordTable(langID);
			ContentValues values = new ContentValues();
			values.put(COLUMN_WORD, word.toLowerCase());
			values.put(COLUMN_NEXT_WORDS, nextWords.toLowerCase());
			mDB.insert(tableName, null, values);
		}
	}

    /**
     * Replaces next_words with newWord on the rows whose word equals oldWord; when no row matches,
     * it inserts a new row for oldWord. oldWord is lowercased and its quotes doubled by
     * formatString before it goes into the WHERE text.
     */
    public void updateFastWord(int langID, String oldWord, String newWord) {
        if (initSQLite()) {
			String tableName = getFastWordTable(langID);
        	ContentValues values = new ContentValues();
        	values.put(COLUMN_NEXT_WORDS, newWord.toLowerCase());
			int nCount = mDB.update(tableName, values, COLUMN_WORD + "='" + formatString(oldWord) + "'", null);
        	if (nCount == 0) {
        		values.put(COLUMN_WORD, oldWord.toLowerCase());
        		mDB.insert(tableName, null, values);
        	}
        }
    }
    
    /**
     * Deletes every row whose word equals the lowercased, quote-escaped text.
     */
    public void deleteFastWord(int langID, String word) {
        if (initSQLite()) {
			String tableName = getFastWordTable(langID);
            mDB.delete(tableName, COLUMN_WORD + "='" + formatString(word) + "'", null);
        }
    }

    public void clearFastWord(int langID) {
        if (initSQLite()) {
			String tableName = getFastWordTable(langID);
            mDB.delete(tableName, null, null);
        }
    }

    /**
     * Prefix search: rows whose word starts with filterWord (for example "ca" finds cat and cake)
     * are appended to two parallel lists. An empty filter returns 0 without querying. SQLite LIKE
     * ignores ASCII letter case, and _ or % inside the filter act as wildcards.
     */
    public final int listFastWords(int langID, List<String> wordList, List<String> nextWordsList, String filterWord) {
		String c1, c2;
		Cursor cursor = null;
		String[] colums = {COLUMN_WORD, COLUMN_NEXT_WORDS}; 
		String selection;
		String tableName = getFastWordTable(langID);
		int nCount = 0;

		if (initSQLite() && filterWord.length() > 0) {
	    	try {
    			selection = COLUMN_WORD + " LIKE '"+ formatString(filterWord) + "%'";
    			cursor = mDB.query(tableName, colums, selection, null, null, null, null);
	        	int nCol1 = cursor.getColumnIndex(COLUMN_WORD);
	        	int nCol2 = cursor.getColumnIndex(COLUMN_NEXT_WORDS);
	        	nCount = cursor.getCount();
	        	if (nCount > 0) {
            		cursor.moveToFirst();
            		do {
        				c1= cursor.getString(nCol1);
        				c2 = cursor.getString(nCol2);
        				wordList.add(c1);
        				nextWordsList.add(c2);
    					if (cursor.isLast()) break;
    					cursor.moveToNext();
            		} while (true);
	        	}
	    	} catch (Exception e) {
            	Log.e("TSwipe", e.getMessage());
	    	} finally {
	    		if (cursor != null) cursor.close();
	    	}
		}
		
    	return nCount;
    }

	/**
	 * Fills list with the suggestions stored for the word after word. For ID 3 with a non-negative
	 * localID and the external setting on, the provider's fastword rows are tried first; the local
	 * table is read only when that supplies none. The local row's next_words is split on ';' into
	 * separate entries. When no row exists, the "<default>" row is used instead; for ID 3 a
	 * built-in list is inserted as that row the first time, so later calls read it from the table.
	 */
	public final void getFastWord(int langID, List<CharSequence> list, int localID, String word) {
		String userWord;
		String tableName = getFastWordTable(langID);
		String selection;
		Cursor cursor;
		String[] colums = {COLUMN_NEXT_WORDS};
	    String[] values;
	    int nCount = 0;
    	
	    if (langID == 3 && localID >= 0 && TSwipe.mSettingValues.openWnnOn) {
	    	try {
				String urlString = "content://tswipepro.openwnn/";
    			Uri myURI = Uri.parse(urlString + "fastword/" + word);
    			cursor = mContentResolver.query(myURI, null, null, null, null);
    			if (cursor != null) {
    				int nCol1 = cursor.getColumnIndex("candidate");
    				nCount = cursor.getCount();
    				if (nCount > 0) {
    					cursor.moveToFirst();
    					do {
    						userWord = cursor.getString(nCol1);
    						list.add(userWord);
    					} while (cursor.moveToNext());
    				}
    				cursor.close();
    			}
			} catch (Exception e) {
			}
	    }

	    // nCount is set only by the provider branch above, so any failure or empty result there
	    // leads to the local lookup.
	    if (nCount == 0) {
		    if (initSQLite() && word.length() > 0) {
		    	cursor = null;
		    	try {
		    		selection = COLUMN_WORD + "='" + formatString(word) + "'";
		    		cursor = mDB.query(tableName, colums, selection, null, null, null, null);
				    int nCol1 = cursor.getColumnIndex(COLUMN_NEXT_WORDS);
				    if (cursor.getCount() > 0) {
			    		cursor.moveToFirst();
			    		userWord = cursor.getString(nCol1);
			    		values = userWord.split(";");
			    		for (int i = 0; i < values.length; i++) list.add(values[i]);
				    } else {
				    	// Load default word
				    	cursor.close();
				    	cursor = null;
			    		selection = COLUMN_WORD + "='" + "<default>" + "'";
			    		cursor = mDB.query(tableName, colums, selection, null, null, null, null);
					    nCol1 = cursor.getColumnIndex(COLUMN_NEXT_WORDS);
					    if (cursor.getCount() > 0) {
				    		cursor.moveToFirst();
				    		userWord = cursor.getString(nCol1);
				    	} else {
						    if (langID == 3) {
						    	userWord = "の;は;に;が;を;と;で;も;か;だ;ね;よ;な;へ;って;でも;から;でも;かな;じゃ;より;ので;のに;まで;のは;には;では;とは;へは;だけど;ですか;だった;ですが;みたい;がある;だから;ように;ような;なのは;なのに;なので;である;であり;からは;までは;になる;のこと;じゃない;でしょう;のように;のような";
						    	insertFastWord(langID, "<default>", userWord);
						    } else {
						    	userWord = "";
						    }
					    }
					    if (userWord.length() > 0) {
						    values = userWord.split(";");
				    		for (int i = 0; i < values.length; i++) list.add(values[i]);
					    }
				    }
		    	} catch (Exception e) {
	            	Log.e("TSwipe", e.getMessage());
		    	} finally {
		    		if (cursor != null) cursor.close();
		    	}
		    }
	    }
	}
	
	/**
	 * Creates the emotion table and seeds it with every entry of mEmotionList at score 0, in one
	 * transaction. If the table already exists, CREATE TABLE throws and nothing is inserted.
	 */
	public void createEmotion() {
		if (initSQLite()) {
			mDB.beginTransaction();
			try {
				String sql = "CREATE TABLE emotion (" +
						COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						COLUMN_WORD + " TEXT, " +
						COLUMN_SCORE + " INTEGER" +
						");";
				mDB.execSQL(sql);

				// Fill with the default emotions
				for (int i = 0; i < mEmotionList.length; i++) {
					// insertEmotion calls initSQLite again, which returns at once because the
					// connection is already open.
					insertEmotion(mEmotionList[i], 0);
				}
				mDB.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e("TSwipe", e.getMessage());
			} finally {
				mDB.endTransaction();
			}
		}
	}

	public void insertEmotion(String word, int score) {
		if (initSQLite()) {
	    	ContentValues values = new ContentValues();
	    	values.put(COLUMN_WORD, word);
	    	values.put(COLUMN_SCORE, score);
	    	mDB.insert("emotion", null, values);
		}
	}

    /**
     * Updates the row with that id; when none matches, a new row is inserted with the next
     * automatic id rather than the requested one.
     */
    public void updateEmotion(int id, String word, int score) {
        if (initSQLite()) {
        	ContentValues values = new ContentValues();
        	values.put(COLUMN_WORD, word);
        	values.put(COLUMN_SCORE, score);
			int nCount = mDB.update("emotion", values, COLUMN_ID + "=" + Integer.toString(id), null);
        	if (nCount == 0) {
        		mDB.insert("emotion", null, values);
        	}
        }
    }
    
    public void deleteEmotion(int id) {
        if (initSQLite()) {
            mDB.delete("emotion", COLUMN_ID + "=" + Integer.toString(id), null);
        }
    }

    /**
     * Default emoticons, used to seed the table and as the fallback list in getEmotion.
     */
    private static String[] mEmotionList = { 
    	":)", ";)", ":o", ":p", ";p", 
    	"-.-", "-_-", "O_o", "o_O", "-o-", 
    	"(-o-)", "(-.-)",  "(-_-)",
    	"-_-\"", "^_^\"",
    	"(--')", "(-_-')",
    	"(• •')", "(• •)",
    	"(•_•)", "(•_•)*",
    	"*_*",
    	"(*_*)",
    	"<[-_-]", "[-_-]>",
    	">.<", ">_<",
    	"^_^", "(>.<)", "(>_<)",
    	"(^^)", "(^.^)", "(^_^)",
    	"-\"-", "(-\"-)",
    	"T-T", "T_T", "(TT)", "(T-T)","(T_T)",
    	"(ToT)",
    	"(;_;)",
    	"f(-_-", "f(-_-'", "f(^_^'",
    	"(T-T)/", "(-_-)/", "(-o-)/", "(^_^)/", "(^.^)/", "(^o^)/",
    	"(-_-)v", "(-o-)v", "(^_^)v", "(^.^)v", "(^o^)v",
    	"v(-_-)", "v(-o-)", "v(^_^)", "v(^.^)", "v(^o^)",
    	"~(-_-)~", "~(-o-)~", "~(^_^)~", "~(^.^)~", "~(^o^)~",
    	"~(-_-~)", "~(-o-~)", "~(^_^~)", "~(^.^~)", "~(^o^~)",
    	"(~-_-)~", "(~-o-)~", "(~^_^)~", "(~^.^)~", "(~^o^)~",
    	"o-(-_-o)", "o-(-o-o)", "(o-_-)-o", "(o-o-)-o",
    	"\\(-_-)/", "\\(-o-)/", "\\(^o^)/",
    	"<(-_-)/", "<(-o-)/", "<(^_^)/", "<(^o^)/", 
    	"\\(-_-)>", "\\(-o-)>", "\\(^_^)>", "\\(^o^)>",
    };

    /**
     * Lists all emoticons by score, highest first, into three parallel string lists and returns
     * the row count. When the query fails, as it does without the table, createEmotion builds and
     * seeds the table; the lists stay empty and this call returns 0.
     */
    public final int listEmotion(List<String> idList, List<String> wordList, List<String> scoreList) {
		String c1;
		Cursor cursor = null;
		String[] colums = {COLUMN_ID, COLUMN_WORD, COLUMN_SCORE}; 
		String tableName = "emotion";
		String sort = COLUMN_SCORE + " DESC";
		int nCount = 0;

		if (initSQLite()) {
	    	try {
    			cursor = mDB.query(tableName, colums, null, null, null, null, sort);
	        	int nCol1 = cursor.getColumnIndex(COLUMN_ID);
	        	int nCol2 = cursor.getColumnIndex(COLUMN_WORD);
	        	int nCol3 = cursor.getColumnIndex(COLUMN_SCORE);
	        	nCount = cursor.getCount();
	        	if (nCount > 0) {
            		cursor.moveToFirst();
            		do {
            			int nScore;
        				int nId = cursor.getInt(nCol1);
        				c1 = cursor.getString(nCol2);
        				nScore = cursor.getInt(nCol3);
        				idList.add(Integer.toString(nId));
        				wordList.add(c1);
        				scoreList.add(Integer.toString(nScore));
    					if (cursor.isLast()) break;
    					cursor.moveToNext();
            		} while (true);
	        	}
	    	} catch (Exception e) {
	    		createEmotion();
	    	} finally {
	    		if (cursor != null) cursor.close();
	    	}
		}
		
    	return nCount;
    }

    /**
     * Same query as listEmotion but words only. When the query fails, the built-in list is added
     * in array order before the table is created, so the caller still gets entries.
     */
    public final void getEmotion(List<CharSequence> list) {
		String c1;
		Cursor cursor = null;
		String[] colums = {COLUMN_WORD}; 
		String tableName = "emotion";
		String sort = COLUMN_SCORE + " DESC";

		if (initSQLite()) {
	    	try {
    			cursor = mDB.query(tableName, colums, null, null, null, null, sort);
	        	int nCol1 = cursor.getColumnIndex(COLUMN_WORD);
	        	if (cursor.getCount() > 0) {
            		cursor.moveToFirst();
            		do {
        				c1 = cursor.getString(nCol1);
        				list.add(c1);

        				if (cursor.isLast()) break;
    					cursor.moveToNext();
            		} while (true);
	        	}
	    	} catch (Exception e) {
	    		for (int i = 0; i < mEmotionList.length; i++) {
	    			list.add(mEmotionList[i]);
	    		}
	    		createEmotion();
	    	} finally {
	    		if (cursor != null) cursor.close();
	    	}
		}
    }

	/**
	 * Same pattern as createEmotion, for the mathsymbol table seeded from mMathSymbolList.
	 */
	public void createMathSymbol() {
		if (initSQLite()) {
			mDB.beginTransaction();
			try {
				String sql = "CREATE TABLE mathsymbol (" +
						COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						COLUMN_WORD + " TEXT, " +
						COLUMN_SCORE + " INTEGER" +
						");";
				mDB.execSQL(sql);

				// Fill with the default math symbols
				for (int i = 0; i < mMathSymbolList.length; i++) {
					insertMathSymbol(mMathSymbolList[i], 0);
				}
				mDB.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e("TSwipe", e.getMessage());
			} finally {
				mDB.endTransaction();
			}
		}
	}

	public void insertMathSymbol(String word, int score) {
		if (initSQLite()) {
	    	ContentValues values = new ContentValues();
	    	values.put(COLUMN_WORD, word);
	    	values.put(COLUMN_SCORE, score);
	    	mDB.insert("mathsymbol", null, values);
		}
	}

    /**
     * Same update-or-insert by id as updateEmotion, with the same new-id behaviour when no row
     * matches.
     */
    public void updateMathSymbol(int id, String word, int score) {
        if (initSQLite()) {
        	ContentValues values = new ContentValues();
        	values.put(COLUMN_WORD, word);
        	values.put(COLUMN_SCORE, score);
			int nCount = mDB.update("mathsymbol", values, COLUMN_ID + "=" + Integer.toString(id), null);
        	if (nCount == 0) {
        		mDB.insert("mathsymbol", null, values);
        	}
        }
    }
    
    public void deleteMathSymbol(int id) {
        if (initSQLite()) {
            mDB.delete("mathsymbol", COLUMN_ID + "=" + Integer.toString(id), null);
        }
    }

    /**
     * Default math entries, used to seed the table and as the fallback in getMathSymbol.
     */
    private static String[] mMathSymbolList = { 
    	"≈", "≤", "≥", "α", "β", "γ", 
    	"Δ", "θ", "factor", "prime", "divisors",
    	"gcd", "phi", "partitions", "maximize", "minimize",
    	"lim", "∫", "d", "d/dx", "d/dy",
    	"derive", "sin", "cos", "tan", "sec",
    	"csc", "cot", "sinh", "cosh", "tanh",
    	"exp", "log", "ln", "from", "to",
    	"solve", "for", "graph", "plot", "polar plot",
    	"parametric plot",
    };

    /**
     * Same as listEmotion on the mathsymbol table, including creating and seeding it when the
     * query fails.
     */
    public final int listMathSymbol(List<String> idList, List<String> wordList, List<String> scoreList) {
		String c1;
		Cursor cursor = null;
		String[] colums = {COLUMN_ID, COLUMN_WORD, COLUMN_SCORE}; 
		String tableName = "mathsymbol";
		String sort = COLUMN_SCORE + " DESC";
		int nCount = 0;

		if (initSQLite()) {
	    	try {
    			cursor = mDB.query(tableName, colums, null, null, null, null, sort);
	        	int nCol1 = cursor.getColumnIndex(COLUMN_ID);
	        	int nCol2 = cursor.getColumnIndex(COLUMN_WORD);
	        	int nCol3 = cursor.getColumnIndex(COLUMN_SCORE);
	        	nCount = cursor.getCount();
	        	if (nCount > 0) {
            		cursor.moveToFirst();
            		do {
            			int nScore;
        				int nId = cursor.getInt(nCol1);
        				c1 = cursor.getString(nCol2);
        				nScore = cursor.getInt(nCol3);
        				idList.add(Integer.toString(nId));
        				wordList.add(c1);
        				scoreList.add(Integer.toString(nScore));
    					if (cursor.isLast()) break;
    					cursor.moveToNext();
            		} while (true);
	        	}
	    	} catch (Exception e) {
	    		createMathSymbol();
	    	} finally {
	    		if (cursor != null) cursor.close();
	    	}
		}
		
    	return nCount;
    }

    /**
     * Same as getEmotion on the mathsymbol table: built-in entries are returned when the query
     * fails.
     */
    public final void getMathSymbol(List<CharSequence> list) {
		String c1;
		Cursor cursor = null;
		String[] colums = {COLUMN_WORD}; 
		String tableName = "mathsymbol";
		String sort = COLUMN_SCORE + " DESC";

		if (initSQLite()) {
	    	try {
    			cursor = mDB.query(tableName, colums, null, null, null, null, sort);
	        	int nCol1 = cursor.getColumnIndex(COLUMN_WORD);
	        	if (cursor.getCount() > 0) {
            		cursor.moveToFirst();
            		do {
        				c1 = cursor.getString(nCol1);
        				list.add(c1);

        				if (cursor.isLast()) break;
    					cursor.moveToNext();
            		} while (true);
	        	}
	    	} catch (Exception e) {
	    		for (int i = 0; i < mMathSymbolList.length; i++) {
	    			list.add(mMathSymbolList[i]);
	    		}
	    		createMathSymbol();
	    	} finally {
	    		if (cursor != null) cursor.close();
	    	}
		}
    }

	/**
	 * Creates an empty fastmessage table; unlike the emoticon and math tables, it gets no seed
	 * rows.
	 */
	public void createFastMessage() {
		if (initSQLite()) {
			mDB.beginTransaction();
			try {
				String sql = "CREATE TABLE " + FAST_MESSAGE_TABLE_NAME + " (" +
						COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
						COLUMN_MESSAGE + " TEXT, " +
						COLUMN_SCORE + " INTEGER" +
						");";
				mDB.execSQL(sql);

				mDB.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e("TSwipe", e.getMessage());
			} finally {
				mDB.endTransaction();
			}
		}
	}

	public void insertFastMessage(String message, int score) {
		if (initSQLite()) {
	    	ContentValues values = new ContentValues();
	    	values.put(COLUMN_MESSAGE, message);
	    	values.put(COLUMN_SCORE, score);
	    	mDB.insert(FAST_MESSAGE_TABLE_NAME, null, values);
		}
	}

    /**
     * Same update-or-insert by id as updateEmotion, on the fastmessage table.
     */
    public void updateFastMessage(int id, String message, int score) {
        if (initSQLite()) {
        	ContentValues values = new ContentValues();
        	values.put(COLUMN_MESSAGE, message);
        	values.put(COLUMN_SCORE, score);
			int nCount = mDB.update(FAST_MESSAGE_TABLE_NAME, values, COLUMN_ID + "=" + Integer.toString(id), null);
        	if (nCount == 0) {
        		mDB.insert(FAST_MESSAGE_TABLE_NAME, null, values);
        	}
        }
    }
    
    public void deleteFastMessage(int id) {
        if (initSQLite()) {
            mDB.delete(FAST_MESSAGE_TABLE_NAME, COLUMN_ID + "=" + Integer.toString(id), null);
        }
    }

    /**
     * Removes all rows. importFastMessage calls it inside its transaction, so a failed import
     * brings the rows back.
     */
    public void clearFastMessage() {
        if (initSQLite()) {
            mDB.delete(FAST_MESSAGE_TABLE_NAME, null, null);
        }
    }

    /**
     * Lists messages by descending score. A failing query creates the table and leaves the lists
     * empty.
     */
    public final int listFastMessage(List<String> idList, List<String> messageList, List<String> scoreList) {
		String c1;
		Cursor cursor = null;
		String[] colums = {COLUMN_ID, COLUMN_MESSAGE, COLUMN_SCORE}; 
		String sort = COLUMN_SCORE + " DESC";
		int nCount = 0;

		if (initSQLite()) {
	    	try {
    			cursor = mDB.query(FAST_MESSAGE_TABLE_NAME, colums, null, null, null, null, sort);
	        	int nCol1 = cursor.getColumnIndex(COLUMN_ID);
	        	int nCol2 = cursor.getColumnIndex(COLUMN_MESSAGE);
	        	int nCol3 = cursor.getColumnIndex(COLUMN_SCORE);
	        	nCount = cursor.getCount();
	        	if (nCount > 0) {
            		cursor.moveToFirst();
            		do {
            			int nScore;
        				int nId = cursor.getInt(nCol1);
        				c1 = cursor.getString(nCol2);
        				nScore = cursor.getInt(nCol3);
        				idList.add(Integer.toString(nId));
        				messageList.add(c1);
        				scoreList.add(Integer.toString(nScore));
    					if (cursor.isLast()) break;
    					cursor.moveToNext();
            		} while (true);
	        	}
	    	} catch (Exception e) {
	    		createFastMessage();
	    	} finally {
	    		if (cursor != null) cursor.close();
	    	}
		}
		
    	return nCount;
    }

    /**
     * Messages only, highest score first. Unlike getEmotion, a failing query adds no fallback
     * entries before the table is created.
     */
    public final void getFastMessage(List<CharSequence> list) {
		String c1;
		Cursor cursor = null;
		String[] colums = {COLUMN_MESSAGE}; 
		String sort = COLUMN_SCORE + " DESC";

		if (initSQLite()) {
	    	try {
    			cursor = mDB.query(FAST_MESSAGE_TABLE_NAME, colums, null, null, null, null, sort);
	        	int nCol1 = cursor.getColumnIndex(COLUMN_MESSAGE);
	        	if (cursor.getCount() > 0) {
            		cursor.moveToFirst();
            		do {
        				c1 = cursor.getString(nCol1);
        				list.add(c1);

        				if (cursor.isLast()) break;
    					cursor.moveToNext();
            		} while (true);
	        	}
	    	} catch (Exception e) {
	    		createFastMessage();
	    	} finally {
	    		if (cursor != null) cursor.close();
	    	}
		}
    }

    // Japanese ichidan verbs that end in "ru"
    static private String[] mVerb2RU = {"\u8ae6\u3081\u308b", "\u3042\u3051\u308b", "\u958b\u3051\u308b",
            "\u3042\u3052\u308b", "\u4e0a\u3052\u308b", "\u3042\u305f\u3048\u308b", "\u6e29\u3081\u308b",
            "\u3042\u3064\u3081\u308b", "\u96c6\u3081\u308b", "\u3042\u3070\u308c\u308b", "\u66b4\u308c\u308b",
            "\u3042\u3073\u305b\u308b", "\u6d74\u3073\u305b\u308b", "\u3042\u3073\u308b", "\u6d74\u3073\u308b",
            "\u3042\u3075\u308c\u308b", "\u6ea2\u308c\u308b", "\u73fe\u308c\u308b", "\u3042\u308f\u305b\u308b",
            "\u4f75\u305b\u308b", "\u5408\u305b\u308b", "\u5408\u308f\u305b\u308b", "\u614c\u3066\u308b",
            "\u7652\u3048\u308b", "\u3044\u304d\u308b", "\u6d3b\u304d\u308b", "\u751f\u304d\u308b",
            "\u751f\u3051\u308b", "\u884c\u3051\u308b", "\u82db\u3081\u308b", "\u7092\u3081\u308b", "\u5c04\u308b",
            "\u5c45\u308b", "\u92f3\u308b", "\u9444\u308b", "\u8272\u892a\u305b\u308b", "\u3046\u3048\u308b",
            "\u3046\u3051\u308b", "\u53d7\u3051\u308b", "\u3046\u3063\u305f\u3048\u308b", "\u8a34\u3048\u308b",
            "\u3046\u307e\u308c\u308b", "\u751f\u307e\u308c\u308b", "\u751f\u308c\u308b",
            "\u3046\u3089\u3065\u3051\u308b", "\u88cf\u4ed8\u3051\u308b", "\u3046\u308c\u3048\u308b", "\u5f97\u308b",
            "\u6f14\u3058\u308b", "\u304a\u3044\u308b", "\u8001\u3044\u308b", "\u7d42\u3048\u308b",
            "\u679c\u305b\u308b", "\u304a\u304d\u308b", "\u8d77\u304d\u308b", "\u7f6e\u304d\u5fd8\u308c\u308b",
            "\u304a\u304f\u308c\u308b", "\u9045\u308c\u308b", "\u304a\u3055\u3048\u308b", "\u6291\u3048\u308b",
            "\u304a\u3055\u3081\u308b", "\u53ce\u3081\u308b", "\u304a\u3057\u3048\u308b", "\u6559\u3048\u308b",
            "\u304a\u305d\u308c\u308b", "\u6050\u308c\u308b", "\u304a\u3061\u308b", "\u843d\u3061\u308b",
            "\u304a\u3073\u308b", "\u5e2f\u3073\u308b", "\u304a\u307c\u3048\u308b", "\u899a\u3048\u308b",
            "\u964d\u308a\u308b", "\u5909\u3048\u308b", "\u66ff\u3048\u308b", "\u304b\u3051\u308b",
            "\u639b\u3051\u308b", "\u6b20\u3051\u308b", "\u7f3a\u3051\u308b", "\u8ced\u3051\u308b",
            "\u95d5\u3051\u308b", "\u304b\u3059\u3081\u308b", "\u63a0\u3081\u308b", "\u304b\u305e\u3048\u308b",
            "\u6570\u3048\u308b", "\u5f62\u4f5c\u308b", "\u304b\u305f\u3065\u3051\u308b", "\u7247\u4ed8\u3051\u308b",
            "\u594f\u3067\u308b", "\u67af\u308c\u308b", "\u304b\u308f\u308c\u308b", "\u8003\u3048\u308b",
            "\u611f\u3058\u308b", "\u6d88\u3048\u308b", "\u805e\u3053\u3048\u308b", "\u6c7a\u3081\u308b",
            "\u5207\u308a\u66ff\u3048\u308b", "\u5207\u308a\u6368\u3066\u308b", "\u7740\u308b", "\u5207\u308c\u308b",
            "\u304f\u305a\u308c\u308b", "\u5d29\u308c\u308b", "\u304f\u305f\u3073\u308c\u308b", "\u673d\u3061\u308b",
            "\u304f\u3089\u3079\u308b", "\u6bd4\u3079\u308b", "\u7af6\u3079\u308b", "\u8f03\u3079\u308b",
            "\u304f\u308c\u308b", "\u6c5a\u308c\u308b", "\u3053\u3048\u308b", "\u8d85\u3048\u308b",
            "\u8d8a\u3048\u308b", "\u5fc3\u639b\u3051\u308b", "\u3053\u305f\u3048\u308b", "\u7b54\u3048\u308b",
            "\u3053\u3073\u308b", "\u5a9a\u3073\u308b", "\u58ca\u308c\u308b", "\u54b2\u304d\u4e71\u308c\u308b",
            "\u907f\u3051\u308b", "\u5dee\u3057\u4e0a\u3052\u308b", "\u3055\u3070\u3051\u308b", "\u5bc2\u308c\u308b",
            "\u8650\u3052\u308b", "\u3057\u305f\u305f\u3081\u308b", "\u8a8d\u3081\u308b", "\u3057\u3073\u308c\u308b",
            "\u75fa\u308c\u308b", "\u5360\u3081\u308b", "\u7de0\u3081\u308b", "\u9589\u3081\u308b",
            "\u4e57\u3058\u308b", "\u77e5\u3089\u305b\u308b", "\u3057\u3089\u3079\u308b", "\u8abf\u3079\u308b",
            "\u4fe1\u3058\u308b", "\u3059\u304e\u308b", "\u904e\u304e\u308b", "\u512a\u308c\u308b",
            "\u900f\u3051\u308b", "\u3059\u3059\u3081\u308b", "\u6368\u3066\u308b", "\u653b\u3081\u308b",
            "\u305d\u3060\u3066\u308b", "\u80b2\u3066\u308b", "\u5099\u3048\u4ed8\u3051\u308b",
            "\u305d\u306a\u3048\u308b", "\u5099\u3048\u308b", "\u305d\u3073\u308c\u308b", "\u305f\u3048\u308b",
            "\u9577\u3051\u308b", "\u78ba\u304b\u3081\u308b", "\u78ba\u3081\u308b", "\u305f\u3059\u3051\u308b",
            "\u52a9\u3051\u308b", "\u5c0b\u306d\u308b", "\u8a0a\u306d\u308b", "\u305f\u3066\u308b",
            "\u5efa\u3066\u308b", "\u7acb\u3066\u308b", "\u98df\u3079\u308b", "\u305f\u3079\u308b",
            "\u8db3\u308a\u308b", "\u7e2e\u3081\u308b", "\u3061\u3062\u308c\u308b", "\u9577\u3058\u308b",
            "\u3064\u304b\u307e\u3048\u308b", "\u6355\u307e\u3048\u308b", "\u75b2\u308c\u308b", "\u4ed8\u3051\u308b",
            "\u544a\u3052\u308b", "\u3064\u305f\u3048\u308b", "\u4f1d\u3048\u308b", "\u7d9a\u3051\u308b",
            "\u3064\u3068\u3081\u308b", "\u52d9\u3081\u308b", "\u52e4\u3081\u308b", "\u8a70\u3081\u308b",
            "\u9023\u308c\u308b", "\u3067\u304d\u308b", "\u51fa\u6765\u308b", "\u624b\u306b\u5165\u308c\u308b",
            "\u7167\u308b", "\u51fa\u308b", "\u51fa\u304b\u3051\u308b", "\u3067\u308b", "\u8de1\u5207\u308c\u308b",
            "\u9014\u5207\u308c\u308b", "\u7d76\u3048\u308b", "\u5c4a\u3051\u308b", "\u98db\u3073\u8d8a\u3048\u308b",
            "\u3068\u3079\u308b", "\u3068\u3089\u3048\u308b", "\u306a\u304c\u308c\u308b", "\u306a\u3052\u308b",
            "\u6295\u3052\u308b", "\u306a\u3081\u308b", "\u8210\u3081\u308b", "\u306a\u3089\u3079\u308b",
            "\u4e26\u3079\u308b", "\u63e1\u308a\u7de0\u3081\u308b", "\u306b\u3052\u308b", "\u9003\u3052\u308b",
            "\u306b\u308b", "\u4f3c\u308b", "\u716e\u308b", "\u306c\u3051\u308b", "\u629c\u3051\u308b",
            "\u306c\u3052\u308b", "\u8131\u3052\u308b", "\u306d\u308b", "\u5bdd\u308b", "\u306e\u3073\u308b",
            "\u4f38\u3073\u308b", "\u8ff0\u3079\u308b", "\u4e57\u308a\u63db\u3048\u308b", "\u5165\u308c\u308b",
            "\u6804\u3048\u308b", "\u306f\u3051\u308b", "\u634c\u3051\u308b", "\u5316\u3051\u308b",
            "\u306f\u3058\u3081\u308b", "\u59cb\u3081\u308b", "\u306f\u3061\u304d\u308c\u308b", "\u3070\u3066\u308b",
            "\u306f\u306a\u308c\u308b", "\u653e\u308c\u308b", "\u96e2\u308c\u308b", "\u306f\u308c\u308b",
            "\u6674\u308c\u308b", "\u816b\u308c\u308b", "\u3070\u3051\u308b", "\u3070\u308c\u308b",
            "\u3072\u3048\u308b", "\u51b7\u3048\u308b", "\u5e83\u3052\u308b", "\u5897\u3048\u308b",
            "\u8e0f\u307e\u3048\u308b", "\u3075\u308b\u3048\u308b", "\u9707\u3048\u308b", "\u3075\u308c\u308b",
            "\u89e6\u308c\u308b", "\u5831\u3058\u308b", "\u98fd\u548c\u3055\u305b\u308b", "\u307b\u3081\u308b",
            "\u8912\u3081\u308b", "\u8ca0\u3051\u308b", "\u9593\u9055\u3048\u308b",
            "\u5f85\u3061\u304f\u305f\u3073\u308c\u308b", "\u307e\u306c\u304c\u308c\u308b", "\u514d\u308c\u308b",
            "\u898b\u4e0a\u3052\u308b", "\u307f\u3048\u308b", "\u898b\u3048\u308b", "\u898b\u6368\u3066\u308b",
            "\u898b\u305b\u308b", "\u307f\u3060\u308c\u308b", "\u4e71\u308c\u308b", "\u6e80\u3061\u308b",
            "\u307f\u3064\u3051\u308b", "\u898b\u3064\u3051\u308b", "\u307f\u3068\u3081\u308b", "\u898b\u308b",
            "\u8fce\u3048\u308b", "\u76ee\u3056\u3081\u308b", "\u76ee\u899a\u3081\u308b", "\u82bd\u751f\u3048\u308b",
            "\u7533\u3057\u4e0a\u3052\u308b", "\u3082\u3048\u308b", "\u71c3\u3048\u308b", "\u7528\u3044\u308b",
            "\u7528\u3090\u308b", "\u3082\u3068\u3081\u308b", "\u6c42\u3081\u308b", "\u6f0f\u308c\u308b",
            "\u4f11\u3081\u308b", "\u3084\u3063\u3064\u3051\u308b", "\u8f9e\u3081\u308b",
            "\u3086\u3081\u3092\u307f\u308b", "\u5922\u3092\u898b\u308b", "\u63fa\u308c\u308b",
            "\u3088\u3054\u308c\u308b", "\u3088\u305b\u308b", "\u5bc4\u305b\u308b", "\u5225\u308c\u308b",
            "\u308f\u3059\u308c\u308b", "\u5fd8\u308c\u308b", "\u3090\u308b"};

    /**
     * Suffix tables for getTransformWord, chosen by the word's final character. Each entry is
     * appended to the word minus its last character, or used on its own when usePreWord is false.
     */
    static private String[] mAdjI = { "ければ", "かった", "くなかった", "くさせる", "くない", "くて", "く" }; // Japanese
    /**
     * mVerbKURU1 entries are complete forms used on their own; mVerbKURU2 entries are appended
     * after the first character.
     */
    static private String[] mVerbKURU1 = { "きます", "きました", "きて", "きません", "きませんでした", "こない", "こなかった", "きた", "きたい", "こられる", "こさせる", "これば", "こい", "こよう" }; // Japanese
    static private String[] mVerbKURU2 = { "ます", "ました", "て", "ません", "ませんでした", "ない", "なかった", "た", "たい", "られる", "させる", "れば", "い", "よう" }; // Japanese
    static private String[] mVerbRU1 = { "ります", "りました", "って", "りません", "りませんでした", "らない", "らなかった", "った", "りたい", "れる", "らせる", "れば", "れ", "られる", "ろう" }; // Japanese
    static private String[] mVerbRU2 = { "ます", "ました", "ています", "ていました", "ている", "ていた", "てあります", "てありました", "てある", "てあった", "ません", "ませんでした", "ない", "なかった", "た", "たい" }; // Japanese
    // mVerbRU1 && mVerbRU2
    static private String[] mVerbRU1_2 = { "ります", "りました", "って", "りません", "りませんでした", "らない", "らなかった", "った", "りたい", "れる", "らせる", "れば", "れ", "られる", "ろう",
    	"ます", "ました", "ています", "ていました", "ている", "ていた", "てあります", "てありました", "てある", "てあった", "ません", "ませんでした", "ない", "なかった", "た", "たい" }; // Japanese
    static private String[] mVerbIKU = { "きます", "きました", "って", "きません", "きませんでした", "かない", "かなかった", "った", "きたい", "ける", "かせる", "けば", "け", "かれる", "こう" }; // Japanese
    static private String[] mVerbU = { "います", "いました", "って", "いません", "いませんでした", "わない", "わなかった", "った", "いたい", "える", "わせる", "えば", "え", "われる", "おう" }; // Japanese
    static private String[] mVerbSU = { "します", "しました", "して", "しません", "しませんでした", "しない", "しなかった", "した", "したい", "せる", "させる", "せば", "せ", "される", "そう" }; // Japanese
    static private String[] mVerbTSU = { "ちます", "ちました", "って", "ちません", "ちませんでした", "たない", "たなかった", "った", "ちたい", "てる", "たせる", "てば", "て", "たれる", "とう" }; // Japanese
    static private String[] mVerbMU = { "みます", "みました", "んで", "みません", "みませんでした", "まない", "まなかった", "んだ", "みたい", "める", "ませる", "めば", "め", "まれる", "もう" }; // Japanese
    static private String[] mVerbNU = { "にます", "にました", "んで", "にません", "にませんでした", "なない", "ななかった", "んだ", "にたい", "ねる", "なせる", "ねば", "ね", "なれる", "のう" }; // Japanese
    static private String[] mVerbBU = { "びます", "びました", "んで", "びません", "びませんでした", "ばない", "ばなかった", "んだ", "びたい", "べる", "ばせる", "べば", "べ", "ばれる", "ぼう" }; // Japanese
    static private String[] mVerbKU = { "きます", "きました", "いて", "きません", "きませんでした", "かない", "かなかった", "いた", "きたい", "ける", "かせる", "けば", "け", "かれる", "こう" }; // Japanese
    static private String[] mVerbGU = { "ぎます", "ぎました", "いで", "ぎません", "ぎませんでした", "がない", "がなかった", "いだ", "ぎたい", "げる", "がせる", "げば", "げ", "がれる", "ごう" }; // Japanese

    // These are post noun in Japanes.
    static private String[] mJAPostNoun = { "のように", "のような", "ように", "ような", "なのは", "なのに", "なので", "である", "であり", "からは", "までは", "になる", "のこと", "より", "ので", "のに", "から", "まで", "のは", "には", "では", "とは", "へは", "は", "が", "に", "で", "を", "な", "の", "よ", "も", "へ", "と" };
    
	// Japanese kana to kanji character map
	static private MapChar[] mJAMapChars = {new MapChar('\u3042', "\u4e9c"), new MapChar('\u3042', "\u543e"),
            new MapChar('\u3042', "\u5516"), new MapChar('\u3042', "\u5f7c"), new MapChar('\u3042', "\u6211"),
            new MapChar('\u3044', "\u4e94"), new MapChar('\u3044', "\u4e94\u5341"), new MapChar('\u3044', "\u4e95"),
            new MapChar('\u3044', "\u4ea5"), new MapChar('\u3044', "\u4f0a"), new MapChar('\u3044', "\u4f4d"),
            new MapChar('\u3044', "\u5049"), new MapChar('\u3044', "\u533b"), new MapChar('\u3044', "\u5a01"),
            new MapChar('\u3044', "\u5bdd"), new MapChar('\u3044', "\u5c45"), new MapChar('\u3044', "\u610f"),
            new MapChar('\u3044', "\u6c5d"), new MapChar('\u3044', "\u732a"), new MapChar('\u3044', "\u7570"),
            new MapChar('\u3044', "\u80c3"), new MapChar('\u3044', "\u85fa"), new MapChar('\u3044', "\u8c55"),
            new MapChar('\u3044', "\u8c6c"), new MapChar('\u3046', "\u536f"), new MapChar('\u3046', "\u5b87"),
            new MapChar('\u3046', "\u5f97"), new MapChar('\u3046', "\u6709"), new MapChar('\u3046', "\u7fbd"),
            new MapChar('\u3046', "\u8afe"), new MapChar('\u3046', "\u9d5c"), new MapChar('\u3048', "\u4f1a"),
            new MapChar('\u3048', "\u65b9"), new MapChar('\u3048', "\u67c4"), new MapChar('\u3048', "\u6c5f"),
            new MapChar('\u3048', "\u753b"), new MapChar('\u3048', "\u7d75"), new MapChar('\u3048', "\u7e01"),
            new MapChar('\u3048', "\u834f"), new MapChar('\u3048', "\u8fba"), new MapChar('\u3048', "\u91cd"),
            new MapChar('\u3048', "\u990c"), new MapChar('\u304a', "\u5c0f"), new MapChar('\u304a', "\u5c3e"),
            new MapChar('\u304a', "\u5fa1"), new MapChar('\u304a', "\u7dd2"), new MapChar('\u304a', "\u82e7"),
            new MapChar('\u304a', "\u8afe"), new MapChar('\u304a', "\u9ebb"), new MapChar('\u304b', "\u4e0b"),
            new MapChar('\u304b', "\u4e2a"), new MapChar('\u304b', "\u4f73"), new MapChar('\u304b', "\u500b"),
            new MapChar('\u304b', "\u52a0"), new MapChar('\u304b', "\u5316"), new MapChar('\u304b', "\u53ef"),
            new MapChar('\u304b', "\u590f"), new MapChar('\u304b', "\u5bb6"), new MapChar('\u304b', "\u6208"),
            new MapChar('\u304b', "\u65e5"), new MapChar('\u304b', "\u679c"), new MapChar('\u304b', "\u67b6"),
            new MapChar('\u304b', "\u706b"), new MapChar('\u304b', "\u79d1"), new MapChar('\u304b', "\u7b87"),
            new MapChar('\u304b', "\u8377"), new MapChar('\u304b', "\u83d3"), new MapChar('\u304b', "\u868a"),
            new MapChar('\u304b', "\u8ab2"), new MapChar('\u304b', "\u904e"), new MapChar('\u304b', "\u9846"),
            new MapChar('\u304b', "\u9e7f"), new MapChar('\u304c', "\u6211"), new MapChar('\u304c', "\u753b"),
            new MapChar('\u304c', "\u86fe"), new MapChar('\u304c', "\u8cc0"), new MapChar('\u304c', "\u96c5"),
            new MapChar('\u304d', "\u51e0"), new MapChar('\u304d', "\u5339"), new MapChar('\u304d', "\u5371"),
            new MapChar('\u304d', "\u5668"), new MapChar('\u304d', "\u57ce"), new MapChar('\u304d', "\u57fa"),
            new MapChar('\u304d', "\u5947"), new MapChar('\u304d', "\u5b63"), new MapChar('\u304d', "\u5df1"),
            new MapChar('\u304d', "\u5fcc"), new MapChar('\u304d', "\u63c6"), new MapChar('\u304d', "\u671f"),
            new MapChar('\u304d', "\u6728"), new MapChar('\u304d', "\u67dd"), new MapChar('\u304d', "\u67f5"),
            new MapChar('\u304d', "\u6a39"), new MapChar('\u304d', "\u6a5f"), new MapChar('\u304d', "\u6c17"),
            new MapChar('\u304d', "\u751f"), new MapChar('\u304d', "\u758b"), new MapChar('\u304d', "\u7678"),
            new MapChar('\u304d', "\u7b95"), new MapChar('\u304d', "\u7d00"), new MapChar('\u304d', "\u7dba"),
            new MapChar('\u304d', "\u8471"), new MapChar('\u304d', "\u8a18"), new MapChar('\u304d', "\u8cb4"),
            new MapChar('\u304d', "\u9152"), new MapChar('\u304d', "\u9a0e"), new MapChar('\u304d', "\u9b3c"),
            new MapChar('\u304d', "\u9ec4"), new MapChar('\u304e', "\u4f0e"), new MapChar('\u304e', "\u507d"),
            new MapChar('\u304e', "\u5100"), new MapChar('\u304e', "\u5993"), new MapChar('\u304e', "\u5e0c"),
            new MapChar('\u304e', "\u6280"), new MapChar('\u304e', "\u64ec"), new MapChar('\u304e', "\u6c17"),
            new MapChar('\u304e', "\u7591"), new MapChar('\u304e', "\u7740"), new MapChar('\u304e', "\u7fa9"),
            new MapChar('\u304e', "\u8abc"), new MapChar('\u304e', "\u8b70"), new MapChar('\u304e', "\u9b4f"),
            new MapChar('\u304f', "\u4e5d"), new MapChar('\u304f', "\u533a"), new MapChar('\u304f', "\u53e3"),
            new MapChar('\u304f', "\u53e5"), new MapChar('\u304f', "\u57a2"), new MapChar('\u304f', "\u77e9"),
            new MapChar('\u304f', "\u82e6"), new MapChar('\u304f', "\u8eaf"), new MapChar('\u3050', "\u5177"),
            new MapChar('\u3050', "\u611a"), new MapChar('\u3051', "\u4eee"), new MapChar('\u3051', "\u5366"),
            new MapChar('\u3051', "\u5bb6"), new MapChar('\u3051', "\u6b8a"), new MapChar('\u3051', "\u6bdb"),
            new MapChar('\u3051', "\u6c17"), new MapChar('\u3051', "\u7570"), new MapChar('\u3051', "\u7f6b"),
            new MapChar('\u3052', "\u4e0b"), new MapChar('\u3052', "\u5048"), new MapChar('\u3052', "\u590f"),
            new MapChar('\u3052', "\u6c17"), new MapChar('\u3053', "\u500b"), new MapChar('\u3053', "\u5150"),
            new MapChar('\u3053', "\u58f7"), new MapChar('\u3053', "\u58fa"), new MapChar('\u3053', "\u5b50"),
            new MapChar('\u3053', "\u5c0f"), new MapChar('\u3053', "\u5f27"), new MapChar('\u3053', "\u6238"),
            new MapChar('\u3053', "\u6545"), new MapChar('\u3053', "\u6d77\u9f20"), new MapChar('\u3053', "\u6e56"),
            new MapChar('\u3053', "\u6fc3"), new MapChar('\u3053', "\u7b87"), new MapChar('\u3053', "\u7c89"),
            new MapChar('\u3053', "\u80e1"), new MapChar('\u3054', "\u4e94"), new MapChar('\u3054', "\u4f0d"),
            new MapChar('\u3054', "\u540e"), new MapChar('\u3054', "\u5f8c"), new MapChar('\u3054', "\u5fa1"),
            new MapChar('\u3054', "\u68ca"), new MapChar('\u3054', "\u68cb"), new MapChar('\u3054', "\u7881"),
            new MapChar('\u3054', "\u8a9e"), new MapChar('\u3055', "\u5de6"), new MapChar('\u3055', "\u5dee"),
            new MapChar('\u3055', "\u6c99"), new MapChar('\u3055', "\u7136"), new MapChar('\u3055', "\u77e2"),
            new MapChar('\u3055', "\u7bad"), new MapChar('\u3056', "\u5ea7"), new MapChar('\u3057', "\u4ed5"),
            new MapChar('\u3057', "\u5176"), new MapChar('\u3057', "\u523a"), new MapChar('\u3057', "\u536e"),
            new MapChar('\u3057', "\u53f2"), new MapChar('\u3057', "\u53f8"), new MapChar('\u3057', "\u56db"),
            new MapChar('\u3057', "\u59c9"), new MapChar('\u3057', "\u5b50"), new MapChar('\u3057', "\u5c38"),
            new MapChar('\u3057', "\u5c4d"), new MapChar('\u3057', "\u5df5"), new MapChar('\u3057', "\u5e02"),
            new MapChar('\u3057', "\u5e2b"), new MapChar('\u3057', "\u679d"), new MapChar('\u3057', "\u6893"),
            new MapChar('\u3057', "\u6b7b"), new MapChar('\u3057', "\u6c0f"), new MapChar('\u3057', "\u6c5d"),
            new MapChar('\u3057', "\u7cf8"), new MapChar('\u3057', "\u7f8a\u8e44"), new MapChar('\u3057', "\u8086"),
            new MapChar('\u3057', "\u81f3"), new MapChar('\u3057', "\u8996"), new MapChar('\u3057', "\u89dc"),
            new MapChar('\u3057', "\u8a5e"), new MapChar('\u3057', "\u8a69"), new MapChar('\u3057', "\u8a8c"),
            new MapChar('\u3058', "\u4e8b"), new MapChar('\u3058', "\u5150"), new MapChar('\u3058', "\u5730"),
            new MapChar('\u3058', "\u5b57"), new MapChar('\u3058', "\u5bfa"), new MapChar('\u3058', "\u6642"),
            new MapChar('\u3058', "\u67f1"), new MapChar('\u3058', "\u6b21"), new MapChar('\u3058', "\u74bd"),
            new MapChar('\u3058', "\u75d4"), new MapChar('\u3058', "\u7b87"), new MapChar('\u3058', "\u81ea"),
            new MapChar('\u3058', "\u8def"), new MapChar('\u3058', "\u8f9e"), new MapChar('\u3059', "\u4e3b"),
            new MapChar('\u3059', "\u5019"), new MapChar('\u3059', "\u5b50"), new MapChar('\u3059', "\u5dde"),
            new MapChar('\u3059', "\u5de3"), new MapChar('\u3059', "\u6816"), new MapChar('\u3059', "\u6d32"),
            new MapChar('\u3059', "\u70ba"), new MapChar('\u3059', "\u7c00"), new MapChar('\u3059', "\u7d20"),
            new MapChar('\u3059', "\u9162"), new MapChar('\u3059', "\u9178"), new MapChar('\u3059', "\u918b"),
            new MapChar('\u3059', "\u9b06"), new MapChar('\u305a', "\u56f3"), new MapChar('\u305a', "\u5f92"),
            new MapChar('\u305a', "\u982d"), new MapChar('\u305b', "\u6e4d"), new MapChar('\u305b', "\u702c"),
            new MapChar('\u305b', "\u755d"), new MapChar('\u305b', "\u80cc"), new MapChar('\u305b', "\u810a"),
            new MapChar('\u305b', "\u8afe"), new MapChar('\u305c', "\u662f"), new MapChar('\u305d', "\u4fce"),
            new MapChar('\u305d', "\u758e"), new MapChar('\u305d', "\u75bd"), new MapChar('\u305d', "\u7956"),
            new MapChar('\u305d', "\u7d20"), new MapChar('\u305f', "\u4ed6"), new MapChar('\u305f', "\u54ab"),
            new MapChar('\u305f', "\u591a"), new MapChar('\u305f', "\u7530"), new MapChar('\u305f', "\u8ab0"),
            new MapChar('\u3060', "\u514c"), new MapChar('\u3061', "\u4e73"), new MapChar('\u3061', "\u500b"),
            new MapChar('\u3061', "\u5024"), new MapChar('\u3061', "\u5343"), new MapChar('\u3061', "\u5730"),
            new MapChar('\u3061', "\u5bb6"), new MapChar('\u3061', "\u5fb4"), new MapChar('\u3061', "\u667a"),
            new MapChar('\u3061', "\u75f4"), new MapChar('\u3061', "\u7661"), new MapChar('\u3061', "\u77e5"),
            new MapChar('\u3061', "\u7b1e"), new MapChar('\u3061', "\u7b87"), new MapChar('\u3061', "\u8305"),
            new MapChar('\u3061', "\u8840"), new MapChar('\u3061', "\u8def"), new MapChar('\u3061', "\u9053"),
            new MapChar('\u3061', "\u920e"), new MapChar('\u3061', "\u9264"), new MapChar('\u3062', "\u500b"),
            new MapChar('\u3062', "\u7b87"), new MapChar('\u3062', "\u8def"), new MapChar('\u3062', "\u9053"),
            new MapChar('\u3064', "\u500b"), new MapChar('\u3064', "\u553e"), new MapChar('\u3064', "\u6d25"),
            new MapChar('\u3064', "\u7b87"), new MapChar('\u3066', "\u624b"), new MapChar('\u3067', "\u51fa"),
            new MapChar('\u3068', "\u4eba"), new MapChar('\u3068', "\u5341"), new MapChar('\u3068', "\u5f92"),
            new MapChar('\u3068', "\u6238"), new MapChar('\u3068', "\u6597"), new MapChar('\u3068', "\u9014"),
            new MapChar('\u3068', "\u90fd"), new MapChar('\u3068', "\u9580"), new MapChar('\u3069', "\u571f"),
            new MapChar('\u3069', "\u5ea6"), new MapChar('\u306a', "\u4e03"), new MapChar('\u306a', "\u513a"),
            new MapChar('\u306a', "\u540d"), new MapChar('\u306a', "\u5df1"), new MapChar('\u306a', "\u6c5d"),
            new MapChar('\u306a', "\u83dc"), new MapChar('\u306b', "\u4e39"), new MapChar('\u306b', "\u4e8c"),
            new MapChar('\u306b', "\u4f3c"), new MapChar('\u306b', "\u571f"), new MapChar('\u306b', "\u5c3c"),
            new MapChar('\u306b', "\u5f10"), new MapChar('\u306b', "\u8377"), new MapChar('\u306c', "\u57dc"),
            new MapChar('\u306c', "\u91ce"), new MapChar('\u306d', "\u5024"), new MapChar('\u306d', "\u5b50"),
            new MapChar('\u306d', "\u5bdd"), new MapChar('\u306d', "\u6839"), new MapChar('\u306d', "\u76f4"),
            new MapChar('\u306d', "\u97f3"), new MapChar('\u306e', "\u4e43"), new MapChar('\u306e', "\u4e4b"),
            new MapChar('\u306e', "\u57dc"), new MapChar('\u306e', "\u7b86"), new MapChar('\u306e', "\u91ce"),
            new MapChar('\u306f', "\u5203"), new MapChar('\u306f', "\u6b6f"), new MapChar('\u306f', "\u6d3e"),
            new MapChar('\u306f', "\u7834"), new MapChar('\u306f', "\u7ff3"), new MapChar('\u306f', "\u8449"),
            new MapChar('\u306f', "\u9f52"), new MapChar('\u3070', "\u5834"), new MapChar('\u3070', "\u7fbd"),
            new MapChar('\u3071', "\u7fbd"), new MapChar('\u3072', "\u51b0"), new MapChar('\u3072', "\u5426"),
            new MapChar('\u3072', "\u5983"), new MapChar('\u3072', "\u5a62"), new MapChar('\u3072', "\u60b2"),
            new MapChar('\u3072', "\u65e5"), new MapChar('\u3072', "\u66fd"), new MapChar('\u3072', "\u66fe"),
            new MapChar('\u3072', "\u677c"), new MapChar('\u3072', "\u6867"), new MapChar('\u3072', "\u68ad"),
            new MapChar('\u3072', "\u6a0b"), new MapChar('\u3072', "\u6a9c"), new MapChar('\u3072', "\u6bd4"),
            new MapChar('\u3072', "\u6c37"), new MapChar('\u3072', "\u706b"), new MapChar('\u3072', "\u706f"),
            new MapChar('\u3072', "\u7dcb"), new MapChar('\u3072', "\u7f86"), new MapChar('\u3072', "\u813e"),
            new MapChar('\u3072', "\u88ab"), new MapChar('\u3072', "\u8cbb"), new MapChar('\u3072', "\u967d"),
            new MapChar('\u3072', "\u975e"), new MapChar('\u3072', "\u98db"), new MapChar('\u3073', "\u5c3e"),
            new MapChar('\u3073', "\u5fae"), new MapChar('\u3073', "\u7f8e"), new MapChar('\u3075', "\u4e0d"),
            new MapChar('\u3075', "\u4e8c"), new MapChar('\u3075', "\u5085"), new MapChar('\u3075', "\u5a66"),
            new MapChar('\u3075', "\u5e03"), new MapChar('\u3075', "\u5e9c"), new MapChar('\u3075', "\u6b69"),
            new MapChar('\u3075', "\u751f"), new MapChar('\u3075', "\u8151"), new MapChar('\u3075', "\u8a03"),
            new MapChar('\u3075', "\u8b5c"), new MapChar('\u3075', "\u8ca0"), new MapChar('\u3075', "\u8ce6"),
            new MapChar('\u3075', "\u9ea9"), new MapChar('\u3076', "\u4e0d"), new MapChar('\u3076', "\u4fae"),
            new MapChar('\u3076', "\u5206"), new MapChar('\u3076', "\u6b66"), new MapChar('\u3076', "\u6b69"),
            new MapChar('\u3076', "\u7121"), new MapChar('\u3076', "\u90e8"), new MapChar('\u3078', "\u5c41"),
            new MapChar('\u3078', "\u65b9"), new MapChar('\u3078', "\u74ee"), new MapChar('\u3078', "\u8fba"),
            new MapChar('\u3079', "\u65b9"), new MapChar('\u3079', "\u8fba"), new MapChar('\u307b', "\u5e06"),
            new MapChar('\u307b', "\u6b69"), new MapChar('\u307b', "\u755d"), new MapChar('\u307b', "\u7a42"),
            new MapChar('\u307b', "\u8217"), new MapChar('\u307c', "\u620a"), new MapChar('\u307d', "\u8461"),
            new MapChar('\u307e', "\u771f"), new MapChar('\u307e', "\u9593"), new MapChar('\u307e', "\u9b54"),
            new MapChar('\u307f', "\u4e09"), new MapChar('\u307f', "\u5473"), new MapChar('\u307f', "\u5b50"),
            new MapChar('\u307f', "\u5b9f"), new MapChar('\u307f', "\u5df3"), new MapChar('\u307f', "\u5fa1"),
            new MapChar('\u307f', "\u672a"), new MapChar('\u307f', "\u6d77"), new MapChar('\u307f', "\u6df1"),
            new MapChar('\u307f', "\u7f8e"), new MapChar('\u307f', "\u898b"), new MapChar('\u307f', "\u8eab"),
            new MapChar('\u3080', "\u516d"), new MapChar('\u3080', "\u65e0"), new MapChar('\u3080', "\u7121"),
            new MapChar('\u3081', "\u5974"), new MapChar('\u3081', "\u76ee"), new MapChar('\u3081', "\u773c"),
            new MapChar('\u3081', "\u82bd"), new MapChar('\u3082', "\u55aa"), new MapChar('\u3082', "\u85fb"),
            new MapChar('\u3082', "\u88f3"), new MapChar('\u3082', "\u9762"), new MapChar('\u3084', "\u516b"),
            new MapChar('\u3084', "\u51b6"), new MapChar('\u3084', "\u53ad"), new MapChar('\u3084', "\u57dc"),
            new MapChar('\u3084', "\u5acc"), new MapChar('\u3084', "\u5bb6"), new MapChar('\u3084', "\u5c4b"),
            new MapChar('\u3084', "\u77e2"), new MapChar('\u3084', "\u7bad"), new MapChar('\u3084', "\u8f3b"),
            new MapChar('\u3084', "\u91ce"), new MapChar('\u3086', "\u6e6f"), new MapChar('\u3088', "\u4e16"),
            new MapChar('\u3088', "\u4e88"), new MapChar('\u3088', "\u4ee3"), new MapChar('\u3088', "\u4f59"),
            new MapChar('\u3088', "\u56db"), new MapChar('\u3088', "\u591c"), new MapChar('\u3088', "\u5f25"),
            new MapChar('\u3088', "\u7bc0"), new MapChar('\u3089', "\u7b49"), new MapChar('\u3089', "\u7f85"),
            new MapChar('\u308a', "\u4eba"), new MapChar('\u308a', "\u5229"), new MapChar('\u308a', "\u540f"),
            new MapChar('\u308a', "\u7406"), new MapChar('\u308a', "\u91cc"), new MapChar('\u308a', "\u96e2"),
            new MapChar('\u308b', "\u6d41"), new MapChar('\u308d', "\u6ad3"), new MapChar('\u308d', "\u7089"),
            new MapChar('\u308d', "\u7d7d"), new MapChar('\u308d', "\u9732"), new MapChar('\u308d', "\u9a62"),
            new MapChar('\u308f', "\u543e"), new MapChar('\u308f', "\u548c"), new MapChar('\u308f', "\u6211"),
            new MapChar('\u308f', "\u628a"), new MapChar('\u308f', "\u74b0"), new MapChar('\u308f', "\u7fbd"),
            new MapChar('\u308f', "\u8a71"), new MapChar('\u308f', "\u8f2a")};
	
    /**
     * Appends conjugated or particle forms of a Japanese word to list; other language IDs and
     * single characters add nothing. The last character picks a suffix table: a word ending in す
     * gets mVerbSU appended to its stem, so "はなす" yields "はなします", "はなしました" and so on. When no
     * table applies, the first ending in mJAPostNoun that the word ends with is stripped, the rest
     * is looked up, and each exact dictionary match contributes its alternative form plus that
     * ending.
     */
    public final void getTransformWord(int langID, List<CharSequence> list, String word) {
    	String baseWord, verb;
    	String userWord;
    	int i, nWordLen;
    	char c1, c2;
    	
    	nWordLen = word.length();

    	if (langID == 3 && nWordLen > 1) {
    		c1 = word.charAt(nWordLen - 2);
        	c2 = word.charAt(nWordLen - 1);
    		
    		verb = word.substring(0, nWordLen - 1);
    		
    		boolean usePreWord = true;
    		String[] postWords = null;
    		switch (c2) {
    		case 'う': postWords = mVerbU; break;
    		// For く, a two-character word whose first character is い or 行 uses mVerbIKU, which
    		// differs from mVerbKU in the て and た forms.
    		case 'く': 
	    			if (nWordLen == 2 && (c1 == 'い' || c1 == '行')) {
	    				postWords = mVerbIKU;
	    			} else {
	    				postWords = mVerbKU;
	    			}
	    			break;
    		case 'す': postWords = mVerbSU; break;
    		case 'つ': postWords = mVerbTSU; break;
    		case 'む': postWords = mVerbMU; break;
    		case 'ぬ': postWords = mVerbNU; break;
    		case 'ぶ': postWords = mVerbBU; break;
    		case 'ぐ': postWords = mVerbGU; break;
    		// For る: くる uses mVerbKURU1 on its own; 来る appends mVerbKURU2 to 来. A word listed in
    		// mVerb2RU uses mVerbRU2 and clears c1, so the kanji test below cannot override that
    		// choice. Otherwise a kanji just before る selects mVerbRU1, and everything else keeps
    		// the combined mVerbRU1_2.
    		case 'る':
	    		if (nWordLen == 2 && c1 == 'く') {
	    			postWords = mVerbKURU1;
	    			usePreWord = false;
	    		} else if (nWordLen == 2 && c1 == '来') {
    				postWords = mVerbKURU2;
	    		} else {
	    			postWords = mVerbRU1_2; // default
	    			for (i = 0; i < mVerb2RU.length; i++) {
	    				if (word.compareTo(mVerb2RU[i]) == 0) {
			    			postWords = mVerbRU2;
			    			c1 = 0;
			    			break;
	    				}
	    			}
	    			// The two ranges are the CJK Unified Ideographs Extension A block and the main
	    			// CJK Unified Ideographs block up to 0x9FCF, tested on the character before る.
	    			if (c1 >= 0x3400 && c1 <= 0x4dbf || c1 >= 0x4e00 && c1 <= 0x9fcf) { // Kanji
    					postWords = mVerbRU1;
	    			}
	    		}
	    		break;
    		case 'い':
	    		postWords = mAdjI;
	    		break;
    		}
    		
    		if (postWords != null) {
		    	for (i = 0; i < postWords.length; i++) {
		    		userWord = (usePreWord ? verb + postWords[i] : postWords[i]);
		    		list.add(userWord);
		    	}
    		} else {
    			// mJAPostNoun lists longer endings before the one-character endings they end with,
    			// for example のように before に, so the first hit is the longest listed ending.
    			for (i = 0; i < mJAPostNoun.length; i++) {
    				if (word.endsWith(mJAPostNoun[i])) {
    					verb = word.substring(0, word.length() - mJAPostNoun[i].length());
    					if (verb.length() > 0) {
	    					baseWord = TSwipe.wordToBaseWord(verb);
	    					if (baseWord.length() > 1) {
		    					c1 = baseWord.charAt(0);
		    					c2 = baseWord.charAt(1);
		    					// Only the first matching ending is tried. If the stem gives a
		    					// base of two or more characters, the method returns after the
		    					// lookup; otherwise the break ends the search without trying
		    					// shorter endings.
		    					userWord = TSwipe.findFirstWordWo(langID, c1, c2, baseWord.length(), baseWord.length());
		    					while (userWord != null) {
		    						if (userWord.compareTo(baseWord) == 0) {
		    							userWord = TSwipe.getFoundWordV2(langID);
		    							userWord += mJAPostNoun[i];
		    							list.add(userWord);
		    						}
		    						userWord = TSwipe.findNextWordWo(langID);
		    					}
		    					return;
	    					}
    					}
    					break;
    				}
    			}
    		}
		}
	}

	/**
	 * Adds kanji candidates for a single kana to mapList. For ID 3 with the external setting on,
	 * the provider is asked first, and if it returns a cursor its rows are used. Otherwise, for
	 * characters in the hiragana and katakana blocks 0x3040 to 0x30FF, every mJAMapChars entry
	 * whose key equals c is added in table order; other characters add nothing.
	 */
	public final void getMapChar(int langID, char c, List<CharSequence> mapList) {
		boolean bOpenWnn = true;
		if (langID == 3 && TSwipe.mSettingValues.openWnnOn) {
			try {
				String urlString = "content://tswipepro.openwnn/";
				Uri myURI = Uri.parse(urlString + "candidate/" + c);
				Cursor cursor = mContentResolver.query(myURI, null, null, null, null);
				if (cursor != null) {
					int nCol1 = cursor.getColumnIndex("candidate");
					int nCount = cursor.getCount();
					if (nCount > 0) {
						cursor.moveToFirst();
						do {
							String userWord = cursor.getString(nCol1);
							mapList.add(userWord);
						} while (cursor.moveToNext());
					}
					cursor.close();
					bOpenWnn = false;
				}
			} catch (Exception e) {
			}
		}

		if (bOpenWnn && c >= 0x3040 && c <= 0x30ff) {
			for (int i = 0; i < mJAMapChars.length; i++) {
				MapChar m = mJAMapChars[i];
				if (m.c == c) mapList.add(m.map);
			}
		}
	}
	
    /**
     * Per-language state kept next to the native engine slot: file names, whether the slot is
     * loaded, whether it holds edits not yet written, whether contact words are loaded, the file
     * time seen at load, and how many loads have failed since the last success.
     */
    class DB {
    	public String fileName;
    	public String exportFileName;
    	public boolean isInit;
    	public boolean isWrite;
    	public boolean isLoadContacts;
    	public long lastModified;
    	public int  initCount;
    
    	public DB() {
    		clear();
    	}
    	
    	public void clear() {
    		fileName = "";
    		exportFileName = "";
    		isInit = false;
    		isWrite = false;
    		isLoadContacts = false;
    		lastModified = 0;
    		initCount = 0;
    	}
    }
    
    /**
     * Called by initDB(langID, true) just before the language is read from disk. It is not called
     * when the engine already holds words.
     */
    public interface OnInitDB {
        void OnInit(int langID);
    }	
}
