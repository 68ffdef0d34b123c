package com.kwai.opensdk.allin.client.enums;

/*
* 用户登录账号类型
*/
public enum UserLoginType {
    /**
     * login2 always passes CHANNEL.
     */
    CHANNEL,  //渠道提供账号
    PHONE     //手机号登录
}
