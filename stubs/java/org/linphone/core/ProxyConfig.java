// Stand-in for the Linphone SDK class org.linphone.core.ProxyConfig (not the real library).
// Settings are kept as given. Registration happens only while the config is added to its Core
// (Core.addProxyConfig, or done() after that); see Core for when the state changes are delivered.
package org.linphone.core;

import java.util.Map;
import java.util.TreeMap;

public class ProxyConfig {
    private final Core core;
    private final Map<String, String> customHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private Address identityAddress;
    private String serverAddr;
    private String route;
    private int expires = 3600;
    private boolean registerEnabled;
    private volatile RegistrationState state = RegistrationState.None;
    private volatile Reason error = Reason.None;

    ProxyConfig(Core core) {
        this.core = core;
    }

    public void edit() {
    }

    /** Applies the edits: an added config registers again, or unregisters if register is off or expires is 0. */
    public void done() {
        core.proxyConfigDone(this);
    }

    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public void setIdentityAddress(Address identityAddress) {
        this.identityAddress = identityAddress;
    }

    public void setServerAddr(String serverAddr) {
        this.serverAddr = serverAddr;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public void setCustomHeader(String name, String value) {
        customHeaders.put(name, value);
    }

    /** The value set with setCustomHeader (the REGISTER would carry it), or null. */
    public String getCustomHeader(String name) {
        return customHeaders.get(name);
    }

    public void setAvpfMode(AVPFMode mode) {
    }

    public void setAvpfRrInterval(int interval) {
    }

    public void enableRegister(boolean enable) {
        this.registerEnabled = enable;
    }

    public RegistrationState getState() {
        return state;
    }

    /** Reason of the last failure, Reason.None otherwise. */
    public Reason getError() {
        return error;
    }

    Address getIdentityAddress() {
        return identityAddress;
    }

    boolean wantsRegistration() {
        return registerEnabled && expires > 0;
    }

    void setState(RegistrationState state, Reason error) {
        this.state = state;
        this.error = error;
    }
}
