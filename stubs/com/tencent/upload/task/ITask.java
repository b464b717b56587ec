// Stand-in for the Tencent cloud upload SDK's ITask: one file to upload and the listener told of its outcome.
package com.tencent.upload.task;

public abstract class ITask {
    public enum TaskState {CONNECTING, SENDING, SUCCEED, FAILED}

    private final String filePath;
    private final IUploadTaskListener listener;

    protected ITask(String filePath, IUploadTaskListener listener) {
        this.filePath = filePath;
        this.listener = listener;
    }

    public String getFilePath() {
        return filePath;
    }

    public IUploadTaskListener getListener() {
        return listener;
    }
}
