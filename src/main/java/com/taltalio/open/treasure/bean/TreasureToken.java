package com.taltalio.open.treasure.bean;

/**
 * 夺宝用户授权
 */
public class TreasureToken {
}
