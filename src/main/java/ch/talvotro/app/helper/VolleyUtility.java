/*
 * Holds one RequestQueue for the whole process, created lazily on the first getInstance, together
 * with an ImageLoader that caches bitmaps in memory by URL.
 */
package ch.talvotro.app.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue, and an image loader over it for NetworkImageView.
 */
public class VolleyUtility {
    private static VolleyUtility singletonInstance;

    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private VolleyUtility(Context ctx) {
        // Built from the application context, so the long-lived singleton does not keep an
        // activity alive.
        requestQueue = Volley.newRequestQueue(ctx.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so 20 counts entries: at most 20 bitmaps are kept, and the
            // least recently used is evicted first.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized so that callers racing on the first call still get one instance. Only the
     * context from the first call is ever used.
     */
    public static synchronized VolleyUtility getInstance(Context ctx) {
        if (singletonInstance == null) {
            singletonInstance = new VolleyUtility(ctx);
        }
        return singletonInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
