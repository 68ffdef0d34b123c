package com.kwai.opensdk.login;

/**
 * Ordinals travel in EXTRA_CODE_LOGIN_V2_TYPE; reordering changes their meaning.
 */
public enum KwaiLoginType {
    APP,
    H5,
    VISITOR ,
}
