/*
 * Shows a scrollable column of short text rows in a dark panel, with a one-row-wide button column
 * on the right, and reports taps on rows or buttons to the TSwipe service. Call initView first to
 * set the service, size and row height, then setMessages to fill the rows. Each drawing pass
 * records the hit rectangle of every visible row and button, and onTouchEvent tests touches
 * against those rectangles. Dragging moves mOffset, the y of the first row. A Handler runs the
 * fling after release and the delayed long-press and hide timers.
 */
package com.lantarix.android.tswipepro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lantarix.android.tswipepro.ui.UIMetrics;

import java.util.ArrayList;
import java.util.List;

public class FastMessagesView extends View {
	
	public static final int TYPE_FAST_MESSAGE = 0;
	public static final int TYPE_VOICE = 1;
	
	private Drawable mKeySymRevoice;
	private Drawable mKeySymVoice;
	
	private RectF mFullScreenRect = new RectF();
	private RectF mRevoiceRect = new RectF();
	private RectF mVoiceRect = new RectF();
			
	/**
	 * mTouchY is the y at ACTION_DOWN; mTouchMoveY and mTouchLastMoveY hold the last two move
	 * positions, whose difference sets the fling step.
	 */
	private int mTouchY;
	private int mTouchMoveY;
	private int mTouchLastMoveY;
	
	/**
	 * mTouchOffset is mOffset at ACTION_DOWN; mOffset starts at mLineHeight, so the first row
	 * begins one row below the top.
	 */
	private int mTouchOffset = 0;
	private int mOffset = 0;
	
	/**
	 * mSlide is set once a drag passes mBorderWidth; mSlideV says the rows are tall enough to
	 * scroll; mSlideForce counts the fling down and mSlideWidth is the pixels per unit of force.
	 */
	private boolean mSlide;
	private boolean mSlideV;
	private long mSlideForce;
    private long mSlideWidth;
    
	private int mWidth = 0;
	private int mHeight = 0;
	
	/**
	 * Set when initView gets a positive height; it picks the X icon over the four arrows on the
	 * top button.
	 */
	private boolean mFloatMode = false;
	
	private int mType;
	
	/**
	 * Set by the long-press and hide timers so that the ACTION_UP that follows is not also treated
	 * as a tap.
	 */
	private boolean mLongPress;
    private static final int MSG_WORDS_SLIDE = 1;
    private static final int MSG_LONG_PRESS = 2;
    private static final int MSG_HIDE = 3;

	private boolean mIsContinuousVoiceInput;
			
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WORDS_SLIDE:
				// Each tick moves mOffset by mSlideWidth*|force|/10 and brings force one step
				// nearer zero, so the fling slows linearly. Example: force 20 and width 6 move 12
				// px, then 6*19/10 = 11 px, and so on, one tick every 50 ms until force is 0.
				// drawMultiLine cancels the fling when it hits a bound.
				if (mSlideForce != 0) {
					if (mSlideForce < 0) {
						mOffset -= mSlideWidth * (-mSlideForce) / 10;
						mSlideForce = mSlideForce + 1;
					} else if (mSlideForce > 0) {
						mOffset += mSlideWidth * (mSlideForce) / 10;
						mSlideForce = mSlideForce - 1;
					}
					Message msgRepeat = Message.obtain(this, MSG_WORDS_SLIDE);
					sendMessageDelayed(msgRepeat, 50);
					invalidate();
				}
				break;
			case MSG_LONG_PRESS:
				mLongPress = true;
				break;
			// Fires after the finger stays 300 ms on the top button, so the popup hides without
			// waiting for release.
			case MSG_HIDE:
				mLongPress = true;
				mService.hideFastMessagesPopup(false);
				break;
			}
		}
	};
	
	TSwipe mService;
    ArrayList<FastMessage> mMessages = new ArrayList<FastMessage>();
						
	//Paint
	private Paint mPaint = new Paint();
	
	private int mLineHeight;	
	private int mFontSize;
	private int mBorderWidth;
	
	private int mWordsHeight;

	private static final int DIALOG_DELETE = 1;

	public FastMessagesView(Context context) {
		super(context);		
		Resources res = context.getResources();
		mKeySymRevoice = res.getDrawable(R.drawable.sym_keyboard_revoice);
		mKeySymVoice = res.getDrawable(R.drawable.sym_keyboard_voice);
	}

	public FastMessagesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = context.getResources();
		mKeySymRevoice = res.getDrawable(R.drawable.sym_keyboard_revoice);
		mKeySymVoice = res.getDrawable(R.drawable.sym_keyboard_voice);
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		// Uses the size from initView and ignores the parent's specs; before initView both values
		// are 0.
		setMeasuredDimension(mWidth, mHeight);
	}
	
	/**
	 * Builds a yes/no AlertDialog from the service's base context for DIALOG_DELETE and returns
	 * null for any other id. Neither button listener does anything beyond the dialog's default
	 * dismissal.
	 */
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
	    case DIALOG_DELETE:	    				
	        dialog = new AlertDialog.Builder(mService.getBaseContext())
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
	    }
	    return dialog;	   
	}
	
	/**
	 * Scales the icon to fit r at its own aspect ratio and centres it. Example: a 48x32 icon in a
	 * 40x40 rect gets width 40 and height 26 (40/1.5, truncated), then offsets 0 and 7. A color of
	 * -1 leaves the icon untinted; any other color is multiplied in.
	 */
	private void drawIcon(Canvas canvas, Drawable icon, RectF r, int color, int alpha) {		
		int iconWidth  = icon.getIntrinsicWidth();
	    int iconHeight = icon.getIntrinsicHeight();
	    
	    int width  = (int)r.width();
	    int height = (int)r.height();
	    
	    float ratio = (float)iconWidth / (float)iconHeight;
	    iconWidth = width;
	    iconHeight  = (int)((float)iconWidth / ratio);
	    if (iconHeight > height) {
	    	iconHeight = height;
		    iconWidth = (int)((float)iconHeight * ratio);			    	
	    }
	    
	    // Rounding sizes down to even numbers lets the centring offsets divide evenly.
	    if (iconWidth%2 != 0) 
	       iconWidth--;
	    if (iconHeight%2 != 0)
	       iconHeight--;
	    
	    final int drawableX = ((width - iconWidth)/ 2) + (int)r.left;
	    final int drawableY = ((height - iconHeight)/ 2) + (int)r.top;
		    
	    icon.setBounds(0, 0, iconWidth, iconHeight);
	    
	    icon.clearColorFilter();
	    if (color!=-1) //default
	       icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		    
	    icon.setAlpha(alpha);
	    
	    // The translation is undone afterwards so later drawing calls use the original origin.
	    canvas.translate(drawableX, drawableY);	    
	    icon.draw(canvas);
	    canvas.translate(-drawableX, -drawableY);		    
	}
	
	/**
	 * Draws the whole panel and, as it goes, stores the rectangles that onTouchEvent hit-tests.
	 * Touch handling therefore reflects the most recent draw.
	 */
	private void drawMultiLine(Canvas canvas) {					
	    Paint paint = mPaint;
	    Rect textBound = new Rect();
	    RectF rect = new RectF();
	    
	    final int bulletRadius = mBorderWidth;
	    final int bulletWidth = bulletRadius*2;
	    final int leftMargin = mBorderWidth*2;
	    final int rightMargin = leftMargin;
	    final int topMargin = leftMargin;
	    final int bottomMargin = topMargin;
	    
	    final int rightBound = mWidth - rightMargin;
	    final int bottomBound = mHeight - bottomMargin;	    	    	    
	    final int leftBound = leftMargin;
	    
	    paint.setTextSize(mFontSize);
	    
	    rect.left = 0;
	    rect.top = 0;
	    rect.right = mWidth;
	    rect.bottom = mHeight;
	    // Keeps the RGB of the option color but forces the alpha to 0xD8.
	    paint.setColor(0xD8000000|TSwipe.Options.FastMessageBgColor&0x00ffffff);	    
	    canvas.drawRect(rect, paint);
	    
	    float x = leftBound;
	    float y = mOffset;
	    
	    //check bound
	    if (y > mLineHeight) {
	    	y = mLineHeight;
	    	mOffset = (int) y;
		    mHandler.removeMessages(MSG_WORDS_SLIDE);
		    
	    } else if (y < 0 && y + mWordsHeight < bottomBound) {
	    	y = (-mWordsHeight + bottomBound);
	    	mOffset = (int) y;
	    	mHandler.removeMessages(MSG_WORDS_SLIDE);
	    }
	    
	    // Baseline offset that centres the glyphs vertically within a row of mLineHeight.
	    float yAlign = ((float)mLineHeight - paint.getTextSize()) / 2
		 		   + paint.getTextSize() - paint.descent();
	    
	    for (int i=0; i<mMessages.size(); i++) {
	    	// Rows lying wholly above the top edge get an empty rect, so taps cannot reach them.
	    	if (y+mLineHeight > 0) {
	    		FastMessage m = mMessages.get(i);
	    		String word = m.word;
	    		String wordDot = word;
	    		paint.getTextBounds(word, 0, word.length(), textBound);
	    		// Removes one character at a time and appends "..." until the bullet plus the text
	    		// fits before rightBound.
	    		while (leftBound+bulletWidth+bulletRadius+textBound.width() > rightBound) {
	    			word = word.substring(0, word.length()-1);
	    			wordDot = word + "...";
	    			paint.getTextBounds(wordDot, 0, wordDot.length(), textBound);
	    		}
	    		String displayWord = wordDot;
	    		
	    		float xAlign = bulletWidth + bulletRadius; //text starts after the bullet
			    
	    		//draw line
			    x = leftBound;
			    // Draws a separator above every row except the first.
			    if (i>0 && i<mMessages.size()) {
			    	paint.setStrokeWidth(1);
				    paint.setColor(0x88000000);
				    canvas.drawLine(leftBound, y, rightBound, y, paint);
			    }
			    //draw bullet
			    paint.setColor(TSwipe.Options.FastMessageBulletColor);
			    canvas.drawCircle(x + bulletRadius, y + bulletRadius + ((mLineHeight-bulletWidth)/2), bulletRadius, paint);
			    //draw text
			    paint.setColor(TSwipe.Options.FastMessageTextColor);				    				    
			    // The row's tap area runs from the left margin to rightBound over the full row
			    // height.
			    m.r.set((int)x, (int)y, rightBound, (int)y+mLineHeight);
			    canvas.drawText(displayWord, x + xAlign, y + yAlign, paint);			    
	    	} else {
	    		mMessages.get(i).r.setEmpty();
	    	}
		    y += mLineHeight;
		    if (y >= mHeight) 
			   break;
	    }
	    
	    //draw button column
	    rect.left = mWidth - mLineHeight;
	    rect.top = 0;	    
	    rect.right = mWidth;
	    rect.bottom = mHeight;	
	    paint.setColor(0x88000000);
	    canvas.drawRect(rect, paint);
	    
	    // The top cell of the column becomes the hide button: an X in float mode, otherwise four
	    // triangles pointing inward. Example: a 30 px inset cell gives arrowWidth 10, half 5 and
	    // arrowHeight 7.
	    rect.left = mWidth - mLineHeight;;
	    rect.top = 0;
	    rect.right = mWidth;
	    rect.bottom = mLineHeight;
	    mFullScreenRect.set(rect);
	    if (mFloatMode) {
	    	rect.inset(mBorderWidth, mBorderWidth);
	    	
	    	paint.setColor(0xFFFFFFFF);
	    	paint.setStrokeWidth((int)UIMetrics.getWidthPerMM(0.5f));
		    canvas.drawLine(rect.left, rect.top, rect.right, rect.bottom, paint);
		    canvas.drawLine(rect.right, rect.top, rect.left, rect.bottom, paint);
		    paint.setStrokeWidth(0);
	    } else {
	    	rect.inset(mBorderWidth, mBorderWidth);	    	
		    Path path = new Path();
		    final int arrowWidth = (int) (rect.width()/3);
		    final int arrowWidthHalf = arrowWidth/2;
		    final int arrowHeight = (int) (arrowWidth / 1.414);
		    //top
		    path.moveTo(rect.left + arrowWidth, rect.top);
		    path.lineTo(rect.left + arrowWidth*2, rect.top);
		    path.lineTo(rect.left + arrowWidth + arrowWidthHalf, rect.top + arrowHeight);
		    //right
		    path.moveTo(rect.right, rect.top + arrowWidth);
		    path.lineTo(rect.right, rect.top + arrowWidth*2);
		    path.lineTo(rect.right - arrowHeight, rect.top + arrowWidth + arrowWidthHalf);
		    //left
		    path.moveTo(rect.left, rect.top + arrowWidth);
		    path.lineTo(rect.left, rect.top + arrowWidth*2);
		    path.lineTo(rect.left + arrowHeight, rect.top + arrowWidth + arrowWidthHalf);
		    //bottom
		    path.moveTo(rect.left + arrowWidth, rect.bottom);
		    path.lineTo(rect.left + arrowWidth*2, rect.bottom);
		    path.lineTo(rect.left + arrowWidth + arrowWidthHalf, rect.bottom - arrowHeight);
		    
		    paint.setColor(0xFFFFFFFF);
		    canvas.drawPath(path, paint);
	    }
	
	    // The voice buttons appear only when voice recognition is on. Revoice takes the
	    // second-to-last cell and only for TYPE_VOICE; it is green when continuous input is on and
	    // faint white otherwise. Voice takes the last cell. Empty rects turn off their tap
	    // branches.
	    if (TSwipe.Options.VoiceRecognitionOn) {
	    	//draw revoice button
	    	if (mType == TYPE_VOICE) {
			    rect.left = mWidth - mLineHeight;;
			    rect.top = mHeight - mLineHeight - mLineHeight;
			    rect.right = mWidth;
			    rect.bottom = mHeight - mLineHeight;
			    mRevoiceRect.set(rect);
			    
			    if (mIsContinuousVoiceInput)
			    	drawIcon(canvas, mKeySymRevoice, rect, Color.rgb(147, 213, 0), 255);
			    else
			    	drawIcon(canvas, mKeySymRevoice, rect, 0xFFFFFFFF, 64);
	    	} else {
	    		mRevoiceRect.setEmpty();
	    	}
	    	
	    	//draw voice button
		    rect.left = mWidth - mLineHeight;;
		    rect.top = mHeight - mLineHeight;
		    rect.right = mWidth;
		    rect.bottom = mHeight;
		    mVoiceRect.set(rect);
		    
		    drawIcon(canvas, mKeySymVoice, rect, 0xFFFFFFFF, 255);
		    
		} else {
			mRevoiceRect.setEmpty();
			mVoiceRect.setEmpty();
		}
	}
	
	@Override 
    protected void onDraw(Canvas canvas) {
		// drawMultiLine still runs when canvas is null.
		if (canvas != null) {
	        super.onDraw(canvas);
		}
        drawMultiLine(canvas);
    }
        
    @Override 
    public boolean onTouchEvent (MotionEvent event) {
        event.getEventTime();
 		int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
    	switch (action) {
    	// A press resets the drag state and cancels pending timers. It starts the 300 ms hide
    	// timer on the top button, or the 1000 ms long-press timer on a row.
    	case MotionEvent.ACTION_DOWN:
    		mTouchY = y;
    		mTouchMoveY = y;
    		mTouchLastMoveY = y;
    		mTouchOffset = mOffset;
    		mLongPress = false;
    		mSlide = false;
    		mHandler.removeMessages(MSG_WORDS_SLIDE);    		
    		mHandler.removeMessages(MSG_LONG_PRESS);
    		mHandler.removeMessages(MSG_HIDE);
    		
        	if (mFullScreenRect.contains(x, y)) {
        		Message msg = mHandler.obtainMessage(MSG_HIDE);
        		mHandler.sendMessageDelayed(msg, 300);
        	} else {    		
	        	for (int i=0; i<mMessages.size(); i++) {
        			FastMessage m = mMessages.get(i);
        			if (m.r.contains(x, y)) {
        				Message msg = mHandler.obtainMessage(MSG_LONG_PRESS);
                		mHandler.sendMessageDelayed(msg, 1000);
                		break;
        			}
	        	}
        	}        	
    		break;
    	// A release counts as a tap only when there was no slide and no long press. The buttons
    	// are checked before the rows.
    	case MotionEvent.ACTION_UP:
    		mHandler.removeMessages(MSG_LONG_PRESS);
    		mHandler.removeMessages(MSG_HIDE);
    		if (!mSlide) {
    			if (!mLongPress) {
	    			if (mFullScreenRect.contains(x, y)) {
	    				mService.hideFastMessagesPopup(false);
	    			} else if (mRevoiceRect.contains(x, y)) {
	    				// Switches continuous voice input on or off and redraws so the revoice
	    				// icon changes.
	    				if (mIsContinuousVoiceInput)
	    					mIsContinuousVoiceInput = false;
	    				else
	    					mIsContinuousVoiceInput = true;	    				
	    				invalidate();
	    			} else if (mVoiceRect.contains(x, y)) {
	    				mService.hideFastMessagesPopup(true);
	    			} else {	    				
			        	for (int i=0; i<mMessages.size(); i++) {
		        			FastMessage m = mMessages.get(i);
		        			if (m.r.contains(x, y)) {
		        				// For voice results, a one-character word is sent as a single char
		        				// and anything longer as a suggestion at index -1. Hiding passes
		        				// the continuous flag along. Fast messages pass their row index
		        				// instead.
		        				if (mType == TYPE_VOICE) {
		        					mService.updateShift(false);
		        					if (m.word.length() == 1) {
		        						mService.onChar(m.word.charAt(0));
		        					} else {
		        						mService.pickSuggestionManually(-1, m.word, 8, true);
		        					}
		        					mService.hideFastMessagesPopup(mIsContinuousVoiceInput);
		        				} else {
			        				mService.pickSuggestionManually(i, m.word, 8, false);
			        				mService.hideFastMessagesPopup(false);
		        				}
		        				break;
		        			}
			        	}
	    			}
    			}
    		} else {
    			// The fling starts only when scrolling is allowed. Its step is the last move
    			// delta, so a faster drag goes further, and its sign gives the direction.
    			if (mSlideV) {
	    			mSlideForce = 20;
	    			mSlideWidth = mTouchMoveY - mTouchLastMoveY;
		            Message msg = mHandler.obtainMessage(MSG_WORDS_SLIDE);       
		            mHandler.sendMessageDelayed(msg, 50);
    			}
    		}
    		invalidate();
    		break;
    	// mOffset follows the finger. Passing the mBorderWidth threshold marks a slide and cancels
    	// both timers. Below the threshold, before any slide, the offset stays put, and it never
    	// moves when scrolling is not allowed.
    	case MotionEvent.ACTION_MOVE:
    		mTouchLastMoveY = mTouchMoveY;
    		mTouchMoveY = y;
    		mOffset = mTouchOffset + (y-mTouchY);    		
    		if (Math.abs(mOffset - mTouchOffset) > mBorderWidth) {
    			mSlide = true;
    			mHandler.removeMessages(MSG_LONG_PRESS);
    			mHandler.removeMessages(MSG_HIDE);
    		} else {
    			if (!mSlide) {
    				mOffset = mTouchOffset;    				
    			}
    		}
    		if (!mSlideV) {
    			mOffset = mTouchOffset;
    		}
    		invalidate();
    		break;
    	}
		// Every event is consumed.
		return true;
	}	
	
	/**
	 * A positive height makes a floating panel of that height with rows of the configured height.
	 * Otherwise the view is a single row tall. The font size is the row height minus three border
	 * widths.
	 */
	public void initView(TSwipe service, int width, int height) {
		mService = service;
		
		mWidth = width;
		if (height > 0) {
			mHeight = height;
			mFloatMode = true;
			mLineHeight = (int)UIMetrics.getHeightPerMM(TSwipe.Options.FastMessageLineHeight);
		} else {
			mHeight = (int)UIMetrics.getHeightPerMM(TSwipe.Options.FastMessageLineHeight);
			mLineHeight = mHeight;
		}
		
		mBorderWidth = UIMetrics.WidthPer1MM;
	    mFontSize = mLineHeight - mBorderWidth*3;
	    
	    mOffset = mLineHeight;
	    
	    mPaint.setAntiAlias(true);
	    mPaint.setStrokeWidth(0);
	    mPaint.setTextSize(mFontSize);
	    
	    calWordsDimensions();
	}
	
	/**
	 * Scrolling is allowed only when the rows fill at least the view height minus one row.
	 * Example: rows of 40 and height 200 allow scrolling with 4 rows (160) but not with 3 (120).
	 */
	private void checkSlide() {
		if (mWordsHeight < mHeight - mLineHeight) {
			mSlideV = false;
		} else {
			mSlideV = true;
		}
	}
	
	/**
	 * Must run again whenever the row count or the row height changes, since it also updates
	 * mSlideV.
	 */
	private void calWordsDimensions() {
		mWordsHeight = 0;
		if (mMessages.size() > 0) {
		    mWordsHeight = mLineHeight * mMessages.size();
	    	
		}
		checkSlide();		
	}
	
	/**
	 * Replaces all rows with string copies of the given items and scrolls back to the start. A
	 * null or empty list leaves no rows.
	 */
	public void setMessages(List<CharSequence> messages, int type, boolean isContinuousVoiceInpu) {
		mType = type;
		mIsContinuousVoiceInput = isContinuousVoiceInpu;
		
		mMessages.clear();
	    mOffset = mLineHeight;
		if (messages != null && messages.size() > 0) {
		    for (int i=0; i<messages.size(); i++) {
		    	FastMessage w = new FastMessage();
		    	w.word = messages.get(i).toString();
		    	mMessages.add(w);
		    }
		}
	    calWordsDimensions();

	    invalidate();
	}
			
	/**
	 * Takes effect on the next draw; no redraw is requested here.
	 */
	public void setFont(Typeface face) {
		mPaint.setTypeface(face);
	}
}
