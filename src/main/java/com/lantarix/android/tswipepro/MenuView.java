/*
 * Draws a horizontal strip of icon-and-title items that can be dragged sideways and keeps gliding
 * after release, and passes a tap on an item to an OnClickListener with the item's index. initView
 * must run before addItem, because the item width that addItem multiplies by comes from it. Each
 * draw lays out the items from mOffset, stores the rectangles that onTouchEvent hit-tests on
 * release, and decides whether the strip may scroll. The glide is a chain of Handler messages that
 * shift mOffset and redraw.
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

public class MenuView extends View {
    public interface OnClickListener {
        void onClick(MenuView view, int itemIndex);
    }

    private static final int MSG_TABS_SLIDE = 1;
    private static final int MSG_LONG_PRESS = 2;
    private static final int MSG_HIDE = 3;

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TABS_SLIDE:
                    // Each tick shifts mOffset by mSlideWidth * force / 10, moves force one step
                    // toward 0 and reposts itself after 50 ms. Starting from force 20 and width 6,
                    // the steps are 12, 11, 10, 10, 9 ... 0, about 118 pixels over one second.
                    if (mSlideForce != 0) {
                        if (mSlideForce < 0) {
                            mOffset -= mSlideWidth * -mSlideForce / 10;
                            mSlideForce += 1;
                        } else
                        if (mSlideForce > 0) {
                            mOffset += mSlideWidth * mSlideForce / 10;
                            mSlideForce -= 1;
                        }

                        Message msgRepeat = Message.obtain(this, MSG_TABS_SLIDE);
                        sendMessageDelayed(msgRepeat, 50);

                        invalidate();
                    }
                break;

                // Either message marks the gesture as a long press, so the release is not treated
                // as a click.
                case MSG_LONG_PRESS:
                    mLongPress = true;
                break;

                case MSG_HIDE:
                    mLongPress = true;
                break;
            }
        }
    };

    ArrayList<MenuItem> mItems = new ArrayList<MenuItem>();
    private OnClickListener mOnClickListener;
    private int mTouchX;
    private int mTouchOffset = 0;
    /**
     * The two latest move positions; their difference is the finger's last step, which becomes the
     * glide speed.
     */
    private int mTouchMoveX;
    private int mTouchLastMoveX;
    /**
     * True when the items are wider than the view, which allows sideways scrolling; checkSlide
     * recomputes it.
     */
    private boolean mSlideH;
    private int mOffset = 0;

    private boolean mLongPress;
    private boolean mSlide;
    private long mSlideForce;
    private long mSlideWidth;

    private int mWidthMM = 0;
    private int mBorderWidth;
    private int mItemWidth;
    private int mItemsWidth;
    private int mFontSize;

    private Paint mPaint = new Paint();

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuView(Context context) {
        super(context);
    }

    private void drawTab(Canvas canvas) {
        Paint paint = mPaint;
        Rect textBound = new Rect();
        RectF rect = new RectF();
        float x;
        int width = getWidth();
        int height = getHeight();
        int itemsLeft = mBorderWidth;
        int itemsRight = width - itemsLeft;
        float y = mBorderWidth;

        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(mFontSize);

        rect.left = 0;
        rect.top = 0;
        rect.right = width;
        rect.bottom = height;
        paint.setColor(0xFF202020);
        canvas.drawRect(rect, paint);

        // The strip may not start to the right of the left border, nor, once shifted left, end
        // before the right border; pinning it also stops any glide. Example: width 480, border 8
        // and 800 pixels of items at offset -400 end at 400, short of 472, so the offset becomes
        // -800 + 472 = -328.
        x = mOffset;

        // keep the item strip within the view's borders
        if (x > itemsLeft) {
            x = itemsLeft;
            mOffset = (int)x;
            mHandler.removeMessages(MSG_TABS_SLIDE);
        } else
        if (x < 0 && mItemsWidth + x < itemsRight ) {
            x = -mItemsWidth + itemsRight;
            mOffset = (int)x;
            mHandler.removeMessages(MSG_TABS_SLIDE);
        }

        int xAlign;
        int iconSize;
        Drawable icon;

        MenuItem item;

        for (int i = 0; i < mItems.size(); i++) {
            item = mItems.get(i);
            rect.left = x;
            rect.top = 0;
            rect.right = x + mItemWidth;
            rect.bottom = height + y - mBorderWidth;
            item.r.set(rect);

            // The icon side is the least of the item width less two borders, the height less three
            // borders and the font size, and the icon's intrinsic width. With item 80, border 8,
            // height 100, font 16 and a 48-pixel icon, these give 64, then 60, then 48, centred at
            // 16. The icon must not be null.
            iconSize = mItemWidth - mBorderWidth * 2;
            if (iconSize > height - mBorderWidth * 3 - mFontSize) {
                iconSize = height - mBorderWidth * 3 - mFontSize;
            }
            if (iconSize > item.d.getIntrinsicWidth()) {
                iconSize = item.d.getIntrinsicWidth();
            }
            xAlign = (mItemWidth - iconSize) / 2;

            canvas.translate(xAlign + x, y);
            icon = item.d;
            icon.setBounds(0, 0, iconSize, iconSize);
            icon.draw(canvas);
            canvas.translate(-(xAlign + x), -y);

            paint.setColor(0xFFFFFFFF);
            paint.getTextBounds(item.title, 0, item.title.length(), textBound);
            xAlign = (mItemWidth - textBound.width()) / 2;
            canvas.drawText(item.title, xAlign + x, height - mBorderWidth * 2, paint);

            x += mItemWidth;
        }
        // Recomputed on each draw because getWidth is 0 until layout, and addItem may run before
        // that.
        checkSlide();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (canvas != null) {
            super.onDraw(canvas);
        }
        drawTab(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        long timeEvent = event.getEventTime();
        int action = event.getAction();
        int x, y;

        x = (int)event.getX();
        y = (int)event.getY();

        switch (action) {
            // A new touch stops any glide and any pending long-press or hide message, then saves
            // the start point and the current offset.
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

                // A tap without a drag or long press goes to the first item whose stored rectangle
                // holds the release point; a tap on a gap does nothing.
                if (!mSlide) {
                    if (!mLongPress) {
                        MenuItem item;
                        for (int i = 0; i < mItems.size(); i++) {
                            item = mItems.get(i);
                            if (item.r.contains(x, y)) {
                                if (mOnClickListener != null) {
                                    mOnClickListener.onClick(this, i);
                                    invalidate();
                                }
                                break;
                            }
                        }
                    }
                } else
                if (mSlideH) {
                    // After a drag on a scrollable strip, a glide starts at force 20 with the last
                    // move step as speed. Moves at x 200 then 194 give -6, so the strip keeps
                    // going left.
                    mSlideForce = 20;
                    mSlideWidth = mTouchMoveX - mTouchLastMoveX;

                    Message msg = mHandler.obtainMessage(MSG_TABS_SLIDE);
                    mHandler.sendMessageDelayed(msg, 50);
                }

                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                mTouchLastMoveX = mTouchMoveX;
                mTouchMoveX = x;
                mOffset = mTouchOffset + (x - mTouchX);

                // Movement of more than mBorderWidth pixels from the down point begins a drag and
                // cancels long-press and hide. Smaller movement before any drag snaps back, so a
                // shaky tap does not scroll.
                if (Math.abs(mOffset - mTouchOffset) > mBorderWidth) {
                    // drag
                    mSlide = true;
                    mHandler.removeMessages(MSG_LONG_PRESS);
                    mHandler.removeMessages(MSG_HIDE);
                } else
                if (!mSlide) {
                    mOffset = mTouchOffset;
                }

                // When the items fit in the view, the offset stays at its down value whatever the
                // finger does.
                if (!mSlideH) {
                    mOffset = mTouchOffset;
                }

                invalidate();

                break;
        }

        return true;
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * All sizes scale from the given per-millimetre width: for 8, the border is 8, each item 80
     * and the font 16, and the strip starts 8 pixels in.
     */
    public void initView(int widthMM) {
        mWidthMM = widthMM;
        mBorderWidth = mWidthMM;
        mItemWidth = mWidthMM * 10;
        mItemsWidth = 0;
        mFontSize = mWidthMM * 2;
        mOffset = mBorderWidth;

        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(0);
        mPaint.setTextSize(mFontSize);
    }

    private void checkSlide() {
        if (mItemsWidth < getWidth() - mBorderWidth * 2) {
            mSlideH = false;
        } else {
            mSlideH = true;
        }
    }

    public void addItem(String title, Drawable icon) {
        MenuItem item = new MenuItem();
        item.title = title;
        item.d = icon;

        mItems.add(item);
        // Example: six items of 80 make 480; before initView runs, the item width, and so this
        // total, is 0.
        mItemsWidth = mItems.size() * mItemWidth;

        checkSlide();

        invalidate();
    }

    public int getItemCount() {
        return mItems.size();
    }

    public String getItemTitle(int itemIndex) {
        if (itemIndex < 0 || itemIndex >= mItems.size()) {
            return "";
        }

        MenuItem item = mItems.get(itemIndex);
        return item.title;
    }
}
