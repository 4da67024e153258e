/*
 * Turns Android touch events into per-pointer gesture state. trackTouchEvent splits each
 * MotionEvent into pointers and routes each one to the Gesture whose slot matches its pointer id,
 * calling onDown, onMove or onUp by action code. Each Gesture keeps its last position and time and
 * the step since the previous event, and while tracking is on it records every accepted point.
 * Gesture is an inner class, so every instance updates the detector's shared gesture count and
 * reads its tracking flag.
 */
package com.lantarix.android.tswipepro.ui;

import android.os.Build;
import android.view.MotionEvent;

import com.lantarix.android.tswipepro.Native;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class UIGestureDetector
{
	public static final String TAG = "com.lantarix.android.tswipepro.ui.UIGestureDetector";

	/**
	 * One recorded sample: position, direction of the step that reached it, and event time.
	 */
	public class TouchPoint
	{
		public int m_x, m_y;

		public double m_rDegree;
		
		public long m_nEventTime;
	}

	/**
	 * State for one pointer id, reused across touches; onDown resets it and onUp marks it
	 * inactive.
	 */
	public class Gesture
	{
		private ArrayList<TouchPoint> m_TouchPointList = new ArrayList<TouchPoint>();

		private boolean m_blActive = false;

		private int m_nPointerId;
		
		private long m_nDownTime;
		
		private long m_nUpTime;

		private long m_nMoveTime;
		
		private int m_nActionCode;
		
		private int m_x, m_y;

		private double m_rDegree;
		
		/**
		 * Step from the previous accepted position to the current one, with m_dt the time between
		 * those two events.
		 */
		private int m_dx, m_dy;

		private long m_dt;
		
		private long m_nEventTime;
		
		public Gesture(int pointerId)
		{
			m_nPointerId = pointerId;
			m_nDownTime = 0;
			m_nUpTime = 0;
			m_nMoveTime = 0;
		}
		
		public boolean isActive()
		{
			return m_blActive;
		}
			
		public int getPointerId()
		{
			return m_nPointerId;
		}
	
		public long getDownTime()
		{
			return m_nDownTime;
		}

		public long getUpTime()
		{
			return m_nUpTime;
		}

		public long getMoveTime()
		{
			return m_nMoveTime;
		}
		
		public int getActionCode()
		{
			return m_nActionCode;
		}
		
		public int getX()
		{
			return m_x;
		}

		public int getY()
		{
			return m_y;
		}
		
		public double getDegree()
		{
			return m_rDegree;
		}
		
		public int getDX()
		{
			return m_dx;
		}

		public int getDY()
		{
			return m_dy;
		}
		
		public long getDT()
		{
			return m_dt;
		}

		public long getEventTime()
		{
			return m_nEventTime;
		}
		
		public void onDown(int x, int y, long nEventTime)
		{
			m_blActive = true;
			m_nDownTime = nEventTime;
			m_nMoveTime = nEventTime;

			// Shared by all gestures: it rises by one for each down here and falls by one for each
			// up in onUp.
			m_nGestureCount++;
			
			m_rDegree = 0;
			m_dx = m_dy = 0; // <-- Reset first movement
			m_dt = 0;
			
			m_nActionCode = ACTION_DOWN;
			m_x = x;
			m_y = y;
			m_nEventTime = nEventTime;
			
			// A new touch discards the points recorded for the previous one.
			m_TouchPointList.clear();
			
			if (m_blTrackEvent)
			{
				TouchPoint touchPoint = new TouchPoint();
				touchPoint.m_x = x;
				touchPoint.m_y = y;
				touchPoint.m_rDegree = m_rDegree;
				touchPoint.m_nEventTime = nEventTime;
				m_TouchPointList.add(touchPoint);
			}
		}

		public void onUp(int x, int y, long nEventTime)
		{
			m_blActive = false;
			m_nUpTime = nEventTime;
			m_nMoveTime = nEventTime;
			
			m_nGestureCount--;

			// Direction and deltas are measured from the last recorded position, not from the down
			// point: down at (10,10), move to (30,10), then up at (30,40) gives dx 0 and dy 30.
			m_rDegree = Native.lineDegree(m_x, m_y, x, y);
			m_dx = x-m_x;
			m_dy = y-m_y;
			m_dt = nEventTime-m_nEventTime;
				
			m_nActionCode = ACTION_UP;
			m_x = x;
			m_y = y;
			m_nEventTime = nEventTime;

			if (m_blTrackEvent)
			{
				TouchPoint touchPoint = new TouchPoint();
				touchPoint.m_x = x;
				touchPoint.m_y = y;
				touchPoint.m_rDegree = m_rDegree;
				touchPoint.m_nEventTime = nEventTime;
				m_TouchPointList.add(touchPoint);
			}
		}

		public void onMove(int x, int y, long nEventTime)
		{
			if ((x != m_x) || (y != m_y)) // <-- Ignore move events without a position change
			{
				m_nMoveTime = nEventTime;
				
				m_rDegree = Native.lineDegree(m_x, m_y, x, y);
				m_dx = x-m_x;
				m_dy = y-m_y;
				// m_dt is the time since the previous accepted event, since moves at the same
				// position are skipped and leave m_nEventTime unchanged.
				m_dt = nEventTime-m_nEventTime;
				
				m_nActionCode = ACTION_MOVE;
				m_x = x;
				m_y = y;
				m_nEventTime = nEventTime;

				if (m_blTrackEvent)
				{
					TouchPoint touchPoint = new TouchPoint();
					touchPoint.m_x = x;
					touchPoint.m_y = y;
					touchPoint.m_rDegree = m_rDegree;
					touchPoint.m_nEventTime = nEventTime;
					m_TouchPointList.add(touchPoint);
				}
			}
		}
	}

	/**
	 * One Gesture per pointer id from 0 to MAX_POINTERS-1, created in the constructor and never
	 * replaced.
	 */
	private Gesture m_aGestures[] = new Gesture[MAX_POINTERS];

	private int m_nGestureCount = 0;
	
	/**
	 * When true, each down, accepted move and up appends a TouchPoint to the gesture's list.
	 */
	private boolean m_blTrackEvent = true;

	public int getGestureCount() { return m_nGestureCount; }

	public boolean isTrackEvent() { return m_blTrackEvent; }

	public void setTrackEvent(boolean blTrackEvent) { m_blTrackEvent = blTrackEvent; }

	public Gesture getGesture(int pointerId)
	{
		Gesture returnGesture = null;
		// Ids outside 0..MAX_POINTERS-1 return null, so events from those pointers are dropped.
		if ((pointerId >= 0) && (pointerId < MAX_POINTERS))
		{
			returnGesture = m_aGestures[pointerId];
		}
		return returnGesture;
	}
	
	public UIGestureDetector()
	{
		for (int pointerId = 0; pointerId < MAX_POINTERS; pointerId++)
		{
			m_aGestures[pointerId] = new Gesture(pointerId);
		}
	}
	
	/**
	 * The low byte of the action is the action code and the next byte is the index of the pointer
	 * that went down or up: 0x0105 is pointer down at index 1.
	 */
	public static final int ACTION_MASK = 0x000000ff;
	public static final int ACTION_POINTER_INDEX_SHIFT = 8;
	public static final int ACTION_POINTER_INDEX_MASK  = 0x0000ff00;

	public static final int ACTION_DOWN = MotionEvent.ACTION_DOWN;
	public static final int ACTION_UP = MotionEvent.ACTION_UP;
	public static final int ACTION_MOVE = MotionEvent.ACTION_MOVE;
	public static final int ACTION_POINTER_DOWN = 5; // MotionEvent.ACTION_POINTER_1_DOWN
	public static final int ACTION_POINTER_UP = 6; // MotionEvent.ACTION_POINTER_1_UP
	
	public static final int MAX_POINTERS = 10;
	
	public void trackTouchEvent(MotionEvent me)
	{
		int nAction = me.getAction();
		int nActionCode = nAction & ACTION_MASK;
		long nEventTime = me.getEventTime();
		// ECLAIR is the first API level with the multi-touch MotionEvent methods; older devices
		// take the single-pointer branch below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
		{
			try
			{
				int nActionPointerId = -1;
				switch (nActionCode)
				{
					case ACTION_POINTER_DOWN:
						// This is the pointer index within the event, so it is compared with the
						// loop index i below, not with the pointer id.
						nActionPointerId = (nAction&ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
						break;
					case ACTION_POINTER_UP:
						nActionPointerId = (nAction&ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
				}
				// Multi-touch methods are looked up by reflection for older API levels
				Class<?> CMotionEvent = Class.forName("android.view.MotionEvent");
				Method getPointerCount = CMotionEvent.getMethod("getPointerCount");
	        	Method getPointerId = CMotionEvent.getMethod("getPointerId", Integer.TYPE);
	        	Method getX = CMotionEvent.getMethod("getX", Integer.TYPE);
	        	Method getY = CMotionEvent.getMethod("getY", Integer.TYPE);
	        	int nPointerCount = (Integer)getPointerCount.invoke(me);
	        	for (int i = 0; i < nPointerCount; i++)
	        	{
	        		int pointerId = ((Integer)getPointerId.invoke(me, i)).intValue();
	        		int x = ((Float)getX.invoke(me, i)).intValue();
	        		int y = ((Float)getY.invoke(me, i)).intValue();
	        		Gesture gesture = getGesture(pointerId);
	        		if (gesture != null)
	        		{
	    				switch (nActionCode)
	    				{
		    				// ACTION_DOWN starts every pointer in the event, while pointer down
		    				// and pointer up affect only the pointer at the action index.
		    				case ACTION_DOWN:
		    					gesture.onDown(x, y, nEventTime);
		    					break;
		    				case ACTION_POINTER_DOWN:
		    					if (i == nActionPointerId)
		    						gesture.onDown(x, y, nEventTime);
		    					break;
		    				case MotionEvent.ACTION_CANCEL:
		    				case ACTION_UP:
		    					gesture.onUp(x, y, nEventTime);
		    					break;
		    				case ACTION_POINTER_UP:
		    					if (i == nActionPointerId)
		    						gesture.onUp(x, y, nEventTime);
		    					break;
		    				// ACTION_CANCEL ends every pointer like ACTION_UP. Any other code is treated as a move.
		    				default:
		    					gesture.onMove(x, y, nEventTime);
	    				}
	    			}
	        	}
			}
			catch (Exception e)
			{				
			}
    	}
    	else
    	{
			// Without multi-touch every event belongs to pointer 0, and anything other than down
			// or up, cancel included, is treated as a move.
			int pointerId = 0;
			int x = (int)me.getX();
			int y = (int)me.getY();
			Gesture gesture = getGesture(pointerId);
			if (gesture != null)
			{
				switch (nActionCode)
				{
					case ACTION_DOWN:
						gesture.onDown(x, y, nEventTime);
						break;
					case ACTION_UP:
						gesture.onUp(x, y, nEventTime);
						break;
					default:
						gesture.onMove(x, y, nEventTime);
				}
			}
    	}
	}
}
