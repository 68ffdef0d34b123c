/*
 * Static holder of the client Config supplied through setConfig. Until a Config is set, the
 * getters that read it return null, false or an empty string, and several feature checks return
 * false regardless of configuration.
 */
package com.kwai.opensdk.allin.internal.manager;

import com.kwai.opensdk.allin.client.Config;

import java.util.Collection;

/**
 * 配置信息
 */

public class ConfigManager {

    public static boolean isCertRequired() {
        return false;
    }

    public static boolean isCertForce() {
        return false;
    }

    public static boolean needAntiAddiction() {
        return false;
    }

    public static boolean needAntiAddictionCustomUi(){
        return false;
    }

    /**
     * Public and set by plain assignment, so every getter sees later changes made to the same
     * Config object.
     */
    public static Config sConfig;

    public static void setConfig(Config config) {
        sConfig = config;
    }

    public static Collection<String> getTempScope() {
        if (sConfig == null) {
            return null;
        } else {
            return sConfig.getScope();
        }
    }

    public static boolean isDisableMoblieLogin() {
        if (sConfig == null) {
            return false;
        } else {
            return sConfig.isDisableMoblieLogin();
        }
    }

    public static boolean isFeedBackEnable() {
        return false;
    }

    public static boolean isUE4Engine() {
        if (sConfig == null) {
            return false;
        }
        return sConfig.isUE4Engine();
    }

    public static String getAppID() {
        if (sConfig == null) {
            return "";
        }
        return sConfig.getAppId();
    }

}
