// Stand-in for the Linphone SDK class org.linphone.core.VideoActivationPolicy (not the real library).
package org.linphone.core;

public class VideoActivationPolicy {
    private boolean automaticallyInitiate;
    private boolean automaticallyAccept;

    VideoActivationPolicy() {
    }

    public boolean getAutomaticallyInitiate() {
        return automaticallyInitiate;
    }

    public void setAutomaticallyInitiate(boolean automaticallyInitiate) {
        this.automaticallyInitiate = automaticallyInitiate;
    }

    public boolean getAutomaticallyAccept() {
        return automaticallyAccept;
    }

    public void setAutomaticallyAccept(boolean automaticallyAccept) {
        this.automaticallyAccept = automaticallyAccept;
    }
}
