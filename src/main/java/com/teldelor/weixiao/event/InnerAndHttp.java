package com.teldelor.weixiao.event;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.config.InnerType;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.ui.PayDetailsActivity;
import com.teldelor.weixiao.ui.WebActivity;
import com.teldelor.weixiao.ui.YYDuoBaoActivity;
import com.teldelor.weixiao.ui.chat.SingleChatActivity;
import com.teldelor.weixiao.ui.reward.CommentsActivity;
import com.teldelor.weixiao.ui.reward.DemandDetailsActivity;

public class InnerAndHttp implements InnerType,Constant,RequesPath {
    public static void innerOrHttp(Context context, String mUrl) {
        innerOrHttp(context,mUrl,false);
    }
    public static void innerOrHttp(Context context, String mUrl,boolean isNewTask) {
        // splitInner returns the input unchanged for non-inner addresses, so equality is the test
        // for an ordinary web address.
        String url = splitInner(mUrl);
        if (url.equals(mUrl)) startHtml(context, url,isNewTask);
        else {
            Intent intent = null;
            if ("latest_lottery".equals(url) ||
                    "user_info".equals(url) ||
                    "share_order".equals(url) ||
                    "shop_cart".equals(url)) {//夺宝界面走这里
                return;
            }
            else if ("category".equals(url)) {//分类跳转
            } else if (url.indexOf("?") != -1) {//双参跳转
                String inner = url.substring(0, url.indexOf("?"));//?之前的参数
                String conten = url.substring(url.indexOf("=") + 1).split("&")[0];//第一个=之后的参数
                if ("pay".equals(inner)) {//支付详情
                    intent = new Intent(context, PayDetailsActivity.class);//订单支付
                    intent.putExtra("order_no", conten);
                }else if ("demandOrder".equals(inner)){
                    intent = new Intent(context, DemandDetailsActivity.class);//悬赏详情
                    intent.putExtra("DemandDetailsOrder", conten);
                }else if("demand_rated".equals(inner)){
                    intent = new Intent(context, CommentsActivity.class);//评论界面
                    intent.putExtra("ORDER_NO", conten);
                }else if("callIM".equals(inner)){
                    intent = new Intent(context, SingleChatActivity.class);//聊天界面
                    intent.putExtra("userId", conten);
                }else if("order_rated".equals(inner)){
                    intent = new Intent(context, DemandDetailsActivity.class);//悬赏详情
                    intent.putExtra("DemandDetailsOrder", conten);
                }

            }
            // When no branch built an intent, such as an unlisted query target or a target without
            // '?', nothing is started.
            if(isNewTask && intent != null){
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            if (intent != null) {
                context.startActivity(intent);
            }
        }

    }

    /**
     * Runs the domain check first, so a matching address never reaches WebActivity.
     */
    private static void startHtml(Context context, String url,boolean isNewTask) {
        if (!openYYSDK(context, url, isNewTask)){
            Intent intent = new Intent(context, WebActivity.class);
            if(isNewTask){
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtra("requestType", url);
            context.startActivity(intent);
        }
    }

    //分析自定义标签，inner://开头的返回其后的内容，否则原样返回
    private static String splitInner(String mUrl) {
        String url = mUrl;
        if ("inner:".equals(mUrl.split("//")[0])) {
            url = mUrl.substring(mUrl.indexOf("//") + 2);
        }
        return url;
    }

    /**
     * uid is appended only for WebActivity; the domain check sees the address without it, and no
     * new-task flag is set.
     */
    public static void startHtml(Activity context, String url,String uid) {
        if(!openYYSDK(context,url)){
            Intent intent = new Intent(context, WebActivity.class);
            intent.putExtra("requestType", url+uid);
            context.startActivity(intent);
        }

    }
    public static void startHtml(Activity context, String url) {
        // Passing "" selects the String overload above, so WebActivity gets the address unchanged.
        startHtml(context,url,"");
    }

    // 夺宝站点的url用夺宝界面打开
    public static boolean openYYSDK(Context context, String mUrl) {
        return openYYSDK(context, mUrl, false);
    }

    public static boolean openYYSDK(Context context, String mUrl, boolean isNewTask) {

        Uri uri = Uri.parse(mUrl);
        uri.getHost(); //获取请求的主机域名

        // Matches a host that equals either domain or ends with a dot followed by one. A subdomain
        // therefore matches, but a host that merely ends with the same letters does not.
        String regEx ="(^|(.*\\.)+)(17kuaiqiang\\.com|hujiaozhuli\\.com)$";

        // An address without a host parses to a null host and returns false, letting callers fall
        // back to WebActivity.
        if (uri.getHost() != null && uri.getHost().matches(regEx))//判断是否本站url
        {
            Intent intent = new Intent(context,
                    YYDuoBaoActivity.class);
            intent.putExtra("open_url", mUrl);//本站请求地址
            if (isNewTask) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        }
        return false;
    }
}
