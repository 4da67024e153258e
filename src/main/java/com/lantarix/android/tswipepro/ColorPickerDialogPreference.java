/*
 * Offers a preference whose dialog edits an RGB color with one seek bar and one number field per
 * channel, kept in step with each other, and stores the result as a persisted int. When the dialog
 * view is built, the stored color is split into channels and pushed into the bars and fields. Each
 * field edit sets its bar, and each bar change rebuilds mColor through update and repaints the
 * preview drawable. The color is persisted and reported to the change listener only when the
 * dialog closes with a positive result. An alpha channel and an icon-tint preview sit behind the
 * mUseAlpha flag, which onCreateDialogView sets to false.
 */
package com.lantarix.android.tswipepro;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

public class ColorPickerDialogPreference 
	extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * Namespace used to read the standard android:defaultValue attribute from the preference's
	 * XML.
	 */
	private static final String androidns="http://schemas.android.com/apk/res/android";
	private SeekBar mRed;
	private SeekBar mGreen;
	private SeekBar mBlue;
	private SeekBar mAlpha;
	private EditText mRedEdit;
	private EditText mGreenEdit;
	private EditText mBlueEdit;
	private EditText mAlphaEdit;
	private Context mContext;
	/**
	 * mDefault is the fallback when nothing is persisted; mColor is the working color, rewritten
	 * on every bar change.
	 */
	private int mDefault,
	mColor;
	private boolean mUseAlpha;
	/**
	 * Solid fill under the frame, recolored in place by updatePreview on each change.
	 */
	private GradientDrawable mPreviewDrawable;
	/**
	 * Created only in alpha mode, so it is null whenever mUseAlpha is false.
	 */
	private IconPreviewDrawable mIcon;

	/**
	 * Constructor reads the starting default value from the xml attributes.
	 */
	public ColorPickerDialogPreference(Context context,AttributeSet attrs){
		super(context,attrs);
		mContext=context;
		// Read as an int, giving 0 when the attribute is absent.
		mDefault=attrs.getAttributeIntValue(androidns,"defaultValue",0);
	}

	/**
	 * Create dialog view with SeekBars and edit fields for color adjustment.
	 */
	@Override
	protected View onCreateDialogView(){
		// Set on every build; it decides the preview layers below and whether update and
		// updatePreview take the alpha path.
		mUseAlpha = false ;
		Resources res=mContext.getResources();
		LayoutInflater factory=LayoutInflater.from(mContext);
		View dialog=factory.inflate(R.layout.color_picker_dialog,null);
		View preview=dialog.findViewById(R.id.preview);
		mPreviewDrawable=new GradientDrawable();
		if(mUseAlpha){
			mIcon=new IconPreviewDrawable(res,R.drawable.icon);
			ClipDrawable clipIcon; 
			clipIcon = new ClipDrawable(mPreviewDrawable,Gravity.TOP,ClipDrawable.VERTICAL);
			// ClipDrawable levels run from 0 to 10000, so 5000 shows the top half of the color
			// fill, with the tinted icon and frame drawn over it.
			clipIcon.setLevel(5000);
			Drawable[] layers = new Drawable[3];
			layers[0]=clipIcon;
			layers[1]=mIcon;
			layers[2]=res.getDrawable(R.drawable.color_picker_frame);
			preview.setBackgroundDrawable(new LayerDrawable(layers));
		}else{
			// Without alpha the preview is just the flat fill with the frame on top.
			Drawable[] layers = new Drawable[2];
			layers[0]=mPreviewDrawable;
			layers[1]=res.getDrawable(R.drawable.color_picker_frame);
			preview.setBackgroundDrawable(new LayerDrawable(layers));
		}
		mRedEdit = (EditText)dialog.findViewById(R.id.redEdit);
		mGreenEdit = (EditText)dialog.findViewById(R.id.greenEdit);
		mBlueEdit = (EditText)dialog.findViewById(R.id.blueEdit);
		mAlphaEdit = (EditText)dialog.findViewById(R.id.alphaEdit);
				// The watchers use mRed through mAlpha, which are assigned further down; they
				// first fire from setText in setupSeekBar, after those assignments.
				mRedEdit.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
						try{
							// Empty or non-numeric text throws and is ignored, leaving bar and
							// color unchanged; setProgress clamps a number outside the bar's range
							// to its nearest end.
							int value = Integer.parseInt(s.toString());
							// A programmatic setProgress reaches onProgressChanged with fromUser
							// false, so the field is not rewritten and the two do not feed each
							// other.
							mRed.setProgress(value);
							update();
						}
						catch(Exception e){
							// Ignore invalid input
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

				});
				mGreenEdit.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
						try{
							int value = Integer.parseInt(s.toString());
							mGreen.setProgress(value);
							update();
						}
						catch(Exception e){
							// Ignore invalid input
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

				});
				mBlueEdit.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
						try{
							int value = Integer.parseInt(s.toString());
							mBlue.setProgress(value);
							update();
						}
						catch(Exception e){
							// Ignore invalid input
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

				});
				mAlphaEdit.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
						try{
							int value = Integer.parseInt(s.toString());
							mAlpha.setProgress(value);
							update();
						}
						catch(Exception e){
							// Ignore invalid input
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

				});
				
		mRed=(SeekBar)dialog.findViewById(R.id.red);// 0 ~ 255
		mGreen=(SeekBar)dialog.findViewById(R.id.green);//0 ~255
		mBlue=(SeekBar)dialog.findViewById(R.id.blue);//0~255
		mAlpha=(SeekBar)dialog.findViewById(R.id.alpha);//0~255
		// When the preference does not persist, the dialog always opens at white rather than at
		// the default.
		if(shouldPersist())
			mColor=getPersistedInt(mDefault);
		else
			mColor = Color.WHITE;
		// Each channel is one byte of the packed int, e.g. 0xFF336699 gives r=51, g=102, b=153.
		int r=(mColor>>16)&0xFF;
		int g=(mColor>>8)&0xFF;
		int b=(mColor>>0)&0xFF;
		mRed.setProgress(r);
		mGreen.setProgress(g);
		mBlue.setProgress(b);	
		
		// setupSeekBar's setText runs that channel's watcher once, so the bars and mColor are
		// already in sync before the listener is attached.
		setupSeekBar(mRed,mRedEdit,r);
		setupSeekBar(mGreen,mGreenEdit,g);
		setupSeekBar(mBlue,mBlueEdit,b);
		if(mUseAlpha){
			int a = mColor >> 24;
			mAlpha.setProgress(a);
			setupSeekBar(mAlpha,mAlphaEdit,a);
		}
		else{
			// Hiding both alpha controls leaves the fourth bar at its layout default, which update
			// ignores outside alpha mode.
			mAlphaEdit.setVisibility(View.GONE);
			mAlpha.setVisibility(View.GONE);
		}

		updatePreview(mColor);
		return dialog;
	}
	
	/**
	 * Restores the persisted color or takes the given default value.
	 */
	@Override
	protected void onSetInitialValue(boolean restore,Object defaultValue){
		super.onSetInitialValue(restore,defaultValue);
		// When restoring, a non-persisting preference starts at 0; either way onCreateDialogView
		// reads the color again when the dialog opens.
		if(restore)
			mColor = shouldPersist()?getPersistedInt(mDefault):0;
		else
			mColor=(Integer)defaultValue;
	}

	
	/**
	 * What happen when dialog closed ( ON dialog Close event )
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult){
		// A cancelled dialog persists nothing; mColor keeps the edits in memory, but the next open
		// re-reads the persisted value when persisting.
		if(positiveResult){
			if(shouldPersist())
				persistInt(mColor);
			callChangeListener(new Integer(mColor));
		}
	}
	
	
	/**
	 * Setup function of seek bar
	 */
	private void setupSeekBar(SeekBar bar,EditText edit,int value){
		// Setting the text first triggers the field's watcher, which already moves the bar and
		// calls update; the explicit setProgress then sets the same value.
		edit.setText(Integer.toString(value));
		bar.setProgress(value);
		bar.setOnSeekBarChangeListener(this);
	}

	/**
	 * Recomputes mColor from the bars; Color.rgb makes it fully opaque, e.g. 255, 128, 0 gives
	 * 0xFFFF8000.
	 */
	private void update(){
		if(mUseAlpha)
			mColor = Color.argb(mAlpha.getProgress(),mRed.getProgress(),mGreen.getProgress(),mBlue.getProgress());
		else
			mColor = Color.rgb(mRed.getProgress(),mGreen.getProgress(),mBlue.getProgress());
		updatePreview(mColor);
	}
	private void updatePreview(int color){
		if(mUseAlpha){
			mIcon.setColorFilter(color,PorterDuff.Mode.SRC_ATOP);
			// The icon is tinted with the real alpha while the fill is forced opaque, e.g.
			// 0x80FF0000 is painted as 0xFFFF0000.
			color |= 0xff000000; // remove alpha for preview
		}
		mPreviewDrawable.setColor(color);
		mPreviewDrawable.invalidateSelf();
	}

	/**
	 * when seek bar event happen 
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		// Only drags copy the value into the matching field; comparing first skips a setText that
		// would re-run the watcher, and the selection moves the cursor to the end.
		if(fromUser){
			String progressText = Integer.toString(seekBar.getProgress());
			if(seekBar == mRed){
				String compareText = mRedEdit.getText().toString();
				if(!compareText.equals(progressText)){
					mRedEdit.setText(progressText);
					mRedEdit.setSelection(progressText.length());
				}
			}			
			else if (seekBar == mGreen){
				String compareText = mGreenEdit.getText().toString();
				if(!compareText.equals(progressText)){
					mGreenEdit.setText(progressText);
					mGreenEdit.setSelection(progressText.length());
				}
			}			
			else if (seekBar == mBlue){
				String compareText = mBlueEdit.getText().toString();
				if(!compareText.equals(progressText)){
					mBlueEdit.setText(progressText);
					mBlueEdit.setSelection(progressText.length());
				}
			}			
			else if (seekBar == mAlpha){
				String compareText = mAlphaEdit.getText().toString();
				if(!compareText.equals(progressText)){
					mAlphaEdit.setText(progressText);
					mAlphaEdit.setSelection(progressText.length());
				}
			}			
		}
		
		
		// Runs for every change, including programmatic ones coming from the field watchers.
		update();
	}
	/**
	 * when touch down event
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}
	/**
	 * When touch up event
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Draws a copy of a bitmap filled with the current tint color wherever the bitmap has pixels,
	 * centered horizontally with its middle at three quarters of the bounds' height.
	 */
	static class IconPreviewDrawable extends Drawable{
		private Bitmap mBitmap,mTmpBitmap;
		private Canvas mTmpCanvas;
		private int mTintColor;
		public IconPreviewDrawable(Resources res,int resId){
			Bitmap b;
			try{
				// Falls back to R.drawable.icon when the resource decodes to null or is not found.
				b=BitmapFactory.decodeResource(res,resId);
				if(b==null)
					b=BitmapFactory.decodeResource(res,R.drawable.icon);
			}
			catch(Resources.NotFoundException e){
				b=BitmapFactory.decodeResource(res,R.drawable.icon);
			}
			mBitmap=b;
			// Scratch bitmap of the icon's size, reused on every draw to hold the tinted copy.
			mTmpBitmap=Bitmap.createBitmap(mBitmap.getWidth(),mBitmap.getHeight(),Bitmap.Config.ARGB_8888);	
			mTmpCanvas=new Canvas(mTmpBitmap);
		}

		@Override
		public void draw(Canvas canvas){
			Rect b=getBounds();
			// E.g. bounds 200x100 and a 48x48 icon give x=76 and y=75-24=51.
			float
			x=(b.width()-mBitmap.getWidth())/2f,
			y=(b.height()*3/4f)-(mBitmap.getHeight()/2f);
			// copy and fill image with tint colour
			mTmpCanvas.drawColor(0,PorterDuff.Mode.CLEAR);
			mTmpCanvas.drawBitmap(mBitmap,0,0,null);
			// SRC_ATOP paints the tint only over existing icon pixels, keeping the icon's outline
			// and transparency.
			mTmpCanvas.drawColor(mTintColor,PorterDuff.Mode.SRC_ATOP);
			// draw icon using calculated rect
			canvas.drawBitmap(mTmpBitmap,x,y,null);
		}

		@Override
		public void setAlpha(int alpha){}

		@Override
		public void setColorFilter(ColorFilter cf){}

		/**
		 * Only the color is kept, the mode is ignored, and it takes effect on the next draw.
		 */
		@Override
		public void setColorFilter(int color,PorterDuff.Mode mode){
			mTintColor=color;
		}

		@Override
		public int getOpacity(){
			// Reported as translucent because the icon's transparent areas are kept when drawn.
			return PixelFormat.TRANSLUCENT;
		}
	}

}
