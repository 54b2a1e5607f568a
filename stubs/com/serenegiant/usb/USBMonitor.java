/*
 * Registers, at most once until destroy, a receiver for attach, detach and permission broadcasts,
 * then posts one check of the attached devices. requestPermission opens the device at once when
 * UsbManager already grants it, and otherwise asks with a mutable broadcast intent. Opening stores
 * a control block under the device name and posts either the open or an error. destroy unregisters
 * the receiver and closes each open block, and each block then removes itself and posts
 * onDeviceClose. The static notify methods turn the posted tasks into listener calls.
 */
package com.serenegiant.usb;

// Stand-in for the native UVC camera library's USB monitor: it watches attach, detach and
// permission broadcasts, asks UsbManager for permission, opens the device through UsbManager and
// reports each event to its listener on the given handler.

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class USBMonitor {
    final Context context;
    final OnDeviceConnectListener listener;
    final Handler handler;
    final UsbManager usbManager;
    final String permissionAction;
    final Map<String, UsbControlBlock> blocks = new ConcurrentHashMap<>();
    HashSet<UsbDevice> knownDevices = new HashSet<>();
    private USBMonitor$1 receiver;

    public USBMonitor(Context context, OnDeviceConnectListener listener, Handler handler) {
        this.context = context;
        this.listener = listener;
        this.handler = handler;
        this.usbManager = context.getSystemService(UsbManager.class);
        this.permissionAction = "com.serenegiant.USB_PERMISSION." + context.getPackageName();
    }

    public synchronized void register() {
        if (receiver != null) {
            return;
        }
        USBMonitor$1 usbReceiver = new USBMonitor$1(this);
        IntentFilter filter = new IntentFilter(permissionAction);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }
        receiver = usbReceiver;
        // Devices already attached are reported as attached.
        handler.post(new USBMonitor$2(this));
    }

    public synchronized void requestPermission(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            openDevice(device);
            return;
        }
        Intent intent = new Intent(permissionAction).setPackage(context.getPackageName());
        // The system adds the device and the grant to the intent, so it must stay mutable.
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
    }

    void openDevice(UsbDevice device) {
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            handler.post(new DispatchTask(this, new USBException("Could not open " + device.getDeviceName()), device, 0));
            return;
        }
        UsbControlBlock block = new UsbControlBlock(this, device, connection);
        blocks.put(device.getDeviceName(), block);
        handler.post(new ActionTask(this, device, block, true));
    }

    public synchronized void destroy() {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // Already unregistered.
            }
            receiver = null;
        }
        for (UsbControlBlock block : new ArrayList<>(blocks.values())) {
            block.close();
        }
    }

    static void notifyAttach(USBMonitor monitor, UsbDevice device) {
        monitor.listener.onAttach(device);
    }

    static void notifyDetach(USBMonitor monitor, UsbDevice device) {
        monitor.listener.onDetach(device);
    }

    static void notifyCancel(USBMonitor monitor, UsbDevice device) {
        monitor.listener.onCancel(device);
    }

    static void notifyConnect(USBMonitor monitor, UsbDevice device, UsbControlBlock block, boolean createNew) {
        monitor.listener.onDeviceOpen(device, block, createNew);
    }

    static void notifyError(USBMonitor monitor, Exception error, UsbDevice device) {
        monitor.listener.onError(device, error instanceof USBException ? (USBException) error : new USBException(error.toString()));
    }

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDetach(UsbDevice device);

        void onDeviceOpen(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDeviceClose(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);

        void onError(UsbDevice device, USBException exc);
    }

    public static class USBException extends Exception {
        public USBException(String message) {
            super(message);
        }
    }

    /** An open connection to one device; closing it reports onDeviceClose. */
    public static final class UsbControlBlock {
        final USBMonitor monitor;
        private final UsbDevice device;
        private UsbDeviceConnection connection;

        UsbControlBlock(USBMonitor monitor, UsbDevice device, UsbDeviceConnection connection) {
            this.monitor = monitor;
            this.device = device;
            this.connection = connection;
        }

        public UsbDevice getDevice() {
            return device;
        }

        public synchronized UsbDeviceConnection getConnection() {
            return connection;
        }

        public synchronized void close() {
            if (connection == null) {
                return;
            }
            connection.close();
            connection = null;
            monitor.blocks.remove(device.getDeviceName());
            monitor.handler.post(new CallbackTask(this, monitor, 2));
        }

        static void notifyDisconnect(UsbControlBlock block, USBMonitor monitor) {
            monitor.listener.onDeviceClose(block.device, block);
        }
    }
}
