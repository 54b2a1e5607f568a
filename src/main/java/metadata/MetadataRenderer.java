/*
 * Pulls metadata samples one at a time, decodes them, flattens nested entries and holds at most
 * one result in pendingMetadata until playback reaches it. Times move from stream time to renderer
 * time through streamOffsetUs, which onStreamChanged sets and onDisabled resets to the unset
 * value. Delivery happens either directly or as message 1 handled on the output looper.
 * publishMetadata merges the entries into the player's static metadata and posts events through
 * its message sink.
 */
package metadata;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.buffer.InputBuffer;
import app.codec.CodecFormat;
import app.io.Closeables;
import app.model.MediaMetadata;
import app.model.MediaMetadataBuilder;
import app.model.Metadata;
import app.model.OverlaySource;
import app.model.WeightedSample;
import app.player.AudioRenderer;
import app.player.CameraLog;
import app.player.PlayerOutput;
import app.render.RendererEvent;
import app.update.task.WakeLockHolder;
import app.util.MessageSink;
import app.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Renderer that decodes {@link Metadata} from its sample stream and invokes
 * {@link #publishMetadata(Metadata)} to update the {@link MediaMetadata} in sync with
 * playback.
 */
public final class MetadataRenderer extends CameraLog implements Handler.Callback {

    public final PlayerOutput output;
    public final Handler outputHandler;
    public final MetadataDecoderFactory decoderFactory;
    /**
     * The single buffer is reused both to read samples and to decode nested entries.
     */
    public final InputBuffer inputBuffer;

    /**
     * Created per stream in onStreamChanged and cleared in onDisabled.
     */
    public Closeables metadataDecoder;
    public boolean inputStreamEnded;
    public boolean outputStreamEnded;
    /**
     * While this is set, render reads no further samples.
     */
    public Metadata pendingMetadata;
    public long streamOffsetUs;
    /**
     * Taken from the latest format and stamped on each buffer before decoding.
     */
    public long formatOffsetUs;

    /**
     * @param output           The output to which metadata should be sent.
     * @param outputLooper     The looper associated with the thread on which the output should be
     *                         called. If {@code null}, the output is called directly on the
     *                         rendering thread.
     */
    public MetadataRenderer(PlayerOutput output, Looper outputLooper) {
        super(5);
        this.output = output;
        outputHandler = outputLooper == null ? null : new Handler(outputLooper, this);
        decoderFactory = MetadataDecoderFactory.DEFAULT;
        inputBuffer = new InputBuffer(1);
        // -9223372036854775807 marks the offset as unset, and toRendererTime rejects it.
        streamOffsetUs = -9223372036854775807L;
    }

    // CameraLog implementation.

    @Override
    public final String getName() {
        return "MetadataRenderer";
    }

    @Override
    public final int supportsFormat(WeightedSample format) {
        // A supported format reports a flag that depends on whether its cryptoType is 0. An
        // unsupported one reports 0 in every field.
        if (decoderFactory.supports(format)) {
            int supportFlags =
                    format.cryptoType == 0
                            ? 4
                            : 2;
            return CameraLog.formatSupport(supportFlags, 0, 0, 0);
        } else {
            return CameraLog.formatSupport(0, 0, 0, 0);
        }
    }

    // Handler.Callback implementation.

    @Override
    public final boolean handleMessage(Message msg) {
        // 1 is the only what value this renderer sends; any other value throws.
        switch (msg.what) {
            case 1:
                publishMetadata((Metadata) msg.obj);
                return true;
            default:
                throw new IllegalStateException();
        }
    }

    // CameraLog lifecycle.

    @Override
    public final boolean isReady() {
        // Reports ready at all times, whether or not metadata is pending.
        return true;
    }

    @Override
    public final boolean isEnded() {
        // render sets this only once the input has ended and nothing is pending.
        return outputStreamEnded;
    }

    @Override
    public final void onDisabled() {
        pendingMetadata = null;
        metadataDecoder = null;
        // Undoes what onStreamChanged set.
        streamOffsetUs = -9223372036854775807L;
    }

    @Override
    public final void onPositionReset(long positionUs, boolean joining, boolean sampleStreamIsResetToKeyframe) {
        // Drops undelivered metadata and clears both end flags so reading resumes. The decoder and
        // the stream offset are kept.
        pendingMetadata = null;
        inputStreamEnded = false;
        outputStreamEnded = false;
    }

    @Override
    public final void onStreamChanged(WeightedSample[] formats, long startPositionUs,
                                   long offsetUs, CodecFormat mediaPeriodId) {
        // formats must hold at least one entry.
        metadataDecoder = decoderFactory.createDecoder(formats[0]);
        if (pendingMetadata != null) {
            Metadata adjustedMetadata = pendingMetadata;
            long pendingMetadataTimeUs = pendingMetadata.presentationTimeUs;
            // Moves a held item from the old offset to the new one. Old offset 1000, pending 500
            // and new offset 1200 give 1000+500-1200 = 300.
            long adjustedMetadataTimeUs = streamOffsetUs + pendingMetadataTimeUs - offsetUs;
            pendingMetadata = pendingMetadataTimeUs != adjustedMetadataTimeUs ? new Metadata(adjustedMetadataTimeUs, adjustedMetadata.entries) : adjustedMetadata;
        }
        streamOffsetUs = offsetUs;
    }

    @Override
    public final void render(long positionUs, long elapsedRealtimeUs) {
        boolean readMetadata = true;
        // Continues only after an item is published, so each call reads samples until one is held
        // back or none arrives.
        while (readMetadata) {
            if (!inputStreamEnded && pendingMetadata == null) {
                inputBuffer.clear();
                WakeLockHolder formatHolder = this.formatHolder;
                formatHolder.clear();
                // Other results, such as nothing read, leave pendingMetadata null, and the loop
                // ends below.
                switch (readSource(formatHolder, inputBuffer, 0)) {
                    // A buffer was read.
                    case -4:
                        if (inputBuffer.hasFlag(4)) {
                            inputStreamEnded = true;
                        } else if (inputBuffer.timeUs >= startPositionUs) {
                            inputBuffer.subsampleOffsetUs = formatOffsetUs;
                            // The buffer must be flipped to reading mode before the decoder sees
                            // it.
                            inputBuffer.flip();
                            String str = Strings.DEFAULT;
                            Metadata metadata = metadataDecoder.decode(inputBuffer);
                            if (metadata != null) {
                                List<OverlaySource> entries = new ArrayList<>(metadata.entries.length);
                                decodeEntries(metadata, entries);
                                // If flattening leaves no entries, nothing is held and the next
                                // render call reads again.
                                if (!entries.isEmpty()) {
                                    Metadata targetMetadata = new Metadata(toRendererTime(inputBuffer.timeUs), entries.toArray(new OverlaySource[0]));
                                    pendingMetadata = targetMetadata;
                                }
                            }
                        }
                        break;
                    // A format was read.
                    case -5:
                        WeightedSample format = (WeightedSample) formatHolder.format;
                        // getClass throws NullPointerException if the holder has no format.
                        format.getClass();
                        formatOffsetUs = format.subsampleOffsetUs;
                        break;
                }
            }
            Metadata pendingMetadata = this.pendingMetadata;
            // The position goes through the same conversion. With offset 0, an item at 2,000,000
            // is held at position 1,900,000 and delivered at 2,050,000.
            readMetadata = pendingMetadata != null && pendingMetadata.presentationTimeUs <= toRendererTime(positionUs);
            if (readMetadata) {
                Metadata metadata = this.pendingMetadata;
                if (outputHandler != null) {
                    outputHandler.obtainMessage(1, metadata).sendToTarget();
                } else {
                    publishMetadata(metadata);
                }
                // Clearing the item lets the next pass read another sample.
                this.pendingMetadata = null;
            }
            // The end is reported only after the last pending item has been delivered.
            if (inputStreamEnded && this.pendingMetadata == null) {
                outputStreamEnded = true;
            }
        }
    }

    // Decode.

    /**
     * Adds the entries of a metadata to {@code builders}. Entries that are themselves metadata
     * with a supported decoder are decoded and their entries added in their place.
     *
     * @param metadata  The {@link Metadata} whose entries are collected.
     * @param builders  The list that receives the entries.
     */
    public final void decodeEntries(Metadata metadata, List<OverlaySource> builders) {
        for (int i = 0; i < metadata.entries.length; i++) {
            OverlaySource entry = metadata.entries[i];
            WeightedSample format = entry.getFormat();
            // If some metadata is itself metadata, and if we know how to decode it, decode it. Otherwise, just
            // add metadata.
            if (format != null && decoderFactory.supports(format)) {
                // A fresh decoder is made for each nested entry.
                Closeables decoder = decoderFactory.createDecoder(format);
                byte[] rawEntry = metadata.entries[i].getData();
                rawEntry.getClass();
                // Overwrites the renderer's only input buffer, so callers must be finished with
                // its earlier contents, as render is once decode has returned.
                InputBuffer buffer = inputBuffer;
                buffer.clear();
                buffer.ensureSpaceForWrite(rawEntry.length);
                buffer.data.put(rawEntry);
                buffer.flip();
                Metadata subMetadata = decoder.decode(buffer);
                if (subMetadata != null) {
                    // Nesting may go to any depth. A nested entry whose decoding returns null adds
                    // nothing.
                    decodeEntries(subMetadata, builders);
                }
            } else {
                builders.add(metadata.entries[i]);
            }
        }
    }

    // Stream offset.

    /**
     * Converts {@code timeUs}, in stream time, into the equivalent time in renderer media time.
     * Both {@code timeUs} and the stream offset must be set.
     */
    public final long toRendererTime(long timeUs) {
        // Each check throws IllegalStateException when its value is the unset marker.
        com.google.common.base.Preconditions.checkState(timeUs != -9223372036854775807L);
        com.google.common.base.Preconditions.checkState(streamOffsetUs != -9223372036854775807L);
        // Stream time 5,000,000 with offset 1,000,000 gives 4,000,000.
        return timeUs - streamOffsetUs;
    }

    public final void publishMetadata(Metadata metadata) {
        PlayerOutput o = output;
        AudioRenderer moviePlayer = o.player;
        MediaMetadata staticMetadata = moviePlayer.staticMetadata;
        MessageSink messageSink = moviePlayer.messageSink;
        // The builder starts from the existing static metadata, so each call adds on top of
        // earlier ones, and the result replaces staticMetadata.
        MediaMetadataBuilder metadataBuilder = staticMetadata.toBuilder();
        for (int i = 0; i < metadata.entries.length; i++) {
            metadata.entries[i].populateMediaMetadata(metadataBuilder);
        }
        moviePlayer.staticMetadata = new MediaMetadata(metadataBuilder);
        MediaMetadata updated = moviePlayer.buildMediaMetadata();
        // The change event goes out only when the rebuilt metadata differs from the player's
        // current value.
        if (!updated.equals(moviePlayer.mediaMetadata)) {
            moviePlayer.mediaMetadata = updated;
            messageSink.post(
                    14, new RendererEvent(10, o));
        }
        // This event is posted for every call and carries the raw metadata; flush then sends the
        // queued events.
        messageSink.post(
                28, new RendererEvent(11, metadata));
        messageSink.flush();
    }
}
