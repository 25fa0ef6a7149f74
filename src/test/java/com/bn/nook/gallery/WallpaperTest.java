package com.bn.nook.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import device.MediaProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {

    private static Bitmap wallpaper() {
        return shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication()))
                .getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    /** Starts PickWallpaper as SET_WALLPAPER does, checks what it asks for and answers it. */
    private static Activity pick(int resultCode, Intent data) {
        // Each call starts a new activity, and receiveResult delivers the answer to it as a result
        // for its own request.
        Activity activity = Robolectric.buildActivity(PickWallpaper.class,
                new Intent(Intent.ACTION_SET_WALLPAPER)).setup().get();
        IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        assertEquals("image/*", asked.intent.getType());
        shadowOf(activity).receiveResult(asked.intent, resultCode, data);
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void pickWallpaperSetsThePictureReturned() throws Exception {
        MediaProvider.install();
        Uri[] uris = Pictures.add(1);

        // A cancelled pick leaves the wallpaper unset.
        pick(Activity.RESULT_CANCELED, null);
        assertNull(wallpaper());
        // a picture that can't be read changes nothing either
        pick(Activity.RESULT_OK, new Intent().setData(Uri.parse(uris[0] + "9")));
        assertNull(wallpaper());

        // The readable picture is set at its full 300x200 size.
        pick(Activity.RESULT_OK, new Intent().setData(uris[0]));
        assertEquals(300, wallpaper().getWidth());
        assertEquals(200, wallpaper().getHeight());
    }
}
