/*
 * Models the detail of a single order for the payment screen: the order and its products, the
 * seller, and the payment options the user can pick from. Each option group (pay tools, balance,
 * treasure coin) carries its own selected flag, and balance and treasure coin also carry a
 * disabled flag. The screen's choice state therefore lives in these objects. Lists stay null until
 * assigned.
 */
package com.teldelor.weixiao.domian;

import java.util.ArrayList;

/**
 * 单笔订单详情
 */
public class PayDemailBean {

    public ArrayList<PayToolsEntity> pay_tools;
    public String product_detail;
    public CaptionEntity product_caption;
    public String module;
    public BalanceEntity balance;

    public String card;
    public LogSetting log_setting;
    public ProductTotal product_total;
    public TreasureEntity treasure_coin;
    public OrderEntity order;

    public int ticket_num;

    public SellerBean seller;
    public ArrayList<ProductsEntity> products;


    public static class PayToolsEntity {

        public String name;
        public String icon;
        public boolean call_app;
        public String pay_name;
        public String pay_type;
        public boolean selected;

    }

    public static class CaptionEntity {

        public String title;
        public String cash_txt;
        public String remark;
    }

    public static class BalanceEntity {

        public String title;
        public boolean selected;
        public boolean disabled;
        public String remark;
        /**
         * Balance cash is a double, the treasure coin cash is an int, and the caption and total
         * amounts are preformatted text.
         */
        public double cash;
    }

    public static class LogSetting {

        public String service;
        public String pay_type;
        public String kefu_uid;
        public boolean auto;
    }

    public static class ProductTotal {

        public String cash_txt;
        public String title;
    }

    public static class TreasureEntity {

        public String remark;
        public int cash;
        public boolean selected;
        public String title;
        public boolean disabled;
    }

    public static class OrderEntity {

        public String order_no;
        public long createtime;
        public String uid;
        public int order_service_type;
        public String phone;
        public String nickname;
        public String address;
        /**
         * total_fee is a numeric amount; the cash_txt strings on the caption and total are display
         * text, not values to compute with.
         */
        public double total_fee;
    }

    public static class ProductsEntity {

        public String name;
        public int num;
        public double price;
    }
}
