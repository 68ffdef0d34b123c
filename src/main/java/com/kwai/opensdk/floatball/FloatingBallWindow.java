/*
 * Shows a draggable floating ball as a popup window over an activity, caching one window per
 * activity and keeping position and shrunk state in a static shared state so that a new window
 * starts where the last released one was. Touch handling moves the ball with the finger after a
 * short hold and shows a trash view while dragging. On release the ball snaps to the nearer side
 * edge, and a delayed handler message later fades it and halves its size. A quick tap on a
 * full-size ball opens a user center page, while a drop on the trash releases every window and
 * marks the shared state as dropped.
 */
package com.kwai.opensdk.floatball;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.OpenUrls;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.common.util.Logger;
import com.kwai.opensdk.common.util.ResourceUtil;
import com.kwai.opensdk.common.util.ScreenUtils;

import java.util.HashMap;
import java.util.Map;

public class FloatingBallWindow extends PopupWindow {

    /**
     * Carries the ball's position, edge side and shrunk flag from one window to the next; within
     * this class, dropped is only set true when the ball is dropped on the trash.
     */
    public static class FloatState {
        float posX;
        float posY;
        boolean onLeftSide;
        boolean shrunk;
        boolean dropped = false;

        public FloatState(Activity activity) {
            posX = 0;
            // Starts at the top-left corner, pushed below the status bar when the activity is not
            // full screen.
            posY = ScreenUtils.isFullScreen(activity) ? 0 : ScreenUtils.getStatusBarHeight(activity);
            onLeftSide = true;
            shrunk = false;
            dropped = false;
        }

        public boolean isDropped() {
            return dropped;
        }
    }

    // State shared by all windows
    public static FloatState sharedState = null;

    /**
     * Movement below this in both axes still counts as a tap.
     */
    private int touchSlop;
    private float downRawX, downRawY;
    private float rawX, rawY;
    private int screenWidth;
    private int screenHeight;
    /**
     * Time of the last ACTION_DOWN; moves within 100 ms of it do not start a drag.
     */
    private long touchDownTime;
    private TrashView trashView;
    private int ballSize;
    private Handler handler;
    /**
     * Delayed message that triggers snapToEdge; what is 0 so that removeMessages(0) cancels it.
     */
    private Message pendingMessage;

    private Activity activity;
    private ImageView iconView;

    /**
     * Fades the icon from full to 0.1 alpha; the listener set in snapToEdge shrinks the window
     * when the fade ends.
     */
    private Animation fadeAnimation = new AlphaAnimation(1, 0.1f);

    /**
     * Together with snapX and snapY, this holds the edge position chosen on the last ACTION_UP,
     * which release writes back to sharedState.
     */
    private boolean snappedLeft = true;
    private float snapX;
    private float snapY;
    /**
     * True when the touch began on a faded ball; such a touch only restores the ball and never
     * opens the user center.
     */
    private boolean wasFaded = false;
    private boolean dragging;
    private boolean isFullScreen;
    private int statusBarHeight;
    /**
     * Keyed by activity instance; entries leave only through removeWindow or releaseAll.
     */
    private static Map<Activity, FloatingBallWindow> windowsByActivity = new HashMap<>(2);

    /**
     * Returns the cached window for this activity or creates and caches one; the first window ever
     * created also creates sharedState in its constructor.
     */
    public static FloatingBallWindow getInstance(Activity ctx) {
        if (!windowsByActivity.containsKey(ctx)) {
            FloatingBallWindow window = new FloatingBallWindow(ctx);
            windowsByActivity.put(ctx, window);
            return window;
        } else {
            return windowsByActivity.get(ctx);
        }
    }



    /**
     * 显示ball
     */
    public void show() {
        // Does nothing if the window is already showing or the activity is gone or finishing;
        // sharedState is set by the constructor before this can run.
        if (!isShowing() && activity != null && !activity.isFinishing()) {
            // 全面屏不存在状态栏问题
            isFullScreen = ScreenUtils.isFullScreen(activity);
            statusBarHeight = ScreenUtils.getStatusBarHeight(activity);
            float hitX = sharedState.posX;
            // A shrunk ball on the right is half as wide, so it is moved right by half a ball to
            // keep its right edge on the screen edge, e.g. ballSize 150 and posX 930 give 1005,
            // and the 75 px window ends at 1080.
            if (!sharedState.onLeftSide && sharedState.shrunk) {
                hitX = sharedState.posX + ballSize / 2;
            }
            try {
                showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, (int) hitX, (int) sharedState.posY);
            } catch (Throwable th) {
                Logger.e("Error,", th.getMessage());
                try {
                    dismiss();
                } catch (Throwable e) {

                }
                // If showing fails, the window is dismissed and show is tried again 200 ms later;
                // the guard above stops the retries once the ball shows or the activity finishes.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        show();
                    }
                }, 200);
            }

        }
    }

    /**
     * addView
     */
    private void addTrashView() {
        // Attached once to the root of the activity's own view tree rather than to the popup.
        if (trashView.getParent() == null) {
            ViewGroup viewGroup = (ViewGroup) activity.getWindow().getDecorView().getRootView();
            viewGroup.addView(trashView);
        }
    }

    /**
     * Remove TrashView
     */
    private void removeTrashView() {
        // Called at the end of every drag and on cancel, including when the view is not attached.
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        if (decorView != null) {
            decorView.removeView(trashView);
        }
    }

    public FloatingBallWindow(Context context) {
        super();
        activity = (Activity) context;
        // The ball is 50 dp square, and half that size when shrunk.
        float ballSizeDp = 50;
        ballSize = DataUtil.dip2px(context, ballSizeDp);
        // Runs on the main thread; a message's arg1 and arg2 are the x and y handed to snapToEdge.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                snapToEdge(msg.arg1, msg.arg2);
            }
        };
        trashView = new TrashView(context);
        screenWidth = getScreenWidth();
        screenHeight = getScreenHeight();
        // init state
        if (sharedState == null) {
            // The first window creates the shared state. Every window copies its snap values so
            // release() writes back the same position if the ball is never touched.
            sharedState = new FloatState((Activity) context);
        }
        snapX = sharedState.posX;
        snapY = sharedState.posY;
        snappedLeft = sharedState.onLeftSide;
        ensureHandler();
        // Schedules the first auto-shrink 5000 ms after creation, at the saved position.
        pendingMessage = handler.obtainMessage();
        pendingMessage.what = 0;
        pendingMessage.arg1 = (int) sharedState.posX;
        pendingMessage.arg2 = (int) sharedState.posY;
        handler.sendMessageDelayed(pendingMessage, 5000);
        iconView = new ImageView(context);
        iconView.setMinimumWidth(ballSize);
        iconView.setMinimumHeight(ballSize);
        iconView.setImageResource(ResourceUtil.getDrawableId(context, "kwai_sdk_person_icon"));
        setContentView(iconView);
        // Matches the look of the previous window: half size and 0.1 alpha if it was shrunk when
        // released.
        if (sharedState.shrunk) {
            setWidth(ballSize / 2);
            setHeight(ballSize / 2);
            iconView.setAlpha(0.1f);
        } else {
            setWidth(ballSize);
            setHeight(ballSize);
            iconView.setAlpha(1.0f);
        }
        // Not focusable and not outside touchable, so touches elsewhere still reach the activity.
        setFocusable(false);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(false);

        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop();

        // 设置OnTouchListener,让View跟随手指拖动
        setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Kept in fields so that ACTION_UP compares against the last reported pointer
                // position.
                rawX = event.getRawX();
                rawY = event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 拖动的起点
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        // Screen size is read again on each touch down, so a new display size is
                        // picked up.
                        screenWidth = getScreenWidth();
                        screenHeight = getScreenHeight();
                        // Any alpha other than 1 means the ball was shrunk, so this touch only
                        // restores it.
                        wasFaded = iconView.getAlpha() != 1.0f;
                        iconView.setAlpha(1.0f);
                        if (fadeAnimation.hasStarted()) {
                            // Without its listener, the cancel does not shrink the ball again.
                            fadeAnimation.setAnimationListener(null);
                            fadeAnimation.cancel();
                        }

                        touchDownTime = System.currentTimeMillis();
                        // Restores a faded ball at full size centred under the finger, with y
                        // clamped so the ball stays on screen, e.g. ballSize 150, screenHeight
                        // 2340 and a touch at y 2300 (above 2265) give y 2190.
                        if (wasFaded) {
                            if (rawY < (ballSize / 2)) {
                                update((int) event.getRawX() - (ballSize / 2), 0);
                            } else if (rawY > (screenHeight - (ballSize / 2))) {
                                update((int) event.getRawX() - (ballSize / 2), screenHeight - ballSize);
                            } else {
                                update((int) event.getRawX() - (ballSize / 2), (int) event.getRawY() - (ballSize / 2));
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves in the first 100 ms are ignored, so a quick tap does not turn into
                        // a drag.
                        if (System.currentTimeMillis() - touchDownTime > 100) {
                            dragging = true;
                            if (rawY < (ballSize / 2)) {
                                update((int) event.getRawX() - (ballSize / 2), 0);
                            } else if (rawY > (screenHeight - (ballSize / 2))) {
                                update((int) event.getRawX() - (ballSize / 2), screenHeight - ballSize);
                            } else {
                                update((int) event.getRawX() - (ballSize / 2), (int) event.getRawY() - (ballSize / 2));
                            }
                            // TrashView
                            if (trashView != null) {
                                // The trash is attached on the first drag move, and its highlight
                                // follows the finger.
                                addTrashView();
                                trashView.highlight(event.getRawX(), event.getRawY());
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // The edge is chosen by the finger's x against the screen centre: x 0 on
                        // the left, screenWidth - ballSize on the right, with y centring the ball
                        // on the finger.
                        if (rawX < (screenWidth / 2)) {
                            snappedLeft = true;
                            snapX = 0;
                            snapY = event.getRawY() - (ballSize / 2);
                        } else {
                            snappedLeft = false;
                            snapX = screenWidth - ballSize;
                            snapY = event.getRawY() - (ballSize / 2);
                        }
                        // Only a drag moves the window here; after a tap the new snap values still
                        // feed the next shrink message and release.
                        if (dragging) {
                            update((int) snapX, (int) snapY);
                            ensureHandler();
                            removeTrashView();
                            // Dropping on the trash releases every window, this one included, and
                            // returns before a new shrink is scheduled.
                            if (trashView.isInside(event.getRawX(), event.getRawY())) {
                                FloatingBallWindow.releaseAll();
                                if (sharedState != null) {
                                    sharedState.dropped = true;
                                }
                                return true;
                            }
                        }

                        float deltaX = downRawX - rawX;
                        float deltaY = downRawY - rawY;
                        // A tap needs both deltas below the slop, no drag, and a ball that was not
                        // faded at touch down.
                        if (Math.abs(deltaX) < touchSlop && Math.abs(deltaY) < touchSlop && !dragging && !wasFaded) {
                            FloatingBallWindow.openUserCenter((Activity) context);
                        }
                        wasFaded = false;
                        ensureHandler();
                        // Any pending shrink is dropped, and a new one is scheduled at the snap
                        // position 5000 ms from now.
                        handler.removeMessages(0);
                        pendingMessage = handler.obtainMessage();
                        pendingMessage.what = 0;
                        pendingMessage.arg1 = (int) snapX;
                        pendingMessage.arg2 = (int) snapY;
                        handler.sendMessageDelayed(pendingMessage, 5000);
                        touchDownTime = 0;
                        dragging = false;
                        break;
                    // A cancel removes the trash but schedules no shrink and saves no new
                    // position.
                    case MotionEvent.ACTION_CANCEL:
                        removeTrashView();
                        touchDownTime = 0;
                        dragging = false;
                        break;
                }
                return true;
            }
        });
    }

    /**
     * 自动缩到屏幕边缘
     */
    private void snapToEdge(final int x, final int y) {
        // Fades over 500 ms, then sets alpha 0.1 and halves the window at the given position,
        // shifting x by half a ball on the right side so the ball stays on the edge; each call
        // replaces the listener.
        fadeAnimation.setDuration(500);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                iconView.setAlpha(0.1f);
                if (snappedLeft) {
                    update(x, y, ballSize / 2, ballSize / 2);
                } else {
                    update(x + ballSize / 2, y, ballSize / 2, ballSize / 2);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        iconView.startAnimation(fadeAnimation);
    }

    @Override
    public void update(int x, int y) {
        // Clamps y below the status bar when not full screen and always uses full ball size, which
        // is how a drag restores a shrunk window.
        if (!isFullScreen && y <= statusBarHeight) {
            y = statusBarHeight;
        }
        update(x, y, ballSize, ballSize);
    }

    @Override
    public void update(int x, int y, int width, int height) {
        // The clamp also applies to the half-size update at the end of the fade.
        if (!isFullScreen && y <= statusBarHeight) {
            y = statusBarHeight;
        }
        super.update(x, y, width, height);
    }

    //获取屏幕宽度
    private int getScreenWidth() {
        // From API 17 the real display metrics are used, which include system decoration areas;
        // older devices use the system resources' metrics.
        return Build.VERSION.SDK_INT >= 17 ? realMetrics().widthPixels : Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    //获取屏幕高度
    private int getScreenHeight() {
        return Build.VERSION.SDK_INT >= 17 ? realMetrics().heightPixels : Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    private DisplayMetrics realMetrics() {
        DisplayMetrics res = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(res);
        return res;
    }

    /**
     * Writes the snap position and shrunk flag back to sharedState so the next window resumes from
     * them, then cancels the pending shrink and the fade and dismisses the window.
     */
    private void release() {
        if (sharedState != null) {
            sharedState.onLeftSide = snappedLeft;
            sharedState.posX = snapX;
            sharedState.posY = snapY;
            // The icon's alpha is 0.1 only after a completed fade, so that is what counts as
            // shrunk.
            sharedState.shrunk = iconView.getAlpha() != 1.0f;
        }
        if (handler != null) {
            handler.removeMessages(0);
        }
        trashView = null;
        pendingMessage = null;
        handler = null;
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
            fadeAnimation.reset();
        }
        try {
            this.dismiss();
        } catch (Throwable th) {
            Logger.e("FloatingBallWindow", th.getMessage());
        }
    }

    /**
     * Recreates the same shrink handler after release has set it to null.
     */
    private void ensureHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    snapToEdge(msg.arg1, msg.arg2);
                }
            };
        }
    }

    /**
     * Releases the window, saving its state, and then forgets it, so the next getInstance for this
     * activity builds a new one.
     */
    public static void removeWindow(Activity activity) {
        if (windowsByActivity.containsKey(activity)) {
            windowsByActivity.get(activity).release();
            windowsByActivity.remove(activity);
        }
    }

    /**
     * Releases every cached window and empties the cache; the touch handler calls it when the ball
     * is dropped on the trash.
     */
    public static void releaseAll() {
        for (Activity act : windowsByActivity.keySet()) {
            windowsByActivity.get(act).release();
        }
        windowsByActivity.clear();
    }

    /**
     * 展示用户中心页面Active
     */
    private static void openUserCenter(Activity activity) {
        // Without a game token a tap does nothing.
        if (KwaiAPIFactory.getGameToken() == null) {
            return;
        }
        Intent intent = new Intent(activity, KwaiWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_need_show_title", true);
        bundle.putString("extra_title", "用户中心");

        // The page URL is a redirect built from the app id, game id and game token, with the user
        // center URL as its target.
        String url = OpenUrls.getGameRedirectUrl(KwaiAPIFactory.getAppId(), KwaiAPIFactory.getGameToken().getGameId(), KwaiAPIFactory.getGameToken().getGameToken(), OpenUrls
                .getUserCenterUrl());

        bundle.putString("extra_url", url);
        bundle.putInt("extra_request_code", KwaiWebViewActivity.REQUEST_CODE_USER_CENTER);  //用户中心代码标记
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
}
