// Stand-in for the Linphone SDK class org.linphone.core.tools.H264Helper (not the real library).
// The stand-in core has no codecs, so the mode is accepted and ignored.
package org.linphone.core.tools;

import org.linphone.core.Core;

public class H264Helper {
    public static final String MODE_AUTO = "Auto";

    private H264Helper() {
    }

    public static void setH264Mode(String mode, Core core) {
    }
}
