package com.taltalio.open.treasure;

/**
 * 夺宝 SDK 的常量接口（目前没有常量）
 */
public interface Constant {
}
