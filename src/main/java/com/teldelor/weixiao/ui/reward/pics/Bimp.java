package com.teldelor.weixiao.ui.reward.pics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布需求时选中的图片（最多8张），DemandPublishActivity、GridAdapter 和 PhotoActivity 共用。
 * drr holds the chosen local paths, bmp the thumbnails of the first max of them (same order).
 */
public class Bimp {
    public static int max = 0;
    public static List<Bitmap> bmp = new ArrayList<Bitmap>();
    public static List<String> drr = new ArrayList<String>();
    /** Paths removed in PhotoActivity. */
    public static List<String> delectDir = new ArrayList<String>();
    /** Uploaded URL -> local path, in upload order. */
    public static Map<String, String> picData = new LinkedHashMap<String, String>();

    public static void clearPicData() {
        picData.clear();
        delectDir.clear();
    }

    /** Removes the picture at index from the selection. */
    static void remove(int index) {
        String path = drr.remove(index);
        bmp.remove(index);
        max--;
        Iterator<Map.Entry<String, String>> iter = picData.entrySet().iterator();
        while (iter.hasNext()) {
            if (path.equals(iter.next().getValue())) {
                iter.remove();
            }
        }
        delectDir.add(path);
    }

    /** Decodes path scaled down so that its longer side is at most 1000 px. */
    static Bitmap revitionImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > 1000) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
