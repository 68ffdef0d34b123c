package com.kwai.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.kwai.auth.common.InternalResponse;
import com.kwai.auth.login.kwailogin.KwaiAuthRequest;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.opensdk.common.util.PackageUtil;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends authorization requests to the Kwai app and hands its answers to the login listeners.
 */
public class KwaiAuthAPI {
    private static final String TAG = "KwaiAuthAPI";
    private final Context context;
    /**
     * Null and duplicate listeners are ignored. There is no remove, so a listener stays for the
     * life of this object.
     */
    private final CopyOnWriteArrayList<ILoginListener> listeners = new CopyOnWriteArrayList<>();

    public KwaiAuthAPI(Context context) {
        this.context = context;
    }

    public void registerLoginListener(ILoginListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Returns false, and tells the listeners, when no Kwai app that supports the API is
     * installed or the activity cannot start it.
     */
    public boolean sendRequest(Activity activity, KwaiAuthRequest request) {
        // Uses the same bar as isKwaiAppSupportAPI: an API level of 1 or below counts as
        // unsupported.
        if (!PackageUtil.isKwaiAuthorized(context) || PackageUtil.getKwaiApiLevel(context) <= 1) {
            onFailed("kwai_app_unavailable", -1007, "kwai app not install or not support");
            return false;
        }
        request.setCallingPackage(activity.getPackageName());
        Bundle bundle = new Bundle();
        request.fillBundle(bundle);
        // Every request goes to the same authorization address; the bundle alone carries the app
        // id, the mode and the callback activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("kwai://authorization"));
        intent.putExtras(bundle);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "Kwai activity not found");
            onFailed("kwai_app_unavailable", -1007, "kwai activity not found");
            return false;
        }
    }

    /**
     * The answer of the Kwai app: -1 means the user left without authorizing.
     */
    public void handleResponse(Intent data) {
        // A missing extras bundle becomes an empty one, so InternalResponse always has a bundle to
        // read.
        InternalResponse response = new InternalResponse(data.getExtras() == null ? new Bundle() : data.getExtras());
        if (response.isSuccess()) {
            for (ILoginListener listener : listeners) {
                listener.onSuccess(response);
            }
        } else if (response.getErrorCode() == -1) {
            for (ILoginListener listener : listeners) {
                listener.onCancel();
            }
        } else {
            // The numeric error code doubles as the text code. For example, an error of 5 reaches
            // listeners as "5" and 5.
            onFailed(String.valueOf(response.getErrorCode()), response.getErrorCode(), response.getErrorMsg());
        }
    }

    private void onFailed(String failedCode, int errorCode, String errorMsg) {
        for (ILoginListener listener : listeners) {
            listener.onFailed(failedCode, errorCode, errorMsg);
        }
    }
}
