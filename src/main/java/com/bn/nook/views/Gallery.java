package com.bn.nook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

// SKELETON: to be written (issue 3)
public class Gallery extends AdapterView<SpinnerAdapter> implements GestureDetector.OnGestureListener {
    protected boolean largeImages;
    protected GestureDetector mGestureDetector;
    protected int touchSlop;
    protected FlingRunnable mFlingRunnable;

    public Gallery(Context context) {
        this(context, null);
    }

    public Gallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Gallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context, this);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    protected class FlingRunnable implements Runnable {
        public Scroller mScroller;

        public void run() {
        }
    }

    public SpinnerAdapter getAdapter() {
        return null;
    }

    public void setAdapter(SpinnerAdapter adapter) {
    }

    protected int getCenterOfGallery() {
        return 0;
    }

    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    public void setSelection(int position) {
    }

    public void setSelection(int position, boolean animate) {
    }

    public void setFadeSelection(int position) {
    }

    public void setUnselectedAlpha(float alpha) {
    }

    public void setEnableFling(boolean enable) {
    }

    protected View getDownView() {
        return null;
    }

    protected void trackMotionScroll(int deltaX) {
    }

    public void onUp() {
    }

    public void onCancel() {
    }

    public void onFinishedMovement() {
    }

    public boolean onDown(MotionEvent e) {
        return true;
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
