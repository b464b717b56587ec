// Stand-in for the Hyphenate IM SDK's EMChatManager: conversations kept in a per-user SQLite store, messages relayed
// through the backend replacement (POST /im/send, polled POST /im/receive, attachments through /upload/file).
package com.hyphenate.chat;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hyphenate.EMMessageListener;
import com.hyphenate.util.PathUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EMChatManager {
    private static final String TAG = "EMChatManager";
    private static final String FORM = "application/x-www-form-urlencoded";
    private static final long POLL_MS = 1000;

    private final Map<String, EMConversation> conversations = new Hashtable<String, EMConversation>();
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<EMMessageListener>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "em-send");
        t.setDaemon(true);
        return t;
    });
    private SQLiteOpenHelper store;
    private Handler mainHandler;
    private volatile int session;

    EMChatManager() {
    }

    public void addMessageListener(EMMessageListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    /** Keyed by peer id; the live map (callers synchronize on it). */
    public Map<String, EMConversation> getAllConversations() {
        return conversations;
    }

    public EMConversation getConversation(String id) {
        return id == null ? null : conversations.get(id);
    }

    public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
        synchronized (conversations) {
            EMConversation conversation = getConversation(id);
            if (conversation == null && createIfNotExists && id != null) {
                conversation = new EMConversation(id, this);
                conversations.put(id, conversation);
            }
            return conversation;
        }
    }

    /** Stores the message in its conversation and sends it in the background: INPROGRESS, then SUCCESS or FAIL. */
    public void sendMessage(final EMMessage message) {
        message.direct = EMMessage.Direct.SEND;
        if (message.from == null) {
            message.from = EMClient.getInstance().getCurrentUser();
        }
        message.status = EMMessage.Status.INPROGRESS;
        EMConversation conversation = getConversation(message.to, EMConversation.EMConversationType.Chat, true);
        if (conversation != null) {
            conversation.insertMessage(message);
            update(message);
        }
        sender.execute(() -> deliver(message));
    }

    private void deliver(EMMessage message) {
        String server = server();
        try {
            if (message.from == null || message.to == null) {
                throw new IOException("not logged in or no addressee");
            }
            if (server == null) {
                throw new IOException("weixiao.server is not set");
            }
            if (message.body instanceof EMFileMessageBody && ((EMFileMessageBody) message.body).remoteUrl == null) {
                EMFileMessageBody body = (EMFileMessageBody) message.body;
                File file = new File(body.localUrl);
                JSONObject r = new JSONObject(post(server + "/upload/file?name=" + enc(file.getName()), read(file), "application/octet-stream"));
                if (r.optInt("code", -1) != 0) {
                    throw new IOException("upload refused: " + r);
                }
                body.remoteUrl = r.getJSONObject("data").getString("url");
            }
            String form = "from=" + enc(message.from) + "&to=" + enc(message.to) + "&msg=" + enc(message.toJson(false).toString());
            JSONObject r = new JSONObject(post(server + "/im/send", form.getBytes("UTF-8"), FORM));
            if (r.optInt("code", -1) != 0) {
                throw new IOException("send refused: " + r);
            }
            message.status = EMMessage.Status.SUCCESS;
        } catch (Exception e) {
            message.status = EMMessage.Status.FAIL;
            log("send failed: " + message, e);
        }
        update(message);
    }

    /** Fetches the file of a received image or voice message to the local path; blocking. */
    public void downloadAttachment(EMMessage message) {
        fetch(message);
        update(message);
    }

    private void fetch(EMMessage message) {
        if (!(message.body instanceof EMFileMessageBody)) {
            return;
        }
        EMFileMessageBody body = (EMFileMessageBody) message.body;
        if (body.localUrl == null) {
            File dir = message.type == EMMessage.Type.IMAGE ? PathUtil.getInstance().getImagePath() : PathUtil.getInstance().getVoicePath();
            body.localUrl = new File(dir, message.msgId + "_" + (body.fileName != null ? body.fileName : "file")).getAbsolutePath();
            if (body instanceof EMImageMessageBody) {
                ((EMImageMessageBody) body).thumbnailLocalPath = body.localUrl;
            }
        }
        try {
            String server = server();
            String url = server != null ? body.remoteUrl.replaceFirst("^[A-Za-z]+://[^/]+", server) : body.remoteUrl;
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            if (c.getResponseCode() != 200) {
                throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
            }
            File file = new File(body.localUrl);
            file.getParentFile().mkdirs();
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            message.status = EMMessage.Status.SUCCESS;
        } catch (Exception e) {
            log("download failed: " + message, e);
            message.status = EMMessage.Status.FAIL;
        }
    }

    // ---- the signed-in user's session: store and receiver ----

    void open(Context context, String user) {
        close();
        List<EMConversation> loaded = new ArrayList<EMConversation>();
        final int current;
        synchronized (this) {
            current = ++session;
            mainHandler = new Handler(Looper.getMainLooper());
            store = new SQLiteOpenHelper(context, "em_" + user + ".db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE msg (seq INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT UNIQUE, conv TEXT, unread INTEGER, json TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
            // Each stored conversation starts with its newest message loaded.
            Cursor c = store.getReadableDatabase().rawQuery(
                    "SELECT conv, json, unread FROM msg WHERE seq IN (SELECT MAX(seq) FROM msg GROUP BY conv)", null);
            try {
                while (c.moveToNext()) {
                    EMConversation conversation = new EMConversation(c.getString(0), this);
                    conversation.getAllMessages().add(parse(c.getString(1), c.getInt(2)));
                    loaded.add(conversation);
                }
            } finally {
                c.close();
            }
        }
        for (EMConversation conversation : loaded) {
            conversations.put(conversation.getUserName(), conversation);
        }
        if (server() != null) {
            Thread receiver = new Thread(() -> poll(current, user), "em-receive");
            receiver.setDaemon(true);
            receiver.start();
        }
    }

    void close() {
        synchronized (this) {
            session++;
            if (store != null) {
                store.close();
                store = null;
            }
        }
        conversations.clear();
    }

    /**
     * New messages are fetched here by polling the relay once a second for as long as the session
     * number is unchanged, unlike the SDK, which gets them pushed over its open connection.
     */
    private void poll(int current, String user) {
        while (current == session) {
            String server = server();
            if (server == null) {
                return;
            }
            try {
                JSONObject r = new JSONObject(post(server + "/im/receive", ("user=" + enc(user)).getBytes("UTF-8"), FORM));
                JSONArray data = r.optJSONArray("data");
                if (data != null && data.length() > 0) {
                    final List<EMMessage> received = new ArrayList<EMMessage>();
                    for (int i = 0; i < data.length(); i++) {
                        EMMessage m = EMMessage.fromJson(data.getJSONObject(i));
                        m.direct = EMMessage.Direct.RECEIVE;
                        m.unread = true;
                        m.status = EMMessage.Status.SUCCESS;
                        if (m.body instanceof EMFileMessageBody) {
                            fetch(m);
                        }
                        received.add(m);
                    }
                    // Listeners are called on the main thread in this stub, while the SDK calls
                    // onMessageReceived on a background thread.
                    mainHandler.post(() -> {
                        if (current != session) {
                            return;
                        }
                        for (EMMessage m : received) {
                            getConversation(m.from, EMConversation.EMConversationType.Chat, true).insertMessage(m);
                        }
                        for (EMMessageListener listener : listeners) {
                            listener.onMessageReceived(received);
                        }
                    });
                }
            } catch (Exception e) {
                log("receive failed", e);
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ---- the store (an absent store, before sign-in, answers -1 / nothing) ----

    synchronized int count(String conversation, boolean unreadOnly) {
        if (store == null) {
            return -1;
        }
        Cursor c = store.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM msg WHERE conv = ?"
                + (unreadOnly ? " AND unread = 1" : ""), new String[]{conversation});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    synchronized void markRead(String conversation) {
        if (store != null) {
            store.getWritableDatabase().execSQL("UPDATE msg SET unread = 0 WHERE conv = ?", new Object[]{conversation});
        }
    }

    synchronized List<EMMessage> loadPage(String conversation, String startMsgId, int pageSize) {
        List<EMMessage> page = new ArrayList<EMMessage>();
        if (store == null) {
            return page;
        }
        Cursor c = startMsgId == null
                ? store.getReadableDatabase().rawQuery("SELECT json, unread FROM msg WHERE conv = ? ORDER BY seq DESC LIMIT ?",
                new String[]{conversation, String.valueOf(pageSize)})
                : store.getReadableDatabase().rawQuery("SELECT json, unread FROM msg WHERE conv = ? AND seq < "
                + "(SELECT seq FROM msg WHERE id = ?) ORDER BY seq DESC LIMIT ?", new String[]{conversation, startMsgId, String.valueOf(pageSize)});
        try {
            while (c.moveToNext()) {
                page.add(parse(c.getString(0), c.getInt(1)));
            }
        } finally {
            c.close();
        }
        Collections.reverse(page);
        return page;
    }

    synchronized void store(String conversation, EMMessage message) {
        if (store != null) {
            store.getWritableDatabase().execSQL("INSERT OR IGNORE INTO msg (id, conv, unread, json) VALUES (?, ?, ?, ?)",
                    new Object[]{message.msgId, conversation, message.unread ? 1 : 0, message.toJson(true).toString()});
        }
    }

    synchronized void update(EMMessage message) {
        if (store != null) {
            store.getWritableDatabase().execSQL("UPDATE msg SET json = ? WHERE id = ?",
                    new Object[]{message.toJson(true).toString(), message.msgId});
        }
    }

    synchronized void delete(String msgId) {
        if (store != null) {
            store.getWritableDatabase().execSQL("DELETE FROM msg WHERE id = ?", new Object[]{msgId});
        }
    }

    private static EMMessage parse(String json, int unread) {
        try {
            EMMessage m = EMMessage.fromJson(new JSONObject(json));
            m.unread = unread == 1;
            if (m.status == EMMessage.Status.INPROGRESS) {
                m.status = EMMessage.Status.FAIL;
            }
            return m;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    private static String server() {
        String server = System.getProperty("weixiao.server");
        return server == null || server.isEmpty() ? null : server;
    }

    private static String post(String url, byte[] body, String contentType) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        if (c.getResponseCode() != 200) {
            throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        }
    }

    private static byte[] read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    private static String enc(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static void log(String what, Exception e) {
        if (EMClient.debugMode) {
            Log.w(TAG, what, e);
        }
    }
}
