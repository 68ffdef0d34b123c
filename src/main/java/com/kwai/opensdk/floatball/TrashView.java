package com.kwai.opensdk.floatball;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwai.opensdk.common.util.ResourceUtil;

/**
 * Trash target shown while the ball is dragged. Its close icon's screen rectangle is the drop
 * area.
 */
public class TrashView extends RelativeLayout {

    ImageView closeIcon;
    TextView tipText;
    int[] trashLocation = new int[2];

    public TrashView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        int layoutId = ResourceUtil.getLayoutId(context, "view_kwai_float");
        LayoutInflater.from(context).inflate(layoutId, this, true);

        closeIcon = (ImageView) findViewById(ResourceUtil.getIdentifierId(context, "close_iv"));
        tipText = (TextView) findViewById(ResourceUtil.getIdentifierId(context, "tip_tv"));

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The icon's screen position is refreshed on every layout. Before the first layout
                // it stays at 0,0.
                closeIcon.getLocationOnScreen(trashLocation);
            }
        });
    }

    /**
     * highlight the trash for visual feedback.
     *
     * @param posX px of pointer x
     * @param posY px of pointer y
     */
    public void highlight(float posX, float posY) {
        // Uses the same inclusive rectangle as isInside. Keep the two in step, or the highlight
        // and the actual drop will disagree.
        if (posX >= trashLocation[0] && posX <= trashLocation[0] + closeIcon.getWidth() && posY >= trashLocation[1] && posY <= trashLocation[1] + closeIcon.getHeight()) {
            closeIcon.setImageResource(ResourceUtil.getDrawableId(getContext(), "skd_trash_press"));
            tipText.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        } else {
            closeIcon.setImageResource(ResourceUtil.getDrawableId(getContext(), "skd_trash"));
            tipText.setTextColor(getResources().getColor(android.R.color.white));
        }
    }

    /**
     * check if a given touch point is inside of the trash area.
     *
     * @param posX px of pointer x
     * @param posY px of pointer y
     * @return true if given point is inside the trash area.
     */
    public boolean isInside(float posX, float posY) {
        // Edges count as inside. The test uses the location from the last layout, not a fresh one.
        return posX >= trashLocation[0] && posX <= trashLocation[0] + closeIcon.getWidth() && posY >= trashLocation[1] && posY <= trashLocation[1] + closeIcon.getHeight();
    }
}
