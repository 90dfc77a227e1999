// Stand-in for the Linphone SDK enum org.linphone.core.RegistrationState (not the real library).
package org.linphone.core;

public enum RegistrationState {
    None,
    Progress,
    Ok,
    Cleared,
    Failed
}
