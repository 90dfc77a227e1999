// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): a plain stand-in of the global cache-manager choice; it only remembers the class.
package com.shuyu.gsyvideoplayer.cache;

public class CacheFactory {

    private static Class<?> sCacheManager;

    public static void setCacheManager(Class<?> cacheManager) {
        sCacheManager = cacheManager;
    }
}
