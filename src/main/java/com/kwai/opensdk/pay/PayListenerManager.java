/*
 * Keeps a process-wide list of payment listeners and sends each outcome to all of them. Adding and
 * removing are synchronized, so the contains-then-add check cannot let a listener in twice. The
 * notify methods loop without locking; the copy-on-write list gives each loop a snapshot, so
 * changes during a notification do not disturb it. Every callback is posted to the main looper, so
 * listeners run on the UI thread whichever thread reports.
 */
package com.kwai.opensdk.pay;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the pay listeners; each outcome is posted to every listener on the main looper.
 */
public class PayListenerManager {
    private static final List<IPayListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized void addListener(IPayListener listener) {
        // Null is ignored and a listener already present is not added again, so each registered
        // listener hears each outcome once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeListener(IPayListener listener) {
        listeners.remove(listener);
    }

    public static void notifySuccess(final String orderId) {
        // A Handler bound to the main looper can be created and posted to from any thread,
        // including a background thread that has no looper of its own.
        Handler handler = new Handler(Looper.getMainLooper());
        for (final IPayListener listener : listeners) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(orderId);
                }
            });
        }
    }

    public static void notifyFail(final int errorCode, final String errorMsg) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (final IPayListener listener : listeners) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFail(errorCode, errorMsg);
                }
            });
        }
    }
}
