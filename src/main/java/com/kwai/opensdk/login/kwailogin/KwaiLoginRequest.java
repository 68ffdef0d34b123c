package com.kwai.opensdk.login.kwailogin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.kwai.opensdk.common.util.Logger;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.auth.utils.ThreadUtil;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.kwailogin.applogin.AppLoginRequest;
import com.kwai.opensdk.login.kwailogin.h5login.H5LoginRequest;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.update.UpdateManager;

public class KwaiLoginRequest {
    private String scope;
    private String state;
    private String requestType;
    private KwaiLoginType loginType = KwaiLoginType.H5;
    /**
     * In AppLoginRequest this picks the live command over the login command; the four-argument
     * constructor leaves it false.
     */
    private boolean live;

    public KwaiLoginRequest(String scope, String state, String requestType, KwaiLoginType loginType) {
        this.scope = scope;
        this.state = state;
        this.requestType = requestType;
        this.loginType = loginType;
    }

    public KwaiLoginRequest(String scope, String state, String requestType, KwaiLoginType loginType, boolean live) {
        this.scope = scope;
        this.state = state;
        this.requestType = requestType;
        this.loginType = loginType;
        this.live =live;
    }


    public void launch(Activity activity, Bundle bundle) {
        switch (loginType) {
            case APP:
                AppLoginRequest appLoginRequest = new AppLoginRequest(scope, state, requestType,live);
                appLoginRequest.setCallingPackage(activity.getPackageName());
                appLoginRequest.fillBundle(bundle);
                break;
            case H5:
                (new H5LoginRequest(scope, state, requestType, live)).fillBundle(bundle);
                break;
            default:
                break;
        }
    }


    public boolean startLogin(final Activity activity) {
        // The work is posted to the UI thread and true is returned at once, so the return value
        // does not tell whether an activity was started.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // When checkAndUpdate returns true, this login attempt is abandoned.
                if (UpdateManager.getInstance().checkAndUpdate(activity)) {
                    return;
                }

                Intent intent = null;
                int fadeInAnim = 0;
                // The APP path uses request code 0 with a fade-in animation, while the H5 path
                // uses KwaiWebViewActivity.REQUEST_CODE_LOGIN with no animation override.
                int requestCode = 0;
                if (loginType.equals(KwaiLoginType.APP)) {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("kwai://authorization"));
                    fadeInAnim = 1;
                } else if (loginType.equals(KwaiLoginType.H5)) {
                    intent = new Intent(activity, KwaiWebViewActivity.class);
                    requestCode = KwaiWebViewActivity.REQUEST_CODE_LOGIN;
                }

                Bundle bundle = new Bundle();
                launch(activity, bundle);
                intent.putExtras(bundle);

                try {
                    if (activity != null && !activity.isFinishing()) {
                        activity.startActivityForResult(intent, requestCode);
                        // The animation id is looked up by its resource name only when the APP
                        // path has set the flag.
                        if (fadeInAnim != 0) {
                            activity.overridePendingTransition(ResourceUtil.getAnimId(activity, "kwai_fade_in"), 0);
                        }
                    } else {
                        Logger.e("GameKwaiLoginRequest", "Please don't finish activity");
                    }
                } catch (ActivityNotFoundException e) {
                    Logger.e("GameKwaiLoginRequest", "Kwai activity not found");
                }

            }
        });
        return true;
    }

}
