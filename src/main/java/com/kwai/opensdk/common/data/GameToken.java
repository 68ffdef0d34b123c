/*
 * Holds one login token with its sign, flags, login type, scope and open id, and round-trips it
 * through a JSON string: toJSON writes every field under a fixed key and the String constructor
 * reads them back with opt getters, which is how LocalStore persists it. The field-based
 * constructors chain into the widest one and fill the rest with false, 0 or null. None of them
 * sets scope, so it stays null until setScope or a JSON load.
 */
package com.kwai.opensdk.common.data;

import com.kwai.opensdk.common.util.Logger;

import org.json.JSONObject;

public class GameToken {
  private static final String TAG = "GameToken";
  /**
   * These key names make up the stored JSON format, so renaming one makes tokens saved earlier
   * read back as empty or default values.
   */
  private static final String KEY_GAME_ID = "gameId";
  private static final String KEY_GAME_TOKEN = "gameToken";
  private static final String KEY_TOKEN_SIGN = "tokenSign";
  private static final String KEY_TOURIST = "tourist";
  private static final String KEY_STANDALONE = "standalone";
  private static final String KEY_LOGIN_TYPE_BY_REFRESH_TOKEN = "loginByRefreshToken";
  private static final String KEY_LOGIN_SCOPE = "loginScope";
  private static final String KEY_LOGIN_TYPE = "loginType";
  private static final String KEY_OPEN_ID = "openId";

  private String gameId;
  private String gameToken;
  private String tokenSign;
  private boolean isTourist;
  private boolean isStandAlone;
  private String scope;
  private int loginType;
  private String openId;
  private boolean loginByRefreshToken;

  /**
   * Shorthand for a token known only by id, token and sign.
   */
  public GameToken(String gameId, String gameToken, String tokenSign) {
    // Chains to the seven-argument form with tourist and standalone false, login type 0 and no
    // open id; that form in turn sets loginByRefreshToken to false.
    this(gameId, gameToken, tokenSign, false, false, 0, null);
  }

  public GameToken(String gameId, String gameToken, String tokenSign, boolean isTourist,
      boolean isStandAlone, int loginType, String openId) {
    this(gameId, gameToken, tokenSign, isTourist, isStandAlone, false, loginType, openId);
  }

  public GameToken(String gameId, String gameToken, String tokenSign, boolean isTourist,
      boolean isStandAlone, boolean loginByRefreshToken, int loginType, String openId) {
    this.gameId = gameId;
    this.gameToken = gameToken;
    this.tokenSign = tokenSign;
    this.isTourist = isTourist;
    this.isStandAlone = isStandAlone;
    this.loginByRefreshToken = loginByRefreshToken;
    this.loginType = loginType;
    this.openId = openId;
  }

  public GameToken(String jsonStrGameToken) {
    try {
      // Only this parse can throw here; on malformed input the catch below leaves every field at
      // its Java default of null, false or 0.
      JSONObject jsonObject = new JSONObject(jsonStrGameToken);
      // Missing keys do not throw: optString gives an empty string, optBoolean false and optInt 0,
      // so a key absent from the JSON reads back as "" rather than null.
      gameId = jsonObject.optString(KEY_GAME_ID);
      gameToken = jsonObject.optString(KEY_GAME_TOKEN);
      tokenSign = jsonObject.optString(KEY_TOKEN_SIGN);
      isTourist = jsonObject.optBoolean(KEY_TOURIST);
      isStandAlone = jsonObject.optBoolean(KEY_STANDALONE);
      loginByRefreshToken = jsonObject.optBoolean(KEY_LOGIN_TYPE_BY_REFRESH_TOKEN);
      scope = jsonObject.optString(KEY_LOGIN_SCOPE);
      loginType = jsonObject.optInt(KEY_LOGIN_TYPE);
      openId = jsonObject.optString(KEY_OPEN_ID);
    } catch (Exception e) {
      Logger.e(TAG, "GameToken parse " + e.getMessage());
    }
  }

  public String getGameId() {
    return gameId;
  }

  public void setGameId(String gameId) {
    this.gameId = gameId;
  }

  public String getGameToken() {
    return gameToken;
  }

  public void setGameToken(String gameToken) {
    this.gameToken = gameToken;
  }

  public String getTokenSign() {
    return tokenSign;
  }

  public void setTokenSign(String tokenSign) {
    this.tokenSign = tokenSign;
  }

  public boolean isTourist() {
    return isTourist;
  }

  public boolean isStandAlone() {
    return isStandAlone;
  }

  public boolean isLoginByRefreshToken() {
    return loginByRefreshToken;
  }

  public void setLoginByRefreshToken(boolean loginByRefreshToken) {
    this.loginByRefreshToken = loginByRefreshToken;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  public String getScope() {
    return scope;
  }

  public void setLoginType(int loginType) {
    this.loginType = loginType;
  }

  public int getLoginType() {
    return loginType;
  }

  public String getOpenId() {
    return openId;
  }

  public void setOpenId(String openId) {
    this.openId = openId;
  }

  public String toJSON() {
    try {
      JSONObject jsonObject = new JSONObject();
      // JSONObject.put with a null value stores no key, so null fields are left out; e.g. new
      // GameToken("g","t","s").toJSON() has no loginScope or openId, and parsing it back gives ""
      // for both instead of null.
      jsonObject.put(KEY_GAME_ID, gameId);
      jsonObject.put(KEY_GAME_TOKEN, gameToken);
      jsonObject.put(KEY_TOKEN_SIGN, tokenSign);
      jsonObject.put(KEY_TOURIST, isTourist);
      jsonObject.put(KEY_LOGIN_TYPE_BY_REFRESH_TOKEN, loginByRefreshToken);
      jsonObject.put(KEY_STANDALONE, isStandAlone);
      jsonObject.put(KEY_LOGIN_SCOPE, scope);
      jsonObject.put(KEY_LOGIN_TYPE, loginType);
      jsonObject.put(KEY_OPEN_ID, openId);
      return jsonObject.toString();
    } catch (Exception e) {
      Logger.e(TAG, " toJson error " + e.getMessage());
      // LocalStore.getGameToken treats a stored empty string as no token at all.
      return "";
    }
  }
}
