/*
 * Draws a horizontal strip of icon-and-title tabs that can be dragged and flung sideways when the
 * strip is wider than the view. initView fixes all sizes from one millimetre in pixels. drawTab
 * clamps the scroll offset, paints each item and records its rectangle. onTouchEvent uses those
 * rectangles to turn a tap into a listener call. A drag moves mOffset, and on release a Handler
 * loop keeps moving it in shrinking 50 ms steps until the force reaches zero or drawTab hits a
 * clamp. checkSlide decides whether dragging is allowed, by comparing the total item width with
 * the view width.
 */
package com.lantarix.android.tswipepro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class TabView extends View {

	/**
	 * One millimetre in pixels. It is the border and padding size and also the drag distance that
	 * starts a slide.
	 */
	private int mBorderWidth;
	private int mItemWidth;
	/**
	 * Sum of all item widths and gaps, kept by addItem.
	 */
	private int mItemsWidth;
	private int mFontSize;
	private boolean mSlide;
	/**
	 * True when the strip is too wide for the view, which is the only case in which drags and
	 * flings move it.
	 */
	private boolean mSlideH;
	private boolean mLongPress;
	private int mTouchX;
	/**
	 * The last two X positions of a drag. Their difference becomes the fling speed.
	 */
	private int mTouchMoveX;
	private int mTouchLastMoveX;
	/**
	 * Remaining fling steps. ACTION_UP sets it to 20 and each tick moves it one step toward zero.
	 */
	private long mSlideForce;
	private long mSlideWidth;
	
	private static final int MSG_TABS_SLIDE = 1;
	private static final int MSG_LONG_PRESS = 2;
	private static final int MSG_HIDE = 3;
	
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TABS_SLIDE:
				// Decaying fling of the tab strip
				if (mSlideForce != 0) {
					if (mSlideForce < 0) {
						mOffset -= mSlideWidth * -(mSlideForce) / 10;
						++mSlideForce;
					} else if (mSlideForce > 0) {
						mOffset += mSlideWidth * mSlideForce / 10;
						--mSlideForce;
					}
					Message tmsg = Message.obtain(this, MSG_TABS_SLIDE);
					sendMessageDelayed(tmsg, 50);
					invalidate();
				}
				break;
			// Once set, this flag keeps ACTION_UP from treating the touch as a tab tap.
			case MSG_LONG_PRESS:
				mLongPress = true;
				break;
			case MSG_HIDE:
				mLongPress = true;
				break;
			default:
				break;
			}
		}
	};

	public interface OnChangeListener{
		public void onChanged(TabView tv, int itemIndex);	
	}
	
	/**
	 * List order defines the item indices reported to the listener.
	 */
	ArrayList<TabItem> mItems = new ArrayList<TabItem>();
	
	private int mCurrentItemIndex = 0;
	private int mTouchOffset = 0;
	/**
	 * X position of the strip's left edge. It starts at mBorderWidth and goes negative when the
	 * strip is scrolled left.
	 */
	private int mOffset = 0;
	
	private int mWidthMM = 0;

	private Paint mPaint = new Paint();
	
	private OnChangeListener mOnChangeListener;

	public TabView(Context context) {
		super(context);
	}

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Also lays out the items, so tap hit-testing depends on the geometry of the last draw.
	 */
	private void drawTab(Canvas canvas) {
		Paint paint = mPaint;
		Rect bound = new Rect();
		RectF rect = new RectF();
		int w = getWidth();
		int h = getHeight();
		int x = 0, y = 0;

		Typeface tf;
		
		tf = Typeface.DEFAULT;
		
		paint.setTypeface(tf);
		paint.setTextSize(mFontSize);

		rect.left = 0;
		rect.top = 0;
		rect.right = w;
		rect.bottom = h;
		paint.setColor(0xff202020);
		canvas.drawRect(rect, paint);

		x = mOffset;
		y = mBorderWidth;
		// Keep the strip within its borders
		if (x > mBorderWidth){
			x = mBorderWidth;
			mOffset = x; 
			mHandler.removeMessages(MSG_TABS_SLIDE);
		}else if(x < 0 && mItemsWidth + x < w - mBorderWidth){
			x = -mItemsWidth + w - mBorderWidth;
			mOffset = x; 
			mHandler.removeMessages(MSG_TABS_SLIDE);
		}
		
		for(int i = 0; i < mItems.size(); ++i){
			TabItem item = mItems.get(i);
			// The gap is placed before the item, so a first item's gap indents the whole strip.
			x += item.gapWidth;
			rect.left = x;
			rect.top = 0;
			rect.right = x + mItemWidth;
			rect.bottom = y + h - mBorderWidth;
			// Copied so onTouchEvent can hit-test against where the item was actually drawn.
			item.r.set(rect);

			if(mCurrentItemIndex == i){
				paint.setColor(0xff404040);
				canvas.drawRect(rect, paint);
			}

			// The bottom bar spans the whole view and is repainted on every pass of the loop.
			rect.left = 0;
			rect.top = h - mBorderWidth;
			rect.right = w;
			rect.bottom = h;
			paint.setColor(0xff404040);
			canvas.drawRect(rect, paint);

			// The icon is square, limited by the item width less two borders, by the height left
			// over after the text and three borders, and by its own intrinsic width. Example with
			// a base unit of 6 and h = 80: tw = 72 - 12 = 60, th = 80 - 18 - 12 = 50, so the icon
			// is 50 px, centred with an offset of 11.
			int tw = mItemWidth - mBorderWidth * 2;
			int th = h - mBorderWidth * 3 - mFontSize;
			if(tw > th){
				tw = th;
			}
			// Each item needs a non-null drawable, because it is dereferenced here.
			if(tw > item.d.getIntrinsicWidth()){
				tw = item.d.getIntrinsicWidth();
			}
			int off = (mItemWidth - tw) / 2;
			canvas.translate(off + x, y);
			item.d.setBounds(0, 0, tw, tw);
			item.d.draw(canvas);
			canvas.translate(-(off + x), -y);
			
			paint.setColor(item.color);
			paint.getTextBounds(item.title, 0, item.title.length(), bound);
			off = (mItemWidth - bound.width()) / 2;
			// The title is centred horizontally, with its baseline two borders above the bottom.
			canvas.drawText(item.title, off + x, h - mBorderWidth * 2, paint);

			x += mItemWidth;
		}
		
		// Rechecked on each draw because the view width may change after addItem.
		checkSlide();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(canvas != null){
			super.onDraw(canvas);
		}
		drawTab(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		me.getEventTime();
		int action = me.getAction();
		int x = (int) me.getX();
		int y = (int) me.getY();

		switch (action) {
		// Records where the gesture started and stops any running fling.
		case MotionEvent.ACTION_DOWN:
			mTouchX = x;
			mTouchMoveX = x;
			mTouchLastMoveX = x;
			mTouchOffset = mOffset;
			mLongPress = false;
			mSlide = false;
			mHandler.removeMessages(MSG_TABS_SLIDE);
			mHandler.removeMessages(MSG_LONG_PRESS);
			mHandler.removeMessages(MSG_HIDE);
			break;

		case MotionEvent.ACTION_UP:
			mHandler.removeMessages(MSG_LONG_PRESS);
			mHandler.removeMessages(MSG_HIDE);
			// A slide releases into a fling only when scrolling is allowed. The speed is the X
			// change between the last two move events.
			if (mSlide) {
				if (mSlideH) {
					mSlideForce = 20;
					mSlideWidth = mTouchMoveX - mTouchLastMoveX;
					Message tmsg = mHandler.obtainMessage(MSG_TABS_SLIDE);
					mHandler.sendMessageDelayed(tmsg, 50);
				}
			} else if(!mLongPress){
				for(int i = 0; i < mItems.size(); ++i){
					TabItem item = mItems.get(i);
					if (item.r.contains(x, y)) {
						if (mOnChangeListener != null) {
							mOnChangeListener.onChanged(this, i);
							mCurrentItemIndex = i;
							invalidate();
						}
						break;
					}
				}
			}
			invalidate();
			break;

		case MotionEvent.ACTION_MOVE:
			mTouchLastMoveX = mTouchMoveX;
			mTouchMoveX = x;
			// The strip follows the finger. Movement within mBorderWidth snaps back until a slide
			// starts, and once started it stays on for the gesture. When the strip fits the view
			// it always snaps back.
			mOffset = mTouchOffset + (x - mTouchX);
			if (Math.abs(mOffset - mTouchOffset) > mBorderWidth) {
				mSlide = true;
				mHandler.removeMessages(MSG_LONG_PRESS);
				mHandler.removeMessages(MSG_HIDE);
			}else if (!mSlide) {
				mOffset = mTouchOffset;
			}
			if (!mSlideH) {
				mOffset = mTouchOffset;
			}
			invalidate();
			break;

		default:
			break;
		}
		
		
		return true;
	}
	
	public void setOnChangeListener(OnChangeListener listener){
		mOnChangeListener = listener;
	}
	
	/**
	 * Sizes are in multiples of the pixels-per-millimetre value: items 12 mm wide, text 2 mm,
	 * borders 1 mm. Until this runs they are all zero.
	 */
	public void initView(int widthMM){
		mWidthMM = widthMM;
		mBorderWidth = mWidthMM;
		mItemWidth = mWidthMM * 12;
		mItemsWidth = 0;
		mFontSize = mWidthMM * 2;
		mOffset = mBorderWidth;
		
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(0);
		mPaint.setTextSize(mFontSize);
	}
	
	/**
	 * Example: with w = 480 and a border of 6, scrolling turns on once the items take 468 px or
	 * more.
	 */
	private void checkSlide(){
		if (mItemsWidth < getWidth() - mBorderWidth * 2) {
			mSlideH = false;
		} else {
			mSlideH = true;
		}		
	}

	public void addItem(String title, Drawable d, int color, int gapWidth){
		TabItem item = new TabItem();
		item.title = title;
		item.d = d;
		item.color = color;
		item.gapWidth = gapWidth;
		mItems.add(item);
		// The total width includes the gap widths.
		mItemsWidth = mItems.size() * mItemWidth;
		for (TabItem it : mItems) {
			mItemsWidth += it.gapWidth;
		}
		checkSlide();
		invalidate();
	}
	
	public int getItemCount(){
		return mItems.size();
	}
	
	public void setCurrentItemIndex(int currentItemIndex){
		mCurrentItemIndex = currentItemIndex;
		invalidate();
	}
	
	/**
	 * An index out of range yields an empty title instead of throwing.
	 */
	public String getItemTitle(int index){
		if(index >= 0 && index < mItems.size()){
			return mItems.get(index).title;
		} else{
			return "";
		}
	}
}
