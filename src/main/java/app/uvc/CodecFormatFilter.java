/*
 * Two-argument Kotlin function that decides whether one codec can handle a VideoOutputFormat at a
 * bitrate in kbps, and returns a Boolean. It first asks the codec's video capabilities about
 * width, height and frame rate. Only for encoders and formats above full HD does it build a full
 * MediaFormat and ask the codec capabilities whether that exact format is supported. Any
 * IllegalArgumentException from these calls counts as unsupported.
 */
package app.uvc;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import kotlin.jvm.functions.Function2;

public final class CodecFormatFilter implements Function2 {

    public final MediaCodecInfo.VideoCapabilities videoCapabilities;

    public final MediaCodecInfo codecInfo;

    public final MediaCodecInfo.CodecCapabilities codecCapabilities;

    public final String mimeType;

    public final String codecName;

    public CodecFormatFilter(MediaCodecInfo.VideoCapabilities videoCapabilities, MediaCodecInfo codecInfo, MediaCodecInfo.CodecCapabilities codecCapabilities, String mimeType, String codecName) {
        this.videoCapabilities = videoCapabilities;
        this.codecInfo = codecInfo;
        this.codecCapabilities = codecCapabilities;
        this.mimeType = mimeType;
        this.codecName = codecName;
    }

    @Override
    public final Object invoke(Object format, Object bitrateKbps) {
        MediaCodecInfo.VideoCapabilities videoCapabilities = this.videoCapabilities;
        MediaCodecInfo codecInfo = this.codecInfo;
        MediaCodecInfo.CodecCapabilities codecCapabilities = this.codecCapabilities;
        String str = this.mimeType;
        String str2 = this.codecName;
        VideoOutputFormat format2 = (VideoOutputFormat) format;
        int n = (Integer) bitrateKbps;
        int fps = format2.fps;
        int height = format2.height;
        int width = format2.width;
        double d = fps;
        boolean zSupported;
        try {
            zSupported = videoCapabilities.areSizeAndRateSupported(width, height, d);
            // A failed size and rate check, a decoder, or a format not above full HD keeps the
            // first answer, and no MediaFormat is built.
            if (zSupported && codecInfo.isEncoder() && format2.exceedsFullHd()) {
                MediaFormat mediaFormat = MediaFormat.createVideoFormat(str, width, height);
                mediaFormat.setInteger("frame-rate", fps);
                // The key takes bits per second, so an argument of 6000 kbps becomes 6,000,000.
                mediaFormat.setInteger("bitrate", n * 1000);
                mediaFormat.setInteger("color-format", 2130708361);
                mediaFormat.setInteger("profile", str2.equals("hevc") ? 1 : 8);
                if (str2.equals("h264")) {
                    // The level is set only for h264 and comes from the tiered value in
                    // CodecSelector.bitrateLimit.
                    mediaFormat.setInteger("level", CodecSelector.bitrateLimit(format2));
                }
                zSupported = codecCapabilities.isFormatSupported(mediaFormat);
            }
        } catch (IllegalArgumentException e) {
            zSupported = false;
        }
        return zSupported;
    }
}
