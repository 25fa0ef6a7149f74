package com.bn.nook.gallery;

import android.content.Context;
import android.widget.ImageView;

// SKELETON: to be written (issue 4)
public class ImageViewTouchBase2 extends ImageView {
    public ImageViewTouchBase2(Context context) {
        super(context);
    }

    public float getCurrentZoom() {
        return 1f;
    }

    public void setCurrentZoom(float zoom, float centerX, float centerY, boolean animate) {
    }

    public void toggleZoom(float x, float y) {
    }
}
