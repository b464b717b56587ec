// Stand-in for the Hyphenate IM SDK's EMTextMessageBody.
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Missing text reads back empty, unlike the file bodies' null.
 */
public class EMTextMessageBody extends EMMessageBody {
    private String message;

    public EMTextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    void write(JSONObject o, boolean local) throws JSONException {
        o.put("msg", message);
    }

    @Override
    void read(JSONObject o) {
        message = o.optString("msg");
    }

    @Override
    public String toString() {
        return "txt:\"" + message + "\"";
    }
}
