/*
 * Tests PageGallery, the horizontally paging view in ViewImage, by dispatching single-pointer
 * touches to the activity and advancing the main looper between them. open builds the viewer on
 * one of count pictures and waits; drag and tap script gestures from fixed points. assertShows
 * lets the gallery settle, then checks that gallery and activity agree on the position, that the
 * page sits flush at left 0, and that its centre pixel has the expected colour. The cases are drag
 * thresholds and flings, delayed and cancelled edge taps, deleting the last page, and the
 * vertical-scroll and finished-movement callbacks.
 */
package com.bn.nook.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import device.Launcher;
import device.MediaProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp-mdpi")
public class PageGalleryTest {
    private ViewImage activity;
    /**
     * The gallery is looked up after settling so the tests act on the view the activity laid out.
     */
    private PageGallery gallery;
    /**
     * Set on each ACTION_DOWN and reused by the gesture's later events.
     */
    private long downTime;

    /**
     * Opens ViewImage on picture index of count, newest first: p(count-1) at position 0, so the
     * pages show blue, green, red for three.
     */
    private void open(int count, int index, boolean slideshow) throws Exception {
        MediaProvider.install();
        Uri[] uris = Pictures.add(count);
        Intent intent = new Intent(Intent.ACTION_VIEW, uris[index])
                .setClass(RuntimeEnvironment.getApplication(), ViewImage.class)
                .putExtra("slideshow", slideshow);
        activity = Robolectric.buildActivity(ViewImage.class, intent).setup().get();
        Launcher.settle();
        gallery = (PageGallery) activity.findViewById(R.id.image_view);
        // Leaves the double tap window that PageGallery measures from time 0.
        idle(1000);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        idle(10);
    }

    /** A drag by dx, dy in steps of 10 ms; with hold, the finger rests 250 ms before lifting. */
    private void drag(float dx, float dy, int steps, boolean hold) {
        // Drags start at the centre of the 600-wide page.
        touch(MotionEvent.ACTION_DOWN, 300, 500);
        for (int i = 1; i <= steps; i++) {
            touch(MotionEvent.ACTION_MOVE, 300 + dx * i / steps, 500 + dy * i / steps);
        }
        // With hold, the finger stays still at the end point before lifting, so the release comes
        // after a pause rather than in motion.
        for (int i = 0; hold && i < 5; i++) {
            idle(50);
            touch(MotionEvent.ACTION_MOVE, 300 + dx, 500 + dy);
        }
        touch(MotionEvent.ACTION_UP, 300 + dx, 500 + dy);
    }

    private void tap(float x) {
        touch(MotionEvent.ACTION_DOWN, x, 500);
        touch(MotionEvent.ACTION_UP, x, 500);
    }

    /** Lets the gallery come to rest and the pages load, then checks it shows page position. */
    private void assertShows(int position, int color) throws Exception {
        idle(1000);
        Launcher.settle();
        assertEquals(position, gallery.getSelectedItemPosition());
        assertEquals(position, activity.mCurrentPosition);
        // Left 0 shows the page came to rest aligned, not part-way through a scroll.
        assertEquals(0, gallery.getSelectedView().getLeft());
        Bitmap shot = Bitmap.createBitmap(600, 1024, Bitmap.Config.ARGB_8888);
        gallery.draw(new Canvas(shot));
        int pixel = shot.getPixel(300, 500);
        int[] rgb = { Color.red(pixel), Color.green(pixel), Color.blue(pixel) };
        int[] want = { Color.red(color), Color.green(color), Color.blue(color) };
        for (int i = 0; i < 3; i++) {
            // Allows 39 per channel for compression and scaling noise.
            assertTrue("pixel " + Integer.toHexString(pixel), Math.abs(rgb[i] - want[i]) < 40);
        }
    }

    @Test
    public void dragsAndFlingsTurnPagesThatSettleCentred() throws Exception {
        // uris[2] is the newest picture, so the viewer opens at position 0, blue.
        open(3, 2, false);
        assertShows(0, Color.BLUE);
        // A slow drag short of half a page goes back; one past half turns.
        drag(-200, 0, 10, true);
        assertShows(0, Color.BLUE);
        drag(-400, 0, 10, true);
        assertShows(1, Color.GREEN);
        // A quick flick of 60 pixels turns too.
        drag(-60, 0, 3, false);
        assertShows(2, Color.RED);
        // Nothing lies beyond the last page.
        drag(-60, 0, 3, false);
        assertShows(2, Color.RED);
    }

    @Test
    public void tapInAnEdgeFifthTurnsAfterHalfASecond() throws Exception {
        open(3, 2, false);
        // x 550 lies in the right fifth, which starts at 480 on a 600-wide page.
        tap(550);
        idle(400);
        // After 420 ms the turn has not yet happened.
        assertEquals(0, gallery.getSelectedItemPosition());
        assertShows(1, Color.GREEN);
        // x 50 lies in the left fifth and turns back.
        tap(50);
        assertShows(0, Color.BLUE);
        // A second tap within 500 ms takes back the turn.
        tap(550);
        idle(100);
        tap(550);
        assertShows(0, Color.BLUE);
        // With no handler set, an edge tap turns nothing.
        gallery.setHandler(null);
        tap(550);
        assertShows(0, Color.BLUE);
    }

    @Test
    public void deletingTheLastPageSelectsTheNewLast() throws Exception {
        // uris[0] is the oldest, so it sits at the last position, 2, red.
        open(3, 0, false);
        assertShows(2, Color.RED);
        // Deleting the last page leaves two, with the new last, position 1, selected.
        activity.mDeletePhotoRunnable.run();
        assertShows(1, Color.GREEN);
        assertEquals(2, gallery.getCount());
    }

    @Test
    public void pageGalleryOptions() throws Exception {
        open(3, 2, false);
        final List<Float> vertical = new ArrayList<Float>();
        final int[] finished = { 0 };
        // Collects each vertical distance the gallery reports.
        gallery.setOnVerticalScrollListener(new PageGallery.IVerticalScrollListener() {
            public void onVerticalScroll(float distanceY) {
                vertical.add(distanceY);
            }
        });
        gallery.setOnFinishedMovementCallback(new PageGallery.IOnFinishedMovementCallback() {
            public void onFinishedMovement(PageGallery g) {
                // The callback itself checks that the page has come to rest at left 0 when it
                // runs.
                assertEquals(0, g.getSelectedView().getLeft());
                finished[0]++;
            }
        });
        drag(0, -300, 10, true);
        float sum = 0;
        for (float d : vertical) {
            sum += d;
        }
        // Dragging up by 300 reports distances summing to +300.
        assertEquals(300, sum, 1);
        // The vertical drag turns no page.
        assertShows(0, Color.BLUE);

        drag(-400, 0, 10, true);
        assertShows(1, Color.GREEN);
        // The callback fired once, for the page turn.
        assertEquals(1, finished[0]);

        // With edge-tap turning off, a tap in the right fifth neither turns the page nor fires the
        // callback.
        gallery.setSupportPageTurnOnEdgeTap(false);
        tap(550);
        assertShows(1, Color.GREEN);
        assertEquals(1, finished[0]);
    }
}
