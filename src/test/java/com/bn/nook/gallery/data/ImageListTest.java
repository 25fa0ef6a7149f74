/*
 * Exercises ImageList, SingleImageList and UriImage on rows made by Pictures: removing pictures
 * and their rows, newest-first order when a row has only a file date, bucket IDs, the include flag
 * and close. It also checks how fullSizeBitmap chooses a reduced size and that it returns null for
 * a file that can't be read. rows counts every image row under BASE, so a test can see exactly
 * what a removal deleted.
 */
package com.bn.nook.gallery.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.bn.nook.gallery.Pictures;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import device.MediaProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageListTest {
    private static final Uri BASE = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        MediaProvider.install();
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private int rows() {
        Cursor c = mResolver.query(BASE, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void removeDeletesTheRowAndDropsThePicture() throws Exception {
        Uri[] uris = Pictures.add(3);
        // In ascending order uris[0], uris[1] and uris[2] are at indices 0, 1 and 2; once the
        // middle one is removed, uris[2] moves down to index 1.
        ImageList list = new ImageList(mResolver, BASE, ImageList.SORT_ASCENDING, true);
        IImage middle = list.getImageForUri(uris[1]);

        assertTrue(list.removeImage(middle));
        assertEquals(2, rows());
        assertEquals(2, list.getCount());
        assertNull(list.getImageForUri(uris[1]));
        assertEquals(1, list.getImageIndex(list.getImageForUri(uris[2])));
        // Not (or no longer) in the list: nothing is deleted.
        assertFalse(list.removeImage(middle));
        assertEquals(2, rows());

        // Index 0 is uris[0], so only uris[2] is left, and index 1 is now past the end and gives
        // null.
        assertTrue(list.removeImageAt(0));
        assertEquals(1, rows());
        assertEquals(uris[2], list.getImageAt(0).fullSizeImageUri());
        assertNull(list.getImageAt(1));
    }

    @Test
    public void orderFallsBackToDateModifiedAndListsHoldOnlyWhatTheyInclude() throws Exception {
        Uri[] uris = Pictures.add(2);
        // Added by path with no date taken: it sorts by its file's date, between the two.
        File file = Pictures.write("between.jpg", 300, 200, Color.BLACK);
        // 500 ms after p0's time and 500 ms before p1's. Opening the file through SingleImageList
        // adds it to the store, as the descending list below shows.
        file.setLastModified(1_700_000_000_500L);
        Uri between = new SingleImageList(mResolver, Uri.fromFile(file)).getImageAt(0)
                .fullSizeImageUri();

        ImageList descending = new ImageList(mResolver, BASE, ImageList.SORT_DESCENDING, true);
        assertEquals(uris[1], descending.getImageAt(0).fullSizeImageUri());
        assertEquals(between, descending.getImageAt(1).fullSizeImageUri());
        assertEquals(uris[0], descending.getImageAt(2).fullSizeImageUri());

        // Every picture is in the same DCIM folder, so the map has a single entry, and that
        // entry's value is the folder name.
        HashMap<String, String> buckets = descending.getBucketIds();
        assertEquals(1, buckets.size());
        assertEquals("DCIM", buckets.values().iterator().next());

        // With false as the last argument the list holds nothing: no pictures, no lookups and no
        // buckets.
        ImageList none = new ImageList(mResolver, BASE, ImageList.SORT_DESCENDING, false);
        assertTrue(none.isEmpty());
        assertNull(none.getImageForUri(uris[0]));
        assertTrue(none.getBucketIds().isEmpty());

        descending.close();
        // After close the list reports no pictures.
        assertEquals(0, descending.getCount());
    }

    @Test
    public void fullSizeBitmapKeepsTheShortSideAndThePixelBudget() throws Exception {
        File big = Pictures.write("big.jpg", 2048, 1600, Color.BLUE);
        Uri uri = MediaProvider.scan(mResolver, big);
        IImage image = new ImageList(mResolver, BASE, ImageList.SORT_ASCENDING, true).getImageAt(0);

        // Halving once would leave a short side under 1024; the budget halves it anyway.
        Bitmap budget = image.fullSizeBitmap(1024, 1_000_000, false, false);
        assertEquals(1024, budget.getWidth());
        assertEquals(800, budget.getHeight());
        // Reduced while the short side stays at least 100: 1600 / 16.
        Bitmap small = image.fullSizeBitmap(100, 10 * 1024 * 1024, false, false);
        assertEquals(128, small.getWidth());
        assertEquals(100, small.getHeight());

        // Unreadable: not a picture, or no file at all.
        try (FileOutputStream out = new FileOutputStream(big)) {
            out.write("not a picture".getBytes());
        }
        assertNull(image.fullSizeBitmap(100, 10 * 1024 * 1024, false, false));
        big.delete();
        // With the file deleted, a new UriImage for the same row also gives null.
        assertNull(new UriImage(null, mResolver, uri).fullSizeBitmap(100, 1_000_000, false, false));
    }
}
