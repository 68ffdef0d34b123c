/*
 * Checks the preconditions for one payment, then hands the order to GatewayPayActivity through
 * intent extras. The checks run in a fixed order: a missing or finishing activity is reported
 * first, then a missing login. Either failure goes to every pay listener, and start returns false
 * without opening any screen.
 */
package com.kwai.opensdk.pay;

import android.app.Activity;
import android.content.Intent;

import com.kwai.opensdk.ResultCode;
import com.kwai.opensdk.common.CommonConstant;
import com.kwai.opensdk.pay.activity.GatewayPayActivity;

/**
 * Starts the pay gateway for one order. Failures before the gateway opens go straight to the pay
 * listeners.
 */
public class PayRequest {
    private final PayParams payParams;

    public PayRequest(PayParams payParams) {
        this.payParams = payParams;
    }

    public boolean start(boolean hasGameToken, Activity activity) {
        if (activity == null || activity.isFinishing()) {
            PayListenerManager.notifyFail(ResultCode.PAY_FAIL_NO_ACTIVITY, "activity is finish or is null");
            return false;
        }
        if (!hasGameToken) {
            PayListenerManager.notifyFail(CommonConstant.CODE_BIND_CANCEL_NO_TOKEN, "not login");
            return false;
        }
        // The price goes as an int extra, matching the getIntExtra read on the other side; true
        // only means the screen was started, not that payment succeeded.
        Intent intent = new Intent(activity, GatewayPayActivity.class);
        intent.putExtra(GatewayPayActivity.EXTRA_ORDER_ID, payParams.getOrderId());
        intent.putExtra(GatewayPayActivity.EXTRA_PRODUCT_NAME, payParams.getProductName());
        intent.putExtra(GatewayPayActivity.EXTRA_PRICE, payParams.getPrice());
        activity.startActivity(intent);
        return true;
    }
}
