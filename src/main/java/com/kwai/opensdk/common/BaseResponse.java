/*
 * Base for responses read back from a Bundle. parseFrom fills the error code, error message and
 * command from kwai_ keys, and the setters let those values be built or overridden directly.
 */
package com.kwai.opensdk.common;

import android.os.Bundle;

/**
 * Title : base 响应
 */
public abstract class BaseResponse {
    private int errorCode;
    private String errorMsg;

    private String command;

    public void parseFrom(Bundle bundle) {
        // Bundle.getInt yields 0 when the key is absent, while absent string keys leave the fields
        // null.
        this.errorCode = bundle.getInt("kwai_response_error_code");
        this.errorMsg = bundle.getString("kwai_response_error_msg");
        this.command = bundle.getString("kwai_command");
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getCommand() {
        return command;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setCommand(String command) {
        this.command = command;
    }

}
