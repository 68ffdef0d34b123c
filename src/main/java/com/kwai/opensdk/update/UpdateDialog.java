/*
 * Shows a non-cancellable update prompt and then reuses its views to report download progress and
 * completion. show builds an AlertDialog, puts a custom layout into its window and keeps the
 * activity and views in fields. showProgress and showComplete only change those views and return
 * at once while no activity is set, so they have effect only after show. The download button calls
 * UpdateManager's singleton, which later drives this dialog through the progress and completion
 * calls.
 */
package com.kwai.opensdk.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.kwai.opensdk.common.data.VersionInfo;
import com.kwai.opensdk.common.util.ResourceUtil;

public final class UpdateDialog {
    /**
     * Set by show; when it is null or finishing, the later update calls do nothing.
     */
    private Activity activity;

    private AlertDialog dialog;

    private TextView titleView;
    private TextView messageView;
    private View splitView;
    private Button okButton;

    private String message;

    void show(Activity activity, final VersionInfo versionInfo) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        this.activity = activity;

        // setCancelable(false) blocks cancelling, and the key listener also consumes the first
        // BACK event (repeat count 0) before the dialog's default handling.
        dialog = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                            return true;
                        }
                        return false;
                    }
                })
                .show();

        Window window = dialog.getWindow();
        // The content is replaced after show(), so the custom layout is displayed instead of the
        // builder's default view.
        window.setContentView(ResourceUtil.getLayoutId(activity, "alert_dialog_kwai_update"));

        titleView = (TextView) ResourceUtil.findWindowViewByName(activity, window, "tv_dialog_title");
        titleView.setText("游戏更新提示");

        messageView = (TextView) ResourceUtil.findWindowViewByName(activity, window, "tv_dialog_message");
        // For example, a file size of 5,242,880 bytes gives "(5.00M)".
        message = "游戏版本过低，请前往下载最新版本(" + formatSize(versionInfo.getFileSize()) + ")";
        messageView.setText(message);

        splitView = ResourceUtil.findWindowViewByName(activity, window, "v_dialog_split");

        okButton = (Button) ResourceUtil.findWindowViewByName(activity, window, "tv_dialog_ok");
        okButton.setText("前往下载");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap while a download runs does nothing, because isDownloading stays
                // true until the download id is reset.
                if (!UpdateManager.getInstance().isDownloading()) {
                    UpdateManager.getInstance().startDownload();
                }
            }
        });
    }

    /**
     * Called from the progress timer thread, so view changes are posted to the UI thread. The null
     * checks cover calls made before show has found the views.
     */
    void showProgress(final int progress) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (titleView != null) {
                    titleView.setVisibility(View.INVISIBLE);
                }
                if (messageView != null) {
                    messageView.setText(String.format("正在下载%d%%", progress));
                }
                if (splitView != null) {
                    splitView.setVisibility(View.INVISIBLE);
                }
                if (okButton != null) {
                    okButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Unlike showProgress, it changes the views on the caller's thread; UpdateManager calls it
     * from its completion receiver, which runs on the main thread.
     */
    void showComplete() {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (titleView != null) {
            titleView.setVisibility(View.INVISIBLE);
        }
        if (messageView != null) {
            messageView.setText("下载完成");
        }
        if (splitView != null) {
            splitView.setVisibility(View.INVISIBLE);
        }
        if (okButton != null) {
            okButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Chooses the largest unit the size reaches, G at 1024^3 bytes or M at 1024^2, otherwise K,
     * with two decimals. Sizes under 1 KB still show in K, e.g. 512 bytes gives "0.50K".
     */
    private String formatSize(long size) {
        String ret = "";
        if (size >= 1024 * 1024 * 1024) {
            ret = String.format("%.2fG", (size / (float) (1024 * 1024 * 1024)));
        } else if (size >= 1024 * 1024) {
            ret = String.format("%.2fM", (size / (float) (1024 * 1024)));
        } else {
            ret = String.format("%.2fK", (size / 1024f));
        }
        return ret;
    }

}
