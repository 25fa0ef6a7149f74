/*
 * Pairs a page position with its fetched bitmap, which is held only through a soft reference so
 * the collector can reclaim it under memory pressure.
 */
package com.bn.nook.gallery.adapters;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

public class BitmapHolder{
	
	private SoftReference<Bitmap> bmp;
	private int page;
	public SoftReference<Bitmap> getBmp() {
		return bmp;
	}
	/**
	 * A null bitmap leaves the reference itself null, so readers check getBmp() for null before
	 * calling get().
	 */
	public void setBmp(Bitmap bmp) {
		if(bmp!=null){
			this.bmp = new SoftReference<Bitmap>(bmp);
		}else{
			this.bmp=null;
		}
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	
	
}
