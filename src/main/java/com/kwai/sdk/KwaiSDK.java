/*
 * Plugs the open SDK into the AllIn host as the "ks" channel. initSDK starts KwaiAPIFactory with
 * the app id and debug flag taken from the AllIn side. It also passes an ILog that forwards
 * reports, exceptions and log lines to Flog, and a GlobalConfigListener whose answers come from
 * ConfigManager, DataUtil and Constant. The two proxy fields are created once per plugin instance
 * and returned on every request, so the SDK always gets the same objects. onSetAppId pushes a
 * changed app id into the running SDK.
 */
package com.kwai.sdk;

import android.app.Application;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.allin.client.ILog;
import com.kwai.opensdk.allin.client.enums.LogLevel;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.manager.HttpProxyImpl;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.ISdk;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.common.globalconfig.GlobalConfigListener;
import com.kwai.opensdk.common.globalconfig.HttpProxy;
import com.kwai.opensdk.common.globalconfig.JSBridgeProxy;

import java.util.Collection;
import java.util.Map;

/**
 * The "ks" channel SDK plugin: starts the open SDK with the AllIn configuration.
 */
public class KwaiSDK implements ISdk {

    private final JSBridgeProxy jsBridgeProxy = new WebViewJsBridgeProxyManager();
    private final HttpProxy httpProxy = new HttpProxyImpl();

    @Override
    public void initSDK(Application app) {
        // The listener methods read their values when called instead of copying them here, so
        // ConfigManager changes made after init still reach the SDK.
        KwaiAPIFactory.init(app, DataUtil.getAppId(), Constant.DEBUG, new ILog() {
            @Override
            public void report(String eventCode, Map<String, String> params) {
                Flog.report(eventCode, params);
            }

            @Override
            public void logException(Thread thread, Throwable ex) {
                // The thread argument is dropped; Flog receives only the throwable.
                Flog.logException(ex);
            }

            @Override
            public void log(LogLevel code, String subTag, String msg) {
                Flog.log(code, subTag, msg);
            }
        }, new GlobalConfigListener() {
            @Override
            public boolean isCertForce() {
                return ConfigManager.isCertForce();
            }

            @Override
            public boolean isCertRequired() {
                return ConfigManager.isCertRequired();
            }

            // Fixed at false for this channel, unlike the neighbouring switches, which come from
            // ConfigManager.
            @Override
            public boolean needFollowing() {
                return false;
            }

            @Override
            public boolean needAntiAddiction() {
                return ConfigManager.needAntiAddiction();
            }

            @Override
            public String getAllInSDKVersion() {
                return DataUtil.getSDKVersion();
            }

            @Override
            public boolean isTestEnv() {
                return Constant.isUserTest;
            }

            @Override
            public String getDeviceId() {
                return DataUtil.getDeviceId();
            }

            // Statistics events take the same Flog.report path as ILog.report, so both kinds of
            // event end up in one stream.
            @Override
            public void onStatistics(String eventName, Map<String, String> params) {
                Flog.report(eventName, params);
            }

            // The adult-check result is not acted on in this channel; the call returns with no
            // effect.
            @Override
            public void onGetAdultResult(int result) {
            }

            @Override
            public JSBridgeProxy getJsBridgeProxy() {
                return jsBridgeProxy;
            }

            @Override
            public HttpProxy getHttpProxy() {
                return httpProxy;
            }

            @Override
            public Collection<String> getTempScope() {
                return ConfigManager.getTempScope();
            }

            @Override
            public boolean isUE4Engine() {
                return ConfigManager.isUE4Engine();
            }
        });
    }

    /**
     * Nothing to do at this point; all startup work happens in initSDK.
     */
    @Override
    public void onInit() {
    }

    @Override
    public String getChannel() {
        return "ks";
    }

    @Override
    public String getVersion() {
        // The open SDK's own version, distinct from the AllIn version that getAllInSDKVersion
        // reports.
        return KwaiAPIFactory.getVersion();
    }

    @Override
    public void onSetAppId() {
        KwaiAPIFactory.setAppId(DataUtil.getAppId());
    }
}
