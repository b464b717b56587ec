// Stand-in for the Hyphenate IM SDK's EMMessageBody (base of the message bodies).
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EMMessageBody {
    /** Writes the body; local paths only when {@code local} (the device's own store). */
    abstract void write(JSONObject o, boolean local) throws JSONException;

    abstract void read(JSONObject o);
}
