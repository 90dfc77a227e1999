/*
 * Builds a message banner from R.layout.mb_banner and starts it hidden. Builder stores the parent
 * and the right button's text and listener, and create() applies them to a new Banner. show() and
 * dismiss() change only its visibility, and the listener gets the banner as a BannerInterface so
 * it can dismiss it.
 */
package com.raltetix.materialbanner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message row with an icon and a button, added hidden to its parent; show() reveals it and the
 * button's listener may dismiss() it.
 */
public class Banner extends LinearLayout implements BannerInterface {

    private final ImageView icon;
    private final TextView message;
    private final Button rightButton;

    private Banner(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // With attachToRoot true the inflated views become children of this LinearLayout, so the
        // findViewById calls below find them inside it.
        LayoutInflater.from(context).inflate(R.layout.mb_banner, this, true);
        icon = findViewById(R.id.mb_icon);
        message = findViewById(R.id.mb_message);
        rightButton = findViewById(R.id.mb_button_right);
        // GONE rather than INVISIBLE, so the banner takes no space in its parent until show().
        setVisibility(GONE);
    }

    public void setIcon(int iconRes) {
        icon.setImageResource(iconRes);
    }

    public void setMessage(CharSequence text) {
        message.setText(text);
    }

    public void setMessageTextColor(int colorRes) {
        message.setTextColor(getContext().getColor(colorRes));
    }

    public void setButtonsTextColor(int colorRes) {
        rightButton.setTextColor(getContext().getColor(colorRes));
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void dismiss() {
        setVisibility(GONE);
    }

    public static class Builder {
        private final Context context;
        private ViewGroup parent;
        /**
         * 0 means no button was set; create() then leaves the button as the layout has it.
         */
        private int rightButtonText;
        private BannerInterface.OnClickListener rightButtonListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setParent(ViewGroup parent) {
            this.parent = parent;
            return this;
        }

        public Builder setRightButton(int textRes, BannerInterface.OnClickListener listener) {
            rightButtonText = textRes;
            rightButtonListener = listener;
            return this;
        }

        public Banner create() {
            Banner banner = new Banner(context);
            // For example, setRightButton(R.string.ok, l) gives a non-zero id, so the button gets
            // that text, becomes visible and calls l with this banner.
            if (rightButtonText != 0) {
                banner.rightButton.setText(rightButtonText);
                banner.rightButton.setVisibility(View.VISIBLE);
                banner.rightButton.setOnClickListener(v -> {
                    // The listener is checked on each click, so a button set with a null listener
                    // shows but does nothing.
                    if (rightButtonListener != null) rightButtonListener.onClick(banner);
                });
            }
            // With no parent the banner is only returned, and the caller has to add it to a view.
            if (parent != null) {
                parent.addView(banner);
            }
            return banner;
        }
    }
}
