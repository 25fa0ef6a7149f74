/*
 * The grid depends on the activity's calls coming in order. onCreate wires the grid and its tap
 * listener. onStart reads the sort preference, builds the picture list and its parameters, and
 * sets a new ThumbnailAdapter, so taps and the adapter always use the list of the latest start.
 * onStop closes that list. Each thumbnail the adapter lacks is queued as a task on GalleryApp's
 * thread, and the decoded bitmap comes back to the adapter's handler on the main thread, which
 * caches it and refreshes the grid.
 */
package com.bn.nook.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bn.nook.gallery.data.IImage;
import com.bn.nook.gallery.data.IImageList;
import com.bn.nook.gallery.data.ImageList;
import com.bn.nook.gallery.tasks.BaseTask;

import java.util.HashSet;

/**
 * The grid of the media store's pictures that the app starts with; a tap on a thumbnail opens
 * ViewImage on that picture. The list is built again on each start, so the grid shows the pictures
 * as they are after being deleted, turned or cropped elsewhere.
 */
public class ImageGallery extends GalleryActivity {
    /**
     * Thumbnails are decoded at least this many pixels on their shorter side where the picture is
     * that large.
     */
    private static final int THUMBNAIL_SIZE = 200;
    /**
     * Thumbnails kept at once, a few screens of them.
     */
    private static final int MAX_THUMBNAILS = 60;

    private GridView mGrid;
    private IImageList mAllImages;
    private ImageManager.ImageListParam mParam;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_gallery);
        mGrid = (GridView) findViewById(R.id.grid);
        mGrid.setEmptyView(findViewById(R.id.no_images));
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mAllImages, the same list the adapter shows, because
                // onStart sets both together.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        mAllImages.getImageAt(position).fullSizeImageUri());
                intent.setClass(ImageGallery.this, ViewImage.class);
                // The parameters go with the intent, so the viewer gets this grid's inclusion and
                // sort.
                intent.putExtra(ViewImage.KEY_IMAGE_LIST, mParam);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The same order as ViewImage reads from the preference.
        String sort = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("pref_gallery_sort_key", "descending");
        mParam = new ImageManager.ImageListParam();
        mParam.mInclusion = ImageManager.INCLUDE_IMAGES;
        // Any stored value other than "ascending", the default included, sorts in descending
        // order.
        mParam.mSort = sort.equals("ascending") ? ImageList.SORT_ASCENDING : ImageList.SORT_DESCENDING;
        mAllImages = ImageManager.makeImageList(getContentResolver(), mParam);
        mGrid.setAdapter(new ThumbnailAdapter(mAllImages));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with onStart, which builds a new list and a new adapter each time.
        mAllImages.close();
    }

    /**
     * Shows the thumbnails of one list, each decoded once on GalleryApp's task thread.
     */
    private class ThumbnailAdapter extends BaseAdapter {
        private final IImageList mImages;
        // The latest thumbnails only, so a long list does not hold them all.
        private final LruCache<Integer, Bitmap> mThumbnails =
                new LruCache<Integer, Bitmap>(MAX_THUMBNAILS);
        // Positions whose decoding is queued, or failed and is not tried again.
        private final HashSet<Integer> mLoading = new HashSet<Integer>();
        /**
         * A Handler made without a looper is tied to the thread that creates it, here the main
         * thread in onStart. So the cache, the loading set and the adapter are only touched on
         * that thread.
         */
        private final Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                // The position comes in arg1 and the bitmap in obj. notifyDataSetChanged makes the
                // grid call getView again, which now finds the bitmap in the cache.
                if (msg.obj != null) {
                    mLoading.remove(msg.arg1);
                    mThumbnails.put(msg.arg1, (Bitmap) msg.obj);
                    notifyDataSetChanged();
                }
            }
        };

        ThumbnailAdapter(IImageList images) {
            mImages = images;
        }

        public int getCount() {
            return mImages.getCount();
        }

        public Object getItem(int position) {
            return mImages.getImageAt(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view = (ImageView) convertView;
            if (view == null) {
                view = new ImageView(ImageGallery.this);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Each cell is as tall as a column is wide, so cells are square; CENTER_CROP fills
                // them.
                view.setLayoutParams(new GridView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, mGrid.getColumnWidth()));
            }
            Bitmap thumbnail = mThumbnails.get(position);
            // add returns false for a position already in the set, so each position is queued at
            // most once. A thumbnail later evicted from the cache is queued again, because the
            // handler took its position out of mLoading when it arrived.
            if (thumbnail == null && mLoading.add(position)) {
                load(position, mImages.getImageAt(position));
            }
            // A null bitmap clears the old thumbnail of a reused view until this position's
            // thumbnail arrives.
            view.setImageBitmap(thumbnail);
            return view;
        }

        private void load(final int position, final IImage image) {
            BaseTask task = new BaseTask() {
                private Bitmap mBitmap;

                protected void onRun() {
                    // At least 200 pixels on the shorter side, at most 4 * 200 * 200 = 160000
                    // pixels, with rotation applied.
                    mBitmap = image.fullSizeBitmap(THUMBNAIL_SIZE,
                            4 * THUMBNAIL_SIZE * THUMBNAIL_SIZE, true, false);
                }

                protected Message getMessage(int event) {
                    // Builds the message that mHandler reads: the event as what, the position as
                    // arg1 and the bitmap, null on failure, as obj.
                    return handler.obtainMessage(event, position, 0, mBitmap);
                }
            };
            task.setHandler(mHandler);
            ((GalleryApp) getApplication()).addTask(task);
        }
    }
}
