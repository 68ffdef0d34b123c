package com.kwai.opensdk.bind.request;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.KwaiConfig;
import com.kwai.opensdk.bind.BindResponse;
import com.kwai.opensdk.bind.KwaiBindActivity;
import com.kwai.opensdk.common.BaseRequest;
import com.kwai.opensdk.common.CommonConstant;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.auth.utils.ThreadUtil;
import com.kwai.opensdk.update.UpdateManager;

public class GameBindRequest extends BaseRequest {
    /**
     * 请求权限范围
     */
    private String requestScope;
    /**
     * 自定义状态值
     */
    private String state;
    /**
     * 请求类型
     */
    private String requestType;

    public GameBindRequest() {
        requestScope = KwaiConfig.scopeUserInfo;
        // The state field is filled with the default app id, not a random value.
        state = KwaiConfig.defaultAppId;
        requestType = KwaiConfig.responseTypeCode;
    }

    @Override
    public void fillBundle(Bundle bundle) {
        super.fillBundle(bundle);
        // These three keys are added on top of the fields the base class writes.
        bundle.putString("kwai_request_scope", requestScope);
        bundle.putString("kwai_state", state);
        bundle.putString("kwai_request_type", requestType);
    }

    @Override
    public String getCommand() {
        return "kwai.internal.game.bind";
    }

    /**
     * Always returns true once the work is queued. Failures come back later through onBindResponse
     * or are only logged.
     */
    public boolean start(final KwaiBindActivity activity) {
        setCallingPackage(activity.getPackageName());
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (KwaiAPIFactory.getGameToken() == null) {
                    respondWithError(activity, CommonConstant.CODE_BIND_CANCEL_NO_TOKEN, "no token");
                    return;
                }
                ThreadUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        // When the update check returns true, no intent is started and no response
                        // is sent.
                        if (UpdateManager.getInstance().checkAndUpdate(activity)) {
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("kwai://authorization"));
                        // The result comes back under request code 0.
                        int requestCode = 0;
                        boolean needShowEnterAnimation = true;
                        Bundle bundle = new Bundle();
                        fillBundle(bundle);
                        intent.putExtras(bundle);
                        try {
                            // If the activity is finishing, the launch is skipped and only a log
                            // line is written.
                            if (activity != null && !activity.isFinishing()) {
                                activity.startActivityForResult(intent, requestCode);
                                if (needShowEnterAnimation) {
                                    activity.overridePendingTransition(ResourceUtil.getAnimId(activity, "kwai_fade_in"), 0);
                                }

                            } else {
                                Logger.e("GameBindKwaiRequest", "Please don't finish activity");
                            }

                        } catch (ActivityNotFoundException e) {
                            Logger.e("GameBindKwaiRequest", "Kwai activity not found");
                        }

                    }
                });
            }
        });
        return true;
    }

    /**
     * Can be called from a background thread, because onBindResponse posts its UI work to the main
     * thread itself.
     */
    public void respondWithError(KwaiBindActivity activity, int errorCode, String errMsg) {
        BindResponse resp = new BindResponse();
        resp.setErrorCode(errorCode);
        resp.setErrorMsg(errMsg);
        activity.onBindResponse(resp);
    }
}
