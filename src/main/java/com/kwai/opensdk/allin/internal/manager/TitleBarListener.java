/*
 * Sets the title bar's right button text, click action and red dot.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.view.View;

public interface TitleBarListener {

    void setRightBtnText(String text, View.OnClickListener listener);

    void setRightRedDotVisible(boolean visible);

}
