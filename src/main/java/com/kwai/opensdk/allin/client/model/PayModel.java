/*
 * Pay order carrying only an order id, read through getOrderId.
 */
package com.kwai.opensdk.allin.client.model;

/**
 * 支付订单
 */
public class PayModel {
    private String orderId;

    public String getOrderId() {
        return orderId;
    }
}
