/*
 * Shows a vertically scrollable list of font entries on a black background. Each row shows the
 * font's name in that font's own typeface above a grey alphabet sample, and the row whose file
 * name matches the one given to setSelectedFileName is highlighted. Entries come from addFont, and
 * clear empties the list. Drawing records each row's on-screen rectangle and the view size, and
 * touch handling reads them back: a tap reports the row under the finger to the listener. A drag
 * moves the list, and releasing starts a fling or a bounce back, animated by handler messages
 * every 50 ms. All sizes are given in millimetres and converted to pixels from the screen density.
 */
package com.lantarix.android.tswipepro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

public class FontsView extends View {
	public static final int MODE_SINGLE_LINE = 0x01;
	public static final int MODE_MULTI_LINE = 0x02;

	public static final int TYPE_NORMAL = 0x00;
	public static final int TYPE_FAST_WORD = 0x01;
	public static final int TYPE_EMOTION = 0x02;
	public static final int TYPE_SYMBOL = 0x03;
	public static final int TYPE_MATH_SYMBOL = 0x04;

	private OnChangeListener mOnChangeListener;
	private int mScreenDensityDpi;
	public static int mScreenWidth;
	public static int mScreenHeight;

	private static final int MSG_WORDS_SLIDE = 1;
	private static final int MSG_WORDS_REFLECT = 2;

	private boolean mSlide;
	private boolean mSlideV;
	private int mTouchOffset = 0;
	private int mOffset = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	private int mDisplayHeight = 0;
	private int mTouchY;
	private int mTouchMoveY;
	private int mTouchLastMoveY;
	private boolean mLongPress;
	private int mLineHeight;
	private int mFontSize;
	private int mBorderWidth;

	private long mSlideWidth;
	private long mSlideForce;
	private String mSelectedFileName;

	private Paint mPaint = new Paint();

	ArrayList<Font> mFonts = new ArrayList<Font>();

	private int mFontsHeight;

	public interface OnChangeListener {
		public void onChanged(FontsView v, boolean isAsset, String fileName);
	}

	class Font {
		public boolean isAsset;
		public String fileName;
		public String name;
		public Typeface typeFace;
		public Rect r;

		public Font() {
			clear();
		}

		public void clear() {
			isAsset = false;
			fileName = "";
			name = "";
			typeFace = null;
			r = new Rect();
		}
	}

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_WORDS_SLIDE:
				// The force moves one step toward zero per tick, so a fling from 20 ends after 20
				// ticks. In total it moves at most about 21 times mSlideWidth, and past either end
				// it bounces back instead.
				if (mSlideForce != 0) {
					if (mSlideForce < 0) {
						// A negative force with a positive width lowers mOffset, which moves the
						// rows upward. A negative width from an upward drag reverses the
						// direction.
						mOffset -= mSlideWidth * -mSlideForce / 10;
						mSlideForce += 1;
					} else if (mSlideForce > 0) {
						mOffset += mSlideWidth * mSlideForce / 10;
						mSlideForce -= 1;
					}
					// A positive offset means the first row has been pulled below the top edge.
					if (mOffset > 0) { // at top
						mSlideForce = -20;
						mSlideWidth = (int) getHeightPerMM(20);
						sendMessageDelayed(Message.obtain(this, MSG_WORDS_REFLECT), 50);
					} else if (mOffset < 0
							&& mOffset < mHeight - mBorderWidth * 2 - mFontsHeight) { // at bottom
						mSlideForce = 20;
						mSlideWidth = (int) getHeightPerMM(20);
						sendMessageDelayed(Message.obtain(this, MSG_WORDS_REFLECT), 50);
					} else {
						Message nMsg = Message.obtain(this, MSG_WORDS_SLIDE);
						sendMessageDelayed(nMsg, 50);
					}

					invalidate();
				}
				break;
			// Returns the list to its limit at a constant speed, because the force is not decayed
			// here. At 160 dpi the width is 20 mm, about 125 px, and a force of ±20 gives 250 px
			// per tick until the offset is clamped.
			case MSG_WORDS_REFLECT:
				int maxOffset;

				if (mSlideForce != 0) {
					if (mSlideForce < 0) {
						mOffset -= mSlideWidth * -mSlideForce / 10;
						if (mOffset <= 0) {
							mOffset = 0;
							mSlideForce = 0;
						}
					} else if (mSlideForce > 0) {
						mOffset += mSlideWidth * mSlideForce / 10;

						maxOffset = 0;
						// When all rows fit within the display height, the bottom limit is 0, so
						// the list snaps back to the top.
						if (mFontsHeight < mDisplayHeight) {
							maxOffset = 0;
						} else {
							maxOffset = mHeight - mBorderWidth * 2
									- mFontsHeight ;
						}
						if (mOffset >= maxOffset) {
							mOffset = maxOffset;
							mSlideForce = 0;
						}
					}
					// This is rescheduled even after the clamp sets the force to 0, so one more
					// tick runs and stops at the check above.
					Message nMsg = Message.obtain(this, MSG_WORDS_REFLECT);
					sendMessageDelayed(nMsg, 50);

					invalidate();
				}
				break;
			}
		}
	};

	public FontsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public FontsView(Context context) {
		super(context);
		initView();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvas != null) {
			super.onDraw(canvas);
		}

		drawMultiLine(canvas);

	}

	private void drawMultiLine(Canvas canvas) {
		// These sizes are refreshed on each draw, and onTouchEvent and the bounce animation read
		// them between draws.
		mWidth = getWidth();
		mHeight = getHeight();

		mDisplayHeight = mHeight - mBorderWidth * 4;
		Paint p = mPaint;
		Rect r = new Rect();
		RectF rf = new RectF();

		int wordsLeft = mBorderWidth * 2;
		int wordsRight = mWidth - wordsLeft;

		p.setTextSize(mFontSize);
		rf.left = 0;
		rf.top = 0;
		rf.right = mWidth;
		rf.bottom = mHeight;
		p.setColor(Color.BLACK);
		canvas.drawRect(rf, p);

		float x = wordsLeft;
		float y = mOffset;
		for (int i = 0; i < mFonts.size(); i++) {
			Font f = mFonts.get(i);
			try {
				// The typeface is loaded on first draw and cached on the Font. An empty file name
				// uses the default typeface.
				if (f.typeFace == null) {
					if (f.fileName.length() == 0) {
						f.typeFace = Typeface.DEFAULT;
					} else {
						if (f.isAsset) {
							f.typeFace = Typeface.createFromAsset(getContext()
									.getAssets(), f.fileName);
						} else {
							f.typeFace = Typeface.createFromFile(f.fileName);
						}
					}
				}

				boolean isSelected = (mSelectedFileName.compareTo(f.fileName) == 0);

				if (isSelected) {
					rf.left = 0;
					rf.top = y;
					rf.right = mWidth;
					rf.bottom = mLineHeight + y;
					p.setColor(Color.WHITE);
					canvas.drawRect(rf, p);
				}

				// At 160 dpi, a line height of 62 and a border of 6 give a name size of 31 - 6 =
				// 25 and a sample size of 62 - 25 - 18 = 19.
				int nameFontSize = mLineHeight / 2 - mBorderWidth;

				p.setTextSize(nameFontSize);
				p.setTypeface(f.typeFace);
				p.getTextBounds(f.name, 0, f.name.length(), r);

				// Draws a separator above every row except the first.
				if (i > 0 && i < mFonts.size()) {
					p.setStrokeWidth(1);
					p.setColor(Color.WHITE);
					canvas.drawLine(wordsLeft, y, wordsRight, y, p);
				}
				// Saves this row's bounds at the current scroll offset, and ACTION_UP hit-tests
				// taps against them.
				f.r.set(0, (int) y, mWidth, (int) y + mLineHeight);

				if (isSelected) {
					p.setColor(Color.rgb(0xff, 0xb0, 0x00));
				} else {
					p.setColor(Color.rgb(0x93, 0xd5, 0x00));
				}
				canvas.drawText(f.name, x, nameFontSize + y, p);

				p.setTextSize(mLineHeight - nameFontSize - mBorderWidth * 3);
				p.setColor(Color.GRAY);
				// The sample's baseline is placed one border width below the name, at the sample's
				// text size. With the numbers above that is y + 25 + 6 + 19 = y + 50.
				canvas.drawText("abcdefghijklmnopqrstuvwxyz", x, nameFontSize
						+ y + mBorderWidth + p.getTextSize(), p);

				y += mLineHeight;
				// Stops at the first row whose top reaches the bottom edge. Rows scrolled above
				// the top are still drawn.
				if (y >= mHeight) {
					break;
				}
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * The return value is always true, so this view consumes every touch.
	 */
	public boolean onTouchEvent(MotionEvent me) {
		me.getEventTime();
		int action = me.getAction();
		int x = (int) me.getX();
		int y = (int) me.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mTouchY = y;
			mTouchMoveY = y;
			mTouchLastMoveY = y;
			mTouchOffset = mOffset;
			mLongPress = false;
			mSlide = false;

			// A new touch stops any fling or bounce that is running.
			mHandler.removeMessages(MSG_WORDS_SLIDE);
			mHandler.removeMessages(MSG_WORDS_REFLECT);
			break;

		case MotionEvent.ACTION_MOVE:
			mTouchLastMoveY = mTouchMoveY;
			mTouchMoveY = y;

			mOffset = mTouchOffset + (y - mTouchY);
			// Movement up to one border width is ignored until a slide begins. Once mSlide is set,
			// it stays set for the rest of the gesture.
			if (Math.abs(mOffset - mTouchOffset) > mBorderWidth) {
				mSlide = true;
			} else {
				if (!mSlide) {
					mOffset = mTouchOffset;
				}
			}
			// If the list is not scrollable vertically, the offset stays fixed.
			if (!mSlideV) {
				mOffset = mTouchOffset;
			}

			invalidate();
			break;

		case MotionEvent.ACTION_UP:

			// When the rows fit, a release counts as a tap even after a drag.
			if (mFontsHeight < mDisplayHeight) {
				mSlide = false;
			}

			if (mOffset > 0) { // at top
				mHandler.removeMessages(MSG_WORDS_SLIDE);
				mSlideForce = -20;
				mSlideWidth = (int) getHeightPerMM(20);
				Message msg = mHandler.obtainMessage(MSG_WORDS_REFLECT);
				mHandler.sendMessageDelayed(msg, 50);
			} else if (mOffset < 0
					&& mOffset < mHeight - mBorderWidth * 2 - mFontsHeight) { // at bottom
				mHandler.removeMessages(MSG_WORDS_SLIDE);
				mSlideForce = 20;
				mSlideWidth = (int) getHeightPerMM(20);
				Message msg = mHandler.obtainMessage(MSG_WORDS_REFLECT);
				mHandler.sendMessageDelayed(msg, 50);
			} else if (!mSlide) {
				// Finds the first row whose saved rectangle contains the release point.
				if (!mLongPress) {
					for (int i = 0; i < mFonts.size(); i++) {
						Font f = mFonts.get(i);
						if (f.r.contains(x, y)) {
							if (mOnChangeListener != null) {
								mOnChangeListener.onChanged(this, f.isAsset,
										f.fileName);
							}
							break;
						}
					}
				}
			} else if (mSlideV) {
				mSlideForce = 20;
				mSlideWidth = mTouchMoveY - mTouchLastMoveY;
				Message msg = mHandler.obtainMessage(MSG_WORDS_SLIDE);
				mHandler.sendMessageDelayed(msg, 50);
			}

			invalidate();
			break;
		}

		return true;
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mOnChangeListener = listener;
	}

	private void getWindowMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) (getContext()
				.getSystemService(android.content.Context.WINDOW_SERVICE));
		wm.getDefaultDisplay().getMetrics(dm);
		mScreenDensityDpi = dm.densityDpi;
		// These are static, so every instance shares the last measured screen size.
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
	}

	public float getHeightPerMM(float value) {
		// Converts millimetres to pixels. At 160 dpi, 10 mm is 160 / 25.4 * 10, about 63 px.
		return ((mScreenDensityDpi / 25.4f) * value);
	}

	public void initView() {
		getWindowMetrics();

		mLineHeight = (int) getHeightPerMM(10);
		mBorderWidth = (int) getHeightPerMM(1);
		// The text size is a line height less three border widths.
		mFontSize = mLineHeight - mBorderWidth * 3;
		mOffset = 0;
		Paint p = mPaint;
		p.setAntiAlias(true);
		p.setStrokeWidth(0);
		p.setTextSize(mFontSize);

		calWordsDimensions();
	}

	private void checkSlide() {
		// Scrolling is enabled only when the rows fill at least the view height minus one line.
		// Before the first draw mHeight is 0, so this sets mSlideV to true.
		if (mFontsHeight < mHeight - mLineHeight) {
			mSlideV = false;
		} else {
			mSlideV = true;
		}

	}

	private void calWordsDimensions() {

		// The total row height sets the scroll limits and decides whether scrolling is allowed.
		mFontsHeight = mLineHeight * mFonts.size();

		checkSlide();

	}

	public void clear() {
		mFonts.clear();
		// Re-runs initView, which resets the offset and recomputes the sizes for the now empty
		// list.
		initView();
	}

	public void addFont(boolean isAsset, String fileName, String name) {
		Font f = new Font();

		f.isAsset = isAsset;
		f.fileName = fileName;
		f.name = name;
		mFonts.add(f);

		calWordsDimensions();

	}

	public void setSelectedFileName(String fileName) {
		mSelectedFileName = fileName;
	}

}
