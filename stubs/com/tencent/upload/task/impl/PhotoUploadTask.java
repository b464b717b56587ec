// Stand-in for the Tencent cloud upload SDK's PhotoUploadTask: a picture to upload.
package com.tencent.upload.task.impl;

import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;

public class PhotoUploadTask extends ITask {
    public PhotoUploadTask(String filePath, IUploadTaskListener listener) {
        super(filePath, listener);
    }

    // The backend replacement stores the file under its own name and asks for no bucket, id or signature,
    // so these three are taken and not used.
    public void setBucket(String bucket) {
    }

    public void setFileId(String fileId) {
    }

    public void setAuth(String sign) {
    }
}
