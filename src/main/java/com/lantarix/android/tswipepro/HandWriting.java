/*
 * Records pen strokes as lists of points, draws them as smoothed paths and sends them to a native
 * recognizer through Native when toString is called. The last stroke added is the current one, and
 * addPoint appends only to it, so addStroke must come first. Each stroke's used flag marks whether
 * it was already sent, so toString passes only new strokes. It also lets deleteStroke remove the
 * native copy only when one exists.
 */
package com.lantarix.android.tswipepro;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import com.lantarix.android.tswipepro.ui.UIMetrics;

import java.util.ArrayList;

public class HandWriting {
	private ArrayList<Stroke> mStrokeList;
	private Stroke mCurrentStroke;
	private int mCurrentStrokeIndex;
	
	public HandWriting() {
		mStrokeList = new ArrayList<Stroke>();
		mCurrentStroke = null;
		mCurrentStrokeIndex = -1;
	}
	
	/**
	 * Returns the new stroke's index (0 for the first), which becomes current.
	 */
	public int addStroke() {
		Stroke stroke = new Stroke();
		
		if (mStrokeList.add(stroke)) {
			mCurrentStroke = stroke;
			mCurrentStrokeIndex = mStrokeList.size() - 1;
			return mCurrentStrokeIndex;
		} else {
			return -1;
		}
	}
	
	/**
	 * Only the last stroke can be removed; returns the index of the new current stroke, or -1 when
	 * none remain.
	 */
	public int deleteStroke() {
		if (mStrokeList.size() > 0) {
			if (mStrokeList.get(mStrokeList.size() - 1).used) {
				Native.handWritingDeleteHandStroke();
			}
			mStrokeList.remove(mStrokeList.size() - 1);
			
			if (mStrokeList.size() > 0) {
				mCurrentStroke = mStrokeList.get(mStrokeList.size() - 1);
				mCurrentStrokeIndex = mStrokeList.size() - 1;
			} else {
				mCurrentStroke = null;
				mCurrentStrokeIndex = -1;
			}
			
			return mCurrentStrokeIndex;
		}
		
		return -1;
	}
	
	public void clearStrokes() {
		mStrokeList.clear();
		
		mCurrentStroke = null;
		mCurrentStrokeIndex = -1;
		
		// The native side is cleared as well, keeping it matched with the now empty list.
		Native.handWritingClearHandStrokes();
	}
	
	public int getStrokeCount() {
		return mStrokeList.size();
	}
	
	/**
	 * Returns the point's index within the current stroke, or -1 when no stroke has been started.
	 */
	public int addPoint(int x, int y, double degree, int distance, long time) {
		if (mCurrentStroke != null) {
			Point point = new Point();
			
			point.x = x;
			point.y = y;
			point.degree = degree;
			point.distance = distance;
			point.time = time;
			
			if (mCurrentStroke.pointList.add(point)) {
				return mCurrentStroke.pointList.size() - 1;
			}
		}
		
		return -1;
	}

	public void drawStroke(int strokeIndex, Canvas canvas, Paint paint, int offsetX) {
		// Indexes at or past the end are ignored.
		if (strokeIndex < mStrokeList.size()) {
			Stroke stroke = mStrokeList.get(strokeIndex);
			
			if (stroke.pointList.size() > 0) {
				Path path = new Path();
				Point currentPoint = null;
				Point previousPoint = null;
				
				previousPoint = stroke.pointList.get(0);
				path.moveTo(previousPoint.x + offsetX, previousPoint.y);
				
				// Smooth the stroke by curving through the midpoints between consecutive points
				for (int i = 1; i < stroke.pointList.size(); i++) {
					currentPoint = stroke.pointList.get(i);
					// Each previous point is the control point and the midpoint the end: previous
					// (10,20) and current (31,40) with offset 0 give end (20,30), as integer
					// division truncates.
					path.quadTo(previousPoint.x + offsetX, previousPoint.y, (currentPoint.x + offsetX + previousPoint.x + offsetX) / 2, (currentPoint.y + previousPoint.y) / 2);
					previousPoint = currentPoint;
				}
				
				// Closes the last half segment from the final midpoint to the final point.
				path.lineTo(previousPoint.x + offsetX, previousPoint.y);
				// The caller's paint is changed to stroke style and a dark grey color.
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.rgb(50, 50, 50));
				canvas.drawPath(path, paint);
			}
		}
	}
	
	public void drawStrokes(Canvas canvas, Paint paint, int offsetX) {
		for (int i = 0; i < mStrokeList.size(); i++) {
			drawStroke(i, canvas, paint, offsetX);
		}
	}
	
	public void logCurrentStroke() {
		logStroke(mCurrentStrokeIndex);
	}
	
	public void logStroke(int strokeIndex) {
		if (strokeIndex >= 0 && strokeIndex < mStrokeList.size()) {
			Stroke stroke = mStrokeList.get(strokeIndex);
			Point point = null;
			
			for (int i = 0; i < stroke.pointList.size(); i++) {
				point = stroke.pointList.get(i);
				
				// Indexes below 10 get a leading zero so labels line up; each point is written as
				// an addPoint call.
				if (i < 10)
					Log.e("S" + strokeIndex, "P0" + i + " mHandWriting.addPoint(" + point.x + ", " + point.y + ", " + point.degree + ", " + point.distance + ", " + point.time + "L);");
				else
					Log.e("S" + strokeIndex, "P" + i + " mHandWriting.addPoint(" + point.x + ", " + point.y + ", " + point.degree + ", " + point.distance + ", " + point.time + "L);");
			}
		}
	}
	
	public void logStrokes() {
		for (int i = 0; i < mStrokeList.size(); i++) {
			logStroke(i);
		}
	}
	
	@Override
	public String toString() {
		// Sets the pixel count for one millimetre, cut down to an int.
		Native.handWritingSetWidthPerMM((int) UIMetrics.getWidthPerMM(1.0F));
		
		// Pass strokes not yet sent to the native recognizer
		for (int i = 0; i < mStrokeList.size(); i++) {
			Stroke stroke = mStrokeList.get(i);
			
			if (!stroke.used) {
				Point point = null;
				
				// Points are set and the stroke prepared only when the native add returns a
				// non-negative result.
				if (Native.handWritingAddHandStroke(stroke.pointList.size()) >= 0) {
					for (int j = 0; j < stroke.pointList.size(); j++) {
						point = stroke.pointList.get(j);
						
						Native.handWritingSetHandStrokePoint(j, point.x, point.y, point.degree, point.distance);
					}
					
					Native.handWritingPrepareHandStroke();
				}
				
				// The stroke is marked used even if the native add failed, so later calls do not
				// send it again.
				stroke.used = true;
			}
		}
		
		return Native.handWritingToString(2);
	}
	
	class Stroke {
		ArrayList<Point> pointList;
		boolean used;
		
		public Stroke() {
			pointList = new ArrayList<Point>();
			used = false;
		}
	}
	
	class Point {
		public int x;
		public int y;
		public double degree;
		public int distance;
		public long time;
		
		public Point() {
			x = -1;
			y = -1;
			degree = -1.0;
			distance = 0;
			time = 0L;
		}
	}
}
