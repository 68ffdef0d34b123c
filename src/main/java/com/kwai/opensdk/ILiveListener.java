/*
 * Callback contract that reports either a LiveInfo on success or an error code and message on
 * failure.
 */
package com.kwai.opensdk;

import com.kwai.opensdk.live.LiveInfo;

public interface ILiveListener {
    void onSuccess(LiveInfo liveInfo);
    void onFail(int errorCode, String errorMsg);
}
