package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.view.View;
import com.lantarix.android.tswipepro.ui.UIMetrics;

/**
 * Keyboard view. The rects, path and memory-info fields are reused on every draw, so drawing does
 * not allocate them again.
 */
@SuppressLint("HandlerLeak")
public class KeyboardViewEx extends View {

	private TSwipe m_TSwipe;
	private boolean m_blActivatePress = false;

	private Drawable m_MenuIconSettings;

	/**
	 * Selects the popup drawn above the menu bar: 1 and 2 show the info bubble, 3 shows the
	 * license bubble, and any other value draws only the bar and its icons.
	 */
	private int m_nSubMenu = 0;
	private int m_xMenuMin = 0;
	private int m_xMenuMax = 0;
	private Rect m_MenuCloseRect = new Rect();
	private Rect m_MenuSettingsRect = new Rect();
	private Rect m_MenuLicenseRect = new Rect();
	private Rect m_MenuAboutRect = new Rect();
	private Rect m_MenuURLRect = new Rect();
	private Rect m_ButtonActivateRect = new Rect();
	private CanvasEx m_CanvasEx = new CanvasEx();

	private Drawable m_MenuIconAbout;

	private RectF m_RectF = new RectF();
	private Rect m_Rect = new Rect();
	private Rect m_TextRect = new Rect();
	private Path m_Path = new Path();

	private Drawable m_MenuIconLicenseLogo;

	private Debug.MemoryInfo m_MemoryInfo = new Debug.MemoryInfo();

	/**
	 * drawTSwipeMenu reads entries 1 and 2 and writes entry 0, so those three entries must be
	 * non-null before it runs.
	 */
	private TouchPoint[] m_aTouchPoint = new TouchPoint[1024];

	private void drawTSwipeMenu(Canvas canvas, Paint paint,
			KeyboardLayout keyboard, KeyboardLayout.SectionKey key) {
		CanvasEx canvasEx = m_CanvasEx;
		int x;
		int y;

		canvasEx.setCanvas(canvas);

		canvasEx.setTypeface(TSwipe.Options.getTypeFace());

		int txtgap = (int) UIMetrics.getWidthPerMM(0.6f);

		m_xMenuMin = 0;
		m_xMenuMax = key.m_x;
		// The bar's left edge follows the horizontal gap between touch points 1 and 2. It is
		// clamped to 0..key.m_x, so with key.m_x = 300 a gap of 450 gives 300 and a gap of -20
		// gives 0.
		int xsep = m_aTouchPoint[1].x - m_aTouchPoint[2].x;

		if (xsep < m_xMenuMin)
			xsep = m_xMenuMin;
		else if (xsep > m_xMenuMax)
			xsep = m_xMenuMax;
		// The clamped edge is written back so later touch handling sees the position that was
		// actually drawn.
		m_aTouchPoint[0].x = xsep;
		paint.setColor(0x9C000000);
		canvas.drawRect(xsep, key.m_y, getWidth(), key.m_y + key.m_nHeight,
				paint);

		TSwipe.Theme.KeyBgTSwipe.setBounds(0, 0, key.m_nWidth, key.m_nHeight);
		canvasEx.drawImg(TSwipe.Theme.KeyBgTSwipe, xsep, key.m_y);

		int iconWidthSP = m_MenuIconAbout.getIntrinsicWidth();
		int iconHeightSP = m_MenuIconAbout.getIntrinsicHeight();

		// Icons taller than the key minus a gap on each side are scaled down, keeping their aspect
		// ratio. Both sides are then rounded down to even numbers so the centring offsets below
		// split evenly. For example, 100x80 with 51 available becomes 63x51, then 62x50.
		if (iconHeightSP > key.m_nHeight - (txtgap * 2)) {
			float ratio = iconWidthSP / (float) iconHeightSP;
			iconHeightSP = key.m_nHeight - (txtgap * 2);
			iconWidthSP = (int) (iconHeightSP * ratio);

			if (iconWidthSP % 2 != 0)
				iconWidthSP--;
			if (iconHeightSP % 2 != 0)
				iconHeightSP--;
		}

		// -------------------------------------------
		// Menu Close
		// -------------------------------------------
		m_MenuCloseRect.set(xsep, key.m_y, xsep + key.m_nWidth, key.m_y
				+ key.m_nHeight);

		// -------------------------------------------
		// Menu Settings
		// -------------------------------------------
		m_MenuSettingsRect.set(m_MenuCloseRect.right + 10, key.m_y,
				m_MenuCloseRect.right + 10 + key.m_nHeight,
				m_MenuCloseRect.bottom);

		// ----------------------------------------------
		// Menu About
		// ----------------------------------------------
		m_MenuAboutRect.set(keyboard.getWidth() + xsep - key.m_nHeight, key.m_y,
				keyboard.getWidth() + xsep, m_MenuCloseRect.bottom);

		// The Settings icon takes the About icon's size, so the two always match.
		m_MenuIconSettings.setBounds(0, 0, iconWidthSP, iconHeightSP);
		m_MenuIconAbout.setBounds(0, 0, iconWidthSP, iconHeightSP);

		// Both offsets use key.m_nHeight because the Settings and About rects are squares of that
		// side.
		int x_off = (key.m_nHeight - iconWidthSP) / 2;
		int y_off = (key.m_nHeight - iconHeightSP) / 2;

		canvasEx.drawImg(m_MenuIconSettings, m_MenuSettingsRect.left + x_off,
				m_MenuSettingsRect.top + y_off);
		canvasEx.drawImg(m_MenuIconAbout, m_MenuAboutRect.left + x_off,
				m_MenuAboutRect.top + y_off);

		m_MenuLicenseRect.setEmpty();

		String txt;
		String website;
		int padding;
		int icon_h_max;
		int shadow_size;
		int title_size;
		int title_gap;
		int txt_size;
		int dlg_h;
		int flags;
		float txt_width;

		switch (m_nSubMenu) {
		case 1:
		case 2:
			if (m_nSubMenu == 1) {
				txt = "Copyright " + Character.toString('©') + " 2010 Alex Sample";
				paint.setColor(0xD8000000);
			} else {
				txt = "To register, please visit the web site.";
				paint.setColor(0xD8300000);
			}

			String title = "TSwipe-Pro";

			if (TSwipe.isCanvasHardwareAccelerated(canvas))
				title += " [HW]";

			website = "www.app-site.example";
			String device = m_TSwipe.getDeviceID();

			// shrink the font until the text fits into the keyboard width
			icon_h_max = keyboard.getHeight();
			// Each pass lowers icon_h_max by txtgap, so the loop depends on txtgap being positive.
			// For a height of 400, title_size is 100*45/100/4*3 = 33 and padding is 45/2 = 22. The
			// sizes kept are the ones last measured.
			do {
				title_size = (icon_h_max / 4) * 45 / 100 / 4 * 3;
				padding = (icon_h_max / 4) * 45 / 100 / 2;

				paint.setTextSize(padding);
				txt_width = paint.measureText(txt);

				icon_h_max -= txtgap;
			} while (txt_width > keyboard.getWidth() - (padding * 4));

			shadow_size = padding;
			title_gap = shadow_size / 2;
			txt_size = padding;

			// The bubble height is three text lines, the title, the paddings and two gaps. With
			// padding 22, title 33 and gap 11 it is 66+33+44+22+22 = 187.
			dlg_h = (txt_size * 3 + title_size + (padding * 2) + padding
					+ title_gap * 2);

			// The bubble is right-aligned to the shifted keyboard edge, inset by one padding. It
			// is txt_width plus three paddings wide and sits one padding above the About rect.
			m_RectF.set(keyboard.getWidth() + xsep - txt_width
					- (padding * 2 + padding), m_MenuAboutRect.top - dlg_h,
					keyboard.getWidth() + xsep - padding, m_MenuAboutRect.top
							- padding);

			// bubble tails
			x = m_MenuAboutRect.left + key.m_nHeight / 2;

			// The tail triangle and the rounded box share one path, so a single fill paints both
			// in the same colour.
			m_Path.reset();
			m_Path.moveTo(x, m_MenuAboutRect.top - shadow_size);
			m_Path.lineTo(x, m_MenuAboutRect.top + shadow_size);
			m_Path.lineTo(x - shadow_size * 2, m_MenuAboutRect.top
					- shadow_size);
			m_Path.addRoundRect(m_RectF, 4, 4, Path.Direction.CW);
			canvas.drawPath(m_Path, paint);

			x = (int) m_RectF.left + padding;
			y = (int) m_RectF.top + padding;

			paint.setTextSize(title_size);
			paint.setColor(Color.WHITE);
			// The baseline is raised by descent so the title's lowest pixel lands title_size below
			// the top padding.
			canvas.drawText(title, x, y + title_size - paint.descent(), paint);

			paint.setTextSize(txt_size);
			paint.setColor(Color.rgb(200, 200, 200));
			y = y + title_size + title_gap + txt_size;
			canvas.drawText(txt, x, y, paint);

			paint.setColor(Color.rgb(0, 160, 220));
			// The flags are saved so that only the web address is underlined. They are restored
			// after it is drawn.
			flags = paint.getFlags();
			paint.setFlags(flags | Paint.UNDERLINE_TEXT_FLAG);
			y += txt_size;
			canvas.drawText(website, x, y, paint);

			// This is the hit area for the web address, with 2 px of slack above and below the
			// line.
			m_MenuURLRect.set(x, y - txt_size - 2,
					(int) (x + paint.measureText(website)), y + 2);
			paint.setColor(Color.WHITE);
			paint.setFlags(flags);
			y = y + txt_size + title_gap;
			canvas.drawText(device, x, y, paint);

			paint.setTextSize(txt_size);

			if (m_TSwipe.isRegistered() == false) {
				paint.setColor(Color.RED);
				txt = "Unregistered";
				paint.getTextBounds(txt, 0, txt.length(), m_TextRect);
				x = (int) (m_RectF.right - m_TextRect.width() - padding);
				y = (int) (m_RectF.top + padding + paint.getTextSize() - paint
						.descent());
				canvas.drawText(txt, x, y, paint);

				// The Activate button is two key heights wide, sits just left of About, and is
				// inset 5 px top and bottom.
				m_ButtonActivateRect.set(m_MenuAboutRect.left
						- (key.m_nHeight * 2), m_MenuAboutRect.top + 5,
						m_MenuAboutRect.left, m_MenuAboutRect.bottom - 5);

				if (m_blActivatePress)
					paint.setColor(0xD8000000);
				else
					paint.setColor(0xD8FFFFFF);

				m_RectF.set(m_ButtonActivateRect);
				canvas.drawRoundRect(m_RectF, 4, 4, paint);

				paint.setTextSize(m_ButtonActivateRect.height() / 2);
				if (m_blActivatePress)
					paint.setColor(Color.WHITE);
				else
					paint.setColor(Color.BLACK);
				txt = "Activate";
				paint.getTextBounds(txt, 0, txt.length(), m_TextRect);
				x = m_ButtonActivateRect.left
						+ ((m_ButtonActivateRect.width() - m_TextRect.width()) / 2);
				// This centres the text bounds inside the button and converts the result to a
				// baseline.
				y = (int) (m_ButtonActivateRect.top
						+ ((m_ButtonActivateRect.height() - m_TextRect
								.height()) / 2) + paint.getTextSize() - paint
						.descent());
				canvas.drawText(txt, x, y, paint);

			} else {
				// A zeroed rect means touches can never land on the Activate button while
				// registered.
				m_ButtonActivateRect.set(0, 0, 0, 0);
				paint.setColor(Color.rgb(130, 245, 15));
				txt = "Registered";
				paint.getTextBounds(txt, 0, txt.length(), m_TextRect);
				x = (int) (m_RectF.right - m_TextRect.width() - padding);
				y = (int) (m_RectF.top + padding + paint.getTextSize() - paint
						.descent());
				canvas.drawText(txt, x, y, paint);
			}

			break;

		case 3:
			paint.setColor(0xD8000000);

			// The logo is loaded on the first license draw and kept afterwards.
			if (m_MenuIconLicenseLogo == null) {
				Resources res = getContext().getResources();
				m_MenuIconLicenseLogo = res.getDrawable(R.drawable.emotion);
			}

			txt = "Licensed to: Personal";
			website = "www.app-site-th.example";

			// shrink the font until the text fits into the keyboard width
			icon_h_max = keyboard.getHeight();
			do {
				title_size = (icon_h_max / 4) * 45 / 100 / 4 * 3;
				padding = (icon_h_max / 4) * 45 / 100 / 2;

				paint.setTextSize(padding);
				txt_width = paint.measureText(txt);

				icon_h_max -= txtgap;
			} while (txt_width > keyboard.getWidth() - (padding * 4));

			iconWidthSP = m_MenuIconLicenseLogo.getIntrinsicWidth();
			iconHeightSP = m_MenuIconLicenseLogo.getIntrinsicHeight();

			icon_h_max = title_size + padding;
			// The logo is scaled to title_size + padding high, keeping its aspect ratio, so it
			// needs a positive intrinsic height. For example, 200x100 scaled to 55 high becomes
			// 110x55.
			iconWidthSP = icon_h_max * iconWidthSP / iconHeightSP;
			iconHeightSP = icon_h_max;

			m_MenuIconLicenseLogo.setBounds(0, 0, iconWidthSP, iconHeightSP);

			shadow_size = padding;
			title_gap = shadow_size / 2;
			txt_size = padding;

			dlg_h = (txt_size * 3 + title_size + (padding * 2) + padding
					+ title_gap * 2);

			m_RectF.set(keyboard.getWidth() + xsep - txt_width
					- (padding * 2 + padding), m_MenuAboutRect.top - dlg_h,
					keyboard.getWidth() + xsep - padding, m_MenuAboutRect.top
							- padding);

			// bubble tails
			x = m_MenuLicenseRect.left + key.m_nHeight / 2;

			m_Path.reset();
			m_Path.moveTo(x, m_MenuLicenseRect.top - shadow_size);
			m_Path.lineTo(x, m_MenuLicenseRect.top + shadow_size);
			m_Path.lineTo(x - shadow_size * 2, m_MenuLicenseRect.top
					- shadow_size);
			m_Path.addRoundRect(m_RectF, 4, 4, Path.Direction.CW);
			canvas.drawPath(m_Path, paint);

			x = (int) (m_RectF.left + padding);
			y = (int) (m_RectF.top + padding);

			paint.setTextSize(title_size);
			paint.setColor(Color.WHITE);

			// The drawable's bounds start at the origin, so the canvas is moved to the text
			// position and then moved back.
			canvas.translate(x, y);
			m_MenuIconLicenseLogo.draw(canvas);
			canvas.translate(-x, -y);

			paint.setTextSize(txt_size);
			paint.setColor(Color.rgb(200, 200, 200));
			// The text goes below the logo, which takes the title's place.
			y = y + iconHeightSP + title_gap + txt_size;
			canvas.drawText(txt, x, y, paint);

			paint.setColor(Color.rgb(0, 160, 220));
			flags = paint.getFlags();
			paint.setFlags(flags | Paint.UNDERLINE_TEXT_FLAG);
			y += txt_size;
			canvas.drawText(website, x, y, paint);

			m_MenuURLRect.set(x, y - txt_size - 2,
					(int) (x + paint.measureText(website)), y + 2);

			paint.setColor(Color.WHITE);
			paint.setFlags(flags);
			break;
		}
	}

	/**
	 * Draws a memory overlay. The label column is as wide as "Private dirty" plus a gap, and each
	 * number column is as wide as nine digits.
	 */
	private void drawDebug(Canvas canvas, Paint paint, Rect r) {
		long allocNative = Debug.getNativeHeapAllocatedSize();
		long sizeNative = Debug.getNativeHeapSize();

		Debug.getMemoryInfo(m_MemoryInfo);

		int dirtyPrivateTotal = m_MemoryInfo.dalvikPrivateDirty
				+ m_MemoryInfo.nativePrivateDirty
				+ m_MemoryInfo.otherPrivateDirty;

		int pssTotal = m_MemoryInfo.dalvikPss + m_MemoryInfo.nativePss
				+ m_MemoryInfo.otherPss;

		int dirtySharedTotal = m_MemoryInfo.dalvikSharedDirty
				+ m_MemoryInfo.nativeSharedDirty + m_MemoryInfo.otherSharedDirty;

		int ox = (int) UIMetrics.getWidthPerMM(2);
		int oy = ox;

		paint.setTextSize(ox);
		paint.getTextBounds("Private dirty", 0, "Private dirty".length(),
				m_TextRect);

		int ow = m_TextRect.width() + ox;

		paint.getTextBounds("000000000", 0, "000000000".length(), m_TextRect);

		int tw = m_TextRect.width();

		int px = ox;
		int py = oy;

		EditorInfoEx edt = m_TSwipe.getEditorInfoEx();

		String csInput;

		csInput = edt.getClassString();

		// The backing box is four number columns wide and nine text steps high, with an ox margin
		// on every side.
		m_Rect.set(0, 0, ox + ow + (tw * 4) + ox, oy + (ox * 9) + oy);
		paint.setColor(0x78000000);
		canvas.drawRect(m_Rect, paint);
		paint.setColor(Color.WHITE);
		py += ox;
		canvas.drawText("Input class:", px, py, paint);
		canvas.drawText(csInput, px + ow, py, paint);

		py += ox * 2;
		canvas.drawText("Native Heap:", px, py, paint);
		canvas.drawText(allocNative + " / " + sizeNative, px + ow, py, paint);

		py += ox * 2;
		canvas.drawText("Native", px + ow, py, paint);
		canvas.drawText("Dalvik", px + ow + tw, py, paint);
		canvas.drawText("Other", px + ow + tw * 2, py, paint);
		canvas.drawText("Total", px + ow + tw * 3, py, paint);

		py += ox;
		canvas.drawText("PSS", px, py, paint);
		canvas.drawText(Integer.toString(m_MemoryInfo.nativePss), px + ow, py,
				paint);
		canvas.drawText(Integer.toString(m_MemoryInfo.dalvikPss), px + ow + tw,
				py, paint);
		canvas.drawText(Integer.toString(m_MemoryInfo.otherPss), px + ow + tw
				* 2, py, paint);
		canvas.drawText(Integer.toString(pssTotal), px + ow + tw * 3, py, paint);

		py += ox;
		canvas.drawText("Shared dirty", px, py, paint);
		canvas.drawText(Integer.toString(m_MemoryInfo.nativeSharedDirty), px
				+ ow, py, paint);
		canvas.drawText(Integer.toString(m_MemoryInfo.dalvikSharedDirty), px
				+ ow + tw, py, paint);
		canvas.drawText(Integer.toString(m_MemoryInfo.otherSharedDirty), px
				+ ow + tw * 2, py, paint);
		canvas.drawText(Integer.toString(dirtySharedTotal), px + ow + tw * 3,
				py, paint);

		py += ox;
		canvas.drawText("Private dirty", px, py, paint);
		canvas.drawText(Integer.toString(m_MemoryInfo.nativePrivateDirty),
				px + ow, py, paint);
		canvas.drawText(Integer.toString(m_MemoryInfo.dalvikPrivateDirty), px
				+ ow + tw, py, paint);
		canvas.drawText(Integer.toString(m_MemoryInfo.otherPrivateDirty), px
				+ ow + tw * 2, py, paint);
		canvas.drawText(Integer.toString(dirtyPrivateTotal), px + ow + tw * 3,
				py, paint);
	}

}
