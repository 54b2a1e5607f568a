package com.serenegiant.usb;

// Stand-in for the native UVC camera library: USBMonitor's device check, which reports devices
// attached since the last check.

import android.hardware.usb.UsbDevice;

import java.util.HashSet;

final class USBMonitor$2 implements Runnable {
    final USBMonitor monitor;

    USBMonitor$2(USBMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        monitor.handler.post(new CallbackTask(this, new HashSet<>(monitor.usbManager.getDeviceList().values()), 1));
    }

    static void handleDevices(USBMonitor$2 check, HashSet devices) {
        USBMonitor monitor = check.monitor;
        for (Object device : devices) {
            if (!monitor.knownDevices.contains(device)) {
                USBMonitor.notifyAttach(monitor, (UsbDevice) device);
            }
        }
        monitor.knownDevices = new HashSet<UsbDevice>(devices);
    }
}
