package com.kwai.opensdk.common;

import android.os.Message;

/**
 * 任务队列实现类
 */
public final class TaskQueue {
    private final TaskWorker worker;

    /**
     * Priority 0 is passed to HandlerThread as the thread priority; tasks run one at a time on
     * that thread, in post order.
     */
    public TaskQueue(String name) {
        this.worker = new TaskWorker(name, 0);
    }

    /**
     * 投递任务
     */
    public AbstractResult post(AbstractResult task) {
        // A null task is ignored and returned unchanged.
        if (task != null) {
            Message msg = worker.obtainMessage();
            msg.what = WHAT_TASK;
            msg.obj = task;
            // The stamp is taken before sending, so the wait measured in dispatch includes time
            // spent in the queue.
            task.setTimestamp(System.currentTimeMillis());
            worker.sendMessage(msg);
        }
        return task;
    }

    private static final int WHAT_TASK = 0;

    /**
     * 工作线程实现
     */
    private class TaskWorker extends HandlerWorker {

        /**
         * Creates a worker thread with the given name.
         *
         * @param name     The thread's name.
         * @param priority The thread's priority.
         */
        TaskWorker(String name, int priority) {
            super(name, priority);
        }

        @Override
        protected void dispatch(Message msg) {
            switch (msg.what) {
                case WHAT_TASK:
                    AbstractResult task = (AbstractResult) msg.obj;
                    // a positive limit drops tasks that waited in the queue too long
                    if (task.getTimeout() > 0) {
                        long dur = System.currentTimeMillis() - task.getTimestamp();
                        // Math.abs also drops a task if the clock moved backwards; e.g. limit 5000
                        // with 6000 elapsed skips it.
                        if (Math.abs(dur) >= task.getTimeout()) {
                            break;
                        }
                    }
                    task.execute();
                    break;
            }
        }
    }
}
