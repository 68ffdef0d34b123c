/*
 * Drives one payment through a remote billing gateway. onCreate reads the order from its extras
 * and posts it, with the app id and current game token, to the order endpoint on a background
 * thread. Back on the UI thread it either fails or opens the returned cashier page for a result.
 * When that page closes, onActivityResult queries the order's state and reports to every pay
 * listener through PayListenerManager, finishing the activity either way. The order id is kept in
 * a field because the query step needs it after the page returns.
 */
package com.kwai.opensdk.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.ResultCode;
import com.kwai.opensdk.common.CommonConstant;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.util.HttpUtil;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.opensdk.pay.PayListenerManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Client of the billing gateway: places the order, opens the gateway's cashier page, and when the
 * page closes asks the gateway whether the order was paid.
 */
public class GatewayPayActivity extends Activity {
    /**
     * Keys shared with PayRequest, which fills these extras; renaming one side alone would leave
     * the order id or product name null and the price 0.
     */
    public static final String EXTRA_ORDER_ID = "extra_order_id";
    public static final String EXTRA_PRODUCT_NAME = "extra_product_name";
    public static final String EXTRA_PRICE = "extra_price";

    private static final String GATEWAY = "https://pay.example/gateway";
    private static final String TAG = "GatewayPayActivity";

    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderId = getIntent().getStringExtra(EXTRA_ORDER_ID);
        final Map<String, String> params = new HashMap<>();
        params.put("app_id", KwaiAPIFactory.getAppId());
        // PayRequest starts this screen only when told a game token exists, and these two reads
        // rely on it.
        params.put("game_id", KwaiAPIFactory.getGameToken().getGameId());
        params.put("game_token", KwaiAPIFactory.getGameToken().getGameToken());
        params.put("order_id", orderId);
        params.put("product_name", getIntent().getStringExtra(EXTRA_PRODUCT_NAME));
        // A missing price extra defaults to 0 and is sent as the string "0"; every parameter goes
        // as a form field.
        params.put("price", String.valueOf(getIntent().getIntExtra(EXTRA_PRICE, 0)));
        // The network call must stay off the main thread, and runOnUiThread brings the result back
        // because starting the cashier page and finishing act on the activity.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject order = call("/order", params);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The order step fails on no usable response, a result other than
                        // CommonConstant.SUCCESS, or an empty pay_url. Only a null response is
                        // reported as a network timeout; otherwise the gateway's own result code
                        // and error_msg are passed to listeners.
                        if (order == null || order.optInt("result") != CommonConstant.SUCCESS || TextUtils.isEmpty(order.optString("pay_url"))) {
                            finishWithFail(order == null ? CommonConstant.CODE_HTTP_NETWORK_TIMEOUT : order.optInt("result"),
                                    order == null ? "network error" : order.optString("error_msg"));
                            return;
                        }
                        Intent intent = new Intent(GatewayPayActivity.this, GatewayH5PayActivity.class);
                        intent.putExtra(KwaiWebViewActivity.EXTRA_URL, order.optString("pay_url"));
                        // The same request code goes to the web screen as an extra and is also the
                        // request code that onActivityResult filters on.
                        intent.putExtra(KwaiWebViewActivity.EXTRA_REQUEST_CODE, KwaiWebViewActivity.REQUEST_CODE_WX_PAY);
                        startActivityForResult(intent, KwaiWebViewActivity.REQUEST_CODE_WX_PAY);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request are ignored and the activity stays open.
        if (requestCode != KwaiWebViewActivity.REQUEST_CODE_WX_PAY) {
            return;
        }
        // Only the app id and the order id saved in onCreate are sent; the page's resultCode and
        // data are never read, so the gateway's answer alone decides the outcome.
        final Map<String, String> params = new HashMap<>();
        params.put("app_id", KwaiAPIFactory.getAppId());
        params.put("order_id", orderId);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject state = call("/query", params);
                // Success needs a response, result equal to SUCCESS and paid true; every other
                // case, a network failure included, reaches listeners as PAY_FAIL_CANCEL_BY_USER.
                if (state != null && state.optInt("result") == CommonConstant.SUCCESS && state.optBoolean("paid")) {
                    PayListenerManager.notifySuccess(orderId);
                    finish();
                } else {
                    finishWithFail(ResultCode.PAY_FAIL_CANCEL_BY_USER, "pay cancel by user");
                }
            }
        });
    }

    /**
     * Listeners are told before finish; PayListenerManager posts their callbacks to the main
     * looper.
     */
    private void finishWithFail(int code, String msg) {
        PayListenerManager.notifyFail(code, msg);
        finish();
    }

    /**
     * Posts the parameters as a form to the gateway base plus path and parses the reply. An empty
     * reply or text that is not a JSON object yields null, which both callers treat as failure;
     * the parse error is only logged.
     */
    private JSONObject call(String path, Map<String, String> params) {
        String response = HttpUtil.httpPostForm(GATEWAY + path, params, null);
        try {
            return TextUtils.isEmpty(response) ? null : new JSONObject(response);
        } catch (Exception e) {
            Logger.e(TAG, e.getMessage());
            return null;
        }
    }
}
