package usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import app.stream.IrTransmitter;
import us.talravio.encoder.Host;
import us.talravio.encoder.ManagementService;

@RunWith(RobolectricTestRunner.class)
public class UsbDetachReceiverTest {
    @Test public void closesTheIrConnectionOnlyWhenItsBlasterIsUnplugged() {
        Host host = new Host();
        UsbDevice capture = host.attach("/dev/bus/usb/001/002", 0x534d, 0x2109, 14, 14, 1);
        UsbDevice blaster = host.attach("/dev/bus/usb/001/003", 4292, 33896, 255);
        ServiceController<ManagementService> controller = Robolectric.buildService(ManagementService.class).create().startCommand(0, 1);
        IrTransmitter transmitter = controller.get().deviceSession.irTransmitter;
        transmitter.connect(blaster);
        host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, capture));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(blaster.getDeviceName(), transmitter.deviceName);
        host.app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, blaster));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(transmitter.deviceName);
        controller.destroy();
    }
}
