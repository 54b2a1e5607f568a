package com.serenegiant.usb;

// Stand-in for the native UVC camera library: USBMonitor's receiver for permission, attach and
// detach broadcasts. Each broadcast is handled on the monitor's handler.

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

final class USBMonitor$1 extends BroadcastReceiver {
    final USBMonitor monitor;

    USBMonitor$1(USBMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        monitor.handler.post(new CallbackTask(this, intent, 0));
    }

    static void handleIntent(USBMonitor$1 receiver, Intent intent) {
        USBMonitor monitor = receiver.monitor;
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device == null) {
            return;
        }
        String action = intent.getAction();
        if (monitor.permissionAction.equals(action)) {
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                monitor.openDevice(device);
            } else {
                USBMonitor.notifyCancel(monitor, device);
            }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            monitor.knownDevices.add(device);
            USBMonitor.notifyAttach(monitor, device);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            monitor.knownDevices.remove(device);
            USBMonitor.UsbControlBlock block = monitor.blocks.get(device.getDeviceName());
            if (block != null) {
                block.close();
            }
            USBMonitor.notifyDetach(monitor, device);
        }
    }
}
