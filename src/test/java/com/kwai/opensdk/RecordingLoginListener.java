/*
 * A login listener that writes each callback as a short line in one list, so a test can compare a
 * whole sequence of outcomes as a single string.
 */
package com.kwai.opensdk;

import com.kwai.opensdk.common.data.GameToken;

import java.util.ArrayList;
import java.util.List;

/** Writes down each login outcome as one line, in the order heard. */
public class RecordingLoginListener implements ILoginListener {
    public final List<String> heard = new ArrayList<>();

    @Override
    public void onSuccess(GameToken gameToken, KwaiLoginListenerType type) {
        heard.add("success " + gameToken.getGameId() + " " + type);
    }

    @Override
    public void onFail(int errorCode, String errorMsg, KwaiLoginListenerType type) {
        // The message is left out, so lines compare by code and type only.
        heard.add("fail " + errorCode + " " + type);
    }

    @Override
    public void onSwitchAccount(GameToken gameToken) {
        heard.add("switch " + gameToken.getGameId());
    }
}
