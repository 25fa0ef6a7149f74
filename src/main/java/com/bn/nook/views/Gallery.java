/*
 * Lays out only the adapter views needed to cover the width, with the selected one centred, and
 * moves the row by offsetting its children instead of scrolling the view. A GestureDetector
 * receives the touches: onScroll drags the row through moveBy, while onFling and taps start
 * FlingRunnable. Releasing the finger calls settle, which animates the selected child back to the
 * centre and then reports onFinishedMovement. layoutChildren rebuilds the row on every layout and
 * reuses old children by position. moveBy adds and drops children at the ends and selects whatever
 * lies under the centre.
 */
package com.bn.nook.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

/**
 * Shows the adapter's views side by side in a row, the selected one centred, and pages through
 * them with the finger: a drag moves the row, and on release the child under the centre settles
 * into it.
 */
public class Gallery extends AdapterView<SpinnerAdapter> implements GestureDetector.OnGestureListener {
    /** Milliseconds of a settle or an animated selection. */
    private static final int SCROLL_DURATION = 250;
    /** Milliseconds of the fade in of setFadeSelection. */
    private static final int FADE_DURATION = 500;

    /**
     * When true, each child is measured to the gallery's whole size, so a page fills the screen.
     */
    protected boolean largeImages;
    protected GestureDetector mGestureDetector;
    protected int touchSlop;
    /**
     * One runnable serves flings, settles, taps and animated selections, so starting any of them
     * cancels the one in progress.
     */
    protected FlingRunnable mFlingRunnable = new FlingRunnable();

    private SpinnerAdapter mAdapter;
    /** Set by the adapter's notifyDataSetChanged: the next layout fetches its children again. */
    private boolean mDataChanged;
    /** During a layout, the previous children by adapter position, for reuse. */
    private final SparseArray<View> mRecycled = new SparseArray<View>();
    private float mUnselectedAlpha = 1f;
    private boolean mEnableFling = true;
    /**
     * True from onDown until release. While it is set, trackMotionScroll does not settle.
     */
    private boolean mFingerDown;
    /** True once the children have moved, until onFinishedMovement reports their rest. */
    private boolean mMoved;
    /**
     * Set by the hit test in onDown and read by onSingleTapUp.
     */
    private View mDownView;
    /**
     * Reused by every onDown, so no Rect is allocated per touch.
     */
    private final Rect mHitRect = new Rect();

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The count changes at once, but children are fetched again only at the next layout,
            // where mDataChanged makes addChild ask the adapter.
            mItemCount = mAdapter.getCount();
            mDataChanged = true;
            requestLayout();
        }
    };

    public Gallery(Context context) {
        this(context, null);
    }

    public Gallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Gallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The gallery is its own gesture listener, so onDown, onScroll and the others below are
        // called from inside onTouchEvent.
        mGestureDetector = new GestureDetector(context, this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Needed for getChildStaticTransformation to run, which dims the unselected children.
        setStaticTransformationsEnabled(true);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    /**
     * Moves the children frame by frame, either a fling from a velocity or a settle over a
     * distance. When it stops, the selected child is settled into the centre.
     */
    protected class FlingRunnable implements Runnable {
        public Scroller mScroller = new Scroller(getContext());
        /**
         * The last scroller x that has been turned into movement. Each frame moves the children by
         * the difference from it.
         */
        private int mLastX;
        /**
         * True from start until stop. release and trackMotionScroll read it so they do not settle
         * while a movement is still running.
         */
        private boolean mRunning;

        void startUsingVelocity(int velocity) {
            // A negative velocity starts at Integer.MAX_VALUE so x has room to fall toward the 0
            // bound, and a positive one starts at 0 and rises. Each frame moves by mLastX - x, so
            // a rising x moves the children left. onFling negates the finger's velocity so the row
            // follows the finger.
            start(velocity < 0 ? Integer.MAX_VALUE : 0);
            mScroller.fling(mLastX, 0, velocity, 0, 0, Integer.MAX_VALUE, 0, 0);
        }

        /** Moves the children by distance pixels, to the right when positive. */
        void startUsingDistance(int distance) {
            start(0);
            // The scroller runs from 0 to -distance, so the frame deltas mLastX - x add up to
            // +distance. For example, distance 120 moves the children 120 pixels right over
            // SCROLL_DURATION.
            mScroller.startScroll(0, 0, -distance, 0, SCROLL_DURATION);
        }

        private void start(int x) {
            // Dropping any pending post keeps only one frame callback queued, so a restart never
            // runs two callbacks a frame.
            removeCallbacks(this);
            mLastX = x;
            mRunning = true;
            // The post happens before the caller configures the scroller. run only comes on a
            // later frame, after startUsingVelocity or startUsingDistance has set it up.
            postOnAnimation(this);
        }

        void stop() {
            removeCallbacks(this);
            // Leaves the scroller finished, so a later computeScrollOffset returns false.
            mScroller.forceFinished(true);
            mRunning = false;
        }

        public void run() {
            // Must come first, because it advances the scroller to the current time and reports
            // whether more frames follow.
            boolean more = mScroller.computeScrollOffset();
            int x = mScroller.getCurrX();
            int delta = mLastX - x;
            mLastX = x;
            // A move cut short by the end of the row ends a fling there.
            if (moveBy(delta) == delta && more) {
                postOnAnimation(this);
            } else {
                stop();
                // If the selected child is off centre, settle starts a distance scroll, so the end
                // of a fling chains into a settle. If the child is already centred, the rest is
                // reported.
                settle();
            }
        }
    }

    public SpinnerAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(SpinnerAdapter adapter) {
        if (mAdapter != null) {
            // Removing the observer stops the old adapter's changes from reaching this gallery.
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        // Every child is dropped, so the next layout gets fresh views from the new adapter.
        removeAllViewsInLayout();
        mFirstPosition = 0;
        mItemCount = adapter == null ? 0 : adapter.getCount();
        mSelectedPosition = mItemCount > 0 ? 0 : INVALID_POSITION;
        // Reset so that the first layout reports the selection to the listener even when it is
        // position 0.
        mOldSelectedPosition = INVALID_POSITION;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        requestLayout();
        invalidate();
    }

    protected int getCenterOfGallery() {
        // The centre of the area inside the padding. For example, width 600 with padding 10 left
        // and 30 right gives (600 - 40) / 2 + 10 = 290.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }

    private static int centerOf(View child) {
        return child.getLeft() + child.getWidth() / 2;
    }

    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren(true);
    }

    /**
     * Lays the children out again around the selection, which is first kept within the count.
     * With keepOffset the selected child stays as far from the centre as the old one was (a
     * layout during a drag or settle); otherwise it is centred.
     */
    private void layoutChildren(boolean keepOffset) {
        // Stops the detach and attach calls below from asking for yet another layout.
        mBlockLayoutRequests = true;
        View old = getSelectedView();
        // How far the old selected child sits from the centre. For example, its centre at 350 in a
        // gallery centred at 300 keeps the new selected child 50 to the right.
        int offset = keepOffset && old != null ? centerOf(old) - getCenterOfGallery() : 0;
        for (int i = 0; i < getChildCount(); i++) {
            // Children are keyed by adapter position, so addChild can reuse the view that showed
            // the same position.
            mRecycled.put(mFirstPosition + i, getChildAt(i));
        }
        // The children are detached but kept in mRecycled. Any not reattached are removed for good
        // once the row is built.
        detachAllViewsFromParent();
        if (mItemCount > 0) {
            // The clamp covers a shrunk count. For example, selection 7 with 5 items becomes 4,
            // and a negative selection becomes 0.
            mSelectedPosition = Math.max(0, Math.min(mSelectedPosition, mItemCount - 1));
            // The row grows outward from the selected child, so it starts as the first child and
            // fill adds the rest on both sides.
            mFirstPosition = mSelectedPosition;
            // Laid out with its left edge at 0, then shifted so its centre lands on the gallery
            // centre plus the offset.
            View selected = addChild(mSelectedPosition, 0, true);
            selected.offsetLeftAndRight(getCenterOfGallery() + offset - centerOf(selected));
            fill();
        } else {
            mSelectedPosition = INVALID_POSITION;
        }
        // Old views not needed in the new row leave the view group here.
        for (int i = 0; i < mRecycled.size(); i++) {
            removeDetachedView(mRecycled.valueAt(i), false);
        }
        mRecycled.clear();
        // Cleared only after the whole row is built, so every addChild in this pass fetched a
        // fresh view when the data had changed.
        mDataChanged = false;
        mBlockLayoutRequests = false;
        invalidate();
        // Reports a selection moved by the clamp or set through setSelection.
        checkSelectionChanged();
    }

    /**
     * Adds the child of an adapter position with its left edge at edge (toRight) or its right
     * edge at edge, measured and centred vertically. A child kept from before the layout is
     * reused as it is, unless the data changed: then the adapter gets it as convertView.
     */
    private View addChild(int position, int edge, boolean toRight) {
        View old = mRecycled.get(position);
        mRecycled.remove(position);
        // When the data changed, the old view goes to the adapter as convertView, so the adapter
        // can rebind it instead of creating one.
        View child = old != null && !mDataChanged ? old : mAdapter.getView(position, old, this);
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
        }
        // -1 appends and 0 inserts at the front, which keeps the child order the same as the
        // adapter order.
        int index = toRight ? -1 : 0;
        // A reused view is only reattached. A new view is added, and the detached view it replaced
        // is removed.
        if (child == old) {
            attachViewToParent(child, index, lp);
        } else {
            if (old != null) {
                removeDetachedView(old, false);
            }
            addViewInLayout(child, index, lp, true);
        }
        int width = getWidth();
        int height = getHeight();
        if (largeImages) {
            // largeImages ignores the child's layout params and forces the gallery's full size.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            // Otherwise the layout params decide, capped by the gallery size with no padding
            // subtracted: WRAP_CONTENT gives at most that size and MATCH_PARENT gives exactly it.
            child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0, lp.width),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, lp.height));
        }
        // Added on the left, the child's right edge sits on the edge passed in, so neighbouring
        // children touch with no gap.
        int left = toRight ? edge : edge - child.getMeasuredWidth();
        // Vertical centring ignores padding, and a child taller than the gallery gets a negative
        // top.
        int top = (height - child.getMeasuredHeight()) / 2;
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        return child;
    }

    /**
     * Adds children at both ends of the row until it covers the gallery's width or the adapter
     * has no more.
     */
    private void fill() {
        View first = getChildAt(0);
        // The left side fills first, and each new first child becomes the next reference edge. It
        // stops at position 0 or once the row's left edge reaches 0.
        while (mFirstPosition > 0 && first.getLeft() > 0) {
            mFirstPosition--;
            first = addChild(mFirstPosition, first.getLeft(), false);
        }
        View last = getChildAt(getChildCount() - 1);
        // Computed after the left loop, which changed both mFirstPosition and the child count.
        int position = mFirstPosition + getChildCount();
        // Children touch, so the row covers the width once the last right edge reaches getWidth().
        // For example, a 500-wide selection centred in 600 spans 50 to 550, and it gets one child
        // at -450 and one at 550 when those positions exist.
        while (position < mItemCount && last.getRight() < getWidth()) {
            last = addChild(position++, last.getRight(), true);
        }
    }

    /**
     * Moves the children by deltaX, limited so that neither end of the row passes the centre,
     * refills and trims the row's ends and selects the child under the centre. Returns the
     * distance moved.
     */
    private int moveBy(int deltaX) {
        if (getChildCount() == 0) {
            return 0;
        }
        int center = getCenterOfGallery();
        // With the first item on screen, a rightward move may bring its centre only to the gallery
        // centre. For example, its centre at 250 with the gallery centre at 300 allows 50 of a
        // requested 80. The max with 0 stops any move once it is already there or past.
        if (deltaX > 0 && mFirstPosition == 0) {
            deltaX = Math.max(0, Math.min(deltaX, center - centerOf(getChildAt(0))));
        } else if (deltaX < 0 && mFirstPosition + getChildCount() == mItemCount) {
            deltaX = Math.min(0, Math.max(deltaX, center - centerOf(getChildAt(getChildCount() - 1))));
        }
        if (deltaX == 0) {
            // No move happens, mMoved keeps its value and the caller gets 0. FlingRunnable then
            // stops and settles.
            return 0;
        }
        // Marked so that settle reports onFinishedMovement later, even if the children come to
        // rest centred without a settle scroll.
        mMoved = true;
        // Adding and removing children below must not start a layout, which would rebuild the row
        // around the old selection.
        mBlockLayoutRequests = true;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).offsetLeftAndRight(deltaX);
        }
        // The row is filled before it is trimmed, so after a large delta some child still covers
        // the centre.
        fill();
        // Children lying wholly past the left edge are dropped, and mFirstPosition advances so
        // that child indexes stay in step with positions.
        while (getChildAt(0).getRight() <= 0) {
            removeViewInLayout(getChildAt(0));
            mFirstPosition++;
        }
        while (getChildAt(getChildCount() - 1).getLeft() >= getWidth()) {
            removeViewInLayout(getChildAt(getChildCount() - 1));
        }
        mBlockLayoutRequests = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A child whose left edge is exactly on the centre counts, and one whose right edge is
            // there does not, so two touching children never both match. If none matches, the
            // selection stays.
            if (child.getLeft() <= center && child.getRight() > center) {
                mSelectedPosition = mFirstPosition + i;
                break;
            }
        }
        invalidate();
        checkSelectionChanged();
        // The result may be smaller than the request, and FlingRunnable uses that to stop at the
        // ends of the row.
        return deltaX;
    }

    /**
     * Scrolls the selected child's centre to the gallery's centre; once it is there, reports the
     * rest of the movement.
     */
    private void settle() {
        View selected = getSelectedView();
        if (selected == null) {
            return;
        }
        // Example: a selected centre at 340 with the gallery centre at 300 gives -40, which moves
        // the children 40 pixels left.
        int distance = getCenterOfGallery() - centerOf(selected);
        if (distance != 0) {
            mFlingRunnable.startUsingDistance(distance);
        } else if (mMoved) {
            mMoved = false;
            onFinishedMovement();
        }
    }

    public void setSelection(int position) {
        setSelectionInt(position);
    }

    /**
     * With animate, slides there over one page width for each position between.
     */
    public void setSelection(int position, boolean animate) {
        View selected = getSelectedView();
        if (animate && selected != null) {
            // Each position in between is taken as one selected-child width. For example, from 2
            // to 5 with 600-wide children the row moves -1800, to the left. moveBy reselects along
            // the way and the final settle centres the result.
            mFlingRunnable.startUsingDistance((mSelectedPosition - position) * selected.getWidth());
        } else {
            // With no selected view, as before the first layout, the position is set at once even
            // when animate is asked.
            setSelectionInt(position);
        }
    }

    private void setSelectionInt(int position) {
        // Any running movement is dropped, and mMoved is cleared, so no onFinishedMovement
        // follows.
        mFlingRunnable.stop();
        mMoved = false;
        mSelectedPosition = position;
        // Before the first measure the width is 0 and the row can't be built. onLayout then builds
        // it around the stored position.
        if (getWidth() > 0) {
            layoutChildren(false);
        } else {
            requestLayout();
        }
    }

    /**
     * Selects the position at once and fades its view in.
     */
    public void setFadeSelection(int position) {
        setSelectionInt(position);
        // Read after setSelectionInt, so it is the newly laid-out child. It is null when the
        // layout was deferred or the list is empty.
        View selected = getSelectedView();
        if (selected != null) {
            AlphaAnimation fade = new AlphaAnimation(0f, 1f);
            fade.setDuration(FADE_DURATION);
            selected.startAnimation(fade);
        }
    }

    public void setUnselectedAlpha(float alpha) {
        mUnselectedAlpha = alpha;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        // Clearing drops any earlier matrix and alpha, so only this alpha applies.
        t.clear();
        // Evaluated on every draw, so the alpha follows the selection as the row moves.
        t.setAlpha(child == getSelectedView() ? 1f : mUnselectedAlpha);
        return true;
    }

    public void setEnableFling(boolean enable) {
        mEnableFling = enable;
    }

    /**
     * The child that the current gesture began on, or null.
     */
    protected View getDownView() {
        return mDownView;
    }

    /**
     * Moves the children by deltaX (see moveBy). Called with no finger down and nothing moving
     * them, it then settles the selected child into the centre.
     */
    protected void trackMotionScroll(int deltaX) {
        moveBy(deltaX);
        // Outside a gesture or a movement, for example a call from a subclass, the row is not left
        // off centre.
        if (!mFingerDown && !mFlingRunnable.mRunning) {
            settle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs first. On ACTION_UP a fling it detects has therefore already started
        // when onUp checks mRunning, and the settle is skipped.
        boolean retValue = mGestureDetector.onTouchEvent(event);
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            onUp();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            onCancel();
        }
        return retValue;
    }

    /**
     * The finger is lifted: unless a fling goes on, the selected child settles into the centre.
     */
    public void onUp() {
        release();
    }

    public void onCancel() {
        release();
    }

    private void release() {
        mFingerDown = false;
        // A running fling or settle settles on its own when it stops.
        if (!mFlingRunnable.mRunning) {
            settle();
        }
    }

    /**
     * Called once when a fling, a settle or an animated selection has come to rest.
     */
    public void onFinishedMovement() {
    }

    public boolean onDown(MotionEvent e) {
        // A touch stops any movement where it is. The row is settled again on release.
        mFlingRunnable.stop();
        mFingerDown = true;
        mDownView = null;
        // The search runs from the last child, so where children overlap, the one drawn on top
        // wins.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).getHitRect(mHitRect);
            if (mHitRect.contains((int) e.getX(), (int) e.getY())) {
                mDownView = getChildAt(i);
                break;
            }
        }
        return true;
    }

    public void onShowPress(MotionEvent e) {
    }

    /**
     * Slides the tapped child into the centre.
     */
    public boolean onSingleTapUp(MotionEvent e) {
        if (mDownView == null) {
            // Returns false, leaving the tap unhandled, when it hit no child.
            return false;
        }
        int distance = getCenterOfGallery() - centerOf(mDownView);
        if (distance != 0) {
            // When this scroll ends, moveBy has selected the tapped child and settle centres it
            // exactly.
            mFlingRunnable.startUsingDistance(distance);
        }
        return true;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX is the previous x minus the current x, so its negation follows the finger:
        // moving the finger right gives a positive move.
        trackMotionScroll((int) -distanceX);
        return true;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!mEnableFling) {
            // With flinging off, the release that follows settles to the child under the centre
            // instead.
            return false;
        }
        mFlingRunnable.startUsingVelocity((int) -velocityX);
        return true;
    }
}
