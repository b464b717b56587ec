/*
 * Decodes a chat image bitmap on a background thread and fits it into an ImageView whose longer
 * side is capped at maxHW. doInBackground copies its positional arguments into fields and decodes
 * the thumbnail, or the local full-size file for a sent message. onPostExecute then reads those
 * same fields on the UI thread. A decoded bitmap is sized, shown and cached, while a null result
 * on a failed message may start an attachment download.
 */
package com.teldelor.weixiao.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.teldelor.weixiao.utils.CommonUtils;
import com.teldelor.weixiao.utils.ImageCache;
import com.teldelor.weixiao.utils.L;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.util.ImageUtils;

import java.io.File;

public class LoadImageTask extends AsyncTask<Object,Void,Bitmap>{
    private ImageView iv=null;
    String localFullSizePath=null;
    String thumbnailPath=null;
    String remotePath=null;
    EMMessage.ChatType chatType;
    EMMessage message=null;
    Activity activity;
    float maxHW;
    @Override
    protected Bitmap doInBackground(Object... params) {
        thumbnailPath = (String) params[0];
         localFullSizePath = (String) params[1];
         remotePath = (String) params[2];
        chatType = (EMMessage.ChatType) params[3];
        iv = (ImageView) params[4];
        activity = (Activity) params[5];
        message= (EMMessage) params[6];
        maxHW= (float) params[7];
        File file = new File(thumbnailPath);
        if (file.exists()) {
            return ImageUtils.decodeScaleImage(thumbnailPath, 7200, 720);
        } else {
            if (message.direct() == EMMessage.Direct.SEND) {
                return ImageUtils.decodeScaleImage(localFullSizePath, 480, 480);
            }
    }
    return null;
    }

    @Override
    protected void onPostExecute(Bitmap image) {

        if (image != null) {

            setShowImageSize(image, iv);
            iv.setImageBitmap(image);
            ImageCache.getInstance().put(thumbnailPath, image);

        } else {
            L.e(message.status().toString()+">>"+ EMMessage.Status.FAIL);
            // A download starts only for a failed message while the network is connected, and it
            // runs on a plain thread.
            if (message.status() == EMMessage.Status.FAIL) {
                if (CommonUtils.isNetWorkConnected(activity)) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            EMClient.getInstance().chatManager().downloadAttachment(message);
                        }
                    }).start();
                }
            }
        }

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    /**
     * 根据具体图片动态设置图片大小
     */
    private void setShowImageSize(Bitmap bitmap,ImageView iv) {

        if(bitmap == null || iv == null){

            return;
        }
        // Both guards return before the divisions below, so a zero-sized bitmap leaves the layout
        // unchanged.
        if(bitmap.getWidth() == 0 || bitmap.getHeight() == 0){

            return;
        }
        float proportion = 1.0f;
        float height = bitmap.getHeight();
        float width = bitmap.getWidth();
        proportion = height/width ;
        FrameLayout.LayoutParams mLayoutParams;
        // The longer side becomes maxHW and the other side keeps the aspect ratio. With maxHW 300,
        // a bitmap 200 wide and 400 high gives 150 by 300, and one 400 wide and 200 high gives 300
        // by 150. A square takes the else branch and becomes 300 by 300.
        if(proportion > 1){
            proportion = width /height;
            int displayImageWidth = (int)(maxHW * proportion);
            int displayImageHeight = (int)maxHW;
            mLayoutParams = new FrameLayout.LayoutParams(displayImageWidth, displayImageHeight);
        }else{
            int displayImageWidth = (int)maxHW ;
            int displayImageHeight = (int) (maxHW * proportion);
            mLayoutParams = new FrameLayout.LayoutParams(displayImageWidth, displayImageHeight);
        }
        iv.setLayoutParams(mLayoutParams);
    }
}
