package com.serenegiant.usb;

// Stand-in for the native UVC camera library's frame size: one frame descriptor of the camera.

import java.util.List;

public class Size {
    /** UVC frame descriptor subtype: 5 uncompressed (YUYV), 7 MJPEG. */
    public final int type;
    public final int width;
    public final int height;
    /** Default frame rate. */
    public final int fps;
    /** Every frame rate the descriptor lists. */
    public final List<Integer> fpsList;

    public Size(int type, int width, int height, int fps, List<Integer> fpsList) {
        this.type = type;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.fpsList = fpsList;
    }

    @Override
    public String toString() {
        return width + "x" + height + "@" + fps + " type " + type;
    }
}
