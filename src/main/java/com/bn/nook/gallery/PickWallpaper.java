/*
 * A Wallpaper subclass that declares no members and inherits everything.
 */
package com.bn.nook.gallery;

public class PickWallpaper extends Wallpaper {
}
