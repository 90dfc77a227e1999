// Stand-in for the Linphone SDK class org.linphone.mediastream.video.capture.hwconf.Hacks (not the real library).
// No device-specific workaround is needed: every check answers false.
package org.linphone.mediastream.video.capture.hwconf;

public class Hacks {

    private Hacks() {
    }

    public static boolean needGalaxySAudioHack() {
        return false;
    }

    public static boolean hasBuiltInEchoCanceller() {
        return false;
    }

    public static boolean needSoftvolume() {
        return false;
    }
}
