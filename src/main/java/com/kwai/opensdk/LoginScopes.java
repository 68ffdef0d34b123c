/*
 * Builds comma-separated scope strings and scope sets for login, always including user_info and
 * merging in temporary scopes read from GlobalConfigHolder. getUserInfoScope appends the suffix
 * from getExtraScopes, and getScopeSet returns the same scopes as an unordered set.
 */
package com.kwai.opensdk;

import android.text.TextUtils;

import com.kwai.opensdk.common.globalconfig.GlobalConfigHolder;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class LoginScopes {
    private static String userInfoScope        = "user_info";
    private static String liveScope            = "live";
    private static String watchLiveScope       = "watch_live";
    public static String placeholderId="1234";
    public static String codeType="code";

    public static String getUserInfoScope() {

        return userInfoScope+getExtraScopes();
    }
    /**
     * Keeps the temporary scopes in their original order and drops duplicates and user_info; for
     * example, temps [live, user_info, live] gives ",live".
     */
    public static String getExtraScopes() {
        LinkedHashSet<String> scopes = new LinkedHashSet<>();
        Collection<String> temps = GlobalConfigHolder.getTempScope();
        if (temps != null) {
            scopes.addAll(temps);
            scopes.remove(userInfoScope);
        }
        String extraScopes = TextUtils.join(",", scopes);
        // The leading comma lets the result be appended straight after user_info; with no extra
        // scopes it returns an empty string.
        return TextUtils.isEmpty(extraScopes) ? "" : ","+extraScopes;
    }

    public static Set<String> getScopeSet() {
        Collection<String> temps = GlobalConfigHolder.getTempScope();
        Set<String> scopes = new HashSet<>();
        if (temps != null) {
            for (String temp : temps) {
                scopes.add(temp);
            }
        }
        // The set always contains user_info, even when there are no temporary scopes.
        scopes.add(userInfoScope);
        return scopes;
    }

    public static Set<String> parseScopes(String scopes) {
        Set<String> set = new HashSet<>();
        if (!TextUtils.isEmpty(scopes)) {
            // Entries are not trimmed, and empty ones in the middle are kept: "a,,b" gives {a, "",
            // b}.
            String[] scopeArray = scopes.split(",");
            if (scopeArray.length > 0) {
                for (String scope : scopeArray) {
                    set.add(scope);
                }
            }
        }

        return set;
    }

    public static String getLiveScope() {
        // Fixed pair of scopes that ignores any temporary scopes.
        return userInfoScope + "," +liveScope;
    }

    public static String getWatchLiveScope() {
        return userInfoScope + "," +watchLiveScope;
    }
}
