/*
 * Callbacks a proxying Application passes to SDK components for base-context attachment, creation,
 * termination and configuration changes.
 */
package com.kwai.opensdk.allin.internal.fusion;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public interface IApplicationListener {

    void onProxyAttachBaseContext(Context base);

    void onProxyCreate(Application application);

    void onProxyTerminate();

    void onProxyConfigurationChanged(Configuration newConfig);

}
