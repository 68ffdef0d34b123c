/*
 * Checks that a launch report reaches StubServer after init and a first activity, and that
 * ReportStore rows written, read back and cleared keep their fields.
 */
package com.kwai.opensdk.common.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.TestHost;
import com.kwai.opensdk.common.ForegroundTracker;
import com.kwai.opensdk.common.report.data.LaunchReportData;
import com.kwai.opensdk.common.report.data.QuitReportData;
import com.kwai.opensdk.common.report.data.ReportData;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Test
    public void aLaunchReportReachesTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.online(app);
        StubServer server = StubServer.start();
        // As in a new process: no activity started yet.
        ReflectionHelpers.setField(ForegroundTracker.getInstance(), "activityCount", 0);
        KwaiAPIFactory.init(app, "app-report", false, null, null);
        Robolectric.buildActivity(Activity.class).setup();
        // The report is sent asynchronously. server.tracked counts reports per app id, so the test
        // waits for the "app-report" key and then requires at least one report.
        TestHost.runUntil(app, () -> server.tracked.containsKey("app-report"));
        assertTrue(server.tracked.get("app-report") >= 1);
    }

    @Test
    public void storedRowsReadBackAndAreClearedTogether() {
        // The store must be initialised with a context before add, load or clear.
        ReportStore.init(RuntimeEnvironment.getApplication());
        LaunchReportData launch = new LaunchReportData();
        launch.setLaunchMode(2);
        ReportStore.add(launch);
        QuitReportData quit = new QuitReportData();
        quit.setDuration(1500);
        ReportStore.add(quit);
        List<ReportData> rows = ReportStore.load();
        assertEquals(2, rows.size());
        // optInt and optLong give 0 for a missing key, so summing over both rows (for example 2 +
        // 0 and 0 + 1500) checks each value without depending on the order load returns.
        assertEquals(2, rows.get(0).toJson().optInt("launch_mode") + rows.get(1).toJson().optInt("launch_mode"));
        assertEquals(1500, rows.get(0).toJson().optLong("duration") + rows.get(1).toJson().optLong("duration"));
        ReportStore.clear();
        // A single clear removes both rows.
        assertTrue(ReportStore.load().isEmpty());
    }
}
