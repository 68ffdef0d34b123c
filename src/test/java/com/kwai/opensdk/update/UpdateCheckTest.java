/*
 * A Robolectric test that an update found by the SDK's init stops login at an update dialog. The
 * stub server offers version code 5 before init, and the test waits until init has stored the
 * version info. Then a KwaiLoginActivity must show the dialog's title and message and start no
 * other activity. tearDown sets latestVersionCode back to 0, so later tests in other classes see
 * no update.
 */
package com.kwai.opensdk.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.TestHost;
import com.kwai.opensdk.common.util.LocalStore;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.login.KwaiLoginActivity;
import com.kwai.opensdk.login.KwaiLoginType;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @After
    public void tearDown() throws Exception {
        StubServer.start().latestVersionCode = 0;
    }

    @Test
    public void aNewerVersionOpensTheUpdateDialogInsteadOfTheLogin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.online(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        StubServer.start().latestVersionCode = 5;
        KwaiAPIFactory.init(app, "app-update", false, null, null);
        // init stores the version info only after a while, and the login screen reads it when it
        // starts. Without this wait the screen could open before any update is known.
        TestHost.runUntil(app, () -> LocalStore.getVersionInfo(app, "kwai") != null);

        Intent intent = new Intent(app, KwaiLoginActivity.class);
        intent.putExtra(KwaiLoginActivity.EXTRA_CODE_LOGIN_V2_TYPE, KwaiLoginType.H5.ordinal());
        KwaiLoginActivity screen = Robolectric.buildActivity(KwaiLoginActivity.class, intent).setup().get();
        TestHost.runUntil(app, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("游戏更新提示", ((TextView) dialog.getWindow().findViewById(
                ResourceUtil.getIdentifierId(app, "tv_dialog_title"))).getText().toString());
        assertEquals("游戏版本过低，请前往下载最新版本(3.00M)", ((TextView) dialog.getWindow().findViewById(
                ResourceUtil.getIdentifierId(app, "tv_dialog_message"))).getText().toString());
        // No started activity shows that the login screen stopped at the dialog and did not go on
        // to the login page.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
