/*
 * Adapts the shared KwaiAPIFactory login dispatch to the simpler IKwaiAuthListener. init sets up
 * the factory's client, which must happen before sendAuthReqToKwai, since that reads the client
 * from the factory. addKwaiAuthListener stores the caller's listener and registers a wrapper
 * ILoginListener that forwards only the code on success and only the reason on failure. The
 * wrapper reads mKwaiAuthListener at call time, so removeKwaiAuthListener both clears it and
 * unregisters the wrapper.
 */
package com.kwai.opensdk.auth;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.kwai.auth.ILoginListener;
import com.kwai.auth.KwaiAPIFactory;
import com.kwai.auth.common.InternalResponse;
import com.kwai.auth.login.kwailogin.KwaiAuthRequest;

import java.security.SecureRandom;

/**
 * 快手授权
 *
 */
public class KwaiOpenSdkAuth implements IKwaiOpenSdkAuth {

    private static final String TAG = "KwaiOpenSdkAuth";

    /**
     * One shared SecureRandom gives each request an unpredictable state value.
     */
    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    private IKwaiAuthListener mKwaiAuthListener;
    private ILoginListener mLoginListener;

    public static void init(Context context){
        KwaiAPIFactory.getInstance().init(context.getApplicationContext());
    }

    @Override
    public boolean sendAuthReqToKwai(Activity activity, String appId, String scope) {
        // Each request gets a fresh state; the "code" string and 1 are passed to KwaiAuthRequest
        // as they stand.
        return KwaiAPIFactory.getInstance().getKwaiAPI().sendRequest(activity,
                new KwaiAuthRequest(appId, scope, generateState(), "code", 1));
    }

    private static String generateState() {
        // 16 random bytes become 32 hex characters, two per byte.
        byte[] bytes = new byte[16];
        STATE_RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte into 0-255, so byte -1 becomes 255 and
            // prints "ff", and byte 10 is zero-padded to "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Override
    public void addKwaiAuthListener(@NonNull IKwaiAuthListener kwaiAuthListener) {
        // A null argument keeps the previous listener but still re-registers the wrapper below.
        if (null != kwaiAuthListener) {
            mKwaiAuthListener = kwaiAuthListener;
        }
        // Each call replaces the registered wrapper with a fresh one, so removeKwaiAuthListener
        // unregisters the only one.
        initLoginListener();
    }

    @Override
    public void removeKwaiAuthListener() {
        mKwaiAuthListener = null;
        KwaiAPIFactory.getInstance().unregisterListener(mLoginListener);

    }

    private void initLoginListener() {
        // On the first call mLoginListener is null and unregisterListener simply returns.
        KwaiAPIFactory.getInstance().unregisterListener(mLoginListener);
        mLoginListener = new ILoginListener() {
            @Override
            public void onSuccess(InternalResponse resp) {
                String code = resp.getCode();
                if(null != mKwaiAuthListener){
                    mKwaiAuthListener.onSuccess(code);
                }

            }

            @Override
            public void onFailed(String code, int errorCode, String reason) {
                if(null != mKwaiAuthListener){
                    mKwaiAuthListener.onFailed(reason);
                }
            }

            @Override
            public void onCancel() {
                if(null != mKwaiAuthListener){
                    mKwaiAuthListener.onCancel();
                }
            }
        };
        KwaiAPIFactory.getInstance().registerListener(mLoginListener);
    }
}
