/*
 * Models a response about another user: a code, an untyped extra, and an OtherDataEntity whose
 * profile and wallet fields mirror LoginBean.DataEntity but carry no token.
 */
package com.teldelor.weixiao.domian;

public class OtherInfoBean {

    public OtherDataEntity data;
    public int code;
    public Object extra;

    public static class OtherDataEntity {

        public String avatar;
        public String birth_date;
        public String cash;
        public int createtime;
        public String drawal;

        public int experience;
        public String frozen_cash;
        public int gender;
        /**
         * height, location, modifytime, skills and weight are declared Object, so callers must
         * check the runtime type before casting them.
         */
        public Object height;
        public String inflation_cash;

        public int integration;
        public String invite_cash;
        public int level;
        public Object location;
        public Object modifytime;

        public int mrcert;
        public String nickname;
        public String phone;
        public int role;
        public String signature;
        public Object skills;

        public int status;
        public int uid;
        public int verified;
        public Object weight;

    }
}
