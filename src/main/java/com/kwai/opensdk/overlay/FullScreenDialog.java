/*
 * Dialog that shows one supplied view stretched over the whole window, so an overlay can sit above
 * content that ordinary view attachment does not reach.
 */
package com.kwai.opensdk.overlay;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public class FullScreenDialog extends Dialog {
    private View content;

    public FullScreenDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Must be called before the dialog is first shown, because onCreate installs whatever view is
     * held at that moment.
     */
    public FullScreenDialog setContent(View content) {
        this.content = content;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(content);

        // Runs after setContentView so the window is resized to fill the screen once its content
        // exists.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
