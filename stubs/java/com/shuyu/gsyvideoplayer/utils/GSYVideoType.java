// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): a plain stand-in of the global display-ratio setting; it only remembers the value.
package com.shuyu.gsyvideoplayer.utils;

public class GSYVideoType {

    private static int sShowType = 0;

    public static void setShowType(int type) {
        sShowType = type;
    }
}
