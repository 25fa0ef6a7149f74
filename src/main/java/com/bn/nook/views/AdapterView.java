/*
 * Holds the selection state shared by adapter-backed views: the adapter position of the first
 * child, the selected position, the item count and the last position reported. Subclasses update
 * these fields while laying out and scrolling, then call checkSelectionChanged so the listener
 * hears each change once. They set mBlockLayoutRequests around child changes so that those changes
 * do not start another layout pass.
 */
package com.bn.nook.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A ViewGroup whose children come from an Adapter, with one selected position.
 */
public abstract class AdapterView<T extends Adapter> extends ViewGroup {
    public interface OnItemSelectedListener {
        void onItemSelected(AdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(AdapterView<?> parent);
    }

    static final int INVALID_POSITION = -1;

    /**
     * While true, requestLayout is dropped.
     */
    protected boolean mBlockLayoutRequests;

    /** Adapter position of the first child. */
    int mFirstPosition;
    /**
     * INVALID_POSITION, -1, means nothing is selected, and getSelectedView then returns null.
     */
    int mSelectedPosition = INVALID_POSITION;
    int mItemCount;
    /** The position the listener last heard of. */
    int mOldSelectedPosition = INVALID_POSITION;
    private OnItemSelectedListener mOnItemSelectedListener;

    public AdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public int getCount() {
        return mItemCount;
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    public View getSelectedView() {
        // Children hold only the positions on screen, so the child index is the position minus
        // mFirstPosition. For example, selected 5 with first 3 is child 2. A selected position
        // with no child gives null from getChildAt.
        return mSelectedPosition >= 0 ? getChildAt(mSelectedPosition - mFirstPosition) : null;
    }

    @Override
    public void requestLayout() {
        if (!mBlockLayoutRequests) {
            super.requestLayout();
        }
    }

    /**
     * Tells the listener when the selected position differs from the one it last heard.
     */
    void checkSelectionChanged() {
        if (mSelectedPosition == mOldSelectedPosition) {
            return;
        }
        // Recorded before the listener check, so a change made while no listener is set is never
        // reported later.
        mOldSelectedPosition = mSelectedPosition;
        if (mOnItemSelectedListener == null) {
            return;
        }
        if (mSelectedPosition >= 0) {
            // The adapter must be set whenever a position is selected, since its id for the
            // position is passed along.
            mOnItemSelectedListener.onItemSelected(this, getSelectedView(), mSelectedPosition,
                    getAdapter().getItemId(mSelectedPosition));
        } else {
            mOnItemSelectedListener.onNothingSelected(this);
        }
    }
}
