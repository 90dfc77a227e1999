// Stand-in for the Linphone SDK class org.linphone.core.CallParams (not the real library).
package org.linphone.core;

public class CallParams {
    private final boolean videoEnabled;

    CallParams(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public boolean videoEnabled() {
        return videoEnabled;
    }
}
