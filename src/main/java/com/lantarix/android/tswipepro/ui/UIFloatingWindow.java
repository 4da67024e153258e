/*
 * Wraps a PopupWindow that floats over a parent view and keeps its position and size in m_Rect.
 * create must run before show, move, offset or resize, because those use the popup and parent set
 * there. Each positioning call first reads the parent's vertical offset in its window, then clamps
 * the rectangle with adjustRect before updating the popup. Callers pass y relative to a frame
 * ScreenHeight tall whose bottom sits at the parent's top, and getY converts back.
 */
package com.lantarix.android.tswipepro.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lantarix.android.tswipepro.Native;

public class UIFloatingWindow
{
	private static final String TAG = "com.lantarix.android.tswipepro.ui.UIFloatingWindow";

	public PopupWindow m_PopupWindow = null;
	
	public View m_ParentView = null;
	
	/**
	 * The parent's y offset in its window, refreshed by updateParent at the start of each
	 * positioning call.
	 */
	private int m_yParent;
	
	public Rect m_Rect = new Rect();
	
	public static final int MOVE_DIRECTION_XY = 0;
	public static final int MOVE_DIRECTION_X = 1;
	public static final int MOVE_DIRECTION_Y = 2;
	
	private boolean m_blResizable = true;
	
	private int m_nMoveDirection = MOVE_DIRECTION_XY;
	
	public void setResizable(boolean resizeable)
	{
		m_blResizable = resizeable;
	}
	
	public boolean isResizable()
	{
		return m_blResizable;
	}
	
	public void setMoveDirection(int moveDirection)
	{
		m_nMoveDirection = moveDirection;
	}
	
	public int getMoveDirection()
	{
		return m_nMoveDirection;
	}
	
	public boolean isEnable()
	{
		return m_PopupWindow!=null && m_ParentView!=null;
	}
	
	public int getRealX()
	{
		return m_Rect.left;
	}
	
	public int getRealY()
	{
		return m_Rect.top;
	}
	
	public int getX()
	{
		return m_Rect.left;
	}
	
	public int getY()
	{
		// Inverse of getRelativeY: with m_yParent 1000 and ScreenHeight 1200, a top of 100 reports
		// y 300.
		return m_Rect.top-m_yParent+UIMetrics.ScreenHeight;
	}
	
	public int getWidth()
	{
		return m_Rect.width();
	}
	
	public int getHeight()
	{
		return m_Rect.height();
	}
	
	public void create(Context context, View parentView)
	{
		m_PopupWindow = new PopupWindow(context);
		m_PopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_PopupWindow.setBackgroundDrawable(null);
		m_PopupWindow.setTouchable(true);
		m_ParentView = parentView;
	}
	
	public void destroy()
	{
		hide();
		m_PopupWindow = null;
	}

	public void setContentView(View view)
	{
		m_PopupWindow.setContentView(view);
	}
	
	public void show()
	{
		m_PopupWindow.showAtLocation(m_ParentView, Gravity.NO_GRAVITY, m_Rect.left, m_Rect.top);
	}
	
	public void hide()
	{
		if (m_PopupWindow != null) m_PopupWindow.dismiss();
	}
	
	private void updateParent()
	{
		int[] offsetInWindow = new int[2];
		m_ParentView.getLocationInWindow(offsetInWindow);
		m_yParent = offsetInWindow[1];
	}
	
	private int getRelativeY(int y)
	{
		return m_yParent-UIMetrics.ScreenHeight+y;
	}
	
	private void adjustRect()
	{
		// Top limit of the frame; the bottom is held at m_yParent+1, the right at ScreenWidth and
		// the left at zero.
		int yTop = m_yParent-UIMetrics.ScreenHeight;
		
		// The minimum size is 30 by 20 units of WidthPer1MM, reached by moving the right and
		// bottom edges before the bounds are applied.
		if (m_Rect.width() < UIMetrics.WidthPer1MM*30) m_Rect.right = m_Rect.left + UIMetrics.WidthPer1MM*30;
		if (m_Rect.height() < UIMetrics.WidthPer1MM*20) m_Rect.bottom = m_Rect.top + UIMetrics.WidthPer1MM*20;
		
		// Out-of-bounds edges shift the whole rectangle by an amount from Native rather than
		// shrinking it, so the size is kept.
		if (m_Rect.left < 0) m_Rect.offset(Native.minOffset(m_Rect.left, 0), 0);
		if (m_Rect.top < yTop) m_Rect.offset(0, Native.minOffset(m_Rect.top, yTop));
		if (m_Rect.right > UIMetrics.ScreenWidth) m_Rect.offset(Native.maxOffset(m_Rect.right, UIMetrics.ScreenWidth), 0);
		if (m_Rect.bottom > m_yParent+1) m_Rect.offset(0, Native.maxOffset(m_Rect.bottom, m_yParent+1));
	}
	
	public void offset(int dx, int dy)
	{
		updateParent();
		if (m_nMoveDirection == MOVE_DIRECTION_X) dy = 0;
		else if (m_nMoveDirection == MOVE_DIRECTION_Y) dx = 0;
		m_Rect.offset(dx, dy);
		adjustRect();
		// A width and height of -1 leave the popup's size unchanged.
		m_PopupWindow.update(m_Rect.left, m_Rect.top, -1, -1);
	}
	
	public void adjustSize(int dx, int dy)
	{
		// Only half of each delta is applied: with left 100, right 300 and dx 40, before clamping
		// left moves to 80 and right stays at 300, so the width becomes 220.
		dx /= 2;
		dy /= 2;
		m_Rect.offset(-dx, -dy);
		resize(m_Rect.width()+dx, m_Rect.height()+dy);
	}
	
	public void move(int x, int y)
	{
		updateParent();
		// Locking to X keeps the current y, converted back to the caller's frame; locking to Y
		// keeps the current x.
		if (m_nMoveDirection == MOVE_DIRECTION_X) y = m_Rect.top-m_yParent+UIMetrics.ScreenHeight;
		else if (m_nMoveDirection == MOVE_DIRECTION_Y) x = m_Rect.left;
		// Moves the rectangle to the origin while keeping its size, then to the requested spot.
		m_Rect.offset(-m_Rect.left, -m_Rect.top);
		m_Rect.offset(x, getRelativeY(y));
		adjustRect();
		m_PopupWindow.update(m_Rect.left, m_Rect.top, -1, -1);
	}
	
	public void resize(int width, int height)
	{
		updateParent();
		// The requested size is capped at the screen dimensions before adjustRect enforces the
		// minimum and the bounds.
		if (width > UIMetrics.ScreenWidth) width = UIMetrics.ScreenWidth;
		if (height > UIMetrics.ScreenHeight) height = UIMetrics.ScreenHeight;
		m_Rect.right = m_Rect.left+width;
		m_Rect.bottom = m_Rect.top+height;
		adjustRect();
		m_PopupWindow.update(m_Rect.left, m_Rect.top, m_Rect.width(), m_Rect.height());
	}
	
	public void show(int x, int y, int width, int height)
	{
		updateParent();
		m_Rect.offset(-m_Rect.left, -m_Rect.top);
		m_Rect.offset(x, getRelativeY(y));
		m_Rect.right = m_Rect.left+width;
		m_Rect.bottom = m_Rect.top+height;
		adjustRect();
		m_PopupWindow.setWidth(m_Rect.width());
		m_PopupWindow.setHeight(m_Rect.height());
		m_PopupWindow.showAtLocation(m_ParentView, Gravity.NO_GRAVITY, m_Rect.left, m_Rect.top);
	}
}
