/*
 * Value object for a game order sent to payment, with no setters; the price is an int in fen, so 6
 * yuan is 600.
 */
package com.kwai.opensdk.pay;

/**
 * 支付参数: the game's order to be paid, price in fen.
 */
public class PayParams {
    private String orderId;
    private String productName;
    private int price;

    public PayParams(String orderId, String productName, int price) {
        this.orderId = orderId;
        this.productName = productName;
        this.price = price;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductName() {
        return productName;
    }

    public int getPrice() {
        return price;
    }
}
