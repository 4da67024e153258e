/*
 * Wraps the service's current InputConnection for the keyboard, and every editor call first
 * fetches the connection again, doing nothing when none is available. It keeps its own copy of the
 * composing text and pushes it to the editor after passing it through Native.ucCompositeWord. It
 * tells an InputConnectionListener when that copy is emptied, and it lets the listener rewrite
 * text through onProofText before the text is committed or finished. Selection bounds reported
 * through updateSelection are cached, and hasCursor and the text readers rely on them. The
 * cursor-relative edits for word, space, sentence and paragraph read the text around the cursor
 * into a TextAtCursor, narrow it with Native word-break and script checks, and then delete or
 * replace that span inside a batch edit.
 */
package com.lantarix.android.tswipepro;

import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;

class InputConnectionEx
{
	private static final String TAG = "TSwipe.InputConnectionEx";

	/**
	 * Callback for the owner of this wrapper; it can rewrite outgoing text and learn when the
	 * local composing buffer is cleared.
	 */
	public interface InputConnectionListener
	{
		/**
		 * Receives the reusable m_ProofText buffer to edit in place; returning true makes the
		 * caller use the edited contents. blnFinished is false when called from commitText and
		 * true when called from finishComposingText.
		 */
		public boolean onProofText(StringBuilder text, boolean blnFinished);
		/**
		 * Called by both deleteComposingText overloads, including partial deletes, by commitText
		 * and finishComposingText when they drop composing text, and by set/append only when the
		 * resulting buffer is empty.
		 */
		public void onComposingTextDeleted();
	};

	/**
	 * Span of editor text around the cursor: m_nPosition is the cursor index inside m_Text,
	 * m_nOffset is the index of the character just before the cursor (clamped to 0), and
	 * m_nBeforeLength/m_nAfterLength are the counts passed to deleteSurroundingText.
	 */
	private class TextAtCursor {
		String m_Text;
		int m_nPosition;
		int m_nOffset;
		int m_nBeforeLength;
		int m_nAfterLength;
	}

	/**
	 * One piece of a sentence: inclusive start and end indices into TextAtCursor.m_Text, plus the
	 * trimmed text of that range.
	 */
	private class WordOffset {
		String m_Word;
		int m_nStartOffset;
		int m_nEndOffset;
	}

	/**
	 * Bit flags tested with &, so TEXT_DIRECTION_BOTH (1|2) enables both the left and the right
	 * scan.
	 */
	public final static int TEXT_DIRECTION_LEFT		= 1;
	public final static int TEXT_DIRECTION_RIGHT	= 2;
	public final static int TEXT_DIRECTION_BOTH		= 3;

	private InputMethodService m_InputMethodService = null;
	private EditorInfoEx m_EditorInfoEx				= null;
	private InputConnection m_InputConnection		= null;
	/**
	 * Local mirror of the composing text; every change to it is followed by
	 * setCompositeComposingText so the editor stays in step.
	 */
	private	StringBuilder m_ComposingText			= new StringBuilder();
	/**
	 * Reused buffer handed to onProofText so the listener can modify the text without a new object
	 * per call.
	 */
	private	StringBuilder m_ProofText				= new StringBuilder();
	private InputConnectionListener	m_InputConnectionListener = null;
	/**
	 * Last selection reported by updateSelection; -1 means no update has arrived since
	 * construction or init, and hasCursor then reports false.
	 */
	private int m_nLastSelStart	= -1;
	private int m_nLastSelEnd	= -1;
	/**
	 * Pending cursor position applied on the next updateSelection; a negative value means none is
	 * pending.
	 */
	private int m_nInitSelOffset = -1;

	public InputConnectionEx( InputMethodService inputMethodService, EditorInfoEx editorInfoEx, InputConnectionListener inputConnectionListener )
	{
		m_InputMethodService			= inputMethodService;
		m_EditorInfoEx					= editorInfoEx;
		m_InputConnectionListener		= inputConnectionListener;
	}

	/**
	 * Called at the start of nearly every operation because the service's connection can change
	 * between calls; the stored field is only used after this returns true.
	 */
	public boolean updateInputConnection()
	{
		m_InputConnection = m_InputMethodService.getCurrentInputConnection();

		return m_InputConnection != null;
	}

	/**
	 * Resets the cached selection and the pending offset, so hasCursor returns false until the
	 * next updateSelection.
	 */
	public void init()
	{
		m_nLastSelStart		= -1;
		m_nLastSelEnd		= -1;
		m_nInitSelOffset	= -1;
	}

	public void showShortToast( String strText )
	{
		((TSwipe)m_InputMethodService).showShortToast( strText );
	}

	public void showLongToast( String strText )
	{
		((TSwipe)m_InputMethodService).showLongToast( strText );
	}

	/**
	 * Sends a synthetic press and release of one key code, both stamped with time 0 and
	 * FLAG_SOFT_KEYBOARD, down first so the editor sees a complete keystroke.
	 */
	public void keyDownUp( int nKeyCode )
	{
		if( updateInputConnection() == true )
		{
			long eventTime = 0;
			KeyEvent keyDown = new KeyEvent( eventTime, eventTime, KeyEvent.ACTION_DOWN, nKeyCode, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD );
			KeyEvent keyUp = new KeyEvent( eventTime, eventTime, KeyEvent.ACTION_UP, nKeyCode, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD );

			m_InputConnection.sendKeyEvent( keyDown );
			m_InputConnection.sendKeyEvent( keyUp );
		}
	}

	/**
	 * Caches the new selection first. If an initial offset is pending, it moves the cursor there
	 * once and clears it to -1, so later updates do not move the cursor again.
	 */
	public void updateSelection( int newSelStart, int newSelEnd )
	{
		m_nLastSelStart = newSelStart;
		m_nLastSelEnd	= newSelEnd;

		if( m_nInitSelOffset >= 0 )
		{
			if( updateInputConnection() == true )
			{
				m_InputConnection.setSelection( m_nInitSelOffset, m_nInitSelOffset );

				m_nInitSelOffset = -1;
			}
		}
	}

	/**
	 * Sends the composed form of the buffer as the composing region, with the cursor after it (1).
	 * An empty buffer instead sends "" with 0 to clear the region.
	 */
	private void setCompositeComposingText()
	{
		if( updateInputConnection() == true )
		{
			if( m_ComposingText.length() > 0 )
			{
				String strText = Native.ucCompositeWord( m_ComposingText.toString() );

				m_InputConnection.setComposingText( strText, 1 );
			}
			else
			{
				m_InputConnection.setComposingText( "", 0 );
			}
		}
	}

	public boolean performContextMenuAction( int id )
	{
		boolean resultToReturn = false;

		if( updateInputConnection() == true )
		{
			resultToReturn = m_InputConnection.performContextMenuAction( id );
		}

		return resultToReturn;
	}

	/**
	 * Uses the action configured in EditorInfoEx, for example when Enter should trigger the
	 * field's own action.
	 */
	public boolean performEditorAction()
	{
		return performEditorAction( m_EditorInfoEx.getAction() );
	}

	public boolean performEditorAction(int editorAction)
	{
		boolean resultToReturn = false;

		if( updateInputConnection() == true )
		{
			resultToReturn = m_InputConnection.performEditorAction( editorAction );
		}

		return resultToReturn;
	}

	public void beginBatchEdit()
	{
		if( updateInputConnection() == true )
		{
			m_InputConnection.beginBatchEdit();
		}
	}

	public void endBatchEdit()
	{
		if( updateInputConnection() == true )
		{
			m_InputConnection.endBatchEdit();
		}
	}

	public void setSelection( int start, int end )
	{
		if( updateInputConnection() == true )
		{
			m_InputConnection.setSelection( start, end );
		}
	}

	public void deleteBefore( int length )
	{
		if( updateInputConnection() == true )
		{
			m_InputConnection.deleteSurroundingText( length, 0 );
		}
	}

	public void deleteAfter( int length )
	{
		if( updateInputConnection() == true )
		{
			m_InputConnection.deleteSurroundingText( 0, length );
		}
	}

	public void deleteSurrounding( int beforeLength, int afterLength )
	{
		if( updateInputConnection() == true )
		{
			m_InputConnection.deleteSurroundingText( beforeLength, afterLength );
		}
	}

	/**
	 * Compares only the local buffer; the editor is not queried.
	 */
	public boolean equalComposingText( String text )
	{
		String strText = m_ComposingText.toString();

		return strText.equals( text );
	}

	public boolean equalsIgnoreCaseComposingText( String text )
	{
		String strText = m_ComposingText.toString();

		return strText.equalsIgnoreCase( text );
	}

	/**
	 * The locale argument is not used; the conversion uses the default String.toUpperCase.
	 */
	public void toUpperCase( String locale )
	{
		String strText = m_ComposingText.toString();

		m_ComposingText.setLength( 0 );
		m_ComposingText.append( strText.toUpperCase() );

		setCompositeComposingText();
	}

	public void toLowerCase( String locale )
	{
		String strText = m_ComposingText.toString();

		m_ComposingText.setLength( 0 );
		m_ComposingText.append( strText.toLowerCase() );

		setCompositeComposingText();
	}

	/**
	 * Replaces the whole buffer. Passing "" clears the editor's composing region and fires
	 * onComposingTextDeleted.
	 */
	public void setComposingText( String text )
	{
		m_ComposingText.setLength( 0 );
		m_ComposingText.append( text );

		setCompositeComposingText();

		if( m_InputConnectionListener != null )
		{
			if( hasComposingText() == false )
			{
				m_InputConnectionListener.onComposingTextDeleted();
			}
		}
	}

	/**
	 * Appending never shortens the buffer, so the deletion callback here fires only if the buffer
	 * is still empty afterwards.
	 */
	public void appendComposingText( char text )
	{
		m_ComposingText.append( text );

		setCompositeComposingText();

		if( m_InputConnectionListener != null )
		{
			if( hasComposingText() == false )
			{
				m_InputConnectionListener.onComposingTextDeleted();
			}
		}
	}

	public void appendComposingText( String text )
	{
		m_ComposingText.append( text );

		setCompositeComposingText();

		if( m_InputConnectionListener != null )
		{
			if( hasComposingText() == false )
			{
				m_InputConnectionListener.onComposingTextDeleted();
			}
		}
	}

	public void deleteComposingText()
	{
		m_ComposingText.setLength( 0 );
		setCompositeComposingText();

		if( m_InputConnectionListener != null )
		{
			m_InputConnectionListener.onComposingTextDeleted();
		}
	}

	/**
	 * Removes characters from the end. For example, "hello" with 2 gives "hel", and any length of
	 * 5 or more empties it. A length of 0 or less changes nothing and fires no callback.
	 */
	public void deleteComposingText( int length )
	{
		if( length > 0 )
		{
			int nLength = m_ComposingText.length();

			if( length < nLength )
				m_ComposingText.setLength( nLength - length );
			else
				m_ComposingText.setLength( 0 );

			setCompositeComposingText();

			if( m_InputConnectionListener != null )
			{
				m_InputConnectionListener.onComposingTextDeleted();
			}
		}
	}

	/**
	 * Proofing is skipped for empty text. When onProofText returns true, the edited buffer
	 * replaces the text to commit.
	 */
	public void commitText( String text, int newCursorPosition )
	{
		if( updateInputConnection() == true )
		{
			if( m_InputConnectionListener != null && text.length() > 0 )
			{
				m_ProofText.setLength( 0 );
				m_ProofText.append( text );

				if( m_InputConnectionListener.onProofText( m_ProofText, false ) == true )
				{
					text = m_ProofText.toString();
				}
			}

			// Only the local buffer is cleared here; the editor's own commitText replaces its
			// composing region with the committed text.
			if( hasComposingText() == true )
			{
				m_ComposingText.setLength( 0 );

				if( m_InputConnectionListener != null )
				{
					m_InputConnectionListener.onComposingTextDeleted();
				}
			}

			m_InputConnection.commitText( text, newCursorPosition );
		}
	}

	/**
	 * Finishing and committing inside one batch edit lets the editor apply both changes as a
	 * single update.
	 */
	public void appendText( String text, int newCursorPosition )
	{
		if( updateInputConnection() == true )
		{
			beginBatchEdit();
			finishComposingText();
			commitText( text, newCursorPosition );
			endBatchEdit();
		}
	}

	/**
	 * When the listener accepts a proofed version, setComposingText first pushes it to the editor,
	 * so the region frozen by finishComposingText holds the proofed text.
	 */
	public void finishComposingText()
	{
		if( updateInputConnection() == true )
		{
			if( m_InputConnectionListener != null && hasComposingText() == true )
			{
				m_ProofText.setLength( 0 );
				m_ProofText.append( m_ComposingText.toString() );

				if( m_InputConnectionListener.onProofText( m_ProofText, true ) == true )
				{
					setComposingText( m_ProofText.toString() );
				}
			}

			if( hasComposingText() == true )
			{
				m_ComposingText.setLength( 0 );

				if( m_InputConnectionListener != null )
				{
					m_InputConnectionListener.onComposingTextDeleted();
				}
			}

			m_InputConnection.finishComposingText();
		}
	}

	/**
	 * Counts the run of listed combining marks at the end of textBefore, stopping at the first
	 * other character. For example, a base letter followed by two listed marks gives 2, and an
	 * empty string gives 0.
	 */
	public int countThaiSaraLeft( String textBefore )
	{
		int nLeftSaraCount = 0;

		if( textBefore.length() > 0 )
		{
			for( int leftPos = textBefore.length() - 1; leftPos >= 0; leftPos-- )
			{
				char leftChar = textBefore.charAt( leftPos );

				if( leftChar == (char)(0x0E31) ||						// 0E31 THAI CHARACTER MAI HAN-AKAT, ั
					(leftChar >= (char)(0x0E34) && leftChar <= (char)(0x0E3A)) ||	// 0E34..0E3A ; THAI CHARACTER SARA I..THAI CHARACTER PHINTHU
					(leftChar >= (char)(0x0E47) && leftChar <= (char)(0x0E4E)) )	// 0E47..0E4E ; THAI CHARACTER MAITAIKHU..THAI CHARACTER YAMAKKAN
					nLeftSaraCount++;
				else
					break;
			}
		}

		return nLeftSaraCount;
	}

	/**
	 * Mirror of countThaiSaraLeft that scans textAfter from its start.
	 */
	public int countThaiSaraRight( String textAfter )
	{
		int nRightSaraCount	= 0;

		if( textAfter.length() > 0 )
		{
			for( int rightPos = 0; rightPos < textAfter.length(); rightPos++ )
			{
				char rightChar = textAfter.charAt( rightPos );

				if( rightChar == (char)(0x0E31) ||						// 0E31 THAI CHARACTER MAI HAN-AKAT, ั
					(rightChar >= (char)(0x0E34) && rightChar <= (char)(0x0E3A)) ||	// 0E34..0E3A ; THAI CHARACTER SARA I..THAI CHARACTER PHINTHU
					(rightChar >= (char)(0x0E47) && rightChar <= (char)(0x0E4E)) )	// 0E47..0E4E ; THAI CHARACTER MAITAIKHU..THAI CHARACTER YAMAKKAN
					nRightSaraCount++;
				else
					break;
			}
		}

		return nRightSaraCount;
	}

	/**
	 * Looks at no more than the 10 characters requested before the cursor, plus any selected text
	 * that getTextBeforeCursor appends.
	 */
	public int countThaiSaraLeft()
	{
		String textBefore = getTextBeforeCursor( 10 );

		return countThaiSaraLeft( textBefore );
	}

	public int countThaiSaraRight()
	{
		String textAfter = getTextAfterCursor( 10 );

		return countThaiSaraRight( textAfter );
	}

	/**
	 * Returns "" instead of null on older API levels, when isNullClass reports true, without a
	 * connection, or when the editor has no selection text.
	 */
	public String getSelectedText()
	{
		String resultToReturn = "";

		// inputConnection.getSelectedText() need an API level 9
		if( Build.VERSION.SDK_INT >= 9 )
		{
			if( m_EditorInfoEx.isNullClass() == false )
			{
				if( updateInputConnection() == true )
				{
					CharSequence text = m_InputConnection.getSelectedText( 0 );

					if( text != null )
					{
						resultToReturn = text.toString();
					}
				}
			}
		}

		return resultToReturn;
	}

	/**
	 * Requests one character plus the composing length and takes index 0, which is the character
	 * just before the composing text. For example, with composing "ab" and "xab" before the cursor
	 * it returns 'x'. It returns 0 if fewer characters come back.
	 */
	public char getLastChar( boolean isExcludeCompositeText )
	{
		char chResult = 0;

		if( updateInputConnection() == true )
		{
			if( m_EditorInfoEx.isNullClass() == false )
			{
				int nLen = 1;

				if( isExcludeCompositeText == true )
					nLen += m_ComposingText.length();

				CharSequence text = m_InputConnection.getTextBeforeCursor( nLen, 0 );

				if( text != null && text.length() >= nLen )
				{
					chResult = text.charAt( 0 );
				}
			}
		}

		return chResult;
	}

	/**
	 * Skips the composing text at the end of the read, then walks left to the first character that
	 * ucIsSpaceOrControl rejects. For example, with "word  " and no composing text it returns 'd'.
	 * It returns 0 if only spaces or controls are found within 1024 characters.
	 */
	public char getLastCharExcludeEmpty( boolean isExcludeCompositeText )
	{
		char chResult = 0;

		if( updateInputConnection() == true )
		{
			if( m_EditorInfoEx.isNullClass() == false )
			{
				int nLen = 1024;
				int position = 0;

				if( isExcludeCompositeText == true )
				{
					nLen += m_ComposingText.length();
					position += m_ComposingText.length();
				}

				CharSequence text = m_InputConnection.getTextBeforeCursor( nLen, 0 );

				if( text != null )
				{
					// Starting at length - position - 1 drops the trailing composing characters;
					// if the read is shorter than the composing text, the loop does not run.
					for( int i = text.length() - position - 1; i >= 0; i-- )
					{
						char ch = text.charAt( i );

						if( Native.ucIsSpaceOrControl( ch ) == false )
						{
							chResult = ch;
							break;
						}
					}
				}
			}
		}

		return chResult;
	}

	/**
	 * Never returns null; without a connection, or when isNullClass reports true, the result is
	 * "".
	 */
	public String getTextBeforeCursor( int n )
	{
		String resultToReturn = "";

		if( updateInputConnection() == true )
		{
			if( m_EditorInfoEx.isNullClass() == false )
			{
				CharSequence text = m_InputConnection.getTextBeforeCursor( n, 0 );

				if( text != null )
				{
					resultToReturn = text.toString();
				}

				// getTextBeforeCursor() also return the selected word
				if( m_nLastSelEnd > m_nLastSelStart )
				{
					String strText = getSelectedText();
					resultToReturn = resultToReturn + strText;
				}
			}
		}

		return resultToReturn;
	}

	public String getTextAfterCursor( int n )
	{
		String resultToReturn = "";

		if( updateInputConnection() == true )
		{
			if( m_EditorInfoEx.isNullClass() == false )
			{
				CharSequence text = m_InputConnection.getTextAfterCursor( n, 0 );

				if( text != null )
				{
					resultToReturn = text.toString();
				}

				// getTextAfterCursor() also return the selected word
				if( m_nLastSelEnd < m_nLastSelStart )
				{
					String strText = getSelectedText();
					resultToReturn = strText + resultToReturn;
				}
			}
		}

		return resultToReturn;
	}

	// get word beside cursor until meet space
	// position is relative of text position at cursor
	// offset is index of character at cursor
	private TextAtCursor getTextAtCursor( int textDirection, boolean skipAlphabet, boolean skipDigit )
	{
		// Reads up to 1024 characters on each side. The left scan stops at the first character
		// that is not skipped, and the right scan does the same. With skipAlphabet, "foo bar|baz
		// qux" gives m_Text "barbaz", before 3, after 3, position 3 and offset 2, provided
		// ucIsAlphabet accepts those letters.
		TextAtCursor textAtCursor = null;

		// Returns null when text is selected or no selection has been reported, so callers act
		// only on a collapsed cursor.
		if( updateInputConnection() == true && hasCursor() == true )
		{
			textAtCursor = new TextAtCursor();
			textAtCursor.m_Text = "";

			// Commits pending composing text first, so the text read and later deleted is the
			// editor's real content.
			finishComposingText();

			if( (textDirection & TEXT_DIRECTION_LEFT) != 0 )
			{
				String strText	= getTextBeforeCursor( 1024 );
				int textLen		= strText.length();
				int i			= textLen - 1;

				for(; i >= 0; i-- )
				{
					char ch = strText.charAt( i );

					if( (skipAlphabet == false || Native.ucIsAlphabet( ch ) == false) &&
						(skipDigit == false || Native.ucIsDigit( ch ) == false) )
					{
						textAtCursor.m_Text	= strText.substring( i + 1 );
						textAtCursor.m_nBeforeLength = textLen - (i + 1);
						break;
					}
				}

				// The loop ran out without a stop character, so the whole read text belongs to the
				// span.
				if( i < 0 )
				{
					textAtCursor.m_Text	= strText;
					textAtCursor.m_nBeforeLength = textLen;
				}
			}
			else
			{
				textAtCursor.m_nBeforeLength = 0;
			}

			// The left part alone is in m_Text at this point, so its length is the cursor index;
			// the right part is appended after this.
			textAtCursor.m_nPosition = textAtCursor.m_Text.length();
			textAtCursor.m_nOffset = textAtCursor.m_nPosition;

			if( textAtCursor.m_nOffset > 0 )
				textAtCursor.m_nOffset--;

			if( (textDirection & TEXT_DIRECTION_RIGHT) != 0 )
			{
				String strText	= getTextAfterCursor( 1024 );
				int textLen		= strText.length();
				int i			= 0;

				for(; i < textLen; i++ )
				{
					char ch = strText.charAt( i );

					if( (skipAlphabet == false || Native.ucIsAlphabet( ch ) == false) &&
						(skipDigit == false || Native.ucIsDigit( ch ) == false) )
					{
						textAtCursor.m_Text	+= strText.substring( 0, i );
						textAtCursor.m_nAfterLength	= i;
						break;
					}
				}

				if( i >= textLen )
				{
					textAtCursor.m_Text	+= strText;
					textAtCursor.m_nAfterLength	= textLen;
				}
			}
			else
			{
				textAtCursor.m_nAfterLength	= 0;
			}
		}

		return textAtCursor;
	}

	// get space beside cursor until meet character
	// position is relative of text position at cursor
	// offset is index of character at cursor
	private TextAtCursor getSpaceAtCursor( int textDirection )
	{
		// Same two-sided scan as getTextAtCursor, but the span is the run of characters that
		// ucIsSpaceOrControl accepts. For example, "a  |  b" gives before 2 and after 2.
		TextAtCursor textAtCursor = null;

		if( updateInputConnection() == true && hasCursor() == true )
		{
			textAtCursor = new TextAtCursor();
			textAtCursor.m_Text = "";

			finishComposingText();

			if( (textDirection & TEXT_DIRECTION_LEFT) != 0 )
			{
				String strText	= getTextBeforeCursor( 1024 );
				int textLen		= strText.length();
				int i			= textLen - 1;

				for(; i >= 0; i-- )
				{
					char ch = strText.charAt( i );

					if( Native.ucIsSpaceOrControl( ch ) == false )
					{
						textAtCursor.m_Text	= strText.substring( i + 1 );
						textAtCursor.m_nBeforeLength = textLen - (i+1);
						break;
					}
				}

				if( i < 0 )
				{
					textAtCursor.m_Text	= strText;
					textAtCursor.m_nBeforeLength = textLen;
				}
			}
			else
			{
				textAtCursor.m_nBeforeLength = 0;
			}

			textAtCursor.m_nPosition = textAtCursor.m_Text.length();
			textAtCursor.m_nOffset = textAtCursor.m_nPosition;

			if( textAtCursor.m_nOffset > 0 )
				textAtCursor.m_nOffset--;

			if( (textDirection & TEXT_DIRECTION_RIGHT) != 0 )
			{
				String strText	= getTextAfterCursor( 1024 );
				int textLen		= strText.length();
				int i			= 0;

				for(; i < textLen; i++ )
				{
					char ch = strText.charAt( i );

					if( Native.ucIsSpaceOrControl( ch ) == false )
					{
						textAtCursor.m_Text	+= strText.substring( 0, i );
						textAtCursor.m_nAfterLength	= i;
						break;
					}
				}

				if( i >= textLen )
				{
					textAtCursor.m_Text	+= strText;
					textAtCursor.m_nAfterLength	= textLen;
				}
			}
			else
			{
				textAtCursor.m_nAfterLength	= 0;
			}
		}

		return textAtCursor;
	}

	// narrow the text at cursor to the word group around the offset
	private void analyzeSentence( TextAtCursor textAtCursor )
	{
		ArrayList<Integer> wordBreakList = new ArrayList<Integer>();
		ArrayList<WordOffset> sentenceRanges = new ArrayList<WordOffset>();
		char prevChar = 0;
		int len = textAtCursor.m_Text.length();
		boolean quoteStarted = false;

		for( int i = 0; i < len; i++ )
		{
			char ch = textAtCursor.m_Text.charAt( i );

			if( ch == 0x22 )		// "
			{
				if( quoteStarted == true )
				{
					quoteStarted = false;
				}
				else
				{
					wordBreakList.add( i );

					quoteStarted = true;
				}
			}
			else
			{
				if( quoteStarted == false )
				{
					// prevChar is 0 only for the first character, so index 0 always starts the
					// first piece.
					if( prevChar == 0 ||
						((prevChar == 0x22) || (Native.ucIsSpaceOrControl( prevChar ) == false)) && (Native.ucIsSpaceOrControl( ch ) == true) )
					{
						// start new word
						wordBreakList.add( i );
					}
				}
			}

			prevChar = ch;
		}

		// Closes the last piece at the final character. With empty text this makes the list a
		// single -1, no pieces are built, and textAtCursor is left unchanged.
		wordBreakList.add( len - 1 );

		WordOffset sentence;
		int startOffset;
		int endOffset;
		boolean hasLatin = false;
		int originSentenceOffset = -1;
		int numOfBreaks = wordBreakList.size();

		for( int i = 1; i < numOfBreaks; i++ )
		{
			startOffset = wordBreakList.get( i - 1 ).intValue();
			endOffset = wordBreakList.get( i ).intValue();
			sentence = new WordOffset();
			sentence.m_nStartOffset = startOffset;
			sentence.m_nEndOffset = endOffset;
			sentence.m_Word = textAtCursor.m_Text.substring( startOffset, endOffset + 1 ).trim();

			// Finds the piece containing m_nOffset. Only that piece's Latin check decides whether
			// neighbouring pieces are merged.
			if( textAtCursor.m_nOffset >= startOffset && textAtCursor.m_nOffset <= endOffset )
			{
				originSentenceOffset = sentenceRanges.size();

				if( Native.dbIsLatinWord( sentence.m_Word ) == true )
				{
					hasLatin = true;
				}
			}

			sentenceRanges.add( sentence );
		}

		if( originSentenceOffset >= 0 && originSentenceOffset < sentenceRanges.size() )
		{
			// For a Latin piece, the range grows left and right over neighbours until
			// dbIsAsianWord accepts one. A non-Latin piece keeps only itself.
			if( hasLatin == true )
			{
				int leftSentenceOffset = originSentenceOffset;
				int rightSentenceOffset = originSentenceOffset;
				int numOfSentence = sentenceRanges.size();
				int i;

				for( i = originSentenceOffset - 1; i >= 0; i-- )
				{
					WordOffset range = sentenceRanges.get( i );

					if( Native.dbIsAsianWord( range.m_Word ) == true )
						break;

					leftSentenceOffset = i;
				}

				for( i = originSentenceOffset + 1; i < numOfSentence; i++ )
				{
					WordOffset range = sentenceRanges.get( i );

					if( Native.dbIsAsianWord( range.m_Word ) == true )
						break;

					rightSentenceOffset = i;
				}

				WordOffset retSentence = sentenceRanges.get( leftSentenceOffset );
				startOffset = retSentence.m_nStartOffset;

				retSentence = sentenceRanges.get( rightSentenceOffset );
				endOffset = retSentence.m_nEndOffset;
			}
			else
			{
				sentence = sentenceRanges.get( originSentenceOffset );

				startOffset = sentence.m_nStartOffset;
				endOffset = sentence.m_nEndOffset;
			}

			// Lengths are recomputed against the old cursor index. For example, with "hi there"
			// and the cursor at 8, the chosen piece is [2,7], giving m_Text " there", before 6 and
			// after 0.
			textAtCursor.m_Text = textAtCursor.m_Text.substring( startOffset, endOffset + 1 );

			if( startOffset < textAtCursor.m_nPosition )
				textAtCursor.m_nBeforeLength = textAtCursor.m_nPosition - startOffset;
			else
				textAtCursor.m_nBeforeLength = 0;

			if( endOffset >= textAtCursor.m_nPosition )
				textAtCursor.m_nAfterLength = endOffset - textAtCursor.m_nPosition + 1;
			else
				textAtCursor.m_nAfterLength = 0;

			textAtCursor.m_nPosition = textAtCursor.m_nBeforeLength;
			textAtCursor.m_nOffset = textAtCursor.m_nBeforeLength;

			if( textAtCursor.m_nOffset > 0 )
				textAtCursor.m_nOffset--;
		}
	}

	// get a sentence at cursor
	// position is relative of sentence position at cursor
	// offset is index of character at cursor
	private TextAtCursor getSentenceAtCursor()
	{
		TextAtCursor textAtCursor = null;

		if( updateInputConnection() == true && hasCursor() == true )
		{
			textAtCursor = new TextAtCursor();

			finishComposingText();

			String strText			= getTextBeforeCursor( 5000 );
			int nCursorPos			= strText.length();
			strText					+= getTextAfterCursor( 5000 );
			int i					= nCursorPos - 1;

			// search start of sentence
			for(; i >= 0; i-- )
			{
				char ch = strText.charAt( i );

				if( ch == '\n' )
				{
					// Moves the start just past the newline, so the newline itself is not part of
					// the sentence.
					i++;
					break;
				}
			}

			// search end of sentence
			int textLen				= strText.length();
			boolean quoteStarted	= false;

			// No newline was found before the cursor, so the sentence starts at the beginning of
			// the read text.
			if( i < 0 )
				i = 0;

			int nStartOfSentence = i;

			for(; i < textLen; i++ )
			{
				char ch = strText.charAt( i );

				// ignore content in quote
				if( ch == 0x22 )		// "
				{
					if( quoteStarted == true )
					{
						quoteStarted = false;
						continue;
					}
					else
					{
						quoteStarted = true;
						continue;
					}
				}
				else if( quoteStarted == true )
				{
					continue;
				}

				if( ch == '.' || ch == '?' || ch == '!' || ch == '\n' )
				{
					int nEndOfSentence = i;

					// skip subsequent repeats of the same sentence break
					i++;

					for(; i < textLen; i++ )
					{
						if( strText.charAt( i ) != ch )
						{
							break;
						}

						nEndOfSentence = i;
					}

					i = nEndOfSentence;

					// Accepts the sentence only if it is longer than one character and spans the
					// cursor. nCursorPos - 1 allows a sentence that ends right at the cursor.
					if( nStartOfSentence < nEndOfSentence &&
						nStartOfSentence <= nCursorPos &&
						nEndOfSentence >= nCursorPos - 1 )
					{
						textAtCursor.m_Text	= strText.substring( nStartOfSentence, nEndOfSentence + 1 );

						if( nStartOfSentence < nCursorPos )
							textAtCursor.m_nBeforeLength = nCursorPos - nStartOfSentence;
						else
							textAtCursor.m_nBeforeLength = 0;

						if( nEndOfSentence >= nCursorPos )
							textAtCursor.m_nAfterLength = nEndOfSentence - nCursorPos + 1;
						else
							textAtCursor.m_nAfterLength = 0;

						textAtCursor.m_nPosition = textAtCursor.m_nBeforeLength;
						textAtCursor.m_nOffset = textAtCursor.m_nBeforeLength;

						if( textAtCursor.m_nOffset > 0 )
							textAtCursor.m_nOffset--;

						analyzeSentence( textAtCursor );

						return textAtCursor;
					}

					// The next candidate starts after the terminator run. Once that start passes
					// the cursor no later sentence can contain it, so the search stops.
					nStartOfSentence = nEndOfSentence + 1;

					if( nStartOfSentence > nCursorPos )
						break;
				}
			}

			// no end-of-sentence found around the cursor, use last part
			int nEndOfSentence = textLen - 1;

			if( nStartOfSentence < nEndOfSentence &&
				nStartOfSentence <= nCursorPos &&
				nEndOfSentence >= nCursorPos - 1 )
			{
				textAtCursor.m_Text	= strText.substring( nStartOfSentence, nEndOfSentence + 1 );

				if( nStartOfSentence < nCursorPos )
					textAtCursor.m_nBeforeLength = nCursorPos - nStartOfSentence;
				else
					textAtCursor.m_nBeforeLength = 0;

				if( nEndOfSentence >= nCursorPos )
					textAtCursor.m_nAfterLength = nEndOfSentence - nCursorPos + 1;
				else
					textAtCursor.m_nAfterLength = 0;

				textAtCursor.m_nPosition = textAtCursor.m_nBeforeLength;
				textAtCursor.m_nOffset = textAtCursor.m_nBeforeLength;

				if( textAtCursor.m_nOffset > 0 )
					textAtCursor.m_nOffset--;

				analyzeSentence( textAtCursor );
			}
			else
			{
				textAtCursor = null;
			}
		}

		return textAtCursor;
	}

	// get a paragraph at cursor
	// position is relative of paragraph position at cursor
	// offset is index of character at cursor
	private TextAtCursor getParagraphAtCursor()
	{
		TextAtCursor textAtCursor = null;

		if( updateInputConnection() == true && hasCursor() == true )
		{
			textAtCursor = new TextAtCursor();

			finishComposingText();

			String strText	= getTextBeforeCursor( 1024 );
			int textLen		= strText.length();
			int i			= textLen - 1;

			for(; i >= 0; i-- )
			{
				char ch = strText.charAt( i );

				if( ch == '\n' )
				{
					textAtCursor.m_Text	= strText.substring( i + 1 );
					textAtCursor.m_nBeforeLength = textLen - (i+1);
					break;
				}
			}

			if( i < 0 )
			{
				textAtCursor.m_Text	= strText;
				textAtCursor.m_nBeforeLength = textLen;
			}

			textAtCursor.m_nPosition = textAtCursor.m_Text.length();
			textAtCursor.m_nOffset = textAtCursor.m_nPosition;

			if( textAtCursor.m_nOffset > 0 )
				textAtCursor.m_nOffset--;

			strText	= getTextAfterCursor( 1024 );
			textLen	= strText.length();

			for( i = 0; i < textLen; i++ )
			{
				char ch = strText.charAt( i );

				if( ch == '\n' )
				{
					textAtCursor.m_Text	+= strText.substring( 0, i );
					textAtCursor.m_nAfterLength	= i;
					break;
				}
			}

			if( i >= textLen )
			{
				textAtCursor.m_Text	+= strText;
				textAtCursor.m_nAfterLength	= textLen;
			}
		}

		return textAtCursor;
	}

	/**
	 * Finds the span of letters around the cursor, then uses the lengths returned by dbWordBreak
	 * to keep only the piece containing m_nOffset. For example, "barbaz" with {3,3} and offset 2
	 * gives "bar". If the native call fails or returns null, the unnarrowed span is returned.
	 */
	public String getWordAtCursor()
	{
		String word = null;

		// do/while(false) lets each failed precondition break straight to the return; null means
		// no connection or no collapsed cursor.
		do
		{
			if( updateInputConnection() == false )
				break;

			TextAtCursor textAtCursor = getTextAtCursor( TEXT_DIRECTION_LEFT | TEXT_DIRECTION_RIGHT, true, false );

			if( textAtCursor == null )
				break;

			try
			{
				int[] wordbreak = Native.dbWordBreak( textAtCursor.m_Text, 0 );

				if( wordbreak != null )
				{
					int previousBreak = 0;

					for( int i = 0; i < wordbreak.length; i++ )
					{
						// Each entry of wordbreak is treated as a piece length, so pieces are laid
						// end to end starting at previousBreak.
						int endOfWord	= previousBreak + wordbreak[i] - 1;

						if( textAtCursor.m_nOffset >= previousBreak && textAtCursor.m_nOffset <= endOfWord )
						{
							textAtCursor.m_Text = textAtCursor.m_Text.substring( previousBreak, endOfWord - previousBreak + previousBreak + 1 );
							break;
						}

						previousBreak = endOfWord + 1;
					}
				}
			}
			catch( UnsatisfiedLinkError e )
			{
			}
			catch( Exception e )
			{
			}

			word = textAtCursor.m_Text;
		}
		while( false );

		return word;
	}

	/**
	 * Digits are skipped as well as letters, so a run such as "abc123" counts as one span before
	 * the word break narrows it. With "barbaz", cursor at 3 and breaks {3,3}, before becomes 3 and
	 * after 0, deleting "bar".
	 */
	public boolean deleteWordAtCursor( int textDirection )
	{
		boolean bResult = false;

		do
		{
			if( updateInputConnection() == false )
				break;

			TextAtCursor textAtCursor = getTextAtCursor( textDirection, true, true );

			if( textAtCursor == null )
				break;

			try
			{
				m_InputConnection.beginBatchEdit();

				int[] wordbreak = Native.dbWordBreak( textAtCursor.m_Text, 0 );

				if( wordbreak != null )
				{
					int previousBreak = 0;

					for( int i = 0; i < wordbreak.length; i++ )
					{
						int endOfWord = previousBreak + wordbreak[i] - 1;

						if( textAtCursor.m_nOffset >= previousBreak && textAtCursor.m_nOffset <= endOfWord )
						{
							textAtCursor.m_nBeforeLength = textAtCursor.m_nPosition - previousBreak;
							textAtCursor.m_nAfterLength = endOfWord - textAtCursor.m_nPosition + 1;
							break;
						}

						previousBreak = endOfWord + 1;
					}
				}

				// If the word break returned null, the full span from getTextAtCursor is deleted.
				// The result is false only when both counts are 0.
				m_InputConnection.deleteSurroundingText( textAtCursor.m_nBeforeLength, textAtCursor.m_nAfterLength );

				if( textAtCursor.m_nBeforeLength == 0 && textAtCursor.m_nAfterLength == 0 )
					bResult = false;
				else
					bResult = true;
			}
			catch( UnsatisfiedLinkError e )
			{
			}
			catch( Exception e )
			{
			}
			finally
			{
				// Ends the batch even when the native call throws, so the begin and end calls stay
				// paired.
				m_InputConnection.endBatchEdit();
			}
		}
		while( false );

		return bResult;
	}

	public boolean deleteSpaceAtCursor( int textDirection )
	{
		boolean bResult = false;

		do
		{
			if( updateInputConnection() == false )
				break;

			// Only the side or sides named by textDirection are counted, so TEXT_DIRECTION_LEFT
			// removes spaces before the cursor alone.
			TextAtCursor textAtCursor = getSpaceAtCursor( textDirection );

			if( textAtCursor == null )
				break;

			try
			{
				m_InputConnection.beginBatchEdit();
				m_InputConnection.deleteSurroundingText( textAtCursor.m_nBeforeLength, textAtCursor.m_nAfterLength );
				m_InputConnection.endBatchEdit();

				if( textAtCursor.m_nBeforeLength == 0 && textAtCursor.m_nAfterLength == 0 )
					bResult = false;
				else
					bResult = true;
			}
			catch( UnsatisfiedLinkError e )
			{
			}
			catch( Exception e )
			{
			}
		}
		while( false );

		return bResult;
	}

	public boolean deleteSentenceAtCursor()
	{
		boolean bResult = false;

		do
		{
			if( updateInputConnection() == false )
				break;

			// The counts come from the sentence as narrowed by analyzeSentence, not from the full
			// sentence.
			TextAtCursor textAtCursor = getSentenceAtCursor();

			if( textAtCursor == null )
				break;

			try
			{
				m_InputConnection.beginBatchEdit();
				m_InputConnection.deleteSurroundingText( textAtCursor.m_nBeforeLength, textAtCursor.m_nAfterLength );
				m_InputConnection.endBatchEdit();

				if( textAtCursor.m_nBeforeLength == 0 && textAtCursor.m_nAfterLength == 0 )
					bResult = false;
				else
					bResult = true;
			}
			catch( UnsatisfiedLinkError e )
			{
			}
			catch( Exception e )
			{
			}
		}
		while( false );

		return bResult;
	}

	public boolean deleteParagraphAtCursor()
	{
		boolean bResult = false;

		do
		{
			if( updateInputConnection() == false )
				break;

			TextAtCursor textAtCursor = getParagraphAtCursor();

			if( textAtCursor == null )
				break;

			try
			{
				m_InputConnection.beginBatchEdit();
				m_InputConnection.deleteSurroundingText( textAtCursor.m_nBeforeLength, textAtCursor.m_nAfterLength );
				m_InputConnection.endBatchEdit();

				if( textAtCursor.m_nBeforeLength == 0 && textAtCursor.m_nAfterLength == 0 )
					bResult = false;
				else
					bResult = true;
			}
			catch( UnsatisfiedLinkError e )
			{
			}
			catch( Exception e )
			{
			}
		}
		while( false );

		return bResult;
	}

	/**
	 * Deletes the word found as in getWordAtCursor and commits keyword in its place. It then sets
	 * the selection back to the values cached before the edit, so the cursor returns to its old
	 * absolute index, not to the end of the keyword.
	 */
	public boolean replaceWordAtCursor( String keyword )
	{
		boolean bResult = false;

		do
		{
			if( updateInputConnection() == false )
				break;

			TextAtCursor textAtCursor = getTextAtCursor( TEXT_DIRECTION_LEFT | TEXT_DIRECTION_RIGHT, true, false );

			if( textAtCursor == null )
				break;

			try
			{
				m_InputConnection.beginBatchEdit();

				int[] wordbreak = Native.dbWordBreak( textAtCursor.m_Text, 0 );

				if( wordbreak != null )
				{
					int previousBreak = 0;

					for( int i = 0; i < wordbreak.length; i++ )
					{
						int endOfWord	= previousBreak + wordbreak[i] - 1;

						if( textAtCursor.m_nOffset >= previousBreak && textAtCursor.m_nOffset <= endOfWord )
						{
							textAtCursor.m_nBeforeLength = textAtCursor.m_nPosition - previousBreak;
							textAtCursor.m_nAfterLength = endOfWord - textAtCursor.m_nPosition + 1;
							break;
						}

						previousBreak = endOfWord + 1;
					}
				}

				m_InputConnection.deleteSurroundingText( textAtCursor.m_nBeforeLength, textAtCursor.m_nAfterLength );
				// With 1, the cursor is placed after the inserted text, and setSelection then
				// moves it.
				m_InputConnection.commitText( keyword, 1 );
				m_InputConnection.setSelection( m_nLastSelStart, m_nLastSelEnd );

				bResult = true;
			}
			catch( UnsatisfiedLinkError e )
			{
			}
			catch( Exception e )
			{
			}
			finally
			{
				m_InputConnection.endBatchEdit();
			}
		}
		while( false );

		return bResult;
	}

	/**
	 * Cycles the case of a Latin span: all lower becomes capitalized, all upper becomes lower, and
	 * anything else becomes upper. So calling it repeatedly goes lower, capitalized, upper, lower.
	 * The whole span from getTextAtCursor is replaced, with no word-break narrowing.
	 */
	public void changeWordCaseAtCursor()
	{
		do
		{
			if( updateInputConnection() == false )
				break;

			TextAtCursor textAtCursor = getTextAtCursor( TEXT_DIRECTION_LEFT | TEXT_DIRECTION_RIGHT, true, false );

			if( textAtCursor == null )
				break;

			try
			{
				m_InputConnection.beginBatchEdit();

				if( Native.dbIsLatinWord( textAtCursor.m_Text ) == true )
				{
					if( Native.ucIsLowerCaseWord( textAtCursor.m_Text ) == true )
					{
						textAtCursor.m_Text = Native.ucToCapitalizeWord( textAtCursor.m_Text );
					}
					else if( Native.ucIsUpperCaseWord( textAtCursor.m_Text ) == true )
					{
						textAtCursor.m_Text = Native.ucToLowerCaseWord( textAtCursor.m_Text );
					}
					else
					{
						textAtCursor.m_Text = Native.ucToUpperCaseWord( textAtCursor.m_Text );
					}

					// An empty conversion result leaves the text untouched, so nothing is deleted
					// without a replacement.
					if( textAtCursor.m_Text.length() > 0 )
					{
						m_InputConnection.deleteSurroundingText( textAtCursor.m_nBeforeLength, textAtCursor.m_nAfterLength );
						m_InputConnection.commitText( textAtCursor.m_Text, 1 );
					}
				}

				// Restores the cached selection whether or not the word changed, keeping the
				// cursor at its old index.
				m_InputConnection.setSelection( m_nLastSelStart, m_nLastSelEnd );
			}
			catch( UnsatisfiedLinkError e )
			{
			}
			catch( Exception e )
			{
			}
			finally
			{
				m_InputConnection.endBatchEdit();
			}
		}
		while( false );
	}

	/**
	 * True only for a collapsed selection at a known position; any selected range, or no update
	 * since init, gives false.
	 */
	public boolean hasCursor()
	{
		if( m_nLastSelStart == m_nLastSelEnd && m_nLastSelStart >= 0 )
			return true;
		else
			return false;
	}

	public boolean hasComposingText()
	{
		return m_ComposingText.length() > 0;
	}

	public String getComposingText()
	{
		return m_ComposingText.toString();
	}

	/**
	 * Indexes the local buffer directly, so an index outside 0..length-1 throws.
	 */
	public char getComposingCharAt( int index )
	{
		return m_ComposingText.charAt( index );
	}
};
