// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): a plain stand-in marker class for the ijkplayer-based manager, passed to PlayerFactory by class only.
package com.shuyu.gsyvideoplayer.player;

public class IjkPlayerManager {
}
