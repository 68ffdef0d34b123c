package com.kwai.opensdk.common;

public abstract class AbstractResult{

    /**
     * How long, in ms, TaskQueue lets the task wait before it drops it; -1, which nothing changes,
     * means no limit. The accessors are package-private.
     */
    private int timeout = -1;
    private long timestamp;

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    int getTimeout() {
        return timeout;
    }

    long getTimestamp() {
        return timestamp;
    }

    public abstract void execute();
}
