package us.talravio.encoder;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's USB connection as Robolectric's ShadowUsbDeviceConnection gives it, plus the raw
 * descriptors the device reports (native on a device), set per device name by Host.describe.
 * Registered in robolectric.properties.
 */
@Implements(UsbDeviceConnection.class)
public class HostUsbConnection extends ShadowIrBlasterConnection {
    static final Map<String, byte[]> descriptors = new ConcurrentHashMap<>();
    @RealObject UsbDeviceConnection real;

    @Implementation
    protected byte[] getRawDescriptors() {
        UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
        return descriptors.get(device.getDeviceName());
    }
}
