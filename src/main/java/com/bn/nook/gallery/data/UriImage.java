package com.bn.nook.gallery.data;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

// SKELETON: to be written (issue 5)
public class UriImage implements IImage {
    public UriImage(IImageList container, ContentResolver cr, Uri uri) {
    }

    public Uri fullSizeImageUri() { return null; }
    public String getMimeType() { return null; }
    public int getDegreesRotated() { return 0; }
    public boolean rotateImageBy(int degrees) { return false; }
    public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels, boolean rotateAsNeeded, boolean useNative) { return null; }
}
