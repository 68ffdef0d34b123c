package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.enums.LogLevel;

import java.util.Map;

/**
 * SDK 内部数据统计回调方法
 */
public interface AllinLoggerWrapper{

    /**
     * 客户端自己实现的Log方式
     */
    public void logCallBak(LogLevel code, String msg);

    /**
     * 数据统计时调用的方法
     */
    void onStatistics(String event, Map<String, String> params);

    /**
     * 监视上报数据
     * @param type 类型
     * @param processCode 非0为异常，0为成功
     * @param cnt 计数
     * @param duration 时长
     */
    void onMonitor(String type, int processCode, long cnt, long duration);


}
