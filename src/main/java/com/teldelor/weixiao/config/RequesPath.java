package com.teldelor.weixiao.config;

/**
 * Marker interface implemented by the app's classes; no constant of it is used.
 */
public interface RequesPath {
}
