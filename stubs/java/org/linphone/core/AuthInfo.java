// Stand-in for the Linphone SDK class org.linphone.core.AuthInfo (not the real library).
// Keeps only what the stand-in core needs to decide a registration: the username and the domain.
package org.linphone.core;

public class AuthInfo {
    private final String username;
    private final String domain;

    AuthInfo(String username, String domain) {
        this.username = username;
        this.domain = domain;
    }

    /** True when these credentials are for the username and domain (port ignored) of the identity. */
    boolean fits(Address identity) {
        if (identity == null || username == null || !username.equals(identity.getUsername())) {
            return false;
        }
        return domain == null || Address.hostOf(domain).equalsIgnoreCase(identity.getDomain());
    }
}
