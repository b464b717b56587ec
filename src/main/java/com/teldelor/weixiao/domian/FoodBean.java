/*
 * Describes one food product for listing, with the raw price as a double next to preformatted
 * display-price and door-price strings.
 */
package com.teldelor.weixiao.domian;

/**
 * 今日美食界面的resultbean
 */
public class FoodBean {
    public int type;
    public int order_service_type;
    public String product_no;
    public String product_title;
    public String tags;
    public String product_desc;
    public long createtime;
    public long modifytime;
    public int status;
    public double price;
    public String cover_shot;
    public String show_price;//需要显示的价格
    public String door_price;//门市价格
}
