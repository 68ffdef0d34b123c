package com.kwai.opensdk.allin.client;

import com.kwai.opensdk.allin.client.enums.LogLevel;

import java.util.Map;

/**
 * 渠道log接口
 */
public interface ILog {

    /**
     * 监控上报
     * @param eventCode 事件code
     * @param params 参数调用
     */
    public void report(String eventCode,  Map<String , String> params);

    // Thread.uncaughtExceptionHandler
    public void logException(Thread thread, Throwable ex);

    // 调试用
    public void log(LogLevel code, String subTag, String msg);

}
