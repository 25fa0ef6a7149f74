package com.bn.nook.gallery;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.bn.nook.views.RotateBitmap;

// SKELETON: to be written (issue 4)
public class ImageViewTouch1 extends ImageViewTouchBase2 implements GestureDetector.OnGestureListener {
    public ImageViewTouch1(Context context) {
        super(context);
    }

    public void setTouchImageBitmap(RotateBitmap bitmap) {
        setImageBitmap(bitmap.getBitmap());
    }

    public void initialize() {
    }

    public void setCenterVertical(boolean centerVertical) {
    }

    public void setCalcMaxZoom(boolean calcMaxZoom) {
    }

    public void setOrientation(int orientation) {
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
