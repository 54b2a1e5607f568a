package app.encoder.stats;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import app.stream.ChainComparator;
import app.uvc.CaptureMode;
import app.uvc.FpsTieBreakComparator;
import app.uvc.SortOrderComparator;
import app.uvc.TargetDistanceComparator;
import app.uvc.UvcCameraSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * App-wide helpers: the main-thread handler, the list of attached USB capture devices, the key a
 * device's advertised modes are stored under, and the order capture modes are tried in.
 */
public final class AppExecutors {
    private static Handler mainHandler;

    private AppExecutors() {
    }

    public static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Attached USB devices with a video-class interface (UVC capture dongles), ordered by device
     * name. The IR transmitter has no video interface and is never listed.
     */
    public static List<UsbDevice> captureDevices(Context context) {
        UsbManager manager = context.getSystemService(UsbManager.class);
        List<UsbDevice> devices = new ArrayList<>();
        if (manager == null) {
            return devices;
        }
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) {
                    devices.add(device);
                    break;
                }
            }
        }
        Collections.sort(devices, new SortOrderComparator(0));
        return devices;
    }

    /** Vendor and product id, so the key stays the same when the device is plugged in again. */
    public static String deviceKey(UsbDevice device) {
        return String.format(Locale.ROOT, "%04x:%04x", device.getVendorId(), device.getProductId());
    }

    /** Modes the device advertised when it was last opened, or an empty list. */
    public static List<CaptureMode> readModes(String deviceKey) {
        List<CaptureMode> modes = (List<CaptureMode>) UvcCameraSession.cameraRegistry.get(deviceKey);
        return modes == null ? Collections.<CaptureMode>emptyList() : modes;
    }

    /**
     * The decodable modes (type 5 YUYV, type 7 MJPEG) in the order they are tried: closest size,
     * then closest frame rate, then MJPEG before YUYV.
     */
    public static List<CaptureMode> selectModes(List<CaptureMode> advertised, int width, int height, int fps) {
        List<CaptureMode> modes = new ArrayList<>();
        for (CaptureMode mode : advertised) {
            if (mode.type == 5 || mode.type == 7) {
                modes.add(mode);
            }
        }
        Collections.sort(modes, new ChainComparator(3, new FpsTieBreakComparator(new TargetDistanceComparator(width, height), fps)));
        return modes;
    }
}
