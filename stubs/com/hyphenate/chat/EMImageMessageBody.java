// Stand-in for the Hyphenate IM SDK's EMImageMessageBody (the picture itself serves as its thumbnail).
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Thumbnail path is saved only locally; a copy without it reads back null.
 */
public class EMImageMessageBody extends EMFileMessageBody {
    String thumbnailLocalPath;

    public EMImageMessageBody(File imageFile) {
        super(imageFile);
        thumbnailLocalPath = localUrl;
    }

    public String thumbnailLocalPath() {
        return thumbnailLocalPath;
    }

    @Override
    void write(JSONObject o, boolean local) throws JSONException {
        super.write(o, local);
        if (local) {
            o.put("thumb", thumbnailLocalPath);
        }
    }

    @Override
    void read(JSONObject o) {
        super.read(o);
        thumbnailLocalPath = o.optString("thumb", null);
    }

    @Override
    public String toString() {
        return "image:" + fileName;
    }
}
