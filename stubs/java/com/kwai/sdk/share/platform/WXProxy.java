/*
 * Stand-in for the WeChat share module a game may bundle (it talks to the WeChat app, a host
 * program), for tests and the example only: it takes any model a share app could take, and hands
 * it to a stand-in WeChat app that keeps it until the user there (the test's own answer call)
 * finishes or cancels the share.
 */
package com.kwai.sdk.share.platform;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.kwai.opensdk.allin.client.Code;
import com.kwai.opensdk.allin.client.model.ShareModel;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.share.ShareImpl;
import com.kwai.opensdk.allin.internal.share.SharePlatform;

public class WXProxy implements SharePlatform {
    /** What the stand-in WeChat app was last given, and for which share type. */
    public static ShareModel shared;
    public static int sharedType;

    @Override
    public boolean check(ShareModel shareModel) {
        return shareModel.check();
    }

    @Override
    public void init(Context context) {
        // The stand-in app needs no registration.
    }

    @Override
    public void share(Activity activity, ShareModel shareModel, int shareType) {
        shared = shareModel;
        sharedType = shareType;
    }

    @Override
    public View getTabView() {
        TextView tab = new TextView(ActivityLifeCycleManager.getInstance().getLastActivity());
        tab.setText("微信");
        return tab;
    }

    /** The user in the stand-in WeChat app finishes (true) or cancels the share. */
    public static void answer(boolean done) {
        ShareImpl.getInstance().onResult(done ? Code.SUCCESS : Code.SHARE_CANCEL, done ? "分享成功" : "分享取消");
    }
}
