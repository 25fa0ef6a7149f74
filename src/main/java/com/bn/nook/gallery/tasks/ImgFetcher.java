/*
 * Decodes one page of an image into a BitmapHolder on the calling thread and hands that holder to
 * the BaseTask handler as the message payload.
 */
package com.bn.nook.gallery.tasks;

import android.graphics.Bitmap;
import android.os.Message;

import com.bn.nook.gallery.adapters.BitmapHolder;
import com.bn.nook.gallery.data.IImage;

public class ImgFetcher extends BaseTask {
    public static final int CMD_IMAGE_FETCHED = 201;
    public static int CONTENT_WIDTH = 560;
    public static int CONTENT_HEIGHT = 1024;
    private IImage image;
    private int page;
    private BitmapHolder bh = null;
    private int orientation = 0;

    public ImgFetcher(IImage image, int page, int orientation) {
        super();
        this.image = image;
        this.page = page;
        this.orientation = orientation;
    }


    @Override
    public void onRun() {
        bh = new BitmapHolder();
        bh.setPage(this.page);
        // If decoding throws, bh already exists with its page set but no bitmap, so the failure
        // message still carries it.
        Bitmap b = this.image.fullSizeBitmap(1024, 10 * 1024 * 1024, false, false);
        bh.setBmp(b);
    }

    @Override
    protected Message getMessage(int event) {
        // The event becomes what, CMD_IMAGE_FETCHED goes in arg1 and the holder goes in obj;
        // returning null makes BaseTask send an empty message.
        return (bh != null && handler != null) ?
                handler.obtainMessage(event, CMD_IMAGE_FETCHED, 0, bh) : null;
    }
}
