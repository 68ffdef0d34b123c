/*
 * Abstract share entry point whose one static instance receives a share model, a result listener
 * and a share type.
 */
package com.kwai.opensdk.allin.client;

import com.kwai.opensdk.allin.client.listener.AllInShareListener;
import com.kwai.opensdk.allin.client.model.ShareModel;

/**
 * 分享入口: the implementation sets mShare when it loads.
 */
public abstract class Share {
    /**
     * Static, so one implementation serves the whole process.
     */
    protected static Share mShare;

    public abstract void shareImpl(ShareModel shareModel, AllInShareListener listener, int shareType);
}
