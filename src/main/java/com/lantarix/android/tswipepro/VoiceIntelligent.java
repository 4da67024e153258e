/*
 * Turns one recognized voice utterance into edits on the current input connection, either by
 * running a spoken command or by inserting the text. process() first sets, from the mode, whether
 * command matching and plain text are allowed, then sends the text to an English-style, Thai-style
 * or Japanese path chosen by language. Each path first tries parseCommand against that language's
 * phrase and number tables. A matched phrase goes to doCommand, which sends an editor action,
 * deletes text, or builds a string to insert. Unmatched text is inserted with automatic spacing,
 * and the number of characters last inserted is kept so a later reword command can delete exactly
 * that text.
 */
package com.lantarix.android.tswipepro;

import android.view.inputmethod.EditorInfo;

/**
 * Each instance keeps per-call state (mode flags, strict level, last inserted length) in fields,
 * so calls on one instance are expected to run one at a time.
 */
public class VoiceIntelligent
{
    static final String TAG = "TSwipe.VoiceIntelligent";

    /**
     * Requested strictness passed to process(). The shown tables only tag entries with NONE or
     * HIGH, so only a request of HIGH changes which entries parseCommand skips.
     */
    static public final int STRICT_LEVEL_NONE = 0;
    static public final int STRICT_LEVEL_LOW = 1;
    static public final int STRICT_LEVEL_MEDIUM = 2;
    static public final int STRICT_LEVEL_HIGH = 3;

    /**
     * Values for the nMode argument of process(); any other value behaves like
     * MODE_VOICE_TEXT_AND_COMMAND.
     */
    static public final int MODE_VOICE_TEXT_AND_COMMAND = 0;
    static public final int MODE_VOICE_TEXT = 1;
    static public final int MODE_VOICE_COMMAND = 2;

    /**
     * Command codes are only compared for equality in doCommand's switch, so each must be distinct
     * but its numeric value carries no other meaning.
     */
    private static final int COMMAND_SEND = 1;
    private static final int COMMAND_REWORD = 2;
    private static final int COMMAND_DELETE_WORD = 3;
    private static final int COMMAND_DELETE_SENTENCE = 4;
    private static final int COMMAND_DELETE_PARAGRAPH = 5;
    private static final int COMMAND_DELETE_ALL = 6;
    private static final int COMMAND_NEW_PARAGRAPH = 7;
    private static final int COMMAND_MESSAGE_NUMBER = 8;
    private static final int COMMAND_EMOTION = 9;
    private static final int COMMAND_SPACE = 101;
    private static final int COMMAND_ENTER = 102;
    private static final int COMMAND_PERIOD = 103;
    private static final int COMMAND_COMMA = 104;
    private static final int COMMAND_SEMI_COLON = 105;
    private static final int COMMAND_COLON = 106;
    private static final int COMMAND_AMPERSAND = 107;
    private static final int COMMAND_ASTERISK = 108;
    private static final int COMMAND_QUESTION_MARK = 109;
    private static final int COMMAND_EXCLAMATION_MARK = 110;
    private static final int COMMAND_APOSTROPHE = 111;
    private static final int COMMAND_QUOTATION_MARK = 112;
    private static final int COMMAND_HYPHEN = 113;
    private static final int COMMAND_UNDERSCORE = 114;
    private static final int COMMAND_ELLIPSIS = 115;
    private static final int COMMAND_LESS_THAN = 201;
    private static final int COMMAND_LESS_THAN_OR_EQUAL = 202;
    private static final int COMMAND_GREATER_THAN = 203;
    private static final int COMMAND_GREATER_THAN_OR_EQUAL = 204;
    private static final int COMMAND_EQUAL = 205;
    private static final int COMMAND_PLUS = 206;
    private static final int COMMAND_MINUS = 207;
    private static final int COMMAND_MULTIPLICATION = 208;
    private static final int COMMAND_DIVISION = 209;

    /**
     * Matches only when the whole utterance equals the phrase, ignoring case.
     */
    private static final int COMMAND_TYPE_NORMAL = 0;
    /**
     * Matches when the utterance starts with the phrase (case-sensitive) and the trimmed rest is a
     * number, either as digits or as a word from the language's number table.
     */
    private static final int COMMAND_TYPE_NUMBER_PARAM = 1;
    /**
     * Matches only when the utterance is the phrase repeated one or more times with nothing else;
     * the repeat count becomes the insertion count.
     */
    private static final int COMMAND_TYPE_REPEATABLE = 2;

    /**
     * One table row linking a spoken phrase to a command code, the matching rule in m_nType and
     * the strictness tag in m_nStrictLevel.
     */
    private static class MapCommand
    {
        public String m_Command;
        public int m_nCode;
        public int m_nType;
        /**
         * NONE means the row is always tried; a higher tag means the row is skipped while text is
         * allowed and the requested level is at least this tag.
         */
        public int m_nStrictLevel;
        public MapCommand(String command, int code, int type, int nStrictLevel)
        {
            m_Command = command;
            m_nCode = code;
            m_nType = type;
            m_nStrictLevel = nStrictLevel;
        }
    }

    /**
     * One table row linking a spoken number word to its integer value; several words may share one
     * value.
     */
    private static class MapNumber
    {
        public String m_Number;
        public int m_nValue;
        public MapNumber(String number, int value)
        {
            m_Number = number;
            m_nValue = value;
        }
    }
  
    /**
     * English phrases, also used for Spanish and Polish. Rows are tried in order and the first
     * match wins; since NORMAL rows need an exact whole-utterance match, "and" alone inserts an
     * ampersand while "and a" inserts a newline. Several phrases map to the same code.
     */
    private static MapCommand m_aMapEnCommands[] = new MapCommand[]
    {
        new MapCommand("send", COMMAND_SEND, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("send message", COMMAND_SEND, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("talk again", COMMAND_REWORD, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("did it", COMMAND_DELETE_WORD, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("delete", COMMAND_DELETE_WORD, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("delete sentence", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("delete paragraph", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("did it all", COMMAND_DELETE_ALL, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("delete all", COMMAND_DELETE_ALL, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("message number", COMMAND_MESSAGE_NUMBER, COMMAND_TYPE_NUMBER_PARAM, STRICT_LEVEL_NONE),
        new MapCommand("emotion", COMMAND_EMOTION, COMMAND_TYPE_NUMBER_PARAM, STRICT_LEVEL_NONE),
        new MapCommand("paragraph", COMMAND_NEW_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("space", COMMAND_SPACE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("and a", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("and it", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("and to", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("and her", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("and test", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("and text", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("andrew", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("andure", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("answer", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("inter", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("into", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("enter", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("dot", COMMAND_PERIOD, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("semi colon", COMMAND_SEMI_COLON, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("colon", COMMAND_COLON, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("and", COMMAND_AMPERSAND, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("amazon", COMMAND_AMPERSAND, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("emphasize", COMMAND_AMPERSAND, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ampersand", COMMAND_AMPERSAND, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("asterisk", COMMAND_ASTERISK, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("apostrophe", COMMAND_APOSTROPHE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("quotation mark", COMMAND_QUOTATION_MARK, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("hyphen", COMMAND_HYPHEN, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("underscore", COMMAND_UNDERSCORE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ellipsis", COMMAND_ELLIPSIS, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("less than", COMMAND_LESS_THAN, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("less than or equal", COMMAND_LESS_THAN_OR_EQUAL, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("greater than", COMMAND_GREATER_THAN, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("greater than or equal", COMMAND_GREATER_THAN_OR_EQUAL, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("equal", COMMAND_EQUAL, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("plus", COMMAND_PLUS, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("minus", COMMAND_MINUS, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("multiplication", COMMAND_MULTIPLICATION, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("division", COMMAND_DIVISION, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE)
    };

    /**
     * Number words for English parameter commands, values 0 to 20; digits such as "12" are handled
     * by Integer.parseInt before this table is consulted, and lookup compares the whole remainder
     * ignoring case.
     */
    private static MapNumber m_aMapEnNumbers[] = new MapNumber[]
    {
        new MapNumber("zero", 0),
        new MapNumber("one", 1),
        new MapNumber("two", 2),
        new MapNumber("to", 2),
        new MapNumber("three", 3),
        new MapNumber("tweet", 3),
        new MapNumber("four", 4),
        new MapNumber("for", 4),
        new MapNumber("five", 5),
        new MapNumber("six", 6), 
        new MapNumber("sick", 6), 
        new MapNumber("sex", 6), 
        new MapNumber("seven", 7), 
        new MapNumber("eight", 8), 
        new MapNumber("it", 8),
        new MapNumber("ed", 8), 
        new MapNumber("nine", 9), 
        new MapNumber("ten", 10), 
        new MapNumber("eleven", 11),
        new MapNumber("twelve", 12), 
        new MapNumber("thirteen", 13), 
        new MapNumber("fourteen", 14), 
        new MapNumber("fifteen", 15), 
        new MapNumber("sixteen", 16), 
        new MapNumber("seventeen", 17), 
        new MapNumber("eighteen", 18), 
        new MapNumber("nineteen", 19), 
        new MapNumber("twenty", 20), 
    };

    /**
     * Thai phrases, also used for Chinese. The period phrase is the only REPEATABLE row in any
     * table, so speaking it three times in a row inserts three periods; many rows share the same
     * delete codes.
     */
    private static MapCommand m_aMapThCommands[] = new MapCommand[]
    {
        new MapCommand("ส่ง", COMMAND_SEND, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ส่งข้อความ", COMMAND_SEND, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ลบทิ้ง", COMMAND_REWORD, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("คำ", COMMAND_DELETE_WORD, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("ลบคำ", COMMAND_DELETE_WORD, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ลบความ", COMMAND_DELETE_WORD, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ดอกคำ", COMMAND_DELETE_WORD, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("ตอบคำ", COMMAND_DELETE_WORD, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("รับทำ", COMMAND_DELETE_WORD, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("รับคำ", COMMAND_DELETE_WORD, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("รถยก", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("ประโยค", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("รอบโลก", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("รอกโยก", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("นอกโลก", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("นกค๊อก", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("นกล๊อก", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("นบล๊อก", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รบล๊อก", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ลบล๊อก", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ลบประโยค", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รบประโยค", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("โรคประโยค", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รับประโยชน์", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("ทั้งประโยค", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("ลบทั้งประโยค", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("พบทั้งประโยค", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รถทั้งประโยค", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รถถังประโยค", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รถถังคันโยก", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รับทำประโยชน์", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("รับทั้งประโยค", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รับทำประโยค", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("โลกทั้งใบหยก", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รถแต่งประโยค", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รถยานหน้า", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รถยนต์นา", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("บทคัดย่อหน้า", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("loc ย่อหน้า", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รับปริญญาหน้า", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("รถถังย่อหน้า", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เรื่องย่อหน้า", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รถถังหน้า", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รถถังยานหน้า", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รับทำยางนา", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รถถังยานนา", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รถถังยานนาค", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รถถังยานนาด", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ละครย่อหน้า", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ลมพระยานาค", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รอบหนังไดอาน่า", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รอบหนังย่อหน้า", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("นพญานาค", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("นกพญานาค", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รถยนต์หน้า", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("รถแต่งหน้า", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("รับทำใหหน้า", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รับทำกล่องหน้า", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("ลบทางย่อหน้า", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ลบทั้งย่อหน้า", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ลบทั้งหมด", COMMAND_DELETE_ALL, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("นพทั้งหมด", COMMAND_DELETE_ALL, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รถทั้งหมด", COMMAND_DELETE_ALL, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("รับทั้งหมด", COMMAND_DELETE_ALL, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ความหมายเลข", COMMAND_MESSAGE_NUMBER, COMMAND_TYPE_NUMBER_PARAM, STRICT_LEVEL_NONE),
        new MapCommand("ข้อความหมายเลข", COMMAND_MESSAGE_NUMBER, COMMAND_TYPE_NUMBER_PARAM, STRICT_LEVEL_NONE),
        new MapCommand("emotion", COMMAND_EMOTION, COMMAND_TYPE_NUMBER_PARAM, STRICT_LEVEL_NONE),
        new MapCommand("อนามัย", COMMAND_NEW_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("ยานาใหม่", COMMAND_NEW_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("แนวหน้าใหม่", COMMAND_NEW_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ยาน้ำใหม่", COMMAND_NEW_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ย่อนามัย", COMMAND_NEW_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ยางอนามัย", COMMAND_NEW_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ย่อหน้าใหม่", COMMAND_NEW_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เว้นวรรค", COMMAND_SPACE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("หนังใหม่", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("ร้านใหม่", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("วัดใหม่", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("รหัสใหม่", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("ตัดใหม่", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("บริษัทใหม่", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("บรรทัดใหม่", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("จุด", COMMAND_PERIOD, COMMAND_TYPE_REPEATABLE, STRICT_LEVEL_NONE),
        new MapCommand("จุลภาค", COMMAND_COMMA, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ลูกน้ำ", COMMAND_COMMA, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เซมิโคลอน", COMMAND_SEMI_COLON, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ทวิภาค", COMMAND_COLON, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("โคลอน", COMMAND_COLON, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เครื่องหมายและ", COMMAND_AMPERSAND, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ดอกจัน", COMMAND_ASTERISK, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เครื่องหมายดอกจัน", COMMAND_ASTERISK, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เครื่องหมายดอกจันทร์", COMMAND_ASTERISK, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ปรัศนี", COMMAND_QUESTION_MARK, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เครื่องหมายคำถาม", COMMAND_QUESTION_MARK, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("อัศเจรีย์", COMMAND_EXCLAMATION_MARK, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เครื่องหมายตกใจ", COMMAND_EXCLAMATION_MARK, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("อัญประกาศเดี่ยว", COMMAND_APOSTROPHE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ฝนทอง", COMMAND_APOSTROPHE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เครื่องหมายคำพูด", COMMAND_QUOTATION_MARK, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("อัญประกาศ", COMMAND_QUOTATION_MARK, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("อัญประกาศคู่", COMMAND_QUOTATION_MARK, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ฟันหนู", COMMAND_QUOTATION_MARK, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ยัติภังค์", COMMAND_HYPHEN, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เครื่องหมายขีด", COMMAND_HYPHEN, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("สัญประกาศ", COMMAND_UNDERSCORE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เครื่องหมายเส้นล่าง", COMMAND_UNDERSCORE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เครื่องหมายเส้นร่าง", COMMAND_UNDERSCORE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("จุดไข่ปลา", COMMAND_ELLIPSIS, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เครื่องหมายน้อยกว่า", COMMAND_LESS_THAN, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เครื่องหมายน้อยกว่าหรือเท่ากับ", COMMAND_LESS_THAN_OR_EQUAL, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เครื่องหมายมากกว่า", COMMAND_GREATER_THAN, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เครื่องหมายมากกว่าหรือเท่ากับ", COMMAND_GREATER_THAN_OR_EQUAL, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เครื่องหมายเท่ากับ", COMMAND_EQUAL, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เครื่องหมายบวก", COMMAND_PLUS, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เครื่องหมายลบ", COMMAND_MINUS, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เครื่องหมายคูณ", COMMAND_MULTIPLICATION, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("เครื่องหมายหาร", COMMAND_DIVISION, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
    };

    /**
     * Thai number words with values 0 to 20, looked up after digit parsing fails; a few rows use
     * Latin spellings that map to four.
     */
    private static MapNumber m_aMapThNumbers[] = new MapNumber[]
    {
        new MapNumber("ศูนย์", 0),
        new MapNumber("สูญ", 0),
        new MapNumber("หนึ่ง", 1),
        new MapNumber("สอง", 2),
        new MapNumber("สาม", 3),
        new MapNumber("สี่", 4),
        new MapNumber("ซี", 4),
        new MapNumber("sea", 4),
        new MapNumber("see", 4),
        new MapNumber("ห้า", 5),
        new MapNumber("หก", 6),
        new MapNumber("เจ็ด", 7),
        new MapNumber("เจ็บ", 7),
        new MapNumber("แปด", 8),
        new MapNumber("เก้า", 9),
        new MapNumber("สิบ", 10),
        new MapNumber("สิทธิ์", 10),
        new MapNumber("สิบเอ็ด", 11),
        new MapNumber("สิบสอง", 12),
        new MapNumber("สิบสาม", 13),
        new MapNumber("สิบสี่", 14),
        new MapNumber("สิบห้า", 15),
        new MapNumber("สิบหก", 16),
        new MapNumber("สิบเจ็ด", 17),
        new MapNumber("สิบแปด", 18),
        new MapNumber("สิบเก้า", 19),
        new MapNumber("ยี่สิบ", 20),
    };

    /**
     * Japanese phrases; a few rows are Latin text ("space", "equal") and several phrases map to
     * the same send or delete codes.
     */
    private static MapCommand m_aMapJaCommands[] =  new MapCommand[]
    {
        new MapCommand("そうし", COMMAND_SEND, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("そうしん", COMMAND_SEND, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("さおしん", COMMAND_SEND, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("送信", COMMAND_SEND, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("メッセージを送信", COMMAND_SEND, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("削除", COMMAND_REWORD, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("言葉を削除", COMMAND_DELETE_WORD, COMMAND_TYPE_NORMAL, STRICT_LEVEL_HIGH),
        new MapCommand("文を削除", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("全文削除", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("全文を削除", COMMAND_DELETE_SENTENCE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("楽を削除", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("堕落を削除", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("段落 削除", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("段落を削除", COMMAND_DELETE_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("全部削除", COMMAND_DELETE_ALL, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("全部を削除", COMMAND_DELETE_ALL, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("メッセージ", COMMAND_MESSAGE_NUMBER, COMMAND_TYPE_NUMBER_PARAM, STRICT_LEVEL_NONE),
        new MapCommand("絵文字", COMMAND_EMOTION, COMMAND_TYPE_NUMBER_PARAM, STRICT_LEVEL_NONE),
        new MapCommand("段落あける", COMMAND_NEW_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("段落をあける", COMMAND_NEW_PARAGRAPH, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("space", COMMAND_SPACE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("スペース", COMMAND_SPACE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("改行", COMMAND_ENTER, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("てん", COMMAND_PERIOD, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("コンマ", COMMAND_COMMA, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("セミコロン", COMMAND_SEMI_COLON, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("コロン", COMMAND_COLON, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("アンパサンド", COMMAND_AMPERSAND, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("アスタリスク", COMMAND_ASTERISK, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("クエスチョン マーク", COMMAND_QUESTION_MARK, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("エクスクラメーションマーク", COMMAND_EXCLAMATION_MARK, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("アポストロフィ", COMMAND_APOSTROPHE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("クォーテーションマーク", COMMAND_QUOTATION_MARK, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("ハイフン", COMMAND_HYPHEN, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("アンダーライン", COMMAND_UNDERSCORE, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("三点リーダー", COMMAND_ELLIPSIS, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("小なり", COMMAND_LESS_THAN, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("小なりイコール", COMMAND_LESS_THAN_OR_EQUAL, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("大なり", COMMAND_GREATER_THAN, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("大なりイコール", COMMAND_GREATER_THAN_OR_EQUAL, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("コール", COMMAND_EQUAL, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("equal", COMMAND_EQUAL, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("プラス記号", COMMAND_PLUS, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("マイナス記号", COMMAND_MINUS, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("かけ算記号", COMMAND_MULTIPLICATION, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
        new MapCommand("割り算記号", COMMAND_DIVISION, COMMAND_TYPE_NORMAL, STRICT_LEVEL_NONE),
    };

    /**
     * Japanese number words with values 0 to 20, consulted only when the parameter text is not
     * plain digits.
     */
    private static MapNumber m_aMapJaNumbers[] = new MapNumber[]
    {
        new MapNumber("れい", 0),
        new MapNumber("いち", 1),
        new MapNumber("に", 2),
        new MapNumber("さん", 3),
        new MapNumber("よん", 4),
        new MapNumber("ご", 5),
        new MapNumber("ろく", 6),
        new MapNumber("なな", 7),
        new MapNumber("s7", 7),
        new MapNumber("はち", 8),
        new MapNumber("きゅう", 9),
        new MapNumber("じゅう", 10),
        new MapNumber("中", 10),
        new MapNumber("じゅういち", 11),
        new MapNumber("中1", 11),
        new MapNumber("じゅうに", 12),
        new MapNumber("じゅうさん", 13),
        new MapNumber("じゅうよん", 14),
        new MapNumber("じゅうご", 15),
        new MapNumber("じゅうろく", 16),
        new MapNumber("じゅうなな", 17),
        new MapNumber("じゅうはち", 18),
        new MapNumber("じゅうきゅう", 19),
        new MapNumber("にじゅう", 20),
        new MapNumber("三中", 20),
    };

    /**
     * Target of every edit and insertion; dereferenced without null checks, so it must be set for
     * any non-empty input.
     */
    private InputConnectionEx m_InputConnectionEx = null;
    private DatabaseManager m_DatabaseManager = null;
    /**
     * Length of the text this class last appended, read by COMMAND_REWORD to delete exactly that
     * text. Delete commands and init() reset it to 0, so a reword after them does not reuse an old
     * length.
     */
    private int m_nLastTextLength = 0;
    /**
     * Both flags are overwritten from the mode at the start of each non-empty process() call and
     * read by parseCommand.
     */
    private boolean m_blTextOn = true;
    private boolean m_blCommandOn = true;

    /**
     * Option holder consulted by processTH for the repetition-mark rewrite.
     */
    private AutoIntelligent m_AutoIntelligent = new AutoIntelligent();

    public class AutoIntelligent
    {
        /**
         * When true, processTH replaces a repeated Thai word with the repetition mark before
         * inserting.
         */
        boolean m_blThaiMaiyamok = true;
    }

    /**
     * Both references are kept for the object's life; the database manager is read only for
     * message-number and emotion commands.
     */
    public VoiceIntelligent(InputConnectionEx inputConnectionEx, DatabaseManager databaseManager)
    {
        m_InputConnectionEx = inputConnectionEx;
        m_DatabaseManager = databaseManager;
    }

    /**
     * Runs one command and returns the text it builds, or null for pure actions (send, reword,
     * deletes). Built text is inserted nParam times in one append, and its total length is
     * recorded for reword. For example, code COMMAND_PERIOD with nParam 3 appends "..." and sets
     * m_nLastTextLength to 3.
     */
    private String doCommand(int nCommand, int nParam)
    {
        String commandText = null;

        switch (nCommand)
        {
        case COMMAND_SEND:
            // Sends the editor's send action; nothing is inserted and m_nLastTextLength keeps its
            // value.
            m_InputConnectionEx.performEditorAction(EditorInfo.IME_ACTION_SEND);
            break;
        case COMMAND_REWORD:
            // If the last action inserted text, exactly that many characters before the cursor are
            // removed: after inserting "hello" it deletes 5 characters and clears the count so a
            // second reword falls through to the sentence branch.
            if (m_nLastTextLength > 0)
            {
                m_InputConnectionEx.deleteBefore(m_nLastTextLength);
                m_nLastTextLength = 0;
            }
            else if (!m_InputConnectionEx.deleteSentenceAtCursor())
            {
                // Fallback when neither stored length nor a sentence deletion applied; the
                // argument 3 is passed as given to the connection helper.
                m_InputConnectionEx.deleteSpaceAtCursor(3);
            }
            break;
        case COMMAND_DELETE_WORD:
            // Cleared before deleting so a following reword does not delete by the length of text
            // inserted earlier.
            m_nLastTextLength = 0;
            if (!m_InputConnectionEx.deleteWordAtCursor(3))
            {
                m_InputConnectionEx.deleteSpaceAtCursor(3);
            }
            break;
        case COMMAND_DELETE_SENTENCE:
            m_nLastTextLength = 0;
            if (!m_InputConnectionEx.deleteSentenceAtCursor())
            {
                m_InputConnectionEx.deleteSpaceAtCursor(3);
            }
            break;
        case COMMAND_DELETE_PARAGRAPH:
            m_nLastTextLength = 0;
            if (!m_InputConnectionEx.deleteParagraphAtCursor())
            {
                m_InputConnectionEx.deleteSpaceAtCursor(3);
            }
            break;
        case COMMAND_DELETE_ALL:
            m_nLastTextLength = 0;
            // Moves the cursor to the start of the field and then deletes at most 100000
            // characters after it.
            m_InputConnectionEx.setSelection(0, 0);
            m_InputConnectionEx.deleteAfter(100000);
            break;
        case COMMAND_NEW_PARAGRAPH:
            // Two newlines, so a reword right after deletes both (stored length 2).
            commandText = "\n\n";
            break;
        case COMMAND_MESSAGE_NUMBER:
            // Spoken numbers start at 1 while the stored lists are indexed from 0, so "message
            // number 3" fetches index 2.
            commandText = m_DatabaseManager.getFastMessage(nParam - 1);
            // Forces a single insertion; without it the message would be repeated as many times as
            // its number.
            nParam = 1;
            break;
        case COMMAND_EMOTION:
            commandText = m_DatabaseManager.getEmotion(nParam - 1);
            nParam = 1;
            break;
        case COMMAND_SPACE:
            commandText = " ";
            break;
        case COMMAND_ENTER:
            commandText = "\n";
            break;
        case COMMAND_PERIOD:
            commandText = ".";
            break;
        case COMMAND_COMMA:
            commandText = ",";
            break;
        case COMMAND_SEMI_COLON:
            commandText = ";";
            break;
        case COMMAND_COLON:
            commandText = ":";
            break;
        case COMMAND_AMPERSAND:
            commandText = "&";
            break;
        case COMMAND_ASTERISK:
            commandText = "*";
            break;
        case COMMAND_QUESTION_MARK:
            commandText = "?";
            break;
        case COMMAND_EXCLAMATION_MARK:
            commandText = "!";
            break;
        case COMMAND_APOSTROPHE:
            commandText = "'";
            break;
        case COMMAND_QUOTATION_MARK:
            commandText = "\"";
            break;
        case COMMAND_HYPHEN:
            commandText = "-";
            break;
        case COMMAND_UNDERSCORE:
            commandText = "_";
            break;
        case COMMAND_ELLIPSIS:
            commandText = "…";
            break;
        case COMMAND_LESS_THAN:
            commandText = "<";
            break;
        case COMMAND_LESS_THAN_OR_EQUAL:
            commandText = "≤";
            break;
        case COMMAND_GREATER_THAN:
            commandText = ">";
            break;
        case COMMAND_GREATER_THAN_OR_EQUAL:
            commandText = "≥";
            break;
        case COMMAND_EQUAL:
            commandText = "=";
            break;
        case COMMAND_PLUS:
            commandText = "+";
            break;
        case COMMAND_MINUS:
            commandText = "-";
            break;
        case COMMAND_MULTIPLICATION:
            commandText = "×";
            break;
        case COMMAND_DIVISION:
            commandText = "÷";
            break;
        }

        // Null or empty text (from actions, or from an empty stored message) inserts nothing and
        // leaves m_nLastTextLength unchanged.
        if (commandText != null && commandText.length() > 0)
        {
            String totalText = "";
            // Consumes nParam; with nParam 0 the result is an empty string, which is still
            // appended and sets the stored length to 0.
            for (; nParam > 0; nParam--)
            {
                totalText += commandText;
            }
            m_InputConnectionEx.appendText(totalText, 1);
            m_nLastTextLength = totalText.length();
        }

        // Returns the single unit of text, not the repeated string that was inserted.
        return commandText;
    }

    /**
     * Counts how many times command repeats back to back from the start of voiceText, returning 0
     * unless those repeats cover the whole text. The command must be non-empty, or the loop never
     * ends. For example "ababab" with "ab" gives 3, while "ababx" gives 0.
     */
    private int countRepeatableCommand(String voiceText, String command)
    {
        int nCount = 0;
        int nLen = command.length();
        
        while (voiceText.indexOf(command) == 0)
        {
            nCount++;
            voiceText = voiceText.substring(nLen);
        }

        // Any leftover text means this is not a pure repetition, so the count is discarded.
        if (voiceText.length() > 0) nCount = 0;

        return nCount;
    }
    
    /**
     * Tries the language's command table against the utterance and returns true when the utterance
     * must not be inserted as text, either because a command ran or because command-only mode
     * rejected it. With commands off the loop is skipped and the result is false unless text is
     * also off.
     */
    private boolean parseCommand(String voiceText, String invalidCommandMessage, MapCommand aMapCommands[], MapNumber aMapNumbers[])
    {
        boolean blParsed = false;

        if (m_blCommandOn)
        {
            int nCount = aMapCommands.length;
            // Rows are tried in table order and the loop stops at the first row that actually runs
            // a command; a parameter row whose number fails to parse does not stop the search.
            for (int i = 0; i < nCount; i++)
            {
                MapCommand command = aMapCommands[i];

                // With text input on, loose entries whose level the requested strict level reaches are skipped
                if (m_blTextOn && command.m_nStrictLevel > STRICT_LEVEL_NONE && command.m_nStrictLevel <= m_nStrictLevel)
                {
                    continue;
                }

                if (command.m_nType == COMMAND_TYPE_NUMBER_PARAM)
                {
                    // Prefix test is case-sensitive, unlike NORMAL rows; only a match at index 0
                    // counts, so the phrase in the middle of the utterance is ignored.
                    int nIndex = voiceText.indexOf(command.m_Command);
                    if (nIndex == 0)
                    {
                        int nParam = 0;
                        // The rest after the phrase is trimmed so "message number  7 " yields "7".
                        String paramText = voiceText.substring(command.m_Command.length()).trim();

                        boolean blNumberFound = false;
                        try
                        {
                            // Digits win over words; for "message number 12" the number table is
                            // never read.
                            nParam = Integer.parseInt(paramText);
                            blNumberFound = true;
                        }
                        catch (Exception e)
                        {
                            // Fallback for spoken numbers: "message number three" finds "three"
                            // with value 3. The whole remainder must equal one table word, so
                            // "three please" finds nothing.
                            int nNumberCount = aMapNumbers.length;
                            for (int j = 0; j < nNumberCount; j++)
                            {
                                MapNumber number = aMapNumbers[j];
                                if (number.m_Number.equalsIgnoreCase(paramText))
                                {
                                    nParam = number.m_nValue;
                                    blNumberFound = true;
                                    break;
                                }
                            }
                        }
                        
                        if (blNumberFound)
                        {
                            // A negative parsed number such as -2 is turned into 2 before the
                            // command runs.
                            if (nParam < 0) nParam = -nParam;
                            doCommand(command.m_nCode, nParam);
                            blParsed = true;
                            break;
                        }
                    }
                }
                else if (command.m_nType == COMMAND_TYPE_REPEATABLE)
                {
                    // A count of 0 means the utterance is not made only of this phrase, so later
                    // rows are still tried.
                    int nCount2 = countRepeatableCommand(voiceText, command.m_Command);
                    if (nCount2 > 0)
                    {
                        doCommand(command.m_nCode, nCount2);
                        blParsed = true;
                        break;
                    }
                }
                else if (command.m_Command.equalsIgnoreCase(voiceText))
                {
                    doCommand(command.m_nCode, 1);
                    blParsed = true;
                    break;
                }
            }
        }
        // In command-only mode an unmatched utterance is reported with the language's message plus
        // the heard text, and is marked as handled so the caller inserts nothing.
        if (!blParsed && !m_blTextOn)
        {
            m_InputConnectionEx.showLongToast(invalidCommandMessage + ": " + voiceText);
            blParsed = true;
        }
        
        return blParsed;
    }

    /**
     * For Latin-script languages: returns the text to insert with capitalization and a leading
     * space applied, or null when parseCommand handled the utterance. voiceText must be non-empty
     * because its first character is read.
     */
    private String processLatin(String voiceText, String invalidCommandMessage, MapCommand aMapCommands[], MapNumber aMapNumbers[])
    {
        String addingText = null;
        if (!parseCommand(voiceText, invalidCommandMessage, aMapCommands, aMapNumbers))
        {
            // Taken before capitalizing so the separator check below uses the character as spoken.
            char firstChar = voiceText.charAt(0); 
            char ch3 = m_InputConnectionEx.getLastCharExcludeEmpty(false);
            // Capitalizes when there is no previous non-empty character (result 0) or when the
            // previous one does not suppress capitals.
            if (ch3 == 0 || !Native.isNoCapsAfterChar(ch3))
            {
                voiceText = Native.ucToCapitalizeWord(voiceText);
            }

            ch3 = m_InputConnectionEx.getLastChar(false);
            // Adds one space only if the field already has a character that is not whitespace or
            // control, does not itself forbid a following space, and the new text does not start
            // with a separator.
            if (ch3 > 0 && !Native.ucIsSpaceOrControl(ch3) && !Native.isNoSpaceAfterChar(ch3) && !Native.isSeparatorChar(firstChar))
            {
                voiceText = " " + voiceText;
            }
            addingText = voiceText;
        }
        return addingText;
    }

    /**
     * English, Spanish and Polish path: inserts the prepared text and records its length for
     * reword; returns null when a command was handled.
     */
    private String processEN(String voiceText)
    {
        String addingText = processLatin(voiceText, "Invalid command", m_aMapEnCommands, m_aMapEnNumbers);
        if (addingText != null)
        {
            m_InputConnectionEx.appendText(addingText, 1);
            m_nLastTextLength = addingText.length();
        }
        return addingText;
    }

    /**
     * Same flow as processLatin without capitalization; the leading-space rule also skips text
     * that starts with a digit so numbers join the previous text.
     */
    private String processAsian(String voiceText, String invalidCommandMessage, MapCommand aMapCommands[], MapNumber aMapNumbers[])
    {
        String addingText = null;
        if (!parseCommand(voiceText, invalidCommandMessage, aMapCommands, aMapNumbers))
        {
            // Initialized true and not changed anywhere in this class, so spacing is always
            // applied here.
            if (m_blThAutoInsertSpace)
            {
                char firstChar = voiceText.charAt(0); 
                char ch2 = m_InputConnectionEx.getLastChar(false);
                if (ch2 > 0 && !Native.ucIsSpaceOrControl(ch2) && !Native.isNoSpaceAfterChar(ch2) && !Native.isSeparatorChar(firstChar) && !Native.ucIsDigit(firstChar))
                {
                    voiceText = " " + voiceText;
                }
            }
            addingText = voiceText;
        }
        return addingText;
    }

    /**
     * Thai and Chinese path: after processAsian, optionally rewrites repeated words, then inserts
     * the result and records its length for reword.
     */
    private String processTH(String voiceText)
    {
        String addingText = processAsian(voiceText, "คำสั่งไม่ถูกต้อง", m_aMapThCommands, m_aMapThNumbers);
        if (addingText != null)
        {
            if (m_AutoIntelligent.m_blThaiMaiyamok)
            {
                // Replace a repeated Thai word with the repetition mark
                int anWordBreakPos[] = Native.dbWordBreak(addingText, 0);
                // If no break positions are returned, the text is inserted unchanged.
                if (anWordBreakPos != null)
                {
                    String tempText = "";
                    int nStartPos = 0;
                    int nEndPos;
                    String lastWord = null;
                    boolean blSpace = false;

                    int nWordBreakCount = anWordBreakPos.length;
                    for (int i = 0; i < nWordBreakCount; i++)
                    {
                        // Each entry is a segment length, so segments are taken back to back
                        // starting at 0.
                        nEndPos = nStartPos + anWordBreakPos[i];
                        String word = addingText.substring(nStartPos, nEndPos);

                        // A Thai word of two or more characters that equals the previous segment,
                        // or is a proper ending of it, becomes a repetition mark. Since lastWord
                        // is then set to this word, a third copy also matches: segments A, A, A
                        // give A followed by two marks.
                        if (word.length() > 1 && (word.equals(lastWord) || (lastWord != null && lastWord.length() > word.length() && lastWord.indexOf(word) == lastWord.length() - word.length())))
                        {
                            if (Native.dbIsTHWord(word))
                            {
                                tempText += "ๆ";
                                blSpace = true;
                                lastWord = word;
                                nStartPos = nEndPos;
                                continue;
                            }
                        }

                        // A mark already present in the text is kept and handled like one just
                        // produced.
                        if (word.equals("ๆ"))
                        {
                            tempText += word;
                            blSpace = true;
                            lastWord = word;
                            nStartPos = nEndPos;
                            continue;
                        }

                        // After one or more marks, a single space is put before the next ordinary
                        // segment; segments A, A, B produce A, mark, space, B. Marks at the end
                        // get no trailing space.
                        if (blSpace)
                        {
                            blSpace = false;
                            tempText += " ";
                        }

                        tempText += word;
                        lastWord = word;
                        nStartPos = nEndPos;
                    }

                    addingText = tempText;
                }
            }
            // The stored length is that of the rewritten text, so reword removes exactly what was
            // inserted.
            m_InputConnectionEx.appendText(addingText, 1);
            m_nLastTextLength = addingText.length();
        }

        return addingText;
    }

    /**
     * Japanese path: inserts the text prepared by processAsian with no word rewriting and records
     * its length for reword.
     */
    private String processJA(String voiceText)
    {
        String addingText = processAsian(voiceText, "コマンド不正確", m_aMapJaCommands, m_aMapJaNumbers);
        if (addingText != null)
        {
            m_InputConnectionEx.appendText(addingText, 1);
            m_nLastTextLength = addingText.length();
        }
        return addingText;
    }

    /**
     * Copied from each process() call and read by parseCommand to decide which tagged rows to
     * skip.
     */
    private int m_nStrictLevel = STRICT_LEVEL_NONE;
    private boolean m_blThAutoInsertSpace = true;

    /**
     * Forgets the last inserted length so the first reword after this call deletes a sentence
     * instead of earlier text.
     */
    public void init()
    {
        m_nLastTextLength = 0;
    }

    /**
     * Returns the text actually inserted, null when the utterance was handled as a command or
     * rejected in command-only mode, or the input itself when it is null or empty.
     */
    public String process(String voiceText, int nLang, int nMode, int nStrictLevel)
    {
        // Null or empty input returns immediately, without touching the mode flags or the strict
        // level.
        if (voiceText != null && voiceText.length() > 0)
        {
            // MODE_VOICE_TEXT disables command matching; MODE_VOICE_COMMAND disables plain
            // insertion; anything else enables both.
            if (nMode == MODE_VOICE_TEXT)
            {
                m_blTextOn = true;
                m_blCommandOn = false;
            }
            else if (nMode == MODE_VOICE_COMMAND)
            {
                m_blTextOn = false;
                m_blCommandOn = true;
            }
            else
            {
                m_blTextOn = true;
                m_blCommandOn = true;
            }

            m_nStrictLevel = nStrictLevel;

            if (voiceText.length() > 0)
            {
                // LANG_EN, LANG_ES and LANG_PL use the English tables and rules, LANG_TH and LANG_ZH
                // the Thai ones, and LANG_JA the Japanese ones. Any other value inserts nothing and
                // returns the input unchanged.
                switch (nLang)
                {
                case TSwipe.LANG_EN:
                    voiceText = processEN(voiceText);
                    break;
                case TSwipe.LANG_TH:
                    voiceText = processTH(voiceText);
                    break;
                case TSwipe.LANG_JA:
                    voiceText = processJA(voiceText);
                    break;
                case TSwipe.LANG_ES:
                    voiceText = processEN(voiceText);
                    break;
                case TSwipe.LANG_PL:
                    voiceText = processEN(voiceText);
                    break;
                case TSwipe.LANG_ZH:
                    voiceText = processTH(voiceText);
                    break;
                }
            }
        }
        return voiceText;
    }
}
