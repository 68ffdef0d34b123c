package com.kwai.opensdk.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * 复用的基础 HandlerThread 实现
 */
abstract class HandlerWorker {
    private HandlerThread thread;

    Handler handler;

    /**
     * Creates a worker thread with the given name.
     *
     * @param name     The thread's name.
     * @param priority The thread's priority.
     */
    HandlerWorker(String name, int priority) {
        thread = new HandlerThread(name, priority);
        // The thread must be started before getLooper, which returns null for an unstarted thread.
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // This runs on the worker thread, one message at a time, in send order.
                dispatch(msg);
            }
        };
    }

    /**
     * 分发消息
     */
    abstract void dispatch(Message msg);

    /**
     * 获取空的消息
     */
    Message obtainMessage() {
        return handler.obtainMessage();
    }

    /**
     * 发送消息
     */
    void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }
}
