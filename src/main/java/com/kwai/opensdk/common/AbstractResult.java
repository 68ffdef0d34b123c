package com.kwai.opensdk.common;

public abstract class AbstractResult{

    /**
     * Stays -1 until a subclass sets it. The accessors are package-private.
     */
    private int errorCode = -1;
    private long timestamp;

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    int getErrorCode() {
        return errorCode;
    }

    long getTimestamp() {
        return timestamp;
    }

    public abstract void execute();
}
