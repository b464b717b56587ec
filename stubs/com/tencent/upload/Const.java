// Stand-in for the Tencent cloud upload SDK's Const (file kinds an UploadManager serves).
package com.tencent.upload;

public class Const {
    public enum FileType {Photo}
}
