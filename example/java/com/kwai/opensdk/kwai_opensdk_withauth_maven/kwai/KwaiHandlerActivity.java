/*
 * Receives every answer intent and passes it, with itself, to handleResponse. handleResponse
 * finishes this activity on every path, so the activity never shows a screen of its own.
 */
package com.kwai.opensdk.kwai_opensdk_withauth_maven.kwai;

import android.app.Activity;
import android.os.Bundle;

import com.kwai.opensdk.KwaiAPIFactory;

/**
 * The game's handler: every answer of the SDK or the Kwai app arrives here and goes to
 * handleResponse.
 */
public class KwaiHandlerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KwaiAPIFactory.createKwaiAPI().handleResponse(getIntent(), this);
    }
}
