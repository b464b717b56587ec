/*
 * Sends POST requests, each on a new thread. getHttpsContent posts form fields and sends the
 * status and body to the listener. sendLogJson posts a JSON body and only logs a bad status or an
 * error. Both open their connection through post, which rewrites the host with serverUrl, sets the
 * timeouts and writes the UTF-8 body. The listener field is read only when a response arrives, so
 * the listener set last receives it.
 */
package com.taltalio.open.treasure.utils;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 夺宝 SDK 的网络请求。请求在子线程中执行，回调也在子线程。
 * 系统属性 weixiao.server 有值时，请求发往该服务器（保留原地址的路径和参数）。
 */
public class NetUtils {

    /**
     * The value is in milliseconds and is used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 15000;

    private OnResponseNetFinishListener mOnResponseNetFinishListener;

    public interface OnResponseNetFinishListener {
        /**
         * 请求成功；code 为 HTTP 状态码，401 表示 token 过期
         */
        void onResponseSucceed(String result, String url, int code);

        void onResponseFailure(String result, String url, int code);
    }

    public void setOnResponseNetFinishListener(OnResponseNetFinishListener listener) {
        mOnResponseNetFinishListener = listener;
    }

    /**
     * 以表单 POST 参数到 url，结果通过监听回调（回调里的 url 为传入的 url）
     */
    public void getHttpsContent(Activity activity, Map<String, ?> params, final String url) {
        // The body is built on the calling thread, so changes made to params after this call are
        // not sent.
        final String body = formBody(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The code stays -1 when the request throws, so the exception text reaches
                // onResponseFailure.
                int code = -1;
                String result;
                try {
                    HttpURLConnection conn = post(url, "application/x-www-form-urlencoded; charset=UTF-8", body);
                    code = conn.getResponseCode();
                    // For status 400 and above the body is on the error stream, because
                    // getInputStream would throw there.
                    result = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
                    conn.disconnect();
                } catch (IOException e) {
                    L.e(url + " " + e);
                    result = e.toString();
                }
                // The listener is read once into a local, so a listener cleared from another
                // thread cannot become null between the check and the call.
                OnResponseNetFinishListener listener = mOnResponseNetFinishListener;
                if (listener == null) {
                    return;
                }
                // A 401 takes the success path with its code, so the listener can tell token
                // expiry apart from other failures. For example, 204 succeeds, while 404 or 500
                // fails.
                if ((code >= 200 && code < 300) || code == 401) {
                    listener.onResponseSucceed(result, url, code);
                } else {
                    listener.onResponseFailure(result, url, code);
                }
            }
        }).start();
    }

    /**
     * 以 JSON 正文 POST 一条日志，不回调监听
     */
    public void sendLogJson(final String url, Map<String, Object> params) {
        final String body = JsonUtil.map2json(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = post(url, "application/json; charset=UTF-8", body);
                    int code = conn.getResponseCode();
                    // Only 200 counts as delivered here, so any other status, even 201, is logged.
                    if (code != HttpURLConnection.HTTP_OK) {
                        L.e("sendLogJson " + url + " " + code);
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    L.e("sendLogJson " + url + " " + e);
                }
            }
        }).start();
    }

    private static HttpURLConnection post(String url, String contentType, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod("POST");
        // Output must be enabled before getOutputStream. Writing and closing the body sends the
        // request, and the caller then reads the response code.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        OutputStream out = conn.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return conn;
    }

    /**
     * weixiao.server 有值时，把 scheme://host[:port] 换成它
     */
    private static String serverUrl(String url) {
        String server = System.getProperty("weixiao.server");
        int start = url.indexOf("://");
        // With no server set, or a URL without "://", the URL passes through unchanged.
        if (server == null || server.length() == 0 || start < 0) {
            return url;
        }
        int end = start + 3;
        // The host part ends at the first '/', '?' or '#', or at the end of the string, so a URL
        // with no path becomes just the server.
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return server + url.substring(end);
    }

    private static String formBody(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                // Entries with a null value are left out entirely, key included, instead of being
                // sent as "null".
                if (entry.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // URLEncoder turns a space into '+', e.g. a=x y is sent as a=x+y. The pairs follow
                // the map's iteration order.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (IOException e) {
            L.e(e.toString());
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        // The whole body is decoded as UTF-8, whatever charset the response declares.
        return out.toString("UTF-8");
    }
}
