/*
 * Holds a share target's title, brief, icon, address and timeline text.
 */
package com.teldelor.weixiao.domian;

/**
 * 发现，分享对象
 */
public class ShareBean {
    public String title;
    public String brief;
    public String icon;
    public String url;
    public String timelineContent;
}
