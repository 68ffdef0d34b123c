/*
 * Shows a short toast at the top of the screen with a welcome text, in black on a drawable
 * background, with the user name in front when one is given.
 */
package com.kwai.opensdk.floatball;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.common.util.ResourceUtil;

public class WelcomeToast {

    public static void show(String userName, Context ctx) {
        Toast toast = new Toast(ctx);
        TextView textView = new TextView(ctx);
        // A null or empty name gives the plain welcome; otherwise the name and a comma come first.
        if (TextUtils.isEmpty(userName)) {
            textView.setText("欢迎进入游戏");
        } else {
            textView.setText(userName + ", 欢迎进入游戏");
        }
        textView.setGravity(Gravity.CENTER);
        // Padding is 36 dp on the sides and 11 dp at top and bottom.
        textView.setPadding(DataUtil.dip2px(ctx, 36.0f), DataUtil.dip2px(ctx, 11.0f), DataUtil.dip2px(ctx, 36.0f), DataUtil.dip2px(ctx, 11.0f));
        textView.setBackgroundResource(ResourceUtil.getDrawableId(ctx, "kwai_login_bg"));
        textView.setTextColor(Color.BLACK);
        toast.setView(textView);
        // Top gravity with zero offsets places the toast at the top centre.
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

}
