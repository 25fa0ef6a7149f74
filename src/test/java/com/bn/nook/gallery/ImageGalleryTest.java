/*
 * Drives the ImageGallery grid activity under Robolectric with native graphics on a 600x1024 mdpi
 * screen, with MediaProvider.install run before each test. Each test fills the store through
 * Pictures, builds the activity, lets Launcher.settle finish pending loading, and then reads the
 * grid's children and their bitmaps. The tests check thumbnail order, size and colour, the
 * empty-store notice, and that a restart shows rows and files changed while the grid was stopped.
 * They also check the intents that pass between the grid and ViewImage, including a round trip of
 * the extras through a Parcel.
 */
package com.bn.nook.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import device.Launcher;
import device.MediaProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp-mdpi")
public class ImageGalleryTest {
    /**
     * The application's resolver, fetched in setUp after the install, used to change the store
     * directly while the grid is stopped.
     */
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        MediaProvider.install();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Casts the i-th grid child to an ImageView holding a BitmapDrawable; any other child or
     * drawable type throws ClassCastException. A cell whose picture can't be read yields a null
     * bitmap here, which the restart test relies on.
     */
    private static Bitmap thumbnail(GridView grid, int i) {
        return ((BitmapDrawable) ((ImageView) grid.getChildAt(i)).getDrawable()).getBitmap();
    }

    /**
     * Sends a down and an up 50 ms apart at one point. It then runs the main looper 500 ms ahead
     * so delayed click handling, and any activity it starts, is recorded before the caller checks.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void tapOnTheSecondThumbnailOpensViewImageOnIt() throws Exception {
        // The grid lists newest first, so uris[1] is also the middle cell.
        Uri[] uris = Pictures.add(3);
        ImageGallery gallery = Robolectric.buildActivity(ImageGallery.class).setup().get();
        Launcher.settle();

        GridView grid = (GridView) gallery.findViewById(R.id.grid);
        assertEquals(3, grid.getChildCount());
        assertEquals(View.GONE, gallery.findViewById(R.id.no_images).getVisibility());
        // Newest first, as the preference's default gives.
        int[] colors = { Color.BLUE, Color.GREEN, Color.RED };
        for (int i = 0; i < 3; i++) {
            Bitmap bitmap = thumbnail(grid, i);
            // Every thumbnail comes back 300 wide, and (150, 100) is the centre of a 300x200
            // picture.
            assertEquals(300, bitmap.getWidth());
            int pixel = bitmap.getPixel(150, 100);
            // Allows up to 15 per channel so compression noise in the stored JPEG doesn't fail the
            // colour check.
            assertTrue(Math.abs(Color.red(pixel) - Color.red(colors[i])) < 16
                    && Math.abs(Color.green(pixel) - Color.green(colors[i])) < 16
                    && Math.abs(Color.blue(pixel) - Color.blue(colors[i])) < 16);
        }

        View second = grid.getChildAt(1);
        // Taps the centre of the second cell through the decor view, so the event takes the
        // window's normal dispatch path rather than a direct click.
        tap(gallery.getWindow().getDecorView(), second.getLeft() + second.getWidth() / 2f,
                second.getTop() + second.getHeight() / 2f);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ViewImage.class.getName(), intent.getComponent().getClassName());
        // The started intent names the tapped picture's URI as its data, not a list position.
        assertEquals(uris[1], intent.getData());

        // The intent crosses to ViewImage as the system carries it, through a Parcel.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        // Without the test's class loader the app's Parcelable extra could not be rebuilt when
        // read back.
        intent.setExtrasClassLoader(getClass().getClassLoader());
        ImageManager.ImageListParam param = intent.getParcelableExtra(ViewImage.KEY_IMAGE_LIST);
        // The grid hands its own list settings to the viewer so both build the same list.
        assertEquals(1, param.mInclusion);
        assertEquals(2, param.mSort);
        ViewImage view = Robolectric.buildActivity(ViewImage.class, intent).setup().get();
        // The viewer opens on the whole three-picture list at the tapped position, not on a single
        // picture.
        assertEquals(3, view.mAllImages.getCount());
        assertEquals(1, view.mCurrentPosition);
    }

    @Test
    public void emptyStoreShowsNoImagesAndAStartReadsTheStoreAgain() throws Exception {
        // The controller is kept so the same activity can be paused, stopped and brought back
        // rather than rebuilt.
        ActivityController<ImageGallery> controller =
                Robolectric.buildActivity(ImageGallery.class).setup();
        Launcher.settle();
        ImageGallery gallery = controller.get();
        GridView grid = (GridView) gallery.findViewById(R.id.grid);
        // With nothing in the store the no_images view shows and the grid has no cells.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.no_images).getVisibility());
        assertEquals(0, grid.getChildCount());

        // Pictures added, turned and deleted while the grid was away show as they are now; one
        // that can't be read leaves its cell blank.
        controller.pause().stop();
        Uri[] uris = Pictures.add(4);
        // Turns uris[0] a quarter through its image list, so its stored row changes while the grid
        // is away.
        ImageManager.makeImageList(mResolver, uris[0], 1).getImageForUri(uris[0]).rotateImageBy(90);
        // Deleting the row of uris[3] leaves three rows for the grid to show.
        mResolver.delete(uris[3], null, null);
        new File(gallery.getFilesDir(), "DCIM/p2.jpg").delete();
        // Only the restart path runs here, no new onCreate, so the grid must read the store again
        // when it starts.
        controller.restart().start().resume();
        Launcher.settle();

        assertEquals(View.GONE, gallery.findViewById(R.id.no_images).getVisibility());
        assertEquals(3, grid.getChildCount());
        // Newest first, the cells are uris[2], uris[1], uris[0]: the first lost its file and shows
        // no bitmap, the middle is unchanged at 300 wide, and the last is the turned one, 200 wide
        // and 300 high.
        assertNull(thumbnail(grid, 0));
        assertEquals(300, thumbnail(grid, 1).getWidth());
        assertEquals(200, thumbnail(grid, 2).getWidth());
        assertEquals(300, thumbnail(grid, 2).getHeight());
    }

    @Test
    public void goToGridOpensTheGridOnlyWhenNothingIsBehind() throws Exception {
        Uri[] uris = Pictures.add(2);
        // A plain view intent carries no list extra.
        Intent view = new Intent(Intent.ACTION_VIEW, uris[0])
                .setClass(RuntimeEnvironment.getApplication(), ViewImage.class);
        // Built alone, this viewer is its task's root.
        ViewImage root = Robolectric.buildActivity(ViewImage.class, view).setup().get();
        View button = root.findViewById(R.id.go_to_grid);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // Taps go_to_grid at its centre in window coordinates, so the press goes through normal
        // touch dispatch.
        tap(root.getWindow().getDecorView(), at[0] + button.getWidth() / 2f,
                at[1] + button.getHeight() / 2f);
        Intent intent = shadowOf(root).getNextStartedActivity();
        assertEquals(ImageGallery.class.getName(), intent.getComponent().getClassName());
        // As the root, the viewer starts the grid and stays open under it.
        assertTrue(!root.isFinishing());

        ImageGallery gallery = Robolectric.buildActivity(ImageGallery.class, intent).setup().get();
        Launcher.settle();
        // The grid built from that intent lists both pictures.
        assertEquals(2, ((GridView) gallery.findViewById(R.id.grid)).getChildCount());

        ViewImage above = Robolectric.buildActivity(ViewImage.class, view).setup().get();
        // With something behind it, the same button finishes the viewer instead, returning to that
        // activity.
        shadowOf(above).setIsTaskRoot(false);
        above.findViewById(R.id.go_to_grid).performClick();
        assertTrue(above.isFinishing());
    }
}
