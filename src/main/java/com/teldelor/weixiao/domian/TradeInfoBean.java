/*
 * Wraps a list of trade records with a result code and an untyped extra; each record's cash stays
 * a String.
 */
package com.teldelor.weixiao.domian;

import java.util.ArrayList;

public class TradeInfoBean {

    public ArrayList<TradeEntity> data;
    public int code;
    public Object extra;

    public static class TradeEntity {
        public String item_title;
        public String item_type;
        public String cash;
        public int trade_status;
        public String water_id;
        public int createtime;
    }
}
