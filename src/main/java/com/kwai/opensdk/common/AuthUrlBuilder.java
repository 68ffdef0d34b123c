/*
 * Builds the OAuth2 authorize URL on the login host from CommonConstant. It appends app id,
 * response type, state, scope and redirect URI as query parameters, in that order, with the values
 * as given.
 */
package com.kwai.opensdk.common;

import android.content.Context;

public class AuthUrlBuilder {

    public static String buildAuthorizeUrl(String appId, String responseType, String state, String
            scope, Context context) {

        StringBuilder authBuilder = new StringBuilder();
        authBuilder.append(CommonConstant.getLoginOnLineHost());
        authBuilder.append("/oauth2/authorize");
        authBuilder.append("?app_id=").append(appId);
        authBuilder.append("&response_type=").append(responseType);
        authBuilder.append("&state=").append(state);
        authBuilder.append("&scope=").append(scope);
        authBuilder.append("&redirect_uri=").append(getRedirectUri(context));

        return authBuilder.toString();
    }




    public static String getRedirectUri(Context context) {
        return context.getPackageName() + "://login/result";
    }
}
