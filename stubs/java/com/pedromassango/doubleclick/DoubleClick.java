// Replacement for doubleClick (com.pedromassango.doubleclick, pedromassango/doubleClick): a working click listener that tells a single click from a double click.
package com.pedromassango.doubleclick;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A second click within DOUBLE_CLICK_INTERVAL of the first reports onDoubleClick at once. A click
 * with no second one reports onSingleClick when the interval ends, on the main thread.
 */
public class DoubleClick implements View.OnClickListener {

    private static final long DOUBLE_CLICK_INTERVAL = 250L;

    private final DoubleClickListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mPendingSingleClick;

    public DoubleClick(DoubleClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(final View view) {
        if (mPendingSingleClick != null) {
            mHandler.removeCallbacks(mPendingSingleClick);
            mPendingSingleClick = null;
            mListener.onDoubleClick(view);
            return;
        }
        mPendingSingleClick = new Runnable() {
            @Override
            public void run() {
                mPendingSingleClick = null;
                mListener.onSingleClick(view);
            }
        };
        mHandler.postDelayed(mPendingSingleClick, DOUBLE_CLICK_INTERVAL);
    }
}
