/*
 * Pairs a bitmap with a turn in degrees and reports its size as shown, swapping width and height
 * for odd multiples of 90. Callers can lay out the turned picture with that size and draw it with
 * getRotateMatrix.
 */
package com.bn.nook.views;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap and the rotation, in degrees, that it is shown at.
 */
public class RotateBitmap {
    private Bitmap mBitmap;
    private int mRotation;

    public RotateBitmap(Bitmap bitmap, int rotation) {
        mBitmap = bitmap;
        // The modulo keeps the turn under 360 in size, but a negative turn stays negative. For
        // example, -90 is kept as -90 and still counts as turned.
        mRotation = rotation % 360;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Turns the bitmap about its centre and moves it so that the turned picture's top left corner
     * is at 0, 0.
     */
    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        if (mRotation != 0) {
            // Example: a 400x200 bitmap turned 90 has its centre moved to 0,0, is turned into a
            // 200x400 shape about that point, then moved by half of getWidth 200 and getHeight
            // 400, which puts its top left at 0,0.
            matrix.preTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
            matrix.postRotate(mRotation);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        }
        return matrix;
    }

    public boolean isOrientationChanged() {
        // 90 and 270 give true, 0 and 180 give false, and a turn such as 45 divides down to 0 and
        // counts as upright.
        return (mRotation / 90) % 2 != 0;
    }

    public int getWidth() {
        return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
    }

    public int getHeight() {
        return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
    }
}
