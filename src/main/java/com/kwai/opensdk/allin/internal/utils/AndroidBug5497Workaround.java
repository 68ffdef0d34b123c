/*
 * On each global layout pass it measures the window's visible frame. When that height has changed,
 * it sets the height of the content's first child to the visible height if the keyboard seems
 * open, or back to match-parent. The listener is never removed, so it runs for the activity's
 * life.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * A full-screen activity does not resize for the soft keyboard. This shrinks the content to the
 * visible area whenever that area changes, so a focused input stays above the keyboard.
 */
public class AndroidBug5497Workaround {

    /**
     * Call after setContentView, since the constructor reads the content frame's first child.
     */
    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private final View childOfContent;
    private int usableHeightPrevious;

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        childOfContent = content.getChildAt(0);
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeChildOfContent();
            }
        });
    }

    private void resizeChildOfContent() {
        Rect visible = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(visible);
        int usableHeightNow = visible.bottom - visible.top;
        // Skipping unchanged heights avoids a relayout loop, because requestLayout triggers
        // another global layout pass.
        if (usableHeightNow != usableHeightPrevious) {
            // With a 1920 root, a visible height of 1100 hides 820, which is more than 480, so the
            // child is set to 1100; at 1800 only 120 is hidden and it returns to MATCH_PARENT.
            int fullHeight = childOfContent.getRootView().getHeight();
            ViewGroup.LayoutParams params = childOfContent.getLayoutParams();
            // More than a quarter of the screen hidden means the keyboard is up.
            params.height = fullHeight - usableHeightNow > fullHeight / 4 ? usableHeightNow : ViewGroup.LayoutParams.MATCH_PARENT;
            childOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
