/*
 * Builds one Path from touch events: a down starts a subpath, moves add quadratic curves through
 * midpoints, and an up ends with a straight line. onDraw strokes the whole path with one Paint, so
 * a colour or width change restyles strokes already drawn. Each handled event marks the pad drawn
 * and drops the drawing cache, so a later read sees the new stroke.
 */
package com.lanribex.lib.layout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad that draws the strokes of the finger, e.g. a signature. The drawing is read as a bitmap
 * through the view's drawing cache. The listener hears when the pad goes from empty to drawn and
 * back (clearContent).
 */
public class DrawView extends View
{
	public interface OnContentStateChangeListener
	{
		void onContentStateChanged(boolean hasContent);
	}

	private Paint paint;
	private Path path;
	private float lastX, lastY;
	private boolean hasContent;
	private OnContentStateChangeListener onContentStateChangeListener;

	public DrawView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		path = new Path();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(3);
	}

	public void setStrokeColor(int color)
	{
		paint.setColor(color);
		invalidate();
	}

	/**
	 * The width is in pixels.
	 */
	public void setStrokeWidth(float width)
	{
		paint.setStrokeWidth(width);
		invalidate();
	}

	public void setOnContentStateChangeListener(OnContentStateChangeListener listener)
	{
		onContentStateChangeListener = listener;
	}

	public boolean hasContent()
	{
		return hasContent;
	}

	/**
	 * Erases every stroke.
	 */
	public void clearContent()
	{
		path.reset();
		setHasContent(false);
		destroyDrawingCache();
		invalidate();
	}

	/**
	 * Calls the listener only on a real change, so strokes after the first stay silent.
	 */
	private void setHasContent(boolean hasContent)
	{
		if (this.hasContent != hasContent)
		{
			this.hasContent = hasContent;
			if (onContentStateChangeListener != null)
			{
				onContentStateChangeListener.onContentStateChanged(hasContent);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// Keeps a scrolling parent from taking over the gesture mid-stroke.
				getParent().requestDisallowInterceptTouchEvent(true);
				path.moveTo(x, y);
				// A tap alone leaves a dot.
				path.lineTo(x + 0.1f, y);
				break;
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < event.getHistorySize(); i++)
				{
					// Each point becomes the control point of a curve ending halfway to the next
					// point, which smooths the line; e.g. last (0,0) and next (10,4) give
					// quadTo(0,0,5,2).
					path.quadTo(lastX, lastY, (event.getHistoricalX(i) + lastX) / 2, (event.getHistoricalY(i) + lastY) / 2);
					lastX = event.getHistoricalX(i);
					lastY = event.getHistoricalY(i);
				}
				path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
				break;
			case MotionEvent.ACTION_UP:
				path.lineTo(x, y);
				break;
			default:
				// Other actions, such as cancel or a second pointer, are not consumed and change
				// nothing.
				return false;
		}
		// Holds this event's point as the start of the next move's curves.
		lastX = x;
		lastY = y;
		setHasContent(true);
		destroyDrawingCache();
		invalidate();
		return true;
	}
}
