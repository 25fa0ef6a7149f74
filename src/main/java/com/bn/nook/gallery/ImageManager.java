/*
 * Turns list parameters into image lists. ImageListParam carries which media to include and the
 * sort order between activities as two parcelled ints. One makeImageList builds the media store's
 * pictures from those parameters. The other first checks whether a URI lies outside the media
 * store and builds a single-picture list if so.
 */
package com.bn.nook.gallery;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.bn.nook.gallery.data.IImageList;
import com.bn.nook.gallery.data.ImageList;
import com.bn.nook.gallery.data.SingleImageList;

/**
 * Makes the image lists that the activities show.
 */
public class ImageManager {
    /**
     * Bit of ImageListParam.mInclusion for pictures; 4, for videos, is never listed.
     */
    public static final int INCLUDE_IMAGES = 1;

    /**
     * What a list holds and in which order; it travels in ViewImage.KEY_IMAGE_LIST.
     */
    public static class ImageListParam implements Parcelable {
        public int mInclusion;
        /** ImageList.SORT_ASCENDING or ImageList.SORT_DESCENDING. */
        public int mSort;

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel out, int flags) {
            // createFromParcel reads the fields back in this same order, so a new field has to be
            // added at the same place in both.
            out.writeInt(mInclusion);
            out.writeInt(mSort);
        }

        public static final Parcelable.Creator<ImageListParam> CREATOR =
                new Parcelable.Creator<ImageListParam>() {
            public ImageListParam createFromParcel(Parcel in) {
                ImageListParam param = new ImageListParam();
                param.mInclusion = in.readInt();
                param.mSort = in.readInt();
                return param;
            }

            public ImageListParam[] newArray(int size) {
                return new ImageListParam[size];
            }
        };
    }

    /**
     * The pictures of the media store in param's order, or none when param leaves them out.
     */
    public static IImageList makeImageList(ContentResolver cr, ImageListParam param) {
        // Only the INCLUDE_IMAGES bit matters: an inclusion of 4 gives 4 & 1 = 0, so pictures are
        // left out.
        return new ImageList(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, param.mSort,
                (param.mInclusion & INCLUDE_IMAGES) != 0);
    }

    /**
     * True for any URI outside the media store's pictures, such as a file or another app's
     * content.
     */
    public static boolean isSingleImageMode(String uriString) {
        return !uriString.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
    }

    /**
     * A list of just that picture in single image mode, else all the media store's pictures.
     */
    public static IImageList makeImageList(ContentResolver cr, Uri uri, int sort) {
        if (isSingleImageMode(uri.toString())) {
            return new SingleImageList(cr, uri);
        }
        // Here pictures are always included, whatever the inclusion bits might be.
        return new ImageList(cr, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, sort, true);
    }
}
