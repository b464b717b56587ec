package com.teldelor.weixiao.event.im;

/**
 * Settings model of the IM SDK, kept by WeiXiaoApplication.
 */
public abstract class HXSDKModel {
}
