/*
 * One picture of an image list: its content URI and MIME type, its rotation and a way to turn it,
 * and a decode that is bounded both by side length and by total pixels.
 */
package com.bn.nook.gallery.data;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One picture of an IImageList.
 */
public interface IImage {
    public Uri fullSizeImageUri();

    public String getMimeType();

    public int getDegreesRotated();

    /**
     * Turns the picture by the given degrees; false when the turn can't be kept.
     */
    public boolean rotateImageBy(int degrees);

    /**
     * The picture decoded at least minSideLength on its shorter side where it is that large, within
     * maxNumberOfPixels; null when it can't be read.
     */
    public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels, boolean rotateAsNeeded,
            boolean useNative);
}
