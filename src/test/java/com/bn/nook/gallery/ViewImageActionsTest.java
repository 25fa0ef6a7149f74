/*
 * Presses the viewer's Delete, Set as and Crop buttons on pictures from Pictures.add and checks
 * the media store rows, the intents sent out and which picture the viewer shows afterwards. view
 * starts ViewImage with an ACTION_VIEW intent and calls Launcher.settle before returning, and
 * current reads the shown URI from the viewer's list at its current position. Each test calls
 * MediaProvider.install before adding pictures. The crop test carries the viewer's request through
 * CropImageTest's helpers and hands the crop screen's result back to the viewer.
 */
package com.bn.nook.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import device.Launcher;
import device.MediaProvider;

/** The viewer's Delete, Set as and Crop buttons, as the user presses them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp-mdpi")
public class ViewImageActionsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * setup takes the activity through create, start and resume; Launcher.settle then runs before
     * the test reads any state.
     */
    private ActivityController<ViewImage> view(Uri uri) throws Exception {
        ActivityController<ViewImage> controller = Robolectric.buildActivity(ViewImage.class,
                new Intent(Intent.ACTION_VIEW, uri).setClass(mContext, ViewImage.class)).setup();
        Launcher.settle();
        return controller;
    }

    private static Uri current(ViewImage viewer) {
        return viewer.mAllImages.getImageAt(viewer.mCurrentPosition).fullSizeImageUri();
    }

    /**
     * A query on a single row's URI counts 1 while the row exists and is expected to count 0 once
     * it is deleted.
     */
    private boolean stored(Uri uri) {
        try (Cursor c = mContext.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount() == 1;
        }
    }

    /**
     * Every delete goes through the confirmation dialog; the message is checked before the chosen
     * button is pressed.
     */
    private static void delete(ViewImage viewer, int button) throws Exception {
        viewer.findViewById(R.id.discard).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(viewer.getText(R.string.confirm_delete_message),
                shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        Launcher.settle();
    }

    @Test
    public void deleteAsksThenRemovesThePictureAndShowsTheNext() throws Exception {
        MediaProvider.install();
        Uri[] uris = Pictures.add(2);
        // Of two pictures uris[1] is the newer one, and the viewer opens on it.
        ViewImage viewer = view(uris[1]).get();

        // The negative button leaves both the row and the shown picture unchanged.
        delete(viewer, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(stored(uris[1]));
        assertEquals(uris[1], current(viewer));

        delete(viewer, DialogInterface.BUTTON_POSITIVE);
        assertFalse(stored(uris[1]));
        // With uris[1] gone only uris[0] is left, so the viewer moves to it and stays open.
        assertEquals(uris[0], current(viewer));
        assertFalse(viewer.isFinishing());

        delete(viewer, DialogInterface.BUTTON_POSITIVE);
        assertFalse(stored(uris[0]));
        // Deleting the last remaining picture closes the viewer.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void setAsOffersAttachDataWhichWallpaperAnswers() throws Exception {
        MediaProvider.install();
        Uri[] uris = Pictures.add(2);
        ViewImage viewer = view(uris[0]).get();

        viewer.findViewById(R.id.setas).performClick();
        // Set as starts a chooser that wraps ATTACH_DATA, with the JPEG type given both as the
        // intent type and as the "mimeType" extra.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals(uris[0], setAs.getData());
        assertEquals("image/jpeg", setAs.getType());
        assertEquals("image/jpeg", setAs.getStringExtra("mimeType"));

        // The wrapped intent is pointed at Wallpaper, which is expected to set the whole 300x200
        // picture as the system wallpaper and finish.
        Activity wallpaper = Robolectric.buildActivity(Wallpaper.class,
                setAs.setClass(mContext, Wallpaper.class)).setup().get();
        assertTrue(wallpaper.isFinishing());
        Bitmap set = shadowOf(WallpaperManager.getInstance(mContext)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(300, set.getWidth());
        assertEquals(200, set.getHeight());
    }

    @Test
    public void cropSavesTheDraggedRegionAndTheViewerOpensOnIt() throws Exception {
        MediaProvider.install();
        Uri[] uris = Pictures.add(2);
        ActivityController<ViewImage> controller = view(uris[0]);
        ViewImage viewer = controller.get();

        viewer.findViewById(R.id.crop).performClick();
        IntentForResult asked = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(490, asked.requestCode);
        // The viewer is paused and stopped as it would be while the crop screen is in front.
        controller.pause().stop();

        // the bottom right corner of the starting rectangle (37.5, 25, 262.5, 175) in by 25, 15
        Activity crop = CropImageTest.start(asked.intent);
        CropImageTest.drag(crop, 300, 200, new float[] { 262, 174 }, new float[] { 237, 159 });
        crop.findViewById(R.id.save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The crop screen returns the saved picture's URI as the result intent's action string.
        Uri cropped = Uri.parse(shadowOf(crop).getResultIntent().getAction());
        Bitmap saved = CropImageTest.decode(cropped);
        // Width 262.5 - 37.5 = 225, less 25 gives 200; height 175 - 25 = 150, less 15 gives 135.
        assertEquals(200, saved.getWidth());
        assertEquals(135, saved.getHeight());

        // The result is handed back for the viewer's request, and after restart the viewer shows
        // the new cropped picture instead of closing.
        shadowOf(viewer).receiveResult(asked.intent, shadowOf(crop).getResultCode(),
                shadowOf(crop).getResultIntent());
        controller.restart();
        Launcher.settle();
        assertFalse(viewer.isFinishing());
        assertEquals(cropped, current(viewer));
    }
}
