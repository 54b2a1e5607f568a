package usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Objects;

import app.stream.IrController;
import app.stream.IrTransmitter;
import app.uvc.DiagnosticLog;
import us.talravio.encoder.ManagementService;

/**
 * Closes the IR connection when the IR blaster (USB 10C4:8468) it uses is unplugged. Kind 1 is
 * the IR receiver that ManagementService registers.
 */
public final class UsbDetachReceiver extends BroadcastReceiver {
    public final int kind;
    public final ManagementService service;

    public UsbDetachReceiver(int kind, ManagementService service) {
        this.kind = kind;
        this.service = service;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device == null || device.getVendorId() != 4292 || device.getProductId() != 33896) return;
        IrController ir = service.deviceSession;
        if (ir == null) return;
        IrTransmitter transmitter = ir.irTransmitter;
        // Same lock as the transmitter's send and restore, so a disconnect never cuts into one.
        synchronized (transmitter) {
            if (!Objects.equals(transmitter.deviceName, device.getDeviceName())) return;
            transmitter.disconnect();
        }
        DiagnosticLog.INSTANCE.info("IR USB disconnected: " + device.getDeviceName());
    }
}
