/*
 * Places an ImageGallery, fed by a small adapter of blue pages, in a plain Activity and checks the
 * page dots it draws and where it comes to rest after a tap, a fling, a drag and an animated
 * selection. show overrides onFinishedMovement to count rests in finished; the count runs on
 * through one test, so each later check expects one more. swipe sends raw events through the
 * activity in 10 ms steps, and idle moves the main looper's clock forward so that scrolling and
 * settling finish.
 */
package com.bn.nook.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bn.nook.views.Gallery;
import com.lorvoro.videoui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp-mdpi")
public class ImageGalleryTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * JUnit makes a new instance for each test, so the count starts at 0 and the activity is new
     * every time.
     */
    private int finished;

    /** A widget gallery of count blue pages, each width pixels wide, counting its rests. */
    private ImageGallery show(final int count, final int width) {
        ImageGallery gallery = new ImageGallery(activity) {
            @Override
            public void onFinishedMovement() {
                finished++;
            }
        };
        gallery.setAdapter(new BaseAdapter() {
            public int getCount() {
                return count;
            }

            public Object getItem(int position) {
                return position;
            }

            public long getItemId(int position) {
                return position;
            }

            // Each call makes a new page, ignoring convertView; width is either a fixed number of
            // pixels or MATCH_PARENT.
            public View getView(int position, View convertView, ViewGroup parent) {
                View page = new View(activity);
                page.setBackgroundColor(Color.BLUE);
                page.setLayoutParams(new Gallery.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
                return page;
            }
        });
        // The 100 ms idle lets layout run before the gallery is used.
        activity.setContentView(gallery);
        idle(100);
        return gallery;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A gesture from x0 to x1 across the middle in steps of 10 ms, lifted at x1. */
    private void swipe(float x0, float x1, int steps) {
        // With steps = 0 there are no moves, so the gesture is a tap at x0; otherwise move i lands
        // at x0 + (x1 - x0) * i / steps, at height 400.
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, 400, 0));
        for (int i = 1; i <= steps; i++) {
            idle(10);
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, 400, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, 400, 0));
    }

    @Test
    public void drawsDotsWithTheCurrentOneInDotOnColour() {
        ImageGallery gallery = show(3, ViewGroup.LayoutParams.MATCH_PARENT);
        gallery.setSelection(1);
        // Only the top 100 rows are captured, where the dots are drawn and the page shows below
        // them.
        Bitmap shot = Bitmap.createBitmap(600, 100, Bitmap.Config.ARGB_8888);
        gallery.draw(new Canvas(shot));

        // Pixel (6, 6) of each dot image is the reference colour for that state.
        int on = BitmapFactory.decodeResource(activity.getResources(), R.drawable.dot_on).getPixel(6, 6);
        int off = BitmapFactory.decodeResource(activity.getResources(), R.drawable.dot_off).getPixel(6, 6);
        // Three dots 20 apart centred on 300: at 270, 290 and 310, the second one current.
        assertEquals(off, shot.getPixel(276, 6));
        assertEquals(on, shot.getPixel(296, 6));
        assertEquals(off, shot.getPixel(316, 6));
        assertEquals(Color.BLUE, shot.getPixel(300, 50));
    }

    @Test
    public void tapFlingAndAnimatedSelectionComeToRestCentred() {
        ImageGallery gallery = show(6, 200);
        // Pages 200 wide: page 0 at 200..400, page 1 at 400..600.
        swipe(500, 500, 0);
        idle(1000);
        assertEquals(1, gallery.getSelectedItemPosition());
        assertEquals(200, gallery.getSelectedView().getLeft());
        assertEquals(1, finished);

        // 400 pixels to the left in 40 ms flings all the way to the last page, 5.
        swipe(500, 100, 4);
        idle(3000);
        assertEquals(5, gallery.getSelectedItemPosition());
        assertEquals(200, gallery.getSelectedView().getLeft());
        assertEquals(2, finished);

        // Without flings the same quick swipe only drags 160 pixels, and page 4 settles.
        gallery.setEnableFling(false);
        // 160 pixels to the right from page 5 moves back one page, and page 4 settles centred.
        swipe(100, 260, 4);
        idle(1000);
        assertEquals(4, gallery.getSelectedItemPosition());
        assertEquals(200, gallery.getSelectedView().getLeft());
        assertEquals(3, finished);

        // The animated selection also ends centred and counts as a fourth rest.
        gallery.setSelection(1, true);
        idle(1000);
        assertEquals(1, gallery.getSelectedItemPosition());
        assertEquals(200, gallery.getSelectedView().getLeft());
        assertEquals(4, finished);
    }
}
