/*
 * Zooming works through two matrices. fit rebuilds the base matrix and resets the supplementary
 * one. zoomTo rescales the supplementary matrix about a point. center combines the two, corrects
 * the supplementary matrix's translation so the picture sits well in the view, and shows the
 * result. Only one zoom animation exists at a time: setCurrentZoom and fit remove the pending one
 * before anything else.
 */
package com.bn.nook.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.widget.ImageView;

import com.bn.nook.views.RotateBitmap;

/**
 * An ImageView that shows a RotateBitmap fitted into the view and lets it be zoomed about a point.
 * The shown matrix is the base matrix (rotation and fit) followed by the supplementary matrix
 * (zoom and pan), whose scale is the current zoom.
 */
public class ImageViewTouchBase extends ImageView {
    protected static final float DEFAULT_MAX_ZOOM = 3f;
    private static final float TOGGLE_ZOOM = 2f;
    private static final long ZOOM_DURATION = 300L;
    private static final long FRAME_DELAY = 16L;

    protected RotateBitmap mBitmapDisplayed;
    protected final Matrix mBaseMatrix = new Matrix();
    protected final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    /**
     * Scratch space for reading and writing matrix values; used only from the view's thread.
     */
    private final float[] mValues = new float[9];

    protected float mMaxZoom = DEFAULT_MAX_ZOOM;
    /** Whether a picture shorter than the view is centred vertically rather than set at the top. */
    protected boolean mCenterVertical;

    private Runnable mZoomAnimation;

    public ImageViewTouchBase(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Shows the picture turned by its rotation and scaled by baseScale, at zoom 1.
     */
    protected void fit(float baseScale) {
        // Removes any running zoom animation, so its next frame cannot undo the reset.
        removeCallbacks(mZoomAnimation);
        mBaseMatrix.set(mBitmapDisplayed.getRotateMatrix());
        mBaseMatrix.postScale(baseScale, baseScale);
        mSuppMatrix.reset();
        center();
    }

    public float getCurrentZoom() {
        mSuppMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    /**
     * Zooms about centerX, centerY (view coordinates) to zoom, kept between 1 and the maximum zoom.
     * Does nothing while there is no picture.
     */
    public void setCurrentZoom(float zoom, final float centerX, final float centerY, boolean animate) {
        if (mBitmapDisplayed == null) {
            return;
        }
        removeCallbacks(mZoomAnimation);
        // For example, a request of 5 with a maximum of 3 gives 3, and a request of 0.5 gives 1.
        final float to = Math.max(1f, Math.min(zoom, mMaxZoom));
        if (!animate) {
            zoomTo(to, centerX, centerY);
            return;
        }
        // Each step zooms from the starting state, so the last one lands where zoomTo(to) would.
        final Matrix startMatrix = new Matrix(mSuppMatrix);
        final float from = getCurrentZoom();
        final long start = SystemClock.uptimeMillis();
        mZoomAnimation = new Runnable() {
            public void run() {
                // t goes from 0 to 1 over 300 ms, with a frame about every 16 ms. Going from 1 to
                // 2, the frame at 150 ms zooms to 1.5.
                float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) ZOOM_DURATION);
                mSuppMatrix.set(startMatrix);
                // The last frame uses to itself rather than the interpolated value, so comparisons
                // such as getCurrentZoom() == 1f hold afterwards.
                zoomTo(t < 1f ? from + (to - from) * t : to, centerX, centerY);
                if (t < 1f) {
                    postDelayed(this, FRAME_DELAY);
                }
            }
        };
        post(mZoomAnimation);
    }

    /**
     * A fitted picture zooms in about x, y to twice its size (or the maximum zoom when that is
     * less); a zoomed one goes back to fitted.
     */
    public void toggleZoom(float x, float y) {
        if (getCurrentZoom() == 1f) {
            setCurrentZoom(Math.min(TOGGLE_ZOOM, mMaxZoom), x, y, true);
        } else {
            setCurrentZoom(1f, x, y, true);
        }
    }

    /**
     * Sets the zoom exactly, moving the picture so that the point under centerX, centerY stays.
     */
    private void zoomTo(float zoom, float centerX, float centerY) {
        mSuppMatrix.getValues(mValues);
        // Only the scale and translation entries are rewritten; the supplementary matrix carries
        // no rotation or skew.
        float ratio = zoom / mValues[Matrix.MSCALE_X];
        // Keeps the point under centerX fixed. Going from zoom 1 to 2 about x 400 with translation
        // 0 gives 400 - 400 * 2 = -400, and picture x 400 then maps to 800 - 400 = 400. center may
        // move the picture afterwards.
        mValues[Matrix.MTRANS_X] = centerX - (centerX - mValues[Matrix.MTRANS_X]) * ratio;
        mValues[Matrix.MTRANS_Y] = centerY - (centerY - mValues[Matrix.MTRANS_Y]) * ratio;
        mValues[Matrix.MSCALE_X] = zoom;
        mValues[Matrix.MSCALE_Y] = zoom;
        mSuppMatrix.setValues(mValues);
        center();
    }

    /**
     * Places the picture and shows it: along each axis a picture larger than the view has its
     * edges held to the view's edges, and a smaller one is centred (vertically only when
     * mCenterVertical, else set at the top).
     */
    protected void center() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        RectF rect = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(),
                mBitmapDisplayed.getBitmap().getHeight());
        mDisplayMatrix.mapRect(rect);

        float deltaX = shift(rect.left, rect.right, getWidth(), true);
        float deltaY = shift(rect.top, rect.bottom, getHeight(), mCenterVertical);
        // The correction goes into mSuppMatrix too, so later zooms and pans start from the
        // corrected position.
        mSuppMatrix.postTranslate(deltaX, deltaY);
        mDisplayMatrix.postTranslate(deltaX, deltaY);
        setImageMatrix(mDisplayMatrix);
    }

    private static float shift(float start, float end, int size, boolean centered) {
        if (end - start <= size) {
            // A picture that fits is moved so that it starts at 0, or at half the leftover space
            // when centred: a 300 wide picture at 50 in an 800 wide view moves by 250 - 50 = 200.
            return (centered ? (size - (end - start)) / 2 : 0) - start;
        } else if (start > 0) {
            // A larger picture whose start edge is inside the view is moved back so that edge is
            // at 0; one whose end edge is inside is moved so that edge meets the view's end.
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }
}
