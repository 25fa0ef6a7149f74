/*
 * Starts ViewImage as Android would, with an ACTION_VIEW intent and a "slideshow" extra, then
 * drives it with MotionEvents and button clicks and reads its fields, its PageGallery and pixels
 * drawn from it. Every open replaces controller, viewer and pages, so later helpers act on the
 * newest viewer. idle moves the main looper's clock forward, which makes the slideshow,
 * control-hiding and page-settling timers fire at exact points. setUp installs MediaProvider
 * before each test.
 */
package com.bn.nook.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bn.nook.gallery.adapters.ContentAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import device.Launcher;
import device.MediaProvider;

/** The viewer's jobs, through ViewImage started as Android starts it, with real touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp-mdpi")
public class ViewImageTest {
    private ActivityController<ViewImage> controller;
    private ViewImage viewer;
    private PageGallery pages;

    @Before
    public void setUp() {
        MediaProvider.install();
    }

    /**
     * The slideshow extra is always sent, as true or false.
     */
    private void open(Uri uri, boolean slideshow) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                .setClass(RuntimeEnvironment.getApplication(), ViewImage.class)
                .putExtra("slideshow", slideshow);
        controller = Robolectric.buildActivity(ViewImage.class, intent).setup();
        viewer = controller.get();
        pages = (PageGallery) viewer.findViewById(R.id.image_view);
        Launcher.settle();
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due in that time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * One-pointer event at height 500; all events of a gesture share downTime, and each is
     * recycled once dispatched.
     */
    private void send(long downTime, int action, float x) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 500, 0);
        viewer.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A quick flick of 150 pixels to the left, which turns one page forward. */
    private void flick() throws Exception {
        // Down at 450, moves 16 ms apart to 400, 350 and 300, up at 300: 150 pixels in about 48
        // ms. The following 1000 ms let the page come to rest.
        long down = SystemClock.uptimeMillis();
        send(down, MotionEvent.ACTION_DOWN, 450);
        for (int i = 1; i <= 3; i++) {
            idle(16);
            send(down, MotionEvent.ACTION_MOVE, 450 - 50 * i);
        }
        send(down, MotionEvent.ACTION_UP, 300);
        idle(1000);
        Launcher.settle();
    }

    /**
     * Down and up 20 ms apart at the same point; callers idle afterwards for the tap's effect.
     */
    private void tap(float x) {
        long down = SystemClock.uptimeMillis();
        send(down, MotionEvent.ACTION_DOWN, x);
        idle(20);
        send(down, MotionEvent.ACTION_UP, x);
    }

    private int visibility(int id) {
        return viewer.findViewById(id).getVisibility();
    }

    /**
     * The bitmap is the gallery's own size, so x and y are measured from its top left corner.
     */
    private int pixel(int x, int y) {
        Bitmap shot = Bitmap.createBitmap(pages.getWidth(), pages.getHeight(), Bitmap.Config.ARGB_8888);
        pages.draw(new Canvas(shot));
        return shot.getPixel(x, y);
    }

    @Test
    public void opensMediaStoreFileAndForeignUris() throws Exception {
        Uri[] uris = Pictures.add(3);
        // The newest picture comes first.
        open(uris[0], false);
        // uris[0] is the oldest of three, so it sits at index 2 of the newest-first list.
        assertEquals(3, pages.getCount());
        assertEquals(2, viewer.getCurPageIndex());
        assertEquals(2, pages.getSelectedItemPosition());
        assertEquals(View.VISIBLE, visibility(R.id.discard));

        // A file the store did not hold opens as a single page without Delete but with Crop, and
        // the viewer adds a row whose _data is the file's path.
        Uri file = Uri.fromFile(Pictures.write("new.jpg", 300, 200, Color.RED));
        open(file, false);
        assertFalse(viewer.isFinishing());
        assertEquals(1, pages.getCount());
        assertEquals(View.GONE, visibility(R.id.discard));
        assertEquals(View.VISIBLE, visibility(R.id.crop));
        Cursor row = viewer.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, "_data = ?", new String[] { file.getPath() }, null);
        assertEquals(1, row.getCount());
        row.close();

        // A content URI from another provider opens as one page with every editing and navigation
        // button gone.
        open(Uri.parse("content://other.app/pictures/7"), false);
        assertFalse(viewer.isFinishing());
        assertEquals(1, pages.getCount());
        for (int id : new int[] { R.id.slideshow, R.id.setas, R.id.crop, R.id.right, R.id.left, R.id.discard }) {
            assertEquals(View.GONE, visibility(id));
        }

        // Without a URI there is nothing to show, so the viewer closes.
        open(null, false);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void turningPagesDecodesAheadAndDropsFarBitmaps() throws Exception {
        Uri[] uris = Pictures.add(6);
        // uris[5] is the newest, so the viewer starts at page 0 and three flicks reach page 3. By
        // then page 4 has been decoded ahead, and page 0, three pages back, has been let go.
        open(uris[5], false);
        ContentAdapter adapter = (ContentAdapter) pages.getAdapter();
        for (int page = 1; page <= 3; page++) {
            flick();
            assertEquals(page, viewer.getCurPageIndex());
        }
        assertNotNull(adapter.loadImage(4));
        assertNull(adapter.loadImage(0));
    }

    @Test
    public void slideShowAdvancesWrapsKeepsScreenOnAndTapLeavesIt() throws Exception {
        Uri[] uris = Pictures.add(3);
        open(uris[1], true);
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertTrue((viewer.getWindow().getAttributes().flags & keepOn) != 0);
        // Opened on uris[1] at index 1, the show has already moved on to index 2 by the time open
        // returns.
        assertEquals(2, viewer.getCurPageIndex());
        idle(4000);
        // Each 4000 ms step moves one page forward, and from the last page (2 of 3) it wraps to 0.
        assertEquals(0, viewer.getCurPageIndex());
        idle(4000);
        assertEquals(1, viewer.getCurPageIndex());

        // A tap stops the show: the keep-screen-on flag is cleared and 8000 ms later the page is
        // still 1.
        tap(300);
        idle(300);
        assertEquals(0, viewer.getWindow().getAttributes().flags & keepOn);
        idle(8000);
        assertEquals(1, viewer.getCurPageIndex());

        viewer.findViewById(R.id.slideshow).performClick();
        // The slideshow button restarts the show and moves on at once, from 1 to 2.
        assertEquals(2, viewer.getCurPageIndex());
        idle(4000);
        assertEquals(0, viewer.getCurPageIndex());
    }

    @Test
    public void middleTapTogglesControlsThatHideAfterFiveSeconds() throws Exception {
        Uri[] uris = Pictures.add(2);
        open(uris[0], false);
        assertEquals(View.VISIBLE, visibility(R.id.action_icon_panel));
        idle(5000);
        // The controls are visible when the viewer opens and hide after 5000 ms untouched.
        assertEquals(View.INVISIBLE, visibility(R.id.action_icon_panel));

        // x = 300 is the middle of the 600 pixel wide screen, where a tap shows the panel and the
        // header.
        tap(300);
        idle(300);
        assertEquals(View.VISIBLE, visibility(R.id.action_icon_panel));
        assertEquals(View.VISIBLE, visibility(R.id.abs_head));
        idle(1000);
        tap(300);
        idle(300);
        assertEquals(View.INVISIBLE, visibility(R.id.action_icon_panel));

        idle(1000);
        tap(300);
        // The tap shows the controls again and restarts the timer: they are still shown at 4000 ms
        // and hidden by 5500 ms.
        idle(4000);
        assertEquals(View.VISIBLE, visibility(R.id.action_icon_panel));
        idle(1500);
        assertEquals(View.INVISIBLE, visibility(R.id.action_icon_panel));
    }

    @Test
    public void rotateTurnsTheShownPictureAndStoresIt() throws Exception {
        Uri[] uris = Pictures.add(1);
        open(uris[0], false);
        rotateRightThenLeft(uris[0]);
    }

    @Test
    public void rotateTurnsAFileTheStoreDidNotHoldYet() throws Exception {
        open(Uri.fromFile(Pictures.write("new.jpg", 300, 200, Color.RED)), false);
        // Opening the file added a row for it, so the row's URI is taken from the viewer's list.
        rotateRightThenLeft(viewer.mAllImages.getImageAt(0).fullSizeImageUri());
    }

    /** Rotate right turns the red picture on screen and stores 90 in its row; Rotate left undoes both. */
    private void rotateRightThenLeft(Uri row) throws Exception {
        // 300x200 fitted into 600 wide spans 400 rows around the middle; turned, it spans 900.
        assertEquals(Color.BLACK, pixel(300, 150));

        viewer.findViewById(R.id.right).performClick();
        // Until the turned picture is decoded, its page shows none rather than the old, recycled one.
        View page = pages.getAdapter().getView(pages.getSelectedItemPosition(), pages.getSelectedView(), pages);
        assertNull(((ImageView) page).getDrawable());
        Launcher.settle();
        assertEquals(90, Pictures.orientation(row));
        // The turned picture now covers (300, 150); thresholds allow for JPEG shifting the red
        // slightly.
        int turned = pixel(300, 150);
        assertTrue(Color.red(turned) > 200 && Color.green(turned) < 60);

        viewer.findViewById(R.id.left).performClick();
        Launcher.settle();
        // Rotate left brings the stored orientation back from 90 to 0, and the pixel is black
        // again.
        assertEquals(0, Pictures.orientation(row));
        assertEquals(Color.BLACK, pixel(300, 150));
    }

    @Test
    public void turningTheDeviceAndRestartingKeepTheCurrentPicture() throws Exception {
        Uri[] uris = Pictures.add(3);
        open(uris[1], false);
        assertEquals(1, viewer.getCurPageIndex());

        // "+land" adds the landscape qualifier; configurationChange gives the new configuration to
        // the running viewer, which keeps page 1 selected.
        RuntimeEnvironment.setQualifiers("+land");
        Configuration landscape = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        controller.configurationChange(landscape);
        Launcher.settle();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, viewer.mOrientation);
        assertEquals(1, pages.getSelectedItemPosition());

        // A newer picture added while stopped moves the current one down the list.
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state);
        // The shown picture's URI is saved under "uri".
        assertEquals(uris[1], state.getParcelable("uri"));
        // The new picture is the newest, so once the list reloads on restart uris[1] moves from
        // index 1 to 2, and the viewer follows it by URI rather than keeping its old index.
        MediaProvider.scan(viewer.getContentResolver(), Pictures.write("newest.jpg", 300, 200, Color.GRAY));
        controller.restart().resume();
        Launcher.settle();
        assertEquals(2, viewer.getCurPageIndex());
        assertEquals(uris[1], viewer.mAllImages.getImageAt(2).fullSizeImageUri());
    }
}
