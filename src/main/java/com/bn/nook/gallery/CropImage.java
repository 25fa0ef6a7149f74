/*
 * Lets the user choose a rectangle of one picture and save it as a new picture. onCreate decodes
 * the picture once, reduced so no side exceeds MAX_SIDE, and gives that same bitmap to CropView,
 * which keeps the crop in the bitmap's own pixels. save cuts exactly that rectangle out of
 * mBitmap, so the saved crop has the decoded size, not the original's. A touch goes first to hit,
 * which picks what the gesture holds and records the rectangle as it was; each later move calls
 * drag, which rebuilds the rectangle from that record and redraws.
 */
package com.bn.nook.gallery;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the picture of the intent's data URI. Save adds the chosen region to the media store as a
 * new JPEG picture and returns RESULT_OK with an intent whose action is the new picture's URI;
 * discard returns RESULT_CANCELED.
 */
public class CropImage extends Activity {
    private static final String TAG = "CropImage";

    /**
     * Longest side of the picture as decoded; a larger picture is decoded at a power of two
     * fraction of its size, and the crop is saved at that size.
     */
    private static final int MAX_SIDE = 1024;

    private Bitmap mBitmap;
    private CropView mCropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cropimage);

        mBitmap = load(getIntent().getData());
        // An unreadable picture ends the activity before any view is wired up, with no result set.
        if (mBitmap == null) {
            finish();
            return;
        }
        mCropView = (CropView) findViewById(R.id.image);
        mCropView.setBitmap(mBitmap);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Returns null when the picture can't be read.
     */
    private Bitmap load(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass fills only outWidth and outHeight and allocates no pixels, so the sample
            // size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            decode(uri, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size until both sides fit: a 3000 by 2000 picture tries 1 (3000 >
            // 1024), then 2 (1500 > 1024), then 4, which decodes to about 750 by 500.
            while (options.outWidth / options.inSampleSize > MAX_SIDE
                    || options.outHeight / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            return decode(uri, options);
        } catch (IOException ex) {
            Log.e(TAG, "Couldn't read " + uri, ex);
            return null;
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        // A missing or unreadable URI throws here, since FileNotFoundException is an IOException,
        // and load turns that into null.
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // Runs whether or not decoding succeeds.
            in.close();
        }
    }

    /**
     * A region that can't be written leaves no picture behind and returns RESULT_CANCELED.
     */
    private void save() {
        Rect r = mCropView.getCrop();
        // getCrop rounds a rectangle that drag keeps inside the bitmap, so this region never
        // reaches past mBitmap's edges.
        Bitmap cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        // The row is inserted first so that there is a URI to write the JPEG into.
        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try {
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                // JPEG at quality 90 out of 100.
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            Log.e(TAG, "Couldn't write " + uri, ex);
            // Removes the row inserted above, so a failed write leaves no entry without a picture.
            getContentResolver().delete(uri, null, null);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The new URI is carried as the intent's action string, not as its data.
        setResult(RESULT_OK, new Intent(uri.toString()));
        finish();
    }

    /**
     * Shows the picture fitted and centred in the view, with the crop rectangle over it. A drag
     * that starts inside the rectangle moves it; one that starts on an edge or a corner moves
     * those edges. The rectangle stays within the picture and at least twice EDGE across.
     */
    public static class CropView extends View {
        /**
         * Bit flags that combine for a corner: a touch near the top left corner gives LEFT | TOP,
         * which is 5. MOVE is only ever used alone.
         */
        private static final int LEFT = 1;
        private static final int RIGHT = 2;
        private static final int TOP = 4;
        private static final int BOTTOM = 8;
        private static final int MOVE = 16;
        /**
         * How near an edge, in dp, a touch takes hold of it.
         */
        private static final float EDGE = 20;

        private Bitmap mBitmap;
        // in picture pixels
        private final RectF mCrop = new RectF();
        // mCrop as it was when the drag began
        private final RectF mStart = new RectF();
        // what the drag moves: edge bits or MOVE, 0 for nothing
        private int mDrag;
        private float mDownX;
        private float mDownY;
        private final float mEdge;
        private final Paint mShade = new Paint();
        private final Paint mLine = new Paint();

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            float density = getResources().getDisplayMetrics().density;
            // EDGE in view pixels; at density 2 it is 40.
            mEdge = EDGE * density;
            mShade.setColor(0x99000000);
            mLine.setColor(Color.WHITE);
            mLine.setStyle(Paint.Style.STROKE);
            mLine.setStrokeWidth(2 * density);
        }

        /**
         * Starts with the middle of the picture chosen, three quarters of its width and height.
         */
        void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            // For an 800 by 600 picture this gives (100, 75, 700, 525).
            mCrop.set(w / 8, h / 8, w * 7 / 8, h * 7 / 8);
            invalidate();
        }

        /**
         * The chosen region in picture pixels.
         */
        Rect getCrop() {
            Rect r = new Rect();
            // Each side is rounded to the nearest integer. The sides stay between 0 and the
            // bitmap's size, so the rounded ones do too.
            mCrop.round(r);
            return r;
        }

        /**
         * Maps picture pixels to view pixels.
         */
        private Matrix matrix() {
            Matrix m = new Matrix();
            // Built again on every call, so it follows the view's current size. CENTER scales both
            // axes alike, so the picture keeps its shape.
            m.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            return m;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Matrix m = matrix();
            canvas.drawBitmap(mBitmap, m, new Paint(Paint.FILTER_BITMAP_FLAG));
            RectF picture = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            RectF crop = new RectF(mCrop);
            m.mapRect(picture);
            m.mapRect(crop);
            Path shade = new Path();
            // With even-odd filling, the crop rectangle inside the picture's rectangle becomes a
            // hole, so only the picture outside the crop is shaded.
            shade.setFillType(Path.FillType.EVEN_ODD);
            shade.addRect(picture, Path.Direction.CW);
            shade.addRect(crop, Path.Direction.CW);
            canvas.drawPath(shade, mShade);
            canvas.drawRect(crop, mLine);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false when nothing is hit means the rest of the gesture is not sent to
                // this view, so move events come only while something is held.
                mDrag = hit(event.getX(), event.getY());
                mStart.set(mCrop);
                mDownX = event.getX();
                mDownY = event.getY();
                return mDrag != 0;
            case MotionEvent.ACTION_MOVE:
                // Offsets are measured from the down point, not from the previous event, because
                // drag rebuilds from mStart every time.
                drag(event.getX() - mDownX, event.getY() - mDownY);
                invalidate();
                return true;
            }
            return true;
        }

        /**
         * What a touch at x, y (view pixels) takes hold of: the edges within mEdge of it, else
         * the whole rectangle if inside it, else nothing.
         */
        private int hit(float x, float y) {
            RectF r = new RectF(mCrop);
            matrix().mapRect(r);
            // Each span is widened by mEdge, so the touch zone of a corner reaches past both of
            // its edges.
            boolean alongV = y > r.top - mEdge && y < r.bottom + mEdge;
            boolean alongH = x > r.left - mEdge && x < r.right + mEdge;
            int edges = 0;
            // When both vertical edges are in reach, as on a narrow rectangle, the else if gives
            // LEFT priority. TOP wins over BOTTOM in the same way.
            if (alongV && Math.abs(x - r.left) < mEdge) {
                edges |= LEFT;
            } else if (alongV && Math.abs(x - r.right) < mEdge) {
                edges |= RIGHT;
            }
            if (alongH && Math.abs(y - r.top) < mEdge) {
                edges |= TOP;
            } else if (alongH && Math.abs(y - r.bottom) < mEdge) {
                edges |= BOTTOM;
            }
            // A touch near an edge takes that edge, not the whole rectangle. At the minimum width
            // of 2 * mEdge the centre is exactly mEdge from each side, so it fails both strict
            // comparisons and moves the rectangle.
            if (edges == 0 && r.contains(x, y)) {
                edges = MOVE;
            }
            return edges;
        }

        /**
         * Applies a drag of dx, dy view pixels from the start of the gesture.
         */
        private void drag(float dx, float dy) {
            // mapRadius(1) gives view pixels per picture pixel. A 750 by 500 picture in a 600 by
            // 600 view has a scale of 0.8, so a 40 pixel drag moves 50 picture pixels.
            float scale = matrix().mapRadius(1);
            dx /= scale;
            dy /= scale;
            float w = mBitmap.getWidth();
            float h = mBitmap.getHeight();
            // The minimum size is 2 * mEdge view pixels, expressed in picture pixels at the
            // current scale.
            float min = 2 * mEdge / scale;
            // Starting again from the rectangle at the down event means clamping on one event does
            // not carry into the next; the result depends only on the total offset.
            mCrop.set(mStart);
            if (mDrag == MOVE) {
                // Each offset is kept between the one that brings the left or top side to 0 and
                // the one that brings the right or bottom side to the picture's size, so the
                // rectangle keeps its size and stays inside.
                mCrop.offset(clamp(dx, -mStart.left, w - mStart.right),
                        clamp(dy, -mStart.top, h - mStart.bottom));
                return;
            }
            if ((mDrag & LEFT) != 0) {
                // Each dragged edge stays within the picture and at least min away from the
                // opposite edge as it was at the start of the gesture.
                mCrop.left = clamp(mStart.left + dx, 0, mStart.right - min);
            }
            if ((mDrag & RIGHT) != 0) {
                mCrop.right = clamp(mStart.right + dx, mStart.left + min, w);
            }
            if ((mDrag & TOP) != 0) {
                mCrop.top = clamp(mStart.top + dy, 0, mStart.bottom - min);
            }
            if ((mDrag & BOTTOM) != 0) {
                mCrop.bottom = clamp(mStart.bottom + dy, mStart.top + min, h);
            }
        }

        private static float clamp(float v, float lo, float hi) {
            return Math.max(lo, Math.min(hi, v));
        }
    }
}
