// Stand-in for the Linphone SDK class org.linphone.core.CallStats (not the real library).
// The stand-in core sends no stats (it has no media); a test may build one and pass it to
// CoreListener.onCallStatsUpdated itself.
package org.linphone.core;

public class CallStats {
    private final StreamType type;
    private final float downloadBandwidth;

    public CallStats(StreamType type, float downloadBandwidth) {
        this.type = type;
        this.downloadBandwidth = downloadBandwidth;
    }

    public StreamType getType() {
        return type;
    }

    /** In kbit/s. */
    public float getDownloadBandwidth() {
        return downloadBandwidth;
    }
}
