/*
 * Shrinks an image file in two decodes. The first decode reads only the size. A power-of-two
 * sample factor is then chosen from the longer side, the second decode loads the reduced bitmap,
 * and the bitmap is written as JPEG at quality 80. If decoding or writing fails, the source file
 * is returned, so the caller always gets a File back. delFile removes a path only when it exists.
 */
package com.taltalio.open.treasure.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 网页上传图片前的压缩
 */
public class FileUtils {

    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 80;

    /**
     * 把 srcPath 的图片缩小到长边不超过 1280 并以 JPEG 存到 destPath；失败时返回原图
     */
    public static File compressFile(String srcPath, String destPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        // If the source cannot be read, outWidth and outHeight are -1. The loop then does not run,
        // the second decode returns null, and the source file is returned.
        int side = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        // Doubles the factor until side / sample is at most 1280, e.g. a 4000 px side gives 2000,
        // then 1000, so sample is 4.
        while (side / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            L.e("图片解码失败 " + srcPath);
            return new File(srcPath);
        }
        File dest = new File(destPath);
        // A bare file name has no parent, so mkdirs is skipped for it.
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return new File(srcPath);
        } finally {
            // The bitmap is recycled in finally, so its memory is freed whether the write
            // succeeded or not.
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return dest;
    }

    public static void delFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }
}
