/*
 * Log severities ordered from lowest to highest by declaration, so ordinal comparisons can filter
 * output.
 */
package com.kwai.opensdk.allin.client.enums;

/**
 * 日志级别
 */
public enum LogLevel {
    VERSION,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    ASSERT,
}
