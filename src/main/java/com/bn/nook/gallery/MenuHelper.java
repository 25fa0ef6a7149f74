package com.bn.nook.gallery;

import android.app.Activity;
import android.net.Uri;

import com.bn.nook.gallery.data.IImage;

// SKELETON: to be written (issue 7)
public class MenuHelper {
    public static boolean isWhiteListUri(Uri uri) { return true; }
    public static void deleteImage(Activity activity, Runnable onDelete, IImage image) { }
}
