/*
 * Describes one reward order from a list: the requester, message, fees, pictures, place and
 * status. Fees, times, distance and coordinates are all Strings, so any arithmetic or sorting
 * needs parsing first.
 */
package com.teldelor.weixiao.domian;

import java.util.ArrayList;

/**
 * 悬赏订单
 */
public class RewardBean {
    public String demand_order_no;
    public int supplier_role;
    public String supplier_uid;
    public String nickname;
    public String demand_message;
    public String keyword;
    public String std_keyword;
    public String service_scope;
    public String tip_fee;
    public String tip_fee_desc;
    public String prepaid_fee;
    public ArrayList<String> pics;
    public String createtime;
    public String expire_time;
    public String finish_time;
    public String address;
    public String start_time;
    public int status;
    public String distance;
    public String distance_desc;
    public String latitude;
    public String longitude;
    public String uid;
    public String avatar;
    public int type;



}
