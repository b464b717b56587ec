/*
 * Groups three records of one user: the profile info with its nested school, the phone account,
 * and the weixin record.
 */
package com.teldelor.weixiao.domian;

public class UserInfoBean {

    public InfoEntity info;
    public AccountEntity account;
    public WeixinEntity weixin;



    public static class InfoEntity {

        public String nickname;
        public String uid;
        public String avatar;
        /**
         * cash is a double here, while frozen_cash, drawal and inflation_cash stay Strings; uid,
         * school_id, createtime and ticket_num are Strings too.
         */
        public double cash;
        public String signature;
        public int gender;

        public SchoolEntity school;
        public int level;
        public String createtime;
        public String birth_date;

        public String school_id;
        public int status;
        public String ticket_num;
        public String location;

        public String frozen_cash;
        public String drawal;
        public String inflation_cash;

        public int mrcert;

        public static class SchoolEntity {

            public String city;
            public String school_name;
            public String longitude;
            public String latitude;
            public String province;
        }
    }

    public static class AccountEntity {
        public int uid;
        public String phone;
        public int createtime;
    }

    /**
     * uid and createtime are ints in both the account and weixin records, unlike the String uid in
     * info.
     */
    public static class WeixinEntity {
        public int uid;
        public String openid;
        public String nickname;
        public int itemtype;
        public int createtime;
        public int regbool;
    }


}
