// Stand-in for the Linphone SDK class org.linphone.core.Transports (not the real library).
package org.linphone.core;

public class Transports {
    private int udpPort = 5060;

    Transports() {
    }

    public int getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
    }
}
