// Stand-in for the Linphone SDK class org.linphone.core.Call (not the real library).
// A test makes an incoming call with the public constructor and hands it to Core.receiveCall.
// accept, decline and terminate queue state changes on the Core (delivered by Core.iterate());
// getState() answers the last delivered state. sendDtmfs only records the digits.
package org.linphone.core;

import java.util.Map;
import java.util.TreeMap;

public class Call {

    public enum State {
        Idle,
        IncomingReceived,
        IncomingEarlyMedia,
        OutgoingInit,
        Connected,
        StreamsRunning,
        UpdatedByRemote,
        Error,
        End,
        Released
    }

    public enum Dir {
        Incoming,
        Outgoing
    }

    private final Address remoteAddress;
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final CallParams params = new CallParams(true);
    private final StringBuilder sentDtmfs = new StringBuilder();
    private Core core;
    /** The state this call reaches once every queued change is delivered. */
    private State nextState = State.IncomingReceived;
    private volatile State state = State.Idle;
    private volatile Reason reason = Reason.None;

    /**
     * An incoming call (with video) from remoteAddress (see Core.createAddress), carrying the
     * INVITE headers given (may be null). Header "User-Agent" gives getRemoteUserAgent().
     */
    public Call(Address remoteAddress, Map<String, String> headers) {
        this.remoteAddress = remoteAddress;
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    /** A header of the received INVITE (names ignore case), or null. */
    public String getToHeader(String name) {
        return headers.get(name);
    }

    public String getRemoteUserAgent() {
        String userAgent = headers.get("User-Agent");
        return userAgent != null ? userAgent : "";
    }

    public CallParams getRemoteParams() {
        return params;
    }

    public CallParams getCurrentParams() {
        return params;
    }

    public State getState() {
        return state;
    }

    public Dir getDir() {
        return Dir.Incoming;
    }

    /** Reason given to decline, Reason.None otherwise. */
    public Reason getReason() {
        return reason;
    }

    /** Incoming call only: Connected, then StreamsRunning. Returns -1 when not allowed. */
    public synchronized int accept() {
        if (core == null || !isRinging()) {
            return -1;
        }
        nextState = State.StreamsRunning;
        core.queueCallState(this, State.Connected, "Connected");
        core.queueCallState(this, State.StreamsRunning, "Streams running");
        return 0;
    }

    /** Incoming call only, before accept: End, then Released. Returns -1 when not allowed. */
    public synchronized int decline(Reason reason) {
        if (core == null || !isRinging()) {
            return -1;
        }
        this.reason = reason;
        return end("Call declined");
    }

    /** End, then Released. Returns -1 when the call is already ending. */
    public synchronized int terminate() {
        if (core == null || isEnding()) {
            return -1;
        }
        return end("Call terminated");
    }

    /** Records the digits (answered call only). Returns -1 when not allowed. */
    public synchronized int sendDtmfs(String dtmfs) {
        if (nextState != State.Connected && nextState != State.StreamsRunning) {
            return -1;
        }
        sentDtmfs.append(dtmfs);
        return 0;
    }

    /** Stand-in only: every digit sent with sendDtmfs, in order ("" if none). */
    public synchronized String getSentDtmfs() {
        return sentDtmfs.toString();
    }

    synchronized void attach(Core core) {
        this.core = core;
    }

    void setState(State state) {
        this.state = state;
    }

    private boolean isRinging() {
        return nextState == State.IncomingReceived || nextState == State.IncomingEarlyMedia;
    }

    private boolean isEnding() {
        return nextState == State.End || nextState == State.Error || nextState == State.Released;
    }

    private int end(String message) {
        nextState = State.Released;
        core.queueCallState(this, State.End, message);
        core.queueCallState(this, State.Released, "Call released");
        return 0;
    }
}
