// Stand-in for the Tencent cloud upload SDK's UploadManager: sends the file to the backend replacement
// (POST ${weixiao.server}/upload/file?name=...) on a worker thread and tells the task's listener the URL.
package com.tencent.upload;

import android.content.Context;

import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.data.FileInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UploadManager {
    /**
     * All four arguments are ignored, and each upload reads its destination from the
     * weixiao.server system property instead.
     */
    public UploadManager(Context context, String appId, Const.FileType fileType, String persistenceId) {
    }

    /** Starts the upload on a worker thread; the listener hears the outcome there. */
    public boolean upload(final ITask task) {
        Thread worker = new Thread(() -> run(task), "upload");
        worker.setDaemon(true);
        worker.start();
        return true;
    }

    private void run(ITask task) {
        IUploadTaskListener listener = task.getListener();
        String server = System.getProperty("weixiao.server");
        File file = task.getFilePath() == null ? null : new File(task.getFilePath());
        int code;
        String message;
        try {
            if (server == null || server.isEmpty()) {
                code = -1;
                message = "weixiao.server is not set";
            } else if (file == null || !file.isFile()) {
                code = -2;
                message = "no such file: " + task.getFilePath();
            } else {
                listener.onUploadStateChange(ITask.TaskState.CONNECTING);
                HttpURLConnection c = (HttpURLConnection) new URL(server + "/upload/file?name="
                        + URLEncoder.encode(file.getName(), "UTF-8")).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(30000);
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/octet-stream");
                c.setFixedLengthStreamingMode(file.length());
                listener.onUploadStateChange(ITask.TaskState.SENDING);
                long sent = 0;
                try (InputStream in = new FileInputStream(file); OutputStream out = c.getOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        sent += n;
                        listener.onUploadProgress(file.length(), sent);
                    }
                }
                code = c.getResponseCode();
                if (code == 200) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = c.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                    }
                    JSONObject answer = new JSONObject(body.toString("UTF-8"));
                    JSONObject data = answer.optJSONObject("data");
                    // Success needs an answer shaped as {code: 0, data: {url: ...}}, and any other
                    // answer ends in onUploadFailed with its code (or -3) and its msg.
                    if (answer.optInt("code", -1) == 0 && data != null && data.has("url")) {
                        FileInfo info = new FileInfo();
                        info.url = data.getString("url");
                        listener.onUploadStateChange(ITask.TaskState.SUCCEED);
                        listener.onUploadSucceed(info);
                        return;
                    }
                    code = answer.optInt("code", -3);
                    message = answer.optString("msg", "no url in the answer");
                } else {
                    message = "HTTP " + code;
                }
            }
        } catch (IOException | org.json.JSONException e) {
            code = -3;
            message = String.valueOf(e.getMessage());
        }
        listener.onUploadStateChange(ITask.TaskState.FAILED);
        // A caller that uploads again at once on failure is kept from spinning by the pause.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            return;
        }
        listener.onUploadFailed(code, message);
    }
}
