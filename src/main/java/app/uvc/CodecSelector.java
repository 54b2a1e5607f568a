/*
 * Picks an encoder from the lazily probed codec catalog for a requested output format. findCodec
 * filters the catalog's encoders by codec name, hardware need, bitrate range and each encoder's
 * own support predicate, then returns the first one after sorting. findEncoderFor returns the
 * first hardware encoder, in catalog order, that accepts the format at a low probe bitrate.
 * bitrateLimit maps a format to a tiered value that CodecFormatFilter uses as the h264 level.
 */
package app.uvc;

import app.metadata.id3.CodecProbe;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CodecSelector {

    /**
     * Built once on the first getValue and shared after that; the value is a CodecCatalog.
     */
    public static final Lazy catalogCache;

    static {
        CodecProbe anonymousClass = new CodecProbe(5);
        catalogCache = LazyKt.lazy(anonymousClass);
    }

    public static int bitrateLimit(VideoOutputFormat format) {
        int fps = format.fps;
        if (format.exceedsFullHd() && fps > 30) {
            return 65536;
        }
        if (format.exceedsFullHd()) {
            return 32768;
        }
        int width = format.width;
        // Example with exceedsFullHd false: 1920 wide at 60 fps gives 8192 and at 30 fps gives
        // 4096, while 1280 wide at 30 fps gives 512.
        if (width > 1280 && fps > 30) {
            return 8192;
        }
        if (width > 1280) {
            return 4096;
        }
        if (fps > 30) {
            return 1024;
        }
        return 512;
    }

    public static EncoderInfo findCodec(VideoOutputFormat format, int bitrateKbps) {
        Object encoders = ((CodecCatalog) CodecSelector.catalogCache.getValue()).encoders;
        // The list holds only format.codec, so this loop runs once and a miss falls through to
        // null.
        for (String codec : (List<String>) CollectionsKt.listOf(format.codec)) {
            VideoOutputFormat format2 = new VideoOutputFormat(format.width, format.height, format.fps, codec);
            ArrayList matches = new ArrayList<>();
            Iterator iterator = ((Iterable) encoders).iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                EncoderInfo encoder = (EncoderInfo) next;
                // Formats above full HD accept only hardware encoders.
                if (encoder.codec.equals(codec) && (!format.exceedsFullHd() || encoder.hardware)) {
                    int minKbps = encoder.minKbps;
                    if (bitrateKbps <= encoder.maxKbps && minKbps <= bitrateKbps
                            && (Boolean) encoder.supports.invoke(format2, bitrateKbps)) {
                        matches.add(next);
                    }
                }
            }
            EncoderInfo best = (EncoderInfo) CollectionsKt.firstOrNull(
                    CollectionsKt.sortedWith(matches, new SortOrderComparator(1)));
            if (best != null) {
                return best;
            }
        }
        return null;
    }

    public static EncoderInfo findEncoderFor(VideoOutputFormat format) {
        Iterator iterator = ((Iterable) ((CodecCatalog) CodecSelector.catalogCache.getValue()).encoders).iterator();
        while (iterator.hasNext()) {
            EncoderInfo encoder = (EncoderInfo) iterator.next();
            // Probes at 500 kbps, or at the encoder's minimum if that is higher: minKbps 64 gives
            // 500 and minKbps 800 gives 800.
            int minBitrate = Math.max(500, encoder.minKbps);
            if (encoder.hardware && encoder.codec.equals(format.codec) && encoder.maxKbps >= minBitrate
                    && (Boolean) encoder.supports.invoke(format, minBitrate)) {
                return encoder;
            }
        }
        return null;
    }
}
