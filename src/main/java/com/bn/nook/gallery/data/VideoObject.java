package com.bn.nook.gallery.data;

/**
 * The type of a video item; no list of this gallery holds one.
 */
public abstract class VideoObject implements IImage {
}
