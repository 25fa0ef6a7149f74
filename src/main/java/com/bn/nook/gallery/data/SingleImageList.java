/*
 * Presents one image, given by URI, as a single-entry image list. A content URI is wrapped
 * directly in a UriImage; any other URI is treated as a file path, looked up in the external media
 * store by its data path, and inserted into the store when no row matches, after which the new
 * row's URI is wrapped. Index and URI lookups answer only for that one image, removals are
 * refused, and close drops the image and URIs.
 */
package com.bn.nook.gallery.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;

public class SingleImageList implements IImageList {

	 /**
	  * These indexes follow the column order of IMAGE_PROJECTION; changing one requires changing
	  * the other.
	  */
	 static final int INDEX_ID = 0;
	 static final int INDEX_DATA_PATH = 1;
	 static final int INDEX_DATE_TAKEN = 2;
	 static final int INDEX_MINI_THUMB_MAGIC = 3;
	 static final int INDEX_ORIENTATION = 4;
	 static final int INDEX_TITLE = 5;
	 static final int INDEX_MIME_TYPE = 6;
	 static final int INDEX_DATE_MODIFIED = 7;
	 static final String[] IMAGE_PROJECTION = {
			            MediaStore.Images.ImageColumns._ID,
	                    MediaStore.Images.ImageColumns.DATA,
	                    MediaStore.Images.ImageColumns.DATE_TAKEN,
	                    MediaStore.Images.ImageColumns.MINI_THUMB_MAGIC,
	                    MediaStore.Images.ImageColumns.ORIENTATION,
	                    MediaStore.Images.ImageColumns.TITLE,
	                    MediaStore.Images.ImageColumns.MIME_TYPE,
	                    MediaStore.Images.ImageColumns.DATE_MODIFIED,
	    };
	 
	private static final String TAG = "BaseImageList";
	
	private IImage mSingleImage=null;
	private Uri mUri;
	private Uri mBaseUri;
	private Uri mAbsoluteUri;
	
	public SingleImageList(ContentResolver resolver, Uri uri) {
		String scheme = uri.getScheme();
		mAbsoluteUri = uri;
		// The URI needs a scheme; a null scheme throws a NullPointerException here.
		if (scheme.equals("content")) {
			mUri = uri;
			mSingleImage = new UriImage(this, resolver, uri);
		} else {
			mUri = uri;
			String path = uri.getPath();
			// mBaseUri is set only on this file-path branch, which is the one that queries and
			// inserts into the store.
			mBaseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			mSingleImage = findImage(resolver, path);
			if (mSingleImage == null) {
				Log.e(TAG, "Can't find: " + uri);
				// For file input mUri becomes the inserted row's URI, while mAbsoluteUri keeps the
				// original file URI for getImageForUri.
				mUri = addImage(resolver, path);
				mSingleImage = new UriImage(this, resolver, mUri);
			}
		}
	}
	
	private IImage findImage(ContentResolver resolver, String path) {
		// Selects store rows whose _data column equals the file path, ordered by _id.
		Cursor cursor = MediaStore.Images.Media.query(
                resolver, mBaseUri, IMAGE_PROJECTION,
                "_data = ?", new String[] {path}, "_id"); 
		
		 if (cursor != null) {
             cursor.moveToPosition(-1);
             // Only the first matching row is used; the cursor is closed before the Image is
             // returned.
             while (cursor.moveToNext()) {
                     long id = cursor.getLong(INDEX_ID);
                     String dataPath = cursor.getString(INDEX_DATA_PATH);
                     long dateTaken = cursor.getLong(INDEX_DATE_TAKEN);
                     if (dateTaken == 0) {
                         // DATE_MODIFIED is stored in seconds and DATE_TAKEN in milliseconds, so
                         // 1,000 seconds becomes 1,000,000 ms.
                         dateTaken = cursor.getLong(INDEX_DATE_MODIFIED) * 1000;
                     }
                     long miniThumbMagic = cursor.getLong(INDEX_MINI_THUMB_MAGIC);
                     int orientation = cursor.getInt(INDEX_ORIENTATION);
                     String title = cursor.getString(INDEX_TITLE);
                     String mimeType = cursor.getString(INDEX_MIME_TYPE);

                     // sometimes the title is empty so get the filename
                     if (title == null || title.length() == 0) title = dataPath;

                     String displayName = title;

                     // The cursor position is the image's index, 0 for the first row.
                     int index = cursor.getPosition();
                     cursor.close();

                     return new Image(this,
                     		resolver, id, index, contentUri(id), 
                     		dataPath, miniThumbMagic, mimeType, dateTaken, title, displayName, orientation);
             }
             cursor.close();
             }
             return null;
		
	}

	private Uri addImage(ContentResolver resolver, String path) {
		Log.w(TAG, "Adding " + path + " to database");
		File file = new File(path);
		String title = file.getName();
		// The MIME type comes from the URI's file extension, so a .jpg name maps to image/jpeg.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(mUri.toString()));
		ContentValues values = new ContentValues(7);
		values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, title);
        // A zero date taken makes later findImage lookups fall back to the modified date.
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, 0);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
		values.put(MediaStore.Images.ImageColumns.DATA, path);
		return resolver.insert(mBaseUri, values);
	}

	@Override
	public HashMap<String, String> getBucketIds() {
		// Buckets are not supported for a single image; callers get UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}


	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public int getImageIndex(IImage image) {
		// Matches by identity, so only the exact instance held here has index 0.
		return (image == mSingleImage) ? 0 : -1;
	}

	@Override
	public IImage getImageAt(int i) {
		return (i == 0) ? mSingleImage: null;
	}

	@Override
	public boolean removeImage(IImage image) {
		return false;
	}

	@Override
	public boolean removeImageAt(int i) {
		return false;
	}

	@Override
	public IImage getImageForUri(Uri uri) {
		Uri toCompare;
		// Content URIs are compared with mUri, which for file input is the inserted store row, and
		// other schemes with the original URI.
		if (uri.getScheme().equals("content")) {
			toCompare = mUri;
		} else {
			toCompare = mAbsoluteUri;
		}
		return uri.equals(toCompare) ? mSingleImage : null;
	}


	@Override
	public Uri contentUri(long id) {
		try {
			// If mBaseUri already ends in an id it is returned unchanged, logging when that id
			// differs; otherwise id 42 is appended to give the base URI plus /42.
			long existing_id = ContentUris.parseId(mBaseUri);
			if (existing_id != id) Log.e(TAG, "id mismatch");
			return mBaseUri;
		} catch (NumberFormatException ex) {
			// we get here if mBaseUri does not have an embedded id.
			return ContentUris.withAppendedId(mBaseUri, id);
		}
	}

	@Override
	public void close() {
		// After closing, getImageAt and getImageForUri return null and contentUri has no base URI.
		mSingleImage = null;
		mBaseUri = mUri = null;

	}

}
