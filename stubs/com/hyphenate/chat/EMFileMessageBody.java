// Stand-in for the Hyphenate IM SDK's EMFileMessageBody (a body with a file: local path and remote URL).
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Name and path come from a non-null file; read leaves absent keys null.
 */
public abstract class EMFileMessageBody extends EMMessageBody {
    String fileName;
    String localUrl;
    String remoteUrl;

    EMFileMessageBody(File file) {
        if (file != null) {
            fileName = file.getName();
            localUrl = file.getAbsolutePath();
        }
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    @Override
    void write(JSONObject o, boolean local) throws JSONException {
        o.put("name", fileName).put("remote", remoteUrl);
        if (local) {
            o.put("local", localUrl);
        }
    }

    @Override
    void read(JSONObject o) {
        fileName = o.optString("name", null);
        remoteUrl = o.optString("remote", null);
        localUrl = o.optString("local", null);
    }
}
