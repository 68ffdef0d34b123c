/*
 * Share payload with public type, title and link fields.
 */
package com.kwai.opensdk.allin.client.model;

import android.text.TextUtils;

/**
 * 分享数据
 */
public class ShareModel {
    public int shareType;
    public String title;
    public String url;

    /**
     * A share needs at least a title and a link.
     */
    public boolean check() {
        // shareType is not checked; null and "" both fail, since TextUtils.isEmpty treats them
        // alike.
        return !TextUtils.isEmpty(title) && !TextUtils.isEmpty(url);
    }
}
