// Stand-in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): a plain stand-in marker class for the proxy cache manager, passed to CacheFactory by class only.
package com.shuyu.gsyvideoplayer.cache;

public class ProxyCacheManager {
}
