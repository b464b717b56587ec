/*
 * Sends POST requests built either as a URL-encoded form or as JSON, and reports each answer to
 * one registered listener. The public methods build the body and call send, which resolves the
 * target server, runs the connection on a new thread, and reads the body from the success or error
 * stream. deliver then posts the outcome to the main thread, where the listener gets succeed for a
 * 2xx status and failure otherwise. The listener field is the only state shared between the caller
 * and the worker threads, and it is read when the answer is delivered.
 */
package com.teldelor.weixiao.https;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teldelor.weixiao.utils.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP client of the app. Each request runs on its own background thread; the answer is handed
 * to the listener on the main thread together with the url exactly as the caller passed it.
 * When the system property "weixiao.server" is set, the request goes to that server with the
 * url's path and query (the host is dropped).
 */
public class NetUtils {

    /**
     * Failure also covers exceptions, which arrive with code 0 and the exception message as
     * result.
     */
    public interface OnResponseNetFinishListener {
        void onResponseSucceed(String result, String url, int code);

        void onResponseFailure(String result, String url, int code);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One listener per instance; setting a new one replaces the old, also for requests already in
     * flight.
     */
    private OnResponseNetFinishListener mListener;

    public NetUtils(Context context) {
    }

    public void setOnResponseNetFinishListener(OnResponseNetFinishListener listener) {
        mListener = listener;
    }

    //表单提交
    public void requestHttpClient(String url, Map<String, String> params) {
        // Same body and content type as checkinterface; the two differ only in parameter type.
        send(url, formBody(params), "application/x-www-form-urlencoded; charset=UTF-8");
    }

    //日志, 字符串参数
    public void checkinterface(String url, HashMap<String, String> params) {
        send(url, formBody(params), "application/x-www-form-urlencoded; charset=UTF-8");
    }

    //日志, 参数可嵌套, 以json提交
    public void checkinterfaces(String url, Map<String, Object> params) {
        // A null map is sent as an empty map converted by JsonUtil.map2json.
        send(url, JsonUtil.map2json(params == null ? new HashMap<String, Object>() : params),
                "application/json; charset=UTF-8");
    }

    private static String formBody(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // '&' goes only between pairs, so one pair gives "k=v" and a null or empty map
                // gives an empty body.
                if (sb.length() > 0) sb.append('&');
                sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            }
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            // Null keys or values are sent as empty strings; spaces become '+' and other unsafe
            // characters %XX.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String target(String url) throws Exception {
        String server = System.getProperty("weixiao.server");
        if (server == null || server.length() == 0) return url;
        // getFile keeps path and query, so a url with path /a/b?c=1 goes to the server plus
        // "/a/b?c=1"; an empty path becomes "/".
        String file = new URL(url).getFile();
        return server + (file.startsWith("/") ? file : "/" + file);
    }

    private void send(final String url, final String body, final String contentType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Defaults for a request that fails before any response: code 0, not ok.
                int code = 0;
                String result = "";
                boolean ok = false;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(target(url)).openConnection();
                    conn.setConnectTimeout(10 * 1000);
                    conn.setReadTimeout(30 * 1000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", contentType);
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    code = conn.getResponseCode();
                    ok = code >= 200 && code < 300;
                    // Non-2xx answers read the error stream, which may be null; read then returns
                    // "".
                    result = read(ok ? conn.getInputStream() : conn.getErrorStream());
                    conn.disconnect();
                } catch (Exception e) {
                    // String.valueOf turns a missing message into the text "null".
                    result = String.valueOf(e.getMessage());
                }
                // Runs after both the success and the failure path, so every request produces one
                // callback when a listener is set.
                deliver(ok, result, url, code);
            }
        }).start();
    }

    private void deliver(final boolean ok, final String result, final String url, final int code) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, so one set after the request was sent
                // still gets the answer; with none, the answer is dropped.
                OnResponseNetFinishListener l = mListener;
                if (l == null) return;
                if (ok) {
                    l.onResponseSucceed(result, url, code);
                } else {
                    l.onResponseFailure(result, url, code);
                }
            }
        });
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        in.close();
        // The body is decoded as UTF-8 whatever charset the server names.
        return bos.toString("UTF-8");
    }
}
