/*
 * Login channels. Their ordinals travel as intent extras (APP 0, H5 1, VISITOR 2), so reordering
 * the constants changes what those values mean.
 */
package com.kwai.opensdk.login;

public enum KwaiLoginType {
    APP,
    H5,
    VISITOR ,
}
