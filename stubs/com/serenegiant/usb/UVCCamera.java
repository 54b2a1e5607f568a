package com.serenegiant.usb;

// Stand-in for the native UVC camera library's camera. It opens the device through the connection
// USBMonitor got from UsbManager, reads the video descriptors to report the frame sizes and rates
// and the camera controls, checks the chosen preview size and takes the preview surface. While it
// previews, it delivers a plain frame to the surface at the preview size's rate, until the preview
// stops, the camera is destroyed or UsbManager no longer lists the device. It decodes no video.

import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.usb.UsbDeviceConnection;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public class UVCCamera {
    private USBMonitor.UsbControlBlock block;
    private final List<Size> sizes = new ArrayList<>();
    private UVCControl control;
    private Size previewSize;
    private Surface surface;
    // The thread delivering preview frames; null while not previewing.
    private Thread stream;

    public UVCCamera(Object param) {
    }

    /** Orders sizes by pixel count, then by frame rate. */
    public static int a(Size a, Size b) {
        int byArea = Integer.compare(a.width * a.height, b.width * b.height);
        return byArea != 0 ? byArea : Integer.compare(a.fps, b.fps);
    }

    /** Returns 0 on success, a negative value when the device gives no descriptors. */
    public synchronized int open(USBMonitor.UsbControlBlock ctrlBlock) {
        UsbDeviceConnection connection = ctrlBlock.getConnection();
        byte[] d = connection == null ? null : connection.getRawDescriptors();
        if (d == null) {
            return -1;
        }
        block = ctrlBlock;
        int subclass = 0;
        int interfaceNumber = 0;
        for (int i = 0; i + 2 < d.length && (d[i] & 0xff) > 0; i += d[i] & 0xff) {
            int length = d[i] & 0xff;
            int type = d[i + 1] & 0xff;
            if (type == 4 && length >= 9) {
                interfaceNumber = d[i + 2] & 0xff;
                // Class 14 is video; subclass 1 is control, 2 is streaming.
                subclass = (d[i + 5] & 0xff) == 14 ? d[i + 6] & 0xff : 0;
            } else if (type == 0x24 && subclass == 1 && (d[i + 2] & 0xff) == 2 && length >= 15
                    && u16(d, i + 4) == 0x0201) {
                long controls = 0;
                for (int k = 0; k < (d[i + 14] & 0xff) && i + 15 + k < i + length; k++) {
                    controls |= (long) (d[i + 15 + k] & 0xff) << (8 * k);
                }
                control = new UVCControl(connection, d[i + 3] & 0xff, interfaceNumber, controls);
            } else if (type == 0x24 && subclass == 2 && length >= 26
                    && ((d[i + 2] & 0xff) == 5 || (d[i + 2] & 0xff) == 7)) {
                List<Integer> rates = new ArrayList<>();
                int count = d[i + 25] & 0xff;
                // A count of 0 means a continuous range: minimum, maximum and step follow.
                for (int k = 0; k < (count == 0 ? 2 : count) && i + 30 + 4 * k <= i + length; k++) {
                    int rate = fps(u32(d, i + 26 + 4 * k));
                    if (rate > 0 && !rates.contains(rate)) {
                        rates.add(rate);
                    }
                }
                sizes.add(new Size(d[i + 2] & 0xff, u16(d, i + 5), u16(d, i + 7), fps(u32(d, i + 21)), rates));
            }
        }
        return 0;
    }

    private static int u16(byte[] d, int at) {
        return (d[at] & 0xff) | ((d[at + 1] & 0xff) << 8);
    }

    private static long u32(byte[] d, int at) {
        return u16(d, at) | ((long) u16(d, at + 2) << 16);
    }

    // Intervals are in 100 ns units.
    private static int fps(long interval) {
        return interval <= 0 ? 0 : (int) Math.round(10_000_000.0 / interval);
    }

    public synchronized List<Size> getSupportedSizeList() {
        return new ArrayList<>(sizes);
    }

    public synchronized UVCControl getControl() {
        return control;
    }

    public synchronized void setPreviewSize(Size size) {
        for (Size offered : sizes) {
            if (offered.type == size.type && offered.width == size.width && offered.height == size.height
                    && (offered.fps == size.fps || offered.fpsList.contains(size.fps))) {
                previewSize = size;
                return;
            }
        }
        throw new IllegalArgumentException("Unsupported preview size " + size);
    }

    public synchronized void setPreviewDisplay(Surface surface) {
        this.surface = surface;
    }

    public synchronized void startPreview() {
        if (block == null || previewSize == null || surface == null) {
            throw new IllegalStateException("Camera not open, or no preview size or surface set");
        }
        stream = new Thread(this::stream, "uvc-stream");
        stream.start();
    }

    private void stream() {
        while (true) {
            long interval;
            synchronized (this) {
                if (stream != Thread.currentThread() || !block.monitor.usbManager.getDeviceList().containsKey(block.getDevice().getDeviceName())) {
                    return;
                }
                try {
                    Canvas canvas = surface.lockCanvas(null);
                    canvas.drawColor(Color.GRAY);
                    surface.unlockCanvasAndPost(canvas);
                } catch (RuntimeException released) {
                    return;
                }
                interval = 1000L / Math.max(1, previewSize.fps);
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public synchronized void stopPreview() {
        stream = null;
    }

    public synchronized void destroy() {
        stream = null;
        surface = null;
        if (block != null) {
            block.close();
            block = null;
        }
    }
}
