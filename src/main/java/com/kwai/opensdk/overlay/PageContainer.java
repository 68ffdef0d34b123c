/*
 * Keeps a stack of overlay pages drawn inside one full-size FrameLayout over an activity, with at
 * most one current container held in a static field. For a UE4 engine build the layout lives
 * inside a full-screen dialog; otherwise it is added to the activity's decor view and tracks
 * attachment through attach-state callbacks. Pushing a page drops older pages of the same type and
 * shows the new top. Removing the last page releases the container: it is detached, the static
 * instance is cleared and its foreground listener is unregistered.
 */
package com.kwai.opensdk.overlay;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kwai.opensdk.common.AppForegroundStatusTracker;
import com.kwai.opensdk.common.globalconfig.GlobalConfigHolder;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.login.KwaiLoginView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PageContainer {
    private final FrameLayout container;
    /**
     * Set by create and cleared by release; getCurrent also releases it when it is no longer
     * attached.
     */
    private static PageContainer instance;
    private final WeakReference<Activity> activityRef;
    /**
     * In dialog mode this becomes true as soon as the dialog is shown; otherwise it follows the
     * view's attach and detach callbacks.
     */
    private boolean attached;
    private FullScreenDialog dialog;

    private List<OverlayPage> pages = new ArrayList<>();

    /**
     * Gives the backdrop a click listener, which makes it clickable, so taps on the dimmed area
     * are consumed instead of reaching views beneath.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * When this container's activity comes back to the foreground and the top page is an app
     * login, the backdrop turns transparent and tapping that page's view finishes it with its
     * current result.
     */
    private final AppForegroundStatusTracker.ForegroundListener activityListener = new AppForegroundStatusTracker.ForegroundListener() {
        @Override
        public void onForegroundChanged(boolean isForeground, int count, long timestamp, Activity foregroundActivity) {

            final Activity activity = activityRef.get();
            if (activity != null) {
                if (activity.equals(foregroundActivity)) {
                    final OverlayPage page = getTop();
                    if (page instanceof KwaiLoginView && ((KwaiLoginView) page).isAppLogin()) {
                        container.setBackgroundColor(Color.TRANSPARENT);
                        // Calls createView again to reach the view already shown, so pages must
                        // return the same view instance on each call; remove depends on the same
                        // rule.
                        page.createView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                page.dispatchResult();
                            }
                        });
                    }
                }
            }
        }
    };


    /**
     * The container starts hidden and only becomes visible when showTop finds a page; it is
     * attached and registered for foreground changes at construction.
     */
    public PageContainer(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        container = new FrameLayout(activity);
        container.setBackgroundColor(Color.parseColor("#88000000"));

        container.setOnClickListener(clickListener);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(layoutParams);
        container.setVisibility(View.GONE);

        attach();
        AppForegroundStatusTracker.getInstance().addForegroundListener(activityListener);
    }

    /**
     * The new container becomes the static current one, replacing any earlier reference.
     */
    public static PageContainer create(Activity activity) {
        instance = new PageContainer(activity);
        return instance;
    }

    public static PageContainer getCurrent() {
        // a container that is no longer attached is released and null is returned
        if (instance != null && !instance.attached) {
            Logger.d("frame", "currentContainer: " + instance);
            instance.release();
        }
        return instance;
    }

    /**
     * The dialog theme is looked up by name from the activity's resources.
     */
    public void attach() {
        if (GlobalConfigHolder.isUE4Engine()) {
            attached = true;
            dialog = new FullScreenDialog(activityRef.get(), ResourceUtil.getStyleId(activityRef.get(), "KSFullScreenDialog")).setContent(container);
            dialog.show();
        } else {
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    attached = true;
                    Logger.d("frame", "attach");
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    attached = false;
                    Logger.d("frame", "detach");
                }
            });
            ViewGroup view = (ViewGroup) activityRef.get().getWindow().getDecorView();
            view.addView(container);
        }
    }

    /**
     * Clears the attached flag first, then undoes whichever of the two attachment modes was used.
     */
    public void detach() {
        attached = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        } else {
            ViewGroup view = (ViewGroup) container.getParent();
            if (view != null) {
                view.removeView(container);
            }
        }
    }

    /**
     * Any page whose class matches the new page's class, or is a subclass of it, is removed.
     * Example: stack [A, B], pushing A2 of class A gives [A, B, A2] and then [B, A2].
     */
    public void push(OverlayPage overlay) {
        // The new page goes on first, so removing the old ones below never empties the stack and
        // releases this container.
        pages.add(overlay);
        if (pages.size() > 1) {
            ArrayList<OverlayPage> remove = new ArrayList<>();
            for (OverlayPage page : pages) {
                if (page != overlay && overlay.getClass().isInstance(page)) {
                    remove.add(page);
                }
            }
            if (remove.size() > 0) {
                for (OverlayPage page : remove) {
                    remove(page);
                }
            }
        }

        // Earlier pages' views stay in the layout beneath the new one; only the new top view is
        // added here.
        showTop();
        overlay.onResume(activityRef.get());
    }


    public void showTop() {
        if (pages.size() > 0) {
            container.setVisibility(View.VISIBLE);
            OverlayPage topPage = pages.get(pages.size() - 1);
            if (topPage != null) {
                View top = topPage.createView();
                container.addView(top, centeredParams());
            }
        }
    }

    /**
     * Returns null for an empty stack rather than throwing.
     */
    public OverlayPage getTop() {
        return pages.size() > 0 ? pages.get(pages.size() - 1) : null;
    }

    /**
     * The view is removed only if it currently has a parent; the page is paused and dropped from
     * the list either way.
     */
    public void remove(OverlayPage overlay) {
        View view = overlay.createView();
        if (view.getParent() != null) {
            container.removeView(view);
        }
        overlay.onPause();
        pages.remove(overlay);
        // Removing the last page ends this container, so getCurrent returns null until another one
        // is created.
        if (pages.size() == 0) {
            release();
        }
    }

    private void release() {
        detach();
        instance = null;
        AppForegroundStatusTracker.getInstance().removeForegroundListener(activityListener);
    }

    /**
     * Fills the container; the centre gravity only matters for a page view that sets a smaller
     * size.
     */
    private FrameLayout.LayoutParams centeredParams() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        return layoutParams;
    }
}
