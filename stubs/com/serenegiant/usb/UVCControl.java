package com.serenegiant.usb;

// Stand-in for the native UVC camera library's camera controls: reads and writes the camera
// terminal's auto-exposure priority through UVC class requests on the control interface.

import android.hardware.usb.UsbDeviceConnection;

public class UVCControl {
    // CT_AE_PRIORITY_CONTROL, bit 2 of the camera terminal's bmControls.
    private static final int AE_PRIORITY = 0x03;
    private final UsbDeviceConnection connection;
    private final int terminalId;
    private final int controlInterface;
    private final long controls;

    UVCControl(UsbDeviceConnection connection, int terminalId, int controlInterface, long controls) {
        this.connection = connection;
        this.terminalId = terminalId;
        this.controlInterface = controlInterface;
        this.controls = controls;
    }

    public boolean isAutoExposurePriorityEnable() {
        return (controls & (1L << 2)) != 0;
    }

    public int getAutoExposurePriority() {
        byte[] value = new byte[1];
        // GET_CUR (0x81) on the camera terminal.
        int read = connection.controlTransfer(0xA1, 0x81, AE_PRIORITY << 8, (terminalId << 8) | controlInterface, value, 1, 1000);
        if (read != 1) {
            throw new IllegalStateException("Reading exposure priority failed (" + read + ")");
        }
        return value[0] & 0xff;
    }

    public void setAutoExposurePriority(int priority) {
        byte[] value = new byte[] { (byte) priority };
        // SET_CUR (0x01) on the camera terminal.
        int written = connection.controlTransfer(0x21, 0x01, AE_PRIORITY << 8, (terminalId << 8) | controlInterface, value, 1, 1000);
        if (written != 1) {
            throw new IllegalStateException("Setting exposure priority failed (" + written + ")");
        }
    }
}
