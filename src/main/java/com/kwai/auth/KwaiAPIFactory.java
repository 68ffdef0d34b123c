/*
 * Holds one process-wide KwaiAuthAPI client and fans its login results out to any number of
 * registered ILoginListener objects. init must run before getKwaiAPI returns a client: it builds
 * the client from the application context and registers the single static dispatchListener with
 * it. That dispatcher and registerListener/unregisterListener share the static listener set under
 * DISPATCH_LOCK, so adding or removing a listener waits until any dispatch loop already running
 * has finished.
 */
package com.kwai.auth;

import android.content.Context;
import android.support.annotation.NonNull;

import com.kwai.auth.common.InternalResponse;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * SSO 授权sdk的入口 一个进程一个单例
 */
public final class KwaiAPIFactory {
    // 是否使用测试环境
    private boolean mTestEnv;
    /**
     * Stays null until init runs, so getKwaiAPI returns null before then.
     */
    private KwaiAuthAPI mClient;

    private KwaiAPIFactory() {
    }

    // 一个进程一个单例
    private static final class LazyHolder {
        /**
         * Built on the first getInstance call, because the holder class is only initialized when
         * INSTANCE is first read.
         */
        private static final KwaiAPIFactory INSTANCE = new KwaiAPIFactory();
    }

    /**
     * 获取本客户端实例
     */
    public static KwaiAPIFactory getInstance() {
        return LazyHolder.INSTANCE;
    }


    /**
     * Being a Set, registering the same listener twice stores it once, so it is notified once per
     * result.
     */
    private static final Set<ILoginListener> clientLoginListeners = new HashSet<>(2);
    private static final Object DISPATCH_LOCK = new Object();

    // 将登录结果分发给所有已注册的监听
    private static final ILoginListener dispatchListener = new ILoginListener() {

        @Override
        public void onSuccess(InternalResponse internalResponse) {
            // The lock is held for the whole loop, so a listener is called while registrations are
            // blocked.
            synchronized (DISPATCH_LOCK) {
                for (ILoginListener listener : clientLoginListeners) {
                    listener.onSuccess(internalResponse);
                }
            }
        }

        @Override
        public void onFailed(String failedCode, int errorCode, String errorMsg) {
            synchronized (DISPATCH_LOCK) {
                for (ILoginListener listener : clientLoginListeners) {
                    listener.onFailed(failedCode, errorCode, errorMsg);
                }
            }
        }


        @Override
        public void onCancel() {
            synchronized (DISPATCH_LOCK) {
                for (ILoginListener listener : clientLoginListeners) {
                    listener.onCancel();
                }
            }
        }
    };

    /**
     * 必须要调
     */
    public void init(Context application) {
        // Only the application context is passed on, so the client does not keep a reference to
        // whatever context the caller handed in.
        Context appContext = application.getApplicationContext();
        mClient = new KwaiAuthAPI(appContext);
        // Each init call builds a new client and replaces mClient; the dispatcher is registered
        // with that new client.
        mClient.registerLoginListener(dispatchListener);
    }

    public boolean isTestEnv() {
        return this.mTestEnv;
    }

    public void setTestEnv(boolean testEnv) {
        this.mTestEnv = testEnv;
    }

    public KwaiAuthAPI getKwaiAPI() {
        return mClient;
    }


    public synchronized void registerListener(@NonNull ILoginListener loginListener) {
        // The NonNull annotation is not checked at run time, so a null argument is ignored here.
        if (loginListener == null) {
            return;
        }

        synchronized (DISPATCH_LOCK) {
            clientLoginListeners.add(loginListener);
        }
    }

    public synchronized void unregisterListener(@NonNull ILoginListener loginListener) {
        if (loginListener == null) {
            return;
        }
        synchronized (DISPATCH_LOCK) {
            clientLoginListeners.remove(loginListener);
        }
    }


    public static Set<ILoginListener> getClientLoginListeners() {
        // The view is read-only but backed by the live set, so it shows later registrations and
        // removals.
        return Collections.unmodifiableSet(clientLoginListeners);
    }


    public static String getVersion() {
        return "";
    }
}
