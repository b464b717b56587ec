/*
 * Models a login response: a result code, a user type and a nested DataEntity holding the
 * account's profile, wallet and token. Both classes are Serializable with public fields, so code
 * can fill them by direct assignment or through the constructors. The outer toString nests the
 * inner one's output.
 */
package com.teldelor.weixiao.domian;

import java.io.Serializable;

/**
 * 登陆的结果bean
 */
public class LoginBean implements Serializable{

    public DataEntity data;
    /**
     * Result code of the login call; RequesCode.requesSucces treats 0 as success.
     */
    public int code;
    public int userType;

    public LoginBean() {
    }

    /**
     * Leaves userType at its default of 0.
     */
    public LoginBean(DataEntity data, int code) {
        this.data = data;
        this.code = code;
    }

    /**
     * Account data of the logged-in user. Here uid and createtime are ints, while AccountBean
     * keeps uid as a String and createtime as a long, so moving values between them needs
     * conversion.
     */
    public static class DataEntity implements Serializable {

        public String avatar;
        public String birth_date;
        public String cash;
        public int createtime;
        public String drawal;

        public int experience;
        public String frozen_cash;
        public int gender;
        public String inflation_cash;
        public int integration;

        public String invite_cash;
        public int level;

        public int mrcert;
        public String nickname;
        public String phone;
        public int role;
        public String signature;
        public int status;
        public String token;
        public int uid;
        public int verified;
        /**
         * These five fields are filled only by direct assignment: the full constructor takes no
         * argument for them and toString leaves them out.
         */
        public String modifytime;
        public String skills;
        public String weight;
        public String height;
        public String location;

        public DataEntity() {
        }

        /**
         * Copies each argument into the same-named field in parameter order. Many neighbouring
         * parameters share the type String or int, so a swapped pair of arguments still compiles
         * and silently fills the wrong fields.
         */
        public DataEntity(String avatar, String birth_date, String cash, int createtime, String drawal, int experience, String frozen_cash, int gender, String inflation_cash, int integration, String invite_cash, int level, int mrcert, String nickname, String phone, int role, String signature, int status, String token, int uid, int verified) {
            this.avatar = avatar;
            this.birth_date = birth_date;
            this.cash = cash;
            this.createtime = createtime;
            this.drawal = drawal;
            this.experience = experience;
            this.frozen_cash = frozen_cash;
            this.gender = gender;
            this.inflation_cash = inflation_cash;
            this.integration = integration;
            this.invite_cash = invite_cash;
            this.level = level;
            this.mrcert = mrcert;
            this.nickname = nickname;
            this.phone = phone;
            this.role = role;
            this.signature = signature;
            this.status = status;
            this.token = token;
            this.uid = uid;
            this.verified = verified;
        }

        @Override
        public String toString() {
            return "DataEntity{" +
                    "avatar='" + avatar + '\'' +
                    ", birth_date='" + birth_date + '\'' +
                    ", cash='" + cash + '\'' +
                    ", createtime=" + createtime +
                    ", drawal='" + drawal + '\'' +
                    ", experience=" + experience +
                    ", frozen_cash='" + frozen_cash + '\'' +
                    ", gender=" + gender +
                    ", inflation_cash='" + inflation_cash + '\'' +
                    ", integration=" + integration +
                    ", invite_cash='" + invite_cash + '\'' +
                    ", level=" + level +
                    ", mrcert=" + mrcert +
                    ", nickname='" + nickname + '\'' +
                    ", phone='" + phone + '\'' +
                    ", role=" + role +
                    ", signature='" + signature + '\'' +
                    ", status=" + status +
                    ", token='" + token + '\'' +
                    ", uid=" + uid +
                    ", verified=" + verified +
                    '}';
        }
    }

    @Override
    public String toString() {
        // Prints data through DataEntity.toString, or as 'null' when data is unset.
        return "LoginBean{" +
                "code=" + code +
                ", data=" + data +
                ", userType=" + userType +
                '}';
    }
}
