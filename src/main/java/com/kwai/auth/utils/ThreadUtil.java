/*
 * Routes Runnables and Callables either to the Android main thread through a static Handler, or to
 * a lazily created cached thread pool held by the singleton util. executeUI runs the task inline
 * when the caller is already on the main looper and posts it otherwise, while executeUIDelay
 * always posts. The background methods fall back to a new Thread when no executor is available,
 * and in that case submit returns null instead of a Future, so callers must handle null.
 */
package com.kwai.auth.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 线程管理类
 *
 */
public class ThreadUtil {

    public static final ThreadUtil util = new ThreadUtil();
    private ExecutorService executors;
    /**
     * Bound to the main looper when the class is loaded, so posted work always runs on the main
     * thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    public static void executeUI(Runnable runnable){
        if (Looper.myLooper() == Looper.getMainLooper()){
            // Running inline means the task finishes before executeUI returns, rather than after
            // the current main-thread message.
            runnable.run();
        } else {
            if(handler.getLooper()==null)
                handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    }

    public static void executeUIDelay(Runnable runnable,long timeDelay){
        if (handler.getLooper()==null)
            handler = new Handler(Looper.getMainLooper());
        // The delay is in milliseconds, as Handler.postDelayed takes it.
        handler.postDelayed(runnable,timeDelay);
    }

    public static void execute(Runnable runnable){
        ExecutorService executorService = util.getExecutorService();
        if (executorService != null){
            executorService.execute(runnable);
        } else {
            new Thread(runnable).start();
        }
    }

    public static Future<?> submit(Runnable runnable){
        ExecutorService executorService = util.getExecutorService();
        if (executorService != null){
            return executorService.submit(runnable);
        } else {
            new Thread(runnable).start();
            // No Future exists for a bare Thread, so the caller gets null and cannot wait on or
            // cancel the task.
            return null;
        }
    }

    public static Future<?> submit(Callable callable){
        ExecutorService executorService = util.getExecutorService();
        if (executorService != null){
            return executorService.submit(callable);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The Callable's result is discarded and any exception is only printed.
                        callable.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            return null;
        }
    }

    /**
     * Creates the pool on first use; a cached pool reuses idle threads and starts new ones when
     * all are busy.
     */
    private ExecutorService getExecutorService(){
        if (executors == null){
            try{
                executors = Executors.newCachedThreadPool();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return executors;
    }
}
