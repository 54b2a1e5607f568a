package us.talravio.encoder;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's media extractor for a file path: it reads the MP4 boxes down to each track's sample
 * description and reports the track's MIME type, as the device's extractor would; a file that is
 * no MP4 fails to open. Registered in robolectric.properties.
 */
@Implements(MediaExtractor.class)
public class HostMediaExtractor extends ShadowMediaExtractor {
    private static final List<String> CONTAINERS = Arrays.asList("moov", "trak", "mdia", "minf", "stbl");

    @Implementation
    protected void setDataSource(String path) {
        try {
            ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path)));
            if (!tracks(path, file, file.limit(), false)) throw new IOException("Failed to instantiate extractor.");
        } catch (IOException e) {
            throw HostMediaExtractor.<RuntimeException>rethrow(e);
        }
        super.setDataSource(path);
    }

    /** The device's extractor throws IOException from a method the shadow cannot declare it on. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static boolean tracks(String path, ByteBuffer file, int end, boolean found) {
        while (file.position() + 8 <= end) {
            int start = file.position(), size = file.getInt();
            String type = new String(new byte[]{file.get(), file.get(), file.get(), file.get()});
            if (size < 8 || start + size > end) return found;
            if (CONTAINERS.contains(type)) {
                found |= type.equals("moov") | tracks(path, file, start + size, found);
            } else if (type.equals("stsd") && size >= 24) {
                String entry = new String(Arrays.copyOfRange(file.array(), start + 20, start + 24));
                String mime = entry.startsWith("avc") ? MediaFormat.MIMETYPE_VIDEO_AVC
                        : entry.startsWith("hv") || entry.equals("hev1") ? MediaFormat.MIMETYPE_VIDEO_HEVC
                        : entry.equals("mp4a") ? MediaFormat.MIMETYPE_AUDIO_AAC : "application/octet-stream";
                MediaFormat format = new MediaFormat();
                format.setString(MediaFormat.KEY_MIME, mime);
                addTrack(DataSource.toDataSource(path), format, new byte[0]);
            }
            file.position(start + size);
        }
        return found;
    }
}
