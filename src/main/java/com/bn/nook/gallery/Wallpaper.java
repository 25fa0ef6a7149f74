/*
 * Sets the wallpaper from a picture URI, either the one in the starting intent or the one a
 * GET_CONTENT picker returns. Either way the activity finishes right after trying, or after a
 * cancelled pick, and shows nothing of its own.
 */
package com.bn.nook.gallery;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sets a picture as the wallpaper. Started with a picture's URI (ATTACH_DATA) it sets that one;
 * started without (SET_WALLPAPER) it first asks for a picture with GET_CONTENT.
 */
public class Wallpaper extends Activity {
    private static final String TAG = "Wallpaper";

    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri != null) {
            setWallpaperFrom(uri);
            finish();
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, or any other request, leaves the wallpaper as it was and still ends
        // the activity.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            setWallpaperFrom(data.getData());
        }
        finish();
    }

    /**
     * A picture that can't be read leaves the wallpaper as it was.
     */
    private void setWallpaperFrom(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            try {
                // The picture's bytes go to WallpaperManager as they are, without being decoded
                // here.
                WallpaperManager.getInstance(this).setStream(in);
            } finally {
                // The stream is closed even when setStream throws.
                in.close();
            }
        } catch (IOException ex) {
            Log.e(TAG, "Couldn't set the wallpaper from " + uri, ex);
        }
    }
}
