/*
 * Holds a monitor, a device and a kind so that one device event can be posted to another thread
 * and forwarded to the monitor. Kind 0 reports an attach, 1 a detach, and any other value a
 * cancel.
 */
package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;

/** Runs one of the monitor's device notifications, chosen by {@code kind}. */
public final class UsbDeviceTask implements Runnable {
    public final int kind;
    public final USBMonitor monitor;
    public final UsbDevice device;

    /**
     * The monitor and device are passed unchanged to the notification chosen in run.
     */
    public UsbDeviceTask(final USBMonitor monitor, final UsbDevice device, final int kind) {
        this.kind = kind;
        this.monitor = monitor;
        this.device = device;
    }

    @Override
    public final void run() {
        switch(kind) {
            case 0:
                USBMonitor.notifyAttach(monitor, device);
                break;
            case 1:
                USBMonitor.notifyDetach(monitor, device);
                break;
            default:
                USBMonitor.notifyCancel(monitor, device);
        }
    }
}
