/*
 * Same success-or-failure callback shape as ILiveListener: a LiveInfo, or an error code and
 * message.
 */
package com.kwai.opensdk;

import com.kwai.opensdk.live.LiveInfo;

public interface IWatchLiveListener {

    void onSuccess(LiveInfo liveInfo);
    void onFail(int errorCode, String errorMsg);

}
