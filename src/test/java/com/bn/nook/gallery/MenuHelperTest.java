/*
 * Checks MenuHelper.isWhiteListUri on sample URIs: file URIs and media-store image rows, external
 * or internal, pass, while video rows, another authority, a bare volume URI and http URIs don't.
 */
package com.bn.nook.gallery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuHelperTest {

    @Test
    public void actionsApplyToFilesAndStoredPicturesOnly() {
        assertTrue(MenuHelper.isWhiteListUri(Uri.parse("file:///sdcard/DCIM/a.jpg")));
        assertTrue(MenuHelper.isWhiteListUri(Uri.parse("content://media/external/images/media/3")));
        assertTrue(MenuHelper.isWhiteListUri(Uri.parse("content://media/internal/images/media/3")));
        assertFalse(MenuHelper.isWhiteListUri(Uri.parse("content://media/external/video/media/3")));
        assertFalse(MenuHelper.isWhiteListUri(Uri.parse("content://mail/external/images/media/3")));
        // A store URI that stops short of an image row is refused.
        assertFalse(MenuHelper.isWhiteListUri(Uri.parse("content://media/external")));
        assertFalse(MenuHelper.isWhiteListUri(Uri.parse("http://host/images/a.jpg")));
    }
}
