package com.bn.nook.gallery.data;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * A picture known only by its content URI. It has no row to keep a rotation in, so it is never
 * turned.
 */
public class UriImage implements IImage {
    private final ContentResolver mContentResolver;
    private final Uri mUri;

    public UriImage(IImageList container, ContentResolver cr, Uri uri) {
        mContentResolver = cr;
        mUri = uri;
    }

    public Uri fullSizeImageUri() {
        return mUri;
    }

    public String getMimeType() {
        return mContentResolver.getType(mUri);
    }

    public int getDegreesRotated() {
        return 0;
    }

    public boolean rotateImageBy(int degrees) {
        return false;
    }

    public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels, boolean rotateAsNeeded,
            boolean useNative) {
        return Image.decode(mContentResolver, mUri, minSideLength, maxNumberOfPixels, 0);
    }
}
