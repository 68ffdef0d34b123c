/*
 * Declares the single callback that receives a LiveInfo authorization result.
 */
package com.kwai.opensdk.live;

public interface LiveResponseCallback {
    public void onLiveResponse(final LiveInfo result);
}
