// Stand-in for the Linphone SDK class org.linphone.core.Core (not the real library).
// No network and no media: it keeps auth infos, proxy configs and calls, and plays out the
// registration and call state machines the app expects.
//
// Delivery: lists change at once, but every state change is queued and delivered (state applied,
// then listeners told) only by iterate(), in order, on the thread that calls it. One iterate()
// delivers everything queued, including changes queued by listeners while it runs. A test that
// calls iterate() itself gets all earlier changes delivered when it returns, even if another
// thread (the app's 20 ms timer) is iterating too.
//
// Registration: an added proxy config with register enabled and expires > 0 goes Progress, then
// Ok if an added AuthInfo fits its identity (same username, same domain ignoring the port), else
// Failed with Reason.Unauthorized. Unregistering a registered config (register off or expires 0
// then done(), or clearProxyConfig) gives Cleared.
//
// Calls: receiveCall(call) (stand-in only) adds an incoming call and queues IncomingReceived. A
// call stops counting in getCallsNb() when its End is delivered.
package org.linphone.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Core {

    public enum LogCollectionUploadState {
    }

    private final List<CoreListener> listeners = new CopyOnWriteArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    private final List<ProxyConfig> proxyConfigs = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
    private final Object deliveryLock = new Object();
    private volatile ProxyConfig defaultProxyConfig;
    private Transports transports = new Transports();
    private VideoActivationPolicy videoActivationPolicy = new VideoActivationPolicy();
    private String videoDisplayFilter;

    Core() {
    }

    public void start() {
    }

    /** Delivers what is queued, as the real core sends its pending requests while it stops. */
    public void stop() {
        iterate();
    }

    /** Delivers every queued state change to the listeners (see the top of this file). */
    public void iterate() {
        synchronized (deliveryLock) {
            Runnable change;
            while ((change = nextChange()) != null) {
                change.run();
            }
        }
    }

    public void addListener(CoreListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CoreListener listener) {
        listeners.remove(listener);
    }

    // ---- accounts and registration

    public Address createAddress(String address) {
        return new Address(address);
    }

    public ProxyConfig createProxyConfig() {
        return new ProxyConfig(this);
    }

    public synchronized void addAuthInfo(AuthInfo info) {
        authInfos.add(info);
    }

    public synchronized void clearAllAuthInfo() {
        authInfos.clear();
    }

    public void addProxyConfig(ProxyConfig config) {
        synchronized (this) {
            if (proxyConfigs.contains(config)) {
                return;
            }
            proxyConfigs.add(config);
        }
        if (config.wantsRegistration()) {
            queueRegister(config);
        }
    }

    public void clearProxyConfig() {
        List<ProxyConfig> removed;
        synchronized (this) {
            removed = new ArrayList<>(proxyConfigs);
            proxyConfigs.clear();
            defaultProxyConfig = null;
        }
        for (ProxyConfig config : removed) {
            queueUnregister(config);
        }
    }

    public ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    public void setDefaultProxyConfig(ProxyConfig config) {
        defaultProxyConfig = config;
    }

    public synchronized Transports getTransports() {
        return transports;
    }

    public synchronized void setTransports(Transports transports) {
        this.transports = transports;
    }

    public void setNetworkReachable(boolean reachable) {
    }

    public void setUserAgent(String name, String version) {
    }

    // ---- calls

    /** Stand-in only: the call arrives from the network; listeners get IncomingReceived on iterate(). */
    public void receiveCall(Call call) {
        call.attach(this);
        synchronized (this) {
            calls.add(call);
        }
        queueCallState(call, Call.State.IncomingReceived, "Incoming call");
    }

    public synchronized int getCallsNb() {
        return calls.size();
    }

    public synchronized Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    public void terminateAllCalls() {
        List<Call> current;
        synchronized (this) {
            current = new ArrayList<>(calls);
        }
        for (Call call : current) {
            call.terminate();
        }
    }

    public void clearCallLogs() {
    }

    // ---- media settings: kept when read back, otherwise accepted and ignored (no media here)

    public String getVideoDisplayFilter() {
        return videoDisplayFilter;
    }

    public void setVideoDisplayFilter(String filter) {
        this.videoDisplayFilter = filter;
    }

    public synchronized VideoActivationPolicy getVideoActivationPolicy() {
        return videoActivationPolicy;
    }

    public synchronized void setVideoActivationPolicy(VideoActivationPolicy policy) {
        this.videoActivationPolicy = policy;
    }

    public void setMicGainDb(float gain) {
    }

    public void enableVideoDisplay(boolean enable) {
    }

    public void enableVideoCapture(boolean enable) {
    }

    public void enableEchoCancellation(boolean enable) {
    }

    public void enableAdaptiveRateControl(boolean enable) {
    }

    public void setNativeVideoWindowId(Object windowId) {
    }

    public void setRing(String path) {
    }

    public void setRootCa(String path) {
    }

    public void setPlayFile(String path) {
    }

    public void setChatDatabasePath(String path) {
    }

    public void stopRinging() {
    }

    // ---- queued state changes

    void proxyConfigDone(ProxyConfig config) {
        synchronized (this) {
            if (!proxyConfigs.contains(config)) {
                return;
            }
        }
        if (config.wantsRegistration()) {
            queueRegister(config);
        } else {
            queueUnregister(config);
        }
    }

    void queueCallState(Call call, Call.State state, String message) {
        queue(() -> {
            call.setState(state);
            if (state == Call.State.End || state == Call.State.Error) {
                synchronized (this) {
                    calls.remove(call);
                }
            }
            for (CoreListener listener : listeners) {
                listener.onCallStateChanged(this, call, state, message);
            }
        });
    }

    private void queueRegister(ProxyConfig config) {
        queue(() -> {
            if (!isRegistering(config)) {
                return;
            }
            tellRegistration(config, RegistrationState.Progress, Reason.None, "Registration in progress");
            if (!isRegistering(config)) {
                return;
            }
            if (hasAuthInfoFor(config.getIdentityAddress())) {
                tellRegistration(config, RegistrationState.Ok, Reason.None, "Registration successful");
            } else {
                tellRegistration(config, RegistrationState.Failed, Reason.Unauthorized, "Unauthorized");
            }
        });
    }

    private void queueUnregister(ProxyConfig config) {
        queue(() -> {
            RegistrationState state = config.getState();
            if (state == RegistrationState.Ok || state == RegistrationState.Progress) {
                tellRegistration(config, RegistrationState.Cleared, Reason.None, "Unregistration done");
            }
        });
    }

    private void tellRegistration(ProxyConfig config, RegistrationState state, Reason error, String message) {
        config.setState(state, error);
        for (CoreListener listener : listeners) {
            listener.onRegistrationStateChanged(this, config, state, message);
        }
    }

    private synchronized boolean isRegistering(ProxyConfig config) {
        return proxyConfigs.contains(config) && config.wantsRegistration();
    }

    private synchronized boolean hasAuthInfoFor(Address identity) {
        for (AuthInfo info : authInfos) {
            if (info.fits(identity)) {
                return true;
            }
        }
        return false;
    }

    private synchronized void queue(Runnable change) {
        pending.add(change);
    }

    private synchronized Runnable nextChange() {
        return pending.poll();
    }
}
