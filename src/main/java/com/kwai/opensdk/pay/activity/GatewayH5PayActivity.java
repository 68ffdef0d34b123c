package com.kwai.opensdk.pay.activity;

import com.kwai.opensdk.common.KwaiWebViewActivity;

/**
 * The gateway's cashier page: the web screen in its pay mode, with the pay Referer, closing when
 * the page returns to the gateway.
 */
public class GatewayH5PayActivity extends KwaiWebViewActivity {
}
