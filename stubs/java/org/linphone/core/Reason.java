// Stand-in for the Linphone SDK enum org.linphone.core.Reason (not the real library).
package org.linphone.core;

public enum Reason {
    None,
    Busy,
    Declined,
    Forbidden,
    Unauthorized
}
