// Stand-in for the Linphone SDK class org.linphone.core.Factory (not the real library).
// getLastCreatedCore() is a stand-in-only helper: it lets a test reach the Core that app code made.
package org.linphone.core;

import android.content.Context;

public class Factory {
    private static final Factory INSTANCE = new Factory();

    private volatile Core lastCreatedCore;

    private Factory() {
    }

    public static Factory instance() {
        return INSTANCE;
    }

    /** The config paths and the context are accepted and not read: the stand-in core has no config files. */
    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        Core core = new Core();
        lastCreatedCore = core;
        return core;
    }

    public void setDebugMode(boolean enable, String tag) {
    }

    /** Only username and domain are kept; the stand-in core has no server to send a password to. */
    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, domain);
    }

    /** Stand-in only: the Core most recently made by createCore, or null. */
    public Core getLastCreatedCore() {
        return lastCreatedCore;
    }
}
