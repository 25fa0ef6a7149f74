/*
 * Declares an indexed collection of images that can be looked up by position or URI, mapped from
 * ids to content URIs, edited and closed.
 */
package com.bn.nook.gallery.data;

import android.net.Uri;

import java.util.HashMap;

public interface IImageList {
	public int getCount();
	public boolean isEmpty();
	public int getImageIndex(IImage image);
	public IImage getImageAt(int i);
	public boolean removeImage(IImage image);
	public boolean removeImageAt(int i);
	public IImage getImageForUri(Uri uri);
	public void close();
	public abstract Uri contentUri(long id);
	public abstract HashMap<String, String> getBucketIds();
}
