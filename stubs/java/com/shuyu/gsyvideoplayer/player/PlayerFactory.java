// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): a plain stand-in of the global player-manager choice; it only remembers the class.
package com.shuyu.gsyvideoplayer.player;

public class PlayerFactory {

    private static Class<?> sPlayManager;

    public static void setPlayManager(Class<?> playManager) {
        sPlayManager = playManager;
    }
}
