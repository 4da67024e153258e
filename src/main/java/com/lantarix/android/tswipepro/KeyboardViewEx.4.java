package com.lantarix.android.tswipepro;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import com.lantarix.android.tswipepro.ui.UIMetrics;

@SuppressLint("HandlerLeak")
public class KeyboardViewEx extends View
{
	private TSwipe m_TSwipe;
	
	private Paint m_Paint;
	private int m_nWidth;
	private int m_nHeight;
	
	private Bitmap m_BitmapBase;
	private int m_nBitmapBaseWidth;
	private int m_nBitmapBaseHeight;
	
	private Bitmap m_BitmapBuffer;
	
	private Canvas m_CanvasBase;
	private Canvas m_CanvasBuffer;
	
	private boolean m_blVoiceInputOn = false;
	private boolean m_blHandWritingOn = false;
	private boolean m_blDrawResize = false;
	private boolean m_blDrawGesture = false;
	private boolean m_blRedrawKey = false;
	private boolean m_blAutoSpacePlus = false;
	
	private int m_nShortcutsState = 0;
	private int m_nPopupKeysState = 0;
	private int m_nWindowOSDState = 0;
	private int m_nWaitCounter = 0;
	private int m_nWaitState = 0;
	private int m_nMenuState = 0;
	
	private int m_nPreviewAltFontSize;
	private int m_nPreviewBaseFontSize;
	
	private Drawable m_BackgroundImage;
	private boolean m_blBackgroundResize;
	private boolean m_blBackgroundKeepAspectRatio;
	
	private Drawable m_OverlayImage;
	private boolean m_blOverlayResize;
	private boolean m_blOverlayKeepAspectRatio;
	
	private Drawable m_WindowWallpaperImage;
	private boolean m_blWindowWallpaperResize;
	private boolean m_blWindowWallpaperKeepAspectRatio;
	
	private CanvasEx m_CanvasExBuffer = new CanvasEx();
	private CanvasEx m_CanvasEx = new CanvasEx();
	
	private Rect m_Padding = new Rect();
	
	private Rect m_Rect = new Rect();
	private Rect m_BgRect = new Rect();
	private Rect m_CanvasBgRect = new Rect();
	private Rect m_KeyRect = new Rect();
	private Rect m_AnimRect = new Rect();
	private Rect m_TextRect = new Rect();
	
	/**
	 * Frame geometry is recomputed on every window-mode draw from the layout position and the
	 * border and grip sizes.
	 */
	class KeyboardWindow {
		public Rect rect = new Rect();
		public Rect clientRect = new Rect();
		public Rect gripRect = new Rect();
		public KeyboardLayout layout;
		public boolean resizable;
		public Rect resizeButtonRect = new Rect();
		public Rect opacityButtonRect = new Rect();
		public Rect moveButtonRect = new Rect();
		public int focusControl;
		public Rect opacityKeyboardBoundRect = new Rect();
		public Rect opacityKeyboardBarRect = new Rect();
		public Rect opacityBorderBoundRect = new Rect();
		public Rect opacityBorderBarRect = new Rect();
		public boolean opacityChanged;
		public int move;
		{
			focusControl = 0;
			opacityChanged = false;
			move = 0;
		}
		
		public KeyboardWindow() {}
	}
	
	private Path m_Path = new Path(); 
	
	private int m_nKeyIndexHot1 = -1;
	private int m_nKeyIndexHot2 = -1;
	/**
	 * -1 means every key is redrawn. Any other value repaints only that key.
	 */
	private int m_nKeyIndexRedraw = -1;
	private int m_nKeyIndexDown = -1;
	private int m_nKeyIndexPopup = -1;
	private int m_nKeyIndexRepeat = -1;
	private int m_nKeyIndexGesture = -1;
	private int m_nKeyIndexLast = -1;
	private int m_nKeyAutoSpaceWidth = 0;
	private int m_nTouchCount = 0;
	private boolean m_blGesture = false;
	
	private boolean m_blDrawAnimation = false;
	/**
	 * Frames 0-4 show load progress and frame 5 shows failure.
	 */
	private Drawable[] m_aAnimationFrame = new Drawable[6];
	private int m_nAnimationStep = 0;
	private float m_rAnimationProgress = 0.0f;
	private int m_nAnimationState = 0;
	
	/**
	 * Draws the keyboard, its window frame and its overlays onto the canvas.
	 */
	private void DrawKeyboard(Canvas canvas, KeyboardWindow keyboardWindow)
	{
		// Layers are drawn in order: window frame, keyboard bitmap, gesture trail, popups or
		// shortcuts, OSD, notification, load animation, debug.
		boolean blNewBuffer = false;
		
		if (keyboardWindow == null) return;
		
		KeyboardLayout keyboardLayout = keyboardWindow.layout;
		
		// The base bitmap follows the layout size. When the size changes, the old bitmap is
		// recycled and a new one is made, and a full key redraw is forced. RGB_565 has no alpha
		// channel.
		if ((m_BitmapBase == null) || (m_nBitmapBaseWidth != keyboardLayout.getWidth()) || (m_nBitmapBaseHeight != keyboardLayout.getHeight()))
		{
			m_nBitmapBaseWidth = keyboardLayout.getWidth();
			m_nBitmapBaseHeight = keyboardLayout.getHeight();
			
			if (m_BitmapBase != null) m_BitmapBase.recycle();
			m_BitmapBase = Bitmap.createBitmap(m_nBitmapBaseWidth, m_nBitmapBaseHeight, Bitmap.Config.RGB_565);
			m_CanvasBase = new Canvas(m_BitmapBase);
			
			blNewBuffer = true;
			m_blRedrawKey = true;
		}
		// The buffer is made once at view size (m_nWidth × m_nHeight) and is not resized here.
		if (m_BitmapBuffer == null)
		{
			m_BitmapBuffer = Bitmap.createBitmap(m_nWidth, m_nHeight, Bitmap.Config.RGB_565);
			m_CanvasBuffer = new Canvas(m_BitmapBuffer);
		}
		Canvas canvasBase = m_CanvasBase;
		Paint paint = m_Paint;
		paint.setTypeface(TSwipe.Options.getTypeFace());
		
		m_CanvasEx.setCanvas(canvas);
		m_CanvasEx.setTypeface(TSwipe.Options.getTypeFace());
		m_CanvasExBuffer.setCanvas(m_CanvasBuffer);
		m_CanvasExBuffer.setTypeface(TSwipe.Options.getTypeFace());
		
		// The border and gap sizes are 0.6 mm converted to pixels.
		int nWindowDistance = (int)UIMetrics.getWidthPerMM(0.6f);
		
		m_BgRect.set(0, 0, keyboardLayout.getWidth(), keyboardLayout.getHeight());
		m_CanvasBgRect.set(m_BgRect);
		m_CanvasBgRect.offset(keyboardLayout.getX(), keyboardLayout.getY());
		
		int nWindowBorderSize = nWindowDistance;
		int nGripWidth = (int)UIMetrics.getWidthPerMM(TSwipe.Options.WindowGripWidthMM);
		
		// The window rect is the layout rect grown by the border on all sides plus the grip width
		// on the grip side.
		keyboardWindow.rect.set(m_CanvasBgRect);
		keyboardWindow.rect.left -= nWindowBorderSize;
		keyboardWindow.rect.top -= nWindowBorderSize;
		keyboardWindow.rect.bottom += nWindowBorderSize;
		keyboardWindow.rect.right += nWindowBorderSize;

		if (TSwipe.Options.WindowGripLeft) // Right ->  Left Side
		{
			keyboardWindow.rect.left -= nGripWidth;
		}
		else // Left -> Right Side
		{
			keyboardWindow.rect.right += nGripWidth;
		}
		if (m_TSwipe.isWindowMode())
		{
			// The window background is not drawn while the window is floating
			if(!m_TSwipe.isFloatingWindow())
			{
				m_Rect.set(0, 0, m_nWidth, m_nHeight);
				// Equal colors skip the gradient and fill solid.
				if (TSwipe.Options.WindowBgColor1 != TSwipe.Options.WindowBgColor2)
				{
					TSwipe.Options.WindowBgGradient.setGradientType(GradientDrawable.LINEAR_GRADIENT);
					TSwipe.Options.WindowBgGradient.setGradientRadius(m_CanvasBuffer.getWidth() * 2);
					TSwipe.Options.WindowBgGradient.setDither(true);
					TSwipe.Options.WindowBgGradient.setBounds(m_Rect);
					TSwipe.Options.WindowBgGradient.draw(canvas);
				}
				else
				{
					paint.setColor(TSwipe.Options.WindowBgColor1);
					canvas.drawRect(m_Rect, paint);
				}

				if (Native.isObject(m_WindowWallpaperImage))
				{
					m_CanvasEx.drawImgRatio(m_WindowWallpaperImage, m_Rect, m_blWindowWallpaperResize, m_blWindowWallpaperKeepAspectRatio);
				}
			}
			
			// The client rect is the window rect minus border and grip, which makes it equal
			// m_CanvasBgRect.
			keyboardWindow.clientRect.set(keyboardWindow.rect);
			keyboardWindow.clientRect.left += nWindowBorderSize;
			keyboardWindow.clientRect.right -= nWindowBorderSize;
			keyboardWindow.clientRect.top += nWindowBorderSize;
			keyboardWindow.clientRect.bottom -= nWindowBorderSize;
			
			keyboardWindow.gripRect.set(keyboardWindow.rect);
			int lineX1;
			int lineX2;
			if (TSwipe.Options.WindowGripLeft) // Right ->  Left Side
			{
				keyboardWindow.clientRect.left += nGripWidth;
				lineX1 = keyboardWindow.rect.left + nWindowBorderSize;
				lineX2 = keyboardWindow.clientRect.left - nWindowBorderSize;
				keyboardWindow.gripRect.right = lineX2;
			}
			else // Left -> Right Side
			{
				keyboardWindow.clientRect.right -= nGripWidth;
				lineX1 = keyboardWindow.clientRect.right + nWindowBorderSize;
				lineX2 = keyboardWindow.rect.right - nWindowBorderSize;
				keyboardWindow.gripRect.left = lineX1;
			}
	
			// The grip buttons are square and stacked from the bottom: move, then resize, then
			// opacity, each 2 borders apart.
			keyboardWindow.moveButtonRect.set(keyboardWindow.gripRect);
			if (TSwipe.Options.WindowGripLeft) // Right ->  Left Side
			{
				keyboardWindow.moveButtonRect.left += (nWindowBorderSize * 2);
				keyboardWindow.moveButtonRect.right -= nWindowBorderSize;
			}
			else // Left -> Right Side
			{
				keyboardWindow.moveButtonRect.left += (nWindowBorderSize);
				keyboardWindow.moveButtonRect.right -= (nWindowBorderSize * 2);
			}
			keyboardWindow.moveButtonRect.bottom -= (nWindowBorderSize * 2);
			// Making the height equal the width keeps the move button square.
			keyboardWindow.moveButtonRect.top = keyboardWindow.moveButtonRect.bottom - keyboardWindow.moveButtonRect.width();
			
			keyboardWindow.resizeButtonRect.set(keyboardWindow.moveButtonRect);
			keyboardWindow.resizeButtonRect.offset(0, -(keyboardWindow.moveButtonRect.height() + (nWindowBorderSize * 2)));
	
			keyboardWindow.opacityButtonRect.set(keyboardWindow.resizeButtonRect);
			keyboardWindow.opacityButtonRect.offset(0, -(keyboardWindow.resizeButtonRect.height() + (nWindowBorderSize * 2)));
			
			// The alpha comes from a percentage and the RGB from the border color. Example:
			// opacity 50 gives 255*50/100 = 127 in the top byte.
			paint.setColor((((255 * TSwipe.Options.WindowBorderOpacity / 100) << 24) | (TSwipe.Options.WindowBorderColor & 0x00FFFFFF)));
	
			// These four strips together cover the window rect minus the client rect. The first
			// one includes the grip when the grip is on the left.
			m_Rect.set(keyboardWindow.rect);
			m_Rect.right = keyboardWindow.clientRect.left;
			canvas.drawRect(m_Rect, paint);
	
			m_Rect.set(keyboardWindow.rect);
			m_Rect.left = keyboardWindow.clientRect.left;
			m_Rect.bottom = keyboardWindow.clientRect.top;
			canvas.drawRect(m_Rect, paint);
	
			m_Rect.set(keyboardWindow.rect);
			m_Rect.left = keyboardWindow.clientRect.left;
			m_Rect.top = keyboardWindow.clientRect.bottom;
			canvas.drawRect(m_Rect, paint);
	
			m_Rect.set(keyboardWindow.clientRect);
			m_Rect.left = keyboardWindow.clientRect.right;
			m_Rect.right = keyboardWindow.rect.right;
			canvas.drawRect(m_Rect, paint);
	
			// Grip
			
			paint.setStrokeWidth((float)(nWindowBorderSize / 2));
			
			paint.setColor(TSwipe.Options.WindowGripLineColor);
			// setColor also sets alpha from the color, so the grip lines are forced opaque
			// afterwards.
			paint.setAlpha(0xFF);
			
			float fLineY = (float)(keyboardWindow.gripRect.top);
			fLineY += (float)(nWindowDistance * 2);
			canvas.drawLine(lineX1, fLineY, lineX2, fLineY, paint);
			fLineY += (float)(nWindowDistance * 2);
			canvas.drawLine(lineX1, fLineY, lineX2, fLineY, paint);
			fLineY += (float)(nWindowDistance * 2);
			canvas.drawLine(lineX1, fLineY, lineX2, fLineY, paint);
			fLineY += (float)(nWindowDistance * 4);
	
			// Text
			String szText = "TSWIPE-PRO";
	
			float fTextSize = ((float)((lineX2 - lineX1))) / 2;
			paint.setTextSize((int)fTextSize);
			paint.getTextBounds(szText, 0, szText.length(), m_TextRect);
			// Centers the text's height across the span between the grip lines.
			float fPos = (float)lineX1 + (((lineX2 - lineX1) - m_TextRect.height()) / (float)2);
	
			// The path runs upward for a left grip and downward for a right grip, so the text
			// reads toward the keyboard on either side.
			m_Path.reset();
			if (TSwipe.Options.WindowGripLeft) // Right ->  Left Side
			{
				m_Path.moveTo(fPos + m_TextRect.height(), fLineY + m_TextRect.width());
				m_Path.lineTo(fPos + m_TextRect.height(), fLineY);
			}
			else // Left -> Right Side
			{
				m_Path.moveTo(fPos, fLineY);
				m_Path.lineTo(fPos, fLineY + m_TextRect.width());
			}
			canvas.drawTextOnPath(szText, m_Path, 0, 0, paint);

			m_CanvasEx.drawImgRatio(TSwipe.Theme.WindowIconOpacity, keyboardWindow.opacityButtonRect, true, true);
		}
		else
		{
			keyboardWindow.clientRect.setEmpty();
			keyboardWindow.gripRect.setEmpty();
		}
		if (m_TSwipe.isKeyboardWindowResizable())
		{
			m_CanvasEx.drawImgRatio(TSwipe.Theme.WindowIconResizable, keyboardWindow.resizeButtonRect, true, true);
		}
		else
		{
			m_CanvasEx.drawImgRatio(TSwipe.Theme.WindowIconUnresizable, keyboardWindow.resizeButtonRect, true, true);
		}
		switch(m_TSwipe.getKeyboardWindowMove())
		{
		case 0: // XY
			m_CanvasEx.drawImgRatio(TSwipe.Theme.WindowIconMoveXY, keyboardWindow.moveButtonRect, true, true);
			break;
		case 1: // X
			m_CanvasEx.drawImgRatio(TSwipe.Theme.WindowIconMoveX, keyboardWindow.moveButtonRect, true, true);
			break;
		case 2: // Y
			m_CanvasEx.drawImgRatio(TSwipe.Theme.WindowIconMoveY, keyboardWindow.moveButtonRect, true, true);
			break;
		}
		
		// During a resize the cached base bitmap is only stretched into the target rect, and no
		// keys are redrawn. The rect is trimmed by the border and grip on the right and by the
		// border at the bottom. This is skipped when the base bitmap was just recreated, since it
		// is still blank then.
		if (m_blDrawResize && ! blNewBuffer)
		{
			m_Rect.set(keyboardWindow.rect);
			m_Rect.offset(keyboardLayout.getX(), keyboardLayout.getY());
			m_Rect.right -= (nWindowBorderSize + nGripWidth);
			m_Rect.bottom -= nWindowBorderSize;
			
			if ((TSwipe.Options.WindowKeyboardOpacity < 100) && m_TSwipe.isWindowMode())
			{
				paint.setAlpha(255 * TSwipe.Options.WindowKeyboardOpacity / 100);
				canvas.drawBitmap(m_BitmapBase, m_BgRect, m_Rect, paint);
			}
			else
			{
				canvas.drawBitmap(m_BitmapBase, m_BgRect, m_Rect, null);
			}
			
			m_blDrawResize = false;
		}
		else
		{
			m_blDrawResize = false;
			
			if (m_blVoiceInputOn)
			{
				drawVoiceInput(canvasBase, paint, m_BgRect);
				canvas.drawBitmap(m_BitmapBase, m_BgRect, m_CanvasBgRect, null);
			}
			else if (m_blHandWritingOn && ! m_blDrawGesture)
			{
				drawHandWriting(canvasBase, paint, m_BgRect);
				canvas.drawBitmap(m_BitmapBase, m_BgRect, m_CanvasBgRect, null);
			}
			else if ((! m_blHandWritingOn) && ((! m_blDrawGesture) || m_blRedrawKey))
			{
				if (m_blRedrawKey)
				{
					// A forced redraw overrides any pending single-key redraw and repaints every
					// key.
					m_nKeyIndexRedraw = -1;
				}
				int x, y, xEnd, yEnd;
	
				Drawable drawable = TSwipe.Theme.KeyBgNormal;
	
				paint.setAlpha(255);
	
				paint.setColor(0xFF000000);
	
				m_CanvasBuffer.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
				
				// Draw Background
				
				int nBgColor1, nBgColor2, nBgColor;
				int nLangTextColor1, nLangTextColor2, nLangShadowColor;
				int nAltCharColor, nAltCharShadowColor;
				int nBaseCharColor1, nBaseCharColor2, nBaseCharShadowColor;
				int nSpecialAltCharColor, nSpecialAltCharShadowColor;
				int nSpecialBaseCharColor1, nSpecialBaseCharColor2, nSpecialBaseCharShadowColor;
				boolean blLangShadow, blAltCharShadow, blBaseCharShadow;
				boolean blSpecialAltCharShadow, blSpecialBaseCharShadow;
				GradientDrawable bgGradientDrawable;
				
				// Custom colors come from Options and otherwise from the theme. With custom colors
				// the solid background is BgColor1.
				if (TSwipe.Options.CustomColor)
				{
					nBgColor1 = TSwipe.Options.BgColor1;
					nBgColor2 = TSwipe.Options.BgColor2;
					nLangTextColor1 = TSwipe.Options.LangTextColor1;
					nLangTextColor2 = TSwipe.Options.LangTextColor2;
					blLangShadow = TSwipe.Options.LangShadow;
					nLangShadowColor = TSwipe.Options.LangShadowColor;
					
					nAltCharColor = TSwipe.Options.AltCharColor;
					blAltCharShadow = TSwipe.Options.AltCharShadow;
					nAltCharShadowColor = TSwipe.Options.AltCharShadowColor;
					nBaseCharColor1 = TSwipe.Options.BaseCharColor1;
					nBaseCharColor2 = TSwipe.Options.BaseCharColor2;
					blBaseCharShadow = TSwipe.Options.BaseCharShadow;
					nBaseCharShadowColor = TSwipe.Options.BaseCharShadowColor;
	
					nSpecialAltCharColor = TSwipe.Options.SpecialAltCharColor;
					blSpecialAltCharShadow = TSwipe.Options.SpecialAltCharShadow;
					nSpecialAltCharShadowColor = TSwipe.Options.SpecialAltCharShadowColor;
					nSpecialBaseCharColor1 = TSwipe.Options.SpecialBaseCharColor1;
					nSpecialBaseCharColor2 = TSwipe.Options.SpecialBaseCharColor2;
					blSpecialBaseCharShadow = TSwipe.Options.SpecialBaseCharShadow;
					nSpecialBaseCharShadowColor = TSwipe.Options.SpecialBaseCharShadowColor;
					
					nBgColor = nBgColor1;
					bgGradientDrawable = TSwipe.Options.BgGradient;
				}
				else
				{
					nBgColor1 = TSwipe.Theme.BgColor1;
					nBgColor2 = TSwipe.Theme.BgColor2;
					nLangTextColor1 = TSwipe.Theme.LangTextColor1;
					nLangTextColor2 = TSwipe.Theme.LangTextColor2;
					blLangShadow = TSwipe.Theme.LangShadow;
					nLangShadowColor = TSwipe.Theme.LangShadowColor;
					
					nAltCharColor = TSwipe.Theme.AltCharColor;
					blAltCharShadow = TSwipe.Theme.AltCharShadow;
					nAltCharShadowColor = TSwipe.Theme.AltCharShadowColor;
					nBaseCharColor1 = TSwipe.Theme.BaseCharColor1;
					nBaseCharColor2 = TSwipe.Theme.BaseCharColor2;
					blBaseCharShadow = TSwipe.Theme.BaseCharShadow;
					nBaseCharShadowColor = TSwipe.Theme.BaseCharShadowColor;
										
					nSpecialAltCharColor = TSwipe.Theme.SpecialAltCharColor;
					blSpecialAltCharShadow = TSwipe.Theme.SpecialAltCharShadow;
					nSpecialAltCharShadowColor = TSwipe.Theme.SpecialAltCharShadowColor;
					nSpecialBaseCharColor1 = TSwipe.Theme.SpecialBaseCharColor1;
					nSpecialBaseCharColor2 = TSwipe.Theme.SpecialBaseCharColor2;
					blSpecialBaseCharShadow = TSwipe.Theme.SpecialBaseCharShadow;
					nSpecialBaseCharShadowColor = TSwipe.Theme.SpecialBaseCharShadowColor;
	
					nBgColor = TSwipe.Theme.BgColor;
					bgGradientDrawable = TSwipe.Theme.BgGradient;
				}
				
				// Background priority is the user image (only when registered), then the theme
				// bitmap, then the gradient (if enabled and the two colors differ), then a solid
				// color.
				if (m_TSwipe.isRegistered() && Native.isObject(m_BackgroundImage))
				{
					m_CanvasExBuffer.drawImgRatio(m_BackgroundImage, m_BgRect, m_blBackgroundResize, m_blBackgroundKeepAspectRatio);
				}
				else if (TSwipe.Theme.KeyboardBg != null)
				{
					TSwipe.Theme.KeyboardBg.setBounds(m_BgRect);
					TSwipe.Theme.KeyboardBg.draw(m_CanvasBuffer);
				}
				else if (TSwipe.Options.DrawGradientBackground && (nBgColor1 != nBgColor2))
				{
					bgGradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
					bgGradientDrawable.setGradientRadius(m_CanvasBuffer.getWidth() * 2);
					bgGradientDrawable.setDither(true);
					bgGradientDrawable.setBounds(m_BgRect);
					bgGradientDrawable.draw(m_CanvasBuffer);
				}
				else
				{
					paint.setColor(nBgColor);
					m_CanvasBuffer.drawRect(m_BgRect, paint);
				}

				paint.setTextAlign(Paint.Align.LEFT);
				
				int nKeyCount = keyboardLayout.getKeyCount();
				
				// For a single-key redraw the buffer is first overwritten with the cached base
				// bitmap. The other keys keep their last pixels and only the key at
				// m_nKeyIndexRedraw is repainted in the loops below.
				if (m_nKeyIndexRedraw != -1)
				{
					m_CanvasBuffer.drawBitmap(m_BitmapBase, 0, 0, null);
				}
				
				boolean blDrawButtonOnKeyPress = TSwipe.Options.DrawButtonOnKeyPress;
				boolean blDrawKeyOn;
				
				for (int i = 0; i < nKeyCount; i++)
				{
					if ((m_nKeyIndexRedraw != -1) && (m_nKeyIndexRedraw != i)) continue;
					
					KeyboardLayout.SectionKey key = keyboardLayout.getKey(i);
					
					// The background is reset before any skip, so zero-width keys and keys skipped
					// by a blank theme keep a null background. A null background counts as zero
					// padding in the font-size pass. In a single-key redraw only that key's
					// background is reset.
					key.m_Background = null;
					
					// Zero-width keys are hidden: no background and no label.
					if (key.m_nWidth == 0) continue;
					
					// A blank theme draws backgrounds only for keys whose base code is -100.
					if(TSwipe.Theme.Blank && key.m_nBaseCode != -100)
						continue;
					
					// A held key shows its down state only when DrawButtonOnKeyPress is set and no
					// gesture is running. Shift while shifted (-111) and select-text while
					// selecting (-135) always show as down.
					if (! m_blGesture && isKeyIndexDown(i))
					{
						blDrawKeyOn = blDrawButtonOnKeyPress;
					}
					else if (((key.m_nBaseCode == -111) && keyboardLayout.isShifted()) || ((key.m_nBaseCode == -135) && m_TSwipe.isSelected()))
					{
						blDrawKeyOn = true;
					}
					else
					{
						blDrawKeyOn = false;
					}
					
					if (blDrawKeyOn)
					{
						// Types 0-5 map to theme backgrounds. Type 4 looks the same up and down.
						// Any other type yields a null background.
						switch (key.m_nBackgroundType)
						{
							case 0:
							case 1:
								drawable = TSwipe.Theme.KeyBgNormalDown;
								break;
							case 2:
							case 3:
								if ((key.m_nBaseCode == -111) || (key.m_nBaseCode == -135))
								{
									drawable = TSwipe.Theme.KeyBgDarkFixDown;
								}
								else
								{
									drawable = TSwipe.Theme.KeyBgDarkDown;
								}
								break;
							case 4:
								drawable = TSwipe.Theme.KeyBgTSwipe;
								break;
							case 5:
								drawable = TSwipe.Theme.KeyBgActionDown;
								break;
							default:
								drawable = null;
								break;
						}
					}
					else
					{
						switch (key.m_nBackgroundType)
						{
							case 0:
								drawable = TSwipe.Theme.KeyBgNormal;
								break;
							case 1:
								drawable = TSwipe.Theme.KeyBgDigit;
								break;
							case 2:
								drawable = TSwipe.Theme.KeyBgDark;
								break;
							case 3:
								drawable = TSwipe.Theme.KeyBgDarker;
								break;
							case 4:
								drawable = TSwipe.Theme.KeyBgTSwipe;
								break;
							case 5:
								drawable = TSwipe.Theme.KeyBgAction;
								break;
							default:
								drawable = null;
								break;
						}
					}
					
					key.m_Background = drawable;
					
					// With auto-space shown, the space key is split. The left part is half the
					// key, capped at one key width, and uses the fixed dark background. The rest
					// shows as space, or as pressed while touched. Example: space 600 px, key
					// width 80 gives a left part of 80 and a right part of 520.
					if (key.m_nBaseCode == 62) // Space
					{
						if (m_TSwipe.getUseAutoSpace())
						{
							if (TSwipe.Options.TurnOffAutoSpace)
							{
								if (key.m_isAutoSpaceShown)
								{
									m_nKeyAutoSpaceWidth = key.m_nWidth / 2;
									
									if (m_nKeyAutoSpaceWidth > keyboardLayout.getKeyWidth())
									{
										m_nKeyAutoSpaceWidth = keyboardLayout.getKeyWidth();
									}
									// These shared theme drawables get new bounds here. Any later
									// user of them must set its own bounds.
									TSwipe.Theme.KeyBgDarkFixDown.setBounds(0, 0, m_nKeyAutoSpaceWidth, key.m_nHeight);
									TSwipe.Theme.KeyBgNormalDown.setBounds(0, 0, key.m_nWidth - m_nKeyAutoSpaceWidth, key.m_nHeight);
									TSwipe.Theme.KeyBgSpace.setBounds(0, 0, key.m_nWidth - m_nKeyAutoSpaceWidth, key.m_nHeight);
									
									m_CanvasBuffer.translate(key.m_x, key.m_y);
									
									TSwipe.Theme.KeyBgDarkFixDown.draw(m_CanvasBuffer);
									
									m_CanvasBuffer.translate(m_nKeyAutoSpaceWidth, 0);
									
									if (! m_blGesture && ((m_nKeyIndexDown == i) || (m_nKeyIndexRepeat == i)))
									{
										TSwipe.Theme.KeyBgNormalDown.draw(m_CanvasBuffer);
									}
									else
									{
										TSwipe.Theme.KeyBgSpace.draw(m_CanvasBuffer);
									}
									m_CanvasBuffer.translate(-m_nKeyAutoSpaceWidth, 0);
									
									m_CanvasBuffer.translate(-key.m_x, -key.m_y);
									
									// The translations above cancel out, so the canvas is back at
									// its origin before the normal background draw is skipped.
									continue;
								}
							}
						}
					}
					
					drawable.setBounds(0, 0, key.m_nWidth, key.m_nHeight);
					m_CanvasBuffer.translate(key.m_x, key.m_y);
					drawable.draw(m_CanvasBuffer);
					m_CanvasBuffer.translate(-key.m_x, -key.m_y);
				}
				
				// The overlay is drawn only on a full redraw. A single-key redraw starts from the
				// base copy, which already holds it. The overlay goes over the key backgrounds but
				// under the labels.
				if ((m_nKeyIndexRedraw == -1) && m_TSwipe.isRegistered() && Native.isObject(m_OverlayImage))
				{
					m_CanvasExBuffer.drawImgRatio(m_OverlayImage, m_BgRect, m_blOverlayResize, m_blOverlayKeepAspectRatio);
				}
				
				int nOptionBaseFontSize, nOptionAltFontSize;
				int nFontSize;
				
				switch (keyboardLayout.getLayoutLanguage())
				{
					case 2: // Thai
						nOptionBaseFontSize = TSwipe.Options.TH_BaseFontSize;
						nOptionAltFontSize = TSwipe.Options.TH_AltFontSize;
						break;
					case 3: // Japanese/Korean/Chinese
						nOptionBaseFontSize = TSwipe.Options.JA_KO_ZH_BaseFontSize;
						nOptionAltFontSize = TSwipe.Options.JA_KO_ZH_AltFontSize;
						break;
					default: // Latin
						nOptionBaseFontSize = TSwipe.Options.LatinBaseFontSize;
						nOptionAltFontSize = TSwipe.Options.LatinAltFontSize;
						break;
				}
				int nAltCharOffset = UIMetrics.WidthPer1MM;
				// Font sizes are a percentage of the row height minus 1 mm. Example: row 120 px, 1
				// mm = 16 px, option 50 gives (120-16)*50/100 = 52 px.
				int nBaseFontSize = ((keyboardLayout.getRowHeight() - nAltCharOffset) * nOptionBaseFontSize / 100);
				int nAltFontSize = ((keyboardLayout.getRowHeight() - nAltCharOffset) * nOptionAltFontSize / 100);
					
				m_CanvasExBuffer.setFontAlign(TSwipe.Options.FontAlign);

				// Check Font Size
				
				for (int i = 0; i < nKeyCount; i++)
				{
					// This first pass covers every key, even in a single-key redraw. It can only
					// shrink the shared base and alt font sizes, so every plain label fits and all
					// keys share one size. Example: if one alt label fits only at 30 px and the
					// start was 40, every alt label uses 30.
					KeyboardLayout.SectionKey key = keyboardLayout.getKey(i);
				
					if (key.m_Background != null)
					{
						key.m_Background.setBounds(0, 0, key.m_nWidth, key.m_nHeight);
						key.m_Background.getPadding(m_Padding);
						
						x = m_Padding.left;
						y = m_Padding.top;
						
						xEnd = m_Padding.right;
						yEnd = m_Padding.bottom;
						
						if (TSwipe.Theme.UseThemePadding)
						{
							x = TSwipe.Theme.PaddingLeft;
							xEnd = TSwipe.Theme.PaddingRight;
						}
					}
					else
					{
						x = 0;
						y = 0;
						
						xEnd = 0;
						yEnd = 0;
					}
					x += TSwipe.Theme.KeyPadding;
					y += TSwipe.Theme.KeyPadding;
					xEnd += TSwipe.Theme.KeyPadding;
					yEnd += TSwipe.Theme.KeyPadding;
					
					// The fitting width keeps an extra 1 mm margin that the drawing pass does not
					// subtract, so fitted labels have slack when drawn.
					int nWidth = key.m_nWidth - (x + xEnd) - UIMetrics.WidthPer1MM;
					
					String szBase = key.getBase();
					String szAlt = key.getAlt();
					
					// Case is inverted here under the same rule the drawing pass uses, so the
					// measured text matches the drawn text's case.
					if (keyboardLayout.isShifted())
					{
						if (Native.ucIsLatinAlphabet(key.m_nBaseChar) || (! keyboardLayout.isShiftedSwap()))
						{
							szBase = Native.ucToInvertCaseWord(szBase);
							szAlt = Native.ucToInvertCaseWord(szAlt);
						}
					}
					
					// Only alt labels with code -150 or a plain character (code 0, char nonzero)
					// take part in fitting. Command labels are sized separately below.
					if (key.m_nAltCode == -150 || (key.m_nAltCode == 0 && key.m_nAltChar != 0))
					{
						m_CanvasExBuffer.setFontSize(nAltFontSize);
						nFontSize = m_CanvasExBuffer.adjustFontSizeByWidth(szAlt, nWidth);
						if (nFontSize < nAltFontSize)
						{
							nAltFontSize = nFontSize;
						}
					}
					if (key.m_nBaseCode == -150 || (key.m_nBaseCode == 0 && key.m_nBaseChar != 0))
					{
						m_CanvasExBuffer.setFontSize(nBaseFontSize);
						nFontSize = m_CanvasExBuffer.adjustFontSizeByWidth(szBase, nWidth);
						if (nFontSize < nBaseFontSize)
						{
							nBaseFontSize = nFontSize;
						}
					}
				}
				m_nPreviewAltFontSize = nAltFontSize;
				m_nPreviewBaseFontSize = nBaseFontSize;

				for (int i = 0; i < nKeyCount; i++)
				{
					if ((m_nKeyIndexRedraw != -1) && (m_nKeyIndexRedraw != i)) continue;
					
					KeyboardLayout.SectionKey key = keyboardLayout.getKey(i);
					
					if (key.m_nWidth == 0) continue;
					
					if (key.m_Background != null)
					{
						key.m_Background.setBounds(0, 0, key.m_nWidth, key.m_nHeight);
						
						key.m_Background.getPadding(m_Padding);
						
						x = m_Padding.left;
						y = m_Padding.top;
						
						xEnd = m_Padding.right;
						yEnd = m_Padding.bottom;

						if (TSwipe.Theme.UseThemePadding)
						{
							x = TSwipe.Theme.PaddingLeft;
							xEnd = TSwipe.Theme.PaddingRight;
						}
					}
					else
					{
						x = 0;
						y = 0;
						
						xEnd = 0;
						yEnd = 0;
					}
					x += TSwipe.Theme.KeyPadding;
					y += TSwipe.Theme.KeyPadding;
					xEnd += TSwipe.Theme.KeyPadding;
					yEnd += TSwipe.Theme.KeyPadding;
					
					
					int nKeyHeight = key.m_nHeight - (y + yEnd); 
					int nWidth = key.m_nWidth - (x + xEnd); 

					String szBase = key.getBase();
					String szAlt = key.getAlt();
					Drawable drawableBaseIcon = key.m_BaseIcon;
					Drawable drawableAltIcon = key.m_AltIcon;
					int nBaseCode = key.m_nBaseCode;
					int nAltCode = key.m_nAltCode;
					char chBaseChar = key.m_nBaseChar;
					char chAltChar = key.m_nAltChar;
					boolean blBaseCommand = key.m_isBaseCommand;
					boolean blAltCommand = key.m_isAltCommand;
					if (blBaseCommand)
					{
						switch (nBaseCode)
						{
							case -109:
								szBase = Global.getLanguageSymbol(m_TSwipe.getKeyboardLanguage());
								break;
							case -108:
								if (TSwipe.Options.ShowNextLanguage)
								{
									szBase = Global.getLanguageShortName(m_TSwipe.getKeyboardNextLanguage());
								}
								else
								{
									szBase = Global.getLanguageShortName(m_TSwipe.getKeyboardLanguage());
								}
								szBase = Native.ucToUpperCaseWord(szBase);
								break;
						}
					}
					else if (keyboardLayout.isShifted())
					{
						if (Native.ucIsLatinAlphabet(chBaseChar) || (! keyboardLayout.isShiftedSwap()))
						{
							if (nBaseCode != 66) // Enter
							{
								szBase = Native.ucToInvertCaseWord(szBase);
								szAlt = Native.ucToInvertCaseWord(szAlt);
							}
						}
						else
						{
							// On a shifted swap layout, base and alt trade places only when both
							// characters exist. Only chBaseChar is updated, because chAltChar is
							// not read after this.
							if ((chBaseChar != 0) && (chAltChar != 0))
							{
								String szTemp;
								
								szTemp = szBase;
								szBase = szAlt;
								szAlt = szTemp;
								
								Drawable drawableTemp;
								
								drawableTemp = drawableBaseIcon;
								drawableBaseIcon = drawableAltIcon;
								drawableAltIcon = drawableTemp;
								
								int nTemp;
								
								nTemp = nBaseCode;
								nBaseCode = nAltCode;
								nAltCode = nTemp;
								
								chBaseChar = chAltChar;
							}
						}
					}
					// This check runs after any swap, so it tests the character actually shown as
					// base.
					if (TSwipe.Options.LatinNoAltChar && Native.ucIsLatinAlphabet(chBaseChar))
					{
						szAlt = "";
					}

					// This uses the same split width as the background pass, so the "A" label
					// lands on the left part of the space key.
					int nKeyAutoSpaceWidth = key.m_nWidth / 2;
					if (nKeyAutoSpaceWidth > keyboardLayout.getKeyWidth())
					{
						nKeyAutoSpaceWidth = keyboardLayout.getKeyWidth();
					}
					
					// In menu state the -100 key is drawn entirely by the menu. The continue also
					// skips the hot highlight.
					if ((m_nMenuState > 0) && (nBaseCode == -100))
					{
						drawTSwipeMenu(m_CanvasBuffer, paint, keyboardLayout, key);
						continue;
					}
					else if (nBaseCode == -111) // Shift
					{
						Drawable drawableSym;
						
						if (m_TSwipe.isCapsMode())
						{
							drawableSym = TSwipe.Theme.KeySymCaps;
						}
						else
						{
							drawableSym = TSwipe.Theme.KeySymShift;
						}
						// The theme drawable is shared, so its filter is cleared on every draw.
						// Without this the auto-caps tint would stay after auto-caps is turned
						// off.
						drawableSym.clearColorFilter();
						if (m_TSwipe.isEnableAutoCaps())
							drawableSym.setColorFilter(nLangTextColor1, PorterDuff.Mode.MULTIPLY);
						
						int nKeyX = key.m_x + x;
						int nKeyEndX = key.m_x + key.m_nWidth - xEnd;
						int nKeyY = key.m_y + y;
						int nKeyEndY = key.m_y + key.m_nHeight - yEnd;
						m_KeyRect.set(nKeyX, nKeyY, nKeyEndX, nKeyEndY);
						m_CanvasExBuffer.drawImgRatio(drawableSym, m_KeyRect, true, true, 1, 1);
					}
					else if ((nBaseCode == -134) || (nBaseCode == -135) || (nBaseCode == 92) || (nBaseCode == 93) || (nBaseCode == 122) || (nBaseCode == 123))
					{
						// Selection and navigation keys
						int nBorderSize = UIMetrics.WidthPerHalfMM;
						
						int nKeyX = key.m_x + x;
						int nKeyEndX = key.m_x + key.m_nWidth - xEnd;
						int nKeyY = key.m_y + y;
						int nKeyEndY = key.m_y + key.m_nHeight - yEnd;
						m_KeyRect.set(nKeyX, nKeyY, nKeyEndX, nKeyEndY);
						
						// Navigation labels can run over two lines, so the font is at most half
						// the inner key height. Example: inner height 80 with base size 52 gives
						// 104 > 80, so the font is 40.
						if ((nBaseFontSize * 2) > nKeyHeight)
						{
							nFontSize = nKeyHeight / 2;
						}
						else
						{
							nFontSize = nBaseFontSize;
						}
						m_CanvasExBuffer.setFontSize(nFontSize);
						
						// "Select" is fitted to the narrowest navigation key so that every
						// navigation key uses one size.
						m_CanvasExBuffer.adjustFontSizeByWidth("Select", keyboardLayout.getMinNavKeyWidth() - (x + xEnd) - nBorderSize * 2);

						m_CanvasExBuffer.setDraw12(TSwipe.Theme.SpecialBaseCharDraw12);
						m_CanvasExBuffer.setColor1(nSpecialBaseCharColor1);
						m_CanvasExBuffer.setColor2(nSpecialBaseCharColor2);
						if (blSpecialBaseCharShadow)
						{
							m_CanvasExBuffer.setShadowColor(nSpecialBaseCharShadowColor);
						}
						else
						{
							m_CanvasExBuffer.setShadowColor(0x00000000);
						}
						switch (nBaseCode)
						{
							case -135:
								szBase = "Select\nText";
								break;
							case -134:
								szBase = "Select\nAll";
								break;
							case 92:
								szBase = "Page\nUp";
								break;
							case 93:
								szBase = "Page\nDown";
								break;
							case 122:
								szBase = "Home";
								break;
							case 123:
								szBase = "End";
								break;
							default:
								break;
						}
						m_CanvasExBuffer.drawText(szBase, m_KeyRect, false, 1, 1);
					}
					else if (nBaseCode == 62) // Space
					{
						int nKeyX;
						int nKeyEndX;
						int nKeyY;
						int nKeyEndY;
						
						if (TSwipe.Options.TurnOffAutoSpace && key.m_isAutoSpaceShown && m_TSwipe.getUseAutoSpace())
						{
							m_CanvasExBuffer.setFontAlign(TSwipe.Options.FontAlign);

							int nBorderSize = UIMetrics.WidthPerHalfMM;
							
							nKeyX = key.m_x + x + nBorderSize;
							nKeyEndX = key.m_x + nKeyAutoSpaceWidth - xEnd - nBorderSize;
							nKeyY = key.m_y + y;
							nKeyEndY = key.m_y + key.m_nHeight - yEnd;
							m_KeyRect.set(nKeyX, nKeyY, nKeyEndX, nKeyEndY);
							szBase = "A";
							
							if (m_blAutoSpacePlus)
							{
								szBase += "+";
							}
							
							// The size is fitted to "A+", so showing or hiding the plus sign never
							// changes the label size.
							m_CanvasExBuffer.setFontSize(nBaseFontSize);
							m_CanvasExBuffer.adjustFontSizeByWidth("A+", m_KeyRect.width());
							
							m_CanvasExBuffer.setDraw12(TSwipe.Theme.SpecialBaseCharDraw12);
							m_CanvasExBuffer.setColor1(nSpecialBaseCharColor1);
							m_CanvasExBuffer.setColor2(nSpecialBaseCharColor2);
							
							if (blSpecialBaseCharShadow)
							{
								m_CanvasExBuffer.setShadowColor(nSpecialBaseCharShadowColor);
							}
							else
							{
								m_CanvasExBuffer.setShadowColor(0x00000000);
							}
							
							m_CanvasExBuffer.drawText(szBase, m_KeyRect, false, 1, 1);
							
							nKeyX = key.m_x + nKeyAutoSpaceWidth + x;
							nKeyEndX = key.m_x + key.m_nWidth - xEnd;
						}
						else
						{
							nKeyX = key.m_x + x;
							nKeyEndX = key.m_x + key.m_nWidth - xEnd;
						}
						nKeyY = key.m_y + y;
						nKeyEndY = key.m_y + key.m_nHeight - yEnd;
						
						m_KeyRect.set(nKeyX, nKeyY, nKeyEndX, nKeyEndY);
						
						m_CanvasExBuffer.drawImgRatio(drawableBaseIcon, m_KeyRect, true, true, 1, 1);
					}
					else
					{
						m_CanvasExBuffer.setFontAlign(TSwipe.Options.FontAlign);

						int nFontSizeBase, nFontSizeAlt;
					
						// When both labels are commands or both are icons, each gets half the key
						// height.
						if ((blBaseCommand && blAltCommand) || (drawableBaseIcon != null && drawableAltIcon != null))
						{
							nFontSizeBase = (key.m_nHeight * 50 / 100);
							nFontSizeAlt = nFontSizeBase;
						}
						else
						{
							nFontSizeBase = (key.m_nHeight * nOptionBaseFontSize / 100);
							nFontSizeAlt = (key.m_nHeight * nOptionAltFontSize / 100);
						}
						// A language key paired with alt -110 or -127 splits the height 60/40.
						// Example: height 100 gives base 60 and alt 40.
						if (nBaseCode == -108)
						{
							if ((nAltCode == -110) || (nAltCode == -127))
							{
								nFontSizeBase = key.m_nHeight * 60 / 100;
								nFontSizeAlt = key.m_nHeight - nFontSizeBase;
							}
						}
						
						int nBorderSize = UIMetrics.WidthPerHalfMM;
						
						int nKeyX = key.m_x + x + nBorderSize;
						int nKeyEndX = key.m_x + key.m_nWidth - xEnd - nBorderSize;
						int nKeyY = key.m_y + y;
						int nKeyEndY;
						
						boolean blAlignDescent;
						int nHorizontalAlign;
						int nVerticalAlign;
						
						if ((szAlt.length() > 0) || (drawableAltIcon != null))
						{
							nKeyEndY = key.m_y + nFontSizeAlt;
							m_KeyRect.set(nKeyX, nKeyY, nKeyEndX, nKeyEndY);

							// The alt size is clamped to the rect height so it never overflows the
							// top band.
							if (m_KeyRect.height() < nFontSizeAlt)
							{
								nFontSizeAlt = m_KeyRect.height();
							}
							
							if (blAltCommand)
							{
								m_KeyRect.left += (UIMetrics.WidthPerHalfMM);
								m_KeyRect.right -= (UIMetrics.WidthPerHalfMM);

								m_CanvasExBuffer.setFontSize(nFontSizeAlt);
								m_CanvasExBuffer.setColor1(nSpecialAltCharColor);
								m_CanvasExBuffer.setColor2(0);
								if (blSpecialAltCharShadow)
								{
									m_CanvasExBuffer.setShadowColor(nSpecialAltCharShadowColor);
								}
								else
								{
									m_CanvasExBuffer.setShadowColor(0x00000000);
								}
								blAlignDescent = false;
								nHorizontalAlign = 1;
								nVerticalAlign = 1;
							}
							else
							{
								// Plain alt characters use the shared fitted size, not
								// nFontSizeAlt, so they all match.
								m_CanvasExBuffer.setFontSize(nAltFontSize);
								m_CanvasExBuffer.setColor1(nAltCharColor);
								m_CanvasExBuffer.setColor2(0);
								if (blAltCharShadow)
								{
									m_CanvasExBuffer.setShadowColor(nAltCharShadowColor);
								}
								else
								{
									m_CanvasExBuffer.setShadowColor(0x00000000);
								}
								blAlignDescent = true;
								nHorizontalAlign = TSwipe.Options.AltHorizontalAlign;
								nVerticalAlign = 0;
							}
							
							if (drawableAltIcon != null)
							{
								if (nAltCode == -127)
								{
									m_KeyRect.right += UIMetrics.WidthPerHalfMM;
									
									m_CanvasExBuffer.drawImgRatio(drawableAltIcon, m_KeyRect, true, true, 2, 1);
								}
								else
								{
									m_CanvasExBuffer.drawImgRatio(drawableAltIcon, m_KeyRect, true, true, 1, 1);
								}
							}
							else if (nAltCode == -110)
							{
								m_CanvasExBuffer.drawText(szAlt, m_KeyRect, blAlignDescent, 2, nVerticalAlign);
							}
							else
							{
								m_CanvasExBuffer.drawText(szAlt, m_KeyRect, blAlignDescent, nHorizontalAlign, nVerticalAlign);
							}
							// When an alt row exists, the base row starts nFontSizeBase above the
							// key bottom.
							nKeyY = key.m_y + key.m_nHeight - nFontSizeBase;
						}
						nKeyEndY = key.m_y + key.m_nHeight - yEnd;
						m_KeyRect.set(nKeyX, nKeyY, nKeyEndX, nKeyEndY);
						
						if (m_KeyRect.height() < nFontSizeBase)
						{
							nFontSizeBase = m_KeyRect.height();
						}
						
						if (nBaseCode == -108)
						{
							m_KeyRect.left += (UIMetrics.WidthPerHalfMM);
							m_KeyRect.right -= (UIMetrics.WidthPerHalfMM);

							m_CanvasExBuffer.setFontSize(nFontSizeBase);
							m_CanvasExBuffer.setDraw12(TSwipe.Theme.SpecialBaseCharDraw12);
							m_CanvasExBuffer.setColor1(nLangTextColor1);
							m_CanvasExBuffer.setColor2(nLangTextColor2);
							if (blLangShadow)
							{
								m_CanvasExBuffer.setShadowColor(nLangShadowColor);
							}
							else
							{
								m_CanvasExBuffer.setShadowColor(0x00000000);
							}
							blAlignDescent = false;
							nHorizontalAlign = 1;
							nVerticalAlign = 1;
						}
						else if ((! blBaseCommand) && (chBaseChar != '\n'))
						{
							int nColor;
							
							// Base text color priority is the currently swiped key, then the last
							// typed key (if TypedCharOn), then the normal color.
							if (m_nKeyIndexGesture == i)
							{
								nColor = TSwipe.Options.SwipeCharColor;
							}
							else if (m_nKeyIndexLast == i && TSwipe.Options.TypedCharOn)
							{
								nColor = TSwipe.Options.TypedCharColor;
							}
							else
							{
								nColor = nBaseCharColor1;
							}
							
							m_CanvasExBuffer.setFontSize(nBaseFontSize);
							m_CanvasExBuffer.setDraw12(TSwipe.Theme.BaseCharDraw12);
							m_CanvasExBuffer.setColor1(nColor);
							m_CanvasExBuffer.setColor2(nBaseCharColor2);
							
							if (blBaseCharShadow)
							{
								m_CanvasExBuffer.setShadowColor(nBaseCharShadowColor);
							}
							else
							{
								m_CanvasExBuffer.setShadowColor(0x00000000);
							}
							
							// A lone label is centered. Digit-only strings are not aligned to the
							// descent. With an alt label present, the base goes to vertical align
							// 2.
							if ((szAlt.length() <= 0) && (drawableAltIcon == null))
							{
								blAlignDescent = ! Native.ucIsDigitWord(szBase);
								nHorizontalAlign = 1;
								nVerticalAlign = 1;
							}
							else
							{
								blAlignDescent = true;
								nHorizontalAlign = TSwipe.Options.BaseHorizontalAlign;
								nVerticalAlign = 2;
							}
						}
						else
						{
							m_KeyRect.left += UIMetrics.WidthPerHalfMM;
							m_KeyRect.right -= UIMetrics.WidthPerHalfMM;

							m_CanvasExBuffer.setFontSize(nFontSizeBase);
							m_CanvasExBuffer.setDraw12(TSwipe.Theme.SpecialBaseCharDraw12);
							m_CanvasExBuffer.setColor1(nSpecialBaseCharColor1);
							m_CanvasExBuffer.setColor2(nSpecialBaseCharColor2);
							
							if (blSpecialBaseCharShadow)
							{
								m_CanvasExBuffer.setShadowColor(nSpecialBaseCharShadowColor);
							}
							else
							{
								m_CanvasExBuffer.setShadowColor(0x00000000);
							}
							blAlignDescent = false;
							nHorizontalAlign = 1;
							nVerticalAlign = 1;
						}
						if (drawableBaseIcon != null)
						{
							m_CanvasExBuffer.drawImgRatio(drawableBaseIcon, m_KeyRect, true, true, 1, 1);
						}
						else
						{
							m_CanvasExBuffer.drawText(szBase, m_KeyRect, blAlignDescent, nHorizontalAlign, nVerticalAlign);
						}
					}
					
					x = key.m_x;
					xEnd = key.m_x + key.m_nWidth;
					y = key.m_y;
					yEnd = key.m_y + key.m_nHeight;

					m_KeyRect.set(x, y, xEnd, yEnd);
			
					// The hot overlays are translucent black over the whole key: alpha 31/255 for
					// Hot1 and 56/255 for Hot2. Hot1 wins when both match.
					if (m_nKeyIndexHot1 == i)
					{
						paint.setColor(0x1F000000);
						m_CanvasBuffer.drawRect(m_KeyRect, paint);
					}
					else if (m_nKeyIndexHot2 == i)
					{
						paint.setColor(0x38000000);
						m_CanvasBuffer.drawRect(m_KeyRect, paint);
					}
				}

				// The wait counter is drawn centered over the whole view into the buffer.
				if ((m_nWaitState == 1))
				{
					float fX, fY;
					paint.setColor(Color.rgb(0xFF, 100, 0));
					
					String szText = Integer.toString(m_nWaitCounter);
					paint.setTextSize((int)(getHeight() / 2));
					// Bounds are taken from the first character only, so centering assumes a
					// single-digit counter.
					paint.getTextBounds(szText, 0, 1, m_TextRect);
					fX =  ((getWidth() - m_TextRect.width()) / 2);
					if (TSwipe.Options.FontAlign)
					{
						fX -= m_TextRect.left;
					}
					fY = ((getHeight() - paint.getTextSize()) / 2);
					fY += (paint.getTextSize() - paint.descent());
					
					m_CanvasBuffer.drawText(szText, fX, fY, paint);
				}
				
				// The base bitmap is refreshed only after a full redraw with no key held down. It
				// must keep the unpressed look, because single-key redraws and gesture frames both
				// start from it.
				if (m_nKeyIndexRedraw == -1 && m_nKeyIndexDown == -1)
					canvasBase.drawBitmap(m_BitmapBuffer, 0, 0, null);
				
				// Keyboard opacity applies only in window mode. Example: 60 gives alpha 255*60/100
				// = 153.
				if ((TSwipe.Options.WindowKeyboardOpacity < 100) && m_TSwipe.isWindowMode())
				{
					paint.setAlpha((255 * TSwipe.Options.WindowKeyboardOpacity) / 100);
					canvas.drawBitmap(m_BitmapBuffer, m_BgRect, m_CanvasBgRect, paint);
				}
				else
				{
					canvas.drawBitmap(m_BitmapBuffer, m_BgRect, m_CanvasBgRect, null);
				}
				
				m_blRedrawKey = false;
			}
			else
			{
				if ((TSwipe.Options.WindowKeyboardOpacity < 100) && m_TSwipe.isWindowMode())
				{
					paint.setAlpha((255 * TSwipe.Options.WindowKeyboardOpacity) / 100);
					canvas.drawBitmap(m_BitmapBase, m_BgRect, m_CanvasBgRect, paint);
				}
				else
				{
					canvas.drawBitmap(m_BitmapBase, m_BgRect, m_CanvasBgRect, null);
				}
				
				// A trail needs at least two touch points.
				if (m_nTouchCount > 1)
				{
					int nSwipeLineColor1 = TSwipe.Options.SwipeLineColor1;
					int nSwipeLineColor2 = TSwipe.Options.SwipeLineColor2;
					int nSwipeLineStyle = TSwipe.Options.SwipeLineStyle;
					int nSwipeLineWidth = TSwipe.Options.SwipeLineWidth;
					
					int nSmoothLineMaxCount;
					
					// Option 4 means unlimited (0). Unknown values fall back to 50 points.
					switch (TSwipe.Options.SwipeLineLength)
					{
					case 1: // 25
						nSmoothLineMaxCount = 25;
						break;
					case 2: // 50
						nSmoothLineMaxCount = 50;
						break;
					case 3: // 100
						nSmoothLineMaxCount = 100;
						break;
					case 4: // 0 (Unlimited)
						nSmoothLineMaxCount = 0;
						break;
					default:
						nSmoothLineMaxCount = 50;
						break;
					}
					
					int nIndex1 = 0;
					
					// Only the newest points are drawn. Example: 80 touches with a limit of 50
					// start at index 30.
					if ((nSmoothLineMaxCount > 0) && (m_nTouchCount > nSmoothLineMaxCount))
					{
						nIndex1 = m_nTouchCount - nSmoothLineMaxCount;
					}
					
					paint.setAntiAlias(true);
					
					paint.setTextSize(8);
					paint.setAlpha(255);
					
					// Handwriting always draws the whole stroke at 0.5 mm, whatever the length and
					// width options say.
					if (m_blHandWritingOn)
					{
						nIndex1 = 0;
						paint.setStrokeWidth((int)UIMetrics.getWidthPerMM(0.5f));
					}
					else
					{
						paint.setStrokeWidth(nSwipeLineWidth);
					}
					paint.setDither(true);
					paint.setAntiAlias(true);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeJoin(Paint.Join.ROUND);
					paint.setStrokeCap(Paint.Cap.ROUND);
					
					if (nIndex1 < m_nTouchCount)
					{
						if (nSwipeLineStyle == 0) // Smooth
						{
							drawSmoothLine(canvas, paint, nSwipeLineColor1, nSwipeLineColor2, nIndex1);
						}
						else if (nSwipeLineStyle == 1) // Straight
						{
							drawStraightLine(canvas, paint, nSwipeLineColor1, nSwipeLineColor2, nIndex1);
						}
						else if (nSwipeLineStyle == 2) // Gradient
						{
							drawGradientLine(canvas, paint, nSwipeLineColor1, nSwipeLineColor2, nIndex1);
						}
						else if (nSwipeLineStyle == 3) // Dashed
						{
							drawDashedLine(canvas, paint, nSwipeLineColor1, nSwipeLineColor2, nIndex1);
						}
						else if (nSwipeLineStyle == 4) // Gradient Dashed
						{
							drawGradientDashedLine(canvas, paint, nSwipeLineColor1, nSwipeLineColor2, nIndex1);
						}
					}
					// The paint is shared by all later drawing, so style, shader and alpha are put
					// back here.
					paint.setStyle(Paint.Style.FILL);
					
					paint.setShader(null);
					
					paint.setAlpha(255);
				}
			}

			// Popup keys take precedence over shortcuts, and only one of them is drawn.
			if ((m_nPopupKeysState > 0) && (m_nKeyIndexPopup != -1))
			{
				drawPopupKeys(canvas, paint, keyboardWindow, m_CanvasBgRect);
			}
			else if (m_nShortcutsState > 0)
			{
				drawShortcuts(canvas, paint, keyboardWindow, m_CanvasBgRect);
			}

			if (m_nWindowOSDState == 2)
			{
				drawWindowOSD(canvas, paint, keyboardWindow);
			}
			
			int nNewMessage = m_TSwipe.getNotificationNewMessageCount();
			if (nNewMessage > 0)
			{
				drawNotification(canvas, paint, m_CanvasBgRect, nNewMessage);
			}
			
			if (m_blDrawAnimation)
			{
				// State 2 shows frame 5. Otherwise frames 0-4 follow progress in 20% steps, for
				// example 45 gives frame 2. The frame array must hold six entries.
				if (m_nAnimationState == 2) m_nAnimationStep = 5;
				else if (m_rAnimationProgress < 20f)
				{
					m_nAnimationStep = 0;
				}
				else if (m_rAnimationProgress < 40f)
				{
					m_nAnimationStep = 1;
				}
				else if (m_rAnimationProgress < 60f)
				{
					m_nAnimationStep = 2;
				}
				else if (m_rAnimationProgress < 80f)
				{
					m_nAnimationStep = 3;
				}
				else
				{
					m_nAnimationStep = 4;
				}
				
				Drawable animation = m_aAnimationFrame[m_nAnimationStep];
				
				m_AnimRect.set(m_CanvasBgRect);
				
				paint.setColor(0x50FFFFFF);
				canvas.drawRect(m_AnimRect, paint);

				int nBorderSize = (int)UIMetrics.getWidthPerMM(2);

				// The icon is drawn square at its intrinsic width.
				int nAnimationIconSize = animation.getIntrinsicWidth();

				int nAnimationMsgAreaHeight = nBorderSize * 2;
				int nAnimationProgressAreaHeight = nBorderSize + nBorderSize / 2;
				
				animation.setBounds(0, 0, nAnimationIconSize, nAnimationIconSize);
				
				float fX = m_CanvasBgRect.left + (m_CanvasBgRect.width() - nAnimationIconSize) / 2;
				float fY = m_CanvasBgRect.top + nBorderSize;
				
				m_CanvasEx.drawImg(animation, fX, fY);
				
				m_AnimRect.set(m_CanvasBgRect);
				m_AnimRect.left += nBorderSize;
				// The progress bar sits below the icon and a message area two borders tall. The
				// bar itself is two borders tall.
				m_AnimRect.top += (nBorderSize + nAnimationIconSize + nAnimationMsgAreaHeight);
				m_AnimRect.right -= nBorderSize;
				m_AnimRect.bottom = m_AnimRect.top + nBorderSize * 2;

				paint.setColor(0xFF000000);
				paint.setTextSize(nAnimationProgressAreaHeight);

				String szMessage;
				
				if (m_nAnimationState == 2)
				{
					if (TSwipe.Options.AutoBackupRestore)
					{
						szMessage = "Loading failed. Recovering...";
					}
					else
					{
						szMessage = "Loading failed.";
					}
				}
				else
				{
					szMessage = "Loading database... (" + Integer.toString((int)m_rAnimationProgress) + "%)";
				}
				canvas.drawText(szMessage, m_AnimRect.left, m_AnimRect.top - nBorderSize / 2, paint);

				paint.setStyle(Paint.Style.FILL);
				paint.setColor(0xFFFFFFFF);
				paint.setShadowLayer(4.0f, 0f, 0f, 0xFF000000);
				canvas.drawRect(m_AnimRect, paint);
				// The shadow is turned off right away so later drawing on the shared paint does
				// not inherit it.
				paint.setShadowLayer(0f, 0f, 0f, 0);
				
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.rgb(150, 150, 150));
				canvas.drawRect(m_AnimRect, paint);
				
				paint.setStyle(Paint.Style.FILL);
				
				// The fill is proportional to progress. Example: 45% of a 400 px bar fills 180 px.
				m_AnimRect.right = m_AnimRect.left + (int)(m_rAnimationProgress * m_AnimRect.width() / 100);

				if (m_AnimRect.right > m_AnimRect.left)
				{
					paint.setStyle(Paint.Style.FILL);
					
					if (m_nAnimationState == 2)
					{
						paint.setColor(0xFFFF0000);
					}
					else
					{
						paint.setColor(Color.rgb(80, 80, 80));
					}
					canvas.drawRect(m_AnimRect, paint);
				}
				
				// Each draw advances progress by 10, by 20 in state 1, and by only 2 in state 2.
				// Reaching 100 stops the animation.
				m_rAnimationProgress += 10f;
				if (m_nAnimationState == 1)
				{
					m_rAnimationProgress += 10f;
				}
				else if (m_nAnimationState == 2)
				{
					m_rAnimationProgress -= 8f;
				}
				
				if (m_rAnimationProgress >= 100f)
				{
					m_blDrawAnimation = false;
				}
			}

			if (TSwipe.Options.DebugOn)
			{
				drawDebug(canvas, paint, m_CanvasBgRect);
			}
			
			// The single-key index is cleared after every draw, so the next draw repaints all keys
			// unless a caller sets it again.
			m_nKeyIndexRedraw = -1;
		}
	}
	
}
