/*
 * Holds the viewer's picture helpers that need more than a single call: a test of which URIs the
 * picture actions accept, and a confirmation dialog in front of deletion. Both are static and keep
 * no state.
 */
package com.bn.nook.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.bn.nook.gallery.data.IImage;

/**
 * The viewer's picture actions that need more than a button.
 */
public class MenuHelper {

    /**
     * Whether the picture actions apply to the URI: true for a file URI and for a MediaStore
     * images URI, such as content://media/external/images/media/12.
     */
    public static boolean isWhiteListUri(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return true;
        }
        return "content".equals(uri.getScheme()) && MediaStore.AUTHORITY.equals(uri.getAuthority())
                && uri.getPathSegments().size() > 1 && "images".equals(uri.getPathSegments().get(1));
    }

    /**
     * Asks before deleting: OK runs onDelete, which removes the image; Cancel does nothing.
     */
    public static void deleteImage(Activity activity, final Runnable onDelete, IImage image) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.confirm_delete_title)
                .setMessage(R.string.confirm_delete_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on the main thread, only after OK is tapped. Cancel has no listener
                        // and only closes the dialog.
                        onDelete.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
