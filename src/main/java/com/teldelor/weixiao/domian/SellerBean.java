/*
 * Describes a seller's shop, contact, service details and position. distance holds a numeric value
 * beside a display string, and isSelect is a boolean flag that callers set.
 */
package com.teldelor.weixiao.domian;

/**
 * 卖家的类
 */
public class SellerBean {
    public String seller_id;
    public String seller_name;
    public String address;
    public String contact;
    public String ship_service;
    public  String service_time;
    public String ads_config;
    public String school_id;
    public String longitude;
    public String latitude;
    public long createtime;
    public int modifytime;
    public int status;
    public String distance_string;
    public boolean isSelect;
    public double distance;
}
