// Stand-in for the Hyphenate IM SDK's EMMessage: a chat message with one body, attributes and a send status.
package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class EMMessage {
    public enum Type {TXT, IMAGE, VOICE}

    public enum ChatType {Chat, GroupChat, ChatRoom}

    public enum Direct {SEND, RECEIVE}

    public enum Status {SUCCESS, FAIL, INPROGRESS, CREATE}

    String msgId = UUID.randomUUID().toString();
    String from;
    String to;
    Type type;
    ChatType chatType = ChatType.Chat;
    Direct direct = Direct.SEND;
    volatile Status status = Status.CREATE;
    long msgTime = System.currentTimeMillis();
    boolean unread;
    EMMessageBody body;
    final Map<String, Object> attributes = new HashMap<String, Object>();

    EMMessage(Type type) {
        this.type = type;
    }

    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage(type);
        message.from = EMClient.getInstance().getCurrentUser();
        return message;
    }

    public static EMMessage createTxtSendMessage(String content, String to) {
        EMMessage message = createSendMessage(Type.TXT);
        message.to = to;
        message.body = new EMTextMessageBody(content);
        return message;
    }

    /**
     * This stub ignores sendOriginalImage and always sends the file as given, unlike the SDK,
     * where false sends a compressed copy of the image.
     */
    public static EMMessage createImageSendMessage(String filePath, boolean sendOriginalImage, String to) {
        EMMessage message = createSendMessage(Type.IMAGE);
        message.to = to;
        message.body = new EMImageMessageBody(new File(filePath));
        return message;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setReceipt(String to) {
        this.to = to;
    }

    public Type getType() {
        return type;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public Direct direct() {
        return direct;
    }

    public Status status() {
        return status;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    public EMMessageBody getBody() {
        return body;
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void setAttribute(String key, boolean value) {
        attributes.put(key, value);
    }

    public String getStringAttribute(String key, String defaultValue) {
        Object value = attributes.get(key);
        return value != null ? value.toString() : defaultValue;
    }

    /** The message as JSON; with {@code local} also the direction, status and local file paths. */
    JSONObject toJson(boolean local) {
        try {
            JSONObject o = new JSONObject();
            o.put("id", msgId).put("from", from).put("to", to).put("type", type.name())
                    .put("chatType", chatType.name()).put("time", msgTime).put("attrs", new JSONObject(attributes));
            if (body != null) {
                JSONObject b = new JSONObject();
                body.write(b, local);
                o.put("body", b);
            }
            if (local) {
                o.put("direct", direct.name()).put("status", status.name());
            }
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads {@link #toJson}; a message without a direction is one received from the peer. */
    static EMMessage fromJson(JSONObject o) {
        EMMessage m = new EMMessage(Type.valueOf(o.optString("type", "TXT")));
        m.msgId = o.optString("id", m.msgId);
        m.from = o.optString("from", null);
        m.to = o.optString("to", null);
        m.chatType = ChatType.valueOf(o.optString("chatType", "Chat"));
        m.msgTime = o.optLong("time", m.msgTime);
        m.direct = Direct.valueOf(o.optString("direct", "RECEIVE"));
        m.status = Status.valueOf(o.optString("status", "SUCCESS"));
        JSONObject attrs = o.optJSONObject("attrs");
        if (attrs != null) {
            for (Iterator<String> keys = attrs.keys(); keys.hasNext(); ) {
                String key = keys.next();
                m.attributes.put(key, attrs.opt(key));
            }
        }
        JSONObject b = o.optJSONObject("body");
        if (b != null) {
            if (m.type == Type.IMAGE) {
                m.body = new EMImageMessageBody(null);
            } else if (m.type == Type.VOICE) {
                m.body = new EMVoiceMessageBody(null, 0);
            } else {
                m.body = new EMTextMessageBody(null);
            }
            m.body.read(b);
        }
        return m;
    }

    @Override
    public String toString() {
        return "msg{id:" + msgId + ", from:" + from + ", to:" + to + ", body:" + body + "}";
    }
}
