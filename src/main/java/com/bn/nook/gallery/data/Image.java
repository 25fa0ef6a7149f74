/*
 * Wraps one media-store picture row, keeping only its id, content URI, MIME type and orientation
 * from the constructor and dropping the other arguments. rotateImageBy changes the held
 * orientation and writes it back to the row through the ContentResolver. fullSizeBitmap hands that
 * orientation to decode, which opens the URI twice: once to read the bounds and once to read the
 * sampled pixels.
 */
package com.bn.nook.gallery.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * A picture of the media store, one row of its images table.
 */
public class Image implements IImage {
    /**
     * Row id, which ImageList compares with the id parsed from a URI to find a picture.
     */
    final long mId;
    final ContentResolver mContentResolver;
    final Uri mUri;
    private final String mMimeType;
    private int mRotation;

    public Image(IImageList container, ContentResolver cr, long id, int index, Uri uri, String dataPath,
            long miniThumbMagic, String mimeType, long dateTaken, String title, String displayName,
            int rotation) {
        mId = id;
        mContentResolver = cr;
        mUri = uri;
        mMimeType = mimeType;
        mRotation = rotation;
    }

    public Uri fullSizeImageUri() {
        return mUri;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public int getDegreesRotated() {
        return mRotation;
    }

    /**
     * Keeps the new orientation, within 0-359, in the row's orientation column.
     */
    public boolean rotateImageBy(int degrees) {
        // The double modulo keeps negative turns in range. For example, 90 turned by -180 gives
        // (-90 % 360 + 360) % 360 = 270.
        mRotation = ((mRotation + degrees) % 360 + 360) % 360;
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, mRotation);
        // The update's row count is not read, so the result is true and the held orientation has
        // already changed either way.
        mContentResolver.update(mUri, values, null, null);
        return true;
    }

    /**
     * minSideLength and maxNumberOfPixels go straight to decode. Without rotateAsNeeded the stored
     * orientation is ignored and the pixels come back unturned.
     */
    public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels, boolean rotateAsNeeded,
            boolean useNative) {
        return decode(mContentResolver, mUri, minSideLength, maxNumberOfPixels,
                rotateAsNeeded ? mRotation : 0);
    }

    /**
     * Decodes the picture at uri reduced by the largest power of two that keeps its shorter side at
     * least minSideLength, and further while it holds more than maxNumberOfPixels; then turns it
     * by degrees. Null when it can't be read.
     */
    static Bitmap decode(ContentResolver cr, Uri uri, int minSideLength, int maxNumberOfPixels,
            int degrees) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels. It uses up the
            // stream, so a second stream is opened for the real decode.
            options.inJustDecodeBounds = true;
            InputStream in = cr.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int width = options.outWidth;
            int height = options.outHeight;
            if (width <= 0 || height <= 0) {
                return null;
            }
            int sample = 1;
            // Example: for 2400x1600 with minSideLength 400, 1600/2 = 800 and 1600/4 = 400 both
            // pass, so sample becomes 4, then 1600/8 = 200 stops the loop.
            while (Math.min(width, height) / (sample * 2) >= minSideLength) {
                sample *= 2;
            }
            // A reduced side is rounded up, as the decoder may do.
            while ((long) ((width + sample - 1) / sample) * ((height + sample - 1) / sample)
                    > maxNumberOfPixels) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            // A fresh Options object clears inJustDecodeBounds, so this pass returns pixels.
            options.inSampleSize = sample;
            in = cr.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null || degrees == 0) {
                return bitmap;
            }
            Matrix m = new Matrix();
            m.setRotate(degrees);
            // A 90 or 270 degree matrix swaps the width and height, and filter true smooths the
            // resampling. createBitmap may hand back the same bitmap, which must then not be
            // recycled.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    m, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            return rotated;
        } catch (IOException e) {
            return null;
        }
    }
}
