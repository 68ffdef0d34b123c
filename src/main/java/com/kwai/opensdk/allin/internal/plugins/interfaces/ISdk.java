/*
 * Contract for an underlying SDK: app setup, init, and channel and version queries.
 */
package com.kwai.opensdk.allin.internal.plugins.interfaces;

import android.app.Application;

public interface ISdk {
    void initSDK(Application app);
    void onInit();
    String getChannel();
    String getVersion();
    void onSetAppId();
}
