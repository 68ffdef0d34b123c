/*
 * Declares the per-activity callbacks an SDK component can receive: the standard lifecycle steps
 * plus activity results, new intents, configuration changes and permission results.
 * ActivityLifeCycleManager calls the create, start, resume, pause, stop and destroy methods on
 * every listener GlobalData returns.
 */
package com.kwai.opensdk.allin.internal.fusion;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

public interface ActivityLifeCycleListener {

    void onCreate(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onStart(Activity activity);

    void onPause(Activity activity);

    void onResume(Activity activity);

    void onNewIntent(Activity mainActivity, Intent intent);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onRestart(Activity activity);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

}
