/*
 * Checks how ViewImage builds its picture list from the intent it is opened with, and how its
 * rotate and delete actions write back to the media store. The view helper builds and sets up a
 * ViewImage for a URI, optionally with an ImageListParam extra. Tests then read the activity's
 * mAllImages and mCurrentPosition, or query the store through mResolver. The cases are a plain
 * file URI, a store URI under each sort preference, a list given by the extra, a list holding no
 * pictures, rotation and deletion.
 */
package com.bn.nook.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;

import com.bn.nook.gallery.data.IImage;
import com.bn.nook.gallery.data.IImageList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import device.MediaProvider;

/** The picture lists as ViewImage makes and uses them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp-mdpi")
public class ImageManagerTest {
    /**
     * The application's resolver, fetched after MediaProvider.install, used to query the store
     * behind the activity's back.
     */
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        MediaProvider.install();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * A null param leaves the extra off, so ViewImage falls back to the sort preference to order
     * its list.
     */
    private ViewImage view(Uri uri, ImageManager.ImageListParam param) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri)
                .setClass(RuntimeEnvironment.getApplication(), ViewImage.class);
        if (param != null) {
            intent.putExtra(ViewImage.KEY_IMAGE_LIST, param);
        }
        // setup() runs create, start and resume before returning, so the list and position are
        // ready to read.
        return Robolectric.buildActivity(ViewImage.class, intent).setup().get();
    }

    @Test
    public void fileUriShowsOnePictureAndAddsItToTheStore() throws Exception {
        // A 300x200 red file written outside the store.
        File file = Pictures.write("new.jpg", 300, 200, Color.RED);
        ViewImage activity = view(Uri.fromFile(file), null);

        // A file URI yields a one-picture list.
        assertEquals(1, activity.mAllImages.getCount());
        // The discard button is hidden for a file URI, whereas a store URI shows it.
        assertEquals(View.GONE, activity.findViewById(R.id.discard).getVisibility());
        IImage image = activity.mAllImages.getImageAt(0);
        assertEquals("image/jpeg", image.getMimeType());
        // Decoded at full size, the picture keeps its 300x200 and its red centre.
        Bitmap bitmap = image.fullSizeBitmap(1024, 10 * 1024 * 1024, false, false);
        assertEquals(300, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
        int pixel = bitmap.getPixel(150, 100);
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16);

        // Opening the file also inserted it into the store: the external images list now has one
        // row with the same URI as the shown picture.
        IImageList all = ImageManager.makeImageList(mResolver,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        assertEquals(1, all.getCount());
        assertEquals(image.fullSizeImageUri(), all.getImageAt(0).fullSizeImageUri());
    }

    @Test
    public void storeUriOpensTheWholeListAtItsPictureInEitherOrder() throws Exception {
        Uri[] uris = Pictures.add(3);
        // commit() writes synchronously, so the preference is set before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_gallery_sort_key", "ascending").commit();
        ViewImage ascending = view(uris[0], null);
        assertEquals(3, ascending.mAllImages.getCount());
        // Ascending, the oldest picture uris[0] is first, at position 0.
        assertEquals(0, ascending.mCurrentPosition);
        assertEquals(View.VISIBLE, ascending.findViewById(R.id.discard).getVisibility());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_gallery_sort_key", "descending").commit();
        ViewImage descending = view(uris[0], null);
        // Descending, uris[0] moves to position 2 of 3 and uris[2] comes first.
        assertEquals(2, descending.mCurrentPosition);
        assertEquals(uris[2], descending.mAllImages.getImageAt(0).fullSizeImageUri());

        // The list of the extra wins over the preference; its video bit is dropped.
        ImageManager.ImageListParam param = new ImageManager.ImageListParam();
        param.mInclusion = 1 | 4;
        // These settings give ascending order even though the preference still says descending:
        // uris[1] sits at 1 and uris[2] at 2.
        param.mSort = 1;
        ViewImage byParam = view(uris[1], param);
        assertEquals(1, byParam.mCurrentPosition);
        assertEquals(uris[2], byParam.mAllImages.getImageAt(2).fullSizeImageUri());

        // Videos alone: no picture to show, so the viewer closes.
        param.mInclusion = 4;
        // No pictures in the list, so the viewer finishes straight after opening.
        assertTrue(view(uris[1], param).isFinishing());
    }

    @Test
    public void rotateButtonsKeepTheTurnInTheStore() throws Exception {
        Uri[] uris = Pictures.add(1);
        ViewImage activity = view(uris[0], null);
        // Each button turns a quarter and angles wrap: +90, -90, -90 sums to -90, stored as 270.
        activity.findViewById(R.id.right).performClick();
        activity.findViewById(R.id.left).performClick();
        activity.findViewById(R.id.left).performClick();

        assertEquals(270, Pictures.orientation(uris[0]));
        IImage image = activity.mAllImages.getImageAt(0);
        assertEquals(270, image.getDegreesRotated());
        // Decoded this way, the bitmap comes out turned, the 300x200 picture becoming 200x300.
        Bitmap turned = image.fullSizeBitmap(1024, 10 * 1024 * 1024, true, false);
        assertEquals(200, turned.getWidth());
        assertEquals(300, turned.getHeight());

        // A new list reads the turn back from the row.
        IImageList again = ImageManager.makeImageList(mResolver, uris[0], 2);
        // The turn is read back from the store row, not from the activity's list.
        assertEquals(270, again.getImageForUri(uris[0]).getDegreesRotated());
    }

    @Test
    public void deleteRemovesTheRowAndClosesOnTheLastPicture() throws Exception {
        Uri[] uris = Pictures.add(1);
        ViewImage activity = view(uris[0], null);
        // Runs the delete step directly rather than through the button.
        activity.mDeletePhotoRunnable.run();

        // With its only picture deleted, the viewer finishes, and its row is gone from the store.
        assertTrue(activity.isFinishing());
        Cursor c = mResolver.query(uris[0], null, null, null, null);
        assertFalse(c.moveToFirst());
        c.close();
    }
}
