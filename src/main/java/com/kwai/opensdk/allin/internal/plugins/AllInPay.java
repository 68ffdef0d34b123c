/*
 * Eagerly created singleton that holds the pay listener.
 */
package com.kwai.opensdk.allin.internal.plugins;

import com.kwai.opensdk.allin.client.listener.AllInPayListener;

/**
 * Holds the pay listener that AllInServer reports pay outcomes to.
 */
public class AllInPay {
    private static final AllInPay instance = new AllInPay();
    private AllInPayListener listener;

    public static AllInPay getInstance() {
        return instance;
    }

    /**
     * Returns null while no listener is held, so a caller must check before calling finish or
     * onError.
     */
    public AllInPayListener getListener() {
        return listener;
    }
}
