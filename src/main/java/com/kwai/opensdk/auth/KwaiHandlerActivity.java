/*
 * Forwards its launch intent to the API held by KwaiAPIFactory, then finishes.
 */
package com.kwai.opensdk.auth;

import android.app.Activity;
import android.os.Bundle;

import com.kwai.auth.KwaiAPIFactory;

/**
 * Receives the Kwai app's answer to an authorization request and hands it to KwaiAuthAPI.
 */
public class KwaiHandlerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (KwaiAPIFactory.getInstance().getKwaiAPI() != null) {
            KwaiAPIFactory.getInstance().getKwaiAPI().handleResponse(getIntent());
        }
        // Finishes even when no API exists, so the activity never stays on screen.
        finish();
    }
}
