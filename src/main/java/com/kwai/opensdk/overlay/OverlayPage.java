/*
 * Base for pages shown inside the overlay container: each page builds its view, tracks whether it
 * is active and carries a request code, result code and result intent. Finishing a page removes it
 * from the current container and hands its result to the page now on top, or to the hosting web
 * view activity when no page is left.
 */
package com.kwai.opensdk.overlay;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.login.LoginResponse;

import java.lang.ref.WeakReference;

public abstract class OverlayPage {
    protected final int RESULT_OK = 1;
    protected final int RESULT_UNSET = 0;
    protected final int RESULT_CANCELED = -1;
    protected boolean active;
    private Intent resultData = null;
    private int resultCode;
    protected int requestCode;

    /**
     * Held weakly so an open page does not keep its activity alive; getActivity can return null
     * once the activity is gone.
     */
    private WeakReference<Activity> activityRef;

    public OverlayPage(Activity activity, Intent intent) {
        activityRef = new WeakReference<>(activity);
    }

    public void handleIntent(Intent intent) {

    }

    public void handleLoginResult(LoginResponse loginResponse) {

    }

    protected void onResult(int requestCode, int resultCode, Intent data) {}

    public abstract View createView();

    /**
     * The page is removed before the parent is found, so getTop returns the page that was beneath
     * it. If the stack empties, the container is released, but getTop still answers from its empty
     * list and returns null.
     */
    public void dispatchResult() {
        PageContainer page = PageContainer.getCurrent();
        if (page == null) {
            return;
        }

        page.remove(this);
        OverlayPage parent = page.getTop();
        if (parent != null) {
            parent.onResult(requestCode, resultCode, resultData);
        } else {
            // With no parent page left, the result goes to the activity only when it is a
            // KwaiWebViewActivity; for any other activity it is dropped.
            if (activityRef != null && (activityRef.get() instanceof KwaiWebViewActivity)) { // 此时已经退回到主页面
                KwaiWebViewActivity kwaiWebViewActivity = (KwaiWebViewActivity) activityRef.get();
                kwaiWebViewActivity.onActivityResult(requestCode, resultCode, resultData);
            }
        }
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * Result code and data are only stored here; nothing is sent until dispatchResult is called.
     */
    public void setResult(int result, Intent data) {
        resultData = data;
        resultCode = result;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Called by the container after the page's view has been added; onPause is called when the
     * page is removed.
     */
    public void onResume(Activity activity) {
        active = true;
    }

    public void onPause() {
        active = false;
    }

    /**
     * Requires the activity to still be reachable, since the weak reference is dereferenced
     * directly.
     */
    protected void runOnUi(Runnable runnable) {
        activityRef.get().runOnUiThread(runnable);
    }

    public Activity getActivity() {
        return activityRef.get();
    }
}
