/*
 * Three login states in order: not logged in, logging in, and logged in.
 */
package com.kwai.opensdk.allin.client.enums;

/**
 * 登录状态
 */
public enum LoginStatusType {
    NONE_LOGIN,
    LOGINING,
    LOGIN_SUCCESSED,
}
