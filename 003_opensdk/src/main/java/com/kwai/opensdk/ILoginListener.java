package com.kwai.opensdk;

import com.kwai.opensdk.common.data.GameToken;

public interface ILoginListener {
    void onSuccess(GameToken gameToken);
    void onFail(int retCode, String retMsg);
    void onSwitchAccount(GameToken gameToken);
}
