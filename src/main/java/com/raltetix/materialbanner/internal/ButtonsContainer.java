/*
 * Picks the baseline used to line this button row up with neighbouring views: the first two
 * children are read as TextViews, and the baseline comes from the first one that is visible and
 * has text, else the second. When neither qualifies, or there are no children, it returns -1,
 * which LinearLayout treats as having no baseline.
 */
package com.raltetix.materialbanner.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ButtonsContainer extends LinearLayout {

    public ButtonsContainer(Context context) {
        super(context);
    }

    public ButtonsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonsContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getBaseline() {
        if (getChildCount() > 0) {
            // The casts expect the children at indexes 0 and 1 to be TextViews. Any other child
            // type throws ClassCastException here.
            TextView button0 = (TextView) getChildAt(0);
            TextView button1 = (TextView) getChildAt(1);
            if (button0.isShown() && !TextUtils.isEmpty(button0.getText())) {
                return button0.getBaseline();
            } else if (button1.isShown() && !TextUtils.isEmpty(button1.getText())) {
                return button1.getBaseline();
            }
        }
        return -1;
    }

}
