/*
 * Keeps the word data for swipe and candidate input: six per-language dictionaries held by native
 * code through the Native.db calls, plus one SQLite file with fast-word, fast-message, emotion,
 * math-symbol and notification tables. setStorage picks the data folder and seeds missing files
 * from packed assets. initDB loads a language into native memory on first use, and writeDB saves
 * it after each edit. initSQLite opens the SQLite file lazily, and the SQLite methods call it
 * before touching mDB. matchWord fills m_WordList and m_WordAList for getWords, the per-index
 * getters and getBaseWord, while getCandidate and getHwCandidate replace m_WordAList; backup,
 * restore, export and import copy or rewrite the same files.
 */
package com.lantarix.android.tswipepro;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Contacts;
import android.provider.ContactsContract;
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
import java.util.Date;
import java.util.List;

/**
 * Extends SQLiteOpenHelper, but the SQLite file is opened directly by initSQLite with
 * SQLiteDatabase.openDatabase, so the helper's onCreate and onUpgrade do nothing and the tables
 * are created in initSQLite instead.
 */
class DatabaseManager extends SQLiteOpenHelper
{
	/**
	 * Log tag used by fixEmotion and fixMathSymbol; the other methods log under literal tags.
	 */
	static final String TAG = "com.lantarix.android.tswipepro.DatabaseManager";

	//
	// DB
	//
	public interface OnInitDB
	{
		/**
		 * Called by initDB with the language index just before the native dictionary is read from
		 * disk, only when that read is needed, doEvent is true and a listener is set.
		 */
		public abstract void OnInit(int lang);
	}

	/**
	 * Per-language bookkeeping for the native dictionary: mDBs holds one instance for each index 1
	 * to 6, and the flags record what this side believes the native copy holds.
	 */
	class DB
	{
		/**
		 * Dictionary file name, relative to m_DatabasePath; set by newDB.
		 */
		public String fileName;
		/**
		 * Text file written by exportDB and read by importDB, also relative to m_DatabasePath.
		 */
		public String exportFileName;
		/**
		 * True once the native dictionary for this language holds words; initDB resets it when the
		 * native word count drops to zero, and releaseDB clears it.
		 */
		public boolean isInit;
		/**
		 * Dirty flag: set after a native change and cleared when writeDB or releaseDB saves the
		 * dictionary file.
		 */
		public boolean isWrite;
		/**
		 * True while contact names are loaded as temporary words; freeContacts clears them and the
		 * flag.
		 */
		public boolean isLoadContacts;
		/**
		 * File time recorded by initDB when it finds the dictionary file before loading.
		 */
		public long lastModified;
		/**
		 * Counts failed reads in initDB since the last successful load; reset to 0 whenever a load
		 * succeeds.
		 */
		public int initCount;

		public DB()
		{
			clear();
		}

		public void clear()
		{
			fileName = "";
			exportFileName = "";
			isInit = false;
			isWrite = false;
			isLoadContacts = false;
			lastModified = 0;
			initCount = 0;
		}
	}

	// initialize
	private Context m_Context;
	/**
	 * Optional listener set by setOnInitDB; null means initDB raises no event.
	 */
	private OnInitDB mOnInitDB = null;

    // database
    private static String m_DatabasePath = "";
    /**
     * Previous value of m_DatabasePath, kept by setStorage to detect a folder change.
     * m_DatabasePath itself is static and shared by all instances; every file path in this class
     * is built by appending a name to it, so it must end with a slash.
     */
    private static String m_OldDatabasePath = "";
    /**
     * Backup folder on external storage, set by the constructor; backup and restore copy files
     * between it and m_DatabasePath under the same names.
     */
    private static String m_BackupPath = "";
    /**
     * Indexed by language number 1 to 6; slot 0 stays null, which initDB, releaseDB, writeDB and
     * shouldInitDB treat as no database.
     */
    private DB[] mDBs;
    
	/**
	 * Number of asset pieces that copyDB joins into the Thai dictionary file.
	 */
	private static final int TH_DB_FILE_COUNT = 2;
	/**
	 * Name of that joined file under m_DatabasePath; setStorage checks it to decide whether
	 * seeding is needed.
	 */
	private static final String TH_DB_FILE_NAME = "tswipe_th.db";
	
	/**
	 * Number of asset pieces that copyDB joins into the English dictionary file.
	 */
	private static final int EN_DB_FILE_COUNT = 2;
	/**
	 * Name of that joined file under m_DatabasePath; setStorage and initDB's fallback write it
	 * from the assets.
	 */
	private static final String EN_DB_FILE_NAME = "tswipe_en.db";

    // sqlite
    private static final int DATABASE_VERSION = 1;
    /**
     * The single SQLite file under m_DatabasePath that holds every table this class manages.
     */
    private static final String SQLITE_FILE_NAME = "tswipe.db";
    private static final String EMOTION_TABLE_NAME = "emotion";
    private static final String FAST_MESSAGE_TABLE_NAME = "fastmessage";
    private static final String MATH_SYMBOL_TABLE_NAME = "mathsymbol";
    /**
     * Notification rows store their begin and end times as whole seconds, not milliseconds.
     */
    private static final String NOTIFICATION_TABLE_NAME = "notification";
	/**
	 * Autoincrement key used by the emotion, math-symbol, fast-message and notification methods
	 * that take an id.
	 */
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_MESSAGE = "message";
	private static final String COLUMN_WORD = "word";
	/**
	 * Holds the follow-up words for a fast word as one string separated by semicolons, the form
	 * getFastWord splits.
	 */
	private static final String COLUMN_NEXT_WORDS = "next_words";
	private static final String COLUMN_SCORE = "score";
	/**
	 * Alias for count(*) in the duplicate checks of fixEmotion and fixMathSymbol.
	 */
	private static final String COLUMN_GROUP_COUNT = "group_count";
	private static final String COLUMN_TRACK_ID = "track_id";
	private static final String COLUMN_BEGIN_DT = "begin_dt";
	private static final String COLUMN_END_DT = "end_dt";
	private static final String COLUMN_TITLE = "title";
	/**
	 * Caps getWords at result indexes below 50 and stops getCandidate and getHwCandidate from
	 * adding candidates once the list holds 50 entries.
	 */
	private static final int MAX_SUGGESTIONS = 50;
	/**
	 * Open handle to the SQLite file; only valid while mInitSQLite is true.
	 */
	private SQLiteDatabase mDB;
	/**
	 * Set by initSQLite once the file is open and cleared by releaseSQLite; isReady reports it.
	 */
	private boolean mInitSQLite = false;
    /**
     * File time taken at open; checkDBsSQLite compares it with the file on disk to notice that the
     * file was replaced.
     */
    private long mSQLiteLastModified = 0;
    
	// load contacts
	private boolean mIsLoadContacts = false;

    // popular and subset and nearby
    private boolean m_blPopular;
    /**
     * Set by matchWord when another candidate overlaps the top word, and always for version 2
     * dictionaries; cleared by clearWords.
     */
    private boolean mSubset;
    /**
     * Set by matchWord when the second word's vector is finished or the top word does not follow
     * the path; cleared by clearWords.
     */
    private boolean mNearby;
    
    /**
     * One match result from matchWord, carrying the scores compareWords ranks by.
     */
    class Word
    {
    	/**
    	 * Dictionary word as read from the native found-word state.
    	 */
    	public String word;
    	/**
    	 * Second form of the word from the native side; LANG_ZH lists show only this one.
    	 */
    	public String wordV2;
    	/**
    	 * Stored frequency of the word, used as a tie-breaker and in the frequency ratio test.
    	 */
    	public int freq;
    	/**
    	 * Score from osCalScore for the matched prefix of the word.
    	 */
    	public int score;
    	/**
    	 * Vector score read after osCalScore; compareWords ranks on it when two words differ by
    	 * more than 5.
    	 */
    	public int vectorScore;
    	/**
    	 * Vector match score; the first thing compareWords compares.
    	 */
    	public int vectorMatchScore;
    	/**
    	 * Read from osIsVectorFinished; a finished second word sets mNearby.
    	 */
    	public boolean vectorFinished;
    	/**
    	 * True when the whole word, not just a prefix, matched the keyword.
    	 */
    	public boolean matchAll;
    	/**
    	 * Result of osMatchWord for the path and the matched part of the word.
    	 */
    	public boolean matchPath;
    
    	public Word()
    	{
    		clear();
    	}
    
    	public void clear()
    	{
    		word = "";
    		wordV2 = "";
    		freq = 0;
    		// -10000 is far below the scores of real matches; matchWord overwrites all three
    		// scores for every word it adds.
    		score = -10000;
    		vectorScore = -10000;
    		vectorMatchScore = -10000;
    		vectorFinished = false;
    		matchAll = false;
    		matchPath = false;
    	}
    	
    	/**
    	 * Copies every field; exchangeWords uses it to swap two list entries by content.
    	 */
    	public void copy(Word w)
    	{
    		word = w.word;
    		wordV2 = w.wordV2;
    		freq = w.freq;
    		score = w.score;
    		vectorScore = w.vectorScore;
    		vectorMatchScore = w.vectorMatchScore;
    		vectorFinished = w.vectorFinished;
    		matchAll = w.matchAll;
    		matchPath = w.matchPath;
    	}
    }

    /**
     * Lighter record kept for candidate lists and for getBaseWord's reverse lookup.
     */
    class WordA
    {
    	public String word;
    	public String wordV2;
    	public int freq;
    	public int score;
    
    	public WordA(String word, String wordV2, int freq, int score)
    	{
    		this.word = word;
    		this.wordV2 = wordV2;
    		this.freq = freq;
    		this.score = score;
    	}
    
    	public void clear()
    	{
    		this.word = "";
    		this.wordV2 = "";
    		this.freq = 0;
    		this.score = 0;
    	}
    }
    
    /**
     * Orders WordA by higher score, then shorter word, then higher frequency; scores 10 and 8 put
     * the 10 first, and two words scoring 10 put ab before abc.
     */
    class WordAComparator implements Comparator<WordA>
    {
        @Override 
        public int compare(WordA w1, WordA w2)
        {
        	// A null word throws inside the tests; the catch turns that into a tie instead of
        	// failing the sort.
        	try
        	{
	    		if (w1.score > w2.score) return -1;
	    		if (w1.score < w2.score) return 1;
	    		if (w1.word.length() < w2.word.length()) return -1;
	    		if (w1.word.length() > w2.word.length()) return 1;
	    		if (w1.freq > w2.freq) return -1;
	    		if (w1.freq < w2.freq) return 1;
	    		
	            return 0;
        	} catch(Exception e) {}

            return 0;
        }
    }

    /**
     * Results of the last matchWord, sorted best first; getWords and the per-index getters read
     * it.
     */
    final private List<DatabaseManager.Word> m_WordList = new ArrayList<DatabaseManager.Word>();
    /**
     * Same words as lighter records; also rebuilt by getCandidate and getHwCandidate, and searched
     * by getBaseWord.
     */
    final private List<DatabaseManager.WordA> m_WordAList = new ArrayList<DatabaseManager.WordA>();
    /**
     * True while matchWord runs; stopMatchingWord clears it, and the match loop then drops its
     * results and returns 0.
     */
    private boolean m_blMatchingWord = false;
    /**
     * -1 means no popular word; getPopularWord reads it when it is 0 or more and getWords only
     * when it is above 0.
     */
    private int mPopularIndex = -1;
    /**
     * Milliseconds spent in the last matchWord search and scoring loop.
     */
    private long mQueryInterval = 0l;
    /**
     * Set to the same value as mQueryInterval at the end of matchWord.
     */
    private long mScoreInterval = 0l;

	// INTERFACE
	DatabaseManager(Context context)
	{
		// Passes m_DatabasePath as it stands when the object is built; the SQLite file itself is
		// opened later by initSQLite, not through this helper.
		super(context, m_DatabasePath, null, DATABASE_VERSION);

		m_Context = context;

        // Seven slots so languages 1 to 6 can index directly; slot 0 is left null.
        mDBs = new DB[7];
        newDB(1);
        newDB(2);
        newDB(3);
        newDB(4);
        newDB(5);
        newDB(6);
        
        m_WordList.clear();
		// The backup folder is fixed here on external storage and does not follow the folder that
		// setStorage chooses.
		String externalPath = Environment.getExternalStorageDirectory().getPath();
		m_BackupPath = externalPath + "/lantarix/backup/";
	}
	
    /**
     * Builds both file names from Global.getLanguageShortName; a short name xx gives tswipe_xx.db
     * and tswipe_xx_export.txt.
     */
    private void newDB(int lang)
    {
        mDBs[lang] = new DB();
        String shortName = Global.getLanguageShortName(lang);
        mDBs[lang].fileName = "tswipe_" + shortName + ".db";
        mDBs[lang].exportFileName = "tswipe_" + shortName + "_export.txt";
    }

    // on create
    @Override
	public void onCreate(SQLiteDatabase db)
	{
	}

	// on upgrade
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	// SET STORAGE
	public void setStorage()
	{
		// Remembers the current folder so a change can be detected below; on the first call it is
		// empty and no files are copied.
		m_OldDatabasePath = m_DatabasePath;
		// The option chooses the app's private data folder or a folder on external storage.
		if (TSwipe.Options.DbInternalStorage)
		{
			m_DatabasePath = "/data/data/com.lantarix.android.tswipepro/";
		} else
		{
			String externalPath = Environment.getExternalStorageDirectory().getPath();
			m_DatabasePath = externalPath + "/lantarix/";
		}
		
		// Files move only when the folder really changes, compared case-insensitively. The native
		// and SQLite copies are released first, so pending native changes are written and the
		// SQLite file is closed before copying.
		if (m_OldDatabasePath.length() != 0 && m_DatabasePath.compareToIgnoreCase(m_OldDatabasePath) != 0)
		{
			releaseDBs();
			releaseSQLite();
			// Each copyFile leaves its target alone and returns false when the source file is
			// missing.
			mkDir(m_DatabasePath);
			copyFile(m_OldDatabasePath + SQLITE_FILE_NAME, m_DatabasePath + SQLITE_FILE_NAME);
			copyFile(m_OldDatabasePath + mDBs[1].fileName, m_DatabasePath + mDBs[1].fileName);
			copyFile(m_OldDatabasePath + mDBs[2].fileName, m_DatabasePath + mDBs[2].fileName);
			copyFile(m_OldDatabasePath + mDBs[3].fileName, m_DatabasePath + mDBs[3].fileName);
			copyFile(m_OldDatabasePath + mDBs[4].fileName, m_DatabasePath + mDBs[4].fileName);
			copyFile(m_OldDatabasePath + mDBs[5].fileName, m_DatabasePath + mDBs[5].fileName);
			copyFile(m_OldDatabasePath + mDBs[6].fileName, m_DatabasePath + mDBs[6].fileName);
		}
		
		File databaseFile = new File(m_DatabasePath);
		// Created again here so the asset copies below have a folder to write into, also on the
		// first call.
		databaseFile.mkdirs();
	
		// Seeding happens only for missing files, so existing user data is kept; only the SQLite
		// file and the English and Thai dictionaries are seeded here.
		if (!isDBExist(SQLITE_FILE_NAME))
		{
		    // copy SQLite file from assets folder
			try
			{
				// Asset base name tswipe with one piece reads the single asset tswipe.0; see
				// copyDB.
				copyDB(m_Context, "tswipe", SQLITE_FILE_NAME, 1);
			} catch (IOException e)
			{
				Log.e("TSwipe", e.getMessage());
			}
		}

		if (!isDBExist(EN_DB_FILE_NAME))
		{
		    // copy English database files from assets folder
			try
			{
				copyDB(m_Context, "tswipe_en", EN_DB_FILE_NAME, EN_DB_FILE_COUNT);
			} catch (IOException e)
			{
				Log.e("TSwipe", e.getMessage());
			}
		}

		if (!isDBExist(TH_DB_FILE_NAME))
		{
		    // copy Thai database files from assets folder
			try
			{
				copyDB(m_Context, "tswipe_th", TH_DB_FILE_NAME, TH_DB_FILE_COUNT);
			} catch (IOException e)
			{
				Log.e("TSwipe", e.getMessage());
			}
		}
	}

	//
	// UTIL
	//
	public void ShowShortToast(String text)
	{
		Toast.makeText(m_Context, text, Toast.LENGTH_SHORT).show();
	}

	public void ShowLongToast(String text)
	{
		Toast.makeText(m_Context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Creates the folder and any missing parents unless it already exists as a folder.
	 */
	public static void mkDir(String path)
	{
		File f = new File(path);
		if (!f.isDirectory())
		{
			f.mkdirs();
		}
	}

	/**
	 * Checks a name under the current m_DatabasePath; true only for a regular file, not a folder.
	 */
	public static boolean isDBExist(String fileName)
	{
		File f = new File(m_DatabasePath + fileName);
		return f.isFile();
	}

	/**
	 * True while the SQLite file is open; it says nothing about the native dictionaries.
	 */
	public boolean isReady()
	{
		return mInitSQLite;
	}

	//
	// DATABASE
	//
	// COPY DBS
	public void copyDBs(Context context) throws IOException
	{
		// Releases first so native changes are written and the SQLite file is closed, then
		// overwrites all three seeded files from the assets, discarding their current contents.
		releaseDBs();
		releaseSQLite();
		copyDB(context, "tswipe", SQLITE_FILE_NAME, 1);
		copyDB(context, "tswipe_en", EN_DB_FILE_NAME, EN_DB_FILE_COUNT);
		copyDB(context, "tswipe_th", TH_DB_FILE_NAME, TH_DB_FILE_COUNT);
	}

	// COPY DB
	public void copyDB(Context context, String inFileName, String outFileName, int count) throws IOException
	{
		// we copy it from the assets folder
		byte[] buffer = new byte[1024];
		String s = m_DatabasePath + outFileName;
		File f = new File(s);
		// The target is deleted first because each piece is then opened in append mode; without
		// the delete the pieces would be added to the old file. With inFileName tswipe_en and
		// count 2, assets tswipe_en.0 and tswipe_en.1 are joined in that order into the target.
		if (f.isFile())
			f.delete();
		for (int i = 0; i < count; i++)
		{
	        String assetFileName = inFileName + "." + Integer.toString(i);
			// A missing asset piece throws IOException out of copyDB, leaving the pieces copied so
			// far in the target.
			InputStream input = context.getAssets().open(assetFileName);
			OutputStream output = null;
			try
			{
			output = new FileOutputStream(s, true);
			int length = 0;
			// Copies in 1024-byte chunks until read reports no more data.
			while ((length = input.read(buffer)) > 0)
			{
				output.write(buffer, 0, length);
			}
			output.flush();
			} finally
			{
				// The nested finally blocks close the input even when closing the output throws.
				try
				{
					if (output != null) output.close();
				} finally
				{
					input.close();
				}
			}
		}
	}

    /**
     * Copies a regular file byte for byte and returns true on success; a missing source returns
     * false and leaves the target untouched. An existing target is deleted first, so after a copy
     * that throws, false is returned and the target may be missing or partly written.
     */
    public boolean copyFile(String inFileName, String outFileName)
    {
        File fIn = new File(inFileName);
        if (fIn.isFile())
        {
            File fOut = new File(outFileName);
            int count = 0;
            byte[] data = new byte[1024];
            if (fOut.isFile())
            {
                fOut.delete();
            }

            try
            {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fOut));
                BufferedInputStream bis = null;
                try
                {
                bis = new BufferedInputStream(new FileInputStream(fIn));

                // Reads up to 1024 bytes at a time until the stream reports -1 at its end.
                while ((count = bis.read(data, 0, 1024)) != -1)
                {
                    bos.write(data, 0, count);
                }

                bos.flush();
                } finally
                {
                    try
                    {
                        if (bis != null) bis.close();
                    } finally
                    {
                        bos.close();
                    }
                }

                return true;
            }
            catch (FileNotFoundException e)
            {
                Log.e("TSwipe-Pro", e.getMessage());
            }
            catch (IOException e)
            {
                Log.e("TSwipe-Pro", e.getMessage());
            }
        }
        return false;
    }

	// CONTACT VERSION 5
	@TargetApi(5)
	private Uri getContactsUri5()
	{
		// Kept in its own method marked @TargetApi(5) so the newer contacts API is only referenced
		// from the branch that checks SDK_INT.
		return ContactsContract.Contacts.CONTENT_URI;
	}

	// CONTACT VERSION 5
	@TargetApi(5)
	public String getContactColumnNameV5()
	{
		return ContactsContract.Contacts.DISPLAY_NAME;
	}

	// LOAD CONTACTS
	public void loadContacts(int lang)
	{
		// Works once per load: only when the dictionary is loaded and contact words are not
		// already in it.
		DB db = mDBs[lang];
		if (db.isInit && !db.isLoadContacts)
		{
			String columnName;
			Uri uri;
			// SDK level 5 and above uses ContactsContract; older levels use the Contacts.People
			// table and its NAME column.
			if (Build.VERSION.SDK_INT >= 5)
			{
				uri = getContactsUri5();
				columnName = getContactColumnNameV5();
			} else
			{
				uri = android.provider.Contacts.People.CONTENT_URI;
				columnName = Contacts.People.NAME;
			}

			ContentResolver contentResolver = m_Context.getContentResolver();
			// Queries all rows and columns; a null cursor skips loading, but the flag below is
			// still set.
			Cursor cur = contentResolver.query(uri, null, null, null, null);
			if (cur != null)
			{
				if (cur.getCount() > 0)
				{
					while (cur.moveToNext())
					{
						String name = cur.getString(cur.getColumnIndex(columnName));
						if (name != null && name.length() > 0)
						{
							String nameRemain = name;
							// Splits each display name on single spaces; Anna Maria O adds anna
							// and maria, while O and the empty pieces from double spaces fail the
							// length check.
							while (nameRemain.length() > 0)
							{
								int i = nameRemain.indexOf((int) ' ');
								if (i >= 0)
								{
									name = nameRemain.substring(0, i);
									nameRemain = nameRemain.substring(i + 1);
								} else
								{
									name = nameRemain;
									nameRemain = "";
								}
								if (name.length() > 1)
								{
									name = name.toLowerCase();
									// Each name part goes in as a temporary word with frequency
									// 5000 in group 1, the same group number freeContacts passes
									// to dbDeleteTemp.
									Native.dbAddTempWord(lang, name, 5000, 1);
								}
							}
						}
					}
				}
				cur.close();
			}
			// Set even when the query returned nothing, so loadContacts does not query again until
			// freeContacts clears it.
			db.isLoadContacts = true;
		}
	}

	// FREE CONTACTS
	public void freeContacts(int lang)
	{
		// Removes temporary group 1 added by loadContacts; does nothing unless the dictionary is
		// loaded and contacts were added.
		DB db = mDBs[lang];
		if (db.isInit && db.isLoadContacts)
		{
			Native.dbDeleteTemp(lang, 1);
			db.isLoadContacts = false;
		}
	}
	
	// INIT LOAD CONTACTS
	public void initLoadContacts(boolean isLoadContacts)
	{
		// Only records the setting; loadFreeContacts applies it to one language, and initDB calls
		// that after each successful load.
		mIsLoadContacts = isLoadContacts;
	}

	// LOAD OR FREE CONTACTS
	public void loadFreeContacts(int lang)
	{
		if (mIsLoadContacts)
		{
			loadContacts(lang);
		} else
		{
			freeContacts(lang);
		}
	}
	
	/**
	 * Closes the SQLite handle when the file on disk carries a different time than at open, for
	 * example after a restore or copy, so the next initSQLite opens the new file.
	 */
	public void checkDBsSQLite()
	{
		if (mInitSQLite)
		{
			File f = new File(m_DatabasePath + SQLITE_FILE_NAME);
			if (f.isFile() && mSQLiteLastModified != f.lastModified())
			{
				releaseSQLite();
			}
		}
	}
    
    /**
     * True when the language has a slot and either it is not marked loaded or the native side
     * holds no words; slot 0 gives false.
     */
    public boolean shouldInitDB(int lang)
    {
        DB db = mDBs[lang];
		if (db == null)
		{
			return false;
		}
    	
    	return (!db.isInit || Native.dbGetWordCount(lang) <= 0);
    }

	public void setOnInitDB(OnInitDB listener)
	{
		mOnInitDB = listener;
	}

	// INIT DB
	public boolean initDB(int lang)
	{
		// Raises the OnInitDB event when a load from disk is needed.
		return initDB(lang, true);
	}

	// INIT DB
	public boolean initDB(int lang, boolean doEvent)
	{
		// Returns true when the native dictionary is ready, loading it from disk on the first call
		// or after it was emptied. The word-editing and lookup methods below call this first, so
		// each dictionary is loaded lazily on first use.
		DB db = mDBs[lang];
		if (db == null)
		{
			return false;
		}

		// re-init when the native database holds no words any more
		if (db.isInit && Native.dbGetWordCount(lang) <= 0)
		{
			db.isInit = false;
			db.isWrite = false;
			db.isLoadContacts = false;
		}
		
		if (!db.isInit)
		{
			// The file time is recorded only when the file exists; a missing file still goes on to
			// dbRead below.
			File f = new File(m_DatabasePath + db.fileName);
			if (f.isFile())
			{
				db.lastModified = f.lastModified();
			}

			// If the native side already holds words for this language, it is marked loaded
			// without reading the file again.
			if (Native.dbGetWordCount(lang) > 0)
			{
				db.isInit = true;
				db.initCount = 0;
			} else
			{
				// init event
				if (doEvent && mOnInitDB != null)
				{
					// The listener runs synchronously, before the read starts.
					mOnInitDB.OnInit(lang);
				}

				// init DB
				if (Native.dbInit(lang))
				{
					if (Native.dbRead(m_DatabasePath, lang))
					{
						db.isInit = true;
						db.initCount = 0;
						// With automatic backup on, each successful load copies the file to the
						// backup folder, so the backup holds a file that was just read without
						// error.
						if (TSwipe.Options.AutoBackupRestore)
						{
							backupDB(lang);
						}
					} else
					{
						// On a failed read the native copy is released and initCount counts the
						// failure. The file is then replaced from the backup path. With no backup,
						// it is replaced from the packed assets for LANG_EN and LANG_TH; other
						// languages get no replacement. false is returned either way, so the next
						// call reads the replaced file.
						Native.dbRelease(lang);
						loadFreeContacts(lang);
						db.initCount++;
						if (!restoreDB(lang))
						{
							if (lang == TSwipe.LANG_EN)
							{
								try
								{
									copyDB(m_Context, "tswipe_en", EN_DB_FILE_NAME, EN_DB_FILE_COUNT);
								} catch (IOException e)
								{
									Log.e("TSwipe", e.getMessage());
								}
							} else if (lang == TSwipe.LANG_TH)
							{
								try
								{
									copyDB(m_Context, "tswipe_th", TH_DB_FILE_NAME, TH_DB_FILE_COUNT);
								} catch (IOException e)
								{
									Log.e("TSwipe", e.getMessage());
								}
							}
						}
						return false;
					}
				}
			}
		}
		// Applies the contact setting on every successful call, loading or removing contact words
		// as needed.
		loadFreeContacts(lang);
		return true;
	}

	// RELEASE DB
	public boolean releaseDB(int lang)
	{
		// Writes pending changes before freeing the native copy, so nothing set since the last
		// write is lost; returns false when the language was not loaded.
		DB db = mDBs[lang];
		if (db != null && db.isInit)
		{
			if (db.isWrite)
			{
				Native.dbWrite(m_DatabasePath, lang);
				db.isWrite = false;
			}
			Native.dbRelease(lang);
			db.isInit = false;
			return true;
		} else
		{
			return false;
		}
	}

	// WRITE DB
	public void writeDB(int lang)
	{
		// Saves only when loaded and dirty; the word editors call it right after each change, so
		// the file follows every edit.
		DB db = mDBs[lang];
		if (db != null && db.isInit && db.isWrite)
		{
			Native.dbWrite(m_DatabasePath, lang);
			db.isWrite = false;
		}
	}

	// RELEASE DBS
	public void releaseDBs()
	{
		// Covers languages 1 to 6; each call writes pending changes before releasing.
		releaseDB(1);
		releaseDB(2);
		releaseDB(3);
		releaseDB(4);
		releaseDB(5);
		releaseDB(6);
	}

	// WRITE DBS
	public void writeDBs()
	{
		writeDB(1);
		writeDB(2);
		writeDB(3);
		writeDB(4);
		writeDB(5);
		writeDB(6);
	}

	// BACKUP DBS
	public void backupDBs()
	{
		// Copies each language file and then the SQLite file; backupSQLite closes the SQLite
		// handle first, so the next SQLite call reopens it.
		backupDB(1);
		backupDB(2);
		backupDB(3);
		backupDB(4);
		backupDB(5);
		backupDB(6);
		backupSQLite();
	}

	// BACKUP DB
	public final boolean backupDB(int lang)
	{
		// Copies the file on disk, so native changes not yet written are not in the backup; empty
		// or missing files are skipped and give false.
		DB db = mDBs[lang];
		File f = new File(m_DatabasePath + db.fileName);
		if (f.isFile() && f.length() > 0)
		{
			return copyFile(m_DatabasePath + db.fileName, m_BackupPath + db.fileName);
		} else
		{
			return false;
		}
	}

	// BACKUP SQLITE DB
	public final boolean backupSQLite()
	{
		// The handle is closed before copying so the file is not copied while open; initSQLite
		// reopens it on next use.
		releaseSQLite();
		return copyFile(m_DatabasePath + SQLITE_FILE_NAME, m_BackupPath + SQLITE_FILE_NAME);
	}

	// RESTORE DBs
	public void restoreDBs()
	{
		// Languages without a backup file keep their current file.
		restoreDB(1);
		restoreDB(2);
		restoreDB(3);
		restoreDB(4);
		restoreDB(5);
		restoreDB(6);
		restoreSQLite();
		// Releases the native copies afterwards so the next initDB reads the restored files.
		releaseDBs();
	}

	// RESTORE DB
	public final boolean restoreDB(int lang)
	{
		// Empty or missing backups are skipped and give false, which initDB uses to fall back to
		// the packed assets.
		DB db = mDBs[lang];
		File f = new File(m_BackupPath + db.fileName);
		if (f.isFile() && f.length() > 0)
		{
			return copyFile(m_BackupPath + db.fileName, m_DatabasePath + db.fileName);
		} else
		{
			return false;
		}
	}

	// RESTORE SQLITE DB
	public final boolean restoreSQLite()
	{
		// Closes the handle first so the next initSQLite opens the restored file fresh.
		releaseSQLite();
		return copyFile(m_BackupPath + SQLITE_FILE_NAME, m_DatabasePath + SQLITE_FILE_NAME);
	}

	// EXPORT DBs
	public void exportDBs()
	{
		// Writes one text file per language, then the fast-message file and one fast-word file per
		// language when the SQLite file opens; each export replaces its file.
		exportDB(1);
		exportDB(2);
		exportDB(3);
		exportDB(4);
		exportDB(5);
		exportDB(6);
        if (initSQLite())
        {
            exportFastMessage();
            exportFastWord(1);
            exportFastWord(2);
            exportFastWord(3);
            exportFastWord(4);
            exportFastWord(5);
            exportFastWord(6);
        }
	}

	// IMPORT DBs
	public void importDBs()
	{
		// Reads the files exportDBs writes, from m_DatabasePath; a missing file throws inside each
		// import method and is only logged or ignored there.
		importDB(1);
		importDB(2);
		importDB(3);
		importDB(4);
		importDB(5);
		importDB(6);
        if (initSQLite())
        {
            importFastMessage();
            // null makes importFastWord read the default export file for the language.
            importFastWord(1, null);
            importFastWord(2, null);
            importFastWord(3, null);
            importFastWord(4, null);
            importFastWord(5, null);
            importFastWord(6, null);
        }
	}

	// EXPORT DB
	public final int exportDB(int lang)
	{
		int count = 0;
		// Loads the dictionary first if needed; nothing is written when that fails.
		if (initDB(lang))
		{
			DB db = mDBs[lang];
			String fileName = m_DatabasePath + db.exportFileName;
			try
			{
				// Opened with append false, so the previous export is replaced.
				FileOutputStream fos = new FileOutputStream(fileName, false);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				DataOutputStream dos = new DataOutputStream(bos);
				try
				{
	            // Version 2 dictionaries store a second form per word, which adds a middle column
	            // to each line.
	            int version = Native.dbGetVersion(lang);
                // DataOutputStream writes each char as two bytes, high byte first, so the file is
                // UTF-16 big-endian; the leading 0xFEFF marks it, and importDB skips files that do
                // not start with it.
                dos.writeChar((char)0xFEFF);
				// Walks the user words with the find-first and find-next pair; frequency and
				// second form are read after each step. Lines look like hello, tab, 120 for
				// version 1, or hello, tab, second form, tab, 120 for version 2, each ending in a
				// newline.
				String w = Native.dbFindFirstWordUser(lang);
				while (w != null)
				{
					int freq = Native.dbGetFoundWordFreq(lang);

                    String s;
					if (version == 2)
                    {
						String w2 = Native.dbGetFoundWordV2(lang);
                        // A null second form is written as an empty column, so every version 2
                        // line keeps three columns.
                        if (w2 == null) w2 = "";
						s = w + "\t" + w2 + "\t" + Integer.toString(freq) + "\n";
					} else
                    {
                        s = w + "\t" + Integer.toString(freq) + "\n";
					}

					dos.writeChars(s);
					w = Native.dbFindNextWordUser(lang);
				}
				dos.flush();
				} finally
				{
					dos.close();
				}
			} catch (IOException e)
			{
				Log.e("TSwipe", e.getMessage());
			}
		}
		return count;
	}
	
	/**
	 * Reads two-byte chars until a newline or end of file and returns the trimmed text; it never
	 * returns null. At end of file it returns what was read so far, which is empty once the file
	 * is used up, so the import loops stop there and also at the first blank line. Trimming drops
	 * a trailing carriage return and outer tabs.
	 */
	private String readLine(DataInputStream dis)
	{
        char c;
        String s = "";
        try
        {
            while (true)
            {
                c = dis.readChar();
                if (c == '\n') break;
                s += c;
            }
        } catch (EOFException e) {
        } catch (IOException e) {
        }
    	return s.trim();
	}

	// IMPORT DB
	public final int importDB(int lang)
	{
		int count = 0;
		// Each line goes through addUserWord, which writes the dictionary file after every word.
		if (initDB(lang))
		{
			DB db = mDBs[lang];
			String fileName = m_DatabasePath + db.exportFileName;
			try
			{
				FileInputStream fis = new FileInputStream(fileName);
				BufferedInputStream bis = new BufferedInputStream(fis);
				DataInputStream dis = new DataInputStream(bis);
				try
				{
				// A file without the 0xFEFF marker is closed without changing the dictionary.
				if (dis.readChar() == 0xFEFF)
                {
					String s = readLine(dis);
					while (s != null && s.length() > 0)
                    {
						// Splits on up to two tabs. For abc, tab, xyz, tab, 12 the word is abc,
						// the second form xyz and the frequency text 12. For abc, tab, 12 the
						// second search finds no tab, pos is -1, so substring(0) passes the whole
						// remainder, 12, as the frequency text and the second form stays empty. A
						// line without a tab is a word with frequency 0.
						int pos = s.indexOf((int)'\t');
						String w, w2 = "";
						int freq = 0;
						if (pos >= 0)
						{
							w = s.substring(0, pos);
							s = s.substring(pos + 1);
							pos = s.indexOf((int)'\t');
							if (pos >= 0)
							{
								w2 = s.substring(0, pos);
							}
							freq = Global.getIntValue(s.substring(pos + 1), 0);
						} else
                        {
							w = s;
						}
						// Lowercased here; addUserWord lowercases again and converts version 2
						// words.
						w = w.toLowerCase();
						addUserWord(lang, w, w2, freq);
						s = readLine(dis);
					}
				}
				} finally
				{
					dis.close();
				}
			} catch (IOException e)
			{
				Log.e("TSwipe", e.getMessage());
			}
		}
		return count;
	}

	//
	// DATABASE SQLITE
	//
	// EXPORT FAST MESSAGE
	public final int exportFastMessage()
	{
		// Writes every fast message with its score, one per line, in the UTF-16 format of
		// exportDB; an empty table leaves an empty file with no marker.
		int count = 0;
		if (initSQLite())
		{
			String tableName = FAST_MESSAGE_TABLE_NAME;
			String fileName = "tswipe_fast_message_export.txt";
			String[] columns = new String[] { COLUMN_MESSAGE, COLUMN_SCORE };
			Cursor cursor = null;
			try
			{
				cursor = mDB.query(tableName, columns, null, null, null, null, null);

				int columnMessageIndex = cursor.getColumnIndex(COLUMN_MESSAGE);
				int columnScoreIndex = cursor.getColumnIndex(COLUMN_SCORE);

				count = cursor.getCount();
				FileOutputStream fos = new FileOutputStream(m_DatabasePath + fileName, false);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				DataOutputStream dos = new DataOutputStream(bos);
				try
				{
				if (count > 0)
				{
                    dos.writeChar((char)0xFEFF);
					cursor.moveToFirst();
					while (true)
					{
						String message = cursor.getString(columnMessageIndex);
						int score = cursor.getInt(columnScoreIndex);
						// Newlines and tabs inside a message become <CR> and <TAB>, so each record
						// stays on one line with a single tab before the score; importFastMessage
						// turns them back. A message a, newline, b with score 3 is written as
						// a<CR>b, tab, 3.
						message = message.replace("\n", "<CR>");
						message = message.replace("\t", "<TAB>");
						String s = message + "\t" + Integer.toString(score) + "\n";
						dos.writeChars(s);
						// isLast is checked before moving, so the loop stops after the final row
						// instead of running past it.
						if (cursor.isLast())
						{
							break;
						}
						cursor.moveToNext();
					}
				}
				dos.flush();
				} finally
				{
					dos.close();
				}
			} catch (IOException e)
			{
			} catch (Exception e)
			{
				Log.e("TSwipe", e.getMessage());
			} finally
			{
				// The cursor is closed on every path, including errors.
				if (cursor != null) cursor.close();
			}
		}
		return count;
	}

	// IMPORT FAST MESSAGE
	public final int importFastMessage()
	{
		// Replaces the whole fast-message table with the records of the export file.
		int count = 0;
		if (initSQLite())
		{
			try
			{
	        	String tableName = FAST_MESSAGE_TABLE_NAME;
				String fileName = m_DatabasePath + "tswipe_fast_message_export.txt";
				FileInputStream fis = new FileInputStream(fileName);
				BufferedInputStream bis = new BufferedInputStream(fis);
				DataInputStream dis = new DataInputStream(bis);
				try
				{
				// A file without the marker, or an empty file whose first read hits end of file,
				// leaves the table untouched.
				if (dis.readChar() == (char)0xFEFF)
                {
					// The table is cleared only after the marker matches, in the transaction in
					// which the rows go in through one compiled statement.
		            mDB.beginTransaction();
		            // One compiled INSERT is reused for every row inside a single transaction.
		            SQLiteStatement sm = mDB.compileStatement("INSERT INTO " + tableName + "(" + COLUMN_MESSAGE + ", " + COLUMN_SCORE + ") VALUES(?, ?);");					
		            try
		            {
		            	// If any insert throws, setTransactionSuccessful is never reached and
		            	// endTransaction rolls back the clear as well, so the old rows remain.
		            	clearFastMessage();
		    			String s = readLine(dis);
						while (s != null && s.length() > 0)
						{
							int pos = s.indexOf((int)'\t');
							if (pos >= 0)
							{
								String message = s.substring(0, pos);
								int score = 0;
								try
								{
									// A score that does not parse as an integer is stored as 0;
									// lines without a tab are skipped.
									score = Integer.parseInt(s.substring(pos + 1));
								} catch(Exception e) {}

								// Reverses the escaping done by exportFastMessage.
								message = message.replace("<CR>", "\n").replace("<TAB>", "\t");
		                        sm.bindString(1, message);
		                        sm.bindLong(2, score);
		                        sm.execute();
							}
							s = readLine(dis);
						}
						mDB.setTransactionSuccessful();
		            }
		            finally
		            {
		            	 sm.close();
		    			 mDB.endTransaction();
		    	    }
				}
				} finally
				{
					dis.close();
				}
			} catch (IOException e)
			{
			} catch (Exception e)
			{
				Log.e("TSwipe", e.getMessage());
			}
		}
		return count;
	}

    // EXPORT FAST WORD
    public final int exportFastWord(int lang)
    {
        // Writes word, tab, next-words for each row with no escaping, in the UTF-16 format of
        // exportDB, to the language's export file.
        int count = 0;
        if (initSQLite())
        {
            // Table named fastword_ followed by the language's short name.
            String tableName = getFastWordTable(lang);
            String fileName = getFastWordExportFileName(lang);
            String[] columns = new String[] { COLUMN_WORD, COLUMN_NEXT_WORDS };
            Cursor cursor = null;
            try
            {
                cursor = mDB.query(tableName, columns, null, null, null, null, null);

                // columns index
                int columnWordIndex = cursor.getColumnIndex(COLUMN_WORD);
                int columnNextWordsIndex = cursor.getColumnIndex(COLUMN_NEXT_WORDS);

                count = cursor.getCount();
                FileOutputStream fos = new FileOutputStream(m_DatabasePath + fileName, false);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                DataOutputStream dos = new DataOutputStream(bos);
                try
                {
                if (count > 0)
                {
                    dos.writeChar((char)0xFEFF);
                    cursor.moveToFirst();
                    while (true)
                    {
                        String word = cursor.getString(columnWordIndex);
                        String nextWords = cursor.getString(columnNextWordsIndex);
                        String s = word + "\t" + nextWords + "\n";
                        dos.writeChars(s);
                        if (cursor.isLast())
                        {
                            break;
                        }
                        cursor.moveToNext();
                    }
                }
                dos.flush();
                } finally
                {
                    dos.close();
                }
            } catch (IOException e)
            {
            } catch (Exception e)
            {
            	Log.e("TSwipe", e.getMessage());
            } finally
            {
                if (cursor != null) cursor.close();
            }
        }
        return count;
    }
    
    // IMPORT FAST WORD
    public final int importFastWord(int lang, String importFileName)
    {
        // Reads the given file, or the default export file under m_DatabasePath when
        // importFileName is null, and replaces the language's fast-word table in one transaction.
        int count = 0;
        try
        {
        if (initSQLite())
        {
            String tableName = getFastWordTable(lang);
            String fileName;
            if (importFileName != null)
            {
            	fileName = importFileName;
            } else
            {
            	fileName = m_DatabasePath + getFastWordExportFileName(lang);
            }
            FileInputStream fis = new FileInputStream(fileName);
            BufferedInputStream bis = new BufferedInputStream(fis);
            DataInputStream dis = new DataInputStream(bis);
            try
            {
            if (dis.readChar() == (char)0xFEFF)
            {
                mDB.beginTransaction();
                SQLiteStatement sm = mDB.compileStatement("INSERT INTO " + tableName + "(" + COLUMN_WORD + ", " + COLUMN_NEXT_WORDS + ") VALUES(?, ?);");                    
                try
                {
                	// Cleared inside the transaction, so a failed insert rolls back the clear too.
                	clearFastWord(lang);
                	String s = readLine(dis);
                	while (s != null && s.length() > 0)
                	{
                		// Only the first tab separates; the rest of the line, tabs included,
                		// becomes next-words. Both parts are lowercased before the insert, and
                		// lines without a tab are skipped.
                		int pos = s.indexOf((int)'\t');
                		if (pos >= 0)
                		{
                			String word = s.substring(0, pos);
                			String nextWords = s.substring(pos + 1);
                			word = word.toLowerCase();
                			nextWords = nextWords.toLowerCase();
                			
                			sm.bindString(1, word);
                            sm.bindString(2, nextWords);
                            sm.execute();
                		}
                		s = readLine(dis);
                	}
                	mDB.setTransactionSuccessful();
            	}
                finally
                {
                    sm.close();
                    mDB.endTransaction();
            	}
            }
            } finally
            {
                dis.close();
            }
        }
        } catch (IOException e)
        {
        } catch (Exception e)
        {
        	Log.e("TSwipe", e.getMessage());
        }
        return count;
    }
    
    // IMPORT OLD FAST WORD
    public final int importOldFastWord(int lang)
    {
        int count = 0;
        // Copies rows from the old shared fastword table into the per-language table. Only words
        // accepted by dbIsENWord for LANG_EN, or by dbIsTHWord for LANG_TH, are kept.
        // Returns the row count of the old table, not the number of rows copied.
        if ((lang == TSwipe.LANG_EN || lang == TSwipe.LANG_TH) && initSQLite())
        {
        	String tableName = getFastWordTable(lang);
            String[] columns = new String[] { COLUMN_WORD, COLUMN_NEXT_WORDS };
            // Reads the old shared table named fastword. This runs inside the transaction opened
            // by createFastWord, so the copied rows commit or roll back together with the table
            // creation.
            Cursor cursor = mDB.query("fastword", columns, null, null, null, null, null);
            int columnWordIndex = cursor.getColumnIndex(COLUMN_WORD);
            int columnNextWordsIndex = cursor.getColumnIndex(COLUMN_NEXT_WORDS);
            count = cursor.getCount();
            
            //-- import old words --
            if (count > 0)
            {
                try
                {
                    cursor.moveToFirst();
                    mDB.beginTransaction();
                    SQLiteStatement sm = mDB.compileStatement("INSERT INTO " + tableName + "(" + COLUMN_WORD + ", " + COLUMN_NEXT_WORDS + ") VALUES(?, ?);");
                    try
                    {
                        while (true)
                        {
                        	String word = cursor.getString(columnWordIndex);
                        	String nextWords = cursor.getString(columnNextWordsIndex);
                        	// dbIsENWord and dbIsTHWord decide which old rows belong to this
                        	// language; the rest are left out.
                        	if ((lang == TSwipe.LANG_EN && Native.dbIsENWord(word)) ||
                        	    (lang == TSwipe.LANG_TH && Native.dbIsTHWord(word)))
                        	{
                        		sm.bindString(1, word);
                                sm.bindString(2, nextWords);
                                sm.execute();
                        	}
                        	if (cursor.isLast()) 
                        	{
                        		// Marked successful only after the last row, so an exception on
                        		// any row rolls back every insert.
                        		mDB.setTransactionSuccessful();
                        		break;
                        	}
                        	cursor.moveToNext();
                        }

                    }
                    finally
                    {
                        sm.close();
                        mDB.endTransaction();
                    }
                }
                catch (Exception e)
                {
                    Log.e("TSwipe", e.getMessage());
                }
            }
            cursor.close();
        }
        return count;
    }

	// INIT SQLITE
	public boolean initSQLite()
    {
		// Opens the file once; while mInitSQLite is true it only checks the handle and returns.
		try
		{
			if (!mInitSQLite)
			{
				File f = new File(m_DatabasePath + SQLITE_FILE_NAME);
				// A missing file is not created here; setStorage and copyDBs provide it from the
				// assets, and until then this returns false.
				if (f.isFile())
				{
					mDB = SQLiteDatabase.openDatabase(m_DatabasePath + SQLITE_FILE_NAME, null, SQLiteDatabase.OPEN_READWRITE);
	                mSQLiteLastModified = f.lastModified();
	                // The flag is set before the table checks below because isSQLiteTableExist and
	                // the create methods call initSQLite again; with the flag already true those
	                // calls return at once instead of reopening the file.
	                mInitSQLite = true;
	                // These table names are written out, while createFastWord builds its name from
	                // Global.getLanguageShortName, so the two must agree for each index 1 to 6.
	                if (!isSQLiteTableExist("fastword_en")) createFastWord(1);   
	                if (!isSQLiteTableExist("fastword_th")) createFastWord(2);
	                if (!isSQLiteTableExist("fastword_ja")) createFastWord(3);
	                if (!isSQLiteTableExist("fastword_es")) createFastWord(4);
	                if (!isSQLiteTableExist("fastword_pl")) createFastWord(5);
	                if (!isSQLiteTableExist("fastword_zh")) createFastWord(6);
					// createFastMessage and createNotification use CREATE TABLE IF NOT EXISTS on
					// every open; createEmotion and createMathSymbol also seed default rows, but
					// only when their table is missing.
					createFastMessage();
                	createEmotion();
                	createMathSymbol();
                	createNotification();
                	// Run on every open, collapsing duplicate words in both tables to one row
                	// each.
                	fixEmotion();
                	fixMathSymbol();
				}
			}
		} catch (SQLiteException e)
		{
			return false;
		} catch (Exception e)
		{
			return false;
		}
		// Any failure, or a missing file, leaves the flag false so the next call tries again.
		if (mDB == null || !mInitSQLite)
        {
            mInitSQLite = false;
            return false;
        }
        return true;
    }

	// RELEASE SQLITE
	public boolean releaseSQLite()
	{
		// Returns true when it closes the handle or it was already closed; false only when close
		// throws, and then the flag keeps its value.
		try
		{
			if (mInitSQLite)
			{
				mDB.close();
				mInitSQLite = false;
				return true;
			} else
			{
				return true;
			}
		} catch (SQLiteException e)
		{
			return false;
		} catch (Exception e)
		{
			return false;
		}
	}

	// IS SQLITE TABLE EXIST
	public final boolean isSQLiteTableExist(String tableName)
	{
		// Looks the name up in sqlite_master, which lists the tables, indexes and other schema
		// objects of the file; true when a row with that name exists. Opens the file on demand and
		// returns false when that fails.
		if (initSQLite())
		{
			String[] columns = new String[] { "name" };
			Cursor cursor = null;
			try
			{
				String selection = "name='" + tableName + "'";
				cursor = mDB.query("sqlite_master", columns, selection, null, null, null, null);
				if (cursor.getCount() > 0)
				{
					return true;
				}
			} catch (Exception e)
			{
				Log.e("TSwipe", e.getMessage());
			} finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
		return false;
	}

	//
	// FUNCTIONS
	//
	// ADD USER WORD
	public boolean addUserWord(int lang, String word, String wordV2, int freq)
	{
        // Lowercases, and for version 2 dictionaries converts the word with ucDecompositeWord, the
        // form that listWords turns back with ucCompositeWord before display.
        if (!initDB(lang)) return false;
		DB db = mDBs[lang];

        word = word.toLowerCase();
        if (Native.dbGetVersion(lang) == 2) word = Native.ucDecompositeWord(word);
        // Only a successful native add marks the dictionary dirty, and writeDB then saves the file
        // at once.
        if (!Native.dbAddUserWord(lang, word, wordV2, freq)) return false;
        db.isWrite = true;
		writeDB(lang);
		return true;
	}

	// DELETE WORD
	public boolean deleteWord(int lang, String word, String wordV2)
	{
        if (!initDB(lang)) return false;
		DB db = mDBs[lang];

        word = word.toLowerCase();
        if (Native.dbGetVersion(lang) == 2) word = Native.ucDecompositeWord(word);
		// The second form is lowercased for the match, while the word goes through the same
		// conversion as in addUserWord.
		if (!Native.dbDeleteWord(lang, word, wordV2.toLowerCase())) return false;
        db.isWrite = true;
		writeDB(lang);
		return true;
	}

	// SET WORD FREQUENCE
	public boolean setWordFreq(int lang, String word, int freq, boolean addFreq)
	{
		// One-character words are rejected because the search below needs the first two
		// characters.
		if (!initDB(lang) || word.length() <= 1) return false;
		DB db = mDBs[lang];

		word = word.toLowerCase();
        if (Native.dbGetVersion(lang) == 2) word = Native.ucDecompositeWord(word);
        char c1, c2;
        c1 = word.charAt(0);
        c2 = word.charAt(1);
        boolean found = false;
		// The native search is keyed by the first two characters and the length; each candidate is
		// compared exactly, and only the first equal one is updated.
		String w = Native.dbFindFirstWordWo(lang, c1, c2, word.length(), 0);
		while (w != null)
		{
			if (w.compareTo(word) == 0)
			{
				// With addFreq the value adds to the stored one, so freq 3 on a stored 10 gives
				// 13; otherwise freq replaces it.
				Native.dbSetFoundWordFreq(lang, addFreq ? freq + Native.dbGetFoundWordFreq(lang) : freq);
                db.isWrite = true;
				found = true;
				break;
			}
			w = Native.dbFindNextWordWo(lang);
		}
        if (found) writeDB(lang);
		return found;
	}

	// COUNT WORDS
	public final int countWords(int lang)
    {
        // Asks the native side directly without loading the dictionary, so before initDB it
        // reports whatever the native side holds.
        return Native.dbGetWordCount(lang);
    }

    // GET DATABASE VERSION
    public final int getDBVersion(int lang)
    {
        return Native.dbGetVersion(lang);
    }

	// LIST WORDS
	public final int listWords(int lang, List<String> wordList, List<String> wordV2List, List<String> freqList, String keyword, boolean isExact)
	{
		int count = 0;
		// Returns 0 for an empty keyword or when the dictionary cannot be loaded. Matches are
		// appended to the three parallel lists, which gain one entry each per word at the same
		// index.
		if (!initDB(lang) || keyword.length() <= 0) return count;

		keyword = keyword.toLowerCase();
        int version = Native.dbGetVersion(lang);
        if (version == 2)
        {
            keyword = Native.ucDecompositeWord(keyword);
        }

        char c1, c2;
        c1 = keyword.charAt(0);
        // A one-character keyword passes 0 as the second search character.
        if (keyword.length() > 1)
        {
            c2 = keyword.charAt(1);
        } else
        {
            c2 = 0;
        }
        
		String w = Native.dbFindFirstWordWo(lang, c1, c2, keyword.length(), 0);
		while (w != null)
		{
			// Exact mode keeps only the identical word. Otherwise keywords of three or more
			// characters keep only words that start with the keyword, and shorter keywords keep
			// every word the native search returns.
			if (isExact)
			{
				if (w.compareTo(keyword) != 0) w = null;
			} else
			{
				if (keyword.length() >= 3)
				{
					if (w.indexOf(keyword) != 0) w = null;
				}
			}
			if (w != null)
			{
                count++;
                String w2;
                if (version == 2)
                {
                	// Version 2 words are converted back with ucCompositeWord for display, and the
                	// second form is read for the word just found.
                	w = Native.ucCompositeWord(w);
                    w2 = Native.dbGetFoundWordV2(lang);
                    if (w2 == null) w2 = "";
                } else
                {
                    w2 = "";
                }

				wordList.add(w);
                wordV2List.add(w2);
                // Frequencies go into the list as decimal strings.
                freqList.add(Integer.toString(Native.dbGetFoundWordFreq(lang)));
            }
            w = Native.dbFindNextWordWo(lang);
		}
        return count;
    }

	// GET WORD COUNT
	public final int getWordCount()
	{
		// Size of the last matchWord result, before getWords applies its limit of 50 and removes
		// duplicates.
		return m_WordList.size();
	}

	// GET WORDS
	public final void getWords(int lang, List<CharSequence> wordList)
	{
		// Builds the display list from the current match. It starts with the top word, then the
		// popular word when one is set at an index above 0, then the rest up to index 49, skipping
		// the popular one. LANG_ZH shows only wordV2. Later copies of a string already in the
		// list are removed, keeping the first; the check is quadratic in the list size.
		wordList.clear();
		int wordCount = m_WordList.size();
		if (wordCount > 0)
		{
			DatabaseManager.Word w = m_WordList.get(0);
			if (lang != TSwipe.LANG_ZH) wordList.add(w.word);
			if (w.wordV2 != null) wordList.add(w.wordV2);
			if (m_blPopular && mPopularIndex > 0)
			{
				DatabaseManager.Word w1 = m_WordList.get(mPopularIndex);
				if (lang != TSwipe.LANG_ZH) wordList.add(w1.word);
				if (w1.wordV2 != null) wordList.add(w1.wordV2);
			}
			int i;
			// Starts at 1 because the top word was added above; with 60 results only indexes 1 to
			// 49 are considered.
			for (i = 1; i < wordCount && i < MAX_SUGGESTIONS; i++)
			{
				if (i != mPopularIndex)
				{
					DatabaseManager.Word w1 = m_WordList.get(i);
					if (lang != TSwipe.LANG_ZH) wordList.add(w1.word);
					if (w1.wordV2 != null) wordList.add(w1.wordV2);					
				}
			}

			// remove duplicate
			String s1, s2;
			for (i = wordList.size() - 1; i > 0; i--)
			{
				s1 = wordList.get(i).toString();
				for (int j = 0; j < i; j++)
				{
					s2 = wordList.get(j).toString();
					if (s1.compareTo(s2) == 0)
					{
						wordList.remove(i);
						break;
					}
				}
			}
		}
	}

	// GET WORD
	public final String getWord(int lang, int index)
	{
		if (index < m_WordList.size())
		{
			// For LANG_ZH the wordV2 is returned, matching what getWords shows. A negative
			// index throws.
			if (lang == TSwipe.LANG_ZH)
			{
				return m_WordList.get(index).wordV2;
			}
			return m_WordList.get(index).word;
		}
		return "";
	}

    // GET POPULAR WORD
    public final String getPopularWord()
    {
        // clearWords resets mPopularIndex to -1, which gives an empty string here.
        if (mPopularIndex >= 0)
        {
            return m_WordList.get(mPopularIndex).word;
        }
        return "";
    }

	// GET WORD FREQUENCE
	public final int getWordFreq(int index)
	{
		// Indexes past the end give 0 here; the getters below give -1000 for the score, 0 for the
		// vector scores and false for the flags. A negative index throws.
		if (index < m_WordList.size())
		{
			return m_WordList.get(index).freq;
		}
		return 0;
	}
    
    // GET WORD SCORE
    public final int getWordScore(int index)
    {
    	// -1000 differs from the -10000 that Word.clear sets; callers see -1000 only for an index
    	// past the end.
    	if (index < m_WordList.size())
    	{
    		return m_WordList.get(index).score;
    	}
    	return -1000;
    }
    
    // GET WORD VECTOR SCORE
    public final int getWordVectorScore(int index)
    {
    	if (index < m_WordList.size())
    	{
    		return m_WordList.get(index).vectorScore;
    	}
    	return 0;
    }

    // GET WORD VECTOR MATCH SCORE
    public final int getWordVectorMatchScore(int index)
    {
    	if (index < m_WordList.size())
    	{
    		return m_WordList.get(index).vectorMatchScore;
    	}
    	return 0;
    }

    // IS WORD VECTOR FINISHED
    public final boolean isWordVectorFinished(int index)
    {
    	if (index < m_WordList.size())
    	{
    		return m_WordList.get(index).vectorFinished;    		
    	}
    	return false;
    }
    
    // IS WORD MATCH PATH
    public final boolean isWordMatchPath(int index)
    {
    	if (index < m_WordList.size())
    	{
    		return m_WordList.get(index).matchPath;    		
    	}
    	return false;
    }
    
    // GET QUERY INTERVAL
    public final long getQueryInterval()
    {
    	return mQueryInterval;
    }

    // GET SCORE INTERVAL
    public final long getScoreInterval()
    {
    	return mScoreInterval;
    }

    // IS POPULAR
    public final boolean isPopular()
    {
        return m_blPopular;
    }
    
    // IS SUBSET
    public final boolean isSubset()
    {
    	return mSubset;
    }
    
    // IS NEARBY
    public final boolean isNearby()
    {
    	return mNearby;
    }

    // CLEAR WORDS
    private void clearWords()
    {
    	// Resets every result field matchWord fills; matchWord calls it at the start and again
    	// when it is stopped.
    	m_WordList.clear();
    	m_WordAList.clear();
    	m_blPopular = false;
    	mPopularIndex = -1;
    	mNearby = false;
    	mSubset = false;
    }

    // GET BASE WORD
    public final String getBaseWord(String word)
    {
    	// Maps a shown string back to its base word through m_WordAList, which holds the last
    	// matchWord, getCandidate or getHwCandidate results. A match on word or wordV2 returns
    	// word; with no match the input comes back unchanged.
    	for (int i = 0; i < m_WordAList.size(); i++)
    	{
    		WordA w = m_WordAList.get(i);
    		if (w.word.compareTo(word) == 0 || w.wordV2 != null && w.wordV2.compareTo(word) == 0)
    		{
    			return w.word;
    		}
    	}
   		return word;
    }

    //
    // MATCH WORDS
    //
    // GET FIRST STRING
    public String getFirstString(String s, int nCount)
    {
    	// Returns up to nCount characters starting at the first position Native.isFirstChar
    	// accepts, fewer when the string ends first, and an empty string when no position is
    	// accepted. If only index 1 of a four-character string is accepted and nCount is 2, the
    	// result is the characters at indexes 1 and 2.
    	String sFirst = "";
    	int length = s.length();
    	for (int index = 0; index < length; index++)
    	{
    		if (!Native.isFirstChar(s.charAt(index))) continue;
    		if (index + nCount <= length)
    		{
    			sFirst = s.substring(index, index + nCount);
    		} else
    		{
    			sFirst = s.substring(index, length);
    		}
    		break;
    	}
    	return sFirst;
    }

    // FORMAT APOSTROPHE STRING
    private String formatApostropheString(String s)
    {
        // Doubles every apostrophe so the result can sit inside a single-quoted SQL literal: it's
        // becomes it''s, and a string without apostrophes comes back as it is.
        String sFormat = "";
        int indexFound;
        int index = 0;
        while (index < s.length())
        {
            indexFound = s.indexOf('\'', index);
            if (indexFound < 0)
            {
                sFormat += s.substring(index);
                break;
            }
            sFormat += s.substring(index, indexFound);
            sFormat += "''";
            index = indexFound + 1;
        }
        return sFormat;
    }

    // FORMAT STRING
    private String formatString(String s)
    {
        // Lowercases first, matching how the fast-word tables store words, then escapes
        // apostrophes for the fast-word queries that build their WHERE clause by concatenation.
        s = s.toLowerCase();
        return formatApostropheString(s);
    }

	// SORT WORDS
	public void sortWords()
	{
		try
		{
			// A StackOverflowError from deep recursion in quickSortWords is caught and ignored,
			// leaving the list in whatever order it reached.
			if (m_WordList.size() > 1) quickSortWords(0, m_WordList.size() - 1);
		} catch (java.lang.StackOverflowError e) {
		} catch (Exception e) {			
		}
	}

	/**
	 * Returns -1 when w1 should rank first, 1 when w2 should, and 0 for a tie. The tests run in
	 * order and the first decisive one wins: vector match score, vector score, match-all on equal
	 * scores, path and frequency within 100 points, score, frequency, and finally the longer word.
	 */
	public int compareWords(Word w1, Word w2)
	{
		try
		{
		    int i;
		    
	    	// compare vector match score
		    if (w1.vectorMatchScore > w2.vectorMatchScore)
		    {
		    	// Differences of 5 or less count as equal and fall through; vector match scores 20
		    	// and 12 differ by 8, so the 20 ranks first, while 20 and 16 go on to the next
		    	// test.
		    	i = w1.vectorMatchScore - w2.vectorMatchScore;
		    	if (i > 5) return -1;
		    } else
		    if (w1.vectorMatchScore < w2.vectorMatchScore)
		    {
		    	i = w2.vectorMatchScore - w1.vectorMatchScore;
		    	if (i > 5) return 1;
		    }

	    	// compare vector score
		    if (w1.vectorScore > w2.vectorScore)
		    {
		    	i = w1.vectorScore - w2.vectorScore;
		    	if (i > 5) return -1;
		    } else
		    if (w1.vectorScore < w2.vectorScore)
		    {
		    	i = w2.vectorScore - w1.vectorScore;
		    	if (i > 5) return 1;
		    }

		    // sDiff is the absolute score gap used by all tests below.
		    int sDiff = w1.score - w2.score;
			if (sDiff < 0)
	        {
	        	sDiff = -sDiff;
	        }
			
	        // compare match all
			if (sDiff == 0)
        	{
	        	// Only on exactly equal scores does a full match beat a prefix match.
	        	if (w1.matchAll && !w2.matchAll) return -1;
	        	if (!w1.matchAll && w2.matchAll) return 1;
        	}
			
	        // compare path word and frequency
	        if (sDiff <= 100)
	        {
	        	// Within 100 points a path match wins when it also has the higher frequency or the
	        	// higher vector score.
	        	if (w1.matchPath && !w2.matchPath && (w1.freq > w2.freq || w1.vectorScore > w2.vectorScore)) return -1;
	        	if (!w1.matchPath && w2.matchPath && (w1.freq < w2.freq || w1.vectorScore < w2.vectorScore)) return 1;
	        	
	        	if (TSwipe.Options.SwipeBaseOnFrequency)
	        	{
		        	if (w1.freq > w2.freq)
		        	{
		        		// Ratio test with integer division: scores 3 apart with frequencies 40 and
		        		// 10 give 40 / 10 = 4, above 3, so the 40 wins; 15 and 10 give 1 and fall
		        		// through. On equal scores any higher frequency wins, and a zero frequency
		        		// on the other side wins at once.
		        		if (w2.freq == 0 || (w1.freq / w2.freq) > sDiff) return -1;
		        	} else
		        	if (w1.freq < w2.freq)
		        	{
		        		if (w1.freq == 0 || (w2.freq / w1.freq) > sDiff) return 1;
		        	}
	        	}
	        }

	        if (w1.score > w2.score)
	        {
	        	// Score gaps of 5 or less fall through to frequency and then length.
	        	if (sDiff > 5) return -1;
	        } else
	        if (w1.score < w2.score)
	        {
	        	if (sDiff > 5) return 1;
	        }
	        if (w1.freq > w2.freq) return -1;
	        if (w1.freq < w2.freq) return 1;
	        // On a full tie of all earlier tests the longer word ranks ahead.
	        if (w1.word.length() > w2.word.length()) return -1;
	        if (w1.word.length() < w2.word.length()) return 1;
		} catch (Exception e) { 
		}
        return 0;
	}

	/**
	 * Swaps the field values of two entries instead of their list positions, so every list slot
	 * keeps the same Word object.
	 */
	private void exchangeWords(Word w1, Word w2)
	{
		DatabaseManager.Word wTmp = new Word();
		wTmp.copy(w1);
		w1.copy(w2);
		w2.copy(wTmp);
	}

	public void quickSortWords(int start, int end)
	{
		// Sorts m_WordList from start to end inclusive by compareWords, best first, recursing on
		// both sides of the pivot.
		int i = start;
		int k = end;

		if (end - start >= 1)
		{
			// wordPivot stays the object in slot start. That slot is never swapped inside the
			// loop, because comparing slot start with itself gives 0 and moves i past it, so the
			// pivot values stay fixed until the exchange after the loop.
			Word wordPivot = m_WordList.get(start);
			while (k > i)
			{
				while (compareWords(m_WordList.get(i), wordPivot) <= 0 && i <= end && k > i) i++;
				while (compareWords(m_WordList.get(k), wordPivot) >  0 && k >= start && k >= i) k--;
				if (k > i) exchangeWords(m_WordList.get(i), m_WordList.get(k));
			}
			// Moves the pivot values into slot k before the two sides are sorted.
			exchangeWords(m_WordList.get(start), m_WordList.get(k));
			quickSortWords(start, k - 1);
			quickSortWords(k + 1, end);
		} else
		{
			return;
		}
	}
    
    // IS MATCHING WORD
    public boolean isMatchingWord()
    {
    	return m_blMatchingWord;
    }
    
    // STOP MATCHING WORD
    public void stopMatchingWord()
    {
    	// Only clears the flag; a matchWord in progress sees it at its next candidate, clears its
    	// results and returns 0.
    	m_blMatchingWord = false;
    }

    // MATCH WORD
	public int matchWord(
	        int lang,
	        int proxLevel, boolean proxUp, boolean proxDown, boolean proxLeft, boolean proxRight,
	        String lastChar, String pathword, String keyword, String scoreword)
	{
		// Fills m_WordList with dictionary words that fit pathword and returns their count, sorted
		// best first. pathword is read as key positions through osGetCharIndex, keyword and
		// lastChar build the proximity keyword, scoreword goes to osCalScore for each word, and
		// the prox flags and level choose which neighbouring keys widen the search.
		m_blMatchingWord = true;

    	// Old results are cleared before any early return, so a failed match leaves empty lists.
    	clearWords();
		if (!initDB(lang))
		{
			m_blMatchingWord = false;
			return 0;
		}
		
		int i;
        char c;
        char first1;
        char first2 = 0;
        char last1 = 0;
        char last2 = 0;
        char last3 = 0;
        char last4 = 0;

        // The first two path characters become the first search characters, or 0 when
        // Native.isFirstChar rejects them; pathword must not be empty.
        first1 = pathword.charAt(0);
        if (!Native.isFirstChar(first1)) first1 = 0;
        if (pathword.length() > 1)
        {
        	first2 = pathword.charAt(1);
        	if (!Native.isFirstChar(first2)) first2 = 0;
        }
		// Collects up to four distinct characters accepted by Native.isLastChar, scanning from the
		// end. For a path ending x, y, z, y, y the scan takes y, skips the second y, takes z,
		// skips the y again and takes x as the third.
		for (i = pathword.length() - 1; i >= 0; i--)
		{
            c = pathword.charAt(i);
            if (Native.isLastChar(c))
            {
            	if (last1 == 0)
        		{
            		last1 = c;		
            	} else
            	if (last2 == 0)
            	{
            		if (c != last1) last2 = c;
            	} else
            	if (last3 == 0)
            	{
            		if (c != last1 && c != last2) last3 = c;
            	} else
            	if (last4 == 0)
            	{
            		if (c != last1 && c != last2 && c != last3)
            		{
            			last4 = c;
            			break;
            		}
            	}
            }
		}

		// The key under the first path character anchors the neighbour lookups; a character with
		// no key ends the match with 0.
		int indexChar = Native.osGetCharIndex(pathword.charAt(0));
		if (indexChar < 0)
		{
			m_blMatchingWord = false;
			return 0;
		}

		// osGetCharsAt takes a key index and offsets (-1,0), (1,0), (0,-1) and (0,1) for left,
		// right, up and down. Each returned int packs two characters, the first in the low 16 bits
		// and the second in the high 16 bits; 0x00420041 gives 0x0041 and 0x0042.
		int lChars = Native.osGetCharsAt(indexChar, -1, 0);
		int rChars = Native.osGetCharsAt(indexChar, 1, 0);
		int uChars = Native.osGetCharsAt(indexChar, 0, -1);
		int dChars = Native.osGetCharsAt(indexChar, 0, 1);
    	char leftFirst1 = (char)(lChars & 0xFFFF);
    	// Masking with ~0xFFFF before the shift, then the char cast, keep only the upper 16 bits
    	// whatever the sign of the int.
    	char leftFirst2 = (char)((lChars & ~0xFFFF) >> 16);
    	char rightFirst1 = (char)(rChars & 0xFFFF);
    	char rightFirst2 = (char)((rChars & ~0xFFFF) >> 16);
    	char upFirst1 = (char)(uChars & 0xFFFF);
    	char upFirst2 = (char)((uChars & ~0xFFFF) >> 16);
    	char downFirst1 = (char)(dChars & 0xFFFF);
    	char downFirst2 = (char)((dChars & ~0xFFFF) >> 16);

		// check path direction
        char lastA = 0;
        char lastB = 0;
    	// The second-to-last path character gives the key whose side neighbours describe the end
    	// of the word.
    	c = pathword.charAt(pathword.length() - 2);
    	indexChar = Native.osGetCharIndex(c);
        if (indexChar >= 0)
        {
			lChars = Native.osGetCharsAt(indexChar, -1, 0);
			rChars = Native.osGetCharsAt(indexChar, 1, 0);
			// Steps back two characters at a time from the fourth-to-last to find the first
			// earlier character on a different key. osGetDirection from that key to the last one
			// then drops a side: 3 clears the left pair and 7 the right pair, and the loop stops
			// at that first different key either way.
			for (i = pathword.length() - 4; i >= 0; i -= 2)
			{
				int indexCharPrev = Native.osGetCharIndex(pathword.charAt(i));
				if (indexCharPrev != indexChar && indexCharPrev >= 0)
				{
					int dir = Native.osGetDirection(indexCharPrev, indexChar);
					if (dir == 3)
					{
						lChars = 0;
					} else if (dir == 7)
					{
						rChars = 0;
					}
					break;
				}
			}
        } else
        {
        	// No key for that character means no side neighbours at the end.
        	lChars = 0;
        	rChars = 0;
        }
    	char lastLeft1 = (char)(lChars & 0xFFFF);
    	char lastLeft2 = (char)((lChars & ~0xFFFF) >> 16);
    	char lastRight1 = (char)(rChars & 0xFFFF);
    	char lastRight2 = (char)((rChars & ~0xFFFF) >> 16);

        // proximity keyword
        String leftWord = "";
        boolean proxLastChar = true;
        // proxLevel 2 or less turns off the up and down neighbours, and 1 or less also turns off
        // the end-of-word characters.
        if (proxLevel <= 2)
        {
        	proxUp = false;
        	proxDown = false;
        }
        if (proxLevel <= 1) proxLastChar = false;
        // Each enabled direction adds its neighbour pair to the front, a space standing in for a
        // missing second character, while a missing first character adds nothing. Left with only p
        // and right with q and r give p, space, q, r.
        if (proxLeft)
        {
        	if (leftFirst1 > 0) leftWord += leftFirst1;
        	if (leftFirst2 > 0)
        	{
        		leftWord += leftFirst2;
        	} else
        	{
        		leftWord += ' ';
        	}
        }
        if (proxRight)
        {
        	if (rightFirst1 > 0) leftWord += rightFirst1;
        	if (rightFirst2 > 0)
        	{
        		leftWord += rightFirst2;
        	} else
        	{
        		leftWord += ' ';
        	}
        }
        if (proxUp)
        {
        	if (upFirst1 > 0) leftWord += upFirst1;
        	if (upFirst2 > 0)
        	{
        		leftWord += upFirst2;
        	} else
        	{
        		leftWord += ' ';
        	}
        }
        if (proxDown)
        {
        	if (downFirst1 > 0) leftWord += downFirst1;
        	if (downFirst2 > 0)
        	{
        		leftWord += downFirst2;
        	} else
        	{
        		leftWord += ' ';
        	}
        }
        // The proximity keyword is the neighbour prefix, then keyword, then, with proxLastChar,
        // the lastChar pair and the end neighbours, spaces standing in for zeros.
        String proxKeyword = leftWord + keyword;
        if (proxLastChar)
        {
        	if (lastChar.length() > 0)
        	{
        		lastA = lastChar.charAt(0);
        		proxKeyword += lastA;
        		// A one-character lastChar is padded with a space so it always adds two
        		// characters.
        		if (lastChar.length() == 2)
        		{
        			lastB = lastChar.charAt(1);
        		} else
        		{
        			lastB = ' ';
        		}
        		proxKeyword += lastB;
        	}
        	if (lastLeft1 == 0) lastLeft1 = ' ';
        	if (lastLeft2 == 0) lastLeft2 = ' ';
        	if (lastRight1 == 0) lastRight1 = ' ';
        	if (lastRight2 == 0) lastRight2 = ' ';
        	proxKeyword += lastLeft1;
        	proxKeyword += lastLeft2;
        	proxKeyword += lastRight1;
        	proxKeyword += lastRight2;
        }
        // The base form is what the native search and dbMatchCharCount compare against below.
        String baseKeyword = Native.ucToBaseWord(proxKeyword);

		int minLength = 2;
		
        // Timing starts before the native preparation calls and ends after the last candidate.
        mQueryInterval = System.currentTimeMillis();

		// Both preparation calls run before the first search; the per-word vector values are read
		// later, right after osCalScore for each word.
		Native.osCalInvalidScore(proxKeyword, true);
		Native.osCalVectorScore(pathword, true);
        String word = Native.osFindFirstMatchWordWd(first1, first2,
        		                                    last1, last2, last3, last4,
        		                                    lastA, lastB,
        		                                    lastLeft1, lastLeft2,
        		                                    lastRight1, lastRight2,
        		                                    leftFirst1, leftFirst2,
        		                                    rightFirst1, rightFirst2,
        		                                    upFirst1, upFirst2,
        		                                    downFirst1, downFirst2,
        	                                        proxLeft, proxRight, proxUp, proxDown, proxLastChar,
                                                    minLength, baseKeyword);
        while (word != null)
        {
			// Checked once per candidate; a stop request clears all results and returns 0 without
			// sorting.
			if (!m_blMatchingWord)
			{
	        	clearWords();
	        	return 0;
			}

            // The search returns the form used for scoring, while the stored word, second form and
            // frequency are read from the native found-word calls.
            String baseWord = Native.ucToBaseWord(word);
            DatabaseManager.Word w = new Word();
            w.word = Native.dbGetFoundWord(lang);
            w.wordV2 = Native.dbGetFoundWordV2(lang);
            w.freq = Native.dbGetFoundWordFreq(lang);
            String matchWord;
            // Layout language 1 compares the keyword with the base form of the word, other layouts
            // with the word as returned.
            if (Native.osGetLayoutLanguage() == 1)
            {
            	// dbMatchCharCount gives how many leading characters fit the keyword, and only
            	// that prefix is scored. For a five-character word with 3 matching, the first
            	// three characters are scored and matchAll stays false; 5 or more marks a full
            	// match.
            	int matchLength = Native.dbMatchCharCount(baseKeyword, baseWord);
            	if (matchLength < baseWord.length())
            	{
            		matchWord = baseWord.substring(0, matchLength);
            		w.matchAll = false;
            	} else
            	{
            		matchWord = baseWord;
            		w.matchAll = true;
            	}
            	// The vector score, match score and finished flag are read right after osCalScore
            	// for this word.
            	w.score = Native.osCalScore(matchWord, scoreword);
            	w.vectorScore = Native.osGetVectorScore();
            	w.vectorMatchScore = Native.osGetVectorMatchScore();
            	w.vectorFinished = Native.osIsVectorFinished();
            	w.matchPath = Native.osMatchWord(pathword, matchWord);
            } else
            {
	        	int matchLength = Native.dbMatchCharCount(baseKeyword, word);
	        	if (matchLength < word.length())
	        	{
	        		matchWord = word.substring(0, matchLength);
	        		w.matchAll = false;
	        	} else
	        	{
	        		matchWord = word;
	        		w.matchAll = true;
	        	}
	        	w.score = Native.osCalScore(matchWord, scoreword);
            	w.vectorScore = Native.osGetVectorScore();
            	w.vectorMatchScore = Native.osGetVectorMatchScore();
            	w.vectorFinished = Native.osIsVectorFinished();
            	w.matchPath = Native.osMatchWord(pathword, matchWord);
            }
            m_WordList.add(w);
            // A light copy goes into m_WordAList so getBaseWord can map shown strings back to this
            // word.
            m_WordAList.add(new WordA(w.word, w.wordV2, w.freq, w.score));
            word = Native.osFindNextMatchWordWd(baseKeyword);
        }
        mQueryInterval = System.currentTimeMillis() - mQueryInterval;
        // No separate score timing is kept; both intervals report the whole search loop.
        mScoreInterval = mQueryInterval;

        // sort words
        int count = m_WordList.size();
        sortWords();

        // check subset & nearby
        if (count > 0)
        {
            // The result counts as a subset when another word matches the top word through
            // osMatchWord, or follows the path with a vector match score at least as high as the
            // top word's.
            DatabaseManager.Word w1st = m_WordList.get(0);
        	for (i = 1; i < count; i++)
        	{
        		DatabaseManager.Word ww = m_WordList.get(i);
        		if (Native.osMatchWord(ww.word, w1st.word) ||
        			w1st.vectorMatchScore <= ww.vectorMatchScore && ww.matchPath)
        		{
        			mSubset = true;
        			break;
        		}
        	}
        	if (count > 1)
        	{
        		DatabaseManager.Word w2nd = m_WordList.get(1);
        		// A finished vector on the second word, or a top word off the path, marks the
        		// result as nearby.
        		if (w2nd.vectorFinished) mNearby = true;
        	}
        	if (!w1st.matchPath) mNearby = true;
        }
        // Version 2 dictionaries are always treated as a subset.
        if (Native.dbGetVersion(lang) == 2) mSubset = true;

    	m_blMatchingWord = false;
		return count;
	}

	// GET CANDIDATE
	public final int getCandidate(int lang, List<CharSequence> wordList, String keyword, String selectionWord)
	{
		int count = 0;
		boolean useDB = true;
    	// For LANG_JA with OpenWnn on, the provider gives the candidates. Once it returns a
    	// cursor, even an empty one, the dictionary is not used. An exception or a null cursor
    	// falls back to the dictionary.
    	if (lang == TSwipe.LANG_JA && TSwipe.Options.OpenWnnOn)
        {
			try
			{
				final String baseUri = "content://tswipepro.openwnn/";
			    ContentResolver contentResolver = m_Context.getContentResolver();
			    // The keyword is converted with ucCompositeWord before it goes into the provider
			    // path.
			    Uri uri = Uri.parse(baseUri + "candidate/" + Native.ucCompositeWord(keyword));
			    Cursor cursor = contentResolver.query(uri, null, null, null, null);
				if (cursor != null)
				{
				    final int nCol1 = cursor.getColumnIndex("candidate");
					count = cursor.getCount();
				    if (count > 0)
				    {
					    cursor.moveToFirst();
					    do {
				            String candidate = cursor.getString(nCol1);
				            wordList.add(candidate);
				    	} while (cursor.moveToNext());
				    }
				    cursor.close();
				    useDB = false;
				}
			} catch (Exception e) {
			}
        }
		if (useDB)
		{
			// Keywords of one character or less return before any dictionary search.
			if (!initDB(lang) || keyword.length() <= 1) return count;
			// m_WordAList is replaced here, so a later getBaseWord maps against these candidates.
			m_WordAList.clear();
			String w = Native.osFindFirstSuggestion(keyword.toLowerCase());
			while (w != null)
			{
				// Frequency and score are read before w is replaced by the dictionary's found
				// word, so all four values describe the same candidate.
				int freq = Native.dbGetFoundWordFreq(lang);
				int score = Native.osGetSuggestionScore();
				w = Native.dbGetFoundWord(lang);
				String w2 = Native.dbGetFoundWordV2(lang);
				m_WordAList.add(new WordA(w, w2, freq, score));
				w = Native.osFindNextSuggestion();
			}

	        // calculate the score again
	        if (selectionWord != null)
	        {
                // Reranks against selectionWord, using the second form when present. For
                // selectionWord of length 3 and a candidate of length 4, overLength is 1; if the
                // native counts give 3 shared characters, notDuplicateCount is 4 - 3 - 1 = 0 and
                // the score rises by 3 * 3 - 0 - 1 * 3 = 6. Candidates with no shared leading
                // characters keep their score.
                int selectionWordLength = selectionWord.length();
                for (int i = 0; i < m_WordAList.size(); i++)
                {
                    int length;
                    int overLength;
                    int leftDuplicateCount;
                    int duplicateCount;
                    int notDuplicateCount;
                    WordA wa = m_WordAList.get(i);
                    if (wa.wordV2 != null)
                    {
                        length = wa.wordV2.length();
                        overLength = length - selectionWordLength;
                        leftDuplicateCount = Native.ucCountDuplicateLeft(wa.wordV2, selectionWord);
                        duplicateCount = Native.ucCountDuplicate(wa.wordV2, selectionWord);
                        notDuplicateCount = length - duplicateCount;
                    } else
                    {
                        length = wa.word.length();
                        overLength = length - selectionWordLength;
                        leftDuplicateCount = Native.ucCountDuplicateLeft(wa.word, selectionWord);
                        duplicateCount = Native.ucCountDuplicate(wa.word, selectionWord);
                        notDuplicateCount = length - duplicateCount;
                    }
                    // Candidates shorter than selectionWord get no length penalty.
                    if (overLength < 0) overLength = 0;
                    notDuplicateCount = notDuplicateCount - overLength;

                    if (leftDuplicateCount > 0)
                    {
                        wa.score += duplicateCount * 3 - notDuplicateCount * 2 - overLength * 3;
                    }
                }
	        }

			// WordAComparator puts the highest score first, so the best candidates are added
			// before the limit is reached.
			Collections.sort(m_WordAList, new WordAComparator());

			// add to wordList
	        String s;
	        boolean addWord, addWordV2;
			int j;
			WordA w2;
			int count_list = wordList.size();
			// The limit is checked before each candidate, and one candidate can add both word and
			// wordV2, so the list can end one past MAX_SUGGESTIONS. Duplicates are checked only
			// against entries added by this call, from count_list on. For LANG_ZH only wordV2
			// is added.
			for (int i = 0; i < m_WordAList.size() && wordList.size() < MAX_SUGGESTIONS; i++)
			{
				addWord = true;
				addWordV2 = true;
				w2 = m_WordAList.get(i);
				// When an entry equals the word, the second-form test is skipped for that entry; a
				// null second form simply blocks adding one.
				for (j = count_list; j < wordList.size(); j++)
				{
					s = wordList.get(j).toString();
					if (s.compareTo(w2.word) == 0)
					{
						addWord = false;
					} else
					if (w2.wordV2 == null || s.compareTo(w2.wordV2) == 0)
					{
						addWordV2 = false;
					}
				}
				if (addWord && lang != TSwipe.LANG_ZH)
				{
					wordList.add(w2.word);
					count++;
				}
				if (addWordV2 && w2.wordV2 != null)
				{
					wordList.add(w2.wordV2);
					count++;
				}
			}
    	}
    	return count;
	}

	// GET HANDWRITING CANDIDATE
	public final int getHwCandidate(int lang, List<CharSequence> wordList, String keyword)
	{
		// Same flow as the dictionary path of getCandidate, using the hw search and score calls,
		// without selection reranking, and adding the word for every language, LANG_ZH included.
		int count = 0;
		if (!initDB(lang) || keyword.length() <= 1) return count;
		m_WordAList.clear();
		String w = Native.hwFindFirstSuggestion(keyword.toLowerCase());
		while (w != null)
		{
			int freq = Native.dbGetFoundWordFreq(lang);
			int score = Native.hwGetSuggestionScore();
			w = Native.dbGetFoundWord(lang);
			String w2 = Native.dbGetFoundWordV2(lang);
			m_WordAList.add(new WordA(w, w2, freq, score));
			w = Native.hwFindNextSuggestion();
		}
		Collections.sort(m_WordAList, new WordAComparator());

		// add to wordList
        String s;
        boolean addWord, addWordV2;
		int j;
		WordA w2;
		int count_list = wordList.size();
		for (int i = 0; i < m_WordAList.size() && wordList.size() < MAX_SUGGESTIONS; i++)
		{
			addWord = true;
			addWordV2 = true;
			w2 = m_WordAList.get(i);
			for (j = count_list; j < wordList.size(); j++)
			{
				s = wordList.get(j).toString();
				if (s.compareTo(w2.word) == 0)
				{
					addWord = false;
				} else
				if (w2.wordV2 == null || s.compareTo(w2.wordV2) == 0)
				{
					addWordV2 = false;
				}
			}
			if (addWord)
			{
				wordList.add(w2.word);
				count++;
			}
			if (addWordV2 && w2.wordV2 != null)
			{
				wordList.add(w2.wordV2);
				count++;
			}
		}
    	return count;
	}

	//
	// FAST WORD
	//
	private String getFastWordExportFileName(int lang)
	{
		return "tswipe_fast_word_export_" + Global.getLanguageShortName(lang) + ".txt";
	}

	private String getFastWordTable(int lang)
	{
		// Table name for a language; initSQLite's fixed names from fastword_en to fastword_zh must
		// match what this returns.
		return "fastword_" + Global.getLanguageShortName(lang);
	}

	// CREATE FAST WORD
	public void createFastWord(int lang)
	{
		// Creates the table if missing and, for LANG_EN and LANG_TH, copies matching rows from the
		// old shared table in the same transaction; an exception is logged and the whole
		// transaction rolls back.
		if (initSQLite())
		{
	        mDB.beginTransaction();
	        try
	        {
	        	String tableName = getFastWordTable(lang);
	        	mDB.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_WORD + " TEXT, " + COLUMN_NEXT_WORDS + " TEXT);");
	            if (lang == TSwipe.LANG_EN || lang == TSwipe.LANG_TH) importOldFastWord(lang);
	            mDB.setTransactionSuccessful();
	        } catch(Exception e)
	        {
	            Log.e("TSwipe", e.getMessage());
	        } finally
	        {
	            mDB.endTransaction();
	        }
		}
	}

	// INSERT FAST WORD
	public void insertFastWord(int lang, String word, String nextWords)
	{
	    if (!initSQLite()) return;
    	String tableName = getFastWordTable(lang);
        ContentValues values = new ContentValues();
        // Word and next-words are stored lowercase, matching the lowercased keys that formatString
        // produces for the lookups.
        values.put(COLUMN_WORD, word.toLowerCase());
        values.put(COLUMN_NEXT_WORDS, nextWords.toLowerCase());
	    mDB.insert(tableName, null, values);
	}

	// UPDATE FAST WORD
	public void updateFastWord(int lang, String word, String nextWords)
	{
	    if (!initSQLite()) return;
	    String tableName = getFastWordTable(lang);
	    ContentValues values = new ContentValues();
	    values.put(COLUMN_NEXT_WORDS, nextWords.toLowerCase());
	    // Updates rows with that word first; only when none has it is a new row inserted with the
	    // word added, so new rows appear only for words not yet present.
	    if (mDB.update(tableName, values, COLUMN_WORD + "='" + formatString(word) + "'", null) == 0)
	    {
	        values.put(COLUMN_WORD, word.toLowerCase());
	        mDB.insert(tableName, null, values);
	    }
	}

	// DELETE FAST WORD
	public void deleteFastWord(int lang, String word)
	{
	    if (!initSQLite()) return;
	    String tableName = getFastWordTable(lang);
	    mDB.delete(tableName, COLUMN_WORD + "='" + formatString(word) + "'", null);
	}

	// CLEAR FAST WORD
	public void clearFastWord(int lang)
	{
	    if (!initSQLite()) return;
	    String tableName = getFastWordTable(lang);
	    // Deletes every row of the language's table; importFastWord calls it inside its
	    // transaction.
	    mDB.delete(tableName, null, null);
	}

	// LIST FAST WORDS
	public final int listFastWords(int lang, List<String> wordList, List<String> nextWordsList, String keyword)
	{
		int count = 0;
		// Prefix search: LIKE with the escaped keyword followed by %, so hel returns rows whose
		// word starts with hel. An empty keyword returns 0 without a query.
		if (!initSQLite() || keyword.length() <= 0) return count;
		String tableName = getFastWordTable(lang);
        String[] columns = new String[] { COLUMN_WORD, COLUMN_NEXT_WORDS };
        Cursor cursor = null;
        try
        {
            String selection = COLUMN_WORD + " LIKE '" + formatString(keyword) + "%'";
            cursor = mDB.query(tableName, columns, selection, null, null, null, null);

            // columns index
            int columnWordIndex = cursor.getColumnIndex(COLUMN_WORD);
            int columnNextWordIndex = cursor.getColumnIndex(COLUMN_NEXT_WORDS);

            // fetch rows
            count = cursor.getCount();
            // count is the row count; the two lists get one entry per row at the same index.
            if (count > 0)
            {
                cursor.moveToFirst();
                while (true)
                {
                    String word = cursor.getString(columnWordIndex);
                    String nextWords = cursor.getString(columnNextWordIndex);
                    wordList.add(word);
                    nextWordsList.add(nextWords);
                    if (cursor.isLast()) break;
                    cursor.moveToNext();
                }
            }
        } catch (Exception e)
        {
            Log.e("TSwipe", e.getMessage());
        } finally
        {
            if (cursor != null) cursor.close();
        }
        return count;
	}

	// GET FAST WORD
	public final void getFastWord(int lang, List<CharSequence> wordList, int index, String keyword)
	{
		int count = 0;
    	// For LANG_JA with OpenWnn on, the provider answers first. The table is used only when
    	// the provider returned no rows or failed.
    	if (lang == TSwipe.LANG_JA && index >= 0 && TSwipe.Options.OpenWnnOn)
        {
			try
			{
				final String baseUri = "content://tswipepro.openwnn/";
			    ContentResolver contentResolver = m_Context.getContentResolver();
			    Uri uri = Uri.parse(baseUri + "fastword/" + keyword);
			    Cursor cursor = contentResolver.query(uri, null, null, null, null);
				if (cursor != null)
				{
				    final int nCol1 = cursor.getColumnIndex("candidate");
					count = cursor.getCount();
				    if (count > 0)
				    {
					    cursor.moveToFirst();
					    do {
				            String candidate = cursor.getString(nCol1);
				            wordList.add(candidate);
				    	} while (cursor.moveToNext());
				    }
				    cursor.close();
				}
			} catch (Exception e) {
			}
        }
        
		if (count == 0 && initSQLite() && keyword.length() > 0)
		{
			String tableName = getFastWordTable(lang);
	        String[] columns = new String[] { COLUMN_NEXT_WORDS };
	        Cursor cursor = null;
	        try
	        {
	            // Exact lookup of the lowercased, escaped keyword; only the first matching row is
	            // used, and its next-words are split on semicolons, so a;b;c adds three entries.
	            String selection = COLUMN_WORD + "='" + formatString(keyword) + "'";
	            cursor = mDB.query(tableName, columns, selection, null, null, null, null);   
	            // columns index
	            int columnNextWordIndex = cursor.getColumnIndex(COLUMN_NEXT_WORDS);
	            // fetch rows
	            if (cursor.getCount() > 0)
	            {
	                cursor.moveToFirst();
	                String next_words = cursor.getString(columnNextWordIndex);
	                String[] wordsSplit = next_words.split(";");
	                for (int i = 0; i < wordsSplit.length; i++)
	                {
	                    wordList.add(wordsSplit[i]);
	                }
	            } else
	            {
	                // No row for the keyword falls back to the <default> row of the same table.
	                selection = COLUMN_WORD + "='<default>'";
	                cursor.close();
	                cursor = mDB.query(tableName, columns, selection, null, null, null, null);
	                columnNextWordIndex = cursor.getColumnIndex(COLUMN_NEXT_WORDS);
	                String next_words;
	                if (cursor.getCount() > 0)
	                {
	                    cursor.moveToFirst();
	                    next_words = cursor.getString(columnNextWordIndex);
	                } else
	                {
	                	// For LANG_JA the built-in list is stored as the "<default>" row, so
	                	// later calls read it from the table. Other languages get nothing.
	                	if (lang == TSwipe.LANG_JA)
	                	{
		                    next_words = "\u306e;\u306f;\u306b;\u304c;\u3092;\u3068;\u3067;\u3082;\u304b;\u3060;\u306d;\u3088;\u306a;\u3078;\u3063\u3066;\u3067\u3082;\u304b\u3089;\u3067\u3082;\u304b\u306a;\u3058\u3083;\u3088\u308a;\u306e\u3067;\u306e\u306b;\u307e\u3067;\u306e\u306f;\u306b\u306f;\u3067\u306f;\u3068\u306f;\u3078\u306f;\u3060\u3051\u3069;\u3067\u3059\u304b;\u3060\u3063\u305f;\u3067\u3059\u304c;\u307f\u305f\u3044;\u304c\u3042\u308b;\u3060\u304b\u3089;\u3088\u3046\u306b;\u3088\u3046\u306a;\u306a\u306e\u306f;\u306a\u306e\u306b;\u306a\u306e\u3067;\u3067\u3042\u308b;\u3067\u3042\u308a;\u304b\u3089\u306f;\u307e\u3067\u306f;\u306b\u306a\u308b;\u306e\u3053\u3068;\u3058\u3083\u306a\u3044;\u3067\u3057\u3087\u3046;\u306e\u3088\u3046\u306b;\u306e\u3088\u3046\u306a";
		                    insertFastWord(lang, "<default>", next_words);
	                	} else
	                	{
	                		next_words = "";
	                	}
	                }
	                // An empty default adds nothing to the list.
	                if (next_words.length() > 0)
	                {
	                    String[] wordsSplit = next_words.split(";");
	                    for (int i = 0; i < wordsSplit.length; i++)
	                    {
	                        wordList.add(wordsSplit[i]);
	                    }
	                }
	            }
	        } catch (Exception e)
	        {
	            Log.e("TSwipe", e.getMessage());
	        } finally
	        {
	            if (cursor != null) cursor.close();
	        }
		}
	}

	//
	// EMOTION
	//
	// CREATE EMOTION
	public void createEmotion()
	{
		// Creates and seeds only when the table is missing, so edits to the seeded rows survive
		// later opens; every seed starts with score 0.
		if (initSQLite() && !isSQLiteTableExist(EMOTION_TABLE_NAME))
		{
	        mDB.beginTransaction();
	        try
	        {
	        	mDB.execSQL("CREATE TABLE IF NOT EXISTS " + EMOTION_TABLE_NAME + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_WORD + " TEXT, " + COLUMN_SCORE + " INTEGER);");

	        	for (int i = 0; i < mEmotionList.length; i++)
	        	{
	        		// insertEmotion calls initSQLite again, which returns at once because the file
	        		// is already open.
	        		insertEmotion(mEmotionList[i], 0);
	        	}
	        	
	            mDB.setTransactionSuccessful();
	        } catch(Exception e)
	        {
	            Log.e("TSwipe", e.getMessage());
	        } finally
	        {
	            mDB.endTransaction();
	        }
		}
	}

	// FIX EMOTION (remove duplicate words)
	public final void fixEmotion()
	{
		// Collapses duplicate words: for each word held by more than one row, all its rows are
		// deleted and one is inserted back with the score of the row SQLite returns for the group,
		// which for a bare column under GROUP BY can be any row of that group. The reinserted row
		// gets a new id.
		if (initSQLite())
		{
			String tableName = EMOTION_TABLE_NAME;
			Cursor cursor = null;
			try
			{
				cursor = mDB.rawQuery("SELECT *, count(*) as " + COLUMN_GROUP_COUNT + " FROM " + tableName + " GROUP BY " + COLUMN_WORD, null);

                // columns index
				int columnWordIndex = cursor.getColumnIndex(COLUMN_WORD);
				int columnScoreIndex = cursor.getColumnIndex(COLUMN_SCORE);
				int columnGroupCountIndex = cursor.getColumnIndex(COLUMN_GROUP_COUNT);
			    
                // fetch rows
                if (cursor.getCount() > 0)
                {
                	cursor.moveToFirst();
                	String word;
                	int score, groupCount;
                	while (true)
                	{
                		word = cursor.getString(columnWordIndex);
                		score = cursor.getInt(columnScoreIndex);
                		groupCount = cursor.getInt(columnGroupCountIndex);
                		if (groupCount > 1)
                		{
                			// The word is bound as an argument, so it needs no escaping here.
                			mDB.delete(tableName, COLUMN_WORD + "=?", new String[] { word });
                			insertEmotion(word, score);
                		}

                		if (cursor.isLast()) break;
                		cursor.moveToNext();
                	}
                }
			} catch (Exception e)
			{
				Log.e(DatabaseManager.TAG, e.toString());
			} finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
	}

	// INSERT EMOTION
	public void insertEmotion(String word, int score)
	{
	    if (!initSQLite()) return;
    	String tableName = EMOTION_TABLE_NAME;
        ContentValues values = new ContentValues();
        values.put(COLUMN_WORD, word);
        values.put(COLUMN_SCORE, score);
	    mDB.insert(tableName, null, values);
	}

	// UPDATE EMOTION
	public void updateEmotion(int id, String word, int score)
	{
	    if (!initSQLite()) return;
	    String tableName = EMOTION_TABLE_NAME;
	    ContentValues values = new ContentValues();
	    values.put(COLUMN_WORD, word);
	    values.put(COLUMN_SCORE, score);
	    // Updates the row with that id; when none exists a new row is inserted, and it receives a
	    // fresh autoincrement id, not the one passed in.
	    if (mDB.update(tableName, values, COLUMN_ID + "=" + Integer.toString(id), null) == 0)
	    {
	        mDB.insert(tableName, null, values);
	    }
	}

	// DELETE EMOTION
	public void deleteEmotion(int id)
	{
	    if (!initSQLite()) return;
	    String tableName = EMOTION_TABLE_NAME;
	    mDB.delete(tableName, COLUMN_ID + "=" + Integer.toString(id), null);
	}

	// LIST EMOTION
	public final int listEmotion(List<String> idList, List<String> wordList, List<String> scoreList)
	{
		int count = 0;
		if (!initSQLite()) return count;
		String tableName = EMOTION_TABLE_NAME;
        String[] columns = new String[] { COLUMN_ID, COLUMN_WORD, COLUMN_SCORE };
        Cursor cursor = null;
        try
        {
            // Sorted by score, highest first; getEmotion uses the same order, so an index from
            // this list selects the same row there.
            cursor = mDB.query(tableName, columns, null, null, null, null, COLUMN_SCORE + " DESC");

            // columns index
            int columnIdIndex = cursor.getColumnIndex(COLUMN_ID);
            int columnWordIndex = cursor.getColumnIndex(COLUMN_WORD);
            int columnScoreIndex = cursor.getColumnIndex(COLUMN_SCORE);
            
            // fetch rows
            count = cursor.getCount();
            if (count > 0)
            {
                cursor.moveToFirst();
                while (true)
                {
                	int id = cursor.getInt(columnIdIndex);
                    String word = cursor.getString(columnWordIndex);
                    int score = cursor.getInt(columnScoreIndex);
                    idList.add(Integer.toString(id));
                    wordList.add(word);
                    scoreList.add(Integer.toString(score));
                    if (cursor.isLast()) break;
                    cursor.moveToNext();
                }
            }
        } catch (Exception e)
        {
        	// A query failure is taken as a missing table: it is created and seeded, and the call
        	// returns what count held, 0 when the query itself failed.
        	createEmotion();
        } finally
        {
            if (cursor != null) cursor.close();
        }
        return count;
	}

	// GET EMOTION
	public final String getEmotion(int position)
	{
		String message = null;
	    if (initSQLite())
	    {
	    	String tableName = EMOTION_TABLE_NAME;
	    	String[] columns = new String[] { COLUMN_WORD };
	    	Cursor cursor = null;
	    	try
	    	{
	    		cursor = mDB.query(tableName, columns, null, null, null, null, COLUMN_SCORE + " DESC");
	        	
	    		// columns index
	    		int columnWordIndex = cursor.getColumnIndex(COLUMN_WORD);
	        	
	    		// fetch rows
	    		if (position >= 0 && position < cursor.getCount())
	    		{
	    			// Positions outside 0 to count - 1, and any query error, give null.
	    			cursor.moveToPosition(position);
	    			message = cursor.getString(columnWordIndex);
	    		}
	    	} catch (Exception e) 
	    	{
	    	} finally
	    	{
	    		if (cursor != null)
	    		{
	    			cursor.close();
	    		}
	    	}
	    }
    	
	    return message;
	}

	// GET EMOTION
	public final void getEmotion(List<CharSequence> wordList)
	{
	    if (initSQLite())
	    {
	    	String tableName = EMOTION_TABLE_NAME;
	    	String[] columns = new String[] { COLUMN_WORD };
	    	Cursor cursor = null;
	    	try
	    	{
	    		cursor = mDB.query(tableName, columns, null, null, null, null, COLUMN_SCORE + " DESC");
	        	
	    		// columns index
	    		int columnWordIndex = cursor.getColumnIndex(COLUMN_WORD);
	        	
	    		// fetch rows
	    		if (cursor.getCount() > 0)
	    		{
	    			cursor.moveToFirst();
	    			String word;
	    			while (true)
	    			{
	    				word = cursor.getString(columnWordIndex);
	    				wordList.add(word);
	    				if (cursor.isLast()) break;
	    				cursor.moveToNext();
	    			}
	    		}
	    	} catch (Exception e) 
	    	{
	    		// On a query error the built-in list is returned instead, and the table is created
	    		// and seeded for the next call.
	    		for (int i = 0; i < mEmotionList.length; i++)
	    		{
	    			wordList.add(mEmotionList[i]);
	    		}
	    		createEmotion();
	    	} finally
	    	{
	    		if (cursor != null)
	    		{
	    			cursor.close();
	    		}
	    	}
	    }
	}

	//
	// MATH SYMBOL
	//
	// CREATE MATH SYMBOL
	public void createMathSymbol()
	{
		// Same rule as createEmotion: created and seeded with score 0 only when the table is
		// missing.
		if (initSQLite() && !isSQLiteTableExist(MATH_SYMBOL_TABLE_NAME))
		{
	        mDB.beginTransaction();
	        try
	        {
	        	mDB.execSQL("CREATE TABLE IF NOT EXISTS " + MATH_SYMBOL_TABLE_NAME + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_WORD + " TEXT, " + COLUMN_SCORE + " INTEGER);");
		    	for (int i = 0; i < mMathSymbolList.length; i++)
		    	{
		    		insertMathSymbol(mMathSymbolList[i], 0);
		    	}
	            mDB.setTransactionSuccessful();
	        } catch(Exception e)
	        {
	            Log.e("TSwipe", e.getMessage());
	        } finally
	        {
	            mDB.endTransaction();
	        }
		}
	}

	// FIX MATH SYMBOL (remove duplicate words)
	public final void fixMathSymbol()
	{
		if (initSQLite())
		{
			String tableName = MATH_SYMBOL_TABLE_NAME;
			Cursor cursor = null;
			try
			{
				// Same duplicate collapse as fixEmotion, applied to the math-symbol table.
				cursor = mDB.rawQuery("SELECT *, count(*) as " + COLUMN_GROUP_COUNT + " FROM " + tableName + " GROUP BY " + COLUMN_WORD, null);

                // columns index
				int columnWordIndex = cursor.getColumnIndex(COLUMN_WORD);
				int columnScoreIndex = cursor.getColumnIndex(COLUMN_SCORE);
				int columnGroupCountIndex = cursor.getColumnIndex(COLUMN_GROUP_COUNT);
			    
                // fetch rows
                if (cursor.getCount() > 0)
                {
                	cursor.moveToFirst();
                	String word;
                	int score, groupCount;
                	while (true)
                	{
                		word = cursor.getString(columnWordIndex);
                		score = cursor.getInt(columnScoreIndex);
                		groupCount = cursor.getInt(columnGroupCountIndex);
                		if (groupCount > 1)
                		{
                			mDB.delete(tableName, COLUMN_WORD + "=?", new String[] { word });
                			insertMathSymbol(word, score);
                		}

                		if (cursor.isLast()) break;
                		cursor.moveToNext();
                	}
                }
			} catch (Exception e)
			{
				Log.e(DatabaseManager.TAG, e.toString());
			} finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		}
	}

	// INSERT MATH SYMBOL
	public void insertMathSymbol(String word, int score)
	{
	    if (!initSQLite()) return;
    	String tableName = MATH_SYMBOL_TABLE_NAME;
        ContentValues values = new ContentValues();
        values.put(COLUMN_WORD, word);
        values.put(COLUMN_SCORE, score);
	    mDB.insert(tableName, null, values);
	}

	// UPDATE MATH SYMBOL
	public void updateMathSymbol(int id, String word, int score)
	{
	    if (!initSQLite()) return;
	    String tableName = MATH_SYMBOL_TABLE_NAME;
	    ContentValues values = new ContentValues();
	    values.put(COLUMN_WORD, word);
	    values.put(COLUMN_SCORE, score);
	    // Same update-or-insert rule as updateEmotion; an inserted row gets a new id.
	    if (mDB.update(tableName, values, COLUMN_ID + "=" + Integer.toString(id), null) == 0)
	    {
	        mDB.insert(tableName, null, values);
	    }
	}

	// DELETE MATH SYMBOL
	public void deleteMathSymbol(int id)
	{
	    if (!initSQLite()) return;
	    String tableName = MATH_SYMBOL_TABLE_NAME;
	    mDB.delete(tableName, COLUMN_ID + "=" + Integer.toString(id), null);
	}

	// LIST MATH SYMBOL
	public final int listMathSymbol(List<String> idList, List<String> wordList, List<String> scoreList)
	{
		int count = 0;
		if (!initSQLite()) return count;
		String tableName = MATH_SYMBOL_TABLE_NAME;
        String[] columns = new String[] { COLUMN_ID, COLUMN_WORD, COLUMN_SCORE };
        Cursor cursor = null;
        try
        {
            // Sorted by score, highest first; a query error creates the table as listEmotion does.
            cursor = mDB.query(tableName, columns, null, null, null, null, COLUMN_SCORE + " DESC");

            // columns index
            int columnIdIndex = cursor.getColumnIndex(COLUMN_ID);
            int columnWordIndex = cursor.getColumnIndex(COLUMN_WORD);
            int columnScoreIndex = cursor.getColumnIndex(COLUMN_SCORE);
            
            // fetch rows
            count = cursor.getCount();
            if (count > 0)
            {
                cursor.moveToFirst();
                while (true)
                {
                	int id = cursor.getInt(columnIdIndex);
                    String word = cursor.getString(columnWordIndex);
                    int score = cursor.getInt(columnScoreIndex);
                    idList.add(Integer.toString(id));
                    wordList.add(word);
                    scoreList.add(Integer.toString(score));
                    if (cursor.isLast()) break;
                    cursor.moveToNext();
                }
            }
        } catch (Exception e)
        {
        	createMathSymbol();
        } finally
        {
            if (cursor != null) cursor.close();
        }
        return count;
	}

	// GET MATH SYMBOL
	public final void getMathSymbol(List<CharSequence> wordList)
	{
	    if (initSQLite())
	    {
	    	String tableName = MATH_SYMBOL_TABLE_NAME;
	    	String[] columns = new String[] { COLUMN_WORD };
	    	Cursor cursor = null;
	    	try
	    	{
	    		cursor = mDB.query(tableName, columns, null, null, null, null, COLUMN_SCORE + " DESC");
	        	
	    		// columns index
	    		int columnWordIndex = cursor.getColumnIndex(COLUMN_WORD);
	        	
	    		// fetch rows
	    		if (cursor.getCount() > 0)
	    		{
	    			cursor.moveToFirst();
	    			String word;
	    			while (true)
	    			{
	    				word = cursor.getString(columnWordIndex);
	    				wordList.add(word);
	    				if (cursor.isLast()) break;
	    				cursor.moveToNext();
	    			}
	    		}
	    	} catch (Exception e) 
	    	{
	    		// On a query error the built-in symbols are returned and the table is created for
	    		// the next call.
	    		for (int i = 0; i < mMathSymbolList.length; i++)
	    		{
	    			wordList.add(mMathSymbolList[i]);
	    		}
	    		createMathSymbol();
	    	} finally
	    	{
	    		if (cursor != null)
	    		{
	    			cursor.close();
	    		}
	    	}
	    }
	}

	//
	// FAST MESSAGE
	//
	// CREATE FAST MESSAGE
	public void createFastMessage()
	{
		// Always issues CREATE TABLE IF NOT EXISTS; unlike emotions and math symbols there are no
		// seed rows.
		if (initSQLite())
		{
	        mDB.beginTransaction();
	        try
	        {
	        	mDB.execSQL("CREATE TABLE IF NOT EXISTS " + FAST_MESSAGE_TABLE_NAME + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_MESSAGE + " TEXT, " + COLUMN_SCORE + " INTEGER);");
	            mDB.setTransactionSuccessful();
	        } catch(Exception e)
	        {
	            Log.e("TSwipe", e.getMessage());
	        } finally
	        {
	            mDB.endTransaction();
	        }
		}
	}

	// INSERT FAST MESSAGE
	public void insertFastMessage(String message, int score)
	{
	    if (!initSQLite()) return;
    	String tableName = FAST_MESSAGE_TABLE_NAME;
        ContentValues values = new ContentValues();
        values.put(COLUMN_MESSAGE, message);
        values.put(COLUMN_SCORE, score);
	    mDB.insert(tableName, null, values);
	}

	// UPDATE FAST MESSAGE
	public void updateFastMessage(int id, String message, int score)
	{
	    if (!initSQLite()) return;
	    String tableName = FAST_MESSAGE_TABLE_NAME;
	    ContentValues values = new ContentValues();
	    values.put(COLUMN_MESSAGE, message);
	    values.put(COLUMN_SCORE, score);
	    // Same update-or-insert rule as updateEmotion; an inserted row gets a new id.
	    if (mDB.update(tableName, values, "" + COLUMN_ID + "=" + Integer.toString(id), null) == 0)
	    {
	        mDB.insert(tableName, null, values);
	    }
	}

	// DELETE FAST MESSAGE
	public void deleteFastMessage(int id)
	{
	    if (!initSQLite()) return;
	    String tableName = FAST_MESSAGE_TABLE_NAME;
	    mDB.delete(tableName, COLUMN_ID + "=" + Integer.toString(id), null);
	}

	// CLEAR FAST MESSAGE
	public void clearFastMessage()
	{
	    if (!initSQLite()) return;
	    String tableName = FAST_MESSAGE_TABLE_NAME;
	    // Deletes every fast message; importFastMessage calls it inside its transaction.
	    mDB.delete(tableName, null, null);
	}

	// LIST FAST MESSAGE
	public final int listFastMessage(List<String> idList, List<String> messageList, List<String> scoreList)
	{
		int count = 0;
		if (!initSQLite()) return count;
		String tableName = FAST_MESSAGE_TABLE_NAME;
        String[] columns = new String[] { COLUMN_ID, COLUMN_MESSAGE, COLUMN_SCORE };
        Cursor cursor = null;
        try
        {
            // Sorted by score, highest first, the same order getFastMessage uses for positions.
            cursor = mDB.query(tableName, columns, null, null, null, null, COLUMN_SCORE + " DESC");

            // columns index
            int columnIdIndex = cursor.getColumnIndex(COLUMN_ID);
            int columnMessageIndex = cursor.getColumnIndex(COLUMN_MESSAGE);
            int columnScoreIndex = cursor.getColumnIndex(COLUMN_SCORE);
            
            // fetch rows
            count = cursor.getCount();
            if (count > 0)
            {
                cursor.moveToFirst();
                while (true)
                {
                	int id = cursor.getInt(columnIdIndex);
                    String message = cursor.getString(columnMessageIndex);
                    int score = cursor.getInt(columnScoreIndex);
                    idList.add(Integer.toString(id));
                    messageList.add(message);
                    scoreList.add(Integer.toString(score));
                    if (cursor.isLast()) break;
                    cursor.moveToNext();
                }
            }
        } catch (Exception e)
        {
        	createFastMessage();
        } finally
        {
            if (cursor != null) cursor.close();
        }
        return count;
	}

	// GET FAST MESSAGE
	public final String getFastMessage(int position)
	{
		String message = null;
	    if (initSQLite())
	    {
	    	String tableName = FAST_MESSAGE_TABLE_NAME;
	    	String[] columns = new String[] { COLUMN_MESSAGE };
	    	Cursor cursor = null;
	    	try
	    	{
	    		cursor = mDB.query(tableName, columns, null, null, null, null, COLUMN_SCORE + " DESC");
	        	
	    		// columns index
	    		int columnMessageIndex = cursor.getColumnIndex(COLUMN_MESSAGE);
	        	
	    		// fetch rows
	    		if (position >= 0 && position < cursor.getCount())
	    		{
	    			cursor.moveToPosition(position);
	    			message = cursor.getString(columnMessageIndex);
	    		}
	    	} catch (Exception e) 
	    	{
	    	} finally
	    	{
	    		if (cursor != null) cursor.close();
	    	}
	    }
    	
	    return message;
	}

	// GET FAST MESSAGE
	public final void getFastMessage(List<CharSequence> messageList)
	{
	    if (initSQLite())
	    {
	    	String tableName = FAST_MESSAGE_TABLE_NAME;
	    	String[] columns = new String[] { COLUMN_MESSAGE };
	    	Cursor cursor = null;
	    	try
	    	{
	    		cursor = mDB.query(tableName, columns, null, null, null, null, COLUMN_SCORE + " DESC");
	        	
	    		// columns index
	    		int columnMessageIndex = cursor.getColumnIndex(COLUMN_MESSAGE);
	        	
	    		// fetch rows
	    		if (cursor.getCount() > 0)
	    		{
	    			cursor.moveToFirst();
	    			String word;
	    			while (true)
	    			{
	    				word = cursor.getString(columnMessageIndex);
	    				messageList.add(word);
	    				if (cursor.isLast()) break;
	    				cursor.moveToNext();
	    			}
	    		}
	    	} catch (Exception e) 
	    	{
	    		// A query error is taken as a missing table and creates it; the list keeps
	    		// whatever was added before the error.
	    		createFastMessage();
	    	} finally
	    	{
	    		if (cursor != null) cursor.close();
	    	}
	    }
	}

	//
	// NOTIFICATION
	//
	// CREATE NOTIFICATION
	public void createNotification()
	{
		// Times are stored as INTEGER seconds; see insertNotification.
		if (initSQLite())
		{
	        mDB.beginTransaction();
	        try
	        {
	        	mDB.execSQL("CREATE TABLE IF NOT EXISTS " + NOTIFICATION_TABLE_NAME + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_TRACK_ID + " INTEGER, " + COLUMN_BEGIN_DT + " INTEGER, " + COLUMN_END_DT + " INTEGER, " + COLUMN_TITLE + " TEXT, " + COLUMN_MESSAGE + " TEXT);");
	            mDB.setTransactionSuccessful();
	        } catch(Exception e)
	        {
	            Log.e("TSwipe", e.getMessage());
	        } finally
	        {
	            mDB.endTransaction();
	        }
		}
	}

	// INSERT NOTIFICATION
	public void insertNotification(int trackId, long beginDT, long endDT, String title, String message)
	{
	    if (!initSQLite()) return;
    	String tableName = NOTIFICATION_TABLE_NAME;
        ContentValues values = new ContentValues();
        values.put(COLUMN_TRACK_ID, trackId);
        // Milliseconds are divided by 1000 and stored as int seconds, so 90,000 ms is stored as
        // 90.
        values.put(COLUMN_BEGIN_DT, (int)(beginDT / 1000l));
        values.put(COLUMN_END_DT, (int)(endDT / 1000l));
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_MESSAGE, message);
	    mDB.insert(tableName, null, values);
	}

	// DELETE OLD NOTIFICATION
	public void deleteOldNotification()
	{
        if (initSQLite())
        {
	        Date date = new Date();
	        // Current time in the same seconds unit; rows whose end time has passed are deleted,
	        // and a row ending exactly now stays.
	        int today = (int)(date.getTime() / 1000l);
	        mDB.delete(NOTIFICATION_TABLE_NAME, COLUMN_END_DT + "<" + today, null);
        }
	}

	// CLEAR NOTIFICATION
	public void clearNotification()
	{
	    if (!initSQLite()) return;
	    mDB.delete(NOTIFICATION_TABLE_NAME, null, null);
	}

	// LIST NOTIFICATION
	public final int listNotification(ArrayList<NotificationClient.NotificationMessage> notificationMessageList)
	{
		int count = 0;
		if (!initSQLite()) return count;
        String[] columns = new String[] { COLUMN_TRACK_ID, COLUMN_BEGIN_DT, COLUMN_END_DT, COLUMN_TITLE, COLUMN_MESSAGE };
        Cursor cursor = null;
        try
        {
            // Oldest begin time first. Rows that NotificationMessage.isEmpty reports as empty are
            // left out of the list, but the return value is the row count of the query.
            cursor = mDB.query(NOTIFICATION_TABLE_NAME, columns, null, null, null, null, COLUMN_BEGIN_DT);

            // columns index
            int columnTrackIdIndex = cursor.getColumnIndex(COLUMN_TRACK_ID);
            int columnBeginDTIndex = cursor.getColumnIndex(COLUMN_BEGIN_DT);
            int columnEndDTIndex = cursor.getColumnIndex(COLUMN_END_DT);
            int columnTitleIndex = cursor.getColumnIndex(COLUMN_TITLE);
            int columnMessageIndex = cursor.getColumnIndex(COLUMN_MESSAGE);
            
            // fetch rows
            count = cursor.getCount();
            if (count > 0)
            {
                cursor.moveToFirst();
                while (true)
                {
                	int trackId = cursor.getInt(columnTrackIdIndex);
                    int beginDT = cursor.getInt(columnBeginDTIndex);
                    int endDT = cursor.getInt(columnEndDTIndex);
                    String title = cursor.getString(columnTitleIndex);
                    String message = cursor.getString(columnMessageIndex);
                    NotificationClient.NotificationMessage notificationMessage = new NotificationClient.NotificationMessage();
                    notificationMessage.setTrackId(trackId);
                    notificationMessage.setBeginDT(beginDT);
                    notificationMessage.setEndDT(endDT);
                    notificationMessage.setTitle(title);
                    notificationMessage.setMessage(message);
                    if (!notificationMessage.isEmpty()) notificationMessageList.add(notificationMessage);
                    if (cursor.isLast()) break;
                    cursor.moveToNext();
                }
            }
        } catch (Exception e)
        {
        	// A query error creates the table and returns the count reached so far.
        	createNotification();
        } finally
        {
            if (cursor != null) cursor.close();
        }
        return count;
	}

	//
	// GET TRANSFORM WORDS FOR JAPANESE
	//
	public final void getTransformWord(int lang, List<CharSequence> wordList, String word)
	{
		// LANG_JA only. Builds inflected forms from the last character of word: that character
		// selects a table of endings, and each ending is appended to word minus its last
		// character. A word whose last character selects no table is tried as a noun followed by
		// one of the mJAPostNoun endings. Single-character words give no output.
		int i;
		int length = word.length();
		if (lang == TSwipe.LANG_JA && length > 1)
		{
			String[] mPostWords = null;
			// c1 is the second-to-last character and c2 the last; the switch on c2 picks the
			// ending table.
			char c1 = word.charAt(length - 2);
            char c2 = word.charAt(length - 1);
            boolean usePreWord = true;
            // The stem is word without its last character; each ending of the chosen table is
            // appended to it.
            String mPreWord = word.substring(0, length - 1);
			switch (c2)
			{
				case '\u3044' :
					mPostWords = mAdjI;
					break;
				case '\u3046' :
					mPostWords = mVerbU;
					break;
				case '\u304f' :
		            // A two-character word whose first character is one of the two listed ones
		            // uses mVerbIKU instead of mVerbKU.
		            if (length == 2 && (c1 == '\u3044' || c1 == '\u884c'))
		            {
		            	mPostWords = mVerbIKU;
		            } else
		            {
		            	mPostWords = mVerbKU;		            	
		            }
					break;
				case '\u3050' :
					mPostWords = mVerbGU;
					break;
				case '\u3059' :
					mPostWords = mVerbSU;
					break;
				case '\u3064' :
					mPostWords = mVerbTSU;
					break;
				case '\u306c' :
					mPostWords = mVerbNU;
					break;
				case '\u3076' :
					mPostWords = mVerbBU;
					break;
				case '\u3080' :
					mPostWords = mVerbMU;
					break;
				case '\u308b' :
		            // Two-character words starting with the first listed character use mVerbKURU1
		            // as whole forms without the stem; the other listed first character selects
		            // mVerbKURU2 with the stem.
		            if (length == 2 && c1 == '\u304f')
		            {
		            	mPostWords = mVerbKURU1;
		            	usePreWord = false;
		            } else if (length == 2 && c1 == '\u6765')
		            {
		            	mPostWords = mVerbKURU2;		            	
		            } else
		            {
		            	// The default mVerbRU1_2 holds the mVerbRU1 endings followed by the
		            	// mVerbRU2 endings. A word found in mVerb2RU switches to mVerbRU2 and sets
		            	// c1 to 0 so the range test below cannot override it; otherwise a
		            	// second-to-last character in either range selects mVerbRU1.
		            	mPostWords = mVerbRU1_2;
		            	for (i = 0; i < mVerb2RU.length; i++)
		            	{
		            		if (word.compareTo(mVerb2RU[i]) == 0)
		            		{
		            			c1 = 0;
		            			mPostWords = mVerbRU2;
		            			break;
		            		}
		            	}
		            	// kanji stem
		            	if ((c1 >= 0x3400 && c1 <= 0x4dbf) ||
		            		(c1 >= 0x4e00 && c1 <= 0x9fcf))
		            	{
		            		mPostWords = mVerbRU1;
		            	}
		            }
					break;
			}
			if (mPostWords == null)
			{
				// mJAPostNoun runs from longer to shorter endings, so the first hit is the longest
				// ending the word has; the loop stops at that hit even when no dictionary word is
				// found.
				for (i = 0; i < mJAPostNoun.length; i++)
				{
					if (word.endsWith(mJAPostNoun[i]))
					{
						String s = word.substring(0, word.length() - mJAPostNoun[i].length());
						if (s.length() > 0)
						{
						    // The rest before the ending is converted with ucToBaseWord and looked
						    // up by its first two characters and length; each exact match adds its
						    // second form followed by the ending. A rest of one character after
						    // conversion adds nothing.
						    String su = Native.ucToBaseWord(s);
                            if (su.length() > 1)
                            {
                            	c1 = su.charAt(0);
                                c2 = su.charAt(1);
								String w = Native.dbFindFirstWordWo(lang, c1, c2, su.length(), su.length());
								while (w != null)
								{
									if (w.compareTo(su) == 0)
									{
										wordList.add(Native.dbGetFoundWordV2(lang) + mJAPostNoun[i]);
									}
				                    w = Native.dbFindNextWordWo(lang);
				                }
                            }
						}
						break;
					}
				}
			} else
			{
				for (i = 0; i < mPostWords.length; i++)
				{
					if (usePreWord)
					{
						wordList.add(mPreWord + mPostWords[i]);
					} else
					{
						wordList.add(mPostWords[i]);
					}
				}
			}
		}
	}
	
	//
	// GET MAP CHAR
	//
	static class MapChar
	{
		/**
		 * Key character that getMapChar compares; several entries may share one key.
		 */
		public char c;
		/**
		 * String added to the list when the key matches.
		 */
		public String map;
		
		public MapChar(char c, String map)
		{
			this.c = c;
			this.map = map;
		}
		
		public void clear()
		{
			this.c = 0;
			this.map = "";
		}
	}
	
	/**
	 * LANG_JA with OpenWnn on asks the provider, and a returned cursor, even an empty one, ends
	 * the lookup there. Otherwise LANG_JA and LANG_ZH use the built-in tables, adding every entry
	 * for c in table order. Other languages add nothing.
	 */
	public final void getMapChar(int lang, char c, List<CharSequence> mapList)
	{
		boolean useDB = true;
    	if (lang == TSwipe.LANG_JA && TSwipe.Options.OpenWnnOn)
        {
			try
			{
				final String baseUri = "content://tswipepro.openwnn/";
			    ContentResolver contentResolver = m_Context.getContentResolver();
			    // The provider receives the single character as the last path segment of the
			    // candidate URI.
			    Uri uri = Uri.parse(baseUri + "candidate/" + c);
			    Cursor cursor = contentResolver.query(uri, null, null, null, null);
				if (cursor != null)
				{
				    final int nCol1 = cursor.getColumnIndex("candidate");
					int count = cursor.getCount();
				    if (count > 0)
				    {
					    cursor.moveToFirst();
					    do {
				            String candidate = cursor.getString(nCol1);
				           	mapList.add(candidate);
				    	} while (cursor.moveToNext());
				    }
				    cursor.close();
				    useDB = false;
				}
			} catch (Exception e) {
			}
        }
    	if (useDB)
    	{
	    	MapChar[] aMapChars = null;
	    	if (lang == TSwipe.LANG_JA)
	    	{
	    		aMapChars = m_aJAMapChars;
	    	} else
	    	if (lang == TSwipe.LANG_ZH)
	    	{
	    		aMapChars = m_aZHMapChars;	    		
	    	} else
	    	{
	    		return;
	    	}
	    	// Linear scan of the whole table, so every entry with key c is added, in table order.
	    	for (int i = 0; i < aMapChars.length; i++)
	    	{
	    		MapChar mapChar = aMapChars[i];
	    		if (mapChar.c == c) mapList.add(mapChar.map);
	    	}
    	}
	}
	
	//------------------------
	// DATABASE DECLARE
	//------------------------
	private static final String[] mEmotionList = new String[] {":)", ";)", ":o", ":p", ";p", "-.-", "-_-", "O_o", "o_O", "-o-", "(-o-)",
            "(-.-)", "(-_-)", "-_-\"", "^_^\"", "(--')", "(-_-')", "(\u2022 \u2022')", "(\u2022 \u2022)",
            "(\u2022_\u2022)", "(\u2022_\u2022)*", "*_*", "(*_*)", "<[-_-]", "[-_-]>", ">.<", ">_<", "^_^", "(>.<)",
            "(>_<)", "(^^)", "(^.^)", "(^_^)", "-\"-", "(-\"-)", "T-T", "T_T", "(TT)", "(T-T)", "(T_T)", "(ToT)",
            "(;_;)", "f(-_-", "f(-_-'", "f(^_^'", "(T-T)/", "(-_-)/", "(-o-)/", "(^_^)/", "(^.^)/", "(^o^)/", "(-_-)v",
            "(-o-)v", "(^_^)v", "(^.^)v", "(^o^)v", "v(-_-)", "v(-o-)", "v(^_^)", "v(^.^)", "v(^o^)", "~(-_-)~",
            "~(-o-)~", "~(^_^)~", "~(^.^)~", "~(^o^)~", "~(-_-~)", "~(-o-~)", "~(^_^~)", "~(^.^~)", "~(^o^~)",
            "(~-_-)~", "(~-o-)~", "(~^_^)~", "(~^.^)~", "(~^o^)~", "o-(-_-o)", "o-(-o-o)", "(o-_-)-o", "(o-o-)-o",
            "\\(-_-)/", "\\(-o-)/", "\\(^o^)/", "<(-_-)/", "<(-o-)/", "<(^_^)/", "<(^o^)/", "\\(-_-)>", "\\(-o-)>",
            "\\(^_^)>", "\\(^o^)>"};

	/**
	 * Seed rows for the math-symbol table and the fallback list when its query fails; each is
	 * inserted with score 0.
	 */
	private static final String[] mMathSymbolList = new String[] {"\u2248", "\u2264", "\u2265", "\u03b1", "\u03b2", "\u03b3", "\u0394",
            "\u03b8", "factor", "prime", "divisors", "gcd", "phi", "partitions", "maximize", "minimize", "lim",
            "\u222b", "d", "d/dx", "d/dy", "derive", "sin", "cos", "tan", "sec", "csc", "cot", "sinh", "cosh", "tanh",
            "exp", "log", "ln", "from", "to", "solve", "for", "graph", "plot", "polar plot", "parametric plot"};
    
	//
	// JAPANESE TRANSFORM
	//
	private static final String[] mVerb2RU = new String[] {"\u8ae6\u3081\u308b", "\u3042\u3051\u308b", "\u958b\u3051\u308b",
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
	 * Whole forms added without a stem for the first two-character special case in
	 * getTransformWord.
	 */
	private static final String[] mVerbKURU1 = new String[] {"\u304d\u307e\u3059", "\u304d\u307e\u3057\u305f", "\u304d\u3066",
            "\u304d\u307e\u305b\u3093", "\u304d\u307e\u305b\u3093\u3067\u3057\u305f", "\u3053\u306a\u3044",
            "\u3053\u306a\u304b\u3063\u305f", "\u304d\u305f", "\u304d\u305f\u3044", "\u3053\u3089\u308c\u308b",
            "\u3053\u3055\u305b\u308b", "\u3053\u308c\u3070", "\u3053\u3044", "\u3053\u3088\u3046"};

	/**
	 * Endings for the second two-character special case, appended after the stem.
	 */
	private static final String[] mVerbKURU2 = new String[] {"\u307e\u3059", "\u307e\u3057\u305f", "\u3066", "\u307e\u305b\u3093",
            "\u307e\u305b\u3093\u3067\u3057\u305f", "\u306a\u3044", "\u306a\u304b\u3063\u305f", "\u305f",
            "\u305f\u3044", "\u3089\u308c\u308b", "\u3055\u305b\u308b", "\u308c\u3070", "\u3044", "\u3088\u3046"};

	/**
	 * Endings used when the second-to-last character lies in the ranges tested in
	 * getTransformWord.
	 */
	private static final String[] mVerbRU1 = new String[] {"\u308a\u307e\u3059", "\u308a\u307e\u3057\u305f", "\u3063\u3066",
            "\u308a\u307e\u305b\u3093", "\u308a\u307e\u305b\u3093\u3067\u3057\u305f", "\u3089\u306a\u3044",
            "\u3089\u306a\u304b\u3063\u305f", "\u3063\u305f", "\u308a\u305f\u3044", "\u308c\u308b",
            "\u3089\u305b\u308b", "\u308c\u3070", "\u308c", "\u3089\u308c\u308b", "\u308d\u3046"};

	/**
	 * Endings used for words listed in mVerb2RU.
	 */
	private static final String[] mVerbRU2 = new String[] {"\u307e\u3059", "\u307e\u3057\u305f", "\u3066\u3044\u307e\u3059",
            "\u3066\u3044\u307e\u3057\u305f", "\u3066\u3044\u308b", "\u3066\u3044\u305f",
            "\u3066\u3042\u308a\u307e\u3059", "\u3066\u3042\u308a\u307e\u3057\u305f", "\u3066\u3042\u308b",
            "\u3066\u3042\u3063\u305f", "\u307e\u305b\u3093", "\u307e\u305b\u3093\u3067\u3057\u305f", "\u306a\u3044",
            "\u306a\u304b\u3063\u305f", "\u305f", "\u305f\u3044"};

	/**
	 * Default table for the last case of the switch: the mVerbRU1 entries followed by the mVerbRU2
	 * entries.
	 */
	private static final String[] mVerbRU1_2 = new String[] {"\u308a\u307e\u3059", "\u308a\u307e\u3057\u305f", "\u3063\u3066",
            "\u308a\u307e\u305b\u3093", "\u308a\u307e\u305b\u3093\u3067\u3057\u305f", "\u3089\u306a\u3044",
            "\u3089\u306a\u304b\u3063\u305f", "\u3063\u305f", "\u308a\u305f\u3044", "\u308c\u308b",
            "\u3089\u305b\u308b", "\u308c\u3070", "\u308c", "\u3089\u308c\u308b", "\u308d\u3046", "\u307e\u3059",
            "\u307e\u3057\u305f", "\u3066\u3044\u307e\u3059", "\u3066\u3044\u307e\u3057\u305f", "\u3066\u3044\u308b",
            "\u3066\u3044\u305f", "\u3066\u3042\u308a\u307e\u3059", "\u3066\u3042\u308a\u307e\u3057\u305f",
            "\u3066\u3042\u308b", "\u3066\u3042\u3063\u305f", "\u307e\u305b\u3093",
            "\u307e\u305b\u3093\u3067\u3057\u305f", "\u306a\u3044", "\u306a\u304b\u3063\u305f", "\u305f",
            "\u305f\u3044"};

	/**
	 * Chosen instead of mVerbKU for the two-character special case of that switch branch.
	 */
	private static final String[] mVerbIKU = new String[] {"\u304d\u307e\u3059", "\u304d\u307e\u3057\u305f", "\u3063\u3066",
            "\u304d\u307e\u305b\u3093", "\u304d\u307e\u305b\u3093\u3067\u3057\u305f", "\u304b\u306a\u3044",
            "\u304b\u306a\u304b\u3063\u305f", "\u3063\u305f", "\u304d\u305f\u3044", "\u3051\u308b",
            "\u304b\u305b\u308b", "\u3051\u3070", "\u3051", "\u304b\u308c\u308b", "\u3053\u3046"};

	/**
	 * This table and the ones below are each selected by one last character in getTransformWord's
	 * switch and are appended to the stem in array order.
	 */
	private static final String[] mVerbU = new String[] {"\u3044\u307e\u3059", "\u3044\u307e\u3057\u305f", "\u3063\u3066",
            "\u3044\u307e\u305b\u3093", "\u3044\u307e\u305b\u3093\u3067\u3057\u305f", "\u308f\u306a\u3044",
            "\u308f\u306a\u304b\u3063\u305f", "\u3063\u305f", "\u3044\u305f\u3044", "\u3048\u308b",
            "\u308f\u305b\u308b", "\u3048\u3070", "\u3048", "\u308f\u308c\u308b", "\u304a\u3046"};

	private static final String[] mVerbSU = new String[] {"\u3057\u307e\u3059", "\u3057\u307e\u3057\u305f", "\u3057\u3066",
            "\u3057\u307e\u305b\u3093", "\u3057\u307e\u305b\u3093\u3067\u3057\u305f", "\u3057\u306a\u3044",
            "\u3057\u306a\u304b\u3063\u305f", "\u3057\u305f", "\u3057\u305f\u3044", "\u305b\u308b",
            "\u3055\u305b\u308b", "\u305b\u3070", "\u305b", "\u3055\u308c\u308b", "\u305d\u3046"};

	private static final String[] mVerbTSU = new String[] {"\u3061\u307e\u3059", "\u3061\u307e\u3057\u305f", "\u3063\u3066",
            "\u3061\u307e\u305b\u3093", "\u3061\u307e\u305b\u3093\u3067\u3057\u305f", "\u305f\u306a\u3044",
            "\u305f\u306a\u304b\u3063\u305f", "\u3063\u305f", "\u3061\u305f\u3044", "\u3066\u308b",
            "\u305f\u305b\u308b", "\u3066\u3070", "\u3066", "\u305f\u308c\u308b", "\u3068\u3046"};

	private static final String[] mVerbMU = new String[] {"\u307f\u307e\u3059", "\u307f\u307e\u3057\u305f", "\u3093\u3067",
            "\u307f\u307e\u305b\u3093", "\u307f\u307e\u305b\u3093\u3067\u3057\u305f", "\u307e\u306a\u3044",
            "\u307e\u306a\u304b\u3063\u305f", "\u3093\u3060", "\u307f\u305f\u3044", "\u3081\u308b",
            "\u307e\u305b\u308b", "\u3081\u3070", "\u3081", "\u307e\u308c\u308b", "\u3082\u3046"};

	private static final String[] mVerbBU = new String[] {"\u3073\u307e\u3059", "\u3073\u307e\u3057\u305f", "\u3093\u3067",
            "\u3073\u307e\u305b\u3093", "\u3073\u307e\u305b\u3093\u3067\u3057\u305f", "\u3070\u306a\u3044",
            "\u3070\u306a\u304b\u3063\u305f", "\u3093\u3060", "\u3073\u305f\u3044", "\u3079\u308b",
            "\u3070\u305b\u308b", "\u3079\u3070", "\u3079", "\u3070\u308c\u308b", "\u307c\u3046"};

	private static final String[] mVerbKU = new String[] {"\u304d\u307e\u3059", "\u304d\u307e\u3057\u305f", "\u3044\u3066",
            "\u304d\u307e\u305b\u3093", "\u304d\u307e\u305b\u3093\u3067\u3057\u305f", "\u304b\u306a\u3044",
            "\u304b\u306a\u304b\u3063\u305f", "\u3044\u305f", "\u304d\u305f\u3044", "\u3051\u308b",
            "\u304b\u305b\u308b", "\u3051\u3070", "\u3051", "\u304b\u308c\u308b", "\u3053\u3046"};

	private static final String[] mVerbNU = new String[] {"\u306b\u307e\u3059", "\u306b\u307e\u3057\u305f", "\u3093\u3067",
            "\u306b\u307e\u305b\u3093", "\u306b\u307e\u305b\u3093\u3067\u3057\u305f", "\u306a\u306a\u3044",
            "\u306a\u306a\u304b\u3063\u305f", "\u3093\u3060", "\u306b\u305f\u3044", "\u306d\u308b",
            "\u306a\u305b\u308b", "\u306d\u3070", "\u306d", "\u306a\u308c\u308b", "\u306e\u3046"};

	private static final String[] mVerbGU = new String[] {"\u304e\u307e\u3059", "\u304e\u307e\u3057\u305f", "\u3044\u3067",
            "\u304e\u307e\u305b\u3093", "\u304e\u307e\u305b\u3093\u3067\u3057\u305f", "\u304c\u306a\u3044",
            "\u304c\u306a\u304b\u3063\u305f", "\u3044\u3060", "\u304e\u305f\u3044", "\u3052\u308b",
            "\u304c\u305b\u308b", "\u3052\u3070", "\u3052", "\u304c\u308c\u308b", "\u3054\u3046"};

	/**
	 * Appended to the stem in array order, like the verb tables above.
	 */
	private static final String[] mAdjI = new String[] {
	    "\u3051\u308c\u3070", // if
	    "\u304b\u3063\u305f", // past tense
	    "\u304f\u306a\u304b\u3063\u305f", // not (past tense)
	    "\u304f\u3055\u305b\u308b", // make (someone) ...
	    "\u304f\u306a\u3044", // not
	    "\u304f\u3066", // ~ and ...
	    "\u304f"      // adverb
	};

	/**
	 * Endings tried in array order by the noun fallback of getTransformWord; longer endings must
	 * stay ahead of shorter ones that end them, since the first match wins.
	 */
	private static final String mJAPostNoun[] = new String[] {"\u306e\u3088\u3046\u306b", "\u306e\u3088\u3046\u306a", "\u3088\u3046\u306b",
            "\u3088\u3046\u306a", "\u306a\u306e\u306f", "\u306a\u306e\u306b", "\u306a\u306e\u3067",
            "\u3067\u3042\u308b", "\u3067\u3042\u308a", "\u304b\u3089\u306f", "\u307e\u3067\u306f",
            "\u306b\u306a\u308b", "\u306e\u3053\u3068", "\u3088\u308a", "\u306e\u3067", "\u306e\u306b", "\u304b\u3089",
            "\u307e\u3067", "\u306e\u306f", "\u306b\u306f", "\u3067\u306f", "\u3068\u306f", "\u3078\u306f", "\u306f",
            "\u304c", "\u306b", "\u3067", "\u3092", "\u306a", "\u306e", "\u3088", "\u3082", "\u3078", "\u3068"};

    // --- JA MAP ---
    private static final MapChar[] m_aJAMapChars = new MapChar[] {new MapChar('\u3042', "\u4e9c"), new MapChar('\u3042', "\u543e"),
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

    // --- ZH MAP ---
    private static final MapChar[] m_aZHMapChars = new MapChar[] {new MapChar('a', "\u554a"), new MapChar('n', "\u55ef"),
            new MapChar('o', "\u54e6"), new MapChar('a', "\u963f"), new MapChar('e', "\u989d"),
            new MapChar('e', "\u4fc4"), new MapChar('e', "\u997f"), new MapChar('o', "\u5662"),
            new MapChar('e', "\u5443"), new MapChar('e', "\u6076"), new MapChar('e', "\u54e6"),
            new MapChar('a', "\u5416"), new MapChar('e', "\u5384"), new MapChar('o', "\u5594"),
            new MapChar('e', "\u8bf6"), new MapChar('n', "\u5514"), new MapChar('e', "\u9e45"),
            new MapChar('e', "\u9102"), new MapChar('e', "\u5a25"), new MapChar('e', "\u83aa"),
            new MapChar('a', "\u5475"), new MapChar('a', "\u814c"), new MapChar('e', "\u86fe"),
            new MapChar('e', "\u627c"), new MapChar('a', "\u55c4"), new MapChar('a', "\u9515"),
            new MapChar('e', "\u5ce8"), new MapChar('e', "\u5669"), new MapChar('e', "\u9cc4"),
            new MapChar('e', "\u5c59"), new MapChar('e', "\u4e28"), new MapChar('e', "\u843c"),
            new MapChar('e', "\u989a"), new MapChar('e', "\u8bb9"), new MapChar('e', "\u5ce9"),
            new MapChar('e', "\u904f"), new MapChar('e', "\u6115"), new MapChar('e', "\u816d"),
            new MapChar('e', "\u9537"), new MapChar('e', "\u8c14"), new MapChar('e', "\u9354"),
            new MapChar('e', "\u6799"), new MapChar('e', "\u60e1"), new MapChar('e', "\u7692"),
            new MapChar('e', "\u8f6d"), new MapChar('e', "\u6d90"), new MapChar('e', "\u5a40"),
            new MapChar('e', "\u9913"), new MapChar('e', "\u57a9"), new MapChar('o', "\u5684"),
            new MapChar('m', "\u5452"), new MapChar('e', "\u963f"), new MapChar('e', "\u984d"),
            new MapChar('e', "\u9e57"), new MapChar('e', "\u6b38"), new MapChar('e', "\u9507"),
            new MapChar('o', "\u7b7d"), new MapChar('e', "\u5641"), new MapChar('m', "\u5638"),
            new MapChar('e', "\u9d5d"), new MapChar('m', "\u5463"), new MapChar('e', "\u7835"),
            new MapChar('e', "\u82ca"), new MapChar('e', "\u8a1b"), new MapChar('e', "\u984e"),
            new MapChar('e', "\u56ee"), new MapChar('e', "\u6439"), new MapChar('e', "\u8fd7"),
            new MapChar('e', "\u5a3e"), new MapChar('e', "\u73f4"), new MapChar('e', "\u60aa"),
            new MapChar('e', "\u9628"), new MapChar('e', "\u5d3f"), new MapChar('e', "\u9c77"),
            new MapChar('e', "\u774b"), new MapChar('e', "\u8ae4"), new MapChar('e', "\u8b4c"),
            new MapChar('e', "\u9d5e"), new MapChar('e', "\u981e"), new MapChar('e', "\u54a2"),
            new MapChar('e', "\u582e"), new MapChar('e', "\u8edb"), new MapChar('e', "\u907b"),
            new MapChar('e', "\u7810"), new MapChar('e', "\u580a"), new MapChar('e', "\u5ec5"),
            new MapChar('e', "\u5cc9"), new MapChar('e', "\u8741"), new MapChar('e', "\u9469"),
            new MapChar('e', "\u9c10"), new MapChar('e', "\u9d9a"), new MapChar('e', "\u6b5e"),
            new MapChar('e', "\u8ef6"), new MapChar('e', "\u530e"), new MapChar('e', "\u9929"),
            new MapChar('e', "\u9f76"), new MapChar('e', "\u8685"), new MapChar('e', "\u855a"),
            new MapChar('e', "\u7828"), new MapChar('e', "\u6aee"), new MapChar('e', "\u9d48"),
            new MapChar('e', "\u8c5f")};

}
