/*
 * Login result that adds an optional GameToken and a switch-account flag to BaseResponse's
 * command, error code and message, converting to and from Bundle extras. writeToIntent and
 * parseFrom share the same keys, so a response written into an intent by the senders here can be
 * rebuilt from that intent's extras.
 */
package com.kwai.opensdk.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.common.BaseResponse;
import com.kwai.opensdk.common.CommonConstant;
import com.kwai.opensdk.common.data.GameToken;

public class LoginResponse extends BaseResponse {

    private GameToken gameToken;
    private boolean switchAccount;

    public LoginResponse() {

    }

    /**
     * Fills the fields from the bundle through parseFrom, so the bundle must be non-null.
     */
    public LoginResponse(Bundle bundle) {
        parseFrom(bundle);
    }

    @Override
    public void parseFrom(Bundle bundle) {
        super.parseFrom(bundle);
        String token = bundle.getString("game_token");
        String tokenSign = bundle.getString("token_sign");
        String gameId = bundle.getString("game_id");
        boolean isTourist = bundle.getBoolean("isTourist");
        boolean isStandAlone = bundle.getBoolean("isStandAlone");
        boolean loginByRefreshToken = bundle.getBoolean("loginByRefreshToken");
        int loginType = bundle.getInt("kwaiLoginType");
        String openId = bundle.getString("openId");
        switchAccount = bundle.getBoolean("switch_account");
        // A token is built when any one of game id, token or sign is non-empty; otherwise
        // gameToken stays null. Absent booleans and the login type fall back to Bundle's defaults
        // of false and 0.
        if (!TextUtils.isEmpty(gameId) || !TextUtils.isEmpty(token) || !TextUtils.isEmpty(tokenSign)) {
            gameToken = new GameToken(gameId, token, tokenSign, isTourist, isStandAlone, loginByRefreshToken, loginType, openId);
        }
    }

    public void setGameToken(GameToken gameToken) {
        this.gameToken = gameToken;
    }

    public GameToken getGameToken() {
        return gameToken;
    }

    /**
     * Success means only that the error code equals CommonConstant.SUCCESS; it does not check that
     * a token is present.
     */
    public boolean isSuccess() {
        return getErrorCode() == CommonConstant.SUCCESS;
    }

    public void setSwitchAccount(boolean switchAccount) {
        this.switchAccount = switchAccount;
    }

    public boolean isSwitchAccount() {
        return switchAccount;
    }

    public void writeToIntent(Intent intent) {
        // The command goes on the intent directly, while the rest goes into a bundle merged into
        // the extras, so every key ends up as a top-level extra.
        intent.putExtra("kwai_command", this.getCommand());
        Bundle bundle = new Bundle();
        bundle.putInt("kwai_response_error_code", this.getErrorCode());
        bundle.putString("kwai_response_error_msg", this.getErrorMsg());
        // Token fields are written only when a token is present, while switch_account is always
        // written.
        if (gameToken != null) {
            bundle.putString("game_id", gameToken.getGameId());
            bundle.putString("game_token", gameToken.getGameToken());
            bundle.putString("token_sign", gameToken.getTokenSign());
            bundle.putBoolean("isTourist", gameToken.isTourist());
            bundle.putBoolean("isStandAlone", gameToken.isStandAlone());
            bundle.putBoolean("loginByRefreshToken", gameToken.isLoginByRefreshToken());
            bundle.putInt("kwaiLoginType", gameToken.getLoginType());
            bundle.putString("openId", gameToken.getOpenId());
        }
        bundle.putBoolean("switch_account", switchAccount);
        intent.putExtras(bundle);
    }
}
