/*
 * Pairs a stage number string with a shop count. Unlike the other beans here, its fields are
 * private and reached through getters and setters. toString prints both, quoting the stage number.
 */
package com.teldelor.weixiao.domian;

public class ShopInfoBean {
    private String stageNo;
    private int shopNumber;

    public ShopInfoBean() {
    }

    public ShopInfoBean(String stageNo, int shopNumber) {
        this.stageNo = stageNo;
        this.shopNumber = shopNumber;
    }

    public String getStageNo() {
        return stageNo;
    }

    public void setStageNo(String stageNo) {
        this.stageNo = stageNo;
    }

    public int getShopNumber() {
        return shopNumber;
    }

    public void setShopNumber(int shopNumber) {
        this.shopNumber = shopNumber;
    }

    @Override
    public String toString() {
        return "ShopInfoBean{" +
                "stageNo='" + stageNo + '\'' +
                ", shopNumber=" + shopNumber +
                '}';
    }
}
