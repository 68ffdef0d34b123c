/*
 * Shares a ShareModel through platform implementations that are loaded by class name. Each
 * implementation is keyed by SharePlatform type codes. A request either goes straight to the
 * platform for its code, or opens a picker of every platform whose check accepts the model. init
 * must run first; otherwise the map is empty, every direct share reports SHARE_UN_SUPPORT, and the
 * picker has no tabs. Outcomes reach the listener stored by the latest shareImpl call, through
 * onResult.
 */
package com.kwai.opensdk.allin.internal.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import com.kwai.opensdk.allin.client.Code;
import com.kwai.opensdk.allin.client.Share;
import com.kwai.opensdk.allin.client.listener.AllInShareListener;
import com.kwai.opensdk.allin.client.model.ShareModel;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.NoneUtil;

import java.util.HashMap;
import java.util.Map;

public class ShareImpl extends Share {

    /**
     * Creates a ShareImpl only if mShare is null, then returns mShare cast to ShareImpl.
     */
    public static ShareImpl getInstance() {
        if (mShare == null) {
            Flog.d(TAG, "not set mShare");
            mShare = new ShareImpl();
        }
        return (ShareImpl) mShare;
    }

    private static final String TAG = "Share";
    private static final String WX_IMPL = "com.kwai.sdk.share.platform.WXProxy";
    private static final String QQ_IMPL = "com.kwai.sdk.share.platform.QQProxy";
    private static final String SINA_IMPL = "com.kwai.sdk.share.platform.WBShare";

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, SharePlatform> platforms = new HashMap<>();

    /**
     * Replaced on every shareImpl call, so only the latest caller hears results.
     */
    private AllInShareListener mShareListener;

    static {
        mShare = new ShareImpl();
    }

    public void init() {
        // A null result leaves that implementation's codes unmapped rather than failing init.
        SharePlatform qqPlatform = AllInSdkUtil.getImpl(QQ_IMPL, SharePlatform.class);
        if (qqPlatform != null) {
            platforms.put(SharePlatform.QQ, qqPlatform);
            platforms.put(SharePlatform.QQ_ZONE, qqPlatform);
        }
        SharePlatform sinaPlatform = AllInSdkUtil.getImpl(SINA_IMPL, SharePlatform.class);
        if (sinaPlatform != null) {
            platforms.put(SharePlatform.WEI_BO, sinaPlatform);
        }
        SharePlatform weixinPlatform = AllInSdkUtil.getImpl(WX_IMPL, SharePlatform.class);
        if (weixinPlatform != null) {
            platforms.put(SharePlatform.WEI_XIN_SESSION, weixinPlatform);
            platforms.put(SharePlatform.WEI_XIN_TIMELINE, weixinPlatform);
        }
        Flog.d(TAG, " app impl:" + platforms.size());
    }

    @Override
    public void shareImpl(final ShareModel shareModel, AllInShareListener listener, int shareType) {
        // Stored before validation so that a data error also reaches this listener.
        mShareListener = listener;
        if (shareModel == null || !shareModel.check()) {
            onResult(Code.SHARE_DATA_ERROR, "分享数据错误");
        } else {
            Flog.d(TAG, "call share:" + shareType + " type:" + shareModel.shareType);
            if (shareType == SharePlatform.DEFAULT) {
                showShareDialog(shareModel);
            } else if (!shareWithCheck(ActivityLifeCycleManager.getInstance().getLastActivity(), shareModel, shareType)) {
                onResult(Code.SHARE_UN_SUPPORT, "分享类型不支持:" + shareType);
            }
        }
    }

    private void showShareDialog(final ShareModel shareModel) {
        final Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
        if (!NoneUtil.isValidActivity(activity)) {
            // Reported as code 1005 when there is no usable activity to host the picker.
            onResult(1005, "acitivity is error");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Leaving the picker without a tab is a cancel.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onResult(Code.SHARE_CANCEL, "分享取消");
                }
            });
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            builder.setView(layout);
            // Created before the tabs, so that a tab can close it.
            final AlertDialog dialog = builder.create();
            // Tabs follow HashMap iteration order, not numeric code order.
            for (Map.Entry<Integer, SharePlatform> entry : platforms.entrySet()) {
                if (entry.getValue().check(shareModel)) {
                    View v = entry.getValue().getTabView();
                    // the tag carries the share type read back on click
                    v.setTag(entry.getKey());
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // dismiss, unlike cancel, does not fire the cancel listener, so
                            // choosing a tab is not reported as a cancel.
                            dialog.dismiss();
                            int shareType = (int) v.getTag();
                            // The boolean result is ignored here because this tab was only added
                            // after the platform's check accepted the model.
                            shareWithCheck(activity, shareModel, shareType);
                        }
                    });
                    layout.addView(v);
                }
            }
            dialog.show();
        }
    }

    /**
     * Returns false when no platform is mapped to the code or its check rejects the model; results
     * of the share itself come from the platform.
     */
    private boolean shareWithCheck(Activity activity, ShareModel shareModel, int shareType) {
        SharePlatform sharePlatform = platforms.get(shareType);
        if (sharePlatform != null && sharePlatform.check(shareModel)) {
            Flog.d(TAG, "call share");
            sharePlatform.share(activity, shareModel, shareType);
            return true;
        }
        return false;
    }


    public void onResult(int code, String msg) {
        if (mShareListener != null) {
            mShareListener.onResult(code, msg);
        }
        // The result is logged whether or not a listener is set.
        Flog.d(TAG, "code:" + code + " msg:" + msg);
    }
}
