// Stand-in for the Linphone SDK class org.linphone.core.Address (not the real library).
// Parses the forms the callers and tests use: sip:user@host[:port] and "Display Name" <sip:user@host[:port]>.
package org.linphone.core;

/**
 * Splits an address string into a display name, a username and a domain, stripping angle brackets,
 * surrounding quotes, a sip or sips scheme, any ;parameters and the port.
 */
public class Address {
    private final String username;
    private final String displayName;
    private final String domain;

    Address(String text) {
        String uri = text.trim();
        String display = null;
        int open = uri.indexOf('<');
        int close = uri.lastIndexOf('>');
        if (open >= 0 && close > open) {
            display = uri.substring(0, open).trim();
            if (display.length() >= 2 && display.startsWith("\"") && display.endsWith("\"")) {
                display = display.substring(1, display.length() - 1);
            }
            if (display.isEmpty()) {
                display = null;
            }
            uri = uri.substring(open + 1, close).trim();
        }
        int colon = uri.indexOf(':');
        if (colon >= 0 && uri.substring(0, colon).matches("(?i)sips?")) {
            uri = uri.substring(colon + 1);
        }
        int params = uri.indexOf(';');
        if (params >= 0) {
            uri = uri.substring(0, params);
        }
        int at = uri.indexOf('@');
        this.username = at >= 0 ? uri.substring(0, at) : null;
        this.displayName = display;
        this.domain = hostOf(at >= 0 ? uri.substring(at + 1) : uri);
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    String getDomain() {
        return domain;
    }

    /** "host:port" or "host" gives "host". */
    static String hostOf(String hostAndPort) {
        int colon = hostAndPort.indexOf(':');
        return colon >= 0 ? hostAndPort.substring(0, colon) : hostAndPort;
    }
}
