package com.pelvilio.drm.common;

/**
 * Application main configuration
 */
public final class AppConfig extends BaseConfig {

}
