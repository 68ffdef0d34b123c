package com.kwai.opensdk.allin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.Config;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AllInStartTest {

    @Test
    public void initFindsThePluginsAndStartsTheOpenSdk() {
        final List<String> heard = new ArrayList<>();
        Config config = new Config();
        config.setAppId("allin-app");
        AllInSDKClient.setupConfig(config);
        AllInSDKClient.setScopes(Arrays.asList("user_info", "live"));
        Activity activity = Robolectric.buildActivity(Activity.class).create().start().resume().get();
        AllInSDKClient.initMainActivity(activity, new AllInInitListener() {
            @Override
            public void onSuccess(String channel) {
                heard.add("init " + channel);
            }

            @Override
            public void onError(int errorCode, String msg) {
                heard.add("error " + errorCode);
            }
        });
        assertEquals("[init ks]", heard.toString());
        assertEquals("allin-app", KwaiAPIFactory.getAppId());
        assertTrue(com.kwai.opensdk.LoginScopes.getScopeSet().contains("live"));
        assertEquals("2.0.9", AllInSDKClient.getSDKVersion());
    }
}
