/*
 * Pairs an image view with the asset path it wants. It captures the view's layout size for
 * ImageLoader's decode and hands the finished thumbnail back only when the view's tag still
 * matches.
 */
package com.lanrelio.newappbebvoo;

import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * A thumbnail asked for by an image view: the asset path and the size to decode it at (the
 * view's layout size). The view may be recycled for another photo before the thumbnail is ready,
 * so it is shown only if the view's tag still names this path.
 */
public class ImageRequest {

    final String path;
    final int width;
    final int height;
    /**
     * The view is held weakly, so a pending decode does not keep a discarded view alive.
     */
    private final WeakReference<ImageView> viewRef;

    public ImageRequest(ImageView view, String path) {
        this.path = path;
        this.viewRef = new WeakReference<>(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // This is the layout size in pixels, a negative layout constant, or 0 when there are no
        // params; ImageLoader decodes full size for anything that is not positive.
        this.width = params != null ? params.width : 0;
        this.height = params != null ? params.height : 0;
    }

    /** Shows the thumbnail, on the main thread, if the view still waits for this path. */
    void deliver(BitmapDrawable drawable) {
        ImageView view = viewRef.get();
        if (view != null && path.equals(view.getTag())) {
            view.setImageDrawable(drawable);
            // Clearing the tag marks the view as served, so a second delivery for the same path is
            // ignored.
            view.setTag(null);
        }
    }
}
