// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): a plain stand-in of the standard player view; it decodes and shows no video, it only keeps the player's state (set up, playing, paused, released) and has real title, back, start and fullscreen child views.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;

import java.util.HashMap;
import java.util.Map;

public class StandardGSYVideoPlayer extends FrameLayout {

    private static final int STATE_NORMAL = 0;
    private static final int STATE_PLAYING = 2;
    private static final int STATE_PAUSE = 5;
    private static final int STATE_ERROR = 7;

    private TextView mTitleTextView;
    private ImageView mBackButton;
    private ImageView mStartButton;
    private ImageView mFullscreenButton;

    private int mState = STATE_NORMAL;
    private String mUrl;
    private boolean mCacheWithPlay;
    private long mSeekPosition;
    private boolean mAutoFullWithSize;
    private boolean mNeedShowWifiTip = true;
    private boolean mIsTouchWiget = true;
    private boolean mReleaseWhenLossAudio = true;
    private Map<String, String> mMapHeadData = new HashMap<>();
    private GSYVideoProgressListener mProgressListener;

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mTitleTextView = new TextView(context);
        addView(mTitleTextView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        mBackButton = new ImageView(context);
        addView(mBackButton, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        mStartButton = new ImageView(context);
        addView(mStartButton, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mFullscreenButton = new ImageView(context);
        addView(mFullscreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    /** True from startPlayLogic (playing or paused) until release. */
    public boolean isInPlayingState() {
        return mState == STATE_PLAYING || mState == STATE_PAUSE;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    public ImageView getBackButton() {
        return mBackButton;
    }

    public View getStartButton() {
        return mStartButton;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    public void setAutoFullWithSize(boolean autoFullWithSize) {
        mAutoFullWithSize = autoFullWithSize;
    }

    public void setNeedShowWifiTip(boolean needShowWifiTip) {
        mNeedShowWifiTip = needShowWifiTip;
    }

    /**
     * Sets the source for the next startPlayLogic and returns the player to its initial state.
     * Returns false when the url is null or empty.
     */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        mState = STATE_NORMAL;
        mSeekPosition = 0;
        mCacheWithPlay = cacheWithPlay;
        mTitleTextView.setText(title);
        if (url == null || url.isEmpty()) {
            mUrl = null;
            return false;
        }
        mUrl = url;
        return true;
    }

    /** Starts playback of the url given to setUp; without one the player goes to an error state. */
    public void startPlayLogic() {
        mState = (mUrl == null) ? STATE_ERROR : STATE_PLAYING;
    }

    public void setIsTouchWiget(boolean isTouchWiget) {
        mIsTouchWiget = isTouchWiget;
    }

    public void setReleaseWhenLossAudio(boolean releaseWhenLossAudio) {
        mReleaseWhenLossAudio = releaseWhenLossAudio;
    }

    /** Request headers for the stream; a null map clears them. */
    public void setMapHeadData(Map<String, String> mapHeadData) {
        mMapHeadData = mapHeadData == null ? new HashMap<String, String>() : new HashMap<>(mapHeadData);
    }

    public void setGSYVideoProgressListener(GSYVideoProgressListener listener) {
        mProgressListener = listener;
    }

    /** Position in milliseconds. */
    public void seekTo(long position) {
        mSeekPosition = position;
    }

    public void onVideoPause() {
        if (mState == STATE_PLAYING) {
            mState = STATE_PAUSE;
        }
    }

    public void release() {
        mState = STATE_NORMAL;
        mProgressListener = null;
    }
}
