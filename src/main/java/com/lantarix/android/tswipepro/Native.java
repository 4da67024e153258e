/*
 * Declares the Java entry points of the native tswipe library, which the static initializer loads
 * the first time the class is used. Every method is static and native, and the class has no
 * fields. So whatever one call leaves for a later call is held inside the library, not in Java.
 */
package com.lantarix.android.tswipepro;

public class Native {

    /**
     * Compile-time constants: callers get the values 1 and 0 copied in when they are compiled, so
     * changing them means recompiling those callers.
     */
    static final int WORDBREAK_COMPARE_MAX_WORD = 1;
    static final int WORDBREAK_COMPARE_MIN_WORD = 0;

    static {
         // Runs once, when the class is initialised. If the library cannot be found or loaded,
         // this throws UnsatisfiedLinkError, and any later use of the class fails with
         // NoClassDefFoundError.
         System.loadLibrary("tswipe");
    }

    /**
     * The library supplies each method body. Renaming a method, moving the class or changing a
     * parameter list must be matched in the library, or the method no longer links and calling it
     * throws UnsatisfiedLinkError.
     */
    public static native boolean dbSkipFoundWord(int db);
    public static native boolean dbDeleteTemp(int db, int id);
    /**
     * An Object argument reaches the native side as a local reference that is valid only for the
     * duration of the call.
     */
    public static native boolean isObject(Object db);

    // word break
    public static native int[] dbWordBreak(String word, int script);

    public static native boolean ucIsLatinAlphabetWord(String word);
    public static native boolean ucIsUpperCaseWord(String word);
    /**
     * char arguments and results are single UTF-16 code units. A character outside the Basic
     * Multilingual Plane cannot pass through a char parameter, only inside a String as a surrogate
     * pair.
     */
    public static native boolean ucIsSpaceOrControl(char ch);
    public static native boolean dbIsTHWord(String word);
    public static native int ucCountDuplicate(String word, String word1);
    public static native int ucCountDuplicateLeft(String word, String word1);
    public static native void dbClearSkipWords();

    // Common
    public static native String ucToLowerCaseWord(String word);
    public static native String ucToInvertCaseWord(String word);

    public static native String enBase64Decode(String word);
    public static native boolean isHttpMethodSupported(String word);
    public static native int test();
    public static native String ucDecompositeWord(String word);
    public static native int regGetAction();
    public static native boolean regVerifyKey(Object context, int id, String did, String key);

    // script detection
    public static native boolean dbIsAsian(char ch);
	public static native boolean dbIsAsianWord(String word);
	public static native boolean dbIsLatinWord(String word);
	public static native boolean dbIsPLWord(String word);
	public static native boolean dbIsTH(char ch);
	public static native boolean dbIsZHWord(String word);
	public static native boolean dbIsENWord(String word);
	public static native boolean dbIsESWord(String word);
	public static native boolean dbIsJAWord(String word);

	public static native boolean dbIsZH(char ch);
	public static native boolean dbIsPL(char ch);
	public static native boolean dbIsLatin(char ch);
	public static native boolean dbIsEN(char ch);
	public static native boolean dbIsES(char ch);
	public static native boolean dbIsJA(char ch);
	public static native int dbMatchCharCount(String word, String word2);
	public static native boolean dbMatchChars(String word, String word2);
    public static native boolean dbIsUsedDB(int db);
    public static native void dbSetUsedDB(int db, boolean used);

    public static native void dbSetStorage(boolean storage);

    public static native boolean isFirstChar(char ch);
    public static native boolean isNoSpaceAfterChar(char ch);
    public static native boolean isLastChar(char ch);
    public static native boolean isSeparatorChar(char ch);
    public static native boolean isNoCapsAfterChar(char ch);
    public static native boolean isURLSpecialChar(char ch);

    public static native boolean ucIsChar(char ch);
    public static native boolean ucIsLatinAlphabet(char ch);
    public static native char ucToBaseChar(char ch);
    public static native String ucToBaseWord(String word);
    public static native char ucToInvertCase(char ch);
    public static native char ucToLowerCase(char ch);
    public static native boolean ucIsLowerCase(char ch);
    public static native boolean ucIsLowerCaseWord(String word);
    public static native char ucToUpperCase(char ch);
    public static native boolean ucIsUpperCase(char ch);
    public static native boolean ucIsDigit(char ch);
    public static native boolean ucIsDigitWord(String word);
    public static native boolean ucIsSpace(char ch);
    public static native boolean ucIsAlphabet(char ch);
    public static native boolean ucIsAlphabetOrDigit(char ch);
    public static native boolean ucIsAlphabetWord(String word);
    public static native boolean ucIsAlphabetOrDigitWord(String word);
    public static native boolean ucIsCapitalizeWord(String word);
    public static native String ucToCapitalizeWord(String word);
    public static native String ucToUpperCaseWord(String word);
    public static native String ucCompositeWord(String word);

    // line parameter
    public static native double lineDistanceSquare(int x1, int y1, int x2, int y2);
    public static native double lineDistance(int x1, int y1, int x2, int y2);
    public static native double lineDegree(int x1, int y1, int x2, int y2);
    public static native int    pointByDistance(int x1, int x, double dist, double degree);
    
    // math function
    public static native int    minOffset(int off1, int off2);
    public static native int    maxOffset(int off1, int off2);
    public static native int    mulDiv(int off1, int off2, int div);

    public static native boolean osMatchWord(String word, String word2);
    public static native void    osSetLanguage(int lang);
    public static native int     osGetCharIndex(char ch);
    public static native void    osClearKeys();
    public static native void    osSetLayoutLanguage(int lang);
    public static native int     osGetLayoutLanguage();
    public static native int     osGetLayoutId();
    public static native void    osSetLayoutId(int layout);
    public static native void    osAddKey(char ch, char ch2, int x, int y, int w);
    public static native String  osGetPossibleChars(int row, int col, int layer);
    public static native int     osGetCharsAt(int row, int col, int layer);

    public static native int        osGetDirection(int key1, int key2);

    public static native int        osCalVectorScore(String source, boolean complete);
    public static native int        osGetVectorScore();
    public static native int        osGetVectorMatchScore();
    public static native boolean    osIsVectorFinished();
    public static native int        osCalInvalidScore(String source, boolean complete);
    public static native int        osCalScore(String source, String ref);
    public static native int        osGetSuggestionScore();

    public static native String     osFindFirstSuggestion(String source);
    public static native String     osFindNextSuggestion();

    public static native String     osFindNextMatchWordWd(String source);
    /**
     * The twenty key slots are fixed in the signature and keyCount is passed separately, so
     * passing more keys needs a new signature on both the Java and the library side.
     */
    public static native String     osFindFirstMatchWordWd    (
                                        char lastKey1,
                                        char lastKey2,
                                        char lastKey3,
                                        char lastKey4,
                                        char lastKey5,
                                        char lastKey6,
                                        char lastKey7,
                                        char lastKey8,
                                        char lastKey9,
                                        char lastKey10,
                                        char lastKey11,
                                        char lastKey12,
                                        char lastKey13,
                                        char lastKey14,
                                        char lastKey15,
                                        char lastKey16,
                                        char lastKey17,
                                        char lastKey18,
                                        char lastKey19,
                                        char lastKey20,
                                        boolean complete,
                                        boolean trace1,
                                        boolean trace2,
                                        boolean trace3,
                                        boolean trace4,
                                        int keyCount,
                                        String language
                                    );

    // database
    public static native boolean dbRead(String path, int db);
    public static native void    dbRelease(int db);
    public static native boolean dbAddTempWord(int db, String fw, int nid, int ord);
    public static native boolean dbInit(int db);
    public static native boolean dbAddUserWord(int db, String word, String fw, int nid);
    public static native boolean dbAddWord(int db, String word, int freq);
    public static native boolean dbAddWordEx(int db, String word, String fw, int freq);
    public static native String dbFindNextWordUser(int db);
    public static native String dbFindFirstWordUser(int db);
    public static native String dbFindNextWordWd(int db);
    public static native String dbFindFirstWordWd(int db, char lastKey1, char lastKey2, int keyCount);
    public static native String dbFindFirstWordWo(int db, char lastKey1, char lastKey2, int keyCount, int page);
    public static native String dbFindNextWordWo(int db);
    public static native int dbGetFoundWordFreq(int db);
    public static native String dbGetFoundWord(int db);
    public static native String dbGetFoundWordV2(int db);
    public static native void dbSetFoundWordFreq(int db, int nid);
    public static native int dbGetWordCount(int db);
    public static native boolean dbDeleteWord(int db, String word, String fw);
    public static native boolean dbWrite(String path, int db);
    public static native int dbGetVersion(int db);
    public static native boolean dbAllocSkipWords();
    public static native void dbFreeSkipWords();


    // handwriting
    public static native void handWritingSetWidthPerMM(int width);
    public static native void handWritingClearHandStrokes();
    public static native void handWritingPrepareHandStroke();
    public static native int handWritingAddHandStroke(int strokeIndex);
    public static native int handWritingSetHandStrokePoint(int strokeIndex, int ptIndex, int x, double y, int strokeBase);
    public static native int handWritingDeleteHandStroke();
    public static native String handWritingToString(int strokeIndex);
    public static native void handWritingNormalizeHandStroke();

    // Hardware
    public static native void hwAddKey(char ch, char ch2, char ch3, int code, int x, int y, int width);
    public static native void hwClearKeys();
    public static native void hwSetLayoutId(int id);
    public static native int hwGetLayoutId();
    public static native char hwGetMapChar(int index, int x, int y);
    public static native void hwSetBluetooth(boolean connected);
    public static native int hwGetKeyCode(char ch);
    public static native char hwGetMapSequenceChar(int index, int layer, boolean gwHank);
    public static native char hwGetMapSequenceCharCount(int index, int layer);
    public static native void hwSetLanguage(int lang);
    public static native int hwGetSuggestionScore();
    public static native String hwFindFirstSuggestion(String word);
    public static native String hwFindNextSuggestion();
}
