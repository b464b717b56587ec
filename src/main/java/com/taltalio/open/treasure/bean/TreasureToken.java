package com.taltalio.open.treasure.bean;

/**
 * 夺宝用户授权：access_token 及其有效期（秒）
 */
public class TreasureToken {
    public String access_token;
    public int expires_in;
}
