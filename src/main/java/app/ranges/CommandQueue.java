package app.ranges;

import android.hardware.usb.UsbDevice;

import app.stream.IrSignal;
import app.stream.IrTransmitter;

/**
 * Sends IR signals one at a time through the transmitter to one USB IR device. The transmitter's
 * lock keeps the sends of concurrent requests from interleaving.
 */
public final class CommandQueue {
    public final IrTransmitter transmitter;
    public final UsbDevice device;

    public CommandQueue(IrTransmitter transmitter, UsbDevice device) {
        this.transmitter = transmitter;
        this.device = device;
    }

    public void send(IrSignal signal) {
        transmitter.send(device, signal);
    }
}
