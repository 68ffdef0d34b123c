package com.kwai.opensdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KwaiOpenSdkAuthTest {

    @Test
    public void withoutKwaiAppTheRequestIsRefusedAndTheListenerHearsOnce() {
        final List<String> heard = new ArrayList<>();
        KwaiOpenSdkAuth.init(RuntimeEnvironment.getApplication());
        KwaiOpenSdkAuth auth = new KwaiOpenSdkAuth();
        IKwaiAuthListener listener = new IKwaiAuthListener() {
            @Override
            public void onSuccess(String code) {
                heard.add("success " + code);
            }

            @Override
            public void onFailed(String errMsg) {
                heard.add("failed " + errMsg);
            }

            @Override
            public void onCancel() {
                heard.add("cancel");
            }
        };
        auth.addKwaiAuthListener(listener);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertFalse(auth.sendAuthReqToKwai(activity, "app-1", "user_info"));
        assertEquals("[failed kwai app not install or not support]", heard.toString());
        auth.removeKwaiAuthListener();
        assertFalse(auth.sendAuthReqToKwai(activity, "app-1", "user_info"));
        assertEquals(1, heard.size());
    }
}
