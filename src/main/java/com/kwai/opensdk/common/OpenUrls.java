/*
 * Builds the web addresses and app-scheme URIs used for sign-in, the user center and game
 * redirects from one base URL, so changing getBaseUrl moves every server address at once.
 */
package com.kwai.opensdk.common;

import android.content.Context;
import android.net.Uri;

public class OpenUrls {

    public static String getBaseUrl() {
        return "https://open.kuaishou.com";
    }

    public static String getAuthorizeUrl(String shareAppId, String response, String appState, String scope, Context context) {
        return getBaseUrl() + "/oauth2/authorize?app_id=" + shareAppId + "&response_type=" + response +
                "&state=" + appState + "&scope=" + scope + "&redirect_uri=" + getLoginResultUrl(context);
    }

    public static String getUserCenterUrl() {
        return getBaseUrl() + "/web/app/user/center";
    }

    //直接跳游戏
    public static String getGameRedirectUrl(String shareAppId,String gameId,String gameToken,String authUrl){
        // The game id and token are URL-encoded; authUrl is appended last and unchanged.
        return getBaseUrl() + "/game/redirect?app_id=" + shareAppId + "&game_id=" + Uri.encode(gameId) +
                "&game_token=" + Uri.encode(gameToken) + "&redirect_uri=" + authUrl;
    }

    public static String getLoginResultUrl(Context context) {
        return context.getPackageName() + "://login/result";
    }
    //protocol for bind
    public static String getBindUrl(){
        return "com.kwai.game.sdk://bind";
    }

    public static String getLoginUrl(){
        return "com.kwai.game.sdk://login";
    }
}
