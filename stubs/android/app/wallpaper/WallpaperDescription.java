// Stand-in: an empty class that Robolectric's WallpaperManager shadow names at SDK 35 (the class
// comes with SDK 36). It lets WallpaperManager run under the tests.
package android.app.wallpaper;

/**
 * Empty, unlike Android's class of this name.
 */
public final class WallpaperDescription {
}
