/*
 * Holds the outcome of an account bind (error code, message and command) and writes it into an
 * Intent's extras, so the activity that receives the Intent can read the result.
 */
package com.kwai.opensdk.bind;

import android.content.Intent;
import android.os.Bundle;

import com.kwai.opensdk.common.BaseResponse;

public class BindResponse extends BaseResponse {
    @Override
    public void parseFrom(Bundle bundle) {
        super.parseFrom(bundle);
    }

    /**
     * The command is written twice under "kwai_command": once directly on the intent and once
     * inside the bundle that putExtras then merges in.
     */
    public void writeToIntent(Intent intent) {
        intent.putExtra("kwai_command", getCommand());
        Bundle bundle = new Bundle();
        bundle.putInt("kwai_response_error_code", getErrorCode());
        bundle.putString("kwai_response_error_msg", getErrorMsg());
        bundle.putString("kwai_command", getCommand());
        intent.putExtras(bundle);
    }
}
