package com.lantarix.android.tswipepro.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lantarix.android.tswipepro.R;

/**
 * ListView whose rows are reordered by dragging. A drag starts on a touch on a row's handle
 * (R.id.drag) or, in a row without one, on a long press. A picture of the row follows the finger.
 * Each time it passes another row the drag listener may move the row there at once (it returns
 * true when it did). On release the drop listener gets the row's position and the position it was
 * dropped at; both are the same when the drag listener already moved it.
 */
public class UIDragSortListView extends ListView
{
	public interface DropListener
	{
		void drop(int from, int to);
	}

	public interface DragListener
	{
		boolean drag(int from, int to);
	}

	private DropListener m_DropListener = null;
	private DragListener m_DragListener = null;

	// Top and bottom share of the height where a drag scrolls the list, and the scroll speed at
	// the edge in pixels per millisecond
	private float m_fDragScrollStart;
	private float m_fMaxDragScrollSpeed;
	private Paint m_FloatPaint = new Paint();

	// Position of the dragged row and of the row under the finger; INVALID_POSITION when no drag
	private int m_nDragPos = INVALID_POSITION;
	private int m_nDropPos = INVALID_POSITION;
	private Bitmap m_FloatBitmap = null;
	private int m_nFloatX, m_nFloatY;
	private int m_nTouchOffset;
	private int m_nDownY;
	private long m_lLastMoveTime;

	public UIDragSortListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UIDragSortListView);
		m_fDragScrollStart = a.getFloat(R.styleable.UIDragSortListView_drag_scroll_start, 0.3f);
		m_fMaxDragScrollSpeed = a.getFloat(R.styleable.UIDragSortListView_max_drag_scroll_speed, 0.5f);
		m_FloatPaint.setColor(a.getColor(R.styleable.UIDragSortListView_float_background_color, Color.DKGRAY));
		a.recycle();

		setOnItemLongClickListener(new OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Rows with a handle are dragged by the handle only.
				return view.findViewById(R.id.drag) == null && startDrag(position, m_nDownY);
			}
		});
	}

	public void setDropListener(DropListener listener)
	{
		m_DropListener = listener;
	}

	public void setDragListener(DragListener listener)
	{
		m_DragListener = listener;
	}

	private boolean startDrag(int position, int y)
	{
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null || row.getWidth() == 0 || row.getHeight() == 0)
			return false;

		row.setPressed(false);
		m_FloatBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(m_FloatBitmap));
		m_nFloatX = row.getLeft();
		m_nFloatY = row.getTop();
		m_nTouchOffset = y - row.getTop();
		m_nDragPos = m_nDropPos = position;
		m_lLastMoveTime = 0;
		invalidate();
		return true;
	}

	private void dragTo(int y, long time)
	{
		m_nFloatY = y - m_nTouchOffset;

		// Near the top or bottom the list scrolls, faster the nearer the edge; e.g. a finger
		// halfway into the top zone scrolls up at half the speed.
		int zone = (int) (getHeight() * m_fDragScrollStart);
		int ms = m_lLastMoveTime != 0 ? (int) (time - m_lLastMoveTime) : 0;
		m_lLastMoveTime = time;
		if (zone > 0 && y < zone)
			smoothScrollBy(-(int) (m_fMaxDragScrollSpeed * ms * (zone - y) / zone), ms);
		else if (zone > 0 && y > getHeight() - zone)
			smoothScrollBy((int) (m_fMaxDragScrollSpeed * ms * (y - getHeight() + zone) / zone), ms);

		int pos = pointToPosition(getWidth() / 2, y);
		if (pos != INVALID_POSITION)
		{
			m_nDropPos = pos;
			if (pos != m_nDragPos && m_DragListener != null && m_DragListener.drag(m_nDragPos, pos))
				m_nDragPos = pos;
		}
		invalidate();
	}

	private void stopDrag()
	{
		int from = m_nDragPos, to = m_nDropPos;
		m_nDragPos = m_nDropPos = INVALID_POSITION;
		m_FloatBitmap = null;
		invalidate();
		if (m_DropListener != null)
			m_DropListener.drop(from, to);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			int x = (int) ev.getX();
			m_nDownY = (int) ev.getY();
			int pos = pointToPosition(x, m_nDownY);
			View row = pos != INVALID_POSITION ? getChildAt(pos - getFirstVisiblePosition()) : null;
			View handle = row != null ? row.findViewById(R.id.drag) : null;
			if (handle != null)
			{
				Rect r = new Rect();
				handle.getDrawingRect(r);
				offsetDescendantRectToMyCoords(handle, r);
				if (r.contains(x, m_nDownY) && startDrag(pos, m_nDownY))
					return true;
			}
		}
		return m_nDragPos != INVALID_POSITION || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (m_nDragPos == INVALID_POSITION)
			return super.onTouchEvent(ev);

		switch (ev.getAction())
		{
		case MotionEvent.ACTION_MOVE:
			dragTo((int) ev.getY(), ev.getEventTime());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture also drops the row where it is, since the drag listener may
			// already have moved it.
			stopDrag();
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		if (m_FloatBitmap != null)
		{
			canvas.drawRect(m_nFloatX, m_nFloatY, m_nFloatX + m_FloatBitmap.getWidth(), m_nFloatY + m_FloatBitmap.getHeight(), m_FloatPaint);
			canvas.drawBitmap(m_FloatBitmap, m_nFloatX, m_nFloatY, null);
		}
	}
}
