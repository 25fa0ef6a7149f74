/*
 * A page that shows its picture and pans it while zoomed. setTouchImageBitmap sets the picture;
 * initialize fits it once the view has a size, and onSizeChanged calls it again on every resize.
 * setCalcMaxZoom and setOrientation are only read in initialize, so they take effect at the next
 * fit. onScroll pans only while zoomed and returns false otherwise, so a fitted page gives the
 * gesture back to its parent.
 */
package com.bn.nook.gallery;

import android.content.Context;
import android.content.res.Configuration;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.bn.nook.views.RotateBitmap;

/**
 * A gallery page: shows its picture fitted to the view and pans it while zoomed.
 */
public class ImageViewTouch extends ImageViewTouchBase implements GestureDetector.OnGestureListener {
    /** The maximum zoom is the picture's larger side ratio to the view's, times this. */
    private static final float MAX_ZOOM_FACTOR = 4f;

    private boolean mCalcMaxZoom;
    private int mOrientation;

    public ImageViewTouch(Context context) {
        super(context);
    }

    public void setTouchImageBitmap(RotateBitmap bitmap) {
        mBitmapDisplayed = bitmap;
        setImageBitmap(bitmap.getBitmap());
    }

    /**
     * Fits the picture to the view and resets the zoom; waits for the view's size when it has
     * none yet.
     */
    public void initialize() {
        if (mBitmapDisplayed == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scaleX = getWidth() / (float) mBitmapDisplayed.getWidth();
        float scaleY = getHeight() / (float) mBitmapDisplayed.getHeight();
        if (mCalcMaxZoom) {
            // For a 1000 by 500 picture in an 800 by 600 view, scaleX is 0.8 and scaleY is 1.2.
            // The smaller, 0.8, gives a maximum zoom of 4 / 0.8 = 5.
            mMaxZoom = MAX_ZOOM_FACTOR / Math.min(scaleX, scaleY);
        } else {
            mMaxZoom = DEFAULT_MAX_ZOOM;
        }
        // In landscape the width decides even when the height then overflows. A 1000 by 2000
        // picture in an 800 by 600 view shows as 800 by 1600 with its top held to the view's top;
        // other orientations use min(0.8, 0.3) and show it as 300 by 600.
        fit(mOrientation == Configuration.ORIENTATION_LANDSCAPE ? scaleX : Math.min(scaleX, scaleY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initialize();
    }

    public void setCenterVertical(boolean centerVertical) {
        mCenterVertical = centerVertical;
    }

    public void setCalcMaxZoom(boolean calcMaxZoom) {
        mCalcMaxZoom = calcMaxZoom;
    }

    /**
     * Configuration.ORIENTATION_LANDSCAPE fits the picture to the view's width; any other value
     * fits it whole.
     */
    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Pans a zoomed picture and takes the gesture; a fitted one leaves it to the gallery.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The zoom is exactly 1 after a fit, which resets mSuppMatrix, and after zooming back,
        // whose last step lands on 1.
        if (getCurrentZoom() == 1f) {
            return false;
        }
        // The scroll distance is the previous position minus the current one, so negating it moves
        // the picture with the finger; center then pulls back any edge that came loose.
        mSuppMatrix.postTranslate(-distanceX, -distanceY);
        center();
        return true;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
