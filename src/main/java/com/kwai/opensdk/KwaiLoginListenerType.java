/*
 * Three constants naming login listener kinds; the shown code attaches no behavior to them.
 */
package com.kwai.opensdk;

public enum KwaiLoginListenerType {
    APP_OR_PHONE,
    REFRESH,
    AUTO_LOGIN,
}
