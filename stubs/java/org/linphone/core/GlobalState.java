// Stand-in for the Linphone SDK enum org.linphone.core.GlobalState (not the real library).
// Only a parameter type of CoreListener methods here; no values are needed.
package org.linphone.core;

public enum GlobalState {
}
