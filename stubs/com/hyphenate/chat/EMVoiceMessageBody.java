// Stand-in for the Hyphenate IM SDK's EMVoiceMessageBody (a recorded voice file and its length in seconds).
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class EMVoiceMessageBody extends EMFileMessageBody {
    private int length;

    public EMVoiceMessageBody(File voiceFile, int length) {
        super(voiceFile);
        this.length = length;
    }

    public int getLength() {
        return length;
    }

    @Override
    void write(JSONObject o, boolean local) throws JSONException {
        super.write(o, local);
        o.put("length", length);
    }

    @Override
    void read(JSONObject o) {
        super.read(o);
        length = o.optInt("length");
    }

    @Override
    public String toString() {
        return "voice:" + length + "s";
    }
}
