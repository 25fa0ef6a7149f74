/*
 * Wraps a picture known only by URI, with id -1 and orientation 0. Its MIME type is asked from the
 * ContentResolver on every call instead of being held.
 */
package com.bn.nook.gallery.data;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * A picture known only by its content URI. When that URI is a row of the media store's images, a
 * turn is kept in the row as Image keeps it, starting from 0.
 */
public class UriImage extends Image {
    public UriImage(IImageList container, ContentResolver cr, Uri uri) {
        super(container, cr, -1, 0, uri, null, 0, null, 0, null, null, 0);
    }

    public String getMimeType() {
        return mContentResolver.getType(mUri);
    }
}
