/*
 * Process-wide LRU cache of bitmaps keyed by string, with its limit counted in bytes.
 */
package com.teldelor.weixiao.utils;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 聊天缩略图的内存缓存
 */
public class ImageCache {
    private static ImageCache mInstance;
    private final LruCache<String, Bitmap> mCache;

    private ImageCache() {
        // The budget is one eighth of the VM's maximum heap; a 256 MB heap gives 32 MB. sizeOf
        // counts each bitmap's bytes, so the least recently used entries are evicted once the
        // total exceeds the budget.
        int size = (int) (Runtime.getRuntime().maxMemory() / 8);
        mCache = new LruCache<String, Bitmap>(size) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public static synchronized ImageCache getInstance() {
        // Lazy creation, made under the class lock so that two threads cannot build two caches.
        if (mInstance == null) mInstance = new ImageCache();
        return mInstance;
    }

    public Bitmap put(String key, Bitmap bitmap) {
        // Returns the bitmap previously stored under the key, or null.
        return mCache.put(key, bitmap);
    }

    public Bitmap get(String key) {
        return mCache.get(key);
    }
}
