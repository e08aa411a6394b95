/*
 * Wraps Volley's ImageLoader with a chained setup: callers set a URL, placeholder and error
 * images, transformers, extra headers and an error listener on a loader, then into() passes them
 * to a NetworkImageView. cacheType decides two things: whether decoded bitmaps go to an in-memory
 * LRU cache or to a cache that stores nothing, and whether Volley may cache the HTTP response.
 * Loaders are built on NetworkContext.queue, so NetworkContext.init must have run first. Setup
 * fields live on the loader, so on the shared defaultLoader() instance they carry over from one
 * into() call to the next until set again.
 */
package com.mivaria.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

import java.util.HashMap;
import java.util.Map;

public class NetworkImageLoader extends ImageLoader {

    public static NetworkImageLoader defaultInstance;

    /**
     * The values act as two bits: 1 turns on Volley response caching and 2 the memory cache, so
     * DoubleCache (3) gets both.
     */
    public static final int NoCache = 0;
    public static final int DiskCache = 1;
    public static final int MemoryCache = 2;
    public static final int DoubleCache = 3;

    public int cacheType;

    public int defaultImageResource;
    public int errorImageResource;
    public Transformer[] transformerArray;
    public String imageUrl;
    public AlListener<Void> errorListener;
    public Map<String, String> extraRequestHeaders;

    public NetworkImageLoader(RequestQueue requestQueue, ImageCache imageCache) {

        super(requestQueue, imageCache);
    }

    /**
     * Forwards to ImageLoader's success handler, which fills the bitmap cache and hands the bitmap
     * to the views waiting on that key.
     */
    public static void deliverBitmap(NetworkImageLoader loader, String cacheKey, Bitmap bitmap) {

        loader.onGetImageSuccess(cacheKey, bitmap);
    }

    public static NetworkImageLoader defaultLoader() {

        if (defaultInstance == null) {
            defaultInstance = newInstance(MemoryCache);
        }
        return defaultInstance;
    }

    public static NetworkImageLoader newInstance(int cacheType) {

        ImageCache cache;
        // Unknown cache types fall through to the default branch and get the memory cache.
        switch (cacheType) {
            case NoCache:
            case DiskCache:
                cache = new NoCache();
                break;
            case MemoryCache:
            case DoubleCache:
            default:
                cache = new MemoryCache();
                break;
        }

        NetworkImageLoader loader = new NetworkImageLoader(NetworkContext.queue, cache);
        loader.cacheType = cacheType;
        return loader;
    }

    public NetworkImageLoader defaultImageResId(int defaultImageResId) {

        this.defaultImageResource = defaultImageResId;
        return this;
    }

    public NetworkImageLoader errorImageResId(int errorImageResId) {
        this.errorImageResource = errorImageResId;
        return this;
    }

    public NetworkImageLoader extraHeaders(String key, String value) {
        if (extraRequestHeaders == null) {
            extraRequestHeaders = new HashMap<>();
        }
        extraRequestHeaders.put(key, value);
        return this;
    }

    public NetworkImageLoader url(String imageUrl) {

        this.imageUrl = imageUrl;
        return this;
    }

    public NetworkImageLoader transformer(Transformer... transformers) {

        transformerArray = transformers;
        return this;
    }

    public NetworkImageLoader setOnGetImageErrorListener(AlListener<Void> listener) {

        errorListener = listener;
        return this;
    }

    public void into(NetworkImageView imageView) {

        // 0 means no resource was set, so the view's own default and error images are left as they
        // are.
        if (defaultImageResource != 0)
            imageView.setDefaultImageResId(defaultImageResource);
        if (errorImageResource != 0)
            imageView.setErrorImageResId(errorImageResource);
        imageView.setImageUrl(imageUrl, this, transformerArray);
    }

    @Override
    public void onGetImageError(String cacheKey, VolleyError error) {

        // The base handler reports the error to the views waiting on this cache key before the
        // optional listener is called.
        super.onGetImageError(cacheKey, error);

        if (errorListener != null) {
            errorListener.onFinished(AlResult.OK);
        }
    }

    @Override
    public com.android.volley.Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
                                               ImageView.ScaleType scaleType, final String cacheKey) {

        com.android.volley.Response.Listener<Bitmap> responseListener =
                new com.android.volley.Response.Listener<Bitmap>() {

            @Override
            public void onResponse(Bitmap bitmap) {

                deliverBitmap(NetworkImageLoader.this, cacheKey, bitmap);
            }
        };

        com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                NetworkImageLoader.this.onGetImageError(cacheKey, error);
            }
        };

        com.android.volley.Request<Bitmap> request = new ImageRequest(requestUrl, responseListener, maxWidth,
                maxHeight, scaleType, Bitmap.Config.ARGB_8888, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                if (extraRequestHeaders != null) {
                    return new HashMap<>(extraRequestHeaders);
                }
                return new HashMap<>();
            }
        };

        // Only DiskCache and DoubleCache let Volley cache the response; this is separate from the
        // bitmap cache chosen in newInstance.
        boolean canCache = cacheType == DiskCache || cacheType == DoubleCache;
        request.setShouldCache(canCache);

        return request;
    }

    public interface Transformer {

        Drawable transform(BitmapDrawable bitmapDrawable);
    }

    public interface ImageCache extends ImageLoader.ImageCache {}

    public static class MemoryCache extends LruCache<String, Bitmap> implements ImageCache {

        /**
         * 8 MiB (8388608 bytes), counted by sizeOf in bitmap bytes.
         */
        public final static int DEFAULT_CACHE_SIZE = 1024 * 1024 * 8;

        public MemoryCache() {

            super(DEFAULT_CACHE_SIZE);
        }

        @Override
        public int sizeOf(String key, Bitmap bitmap) {

            // Bytes per row times rows; a 500 by 500 ARGB_8888 bitmap takes 2000 times 500 =
            // 1,000,000 bytes, so about eight fit before least recently used entries are evicted.
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        @Override
        public Bitmap getBitmap(String url) {

            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {

            put(url, bitmap);
        }
    }

    public static class NoCache implements ImageCache {

        @Override
        public Bitmap getBitmap(String key) {

            // Always a miss, so every load goes to the request queue.
            return null;
        }

        @Override
        public void putBitmap(String key, Bitmap bitmap) {

            //nothing to do
        }
    }
}
