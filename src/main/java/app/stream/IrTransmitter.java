/*
 * Drives a USB IR transmitter with one fixed vendor/product id over a bulk OUT/IN endpoint pair.
 * send checks the device, its permission and the paused flag. It then connects lazily and sends an
 * 'L' command once per connection and an 'S' command before every transmission. Next it writes the
 * encoded signal as packets and waits for an 'O' reply whose timeout grows with the signal's
 * length. The packet index and command id are stored in SharedPreferences and advanced before
 * every frame. Any runtime failure inside send's or restore's try block sets a stored wedged flag,
 * and that flag blocks sends until restore succeeds.
 */
package app.stream;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import app.uvc.DiagnosticLog;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class IrTransmitter {

    public final UsbManager usbManager;
    public final SharedPreferences prefs;
    /**
     * The connection, iface, both endpoints and deviceName describe the open USB session;
     * disconnect clears them all to null together.
     */
    public UsbDeviceConnection connection;
    public UsbInterface iface;
    public UsbEndpoint outputEndpoint;
    public UsbEndpoint inputEndpoint;
    public String deviceName;
    /**
     * True once the 'L' command has been acknowledged on the current connection; connect and
     * disconnect reset it to false.
     */
    public boolean initialized;
    /**
     * Cycles through 1..15 and is stored under tview_packet_index_v2; commandId cycles through
     * 1..127 under tview_command_id_v2.
     */
    public int packetIndex;
    public int commandId;
    /**
     * Mirrors the stored tview_wedged flag; while it is true, send refuses to run.
     */
    public boolean wedged;

    /**
     * Counters and the wedged flag are loaded from the "ir" preferences, so they survive process
     * restarts; a stored value outside the valid range is reset to 1 the next time advanceCounters
     * runs.
     */
    public IrTransmitter(Context context) {
        Context appContext = context.getApplicationContext();
        this.usbManager = appContext.getSystemService(UsbManager.class);
        this.prefs = appContext.getSharedPreferences("ir", 0);
        this.packetIndex = prefs.getInt("tview_packet_index_v2", 0);
        this.commandId = prefs.getInt("tview_command_id_v2", 0);
        this.wedged = prefs.getBoolean("tview_wedged", false);
    }

    /**
     * Synchronized with restore on this instance, so only one of them talks to the device at a
     * time.
     */
    public synchronized void send(UsbDevice device, IrSignal signal) {
        Intrinsics.checkNotNullParameter(signal, "signal");
        if (!((device.getVendorId() == 4292 && device.getProductId() == 33896))) {
            throw new IllegalArgumentException("Unsupported USB IR transmitter");
        }
        UsbManager usbManager = this.usbManager;
        if (!usbManager.hasPermission(device)) {
            throw new IllegalStateException("Approve USB access for the TView IR transmitter, then try again");
        }
        // The wedged check comes before connect, so a paused transmitter is not even opened.
        if (wedged) {
            throw new IllegalStateException("Sending is paused. Select Restore IR access before sending again.");
        }

        // Encoding and connect run outside the try block, so a failure in either throws without
        // marking the transmitter wedged.
        byte[] payload = EncoderUtils.encodeIrTimings(signal.timingsUs);
        connect(device);

        try {
            if (!initialized) {
                sendCommand('L', 3);
                initialized = true;
            }
            // sendCommand already advances the counters for the 'S' frame, and advanceCounters
            // runs again so the data packets carry a fresh id. For example, with stored packet 3
            // and id 10, the 'S' frame uses 4/11 and the signal uses 5/12.
            sendCommand('S', 9);
            advanceCounters();
            ArrayList packets = EncoderUtils.buildIrPackets(packetIndex, commandId, signal.carrierHz, payload);
            DiagnosticLog.INSTANCE.info("IR TX D id=" + commandId + " packet=" + packetIndex + " bytes=" + (payload.length + 7) + " fragments=" + packets.size());

            Iterator iterator = packets.iterator();
            while (iterator.hasNext()) {
                Object packet;
                packet = iterator.next();
                byte[] chunk = (byte[]) packet;
                writeBytes(chunk);
            }

            // The reply timeout is 2000 ms plus the signal's total length in milliseconds. For
            // example, timings that sum to 68,000 µs give 2000 + 68 = 2068 ms.
            Iterator it2 = signal.timingsUs.iterator();
            long totalUs = 0;
            while (it2.hasNext()) {

                int timing = ((Number) it2.next()).intValue();
                totalUs += timing;
            }
            awaitReply(commandId, 'O', 9, 2000 + (totalUs / 1000));
        } catch (RuntimeException x) {
            DiagnosticLog.INSTANCE.error("IR transmission failed: " + x.getMessage());
            markWedged();
            throw x;
        }
    }

    /**
     * Rebuilds the session from scratch and repeats the 'L' and 'S' commands without
     * retransmitting a signal. It runs even when the transmitter is not wedged, and a failure
     * anywhere wedges it again.
     */
    public synchronized void restore(UsbDevice device) {
        if (!((device.getVendorId() == 4292 && device.getProductId() == 33896))) {
            throw new IllegalArgumentException("Unsupported USB IR adapter");
        }
        if (!usbManager.hasPermission(device)) {
            throw new IllegalStateException("Grant USB access before restoring IR access.");
        }
        try {
            disconnect();
            connect(device);
            sendCommand('L', 3);
            sendCommand('S', 9);
            // The stored flag is cleared before the in-memory one; if the commit fails, the throw
            // reaches the catch, and markWedged keeps both flags set.
            if (!prefs.edit().putBoolean("tview_wedged", false).commit()) {
                throw new IllegalStateException(
                        "Could not save the restored IR connection state.");
            }
            initialized = true;
            wedged = false;
            DiagnosticLog.INSTANCE
                    .info("IR connection restored without retransmitting a command");
        } catch (RuntimeException error) {
            DiagnosticLog.INSTANCE.error("IR connection recovery failed: " + error.getMessage());
            markWedged();
            throw error;
        }
    }

    /**
     * Safe to call when nothing is open. A failed or throwing interface release is only logged,
     * the connection is still closed, and every session field is cleared, so the next connect
     * repeats the 'L' command.
     */
    public final void disconnect() {
        UsbDeviceConnection connection = this.connection;
        UsbInterface iface = this.iface;
        if (connection != null) {
            try {
                if (iface != null && !connection.releaseInterface(iface)) {
                    DiagnosticLog.INSTANCE.warn("IR USB interface release failed");
                }
            } catch (RuntimeException error) {
                DiagnosticLog.INSTANCE.warn("IR USB interface release failed: " + error);
            }
            connection.close();
        }
        this.connection = null;
        this.iface = null;
        this.inputEndpoint = null;
        this.outputEndpoint = null;
        this.deviceName = null;
        this.initialized = false;
    }

    public final void connect(UsbDevice device) {
        // Reuses the open connection when it is for the same device name; a different device
        // forces a full disconnect and reopen.
        if (connection != null && Intrinsics.areEqual(deviceName, device.getDeviceName())) {
            return;
        }
        disconnect();
        int interfaceIndex = 0;
        int interfaceCount = device.getInterfaceCount();

        // Interfaces are scanned in order, and the first one that has a bulk OUT endpoint at
        // address 1 and a bulk IN endpoint at address 129 is used.
        while (interfaceIndex < interfaceCount) {
            Object value = device.getInterface(interfaceIndex);
            UsbInterface candidate = (UsbInterface) value;
            int endpointIndex = 0;
            int endpointCount = candidate.getEndpointCount();

            UsbEndpoint outputEndpoint = null;
            UsbEndpoint inputEndpoint = null;
            while (endpointIndex < endpointCount) {
                value = candidate.getEndpoint(endpointIndex);
                UsbEndpoint endpoint = (UsbEndpoint) value;
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    switch (endpoint.getAddress()) {
                        case 1:
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                outputEndpoint = endpoint;
                            }
                            break;
                        case 129:
                            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                inputEndpoint = endpoint;
                            }
                            break;
                        default:
                            break;
                    }
                }
                endpointIndex += 1;
            }
            if (inputEndpoint != null && outputEndpoint != null) {
                // claimInterface is called with force set to true, so any kernel driver bound to
                // the interface is detached.
                UsbDeviceConnection opened = usbManager.openDevice(device);
                if (opened == null) {
                    throw new IllegalStateException("Could not open the TView IR transmitter");
                } else if (!opened.claimInterface(candidate, true)) {
                    // Closes the freshly opened connection before throwing, so a failed claim
                    // leaves no open handle.
                    opened.close();
                    throw new IllegalStateException("Could not claim the TView IR USB interface");
                } else {
                    connection = opened;
                    iface = candidate;
                    this.outputEndpoint = outputEndpoint;
                    this.inputEndpoint = inputEndpoint;
                    deviceName = device.getDeviceName();
                    initialized = false;
                    DiagnosticLog.INSTANCE.info("IR USB connected: " + device.getDeviceName());
                    return;
                }
            } else {
                interfaceIndex += 1;
            }
        }
        // Reached only when no interface has both expected bulk endpoints.
        throw new IllegalStateException("The TView device does not expose its expected bulk USB endpoints");
    }

    public final void writeBytes(byte[] bytes) {
        UsbDeviceConnection connection = this.connection;
        if (connection == null) {
            throw new IllegalStateException("The TView IR transmitter is disconnected");
        } else {
            UsbEndpoint outputEndpoint = this.outputEndpoint;
            if (outputEndpoint == null) {
                throw new IllegalStateException("The TView IR transmitter output is unavailable");
            } else {
                // Each write has a 500 ms timeout; a short write or a negative error result both
                // throw.
                int written = connection.bulkTransfer(outputEndpoint, bytes, bytes.length, 500);
                if (written != bytes.length) {
                    throw new IllegalStateException(("USB IR transfer failed (" + written + "/" + bytes.length + " bytes); reconnect the transmitter").toString());
                }
            }
        }
    }

    public final void advanceCounters() {
        // Both counters wrap back to 1 rather than 0, and any out-of-range stored value also
        // becomes 1. For example, packet 15 becomes 1, id 126 becomes 127, and id 127 becomes 1.
        packetIndex = (packetIndex >= 0 && packetIndex < 15) ? ((int) (packetIndex + 1)) : (1);
        commandId = (commandId >= 0 && commandId < 127) ? ((int) (commandId + 1)) : (1);
        // commit() writes synchronously. If it fails, the in-memory counters have already
        // advanced, but the exception stops any frame from being sent with them.
        boolean commit = prefs.edit().putInt("tview_packet_index_v2", packetIndex)
                .putInt("tview_command_id_v2", commandId).commit();
        if (!commit) {
            throw new IllegalStateException("Could not save IR transmitter packet counters");
        }
    }

    /**
     * Advances the counters, sends a six-byte framed command, and waits up to 500 ms for a reply
     * carrying the same command letter, the new command id and the given state.
     */
    public final void sendCommand(char command, int state) {
        advanceCounters();
        DiagnosticLog.INSTANCE.info("IR TX " + command + " id=" + commandId + " packet=" + packetIndex);
        int packetIndex = this.packetIndex;
        int commandId = this.commandId;
        // Frame: "ST", command id, command, "EN"
        byte[] frame = new byte[6];
        frame[0] =  83;
        frame[1] =  84;
        frame[2] = ((byte) commandId);
        frame[3] = ((byte) command);
        frame[4] =  69;
        frame[5] =  78;
        // Only the first packet that buildTViewPackets returns is written; first throws
        // NoSuchElementException if that list is empty.
        byte[] array = (byte[]) CollectionsKt.first(EncoderUtils.buildTViewPackets(frame, packetIndex, commandId));

        this.writeBytes(array);
        this.awaitReply(this.commandId, command, state, 500);
    }

    /**
     * Reads IN reports until the deadline and reassembles multi-fragment frames into "ST…EN"
     * payloads, decoding each into a Reply. Replies for other ids or letters are skipped. A
     * matching reply in the wrong state throws at once, and no matching reply before the deadline
     * throws a timeout.
     */
    public final void awaitReply(int expectedCommand, char expectedReply, int expectedState,
            long timeoutMs) {
        UsbDeviceConnection connection = this.connection;
        if (connection == null) {
            throw new IllegalStateException("The TView IR transmitter is disconnected");
        }
        UsbEndpoint inputEndpoint = this.inputEndpoint;
        if (inputEndpoint == null) {
            throw new IllegalStateException("The TView IR transmitter input is unavailable");
        }
        // The read buffer is at least 64 bytes, even if the endpoint reports a smaller maximum
        // packet size.
        int maxPacket = Math.max(inputEndpoint.getMaxPacketSize(), 64);
        byte[] buffer = new byte[maxPacket];
        ArrayList fragment = new ArrayList();
        int expectedFragment = 0;
        int frameId = -1;
        int frameFragments = 0;
        String lastReply = "no reply";
        long deadline = SystemClock.elapsedRealtime() + timeoutMs;
        while (true) {
            long remaining = deadline - SystemClock.elapsedRealtime();
            if (remaining <= 0) {
                break;
            }
            // The remaining time is passed as the read timeout, so one blocking read cannot run
            // past the overall deadline.
            int bytesRead = connection.bulkTransfer(inputEndpoint, buffer, maxPacket,
                    (int) remaining);
            Reply reply = null;
            // A failed or empty read only checks that the device is still attached and permitted
            // before reading again; losing either one ends the wait with an exception.
            if (bytesRead <= 0) {
                UsbManager manager = usbManager;
                Iterable devices = manager.getDeviceList().values();
                Intrinsics.checkNotNullExpressionValue(devices, "<get-values>(...)");
                Iterator iterator = devices.iterator();
                UsbDevice device = null;
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    Object element = iterator.next();
                    UsbDevice candidate = (UsbDevice) element;
                    if (!Intrinsics.areEqual(candidate.getDeviceName(), deviceName)) {
                        continue;
                    }
                    device = candidate;
                    break;
                }
                if (device == null || !manager.hasPermission(device)) {
                    throw new IllegalStateException(
                            "IR transmitter disconnected or USB permission was lost");
                }
                continue;
            }
            byte[] report = Arrays.copyOf(buffer, bytesRead);
            Intrinsics.checkNotNullExpressionValue(report, "copyOf(...)");
            // Keeps the raw bytes of the latest report, so the timeout message can show what
            // arrived last; a decoded reply replaces this text.
            lastReply = Intrinsics.stringPlus("USB ",
                    ArraysKt.joinToString(report, " ", "", "", -1, "...", new ValueMapper(6)));
            // Report layout: type 1, length, frame id, fragment count, fragment index, data...
            // Any malformed or out-of-order report drops the frame being assembled.
            if (report.length >= 6 && report[0] == 1) {
                // The report's data length is its length byte minus 3. For example, a length byte
                // of 20 gives 17 data bytes at report[5..21], which needs at least 22 bytes read.
                int length = report[1] & 0xff;
                int header = length - 3;
                int reportFrameId = report[2] & 0xff;
                int reportFrameFragments = report[3] & 0xff;
                int fragmentIndex = report[4] & 0xff;
                // Accepts 1..56 data bytes, frame ids 1..15, 1..19 fragments, and a fragment index
                // within that count; anything else drops the partial frame.
                if (header < 1 || header >= 57 || length + 2 > report.length
                        || reportFrameId < 1 || reportFrameId >= 16
                        || reportFrameFragments < 1 || reportFrameFragments >= 20
                        || fragmentIndex < 1 || fragmentIndex > reportFrameFragments) {
                    fragment.clear();
                    frameId = -1;
                    expectedFragment = 0;
                    frameFragments = 0;
                    continue;
                }
                // Fragment 1 always starts a new frame and discards any frame still being
                // assembled; later fragments must keep the same id and count and arrive in order.
                if (fragmentIndex == 1) {
                    fragment.clear();
                    expectedFragment = 1;
                    frameId = reportFrameId;
                    frameFragments = reportFrameFragments;
                } else if (reportFrameId != frameId
                        || reportFrameFragments != frameFragments
                        || fragmentIndex != expectedFragment + 1) {
                    fragment.clear();
                    frameId = -1;
                    expectedFragment = 0;
                    frameFragments = 0;
                    continue;
                } else {
                    expectedFragment = fragmentIndex;
                }
                // A reassembled frame is capped at 1024 bytes; a frame that would grow past that
                // is dropped.
                if (fragment.size() + header > 1024) {
                    fragment.clear();
                    frameId = -1;
                    expectedFragment = 0;
                    frameFragments = 0;
                    continue;
                }
                for (int index = 0; index < header; index++) {
                    fragment.add(report[5 + index]);
                }
                // More fragments are expected, so the loop keeps reading without decoding yet.
                if (fragmentIndex != reportFrameFragments) {
                    continue;
                }
                Object[] payloadObjects = fragment.toArray(new Object[0]);
                byte[] payload = new byte[payloadObjects.length];
                for (int index = 0; index < payloadObjects.length; index++) {
                    payload[index] = ((Number) payloadObjects[index]).byteValue();
                }
                fragment.clear();
                frameId = -1;
                expectedFragment = 0;
                frameFragments = 0;
                // Payload is framed as "ST" ... "EN"
                if (payload.length < 7 || payload[0] != 83
                        || payload[1] != 84
                        || payload[payload.length - 2] != 69) {
                    continue;
                }
                if (payload.length == 0) {
                    throw new NoSuchElementException("Array is empty.");
                }
                int lastIndex = payload.length - 1;
                if (payload[lastIndex] == 78) {
                    reply = new Reply(payload[2] & 0xff, (char) (payload[3] & 0xff), payload[payload.length - 3] & 0xff);
                }
            } else {
                fragment.clear();
                frameId = -1;
                expectedFragment = 0;
                frameFragments = 0;
            }
            if (reply == null) {
                continue;
            }
            int replyState = reply.state;
            int replyCommand = reply.commandId;
            char replyType = reply.command;
            lastReply = replyType + " id=" + replyCommand + " state=" + replyState;
            DiagnosticLog instance = DiagnosticLog.INSTANCE;
            instance.info("IR RX " + lastReply);
            // Replies to other ids or letters are logged but do not end the wait.
            if (replyCommand != expectedCommand || replyType != expectedReply) {
                continue;
            }
            // Matching id and letter with the wrong state fails at once instead of waiting for the
            // deadline.
            if (replyState != expectedState) {
                instance.error("IR unexpected state: " + lastReply + "; expected " + expectedReply + " id=" + expectedCommand + " state=" + expectedState);
                throw new IllegalStateException("IR connection is not ready. Select Restore IR access.");
            }
            return;
        }
        DiagnosticLog.INSTANCE.error("IR reply timeout: expected " + expectedReply + " id=" + expectedCommand + " state=" + expectedState + "; last=" + lastReply);
        // The message depends on whether the wait was for send's 'O' confirmation or for an
        // 'L'/'S' command.
        throw new IllegalStateException(expectedReply == 79 ? "Send not confirmed. Select Restore IR access before sending again." : "IR connection did not respond. If Restore IR access fails, unplug and reconnect the adapter.");
    }

    /**
     * The in-memory flag is set first, so this process stops sending even if saving the flag
     * fails.
     */
    public final void markWedged() {
        wedged = true;
        if (!prefs.edit().putBoolean("tview_wedged", true).commit()) {
            DiagnosticLog.INSTANCE.error("Could not save IR transmitter reconnect requirement");
        }
        disconnect();
    }

}
