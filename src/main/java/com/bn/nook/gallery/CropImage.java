package com.bn.nook.gallery;

import android.app.Activity;

// SKELETON: to be written
public class CropImage extends Activity {
}
