/*
 * Routes process lifecycle events to LifecycleMediator without reflection. callMethods returns at
 * once for ON_ANY calls, maps ON_START to onMoveToForeground and ON_STOP to onMoveToBackground,
 * and ignores every other event.
 */
package net.calmelor.intercom;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Adapter for a {@link LifecycleMediator}.
 */
public class LifecycleMediator_LifecycleAdapter implements GeneratedAdapter {
    /**
     * Kept in the same package so the package-private handler methods can be called.
     */
    final LifecycleMediator mReceiver;

    LifecycleMediator_LifecycleAdapter(LifecycleMediator receiver) {
        this.mReceiver = receiver;
    }

    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // When a logger is passed, the handler runs only if approveCall allows that name and
            // call type; with no logger it always runs.
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                mReceiver.onMoveToForeground();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                mReceiver.onMoveToBackground();
            }
            return;
        }
    }
}
