/*
 * A custom view that previews one keyboard key, with a dimmer alternate label or icon in the upper
 * half and the base label or icon below it. It can also draw a count number over the whole key and
 * a small orange plus sign in the top-right corner. setKey works out which labels and icons to
 * show from the key, the layout's shift state and a swap flag. setSize recomputes the content size
 * from the two font sizes. onMeasure and onDraw both add padding taken from the theme's preview
 * background.
 */
package com.lantarix.android.tswipepro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.lantarix.android.tswipepro.ui.UIMetrics;

public class KeyView extends View
{
   private static final int UPPER_FONT_SIZE = 20;
   private static final int LOWER_FONT_SIZE = 30;
   /**
    * The count overlay uses the sum of both font sizes, so the number fills both rows.
    */
   private static final int OVERLAY_FONT_SIZE = UPPER_FONT_SIZE + LOWER_FONT_SIZE;
   private int m_nAltFontSize = UPPER_FONT_SIZE;
   private int m_nBaseFontSize = LOWER_FONT_SIZE;
   private int m_nOverlayFontSize = OVERLAY_FONT_SIZE;
   private String m_Base = "";
   private String m_Alt = "";
   private CanvasEx m_CanvasEx = new CanvasEx();
   private Drawable m_BaseIcon = null;
   private Drawable m_AltIcon = null;
   private Rect m_Padding = new Rect();
   private Rect m_KeyRect = new Rect();
   /**
    * When positive, onDraw draws this number over the whole key area.
    */
   private int m_nCount = 0;
   private boolean m_blShowPlus = false;
   private int m_nStokeWidth = 2;
   private Paint m_Paint = new Paint();
   /**
    * Content size without padding. The constructor and setSize set it, onMeasure reports it, and
    * onDraw splits m_nHeight between the two rows.
    */
   private int m_nWidth;
   private int m_nHeight;

   public KeyView (Context context, AttributeSet attrs)
   {
      super (context, attrs);
      m_Paint.setAntiAlias (true);
      m_Paint.setStrokeWidth (0);
      m_Paint.setTextSize (m_nBaseFontSize);
      Rect bounds = new Rect();
      m_Paint.getTextBounds ("_", 0, 1, bounds);
      // The width is three underscore widths at the base font size. The height is both font sizes
      // plus 15 px, so 20 + 30 + 15 = 65 with the defaults.
      m_nWidth  = bounds.width() * 3;
      m_nHeight = m_nAltFontSize + m_nBaseFontSize + 15;
   }

   protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
   {
      if (TSwipe.Theme.KeyPreviewBg != null)
      {
         // Left and right padding become exactly 1 mm, while top and bottom keep the drawable's
         // padding plus 1 mm. onDraw repeats these steps, and the two must stay the same or the
         // drawing will not fit the measured size.
         TSwipe.Theme.KeyPreviewBg.getPadding (m_Padding);
         m_Padding.left   = UIMetrics.WidthPer1MM;
         m_Padding.right  = UIMetrics.WidthPer1MM;
         m_Padding.top    += UIMetrics.WidthPer1MM;
         m_Padding.bottom += UIMetrics.WidthPer1MM;
      }
      else
         m_Padding.setEmpty();
      setMeasuredDimension (m_nWidth  + m_Padding.left + m_Padding.right,
                            m_nHeight + m_Padding.top  + m_Padding.bottom);
   }

   protected void onDraw (Canvas canvas)
   {
      if (canvas != null)
         super.onDraw (canvas);
      m_CanvasEx.setCanvas (canvas);
      int cx = getWidth();
      int cy = getHeight();
      // The alternate row gets half the content height, rounded down, so a height of 65 gives 32
      // px.
      int nAlt = m_nHeight * 50 / 100;
      int nBase = m_nHeight - nAlt;
      // A nonzero theme colour overrides the colour set in the options.
      int nColor = TSwipe.Theme.PreviewCharColor != 0 ? TSwipe.Theme.PreviewCharColor : TSwipe.Options.PreviewTextColor;
      if (TSwipe.Theme.KeyPreviewBg != null)
      {
         TSwipe.Theme.KeyPreviewBg.getPadding (m_Padding);
         m_Padding.left   = UIMetrics.WidthPer1MM;
         m_Padding.right  = UIMetrics.WidthPer1MM;
         m_Padding.top    += UIMetrics.WidthPer1MM;
         m_Padding.bottom += UIMetrics.WidthPer1MM;
         TSwipe.Theme.KeyPreviewBg.setBounds (0, 0, cx, cy);
         TSwipe.Theme.KeyPreviewBg.draw (canvas);
      }
      else
         m_Padding.setEmpty();
      int x0 = m_Padding.left;
      int x1 = cx - m_Padding.right;
      int y0 = m_Padding.top;
      int y1 = y0 + nAlt;
      m_KeyRect.set (x0, y0, x1, y1);
      if (m_Alt.length() > 0 || m_AltIcon != null)
      {
         if (m_AltIcon != null)
            m_CanvasEx.drawImgRatio (m_AltIcon, m_KeyRect, true, true, 1, 1);
         else
            if (m_Alt.length() > 0)
            {
               m_CanvasEx.setFontSize (m_nAltFontSize);
               m_CanvasEx.setDraw12 (false);
               // This keeps the RGB of nColor and forces the alpha to 0x90, so 0xFF202020 becomes
               // 0x90202020. The alternate text is drawn translucent.
               m_CanvasEx.setColor1 (0x90000000 | (0x00FFFFFF & nColor));
               m_CanvasEx.setColor2 (0x00000000);
               m_CanvasEx.setShadowColor (0x00000000);
               m_CanvasEx.drawText (m_Alt, m_KeyRect, false, 1, 1);
            }
         y0 = y1;
      }
      else
         y0 = m_Padding.top;
      y1 = cy - m_Padding.bottom;
      m_KeyRect.set (x0, y0, x1, y1);
      if (m_BaseIcon != null)
         m_CanvasEx.drawImgRatio (m_BaseIcon, m_KeyRect, true, true, 1, 1);
      else
         if (m_Base.length() > 0)
         {
            m_CanvasEx.setFontSize (m_nBaseFontSize);
            m_CanvasEx.setDraw12 (false);
            m_CanvasEx.setColor1 (nColor);
            m_CanvasEx.setColor2 (0x00000000);
            m_CanvasEx.setShadowColor (0x00000000);
            m_CanvasEx.drawText (m_Base, m_KeyRect, false, 1, 1);
         }
      // The count is drawn over the whole inner rectangle, on top of both labels.
      if (m_nCount > 0)
      {
         x0 = m_Padding.left;
         x1 = cx - m_Padding.right;
         y0 = m_Padding.top;
         y1 = cy - m_Padding.bottom;
         m_KeyRect.set (x0, y0, x1, y1);
         String sCount = Integer.toString (m_nCount);
         m_CanvasEx.setFontSize (m_nOverlayFontSize);
         m_CanvasEx.setDraw12 (false);
         m_CanvasEx.setColor1 (nColor);
         m_CanvasEx.setColor2 (0x00000000);
         m_CanvasEx.setShadowColor (0x00000000);
         m_CanvasEx.drawText (sCount, m_KeyRect, false, 1, 1);
      }
      if (m_blShowPlus)
      {
         m_Paint.setColor (Color.rgb (0xFF, 0x50, 0x00));
         m_Paint.setStrokeWidth (m_nStokeWidth);
         // Each arm of the plus is l = 2 × stroke long, and its centre is inset l + stroke from
         // the top-right inner corner. With a stroke of 2, l is 4, the centre is 6 px from each
         // edge, and the arms run from centre −4 to centre +4.
         int l = m_nStokeWidth * 2;
         float x = cx - l - m_Padding.right - m_nStokeWidth;
         float y = m_Padding.top + l + m_nStokeWidth;
         canvas.drawLine (x - l, y, x + l, y, m_Paint);
         canvas.drawLine (x, y - l, x, y + l, m_Paint);
      }
   }

   public void setStokeWidth (int nStokeWidth)
   {
      m_nStokeWidth = nStokeWidth;
   }

   /**
    * Nothing is recomputed unless a font size changes, and only then is nTargetWidth used. The new
    * size is reported the next time the view is measured.
    */
   public void setSize (int nAlt, int nBase, int nTargetWidth)
   {
      if (nAlt != m_nAltFontSize || nBase != m_nBaseFontSize)
      {
         m_nAltFontSize = nAlt;
         m_nBaseFontSize = nBase;
         m_nOverlayFontSize = nAlt + nBase;
         m_Paint.setTextSize (m_nBaseFontSize);
         Rect bounds = new Rect();
         m_Paint.getTextBounds ("_", 0, 1, bounds);
         // The width is one underscore width plus 3 mm.
         m_nWidth  = bounds.width() + (int)UIMetrics.getWidthPerMM (3);
         m_nHeight = m_nAltFontSize + m_nBaseFontSize;
         // The content height is converted to millimetres, a third of it is converted back to
         // pixels, and that margin is added. A total of 20 + 30 = 50 px becomes roughly 66 px.
         m_nHeight = m_nHeight + (int)UIMetrics.getHeightPerMM ((m_nHeight / UIMetrics.getHeightPerMM (1)) / 3);
         // A width below the target moves halfway towards it, so 40 with a target of 60 becomes
         // 50.
         if (m_nWidth < nTargetWidth)
            m_nWidth = (m_nWidth + nTargetWidth) / 2;
      }
   }

   public void setCount (int nCount)
   {
      if (m_nCount != nCount)
      {
         m_nCount = nCount;
         invalidate();
      }
   }

   public void setPlus (boolean blShowPlus)
   {
      if (m_blShowPlus != blShowPlus)
      {
         m_blShowPlus = blShowPlus;
         invalidate();
      }
   }

   public void setKey (KeyboardLayout.SectionKey key, KeyboardLayout layout, boolean blSwap, int nShiftMode)
   {
      // -111 is the shift key code
      if (key.m_nBaseCode == -111)
      {
         m_BaseIcon = m_AltIcon = null;
         m_Base = m_Alt = "";
         if (nShiftMode == 0)
         {
            if (TSwipe.Options.CapsMode)
               m_BaseIcon = TSwipe.Theme.KeyIconCaps;
            else
               m_BaseIcon = TSwipe.Theme.KeyIconShift;
         }
         else
            if (nShiftMode == 1)
               m_BaseIcon = TSwipe.Theme.KeyIconAutoCase;
            else
               if (nShiftMode == 2)
                  if (TSwipe.Options.CapsMode)
                     m_BaseIcon = TSwipe.Theme.KeyIconShift;
                  else
                     m_BaseIcon = TSwipe.Theme.KeyIconCaps;
      }
      else
      {
         String sBase = key.getBase();
         String sAlt = key.getAlt();
         Drawable pBaseIcon = key.m_BaseIcon;
         Drawable pAltIcon = key.m_AltIcon;
         // On a shifted layout, a non-Latin key with shifted-swap trades base and alternate, but
         // only when both chars are nonzero. Every other key has both labels uppercased.
         if (layout.isShifted())
         {
            if (!Native.ucIsLatinAlphabet (key.m_nBaseChar) && layout.isShiftedSwap())
            {
               if (key.m_nBaseChar != 0 && key.m_nAltChar != 0)
               {
                  String s = sBase;
                  sBase = sAlt;
                  sAlt = s;
                  Drawable p = pBaseIcon; // swap icon
                  pBaseIcon = pAltIcon;
                  pAltIcon = p;
               }
            }
            else
            {
               sBase = sBase.toUpperCase();
               sAlt = sAlt.toUpperCase();
            }
         }
         // This runs after the shift step, so Latin keys lose their alternate label in either
         // case.
         if (TSwipe.Options.LatinNoAltChar)
            if (Native.ucIsLatinAlphabet (key.m_nBaseChar))
               sAlt = "";
         // A swap only happens when there is an alternate label or icon to swap in. Otherwise a
         // Latin label written in a single case is flipped, so "a" becomes "A" and "A" becomes
         // "a".
         if (blSwap)
         {
            if (sAlt.length() > 0 || pAltIcon != null)
            {
               String s = sBase;
               sBase = sAlt;
               sAlt = s;
               Drawable p = pBaseIcon; // swap icon
               pBaseIcon = pAltIcon;
               pAltIcon = p;
            }
            else
            {
               if (Native.ucIsLatinAlphabet (key.m_nBaseChar))
                  if (Native.ucIsLowerCaseWord (sBase))
                     sBase = sBase.toUpperCase();
                  else
                     if (Native.ucIsUpperCaseWord (sBase))
                        sBase = sBase.toLowerCase();
            }
         }
         m_BaseIcon = pBaseIcon;
         m_AltIcon = pAltIcon;
         m_Base = sBase;
         m_Alt = sAlt;
      }
      // The view is invalidated on every call, even when nothing changed.
      invalidate();
   }
}
