package com.teldelor.weixiao.event;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows network images through the ImageLoader set up in WeiXiaoApplication.initImageLoader,
 * cached in memory and on disk.
 */
public class MyUniversalCache {

    private static DisplayImageOptions options;

    public static void displayImage(String url, ImageView view) {
        if (options == null) {
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        ImageLoader.getInstance().displayImage(url, view, options);
    }

    /**
     * loadingResId shows while loading (and for an empty url), failResId when loading fails.
     */
    public static void displayImage(String url, ImageView view, int loadingResId, int failResId) {
        DisplayImageOptions opts = new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingResId)
                .showImageForEmptyUri(loadingResId)
                .showImageOnFail(failResId)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoader.getInstance().displayImage(url, view, opts);
    }
}
