/*
 * Wraps one user's info: profile fields, wallet amounts as Strings, and counters such as coins,
 * gems, points and experience as ints.
 */
package com.teldelor.weixiao.domian;

public class User {

    public InfoEntity info;

    /**
     * Unlike AccountBean, height, weight and school_id are ints here, so values copied between the
     * two need conversion.
     */
    public static class InfoEntity {

        public int uid;
        public String avatar;
        public String nickname;
        public String cash;
        public String frozen_cash;
        public String drawal;
        public String inflation_cash;
        public String invite_cash;
        public String withdraw; //可提现余额
        public String income;   //累计收益
        public int school_id;  //学校id
        public String location;
        public int gender;
        public int status;
        public int treasure_coin;   //光年币
        public int gemstone;    //宝石
        public int integration;     //积分
        public int experience;      //经验值
        public int vip_level;       //vip等级
        public int level;
        public String birth_date;
        public String signature;
        public String phone;

        public int createtime;
        public int modifytime;
        public int verified;
        public int height;
        public int weight;
        public String skills;

        public int mrcert;
    }

}
