package com.bn.nook.gallery;

import android.app.Activity;

/**
 * The base of the gallery's activities.
 */
public class GalleryActivity extends Activity {
}
