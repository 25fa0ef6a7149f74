/*
 * Writes solid-colour JPEG files into a DCIM folder under the app's files directory, and registers
 * them through MediaProvider.scan so tests get content URIs for the rows. add builds on write and
 * gives each file a modification time one second later than the one before, so the pictures sort
 * in a known order. orientation reads one column back from a row.
 */
package com.bn.nook.gallery;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import device.MediaProvider;

/** Test pictures: solid JPEG files, added to the media store stand-in as the scanner would. */
public class Pictures {

    /**
     * Creates the folder if it is missing, fills an ARGB_8888 bitmap with one colour and
     * compresses it at quality 95 over any file of the same name. JPEG is lossy, so decoded pixels
     * are close to color rather than equal to it.
     */
    public static File write(String name, int width, int height, int color) throws IOException {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Writes count pictures of 300x200 in distinct colours, each taken a second after the last. */
    public static Uri[] add(int count) throws IOException {
        int[] colors = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA };
        Uri[] uris = new Uri[count];
        for (int i = 0; i < count; i++) {
            // Colours repeat every six pictures: with i = 7, 7 % 6 = 1 gives GREEN again.
            File file = write("p" + i + ".jpg", 300, 200, colors[i % colors.length]);
            // The times are 1000 ms apart in milliseconds since the epoch, so p1 is newer than p0
            // and a file stamped 500 ms after the base falls between them.
            file.setLastModified(1_700_000_000_000L + i * 1000L);
            uris[i] = MediaProvider.scan(RuntimeEnvironment.getApplication().getContentResolver(), file);
        }
        return uris;
    }

    /** The orientation column of the store's row at uri. */
    public static int orientation(Uri uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null)) {
            // Only column 0 is requested, so the first row's value is the orientation.
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
