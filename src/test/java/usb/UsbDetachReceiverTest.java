/*
 * Checks that ManagementService's IR transmitter lets go of its USB connection only when the
 * blaster itself is unplugged. The test attaches a capture device and a blaster to a Host and
 * starts the service. Through the service's deviceSession it installs a code set and sends one
 * code. It then detaches each device in turn and checks the transmitter's connection after each
 * host step. Finally it reattaches the blaster and confirms that a second send reaches it.
 */
package usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.hardware.usb.UsbDevice;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import app.stream.IrController;
import tview.IrBlaster;
import us.talravio.encoder.Host;
import us.talravio.encoder.ManagementService;

@RunWith(RobolectricTestRunner.class)
public class UsbDetachReceiverTest {
    @Test public void unpluggingTheBlasterClosesItsConnection() throws Exception {
        Host host = new Host();
        UsbDevice capture = host.attach("/dev/bus/usb/001/002", 0x534d, 0x2109, 14, 14, 1);
        UsbDevice device = host.attach("/dev/bus/usb/001/003", 4292, 33896, 255);
        IrBlaster blaster = host.irBlaster(device.getDeviceName());
        // Flags 0 and start id 1 run the service's start command just as a plain startService
        // would.
        ServiceController<ManagementService> controller = Robolectric.buildService(ManagementService.class).create().startCommand(0, 1);
        try {
            IrController ir = controller.get().deviceSession;
            ir.install("xumo-pronto");
            ir.send("Power");
            // Another device going away leaves the blaster's connection open.
            host.detach(capture);
            host.step();
            assertNotNull(ir.irTransmitter.connection);
            // The detach goes to the same device name as the attach, so after the next step the
            // transmitter's connection must be null.
            host.detach(device);
            host.step();
            assertNull(ir.irTransmitter.connection);
            // Plugged in again, the blaster is linked afresh before the next send.
            host.attach(device.getDeviceName(), 4292, 33896, 255);
            ir.send("Power");
            // Each send leaves the same three frames on the blaster, and the detach adds none. The
            // list therefore holds one run from before the unplug and one from after the replug,
            // showing that the second send reached the reattached blaster.
            assertEquals(List.of("L", "S", "D", "L", "S", "D"), blaster.frames);
        } finally {
            // Destroying in finally stops the service even when an assertion above fails, so no
            // service is left over for the next test.
            controller.destroy();
        }
    }
}
