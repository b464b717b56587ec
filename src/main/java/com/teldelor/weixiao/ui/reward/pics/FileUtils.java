/*
 * Names the external-storage folder for temporary pictures and deletes it.
 */
package com.teldelor.weixiao.ui.reward.pics;

import android.os.Environment;

import java.io.File;

/**
 * 发布需求时图片的临时目录
 */
public class FileUtils {
    public static final String SDPATH = Environment.getExternalStorageDirectory() + "/weixiao/photo_temp/";

    /** Deletes the temporary picture folder and what it holds. */
    public static void deleteDir() {
        File dir = new File(SDPATH);
        // listFiles returns null when the folder is missing. Only direct files are deleted, and
        // File.delete removes the folder only once it is empty.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
    }
}
