package com.bn.nook.gallery.data;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.HashMap;

// SKELETON: to be written (issue 5). The pictures of the media store.
public class ImageList implements IImageList {
    public ImageList(ContentResolver resolver, Uri baseUri, int sort) {
    }

    public int getCount() { return 0; }
    public boolean isEmpty() { return true; }
    public int getImageIndex(IImage image) { return -1; }
    public IImage getImageAt(int i) { return null; }
    public boolean removeImage(IImage image) { return false; }
    public boolean removeImageAt(int i) { return false; }
    public IImage getImageForUri(Uri uri) { return null; }
    public void close() { }
    public Uri contentUri(long id) { return null; }
    public HashMap<String, String> getBucketIds() { return null; }
}
