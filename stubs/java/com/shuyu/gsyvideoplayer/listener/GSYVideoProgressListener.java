// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): a plain stand-in of the progress callback, with int parameters as PlayerView.kt overrides it.
package com.shuyu.gsyvideoplayer.listener;

public interface GSYVideoProgressListener {

    void onProgress(int progress, int secProgress, int currentPosition, int duration);
}
