/*
 * Queries the media store once at construction and turns every row under the base URI into an
 * Image held in memory. Later reads use only that list. The exceptions are removal, which also
 * deletes the row, and getBucketIds, which queries again. The provider does the sorting with a
 * computed date and the id as a tie-break, so list indexes follow cursor order. close only empties
 * the list.
 */
package com.bn.nook.gallery.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The pictures of the media store under a base URI, read once when the list is made, ordered by
 * the date taken (the date modified where none was taken).
 */
public class ImageList implements IImageList {
    public static final int SORT_ASCENDING = 1;
    public static final int SORT_DESCENDING = 2;

    /**
     * getBucketIds reads the columns by index, so indexes 0, 1 and 2 depend on this order.
     */
    private static final String[] BUCKET_PROJECTION = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
    };

    private final ContentResolver mResolver;
    private final Uri mBaseUri;
    private final ArrayList<Image> mImages = new ArrayList<Image>();

    /**
     * Holds the pictures under baseUri in the given sort order, or none when includeImages is
     * false.
     */
    public ImageList(ContentResolver resolver, Uri baseUri, int sort, boolean includeImages) {
        mResolver = resolver;
        mBaseUri = baseUri;
        if (includeImages) {
            // Any sort value other than SORT_ASCENDING, SORT_DESCENDING included, gives descending
            // order.
            load(sort == SORT_ASCENDING ? " ASC" : " DESC");
        }
    }

    private void load(String direction) {
        // DATE_MODIFIED is in seconds and DATE_TAKEN in milliseconds, hence the * 1000 that puts
        // both on one scale. A row whose DATE_TAKEN is null or 0 sorts by when it was modified.
        String date = "CASE WHEN IFNULL(" + MediaStore.Images.ImageColumns.DATE_TAKEN
                + ", 0) = 0 THEN " + MediaStore.Images.ImageColumns.DATE_MODIFIED + " * 1000 ELSE "
                + MediaStore.Images.ImageColumns.DATE_TAKEN + " END";
        Cursor cursor = mResolver.query(mBaseUri, SingleImageList.IMAGE_PROJECTION, null, null,
                date + direction + ", " + MediaStore.Images.ImageColumns._ID + direction);
        // A null cursor leaves the list empty instead of failing.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(SingleImageList.INDEX_ID);
                String dataPath = cursor.getString(SingleImageList.INDEX_DATA_PATH);
                long dateTaken = cursor.getLong(SingleImageList.INDEX_DATE_TAKEN);
                // Matches the sort expression, so the dates handed to Image rise or fall with the
                // list order. For example, a modification time of 1000 seconds becomes 1000000.
                if (dateTaken == 0) {
                    dateTaken = cursor.getLong(SingleImageList.INDEX_DATE_MODIFIED) * 1000;
                }
                String title = cursor.getString(SingleImageList.INDEX_TITLE);
                // A null or empty title falls back to the file path, and the same value is passed
                // as the display name.
                if (title == null || title.length() == 0) {
                    title = dataPath;
                }
                // The cursor position passed as the index equals the list index at load time,
                // because rows are added in cursor order.
                mImages.add(new Image(this, mResolver, id, cursor.getPosition(), contentUri(id),
                        dataPath, cursor.getLong(SingleImageList.INDEX_MINI_THUMB_MAGIC),
                        cursor.getString(SingleImageList.INDEX_MIME_TYPE), dateTaken, title, title,
                        cursor.getInt(SingleImageList.INDEX_ORIENTATION)));
            }
            cursor.close();
        }
    }

    public int getCount() {
        return mImages.size();
    }

    public boolean isEmpty() {
        return mImages.isEmpty();
    }

    public int getImageIndex(IImage image) {
        // Image defines no equals, so only the same object is found. The result is -1 when it is
        // absent.
        return mImages.indexOf(image);
    }

    /**
     * Null outside 0 to getCount() - 1.
     */
    public IImage getImageAt(int i) {
        return (i >= 0 && i < mImages.size()) ? mImages.get(i) : null;
    }

    public boolean removeImage(IImage image) {
        int i = mImages.indexOf(image);
        // Short-circuits, so an image that is not in the list deletes nothing and returns false.
        return i >= 0 && removeImageAt(i);
    }

    /**
     * Deletes the picture's row from the media store and drops it from the list.
     */
    public boolean removeImageAt(int i) {
        // The row is deleted before the entry leaves the list. Every later picture's index then
        // drops by one.
        mResolver.delete(mImages.get(i).fullSizeImageUri(), null, null);
        mImages.remove(i);
        return true;
    }

    /**
     * The picture whose id is the URI's last segment; null when the list has none.
     */
    public IImage getImageForUri(Uri uri) {
        // Only the number in the last segment is compared, not the rest of the URI.
        int i = indexOfId(ContentUris.parseId(uri));
        return i >= 0 ? mImages.get(i) : null;
    }

    private int indexOfId(long id) {
        // Linear search over the list, in list order.
        for (int i = 0; i < mImages.size(); i++) {
            if (mImages.get(i).mId == id) {
                return i;
            }
        }
        return -1;
    }

    public void close() {
        mImages.clear();
    }

    public Uri contentUri(long id) {
        return ContentUris.withAppendedId(mBaseUri, id);
    }

    /**
     * Maps the bucket id of each picture of the list to the bucket's name.
     */
    public HashMap<String, String> getBucketIds() {
        HashMap<String, String> buckets = new HashMap<String, String>();
        // Queries every row under the base URI again and keeps only the buckets whose ids are
        // still in the list, so removed pictures drop out. Several pictures in one bucket collapse
        // to one key.
        Cursor cursor = mResolver.query(mBaseUri, BUCKET_PROJECTION, null, null, null);
        while (cursor.moveToNext()) {
            if (indexOfId(cursor.getLong(0)) >= 0) {
                buckets.put(cursor.getString(1), cursor.getString(2));
            }
        }
        cursor.close();
        return buckets;
    }
}
