/*
 * Integer result codes that server responses are compared against.
 */
package com.kwai.opensdk.allin.internal.server;

public interface CodeServer {
    int SUCCESS = 1;
    int PAY_FAIL_NO_REAL_NAME = 119;
}
