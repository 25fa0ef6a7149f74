/*
 * Exercises ImageViewTouch, the zoomable page that ViewImage shows inside its PageGallery, by
 * sending synthetic touch events to the activity and reading the page's image matrix. open builds
 * the viewer and waits out loading and the double-tap window. touch, doubleTap and drag build
 * multi-pointer events that share one downTime and advance the main looper between them. shown
 * maps the bitmap's bounds through the image matrix, so assertions compare where the picture is
 * drawn. The cases are double-tap zoom and its animation, pinch limits, panning with edge clamping
 * and page turns, rotation and landscape fit, an unreadable picture, and options set on a bare
 * view.
 */
package com.bn.nook.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.bn.nook.views.RotateBitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import device.Launcher;
import device.MediaProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp-mdpi")
public class ImageViewTouchTest {
    /**
     * Kept so the landscape test can send a configuration change to the running activity.
     */
    private ActivityController<ViewImage> controller;
    private ViewImage activity;
    /**
     * Set on each ACTION_DOWN and reused by the gesture's later events, which must all carry their
     * gesture's down time.
     */
    private long downTime;

    /** Opens ViewImage on the given picture and waits until its pages have loaded. */
    private ImageViewTouch open(Uri uri) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                .setClass(RuntimeEnvironment.getApplication(), ViewImage.class);
        controller = Robolectric.buildActivity(ViewImage.class, intent).setup();
        activity = controller.get();
        Launcher.settle();
        // Leaves PageGallery's double tap window of the first tap.
        idle(1000);
        return page();
    }

    private ImageViewTouch page() {
        // The page is whatever view the gallery has selected, so after a turn, rotation or
        // configuration change it can be a new object; tests fetch it again then.
        return (ImageViewTouch) ((PageGallery) activity.findViewById(R.id.image_view)).getSelectedView();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Dispatches one event to the activity with one pointer per x, y pair, then lets 10 ms pass. */
    private void touch(int action, float... xy) {
        // xy holds x, y pairs, so n pointers; with an odd length the last value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Ids run 0 to n-1 in order, so each pointer's id equals its index.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // The trailing arguments are zero meta and button state, precision 1, device 0, no edge
        // flags, touchscreen source and no flags.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        // Letting 10 ms pass gives gesture detectors a time base between events.
        idle(10);
    }

    /** Two quick taps, then time for the zoom animation. */
    private void doubleTap(float x, float y) {
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, x, y);
            touch(MotionEvent.ACTION_UP, x, y);
            // The 100 ms gap keeps both taps in one double tap.
            idle(100);
        }
        idle(500);
    }

    /** A quick one-finger drag by dx, dy in five steps, then time for the gallery to settle. */
    private void drag(float x, float y, float dx, float dy) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 5; i++) {
            // Steps of dx/5 and dy/5; step 5 lands exactly on x+dx, y+dy, where the up is sent.
            touch(MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5);
        }
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
        idle(1000);
        Launcher.settle();
    }

    /** Where the page's picture is drawn, in the page's coordinates. */
    private static RectF shown(ImageViewTouch page) {
        // Assumes a BitmapDrawable; a page with no drawable throws here.
        Bitmap bitmap = ((BitmapDrawable) page.getDrawable()).getBitmap();
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // mapRect turns the bitmap's bounds into the rectangle the matrix draws it in.
        page.getImageMatrix().mapRect(rect);
        return rect;
    }

    private static void assertShown(float left, float top, float right, float bottom, ImageViewTouch page) {
        // Comparing toString forms demands exact equality of the printed floats, with no
        // tolerance.
        assertEquals(new RectF(left, top, right, bottom).toString(), shown(page).toString());
    }

    @Test
    public void doubleTapZoomsInAboutTheTapAndFitsAgain() throws Exception {
        MediaProvider.install();
        Uri[] uris = Pictures.add(3);
        ImageViewTouch page = open(uris[1]);
        int h = page.getHeight();

        // The 300x200 picture is drawn twice its size, whole, centred, on black.
        assertEquals(1f, page.getCurrentZoom(), 0f);
        // Zoom 1 means fitted: the width ratio 600/300 = 2 gives a 600x400 picture, centred at top
        // (h - 400) / 2.
        assertShown(0, (h - 400) / 2f, 600, (h + 400) / 2f, page);
        Bitmap shot = Bitmap.createBitmap(600, h, Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(shot));
        // Five pixels above the picture is bare background.
        assertEquals(Color.BLACK, shot.getPixel(300, (h - 400) / 2 - 5));
        int inside = shot.getPixel(300, h / 2);
        // Newest first, uris[1] is the green picture.
        assertTrue(Integer.toHexString(inside), Color.green(inside) > 200 && Color.red(inside) < 60);

        // Zoomed about x 200 the picture's column under the tap stays there; it is 800 high, still
        // shorter than the page, so it stays centred vertically.
        touch(MotionEvent.ACTION_DOWN, 200, h / 2f);
        touch(MotionEvent.ACTION_UP, 200, h / 2f);
        idle(100);
        touch(MotionEvent.ACTION_DOWN, 200, h / 2f);
        touch(MotionEvent.ACTION_UP, 200, h / 2f);
        idle(100);
        // 100 ms into the animation, the zoom is between its ends.
        float halfway = page.getCurrentZoom();
        assertTrue("animated: " + halfway, halfway > 1f && halfway < 2f);
        idle(500);
        assertEquals(2f, page.getCurrentZoom(), 0f);
        // Zoom 2 on top of the fit scale of 2 draws at 4, 1200x800. The tap at x 200 lies over
        // picture column 100, kept under it: left = 200 - 100 * 4 = -200, right = -200 + 1200 =
        // 1000.
        assertShown(-200, (h - 800) / 2f, 1000, (h + 800) / 2f, page);
        // Zooming keeps the same page view.
        assertSame(page, page());

        doubleTap(200, h / 2f);
        assertEquals(1f, page.getCurrentZoom(), 0f);
        assertShown(0, (h - 400) / 2f, 600, (h + 400) / 2f, page);
    }

    @Test
    public void pinchZoomsBetweenFittedAndTheMaximum() throws Exception {
        MediaProvider.install();
        Uri[] uris = Pictures.add(1);
        ImageViewTouch page = open(uris[0]);
        float y = page.getHeight() / 2f;
        // Pointer index 1 is coded into the action's high bits for the second finger.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

        touch(MotionEvent.ACTION_DOWN, 100, y);
        touch(secondDown, 100, y, 300, y);
        for (int i = 1; i <= 5; i++) {
            // The fingers spread from 200 apart to 400 apart, about their centre at x 200.
            touch(MotionEvent.ACTION_MOVE, 100 - 20 * i, y, 300 + 20 * i, y);
        }
        float zoom = page.getCurrentZoom();
        assertTrue("zoom " + zoom, zoom > 1.3f && zoom < 2f);
        // The picture's column under the pinch's centre, x 200, stays there.
        assertEquals(200 - 200 * zoom, shown(page).left, 0.01f);

        // Spread far it stops at the fixed maximum, 3; pinched far in it stops at fitted.
        touch(MotionEvent.ACTION_MOVE, 0, y - 300, 600, y + 300);
        // The 600-pixel span would give well over 3, but the zoom stops there.
        assertEquals(3f, page.getCurrentZoom(), 0f);
        touch(MotionEvent.ACTION_MOVE, 150, y - 150, 450, y + 150);
        touch(MotionEvent.ACTION_MOVE, 210, y - 90, 390, y + 90);
        // Closing to a 180-pixel span asks for less than fitted, and the zoom stops at 1.
        assertEquals(1f, page.getCurrentZoom(), 0f);
        touch(secondUp, 210, y - 90, 390, y + 90);
        touch(MotionEvent.ACTION_UP, 210, y - 90);
        // After both fingers lift, the fitted picture is centred on the page again: 400 high about
        // y.
        assertShown(0, y - 200, 600, y + 200, page);
    }

    @Test
    public void dragPansAZoomedPictureAndTurnsAFittedPage() throws Exception {
        MediaProvider.install();
        Uri[] uris = Pictures.add(3);
        ImageViewTouch page = open(uris[1]);
        int h = page.getHeight();
        doubleTap(300, h / 2f);
        // Zoomed about x 300, picture column 150 stays there at scale 4: left = 300 - 600 = -300.
        assertShown(-300, (h - 800) / 2f, 900, (h + 800) / 2f, page);

        // While zoomed, a 100-pixel drag pans the picture from -300 to -400 and the page stays at
        // index 1.
        drag(300, h / 2f, -100, 0);
        assertEquals(1, activity.getCurPageIndex());
        assertSame(page, page());
        assertShown(-400, (h - 800) / 2f, 800, (h + 800) / 2f, page);

        // A picture larger than the page keeps its edges at the page's edges; one shorter than the
        // page stays centred.
        drag(50, h / 2f, 500, 200);
        // The drag right by 500 would put the left edge at +100, so it stops at 0; the 800-high
        // picture is shorter than the page, so the 200 down is ignored and it stays centred.
        assertShown(0, (h - 800) / 2f, 1200, (h + 800) / 2f, page);
        drag(550, h / 2f, -500, 0);
        drag(550, h / 2f, -500, 0);
        // Two drags left of 500 go from 0 to -500, then stop at -600 where the 1200-wide picture's
        // right edge meets 600; reaching the edge doesn't turn the page.
        assertShown(-600, (h - 800) / 2f, 600, (h + 800) / 2f, page);
        assertEquals(1, activity.getCurPageIndex());

        doubleTap(300, h / 2f);
        drag(300, h / 2f, -100, 0);
        // Back at fit, the same 100-pixel drag turns to page 2 instead of panning.
        assertEquals(2, activity.getCurPageIndex());
    }

    @Test
    public void turnedPictureFitsWholeAndLandscapeFitsTheWidth() throws Exception {
        MediaProvider.install();
        Uri[] uris = Pictures.add(1);
        ImageViewTouch page = open(uris[0]);
        int h = page.getHeight();
        // Zooms in first, to show that a rotation resets the zoom.
        doubleTap(300, h / 2f);

        // Turned a quarter, the picture is 200x300: three times its size fits the page's width.
        activity.findViewById(R.id.right).performClick();
        Launcher.settle();
        page = page();
        assertEquals(1f, page.getCurrentZoom(), 0f);
        // The width ratio 600/200 = 3 gives 600x900, centred vertically.
        assertShown(0, (h - 900) / 2f, 600, (h + 900) / 2f, page);

        // In landscape the picture fills the page's width, taller than the page and set at its top.
        RuntimeEnvironment.setQualifiers("w1024dp-h600dp-land");
        // setQualifiers changes the resources; configurationChange delivers the new configuration
        // to the activity.
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        Launcher.settle();
        page = page();
        int w = page.getWidth();
        assertEquals(1024, w);
        // The width ratio 1024/200 = 5.12 makes the picture 300 * 5.12 = 1536 high, that is w *
        // 1.5, placed at top 0.
        assertShown(0, 0, w, w * 1.5f, page);
    }

    @Test
    public void pageOfAnUnreadablePictureStaysEmptyUnderGestures() throws Exception {
        MediaProvider.install();
        File file = Pictures.write("broken.jpg", 300, 200, Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Four bytes replace the JPEG data, so the file can no longer be decoded.
            out.write(new byte[] { 1, 2, 3, 4 });
        }
        // scan gives a store URI for the broken file, so the viewer opens it as a stored picture.
        ImageViewTouch page = open(MediaProvider.scan(
                RuntimeEnvironment.getApplication().getContentResolver(), file));
        float y = page.getHeight() / 2f;

        doubleTap(300, y);
        touch(MotionEvent.ACTION_DOWN, 200, y);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, y, 400, y);
        touch(MotionEvent.ACTION_MOVE, 0, y, 600, y);
        // Neither the double tap nor the pinch changes the zoom of a page with no picture, and it
        // keeps no drawable.
        assertEquals(1f, page.getCurrentZoom(), 0f);
        assertNull(page.getDrawable());
    }

    @Test
    public void optionsTheAdapterLeavesOff() {
        // A bare view, built outside ViewImage's adapter, so options the adapter leaves off can be
        // set.
        ImageViewTouch view = new ImageViewTouch(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        // Measure and layout give the view its 600x1000 size before initialize fits the picture.
        view.layout(0, 0, 600, 1000);

        // Not centred vertically, a short picture sits at the top.
        view.setTouchImageBitmap(new RotateBitmap(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888), 0));
        view.initialize();
        // The width ratio 600/300 = 2 gives 600x400, placed at the top rather than the centre.
        assertShown(0, 0, 600, 400, view);

        // The computed maximum lets each picture pixel grow to four screen pixels: a 1500x1000
        // picture fitted at 0.4 zooms to 10, the small one fitted at twice to 2.
        view.setCalcMaxZoom(true);
        view.initialize();
        // Asking for zoom 100 shows the maximum it is clamped to.
        view.setCurrentZoom(100, 0, 0, false);
        assertEquals(2f, view.getCurrentZoom(), 0f);
        view.setTouchImageBitmap(new RotateBitmap(Bitmap.createBitmap(1500, 1000, Bitmap.Config.ARGB_8888), 0));
        view.initialize();
        // initialize on the new bitmap resets the zoom to fitted.
        assertEquals(1f, view.getCurrentZoom(), 0f);
        view.setCurrentZoom(100, 0, 0, false);
        assertEquals(10f, view.getCurrentZoom(), 0f);
    }
}
