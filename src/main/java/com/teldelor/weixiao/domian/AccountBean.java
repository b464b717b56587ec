/*
 * Holds the signed-in account's profile, token and wallet figures as plain public fields with no
 * logic. It is Serializable, so an instance can be written out or passed whole between components.
 */
package com.teldelor.weixiao.domian;

import java.io.Serializable;

/**
 * 账号的bean实体
 */
public class AccountBean implements Serializable{
    public String token;
    public String uid;
    public String nickname;
    public String avatar;
    public String skills;
    public String signature;
    public long createtime;
    public int status;

    public int gender;
    public String cash;             //钱包的余额
    public String drawal;           //累计提现
    public String inflation_cash;   //累计充值
    public String frozen_cash;      //冻结金额
    public String birth_date;
    public int mrcert;
    public String location;
    public int level;
    public String height;
    public String weight;

    public String auth_code;



}
