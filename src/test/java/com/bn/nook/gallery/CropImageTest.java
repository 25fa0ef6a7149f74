package com.bn.nook.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;

import device.MediaProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp-mdpi")
public class CropImageTest {

    static Activity start(Uri uri) {
        Activity crop = Robolectric.buildActivity(CropImage.class,
                new Intent().setData(uri)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return crop;
    }

    /**
     * Drags, in the crop view, from picture pixel from to picture pixel to (x, y pairs), for a
     * picture of w x h shown fitted and centred.
     */
    static void drag(Activity crop, int w, int h, float[] from, float[] to) {
        View view = crop.findViewById(R.id.image);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float scale = Math.min(view.getWidth() / (float) w, view.getHeight() / (float) h);
        float left = at[0] + (view.getWidth() - w * scale) / 2;
        float top = at[1] + (view.getHeight() - h * scale) / 2;
        long t = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < 3; i++) {
            float[] p = i == 0 ? from : to;
            MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], left + p[0] * scale,
                    top + p[1] * scale, 0);
            crop.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    static Bitmap decode(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static int count() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void dragsMoveAndResizeTheRectangleWithinThePicture() throws Exception {
        MediaProvider.install();
        Activity crop = start(Pictures.add(1)[0]);
        CropImage.CropView view = (CropImage.CropView) crop.findViewById(R.id.image);
        // starts as the middle three quarters: 37.5, 25, 262.5, 175
        assertEquals(new Rect(38, 25, 263, 175), view.getCrop());
        // drawn fitted (600x400 here, centred): the chosen part bright, the rest shaded, none beyond
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        int top = (view.getHeight() - 400) / 2;
        assertTrue(Color.red(shot.getPixel(300, top + 200)) > 240);
        assertTrue(Color.red(shot.getPixel(20, top + 20)) < 120);
        assertEquals(0, shot.getPixel(300, top - 10));

        // moved from inside, it stops at the picture's right and bottom edges
        drag(crop, 300, 200, new float[] { 150, 100 }, new float[] { 900, 900 });
        assertEquals(new Rect(75, 50, 300, 200), view.getCrop());
        // a drag that starts outside it changes nothing
        drag(crop, 300, 200, new float[] { 20, 20 }, new float[] { 200, 150 });
        assertEquals(new Rect(75, 50, 300, 200), view.getCrop());
        // its left edge stops 40 view pixels (20 picture pixels here) short of the right one
        drag(crop, 300, 200, new float[] { 75, 120 }, new float[] { 400, 120 });
        assertEquals(new Rect(280, 50, 300, 200), view.getCrop());
        // a corner moves two edges, and stops at the picture's left and top
        drag(crop, 300, 200, new float[] { 281, 51 }, new float[] { -50, -50 });
        assertEquals(new Rect(0, 0, 300, 200), view.getCrop());
        // the bottom edge, grabbed just inside the rectangle
        drag(crop, 300, 200, new float[] { 150, 195 }, new float[] { 150, 120 });
        assertEquals(new Rect(0, 0, 300, 125), view.getCrop());
    }

    @Test
    public void bigPictureIsCroppedAtTheSizeShown() throws Exception {
        MediaProvider.install();
        File file = Pictures.write("big.jpg", 2400, 1600, Color.BLUE);
        Activity crop = start(MediaProvider.scan(RuntimeEnvironment.getApplication().getContentResolver(), file));
        // decoded at a quarter, 600x400; saved as the middle three quarters of that
        crop.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Bitmap saved = decode(Uri.parse(shadowOf(crop).getResultIntent().getAction()));
        assertEquals(450, saved.getWidth());
        assertEquals(300, saved.getHeight());
        assertEquals(2, count());
    }

    @Test
    public void discardAndFailuresAddNothing() throws Exception {
        MediaProvider.install();
        Uri uri = Pictures.add(1)[0];

        Activity crop = start(uri);
        crop.findViewById(R.id.discard).performClick();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());

        // a picture that can't be read
        crop = start(Uri.parse(uri + "9"));
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());

        // a crop that can't be written leaves no row behind
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "media").createNewFile();
        crop = start(uri);
        crop.findViewById(R.id.save).performClick();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertEquals(1, count());
    }
}
