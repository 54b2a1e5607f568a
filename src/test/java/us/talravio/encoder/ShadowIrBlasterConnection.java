package us.talravio.encoder;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import tview.IrBlaster;

/**
 * Wires the IR blaster stand-in under Robolectric: bulk transfers on a connection to a device
 * named in blasters reach that stand-in; a read with nothing to answer waits out its timeout.
 * Registered for every test in robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowIrBlasterConnection extends ShadowUsbDeviceConnection {
    public static final Map<String, IrBlaster> blasters = new ConcurrentHashMap<>();
    @RealObject private UsbDeviceConnection connection;

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        IrBlaster blaster = blasters.get(((UsbDevice) ReflectionHelpers.getField(connection, "mDevice")).getDeviceName());
        if (blaster == null) return super.bulkTransfer(endpoint, buffer, length, timeout);
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) return blaster.write(buffer, length);
        int read = blaster.read(buffer, length);
        if (read == 0) SystemClock.sleep(timeout);
        return read;
    }
}
