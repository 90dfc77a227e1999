// Stand-in for the Linphone SDK type org.linphone.core.InfoMessage (not the real library).
// Only a parameter type of CoreListener methods here; the stand-in core never makes one.
package org.linphone.core;

public class InfoMessage {
}
