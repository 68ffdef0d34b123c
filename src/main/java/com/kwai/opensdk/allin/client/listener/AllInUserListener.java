package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.model.AccountModel;

/**
 * 登录、刷新token回调
 */
public interface AllInUserListener {
    /**
     * 登录、刷新token成功
     * @param accountModel  登录返回的账号信息
     */
    void onSuccess(AccountModel accountModel);
    /**
     * 登录、刷新token失败
     * @param errorCode
     * @param msg
     */
    void onError(int errorCode, String msg);

    /**
     * 查询结果
     * @param result the query result as JSON
     */
    default void onQueryResult(String result) {
    }
}
