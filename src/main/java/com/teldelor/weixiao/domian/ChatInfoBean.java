/*
 * Pairs a chat partner's uid with the nickname and picture address shown for them; toString prints
 * all three quoted.
 */
package com.teldelor.weixiao.domian;

public class ChatInfoBean {
    public String uid;
    public String nickName;
    public String picUrl;


    @Override
    public String toString() {
        return "ChatInfoBean{" +
                "uid='" + uid + '\'' +
                ", nickName='" + nickName + '\'' +
                ", picUrl='" + picUrl + '\'' +
                '}';
    }
}
