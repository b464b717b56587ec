package com.taltalio.open.treasure.bean;

/**
 * 夺宝用户授权（OpenJoyView 只声明了这个类型的字段，没有读写它的成员）
 */
public class TreasureToken {
}
