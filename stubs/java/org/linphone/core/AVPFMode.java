// Stand-in for the Linphone SDK enum org.linphone.core.AVPFMode (not the real library).
package org.linphone.core;

public enum AVPFMode {
    Disabled
}
