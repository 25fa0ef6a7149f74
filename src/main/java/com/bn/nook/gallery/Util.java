package com.bn.nook.gallery;

import android.content.Intent;

import com.bn.nook.gallery.data.IImage;

// SKELETON: to be written (issue 7)
public class Util {
    public static Intent createSetAsIntent(IImage image) { return null; }
}
