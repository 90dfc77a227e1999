// Stand-in for com.instacart.library.truetime.TrueTime (TrueTime for Android 3.x static API), not the
// real library. A small working SNTP client: initialize() sends one 48-byte client request to
// the NTP host (UDP port 123), waits at most the connection timeout, and keeps the clock offset it
// computes from the reply; now() is the device clock plus that offset.
//
// Differences from the real library: one request to one host (no retries, no pool fan-out); the
// offset is kept in memory only, so withSharedPreferencesCache stores nothing (the callers sync
// again at every start and do not need isInitialized() to survive a restart); now() follows
// device clock changes made after the sync.
package com.instacart.library.truetime;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.util.Date;

public class TrueTime {
    /**
     * The callers give no host: the public NTP Pool, or the host of the app's server setting
     * ("intercom.server") when that points the app at another machine.
     */
    private static String ntpHost() {
        String server = System.getProperty("intercom.server");
        return server == null || server.isEmpty() ? "pool.ntp.org" : URI.create(server).getHost();
    }
    private static final int NTP_PORT = 123;
    private static final int PACKET_SIZE = 48;
    /** Milliseconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
    private static final long NTP_TO_UNIX_MS = 2208988800000L;
    private static final String TAG = "TrueTime";

    private static final TrueTime INSTANCE = new TrueTime();

    private static volatile boolean initialized;
    private static volatile long offsetMs;

    private int connectionTimeoutMs = 30000;
    private boolean loggingEnabled;

    private TrueTime() {
    }

    public static TrueTime build() {
        return INSTANCE;
    }

    /** Accepted; nothing is stored (see the top of this file). */
    public synchronized TrueTime withSharedPreferencesCache(Context context) {
        return this;
    }

    public synchronized TrueTime withLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
        return this;
    }

    /** Milliseconds to wait for the server's answer. */
    public synchronized TrueTime withConnectionTimeout(int timeoutMs) {
        this.connectionTimeoutMs = timeoutMs;
        return this;
    }

    /** Asks the NTP host for the time; throws IOException when there is no valid answer in time. */
    public void initialize() throws IOException {
        int timeoutMs;
        boolean logging;
        synchronized (this) {
            timeoutMs = connectionTimeoutMs;
            logging = loggingEnabled;
        }
        long offset = requestOffset(ntpHost(), timeoutMs);
        offsetMs = offset;
        initialized = true;
        if (logging) {
            Log.d(TAG, "Clock offset from " + ntpHost() + ": " + offset + " ms");
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** The true time; throws IllegalStateException before a successful initialize(). */
    public static Date now() {
        if (!initialized) {
            throw new IllegalStateException("TrueTime was not initialized successfully yet");
        }
        return new Date(System.currentTimeMillis() + offsetMs);
    }

    /** One SNTP exchange; returns server time minus device time, in milliseconds. */
    private static long requestOffset(String host, int timeoutMs) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            InetAddress address = InetAddress.getByName(host);

            byte[] request = new byte[PACKET_SIZE];
            request[0] = 0x1B; // leap indicator 0, version 3, mode 3 (client)
            long sendMs = System.currentTimeMillis();
            long sendNanos = System.nanoTime();
            writeTimestamp(request, 40, sendMs);
            socket.send(new DatagramPacket(request, PACKET_SIZE, address, NTP_PORT));

            byte[] response = new byte[PACKET_SIZE];
            DatagramPacket packet = new DatagramPacket(response, PACKET_SIZE);
            socket.receive(packet);
            long receiveMs = sendMs + (System.nanoTime() - sendNanos) / 1_000_000L;

            int mode = response[0] & 0x7;
            int stratum = response[1] & 0xFF;
            if (packet.getLength() < PACKET_SIZE || (mode != 4 && mode != 5) || stratum == 0 || stratum > 15) {
                throw new IOException("Bad NTP answer (mode " + mode + ", stratum " + stratum + ")");
            }
            for (int i = 0; i < 8; i++) {
                if (response[24 + i] != request[40 + i]) {
                    throw new IOException("NTP answer is not for this request");
                }
            }
            long serverReceiveMs = readTimestamp(response, 32);
            long serverTransmitMs = readTimestamp(response, 40);
            if (serverTransmitMs == -NTP_TO_UNIX_MS) {
                throw new IOException("NTP answer without transmit time");
            }
            return ((serverReceiveMs - sendMs) + (serverTransmitMs - receiveMs)) / 2;
        }
    }

    /** Reads a 64-bit NTP timestamp (seconds since 1900, 32-bit fraction) as Unix milliseconds. */
    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = readUnsigned32(buffer, offset);
        long fraction = readUnsigned32(buffer, offset + 4);
        return seconds * 1000L + ((fraction * 1000L + (1L << 31)) >>> 32) - NTP_TO_UNIX_MS;
    }

    private static void writeTimestamp(byte[] buffer, int offset, long unixMs) {
        long ntpMs = unixMs + NTP_TO_UNIX_MS;
        long seconds = ntpMs / 1000L;
        long fraction = ((ntpMs % 1000L) << 32) / 1000L;
        writeUnsigned32(buffer, offset, seconds);
        writeUnsigned32(buffer, offset + 4, fraction);
    }

    private static long readUnsigned32(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xFFL) << 24) | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8) | (buffer[offset + 3] & 0xFFL);
    }

    private static void writeUnsigned32(byte[] buffer, int offset, long value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }
}
