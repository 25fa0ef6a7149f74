/*
 * Supplies zoomable page views to a gallery widget, fetching each page's bitmap asynchronously and
 * caching it by position. getView asks loadImage for a bitmap; on a miss loadImage queues an
 * ImgFetcher task on the application and returns null, so the view starts out blank. The result
 * comes back as a BitmapHolder message on bmpHandler, and handleBitmap stores it, trims the cache
 * to a window around the current page and calls notifyDataSetChanged, so getView runs again and
 * finds the bitmap. loadsInProgress stops duplicate fetches per position and lets clearCache make
 * later results be dropped.
 */
package com.bn.nook.gallery.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bn.nook.gallery.GalleryApp;
import com.bn.nook.gallery.ImageViewTouch;
import com.bn.nook.gallery.ViewImage;
import com.bn.nook.gallery.data.IImage;
import com.bn.nook.gallery.data.IImageList;
import com.bn.nook.gallery.tasks.ImgFetcher;
import com.bn.nook.views.Gallery;
import com.bn.nook.views.RotateBitmap;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ContentAdapter extends BaseAdapter {
	private Context context;
	private int orientation = 0;
	public static int CONTENT_WIDTH = 600;
	public static int CONTENT_HEIGHT = 939;
	private IImageList pages;
	private int maxCachedItemsCount = 5;
	private GalleryApp app;

	public ContentAdapter(Context c, IImageList pages, int orientation) {
		this.context = c;
		this.pages = pages;
		this.orientation = orientation;
		// The context must be a ViewImage or this cast throws ClassCastException; its application
		// is the GalleryApp that runs fetch tasks.
		app = (GalleryApp) ((ViewImage) this.context).getApplication();

	
	}

	public void setOrientation(int orientation) {

		this.orientation = orientation;
	}

	public int getCount() {
		return pages == null ? 0 : pages.getCount();
	}

	public Object getItem(int position) {

		// Positions outside 0..count-1 return null instead of reaching getImageAt.
		if (position >= 0 && position <= pages.getCount() - 1) {
			return pages.getImageAt(position);
		}

		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	// create a new ImageView for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {

		ImageViewTouch img = (ImageViewTouch)convertView;
		
		// Only newly created views get the layout and display setup; recycled views keep theirs.
		if (img == null) {
			img = new ImageViewTouch(context);
			img.setCenterVertical(true);
			img.setBackgroundColor(Color.BLACK);
			Gallery.LayoutParams lp = new Gallery.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);

			img.setLayoutParams(lp);
			img.setCalcMaxZoom(false);
			img.setCenterVertical(true);
		}

		Bitmap bmp = loadImage(position);
		if (bmp != null) {
			img.setOrientation(orientation);

			IImage image = pages.getImageAt(position);

			// The bitmap is wrapped with the image's stored rotation so the view draws it turned
			// by that many degrees.
			img.setTouchImageBitmap(new RotateBitmap(bmp, image
					.getDegreesRotated()));
			img.initialize();
		} else {
			// Blanking matters for recycled views, which would otherwise keep showing an earlier
			// page until the fetch arrives.
			img.setImageDrawable(null);
		}

		return img;

	}

	public Bitmap loadImage(int position) {

		Bitmap bmp = null;
		SoftReference<Bitmap> ref = bitmapCache.get(position);
		if (ref != null) {
			bmp = ref.get();
		}

		// A miss covers both an absent entry and a soft reference the collector has cleared;
		// either starts one fetch unless one is pending for this position, and the caller gets
		// null now.
		if (bmp == null && !loadsInProgress.containsKey(position)) {
			loadsInProgress.put(position, true);
			IImage image = pages.getImageAt(position);
			ImgFetcher imgFetchTask = new ImgFetcher(image, position,
					orientation);
			imgFetchTask.setHandler(bmpHandler);
			app.addTask(imgFetchTask);

		}

		return bmp;
	}

	// loaded bitmaps keyed by page position
	protected HashMap<Integer, SoftReference<Bitmap>> bitmapCache = new HashMap<Integer, SoftReference<Bitmap>>();

	// keep a list of all loads in progress so we don't load images multiple time
	protected HashMap<Integer, Boolean> loadsInProgress = new HashMap<Integer, Boolean>();

	// handle bitmap load events
	protected Handler bmpHandler = new Handler() {
		// Runs on the looper of the thread that built the adapter; msg.obj must be a BitmapHolder.
		public void handleMessage(Message msg) {
			BitmapHolder bh = ((BitmapHolder) msg.obj);
			handleBitmap(bh);
		}
	};

	private void cleanupCache() {
		// Positions are gathered first and removed afterwards because removing while iterating
		// keySet would throw ConcurrentModificationException.
		ArrayList<Integer> items2Delete = new ArrayList<Integer>();
		Iterator<Integer> itr = bitmapCache.keySet().iterator();

		int curPage = ((ViewImage) context).getCurPageIndex();
		while (itr.hasNext()) {
			int pos = itr.next().intValue();
			// With maxCachedItemsCount 5 the half-width is 5/2 = 2, so for current page 10 pages 8
			// through 12 stay and every other cached page is dropped.
			if (!(pos >= curPage - maxCachedItemsCount / 2 && pos <= maxCachedItemsCount / 2 + curPage)) {
				items2Delete.add(pos);
			}
		}

		for (int i = 0; i < items2Delete.size(); i++) {
			SoftReference<Bitmap> delBitmap = bitmapCache.get(items2Delete
					.get(i));

			if (delBitmap != null && delBitmap.get() != null) {
				try{
					// Recycling frees the pixel memory now rather than waiting for the soft
					// reference to be cleared.
					delBitmap.get().recycle();
				}catch(Exception ex){}
			}
			if (delBitmap != null)
				 try{
				
				delBitmap.clear();
				 }catch(Exception ex){}
				bitmapCache.remove(items2Delete.get(i));
		}
	}

	protected void handleBitmap(BitmapHolder bh) {

		if (bh != null) {
			synchronized (loadsInProgress) {
				// A result for a position not marked as loading, such as one finishing after
				// clearCache, is discarded instead of cached.
				if (!loadsInProgress.containsKey(bh.getPage())) {
					if (bh.getBmp() != null)
						bh.getBmp().clear();
					return;
				} else {
					loadsInProgress.remove(bh.getPage());
				}
			}

			if (bh.getBmp() != null) {
				synchronized (bitmapCache) {
					SoftReference<Bitmap> oldBitmap = bitmapCache.get(bh
							.getPage());
					// A bitmap already cached for this page is recycled before being replaced.
					if (oldBitmap != null && oldBitmap.get() != null) {
						 try{
						oldBitmap.get().recycle();
						oldBitmap.clear();
						 }catch(Exception ex){}
					}
					bitmapCache.put(bh.getPage(), bh.getBmp());
					// Trimming runs after the put, so a fetched page outside the window around the
					// current page is recycled and removed at once.
					cleanupCache();
				}
				
				// Makes the gallery call getView again, which now finds the bitmap in the cache.
				notifyDataSetChanged();
			}

		}
	}

	public void clearCache() {
		Iterator<SoftReference<Bitmap>> iter;
		synchronized (bitmapCache) {
			iter = bitmapCache.values().iterator();
			while (iter.hasNext()) {
				SoftReference<Bitmap> oldBitmap = iter.next();
				if (oldBitmap != null) {
					try {
						if (oldBitmap.get() != null) {
							oldBitmap.get().recycle();
							oldBitmap.clear();
						}
					} catch (Exception e) {

					}
				}
			}

			// Clearing loadsInProgress too means fetches still running are discarded by
			// handleBitmap when they finish.
			bitmapCache.clear();
		}

		synchronized (loadsInProgress) {
			loadsInProgress.clear();
		}

		// Only asks the runtime to collect; after recycling, the freed bitmaps can be reclaimed
		// sooner.
		System.gc();

	}
}
