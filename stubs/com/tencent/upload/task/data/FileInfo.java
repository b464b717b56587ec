// Stand-in for the Tencent cloud upload SDK's FileInfo: where an uploaded file can be fetched.
package com.tencent.upload.task.data;

public class FileInfo {
    public String url;
}
