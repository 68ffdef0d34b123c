package com.kwai.opensdk.allin.client.enums;

/**
 * 游戏账号类型
 */
public enum KwaiGameAccountType {
    /**
     * Declaration order fixes the ordinals (App=0, Mobile=1).
     */
    App,//app 类型
    Mobile,//手机号类型
}
