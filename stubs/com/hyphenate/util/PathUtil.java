// Stand-in for the Hyphenate IM SDK's PathUtil: the signed-in user's image and voice folders under the app's files dir.
package com.hyphenate.util;

import android.content.Context;

import com.hyphenate.chat.EMClient;

import java.io.File;

public class PathUtil {
    private static final PathUtil instance = new PathUtil();

    public static PathUtil getInstance() {
        return instance;
    }

    public File getImagePath() {
        return folder("image");
    }

    public File getVoicePath() {
        return folder("voice");
    }

    private File folder(String kind) {
        Context context = EMClient.getInstance().getContext();
        // The external files dir, when there is one, so that a camera app can write a shot into it.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        String user = EMClient.getInstance().getCurrentUser();
        File folder = new File(base, "hyphenate/" + (user != null ? user : "guest") + "/" + kind);
        folder.mkdirs();
        return folder;
    }
}
