/*
 * Defers one of three monitor callbacks to whichever thread runs it. Kind 0 hands an intent to
 * USBMonitor$1.handleIntent, kind 1 passes a device set to USBMonitor$2.handleDevices, and any
 * other kind reports a control block's disconnect.
 */
package com.serenegiant.usb;

import android.content.Intent;

import java.util.HashSet;

/** Runs one of the monitor's internal callbacks, chosen by {@code kind}. */
public final class CallbackTask implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    /**
     * The types of a and b must match what run casts them to for the given kind, or run throws
     * ClassCastException.
     */
    public CallbackTask(Object a, Object b, int kind) {
        this.kind = kind;
        this.first = a;
        this.second = b;
    }

    @Override
    public final void run() {
        switch(kind) {
            case 0:
                USBMonitor$1.handleIntent((USBMonitor$1) first, (Intent) second);
                return;
            case 1:
                USBMonitor$2.handleDevices((USBMonitor$2) first, (HashSet) second);
                return;
            default:
                USBMonitor.UsbControlBlock.notifyDisconnect((USBMonitor.UsbControlBlock) first, (USBMonitor) second);
        }
    }
}
