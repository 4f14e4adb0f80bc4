/*
 * Loads gallery thumbnails through one shared instance. load answers from an in-memory LRU cache
 * when it can. Otherwise it returns null and decodes on AsyncTask's thread pool, reading the
 * asset's bounds first to pick a power-of-two sample size. It then caches the result and posts it
 * to the ImageRequest on the main thread.
 */
package com.lanrelio.newappbebvoo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads thumbnails from the app's assets off the main thread, decoded at the size they are shown
 * at, and keeps them in memory.
 */
public final class ImageLoader {

    /**
     * One loader per process, created on the first getInstance call.
     */
    private static ImageLoader instance;

    private final Resources resources;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Up to an eighth of the heap, counted in bytes. */
    private final LruCache<String, BitmapDrawable> cache =
            new LruCache<String, BitmapDrawable>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                // Math.min keeps the byte budget within int range for LruCache; once the budget is
                // exceeded, the least recently used thumbnails are dropped.
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    return value.getBitmap().getByteCount();
                }
            };

    private ImageLoader(Context context) {
        resources = context.getResources();
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the shared loader from holding on to the first
            // caller's activity.
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The thumbnail at the path if it is in memory. Else returns null, decodes it in the
     * background and hands it to the request on the main thread.
     */
    public BitmapDrawable load(final String path, final ImageRequest request) {
        // Entries are keyed by path alone, so a thumbnail cached at one size is returned for every
        // later request of that path, whatever size it asks for.
        BitmapDrawable cached = cache.get(path);
        if (cached != null) {
            return cached;
        }
        // Each miss starts its own decode, even while the same path is still being decoded; the
        // later result replaces the earlier one in the cache.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = decode(path, request.width, request.height);
                if (bitmap == null) {
                    // After a failed decode the request is never delivered, and the view keeps
                    // whatever it shows.
                    return;
                }
                final BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
                cache.put(path, drawable);
                // Views may only be touched on the main thread, so delivery is posted there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        request.deliver(drawable);
                    }
                });
            }
        });
        return null;
    }

    /** Decodes the asset, halving its size while it stays at least the given size. */
    private Bitmap decode(String path, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight with the image's dimensions.
            options.inJustDecodeBounds = true;
            try (InputStream in = resources.getAssets().open(path)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            // The sample size doubles only while the halved image would still cover the wanted
            // size. For example, 2000x1500 for 300x200 goes to 2 (1000x750), then 4 (500x375), and
            // stops because 2000/8 = 250 is below 300. A width or height of 0 or less keeps the
            // full size.
            while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
                    && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            // The first stream has been consumed, so the asset is opened again for the real
            // decode.
            try (InputStream in = resources.getAssets().open(path)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
