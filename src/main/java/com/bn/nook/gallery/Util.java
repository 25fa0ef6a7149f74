/*
 * Builds an ATTACH_DATA intent from an image, its URI and MIME type set as the intent's data and
 * type, with the MIME type copied into the "mimeType" extra as well.
 */
package com.bn.nook.gallery;

import android.content.Intent;

import com.bn.nook.gallery.data.IImage;

public class Util {

    /**
     * An ATTACH_DATA intent for the image, its MIME type also in the "mimeType" extra, for
     * "Set as" (Wallpaper answers it).
     */
    public static Intent createSetAsIntent(IImage image) {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(image.fullSizeImageUri(), image.getMimeType());
        intent.putExtra("mimeType", image.getMimeType());
        return intent;
    }
}
