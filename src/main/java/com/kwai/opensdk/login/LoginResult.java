/*
 * Carries a login outcome, made of the error code and message from BaseResponse, an optional game
 * token and an account-switch flag. It converts to and from Bundle extras using the same keys, so
 * parseFrom can read back what putIntoIntent writes.
 */
package com.kwai.opensdk.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.common.BaseResponse;
import com.kwai.opensdk.common.CommonConstant;
import com.kwai.opensdk.common.data.GameToken;

public class LoginResult extends BaseResponse {

    private GameToken gameToken;

    private boolean switchAccount;

    public LoginResult() {
        super();
    }

    public LoginResult(Bundle bundle) {
        super();
        parseFrom(bundle);
    }

    @Override
    public void parseFrom(Bundle bundle) {
        super.parseFrom(bundle);
        String gameToken = bundle.getString("game_token");
        String tokenSign = bundle.getString("token_sign");
        String gameId = bundle.getString("game_id");
        // getBoolean yields false when the key is absent.
        switchAccount = bundle.getBoolean("switch_account");
        // A GameToken is built when at least one of the three strings is non-empty, so a partially
        // filled token can result. If all three are empty or missing, the field keeps its earlier
        // value, which is null on a new instance.
        if (!TextUtils.isEmpty(gameId) || !TextUtils.isEmpty(gameToken) || !TextUtils.isEmpty(tokenSign)) {
            this.gameToken = new GameToken(gameId, gameToken, tokenSign);
        }
    }

    public void setGameToken(GameToken gameToken) {
        this.gameToken = gameToken;
    }

    public GameToken getGameToken() {
        return gameToken;
    }

    /**
     * Success depends only on the error code equalling CommonConstant.SUCCESS, and the game token
     * may still be null.
     */
    public boolean isSuccess() {
        return getErrorCode() == CommonConstant.SUCCESS;
    }

    public void setSwitchAccount(boolean switchAccount) {
        this.switchAccount = switchAccount;
    }

    public boolean isSwitchAccount() {
        return this.switchAccount;
    }

    public void putIntoIntent(Intent intent) {
        intent.putExtra("kwai_command", getCommand());
        Bundle bundle = new Bundle();
        bundle.putInt("kwai_response_error_code", getErrorCode());
        bundle.putString("kwai_response_error_msg", getErrorMsg());

        // Token keys are written only when a token exists; a receiver that parses with parseFrom
        // then leaves its token null.
        if (gameToken != null) {
            bundle.putString("game_id", gameToken.getGameId());
            bundle.putString("game_token", gameToken.getGameToken());
            bundle.putString("token_sign", gameToken.getTokenSign());
        }
        bundle.putBoolean("switch_account", switchAccount);
        intent.putExtras(bundle);
    }

}
