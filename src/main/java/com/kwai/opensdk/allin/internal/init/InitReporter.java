/*
 * Dispatch task that runs the base start logic first, then reports the SDK init event with an
 * empty parameter map.
 */
package com.kwai.opensdk.allin.internal.init;

import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.TaskDispatchManager;

import java.util.HashMap;

public class InitReporter extends TaskDispatchManager.DispatchTask {

    @Override
    public void onStart() {
        super.onStart();
        SDKReport.report(SDKReport.ALLIN_SDK_INIT, new HashMap<>());
    }
}
