// Stand-in for ijkplayer (tv.danmaku.ijk.media.player): a plain stand-in holding only the option constants PlayerView.kt passes; there is no player.
package tv.danmaku.ijk.media.player;

public final class IjkMediaPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    /** The fourcc 'YV12' as a little-endian int. */
    public static final int SDL_FCC_YV12 = 0x32315659;

    private IjkMediaPlayer() {
    }
}
