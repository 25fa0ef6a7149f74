/*
 * Base view that turns touch input into pinch zoom and tracks whether a multi-touch gesture is
 * under way. Each event goes first to a ScaleGestureDetector, whose listener asks the subclass for
 * the ImageViewTouch under the pinch focus and scales its zoom. Once more than one pointer is
 * seen, events are consumed here until the gesture ends; the GestureDetector receives only ending
 * events, and the gesture callbacks here do nothing for subclasses to override.
 */
package com.bn.nook.gallery.controllers;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.bn.nook.gallery.ImageViewTouch;

public abstract class ImageViewTouchEventsController extends View implements
		GestureDetector.OnGestureListener {

	boolean isInMultiTouch = false;
	GestureDetector gestureDetector = new GestureDetector(this);
    private ScaleGestureDetector mScaleDetector;
    
	public ImageViewTouchEventsController(Context ctx) {
		super(ctx);
		mScaleDetector = new ScaleGestureDetector(ctx, new ScaleListener());
	}

	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
			boolean proceedWithEvent = mScaleDetector.onTouchEvent(event);
			
			if (event.getPointerCount() > 1) {
				isInMultiTouch = true;
			}
			
			int action = event.getAction();
			
			// Up, outside, or a cancel the scale detector did not handle ends the gesture: the
			// flag resets and the event reaches gestureDetector.
			if ((!proceedWithEvent && action == MotionEvent.ACTION_CANCEL) || action == MotionEvent.ACTION_OUTSIDE || action == MotionEvent.ACTION_UP) {
				 isInMultiTouch = false;
				 gestureDetector.onTouchEvent(event);
			} 
			
			// During multi-touch the event is reported as handled without the base View seeing it.
			return isInMultiTouch ? true : super.onTouchEvent(event);
	}

	
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	private class ScaleListener extends
    ScaleGestureDetector.SimpleOnScaleGestureListener {
		 public boolean onScale(ScaleGestureDetector detector) {
		      
			ImageViewTouch imgView = getDraggableObjectAtPoint(
					detector.getFocusX(), detector.getFocusY());
			if (imgView != null) {

				// The zoom is multiplied by the step's scale factor around the focus point, e.g.
				// zoom 2.0 with factor 1.1 becomes 2.2.
				imgView.setCurrentZoom(imgView.getCurrentZoom() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), false);
			}

			// Invalidate to request a redraw
			invalidate();
			return true;
         }
	}



	/**
	 * Returns the image view under the given absolute point, or null so the pinch step changes no
	 * zoom.
	 */
	public abstract ImageViewTouch getDraggableObjectAtPoint(float xAbs, float yAbs);
	
}
