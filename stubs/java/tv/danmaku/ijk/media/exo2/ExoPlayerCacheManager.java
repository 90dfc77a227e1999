// Stand-in for GSYVideoPlayer's ExoPlayer module (tv.danmaku.ijk.media.exo2): a plain stand-in marker class, passed to CacheFactory by class only.
package tv.danmaku.ijk.media.exo2;

public class ExoPlayerCacheManager {
}
