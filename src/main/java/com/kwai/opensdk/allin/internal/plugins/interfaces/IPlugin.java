/*
 * Lifecycle contract for a plugin: app creation, activity-based init, running check.
 */
package com.kwai.opensdk.allin.internal.plugins.interfaces;

import android.app.Application;

public interface IPlugin {
    void onAppCreate(Application application);

    void onInitWithActivity();

    boolean isRuning();
}
