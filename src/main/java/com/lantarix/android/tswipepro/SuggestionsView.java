/*
 * Draws a strip of suggestion words either as one horizontally scrolling row or as a wrapped,
 * vertically scrolling grid, and turns taps, long presses and drags into calls on m_TSwipe.
 * initView sizes everything from millimetre metrics and picks the mode; setWords rebuilds the word
 * list and calls calWordsDimensions, whose totals feed checkSlide to decide whether dragging may
 * scroll. onDraw dispatches to drawSingleLine or drawMultiLine, which clamp m_nOffset and store
 * every drawn word's hit rectangle in its r field and the button's in m_FullScreenRect.
 * onTouchEvent hit-tests those stored rectangles, so touch handling relies on the last draw.
 * mHandler runs the timed work: fling steps, long-press actions and hiding the popup, all
 * cancelled again on each new touch.
 */
package com.lantarix.android.tswipepro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lantarix.android.tswipepro.ui.UIMetrics;

import java.util.ArrayList;
import java.util.List;

public class SuggestionsView extends View {
	/**
	 * The type passed to setWords picks the text colour, is handed back in pickSuggestionManually,
	 * and decides whether a long press on a later word may delete it (only TYPE_NORMAL and
	 * TYPE_SWIPE).
	 */
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_SWIPE = 1;
	public static final int TYPE_FAST_WORD = 2;
	public static final int TYPE_TRANSFORM_WORD = 3;
	public static final int TYPE_EMOTION = 4;
	public static final int TYPE_SYMBOL = 5;
	public static final int TYPE_MATH_SYMBOL = 6;
	public static final int TYPE_SELECTION = 7;
	public static final int TYPE_CUSTOM = 8;
	private int m_nType;
	
	TSwipe m_TSwipe;
	
	/**
	 * Message codes for mHandler; each ACTION_DOWN removes all three so a new touch starts clean.
	 */
	private final static int MSG_HIDE = 3;
	private static final int MSG_LONG_PRESS = 2;
	private static final int MSG_WORDS_SLIDE = 1;
	private static final int DIALOG_DELETE = 1;

	/**
	 * Fling state set on release: force starts at 20 and counts toward 0, and each step moves the
	 * offset by width * force / 10, so the step shrinks as force drops.
	 */
	private long m_nSlideForce;
	private long m_nSlideWidth;
	
	/**
	 * Each SuggestionWord's r holds the rectangle it was last drawn in; onTouchEvent matches
	 * touches against it.
	 */
	ArrayList<SuggestionWord> m_WordList = new ArrayList<SuggestionWord>();
	
	private Paint m_Paint;
	private CanvasEx m_CanvasEx = new CanvasEx();

	/**
	 * Only the one-argument constructor leaves this true (single-line bar); the AttributeSet
	 * constructor clears it, and initView then chooses multi-line.
	 */
	private boolean m_blBarMode = true;
	private boolean m_blFloatMode = false;

	public final static int MODE_SINGLE_LINE = 1;
	public final static int MODE_MULTI_LINE = 2;
	
	private int m_nMode = MODE_SINGLE_LINE;
	
	/**
	 * Hit area of the full-screen/close button; set to empty whenever the button is not drawn, so
	 * contains() is false and touches fall through to the words.
	 */
	private Rect m_FullScreenRect = new Rect();
	private Rect m_TextRect = new Rect();
	private Rect m_Rect = new Rect();

	private int m_nLineHeight;
	private int m_nBorderWidth;
	private int m_nMinWordWidth;
	private int m_nSeparatorRadius;
	private int m_nFontSize;
	
	private int m_WordsWidth;
	private int m_WordsHeight;

	private int m_nTouchX;
	private int m_nTouchY;
	private int m_nTouchMoveX;
	private int m_nTouchMoveY;
	private int m_nTouchLastMoveX;
	private int m_nTouchLastMoveY;
	/**
	 * Offset captured at ACTION_DOWN; drags move m_nOffset relative to it.
	 */
	private int m_nTouchOffset = 0;
	/**
	 * Left x of the first word in single-line mode, top y of the first line in multi-line mode.
	 */
	private int m_nOffset = 0;

	private boolean m_blLongPress;
	private boolean m_blSlide;

	private boolean m_blSlideH;
	private boolean m_blSlideV;

	/**
	 * Set only by initView; onMeasure reports them as-is, so the view measures 0 x 0 until
	 * initView runs.
	 */
	private int m_nWidth = 0;
	private int m_nHeight = 0;
	
	/**
	 * Index of the word under the last ACTION_DOWN; a down that misses every word leaves the
	 * previous value.
	 */
	private int m_nLongPressIndex = -1;
	
	private boolean m_blTyping;
	
	/**
	 * When non-null, drawSingleLine draws this instead of the word row; setWords clears it.
	 */
	private String m_PreviewWord = null;
	
	public SuggestionsView(Context context) {
		super(context);

		m_Paint = new Paint();
	}

	public SuggestionsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		m_blBarMode = false;
		m_Paint = new Paint();
	}
    
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure specs are ignored; the size comes only from initView.
		setMeasuredDimension(m_nWidth, m_nHeight);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
	
		// Any id other than DIALOG_DELETE yields null.
		switch(id) {
			case DIALOG_DELETE:
				dialog = new AlertDialog.Builder(m_TSwipe.getBaseContext())
				.setIcon(R.drawable.db)
				.setTitle(R.string.db_copy_question)
				.setPositiveButton(R.string.db_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setNegativeButton(R.string.db_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.create();
				break;
			default:
				dialog = null;
				break;
		}
		return dialog;
	}

	private void drawSingleLine(Canvas canvas) {
		Paint paint = this.m_Paint;
		float x;
		float y = 0;
		float xAlign;
		float yAlign;
		int wordWidth; 
		SuggestionWord w;
		
		// Words keep two border widths of margin on each side.
		int wordsLeft = m_nBorderWidth * 2;
		int wordsRight = m_nWidth - wordsLeft;
		
		paint.setTextSize(m_nFontSize);
		
		// draw background
		m_Rect.left = 0;
		m_Rect.top = 0;
		m_Rect.right = m_nWidth;
		m_Rect.bottom = m_nHeight;
		paint.setColor(0xd8000000 | (TSwipe.Options.SuggestionsBarBgColor & 0x00FFFFFF));
		canvas.drawRect(m_Rect, paint);		

		if (m_PreviewWord == null) {
			// Leaves room at the right end for the square button, which is m_nLineHeight wide.
			wordsRight -= m_nLineHeight;
	
			// draw words
			x = m_nOffset;  
			// check limit
			if (x > wordsLeft) {
				x = wordsLeft;
				m_nOffset = (int)x;
				mHandler.removeMessages(MSG_WORDS_SLIDE);
			} else 
			if (x < 0) {
				if (m_WordsWidth + x < wordsRight) {
					x = -m_WordsWidth + wordsRight;
					m_nOffset = (int)x;
					mHandler.removeMessages(MSG_WORDS_SLIDE);
				}
			}
			
			yAlign = (m_nLineHeight - paint.getTextSize()) / 2 + paint.getTextSize() - paint.descent();
	
			for (int i=0; i<m_WordList.size(); i++) {
				w = m_WordList.get(i);
				paint.getTextBounds(w.word, 0, w.word.length(), m_TextRect);
				// First and last words get two border widths of padding, middle words four;
				// calWordsDimensions uses the same rule, so measured and drawn widths agree.
				if ((i != 0) && (i != (m_WordList.size() - 1))) {
					wordWidth = m_TextRect.width() + m_nBorderWidth * 4;
				} else {
					wordWidth = m_TextRect.width() + m_nBorderWidth * 2;
				}
				if (wordWidth < m_nMinWordWidth) {
					wordWidth = m_nMinWordWidth;
				}
				
				// separator
				if (i > 0) {
					// draw
					paint.setColor(0x38FFFFFF);
					// Separator dot, vertically centred; it takes 2 * radius of horizontal space.
					canvas.drawCircle(x + m_nSeparatorRadius, y + m_nSeparatorRadius + ((m_nLineHeight - m_nSeparatorRadius * 2) / 2), m_nSeparatorRadius, paint);
	
					x += m_nSeparatorRadius * 2;
				}
	
				// text
				if (i == 0) {
					xAlign = 0;
				} else 
				if (i == m_WordList.size() - 1) {
					xAlign = m_nBorderWidth * 2;
				} else {
					xAlign = (wordWidth - m_TextRect.width()) / 2;
				}
				// A typing word in first place takes precedence; otherwise the colour follows the
				// list type.
				if (m_blTyping && (i == 0)) {
					paint.setColor(TSwipe.Options.SuggestionsBarTypingColor);
				} else 
				if (m_nType == SuggestionsView.TYPE_FAST_WORD) {
					paint.setColor(TSwipe.Options.SuggestionsBarFastWordColor);
				} else 
				if (m_nType == SuggestionsView.TYPE_TRANSFORM_WORD) {
					paint.setColor(TSwipe.Options.SuggestionsBarTransformWordColor);
				} else 
				if (m_nType == SuggestionsView.TYPE_EMOTION) {
					paint.setColor(TSwipe.Options.SuggestionsBarEmotionColor);
				} else 
				if (m_nType == SuggestionsView.TYPE_SYMBOL) {
					paint.setColor(TSwipe.Options.SuggestionsBarSymbolColor);
				} else 
				if (m_nType == SuggestionsView.TYPE_MATH_SYMBOL) {
					paint.setColor(TSwipe.Options.SuggestionsBarMathSymbolColor);
				} else {
					paint.setColor(TSwipe.Options.SuggestionsBarTextColor);
				}
				w.r.set((int)x, (int)y, ((int)x + wordWidth), ((int)y + m_nLineHeight));
				canvas.drawText(w.word, x + xAlign, y + yAlign, paint);
				x += wordWidth;
				// Stops drawing once the row passes the right edge of the view.
				if (x >= m_nWidth) {
					break;
				}
			}
	
			// draw full screen button
			if (!m_blFloatMode && m_TSwipe.isInputViewShown()) {
				m_Rect.left = m_nWidth - m_nLineHeight;
				m_Rect.top = 0;
				m_Rect.right = m_nWidth;
				m_Rect.bottom = m_nHeight;
				m_FullScreenRect.set(m_Rect);
			
				paint.setColor(0x88000000);
				canvas.drawRect(m_Rect, paint);
				m_Rect.inset(m_nBorderWidth, m_nBorderWidth);
				
				// Four corner marks, each a triangle one third of the inset button wide, opening
				// outward from the corners.
				Path p = new Path();
				int arrowWidth = m_Rect.width() / 3;
				p.moveTo(m_Rect.left, m_Rect.top);
				p.lineTo(m_Rect.left + arrowWidth, m_Rect.top);
				p.lineTo(m_Rect.left, m_Rect.top + arrowWidth);
				p.moveTo(m_Rect.right, m_Rect.top);
				p.lineTo(m_Rect.right - arrowWidth, m_Rect.top);
				p.lineTo(m_Rect.right, m_Rect.top + arrowWidth);
				p.moveTo(m_Rect.left, m_Rect.bottom);
				p.lineTo(m_Rect.left + arrowWidth, m_Rect.bottom);
				p.lineTo(m_Rect.left, m_Rect.bottom - arrowWidth);
				p.moveTo(m_Rect.right, m_Rect.bottom);
				p.lineTo(m_Rect.right - arrowWidth, m_Rect.bottom);
				p.lineTo(m_Rect.right, m_Rect.bottom - arrowWidth);
				paint.setColor(0xffffffff);
				canvas.drawPath(p, paint);
			} else {
				m_FullScreenRect.set(0, 0, 0, 0);
			}
		} else {
			// draw preview word
			m_CanvasEx.setCanvas(canvas);
			m_CanvasEx.setFontSize(m_nFontSize);
			m_CanvasEx.setDraw12(false);
			m_CanvasEx.setColor1(TSwipe.Options.SuggestionsBarTypingColor);
			m_CanvasEx.setColor2(0);
			m_CanvasEx.setShadowColor(0);
			m_CanvasEx.drawText(m_PreviewWord, m_Rect, true, 1, 1);
			m_FullScreenRect.set(0, 0, 0, 0);
		}
	}
	
	private void drawMultiLine(Canvas canvas) {
		int wordWidth; 
		float x;
		float y;
		Paint paint = this.m_Paint;
		SuggestionWord w;
		float xAlign;
		float yAlign;
		// Same two-border margin on every side of the grid.
		int wordsLeft = m_nBorderWidth * 2;
		int wordsTop = m_nBorderWidth * 2;
		int wordsRight = m_nWidth - wordsLeft;
		int wordsBottom = m_nHeight - wordsTop;
		xAlign = 0;
		
		paint.setTextSize(m_nFontSize);
		
		// draw background
		m_Rect.left = 0;
		m_Rect.top = 0;
		m_Rect.right = m_nWidth;
		m_Rect.bottom = m_nHeight;
		paint.setColor(0xd8000000 | (TSwipe.Options.SuggestionsBarBgColor & 0x00FFFFFF));
		canvas.drawRect(m_Rect, paint);		

		// draw words
		x = wordsLeft;
		y = m_nOffset;
		// check limit
		if (y > m_nLineHeight) {
			y = m_nLineHeight;
			m_nOffset = (int)y;
			mHandler.removeMessages(MSG_WORDS_SLIDE);
		} else 
		if (y < 0) {
			if (m_WordsHeight + y < wordsBottom) {
				y = -m_WordsHeight + wordsBottom;
				m_nOffset = (int)y;
				mHandler.removeMessages(MSG_WORDS_SLIDE);
			}
		}
		
		yAlign = (m_nLineHeight - paint.getTextSize()) / 2 + paint.getTextSize() - paint.descent();

		for (int i=0; i<m_WordList.size(); i++) {
			w = m_WordList.get(i);
			paint.getTextBounds(w.word, 0, w.word.length(), m_TextRect);
			wordWidth = m_TextRect.width() + m_nBorderWidth * 4;
			if (wordWidth < m_nMinWordWidth) {
				wordWidth = m_nMinWordWidth;
			}
			// A word that would reach wordsRight starts a new line, drawn flush left with
			// two-border padding instead of four.
			if ((x + wordWidth) >= wordsRight) {
				wordWidth = m_TextRect.width() + m_nBorderWidth * 2;
				x = wordsLeft;
				y += m_nLineHeight;
				xAlign = 0;
				
				// Words below the view get empty rectangles so stale positions cannot be tapped,
				// and drawing stops.
				if (y >= m_nHeight) {
					for (int j=i; j<m_WordList.size(); j++) {
						m_WordList.get(j).r.setEmpty();
					}
					break;
				}
				// bottom line
				if (i < (m_WordList.size() - 1)) {
					paint.setStrokeWidth(1);
					paint.setColor(0x88000000);
					canvas.drawLine(wordsLeft, y, wordsRight, y, paint);
				}
			} else {
				// separator
				if (i > 0) {
					// The dot is skipped when it would not fit before the right margin; the word
					// then follows without it.
					if ((i > 0) && (x + m_nSeparatorRadius * 2) < wordsRight) {
						// draw
						paint.setColor(0x38FFFFFF);
						canvas.drawCircle(x + m_nSeparatorRadius, y + m_nSeparatorRadius + ((m_nLineHeight - m_nSeparatorRadius * 2) / 2), m_nSeparatorRadius, paint);
		
						x += m_nSeparatorRadius * 2;
					}
					xAlign = (wordWidth - m_TextRect.width()) / 2;
				} else {
					// The first word uses two-border padding and keeps the initial xAlign of 0.
					wordWidth = m_TextRect.width() + m_nBorderWidth * 2;
				}
			}

			// text
			if (m_blTyping && (i == 0)) {
				paint.setColor(TSwipe.Options.SuggestionsBarTypingColor);
			} else 
			if (m_nType == SuggestionsView.TYPE_FAST_WORD) {
				paint.setColor(TSwipe.Options.SuggestionsBarFastWordColor);
			} else 
			if (m_nType == SuggestionsView.TYPE_TRANSFORM_WORD) {
				paint.setColor(TSwipe.Options.SuggestionsBarTransformWordColor);
			} else 
			if (m_nType == SuggestionsView.TYPE_EMOTION) {
				paint.setColor(TSwipe.Options.SuggestionsBarEmotionColor);
			} else 
			if (m_nType == SuggestionsView.TYPE_SYMBOL) {
				paint.setColor(TSwipe.Options.SuggestionsBarSymbolColor);
			} else 
			if (m_nType == SuggestionsView.TYPE_MATH_SYMBOL) {
				paint.setColor(TSwipe.Options.SuggestionsBarMathSymbolColor);
			} else {
				paint.setColor(TSwipe.Options.SuggestionsBarTextColor);
			}
			w.r.set((int)x, (int)y, ((int)x + wordWidth), ((int)y + m_nLineHeight));
			canvas.drawText(w.word, x + xAlign, y + yAlign, paint);
			x += wordWidth;
		}

		// draw full screen button
		m_Rect.left = m_nWidth - m_nLineHeight;
		m_Rect.top = 0;
		m_Rect.right = m_nWidth;
		m_Rect.bottom = m_nLineHeight;
		m_FullScreenRect.set(m_Rect);

		if (m_blFloatMode) {
			// Float mode draws an X with a stroke of 0.5 mm, then resets the stroke to 0 so later
			// text and dots are unaffected.
			paint.setColor(0x88000000);
			canvas.drawRect(m_Rect, paint);
			m_Rect.inset(m_nBorderWidth, m_nBorderWidth);
			
			paint.setColor(0xffffffff);
			paint.setStrokeWidth((int)UIMetrics.getWidthPerMM(0.5f));
			canvas.drawLine(m_Rect.left, m_Rect.top, m_Rect.right, m_Rect.bottom, paint);
			canvas.drawLine(m_Rect.right, m_Rect.top, m_Rect.left, m_Rect.bottom, paint);
			paint.setStrokeWidth(0);
		} else {
			paint.setColor(0x88000000);
			canvas.drawRect(m_Rect, paint);
			m_Rect.inset(m_nBorderWidth, m_nBorderWidth);
			
			// Four triangles at the middle of each side, pointing inward; arrowHeight is width /
			// 1.414, so a width of 30 gives a height of 21.
			Path p = new Path();
			int arrowWidth = m_Rect.width() / 3;
			int arrowWidthHalf = arrowWidth / 2;
			int arrowHeight = (int)(arrowWidth / 1.414);
			p.moveTo(m_Rect.left + arrowWidth, m_Rect.top);
			p.lineTo(m_Rect.left + arrowWidth * 2, m_Rect.top);
			p.lineTo(m_Rect.left + arrowWidth + arrowWidthHalf, m_Rect.top + arrowHeight);
			p.moveTo(m_Rect.right, m_Rect.top + arrowWidth);
			p.lineTo(m_Rect.right, m_Rect.top + arrowWidth * 2);
			p.lineTo(m_Rect.right - arrowHeight, m_Rect.top + arrowWidth + arrowWidthHalf);
			p.moveTo(m_Rect.left, m_Rect.top + arrowWidth);
			p.lineTo(m_Rect.left, m_Rect.top + arrowWidth * 2);
			p.lineTo(m_Rect.left + arrowHeight, m_Rect.top + arrowWidth + arrowWidthHalf);
			p.moveTo(m_Rect.left + arrowWidth, m_Rect.bottom);
			p.lineTo(m_Rect.left + arrowWidth * 2, m_Rect.bottom);
			p.lineTo(m_Rect.left + arrowWidth + arrowWidthHalf, m_Rect.bottom - arrowHeight);
			paint.setColor(0xffffffff);
			canvas.drawPath(p, paint);
		}
	}

	protected void onDraw(Canvas canvas) {
		if (canvas != null) {
			super.onDraw(canvas);
		}
		
		 // A disabled view draws nothing beyond the base View.
		 if (!isEnabled())
		    	return;	
		
		 if (m_nMode == MODE_SINGLE_LINE) {
			drawSingleLine(canvas);
		} else
		if (m_nMode == MODE_MULTI_LINE) {
			drawMultiLine(canvas);
		}
	}
	
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Message msgRepeat;
			
			switch (msg.what) {
				case MSG_WORDS_SLIDE:
				   	// One fling step every 50 ms, moving in the direction of the last finger move
				   	// until force reaches 0 or a draw clamps at an edge and removes the message.
				   	if (m_nSlideForce != 0) {
				   		if (m_nSlideForce < 0) {
				   			m_nOffset -= m_nSlideWidth * -m_nSlideForce / 10;
				   			m_nSlideForce++;
				   		} else {
				   			m_nOffset += m_nSlideWidth * m_nSlideForce / 10;
				   			m_nSlideForce--;
				   		}
				   		
				   		msgRepeat = Message.obtain(this, MSG_WORDS_SLIDE);
				   		sendMessageDelayed(msgRepeat, 50);
				   		invalidate();
				   	}
					break;
				case MSG_LONG_PRESS:
					SuggestionWord w;
					
					// A long press on the first word vibrates and passes it to suggestionAddWord;
					// on any later word it calls suggestionDeleteWord for normal and swipe lists
					// only.
					if ((m_nLongPressIndex == 0) && (m_WordList.size() > 0)) {
						m_TSwipe.errorVibrate();
						m_TSwipe.suggestionAddWord(m_WordList.get(0).word);
					} else 
					if ((m_nLongPressIndex > 0) && (m_nLongPressIndex < m_WordList.size())) {
						if ((m_nType == TYPE_NORMAL) || (m_nType == TYPE_SWIPE)) {
							// delete
							w = m_WordList.get(m_nLongPressIndex);
							m_TSwipe.suggestionDeleteWord(w.word);
						}
					}
					
					// Marks the press as consumed so the following ACTION_UP does not also pick
					// the word.
					m_blLongPress = true;
					break;
				case MSG_HIDE:
	                // Holding the button for 300 ms hides the popup; the flag keeps the release
	                // from also acting as a button tap.
	                m_blLongPress = true;
	                m_TSwipe.hideSuggestionsPopup();
	                break;
		   }
		}
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent me) {
	 	SuggestionWord w;
	 	Message msg;
		me.getEventTime();
		int action = me.getAction();
		int x = (int)me.getX();
		int y = (int)me.getY();
		
		switch(action) {
			// Records where the touch started, resets the gesture flags and cancels pending work,
			// which also halts a running fling. A hold on the button schedules MSG_HIDE after 300
			// ms; a hold on a word schedules MSG_LONG_PRESS after 1000 ms.
			case MotionEvent.ACTION_DOWN:
				m_nTouchX = x;
				m_nTouchY = y;
				m_nTouchMoveX = x;
				m_nTouchMoveY = y;
				m_nTouchLastMoveX = x;
				m_nTouchLastMoveY = y;
				m_nTouchOffset = m_nOffset;
				m_blLongPress = false;
				m_blSlide = false;
				mHandler.removeMessages(MSG_WORDS_SLIDE);				
				mHandler.removeMessages(MSG_LONG_PRESS);
				mHandler.removeMessages(MSG_HIDE);

				if (m_FullScreenRect.contains(x, y)) {
	                msg = mHandler.obtainMessage(MSG_HIDE);
	                mHandler.sendMessageDelayed(msg, 300);
				} else {
					for (int i=0; i<m_WordList.size(); i++) {
						w = m_WordList.get(i);
						if (w.r.contains(x, y)) {
							m_nLongPressIndex = i;
							
							msg = mHandler.obtainMessage(MSG_LONG_PRESS);
							mHandler.sendMessageDelayed(msg, 1000);
							break;
						}
					}
				}
				break;
			// A release without sliding or a fired long press is a tap: on the button it closes
			// float suggestions or calls adjustSuggestionsHeight, otherwise it picks the first
			// word whose rectangle holds the point.
			case MotionEvent.ACTION_UP:
				mHandler.removeMessages(MSG_LONG_PRESS);
                mHandler.removeMessages(MSG_HIDE);
				
				if (!m_blSlide) {
					if (!m_blLongPress) {
						if (m_FullScreenRect.contains(x, y)) {
			                if (m_blFloatMode) {
				                m_TSwipe.closeFloatSuggestions();
			                } else {
			                	m_TSwipe.adjustSuggestionsHeight();
			                }
						} else
						for (int i=0; i<m_WordList.size(); i++) {
							w = m_WordList.get(i);
							if (w.r.contains(x, y)) {
								m_TSwipe.pickSuggestionManually(i, w.word, m_nType, false);
								break;
							}
						}
					}
				} else {
					// A release after a slide starts a fling only if the content can scroll along
					// the mode's axis.
					if ((((m_nMode == MODE_SINGLE_LINE) && m_blSlideH) || (((m_nMode == MODE_MULTI_LINE) && m_blSlideV))))	{
						// start forces
				   		m_nSlideForce = 20;
				   		if (m_nMode == MODE_SINGLE_LINE) {
				   			// The fling width is the last move delta: moves at x=300 then x=290
				   			// give -10, so the first step shifts the offset by -10 * 20 / 10 =
				   			// -20.
				   			m_nSlideWidth = m_nTouchMoveX - m_nTouchLastMoveX;
				   		} else if (m_nMode == MODE_MULTI_LINE) {
				   			m_nSlideWidth = m_nTouchMoveY - m_nTouchLastMoveY;
				   		}
                		msg = mHandler.obtainMessage(MSG_WORDS_SLIDE);
                		mHandler.sendMessageDelayed(msg, 50);
					}
				}
				
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				// Keeps the previous and current move positions so a release can take the final
				// delta.
				m_nTouchLastMoveX = m_nTouchMoveX;
				m_nTouchLastMoveY = m_nTouchMoveY;
				m_nTouchMoveX = x;
				m_nTouchMoveY = y;
				
				if (m_nMode == MODE_SINGLE_LINE) {
					// The offset follows the finger along the mode's axis from where it was at
					// ACTION_DOWN.
					m_nOffset = m_nTouchOffset + (x - m_nTouchX);
				} else 
				if (m_nMode == MODE_MULTI_LINE) {
					m_nOffset = m_nTouchOffset + (y - m_nTouchY);
				}
				
				// Moving more than one border width makes the gesture a slide and cancels the
				// pending long press and hide; smaller moves snap back unless a slide has already
				// begun.
				if (Math.abs(m_nOffset - m_nTouchOffset) > m_nBorderWidth) {
		       		m_blSlide = true;
		       		mHandler.removeMessages(MSG_LONG_PRESS);
					mHandler.removeMessages(MSG_HIDE);
		       	} else 
		       	if (!m_blSlide) {
		       		m_nOffset = m_nTouchOffset;
		       	}
				
				// When all words fit, the axis is locked and dragging leaves the offset unchanged.
				if ((((m_nMode == MODE_SINGLE_LINE) && !m_blSlideH) || (((m_nMode == MODE_MULTI_LINE) && !m_blSlideV))))	{
					m_nOffset = m_nTouchOffset;
				} 
				
				invalidate();
				break;
			default:
				break;
		}

		return true;
	}

	public void setMeasure(int width, int height) {
		// Passing null keeps the existing m_TSwipe and only recomputes sizes.
		initView(null, width, height);

		invalidate();
	}

	public void initView(TSwipe service, int width, int height) {
		if (service != null) {
			m_TSwipe = service;
		}
		
		m_nWidth = width;
		// A positive height selects float mode with that height and a line height from the
		// options; otherwise the bar height from the options in millimetres is also the line
		// height.
		if (height > 0) {
			m_nHeight = height;

			m_blBarMode = false;
			m_blFloatMode = true;

			m_nLineHeight = (int)UIMetrics.getHeightPerMM(TSwipe.Options.SuggestionsBarHeight);
		} else {
			m_nHeight = (int)UIMetrics.getHeightPerMM(TSwipe.Options.SuggestionsBarHeight);
			m_nLineHeight = m_nHeight;
		}
		
		// All spacing derives from 1 mm: with a border of 6 px and a line of 40 px, min word width
		// is 30, separator radius 2 and font size 40 - 18 = 22.
		m_nBorderWidth = (int)UIMetrics.getHeightPerMM(1);
		m_nMinWordWidth = m_nBorderWidth * 5;
		m_nSeparatorRadius = m_nBorderWidth / 3;

		m_nFontSize = m_nLineHeight - m_nBorderWidth * 3;
		
		if (m_blBarMode) {
			m_nMode = MODE_SINGLE_LINE;
			m_nOffset = m_nBorderWidth * 2;
		} else {
			m_nMode = MODE_MULTI_LINE;
			
			// A multi-line view outside float mode adds m_TSwipe.getHeight(), so m_TSwipe must
			// already be set on that path.
			if (!m_blFloatMode) {
				m_nHeight += m_TSwipe.getHeight();
			}
			// The first line starts one line down, below the button row.
			m_nOffset = m_nLineHeight;
		}

		m_Paint.setAntiAlias(true);
		m_Paint.setStrokeWidth(0);
		
		m_Paint.setTextSize(m_nFontSize);
		
		calWordsDimensions();
	}
	
	private void checkSlide() {
		// Horizontal scrolling is allowed once the row fills the space between both margins and
		// the button; vertical once the lines fill the view minus one line.
		if (m_WordsWidth < (m_nWidth - m_nBorderWidth * 4 - m_nLineHeight)) {
			m_blSlideH = false;
		} else {
			m_blSlideH = true;
		}

		if (m_WordsHeight < (m_nHeight - m_nLineHeight)) {
			m_blSlideV = false;
		} else {
			m_blSlideV = true;
		}
	}
	
	/**
	 * Measures the list twice in one pass: the single-line total width using drawSingleLine's
	 * padding rule, and the line count using drawMultiLine's wrap rule. An empty list leaves both
	 * at 0, so neither axis scrolls.
	 */
	private void calWordsDimensions() {
		Paint paint;
		Rect textBound;
		SuggestionWord w;
		int wordsLeft;
		int wordsRight;
		int x;
		int lineCount;
		int wordWidth;
		
		m_WordsWidth = 0;
		m_WordsHeight = 0;
		
		if (m_WordList.size() > 0) {
			paint = this.m_Paint;
			textBound = new Rect();
			
			lineCount = 1;
			wordsLeft = m_nBorderWidth * 2;
			wordsRight = m_nWidth - wordsLeft;
			x = wordsLeft;
			
			paint.setTextSize(m_nFontSize);
			
			for (int i=0; i<m_WordList.size(); i++) {
				w = m_WordList.get(i);
				paint.getTextBounds(w.word, 0, w.word.length(), textBound);
				if ((i != 0) && (i != (m_WordList.size() - 1))) {
					wordWidth = textBound.width() + m_nBorderWidth * 4;
				} else {
					wordWidth = textBound.width() + m_nBorderWidth * 2;
				}
				if (wordWidth < m_nMinWordWidth) {
					wordWidth = m_nMinWordWidth;
				}

				// separator
				if (i > 0) {
					m_WordsWidth += m_nSeparatorRadius * 2;
				}
				m_WordsWidth += wordWidth;

				// Recomputes the width under the multi-line rule, where every word is first tried
				// with four-border padding.
				wordWidth = textBound.width() + m_nBorderWidth * 4;
				if (wordWidth < m_nMinWordWidth) {
					wordWidth = m_nMinWordWidth;
				}
				if ((x + wordWidth) >= wordsRight) {
					wordWidth = textBound.width() + m_nBorderWidth * 2;
					x = wordsLeft;
					lineCount++;
				} else {
					// separator
					if (i > 0) {
						if ((i > 0) && (x + m_nSeparatorRadius * 2) < wordsRight) {
							x += m_nSeparatorRadius * 2;
						}
					} else {
						wordWidth = textBound.width() + m_nBorderWidth * 2;
					}
				}
				
				x += wordWidth;
			}
			m_WordsHeight = m_nLineHeight * lineCount;
		}
		
		checkSlide();
	}
	
	public void setWords(List<CharSequence> words, boolean typing, int type) {
		// New words always start unscrolled at the mode's starting offset and clear any preview
		// word.
		m_PreviewWord = null;
		
		m_WordList.clear();
		
		m_blTyping = typing;
		m_nType = type;

		if (m_nMode == MODE_SINGLE_LINE) {
			m_nOffset = m_nBorderWidth * 2;
		} else if (m_nMode == MODE_MULTI_LINE) {
			m_nOffset = m_nLineHeight;
		}
		
		if (words != null) {
			if (words.size() > 0) {
				SuggestionWord w;
	
				for (int i=0; i<words.size(); i++) {
					w = new SuggestionWord();
					// Each entry is stored as its toString() value.
					w.word = words.get(i).toString();
					m_WordList.add(w);
				}
			}
		}
		
		calWordsDimensions();
		
		invalidate();
	}
	
	public void setPreviewWord(String previewWord) {
		// Only drawSingleLine shows the preview word.
		m_PreviewWord = previewWord;
		
		invalidate();
	}
	
	public void setFont(Typeface typeFace) {
		// Applies the typeface to both the word paint and the CanvasEx used for the preview word.
		m_Paint.setTypeface(typeFace);
		m_CanvasEx.setTypeface(typeFace);
	}

	public boolean isEmotion() {
		// Reflects the type passed to the last setWords.
		return (m_nType == SuggestionsView.TYPE_EMOTION);
	}
	
	public boolean isMathSymbol() {
		return (m_nType == SuggestionsView.TYPE_MATH_SYMBOL);
	}
}
