/*
 * A gallery view that turns pages on edge taps and horizontal flings, toggles zoom on a double
 * tap, and splits drags between the selected child, horizontal paging and a vertical-scroll
 * listener. Touch events enter through dispatchTouchEvent and go to handleMotion, which feeds the
 * inherited gesture detector and then resets per-gesture state on up or cancel. The first onScroll
 * of a gesture picks the owner in currentScroll: the selected child, if it is a gesture listener
 * that accepts the scroll, or else the gallery itself. The optional Handler receives scroll, fling
 * and delayed-click messages, and without it edge-tap page turns and centre clicks are skipped.
 */
package com.bn.nook.gallery;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bn.nook.views.Gallery;

public class PageGallery
extends Gallery

{
    private static final String TAG = PageGallery.class.getSimpleName();
    
    /**
     * Message codes that scrollGallery and onFling send to the Handler.
     */
    public static final int ON_CONTENT_SCROLLED = 8734;
    public static final int ON_FLING_EVENT = 8735;
    /**
     * Taps closer together than this many milliseconds of event time count as a double tap; the
     * same delay holds back edge-tap page turns so that a second tap can still cancel them.
     */
    private static final long DOUBLE_TAP_TIMEOUT = 500L;
    
    static public interface IOnFinishedMovementCallback
    {
        void onFinishedMovement(PageGallery gallery);
    }
    
    static public interface IVerticalScrollListener
    {
        void onVerticalScroll(float distanceY);
    }
    
    
    
    private long lastTapTime;
    
    private IOnFinishedMovementCallback mFinishedMovementCallback;
    
    /**
     * Owner of the current drag; null between gestures, set by the first onScroll and cleared in
     * onUp and onCancel.
     */
    private GestureDetector.OnGestureListener currentScroll;
    private Handler handler;
    
    /**
     * Axis lock for the rest of a gallery-owned drag; both stay false until scrollGallery decides,
     * and onUp resets them.
     */
    private boolean yScrollMode;
    private boolean xScrollMode;
    
    private IVerticalScrollListener verticalScrollListener;
    
    public static final byte CMD_PERFORM_CLICK = 100;
    
    private PageTurnCommand pageTurnCommand;
    
    private float lastDownX;
    private float lastDownY;
    
    private boolean mSupportPageTurns;
    
    
    private boolean supportsVerticalScrolls;
    
    
    
    public PageGallery(Context ctx)
    {
        this(ctx, null);
    }
    
    public PageGallery(Context ctx, AttributeSet attr)
    {
        this(ctx, attr, 0);
    }
    
    public PageGallery(Context ctx, AttributeSet attr, int defStyle)
    {
        super(ctx, attr, defStyle);
yScrollMode  = false;
xScrollMode  = false;
lastTapTime  = 0L;
pageTurnCommand  = new PageTurnCommand();
// Starting far off-screen means that a tap with no recorded down never passes the 3-pixel
// centre-click test.
lastDownX = Integer.MAX_VALUE;
lastDownY = Integer.MAX_VALUE;
mSupportPageTurns  = true;
        
        supportsVerticalScrolls = true;
                
                largeImages = true;
                // Zero alpha hides every child except the selected page.
                setUnselectedAlpha(0.0F);
    }

    /**
     * One reused Runnable, so that removeCallbacks can cancel a pending edge-tap turn before a new
     * delta is posted; run discards any Throwable from trackMotionScroll.
     */
    private class PageTurnCommand
        implements Runnable
    {
        private int delta = 0;
        
        synchronized void setDelta(int delta)
        {
            this.delta = delta;
        }
        
        public void run()
        {
            try
            {
                trackMotionScroll(this.delta);
            }
            catch (Throwable e)
            {
            }
        }
    }
    
        
    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }
    
    public void onCancel()
    {
        super.onCancel();
        // Clearing the owner lets the next gesture choose a new one.
        this.currentScroll = null;
    }
    
    /**
     * Acts only when the gallery owns the gesture, and returns true only when it actually scrolls
     * to a neighbour.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        boolean ret = false;
        if (this.currentScroll == this)
        {
            // The direction comes from the sign of the x displacement, not from the velocityX
            // argument.
            float xVelocity = e2.getX() - e1.getX();
            float xDistance = Math.abs(e1.getX() - e2.getX());
            // The horizontal movement must be larger than the vertical one.
            if ((xDistance > 0.0F) && (xDistance > Math.abs(e1.getY() - e2.getY())))
            {
                View downView = getDownView();
                View selectedView = getSelectedView();
                // Only a fling that started on the selected page turns it.
                if (downView == selectedView)
                {
                    int curIndex = indexOfChild(selectedView);
                    int idx;
                    if (xVelocity > 0.0F) {
                        idx = curIndex - 1;
                    } else {
                        idx = curIndex + 1;
                    }
                        
                        if ((idx >= 0) && (getChildAt(idx) != null))
                        {
                            int delta = 0;
                            View topView = getChildAt(idx);
                            if (idx > curIndex) {
                                // Moves one pixel past the selected view's centre; with getLeft()
                                // 0 and a selected view at right 600 and width 600, delta = 0 -
                                // (600 - 300) - 1 = -301.
                                delta = getLeft() - (selectedView.getRight() - selectedView.getWidth() / 2) - 1;
                            } else {
                                // With a selected view at left 0 and width 600, delta = -(0 - 300)
                                // + 1 = 301.
                                delta = -(selectedView.getLeft() - selectedView.getWidth() / 2) + 1;
                            }
                            // The neighbour must already be laid out with a width before the
                            // gallery scrolls to it.
                            if ((topView != null) && (topView.getWidth() > 0))
                            {
                                if (this.handler != null) {
                                    this.handler.sendEmptyMessage(ON_FLING_EVENT);
                                }
                                trackMotionScroll(delta);
                                ret = true;
                            }
                        }
                    }
                }
        }
        return ret;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        boolean ret;
        if (this.currentScroll != null)
        {
            if (this.currentScroll == this) {
                ret = scrollGallery(e1, e2, distanceX, distanceY);
            } else {
                ret = this.currentScroll.onScroll(e1, e2, distanceX, distanceY);
            }
        }
        else
        {
            View selectedView = getSelectedView();
            // The selected child gets the first chance; if it accepts, it keeps the whole gesture.
            if ((selectedView != null) && ((selectedView instanceof GestureDetector.OnGestureListener))
                    && ((GestureDetector.OnGestureListener)selectedView).onScroll(e1, e2, distanceX, distanceY))
            {
                this.currentScroll = ((GestureDetector.OnGestureListener)selectedView);
                ret = true;
            }
            else
            {
                this.currentScroll = this;
                ret = scrollGallery(e1, e2, distanceX, distanceY);
            }
        }
        return ret;
    }

    private boolean scrollGallery(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        if (this.handler != null)
        {
            this.handler.sendEmptyMessage(ON_CONTENT_SCROLLED);
        }
        boolean ret = true;
        float xDistance = Math.abs(e1.getX() - e2.getX());
        float yDistance = Math.abs(e1.getY() - e2.getY());
        
        // A nearly vertical drag (x within touchSlop) locks vertical, or horizontal when vertical
        // scrolls are turned off, unless horizontal is already locked.
        if ((!this.xScrollMode) && (yDistance > 0.0F) && (xDistance < touchSlop))
        {
            if (this.supportsVerticalScrolls)
            {
                this.yScrollMode = true;
                this.xScrollMode = false;
            }
            else
            {
                this.yScrollMode = false;
                this.xScrollMode = true;
            }
        }
        // A nearly horizontal drag locks horizontal unless vertical was already locked.
        if ((!this.yScrollMode) && (xDistance > 0.0F) && (yDistance < touchSlop))
        {
            this.xScrollMode = true;
            this.yScrollMode = false;
        }
        // When both axes moved beyond the slop, the larger wins and a tie goes horizontal; x 30
        // and y 30 give horizontal.
        if ((!this.xScrollMode) && (!this.yScrollMode))
        {
            this.xScrollMode = (xDistance >= yDistance);
            this.yScrollMode = (!this.xScrollMode);
        }
        // Horizontal mode, or a drag with no vertical displacement, goes to the base scroll with
        // the other axis zeroed; otherwise distanceY goes to the listener.
        if ((this.xScrollMode) || (yDistance <= 0.0F)) {
            ret = super.onScroll(e1, e2, this.yScrollMode ? 0.0F : distanceX, this.xScrollMode ? 0.0F : distanceY);
        } else {
            onVerticalScroll(distanceY);
        }
        return ret;
    }

    private void onVerticalScroll(float distanceY)
    {
        if (this.verticalScrollListener != null) {
            this.verticalScrollListener.onVerticalScroll(distanceY);
        }
    }
    
    public boolean onDown(MotionEvent event)
    {
        // Kept for the centre-tap test in onSingleTapUp.
        this.lastDownX = event.getX();
        this.lastDownY = event.getY();
        
        return super.onDown(event);
    }

    public boolean onSingleTapUp(MotionEvent e)
    {
        // A multi-pointer tap cancels any pending click or page turn.
        if (e.getPointerCount() > 1)
        {
            if (this.handler != null)
            {
                this.handler.removeMessages(CMD_PERFORM_CLICK);
                this.handler.removeCallbacks(this.pageTurnCommand);
            }
        }
        else
        {
            // With edge taps turned off, every single tap is ignored, including double-tap zoom
            // and centre clicks.
            if (!this.mSupportPageTurns) {
                return true;
            }
            long tapTime = e.getEventTime();
            // The second tap cancels what the first tap scheduled and toggles zoom instead.
            if (tapTime - this.lastTapTime < DOUBLE_TAP_TIMEOUT)
            {
                if (this.handler != null)
                {
                    this.handler.removeMessages(CMD_PERFORM_CLICK);
                    this.handler.removeCallbacks(this.pageTurnCommand);
                }
                if ((getSelectedView() != null) && ((getSelectedView() instanceof ImageViewTouchBase))) {
                    ((ImageViewTouchBase)getSelectedView()).toggleZoom(e.getX(), e.getY());
                }
                this.lastTapTime = tapTime;
            }
            else
            {
                this.lastTapTime = tapTime;
                
                int delta = 0;
                float upX = e.getX();
                float upY = e.getY();
                // The right fifth of the width; with a width of 1000, upX above 800 turns to the
                // next page.
                if (upX > getWidth() - getWidth() / 5)
                {
                    if (getSelectedView() == null || this.handler == null) {
                        return true;
                    }
                    // Five pixels past the selected view's centre, posted late so that a double
                    // tap can still cancel it.
                    delta = getLeft() - (getSelectedView().getRight() - getSelectedView().getWidth() / 2) - 5;
                    this.handler.removeCallbacks(this.pageTurnCommand);
                    this.pageTurnCommand.setDelta(delta);
                    this.handler.postDelayed(this.pageTurnCommand, DOUBLE_TAP_TIMEOUT);
                }
                else if (upX < getWidth() / 5)
                {
                    if (getSelectedView() == null || this.handler == null) {
                        return true;
                    }
                    delta = -(getSelectedView().getLeft() - getSelectedView().getWidth() / 2) + 5;
                    this.handler.removeCallbacks(this.pageTurnCommand);
                    this.pageTurnCommand.setDelta(delta);
                    this.handler.postDelayed(this.pageTurnCommand, DOUBLE_TAP_TIMEOUT);
                }
                else if ((Math.abs(this.lastDownX - upX) <= 3.0F) && (Math.abs(this.lastDownY - upY) <= 3.0F) && (this.handler != null))
                {
                    this.handler.sendEmptyMessageDelayed(CMD_PERFORM_CLICK, 250L);
                }
            }
        }
        return true;
    }
    
    /**
     * Ends the gesture: clears the owner and both axis locks.
     */
    public void onUp()
    {
        super.onUp();
        this.currentScroll = null;
        this.xScrollMode = false;
        this.yScrollMode = false;
    }
    
    public void setOnVerticalScrollListener(IVerticalScrollListener verticalScrollListener)
    {
        this.verticalScrollListener = verticalScrollListener;
    }
    
    
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {   
        
        // mBlockLayoutRequests is inherited; while it is set, layout passes are skipped.
        if (!mBlockLayoutRequests) {
            super.onLayout(changed, l, t, r, b);
        }
    }
    
    public void onFinishedMovement()
    {
        super.onFinishedMovement();
        if (mFinishedMovementCallback != null) {
            mFinishedMovementCallback.onFinishedMovement(this);
        }
    }
    
    public void setSelection(int position, boolean animate)
    {
        super.setSelection(position, animate);
        // A jump without animation has no movement to finish, so the callback is fired here
        // directly.
        if (!animate) {
            onFinishedMovement();
        }
    }
    
    public void setOnFinishedMovementCallback(IOnFinishedMovementCallback onFinishedMovementCallback)
    {
        this.mFinishedMovementCallback = onFinishedMovementCallback;
    }
    
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        return super.generateDefaultLayoutParams();
    }
    
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returns false because touches are handled in dispatchTouchEvent instead.
        return false;
    }
    
    /**
     * A second pointer cancels the gallery gesture. ACTION_UP and ACTION_CANCEL are handled after
     * the detector so that onFling and onSingleTapUp still see the current owner.
     */
    public boolean handleMotion(MotionEvent event)
    {
        boolean retValue;
        if (event.getPointerCount() > 1)
        {
            onCancel();
            retValue = true;
        }
        else
        {
            // The detector calls back into onDown, onScroll, onFling and onSingleTapUp above.
            retValue = this.mGestureDetector.onTouchEvent(event);
            
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP) {
                onUp();    
            }else if (action == MotionEvent.ACTION_CANCEL) {
                onCancel();
            }
        }
        return retValue;        
    }
    
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        
        // Gesture handling runs before the children see the event, and the result of super is
        // ignored.
        boolean handled = handleMotion(ev);
               
        super.dispatchTouchEvent(ev);
        
        return handled;
    }
    
    /**
     * Turns off edge-tap paging, double-tap zoom and centre clicks together.
     */
    public void setSupportPageTurnOnEdgeTap(boolean supportPageTurn)
    {
        this.mSupportPageTurns = supportPageTurn;
    }

    public boolean isScrolling()
    {
        boolean result = false; 
        // True only while a fling scroller exists and has not finished.
        if ((this.mFlingRunnable != null) && (this.mFlingRunnable.mScroller != null)) {
            if (!this.mFlingRunnable.mScroller.isFinished()) {
                result = true;
            } else {
                result = false;
            }                
        }        
        return result;
    }

    /**
     * When false, nearly vertical drags are paged horizontally instead of going to the listener.
     */
    public void setSupportVerticalScrolls(boolean b)
    {
        this.supportsVerticalScrolls = b;
    }
}
