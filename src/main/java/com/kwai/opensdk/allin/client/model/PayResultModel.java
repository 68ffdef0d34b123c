/*
 * Pay result holding one extension string, serialized as a one-key JSON object.
 */
package com.kwai.opensdk.allin.client.model;

import org.json.JSONObject;

/**
 * 支付结果
 */
public class PayResultModel {
    private String extension;

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * JSONObject.put stores no mapping for a null value, so a null extension gives "{}".
     */
    public String toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("extension", extension);
        } catch (Exception ignored) {
        }
        return obj.toString();
    }
}
