// Stand-in for the Tencent cloud upload SDK's PhotoUploadTask: a picture to upload.
package com.tencent.upload.task.impl;

import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;

public class PhotoUploadTask extends ITask {
    private String bucket;
    private String fileId;
    private String auth;

    public PhotoUploadTask(String filePath, IUploadTaskListener listener) {
        super(filePath, listener);
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    /** The upload signature; the backend replacement asks for none, so it is only kept. */
    public void setAuth(String sign) {
        this.auth = sign;
    }
}
