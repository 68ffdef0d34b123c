/*
 * Defines a share target together with the type codes that ShareImpl uses as map keys; DEFAULT (0)
 * asks for the picker instead of naming a platform.
 */
package com.kwai.opensdk.allin.internal.share;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.kwai.opensdk.allin.client.model.ShareModel;

public interface SharePlatform {

    int DEFAULT = 0;
    int WEI_BO = 1;
    int WEI_XIN_SESSION = 2;
    int WEI_XIN_TIMELINE = 3;
    int QQ = 4;
    int QQ_ZONE = 5;

    boolean check(ShareModel shareModel);

    void init(Context context);

    void share(Activity activity, ShareModel shareModel, int shareType);

    View getTabView();
}
