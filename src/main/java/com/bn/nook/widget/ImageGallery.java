/*
 * A Gallery that draws a row of page-indicator dots along its top edge, highlighting the selected
 * item. The two dot bitmaps are static, so they are decoded once and shared by every instance.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import com.bn.nook.views.Gallery;
import com.lorvoro.videoui.R;

public class ImageGallery extends Gallery {
	private static final String TAG = ImageGallery.class.getSimpleName();

	private static Bitmap sDotOff;
	private static Bitmap sDotOn;
	private static final int DOT_SPACING = 20;

	public ImageGallery(Context context) {
		this(context, null);
	}
	
	public ImageGallery(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ImageGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		try {
			if (sDotOff == null) {
				sDotOff = BitmapFactory.decodeResource(context.getResources(), R.drawable.dot_off);
			}
			if (sDotOn == null) {
				sDotOn = BitmapFactory.decodeResource(context.getResources(), R.drawable.dot_on);
			}
		} catch (OutOfMemoryError ex){
			Log.w(TAG, "OutOfMemoryError while creating bitmap resources", ex);
		}
	}

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the dots appear on top of them.
        super.dispatchDraw(canvas);
        if (sDotOff == null || sDotOn == null) return;
        
        int currentIndex = getSelectedItemPosition();
        int pageCount = getCount();
        int centerOfGallery = getCenterOfGallery();
        // The row is centered on the gallery: with 5 pages and a center of 300, the first dot's
        // left edge is 300 - 50 = 250, and the dots sit at 250, 270, … 330.
        int leftMostDotPos = centerOfGallery - (pageCount * DOT_SPACING)/2;
        
        for (int i = 0; i < pageCount; i++) {
            Bitmap dot = (i == currentIndex) ? sDotOn : sDotOff;
            // x is each bitmap's left edge, and y 0 is the view's top edge.
            canvas.drawBitmap(dot, i*DOT_SPACING + leftMostDotPos, 0, null);
        }
    }
}
