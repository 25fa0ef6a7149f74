package com.bn.nook.gallery;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.bn.nook.gallery.data.IImageList;

// SKELETON: to be written (issue 5)
public class ImageManager {
    public static class ImageListParam implements Parcelable {
        public int mInclusion;
        public int mSort;

        public int describeContents() { return 0; }
        public void writeToParcel(Parcel out, int flags) { }
    }

    public static IImageList makeImageList(ContentResolver cr, ImageListParam param) { return null; }
    public static boolean isSingleImageMode(String uriString) { return false; }
    public static IImageList makeImageList(ContentResolver cr, Uri uri, int sort) { return null; }
}
